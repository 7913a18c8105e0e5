/*
 * Edits the search preferences: the search radius, the sort order, and the sets of fuels and
 * distributors to filter on. Each control is first set from the value stored through SharedPrefs,
 * and only then gets its change listener. Restoring a control therefore never writes back. Every
 * later change is saved right away, and there is no separate save step. Fuels and distributors are
 * each kept as one string under "carburant" or "distributeur". Each value in that string is
 * followed by ';', and restoreCheckBox and toggleFilter work on that shared format. The toolbar's
 * home button closes the screen.
 */
package carburant;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;

import com.mobile.carburant.R;

import utils.SharedPrefs;

public class SettingsActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private ActionBar actionBar;
    /**
     * Holds the last slider value as text. It is updated on each slider change.
     */
    String distance;
    private SeekBar seekBar;
    private TextView distanceText;

    /**
     * Enables the up arrow. onOptionsItemSelected turns a tap on it into finish().
     */
    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(getResources().getString(R.string.parameters));
    }

    private void initSettings(){

        Context context = getApplicationContext();
        // The radius is read as a string and parsed. The default "0" gives 0 km, and non-numeric
        // stored text makes parseInt throw NumberFormatException.
        int maxDistance = Integer.parseInt(SharedPrefs.getString(context, "distance_geolocalisation", "0"));

        // Distance
        seekBar = (SeekBar) findViewById(R.id.seekbar_primary_light);
        distanceText = (TextView) findViewById(R.id.valueTxt);
        // Set before the listener is attached, so restoring the stored radius triggers no write.
        seekBar.setProgress(maxDistance);
        distanceText.setText(maxDistance + " km");
        // Tints the slider's progress track with colorPrimary using SRC_IN.
        seekBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int radius, boolean fromUser) {
                // Runs on every progress change, whether from the user or from code, because
                // fromUser is not checked. Each step is stored at once. For example, dragging to
                // 25 shows "25 km" and stores 25 under distance_geolocalisation.
                distanceText.setText(radius + " km");
                distance = radius + "";
                SharedPrefs.putInt(getApplicationContext(), "distance_geolocalisation", radius);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Tri
        String tri = SharedPrefs.getString(context, "tri", "0");
        RadioButton radioDistance = (RadioButton) findViewById(R.id.radio_distance);
        RadioButton radioPrix = (RadioButton) findViewById(R.id.radio_prix);
        // The check is case-insensitive, and only "prix" selects price. Any other stored value,
        // including the default "0" and "distance", checks the distance button.
        if( tri.equalsIgnoreCase("prix") ){
            radioPrix.setChecked(true);
        } else {
            radioDistance.setChecked(true);
        }

        // Attached after the initial setChecked call, so restoring the saved choice does not
        // rewrite "tri".
        RadioGroup group = (RadioGroup) findViewById(R.id.group_basic);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the two known button ids store a value. Any other id changes nothing.
                switch(checkedId) {
                    case R.id.radio_distance:
                        // Stocke la nouvelle preference
                        SharedPrefs.putString(getApplicationContext(), "tri", "distance");
                        break;
                    case R.id.radio_prix:
                        // Stocke la nouvelle preference
                        SharedPrefs.putString(getApplicationContext(), "tri", "prix");
                        break;
                    default:
                        break;
                }
            }
        });

        // Carburant
        final AppCompatCheckBox cb_gazole = (AppCompatCheckBox) findViewById(R.id.checkbox_gazole);
        // Each fuel checkbox is bound with the token written into the "carburant" string. For
        // example, checking gazole and then e10 stores "gazole;e10;".
        bindCheckBox(cb_gazole, "gazole", "carburant");
        final AppCompatCheckBox cb_sp98= (AppCompatCheckBox) findViewById(R.id.checkbox_sp98);
        bindCheckBox(cb_sp98, "sp98", "carburant");
        final AppCompatCheckBox cb_sp95 = (AppCompatCheckBox) findViewById(R.id.checkbox_sp95);
        bindCheckBox(cb_sp95, "sp95", "carburant");
        final AppCompatCheckBox cb_e10 = (AppCompatCheckBox) findViewById(R.id.checkbox_e10);
        bindCheckBox(cb_e10, "e10", "carburant");
        final AppCompatCheckBox cb_E85 = (AppCompatCheckBox) findViewById(R.id.checkbox_e85);
        bindCheckBox(cb_E85, "e85", "carburant");
        final AppCompatCheckBox cb_GPLc = (AppCompatCheckBox) findViewById(R.id.checkbox_GPLc);
        bindCheckBox(cb_GPLc, "GPLc", "carburant");

        // Distributeurs
        final AppCompatCheckBox cb_total = (AppCompatCheckBox) findViewById(R.id.checkbox_total);
        // Distributor tokens go under "distributeur". Spaces and dots in them, as in "e.leclerc"
        // or "total access", are stored unchanged.
        bindCheckBox(cb_total, "total", "distributeur");
        final AppCompatCheckBox cb_totalAccess = (AppCompatCheckBox) findViewById(R.id.checkbox_total_access);
        bindCheckBox(cb_totalAccess, "total access", "distributeur");
        final AppCompatCheckBox cb_intermarche = (AppCompatCheckBox) findViewById(R.id.checkbox_intermarche);
        bindCheckBox(cb_intermarche, "intermarche", "distributeur");
        final AppCompatCheckBox cb_systemeU = (AppCompatCheckBox) findViewById(R.id.checkbox_systeme_u);
        bindCheckBox(cb_systemeU, "systeme u", "distributeur");
        final AppCompatCheckBox cb_carrefourMarket = (AppCompatCheckBox) findViewById(R.id.checkbox_carrefour_market);
        bindCheckBox(cb_carrefourMarket, "carrefour market", "distributeur");
        final AppCompatCheckBox cb_eleclerc = (AppCompatCheckBox) findViewById(R.id.checkbox_e_leclerc);
        bindCheckBox(cb_eleclerc, "e.leclerc", "distributeur");
        final AppCompatCheckBox cb_avia = (AppCompatCheckBox) findViewById(R.id.checkbox_avia);
        bindCheckBox(cb_avia, "avia", "distributeur");
        final AppCompatCheckBox cb_bp = (AppCompatCheckBox) findViewById(R.id.checkbox_bp);
        bindCheckBox(cb_bp, "bp", "distributeur");
        final AppCompatCheckBox cb_casino = (AppCompatCheckBox) findViewById(R.id.checkbox_casino);
        bindCheckBox(cb_casino, "casino", "distributeur");
        final AppCompatCheckBox cb_carrefourContact= (AppCompatCheckBox) findViewById(R.id.checkbox_carrefour_contact);
        bindCheckBox(cb_carrefourContact, "carrefour contact", "distributeur");
        final AppCompatCheckBox cb_essoExpress = (AppCompatCheckBox) findViewById(R.id.checkbox_esso_express);
        bindCheckBox(cb_essoExpress, "esso express", "distributeur");
        final AppCompatCheckBox cb_elan= (AppCompatCheckBox) findViewById(R.id.checkbox_elan);
        bindCheckBox(cb_elan, "elan", "distributeur");
        final AppCompatCheckBox cb_esso= (AppCompatCheckBox) findViewById(R.id.checkbox_esso);
        bindCheckBox(cb_esso, "esso", "distributeur");
        final AppCompatCheckBox cb_carrefour = (AppCompatCheckBox) findViewById(R.id.checkbox_carrefour);
        bindCheckBox(cb_carrefour, "carrefour", "distributeur");
        final AppCompatCheckBox cb_agip = (AppCompatCheckBox) findViewById(R.id.checkbox_agip);
        bindCheckBox(cb_agip, "agip", "distributeur");
        final AppCompatCheckBox cb_simplyMarket = (AppCompatCheckBox) findViewById(R.id.checkbox_simply_market);
        bindCheckBox(cb_simplyMarket, "simply market", "distributeur");
        final AppCompatCheckBox cb_auchan = (AppCompatCheckBox) findViewById(R.id.checkbox_auchan);
        bindCheckBox(cb_auchan, "auchan", "distributeur");
        final AppCompatCheckBox cb_shell = (AppCompatCheckBox) findViewById(R.id.checkbox_shell);
        bindCheckBox(cb_shell, "shell", "distributeur");
        final AppCompatCheckBox cb_dyneff= (AppCompatCheckBox) findViewById(R.id.checkbox_dyneff);
        bindCheckBox(cb_dyneff, "dyneff", "distributeur");
        final AppCompatCheckBox cb_cora = (AppCompatCheckBox) findViewById(R.id.checkbox_cora);
        bindCheckBox(cb_cora, "cora", "distributeur");
        final AppCompatCheckBox cb_atac= (AppCompatCheckBox) findViewById(R.id.checkbox_atac);
        bindCheckBox(cb_atac, "atac", "distributeur");
        final AppCompatCheckBox cb_netto = (AppCompatCheckBox) findViewById(R.id.checkbox_netto);
        bindCheckBox(cb_netto, "netto", "distributeur");
        final AppCompatCheckBox cb_match= (AppCompatCheckBox) findViewById(R.id.checkbox_match);
        bindCheckBox(cb_match, "match", "distributeur");
        final AppCompatCheckBox cb_vito = (AppCompatCheckBox) findViewById(R.id.checkbox_vito);
        bindCheckBox(cb_vito, "vito", "distributeur");
    }

    /**
     * Restores a checkbox by testing whether type + ";" occurs anywhere in the stored string. For
     * example, with "gazole;e10;" stored, type "e10" gives checked and type "sp95" gives
     * unchecked. An absent preference reads as "" and so leaves the box unchecked.
     */
    private void restoreCheckBox(CheckBox cb, String type, String pref){
         String carburants = SharedPrefs.getString(getApplicationContext(), pref, "");
         // each value is stored followed by ';'
         boolean isChecked = carburants.contains(type + ";");
         cb.setChecked(isChecked);
    }

    /**
     * Restores the box before attaching the listener, so that setChecked does not toggle the
     * stored string during setup.
     */
    private void bindCheckBox(final AppCompatCheckBox cb, final String type, final String pref){
        restoreCheckBox(cb, type, pref);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The new checked value b is not used. toggleFilter flips the stored membership on
                // each callback, so the stored string stays in step with the box only while every
                // change comes through this listener.
                toggleFilter(cb, type, pref);
            }
        });
    }

    /**
     * Reads the stored string and removes or appends the token. For example, "gazole;" with type
     * "sp95" becomes "gazole;sp95;", and toggling "gazole" next gives "sp95;". replace removes
     * every occurrence of the token, not just the first. The cb argument is not read.
     */
    private void toggleFilter(CheckBox cb, String type, String pref){
        String carburants = SharedPrefs.getString(getApplicationContext(), pref, "");
        boolean isChecked = carburants.contains(type + ";");

        if( isChecked ){
            carburants = carburants.replace(type+";", "");
        } else {
            carburants = carburants + type + ";";
        }

        SharedPrefs.putString(getApplicationContext(), pref, carburants);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        setupToolbar();

        // Fill parameters values
        initSettings();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the toolbar menu and returns true so that it is displayed.
        getMenuInflater().inflate(R.menu.menu_search_setting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home closes the screen. The item is still passed to the superclass afterwards.
        if (id == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
