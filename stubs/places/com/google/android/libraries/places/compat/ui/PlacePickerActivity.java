// Stand-in for the Places SDK's autocomplete screen (places-compat can't be had here): a text field listing known towns by name prefix.
package com.google.android.libraries.places.compat.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.gms.common.api.CommonStatusCodes;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PlacePickerActivity extends Activity {
    /**
     * Only these eight towns can be found, each at the coordinates in the same slot of COORDS,
     * where the SDK's screen asks the Places service for predictions.
     */
    private static final String[] NAMES = {
        "Fontainebleau", "Nemours", "Souppes-sur-Loing", "Montargis",
        "Paris", "Lyon", "Orl\u00e9ans", "\u00c9vry-Courcouronnes",
    };
    private static final double[][] COORDS = {
        {48.4047, 2.7016}, {48.2674, 2.6966}, {48.1830, 2.7340}, {47.9975, 2.7333},
        {48.8566, 2.3522}, {45.7640, 4.8357}, {47.9030, 1.9093}, {48.6294, 2.4406},
    };

    private EditText edit;
    private LinearLayout list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        edit = new EditText(this);
        edit.setSingleLine(true);
        edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        root.addView(edit);
        root.addView(list);
        setContentView(root);

        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                showMatches();
            }
        });
        // The Done key picks the first match, e.g. "nem" gives Nemours, or returns RESULT_ERROR
        // with a status message when nothing matches; empty text matches every name, so Done then
        // returns Fontainebleau.
        edit.setOnEditorActionListener((v, actionId, event) -> {
            if (!isFinishing()) {
                List<Integer> m = matches();
                if (m.isEmpty()) {
                    setResult(PlaceAutocomplete.RESULT_ERROR, new Intent()
                            .putExtra(PlaceAutocomplete.CODE, CommonStatusCodes.ERROR)
                            .putExtra(PlaceAutocomplete.MESSAGE, "No place matches \"" + edit.getText() + "\""));
                    finish();
                } else {
                    pick(m.get(0));
                }
            }
            return true;
        });
        showMatches();
    }

    /**
     * Matching ignores case, accents and surrounding spaces, so "  evry" finds Évry-Courcouronnes,
     * whereas the SDK's predictions come from the Places service.
     */
    private static String fold(CharSequence s) {
        return Normalizer.normalize(s.toString().trim(), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private List<Integer> matches() {
        String typed = fold(edit.getText());
        List<Integer> m = new ArrayList<>();
        for (int i = 0; i < NAMES.length; i++) {
            if (fold(NAMES[i]).startsWith(typed)) {
                m.add(i);
            }
        }
        return m;
    }

    private void showMatches() {
        list.removeAllViews();
        for (int i : matches()) {
            TextView row = new TextView(this);
            row.setText(NAMES[i]);
            row.setPadding(24, 24, 24, 24);
            row.setOnClickListener(v -> pick(i));
            list.addView(row);
        }
    }

    private void pick(int i) {
        setResult(RESULT_OK, new Intent()
                .putExtra(PlaceAutocomplete.NAME, NAMES[i])
                .putExtra(PlaceAutocomplete.LAT, COORDS[i][0])
                .putExtra(PlaceAutocomplete.LNG, COORDS[i][1]));
        finish();
    }
}
