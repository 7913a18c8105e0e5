#!/usr/bin/env bash
# Puts the AARs that Maven copied into target/aar (runtime) and target/aar-test (test) on the
# class path by unzipping their classes.jar, and generates R and target/resources.ap_ with aapt.
# Usage: build/android-resources.sh <framework-res.apk>
set -euo pipefail
target="$PWD/target"
res=(-S src/main/res)
packages=()
for kind in aar aar-test; do
    classes="$target/classes"
    [ "$kind" = aar-test ] && classes="$target/test-classes"
    mkdir -p "$classes"
    for aar in "$target/$kind"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$target/aar-x/$(basename "$aar" .aar)"
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
        [ "$kind" = aar ] || continue
        [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    done
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$1" "${res[@]}" \
    --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
EOF
