/*
 * Collects a trip's departure, destination and search radius, then passes them on for the station
 * search along the route. Tapping either address field opens the place autocomplete picker with
 * request code 500 for departure or 600 for destination, and onActivityResult uses that code to
 * store the picked LatLng and show the place name. The seek bar updates radius whenever its
 * progress changes. The search button will not go on until both points are set, then packs the
 * coordinates and radius as strings into a map handed to openTripStations.
 */
package carburant;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.compat.Place;
import com.google.android.libraries.places.compat.ui.PlaceAutocomplete;
import com.google.android.material.snackbar.Snackbar;
import com.mobile.carburant.R;

import java.util.HashMap;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public class TrajetForm extends MainActivity {

    private SeekBar seekBar;
    private TextView valueText;

    /**
     * Both stay null until the matching autocomplete result comes back with RESULT_OK, and the
     * search button checks them to decide whether to go on.
     */
    LatLng departure;
    LatLng destination;

    private View rootView;

    /**
     * Radius in kilometres as a string, sent unchanged under the rayon key; every seek bar
     * progress change overwrites it, so this initial value survives only if the bar is never
     * moved.
     */
    String radius ="2";

    private void initViews() {
        findViewById(R.id.tv_depart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request code tells onActivityResult which field the result belongs to: 500
                // means departure, 600 below means destination.
                launchPlaceAutocomplete(500);
            }
        });
        findViewById(R.id.tv_destination).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchPlaceAutocomplete(600);
            }
        });

        Button searchButton = (Button) findViewById(R.id.bt_pick_color);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ((TextView) findViewById(R.id.tv_depart) ).setError(null);
                ((TextView) findViewById(R.id.tv_destination) ).setError(null);

                // Old errors are cleared first so a field filled in since the last tap loses its
                // message; only the first empty field is flagged, departure before destination.
                if(departure == null) {
                    ((TextView) findViewById(R.id.tv_depart)  ).setError("Le champ ne peut être vide");
                }
                else if(destination == null) {
                    ((TextView) findViewById(R.id.tv_destination)  ).setError("Le champ ne peut être vide");
                }
                else
                {
                    // Coordinates become strings by concatenation, e.g. a longitude of 2.35
                    // becomes 2.35 as text; the keys match the extras that TrajetStations reads
                    // back.
                    HashMap<String, String> params = new HashMap<>();
                    if(departure != null) {
                        params.put("longitudeDepart", ""+departure.longitude);
                        params.put("latitudeDepart", ""+departure.latitude);
                    }
                    if(destination != null) {
                        params.put("longitudeArrivee", ""+destination.longitude);
                        params.put("latitudeArrivee", ""+destination.latitude);
                    }
                    params.put("rayon", radius);

                    openTripStations(params);
                }
            }
        });

        this.seekBar = ((SeekBar) findViewById(R.id.seekbar_primary_light));
        this.valueText = ((TextView) findViewById(R.id.valueTxt));
        // SRC_IN tints only the pixels the progress drawable already paints, so the track takes
        // the primary colour without changing its shape.
        seekBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser)
            {
                // Progress 15 shows 15 km and sets radius to 15; fromUser is not checked, so
                // changes made in code update the radius too.
                TrajetForm.this.valueText.setText(progresValue + " km");

                radius = progresValue+"";
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });
    }

    /**
     * If Play Services needs repair, a dialog is shown, and if it is unavailable, a snackbar is
     * shown; in both cases no picker opens and the field keeps its previous value.
     */
    private void launchPlaceAutocomplete(int requestCode) {
        try {

            // Construct an intent for the place autocomplete
            Intent intent =
                    new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY)
                            .build(this);
            // Start the intent by requesting a result,
            // identified by a request code.
            startActivityForResult(intent, requestCode);

        } catch (GooglePlayServicesRepairableException e) {
            // Prompt the user to correct the issue.
            GoogleApiAvailability.getInstance().getErrorDialog(this,
                    e.getConnectionStatusCode(), 0 /* requestCode */).show();
        } catch (GooglePlayServicesNotAvailableException e) {
            String message = "Google Play Services is not available: " +
                    GoogleApiAvailability.getInstance().getErrorString(e.errorCode);

            // rootView is set in onCreate before initViews wires the listeners, so it is available
            // whenever this path runs.
            Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker returns neither RESULT_OK nor RESULT_ERROR, so the previous
        // destination and its text are left as they were.
        if(requestCode == 600){
            if (resultCode == RESULT_OK) {
                Place place = PlaceAutocomplete.getPlace(this, data);
                ((TextView) findViewById(R.id.tv_destination)).setText(place.getName());
                destination = place.getLatLng();

            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                Status status = PlaceAutocomplete.getStatus(this, data);
                Snackbar.make(rootView, status.toString(), Snackbar.LENGTH_SHORT).show();
            }
        }

        // Same handling for the departure request code 500, writing to the departure field and
        // LatLng.
        if(requestCode == 500){
            if (resultCode == RESULT_OK) {
                Place place = PlaceAutocomplete.getPlace(this, data);
                ((TextView) findViewById(R.id.tv_depart)).setText(place.getName());
                departure = place.getLatLng();

            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                Status status = PlaceAutocomplete.getStatus(this, data);
                Snackbar.make(rootView, status.toString(), Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trajet_form);
        // Captured before initViews so that snackbars from the picker paths have a view to attach
        // to.
        rootView = findViewById(android.R.id.content);
        setupToolbar("Stations sur itinéraire");

        initViews();
    }
}
