/*
 * Static helpers that each take the context, activity or map they act on, and keep no state of
 * their own.
 */
package utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;

import java.security.MessageDigest;

/**
 * Helpers shared by the screens: status bar colour, connectivity, images, the signing
 * certificate's hash sent with each request, and the map's setup.
 */
public class PackageUtils {

    public static void setSystemBarColor(Activity activity, int colorRes) {
        // colorRes is a resource id and is resolved to a colour here.
        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, colorRes));
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which counts as not connected.
        NetworkInfo network = cm.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * context is not used; the drawable is set directly on the view.
     */
    public static void displayImage(Context context, ImageView imageView, int drawableRes) {
        imageView.setImageResource(drawableRes);
    }

    /** The SHA-1 of the signing certificate in upper-case hex, or "" where the platform gives none. */
    public static String getSignature(PackageManager pm, String packageName) {
        try {
            // Only the first certificate is hashed. A NameNotFoundException or a missing SHA1
            // digest falls into the catch and also yields "".
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) return "";
            StringBuilder hex = new StringBuilder();
            // Each byte becomes two upper-case hex digits, negative bytes included (-1 gives
            // "FF"), so the 20-byte digest gives 40 characters.
            for (byte b : MessageDigest.getInstance("SHA1").digest(info.signatures[0].toByteArray()))
                hex.append(String.format("%02X", b));
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static GoogleMap setupMap(GoogleMap map) {
        // Returns the same map so that calls can be chained.
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        return map;
    }
}
