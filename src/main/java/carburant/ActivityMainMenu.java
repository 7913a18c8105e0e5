/*
 * Shows the stations near the device's position as a list. onCreate sets the layout and calls
 * initViews, which sets up the toolbar and drawer and then calls fetchLocation. fetchLocation uses
 * the cached last location, or starts one live update whose callback carries on; without
 * permission or with location off, it asks for permission or opens the settings instead. Each path
 * that gets a fix stores it in LocationStore and lastPoint before loadStations posts the position
 * and filter preferences, and showStations fills the RecyclerView from the response. After a first
 * successful load, onResume reloads with the stored lastPoint instead of locating again.
 */
package carburant;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.mobile.carburant.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adapter.StationAdapter;
import geo.GeoPoint;
import geolocation.LocationClients;
import model.Station;
import androidx.recyclerview.widget.DividerItemDecoration;
import utils.LocationStore;
import utils.HttpHelper;
import utils.PackageUtils;
import utils.StationParser;
import utils.ViewUtils;

public class ActivityMainMenu extends MainActivity {

    /**
     * Static, so one value is shared by every instance of this class; initViews sets both fields
     * again each time an instance is created.
     */
    static LayoutInflater inflater;
    static View toastView;

    protected boolean isRefreshing = false;

    private RecyclerView recyclerView;
    private StationAdapter adapter;

    /**
     * Filled by the loadStations response handler and handed to a new StationAdapter by
     * showStations; onResume swaps in a fresh list before it reloads.
     */
    List<Station> stations = new ArrayList<>();

    /**
     * True between onStart and onStop; onBackPressed and onDestroy also clear it.
     */
    protected boolean isStarted;
    private TextView loadingText;
    /**
     * Becomes true only after a response parses. onResume uses it to choose between reloading with
     * the stored lastPoint and locating afresh.
     */
    private boolean hasLoaded=false;
    private Toolbar toolbar;

    private ActionBar actionBar;
    /**
     * Starts at 0, so the first back press always falls outside the two-second window in
     * confirmExit.
     */
    private long lastBackPressTime = 0; // Store timestamp for back press

    /**
     * Receives the single fix requested by startLocationUpdates and continues as the
     * cached-location branch of fetchLocation does: store the point, then load.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            Location location = locationResult.getLastLocation();

            // GeoPoint takes longitude first, then latitude, the same order fetchLocation uses.
            // LocationStore keeps the point beyond this activity, and lastPoint is the field
            // loadStations reads.
            GeoPoint latLong = new GeoPoint(location.getLongitude(),location.getLatitude());
            LocationStore.setLastPoint(latLong);
            lastPoint=latLong;
            loadStations();
        }
    };

    /**
     * Chooses how to get a position. Without permission it only asks for it, and
     * onRequestPermissionsResult handles the answer. With location services off it ends the
     * progress view and opens the system settings. Otherwise it asks locationClient for the last
     * known location and falls back to one live update. The annotation silences lint's permission
     * warning, since the check is made through hasLocationPermission.
     */
    @SuppressLint("MissingPermission")
    private void fetchLocation() {
        // Progress shows from here until showListContent or a load result replaces it. On the
        // permission branch it stays up until onRequestPermissionsResult runs.
        showProgress();

        if (hasLocationPermission()) {
            if (isLocationEnabled()) {
                locationClient.getLastLocation()
                    .addOnCompleteListener(new OnCompleteListener<Location>() {
                        @Override
                        public void onComplete(Task<Location> task) {
                            Location location = task.getResult();

                            // No last known location is cached, so active updates are started, and
                            // locationCallback finishes the load once a fix arrives.
                            if (location==null) {
                                startLocationUpdates();
                            } else {
                                GeoPoint latLong = new GeoPoint(location.getLongitude(),location.getLatitude());
                                LocationStore.setLastPoint(latLong);

                                lastPoint= latLong;
                                loadStations();
                            }
                        }
                    });
            } else {
                // The progress view is ended before the settings screen opens. When the user comes
                // back, onResume finds hasLoaded still false and calls fetchLocation again.
                showListContent();
                Toast.makeText(ActivityMainMenu.this, "Please turn on your location...", Toast.LENGTH_LONG).show();
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        } else {
            // Nothing loads on this branch until the user answers the permission dialog.
            requestLocationPermission();
        }
    }

    /**
     * Posts lastPoint and the filter preferences through the shared request queue. The listener
     * rebuilds stations and calls showStations, and a network or JSON failure ends in
     * showLoadError. lastPoint must already be set: the location paths set it just before calling,
     * and onResume only comes here after an earlier load.
     */
    private void loadStations() {
        loadingText.setText("Chargement des stations");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Each preference is read as a string that defaults to "0", and "0" means no filter, so
        // that key is left out of the request. For example, a distance of "10" with the fuel left
        // at "0" sends distanceMax=10 and no carburantPref.
        final String distanceMaxPref = prefs.getString("distance_geolocalisation", "0");
        final String carburantPref = prefs.getString("carburant", "0");
        final String distributeurPref = prefs.getString("distributeur", "0");
        final String triPref = prefs.getString("tri", "0");


        Map<String, String> params = new HashMap<>();
        if (!distanceMaxPref.equals("0")) {
            params.put("distanceMax",distanceMaxPref);
        }
        if (!carburantPref.equals("0")) {
            params.put("carburantPref",carburantPref);
        }
        if (!distributeurPref.equals("0")) {
            params.put("distributeurPref",distributeurPref);
        }
        if (!triPref.equals("0")) {
            params.put("triPref",triPref);
        }
        // The position is always sent, as decimal strings built by String.valueOf.
        params.put("longitude",String.valueOf(lastPoint.getLongitude()));
        params.put("latitude",String.valueOf(lastPoint.getLatitude()));

        StringRequest jsObjRequest = new StringRequest( StringRequest.Method.POST, HttpHelper.url("https://www.stations-carburant.com/api/v2/android/geolocalisation"),
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // A body that is not a JSON object, or has no "sites" array, throws
                        // JSONException and goes to showLoadError, just as a network error does.
                        JSONObject jsonRootObject = new JSONObject(response);
                        JSONArray sites = jsonRootObject.getJSONArray("sites");
                        // initViews and onResume may both start a load: each response replaces
                        // the list, so one load's stations are listed once.
                        stations.clear();

                        // Sites for which StationParser returns null are skipped, so the list can
                        // be shorter than the array.
                        for(int i=0;i<sites.length();i++){
                            JSONObject jsonObject = sites.getJSONObject(i);

                            // Build station instance
                            Station zeStation = StationParser.parseStation(jsonObject, getApplicationContext());
                            // Add station instance to list of stations
                            if (zeStation!=null) {
                                stations.add(zeStation);
                            }
                        }

                        showStations();
                        // Set only on a parsed response, so after an error onResume locates again
                        // rather than reloading.
                        hasLoaded=true;

                    } catch (JSONException e) {
                        e.printStackTrace();
                        showLoadError();
                    }

                }
            }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                showLoadError();
            }
        })
        {
            // Volley calls this while sending. Every request carries the package name and the
            // signature string from PackageUtils as headers.
            @Override
            public Map<String, String> getHeaders() {
                final String packageName = getApplicationContext().getPackageName();
                final String appSignature = PackageUtils.getSignature(getApplicationContext().getPackageManager(), packageName);

                Map<String, String> params = new HashMap<>();
                params.put("X-Android-Package", packageName);
                params.put("X-Android-Cert", appSignature);

                return params;
            }
            // Returns the map built above. Preferences are therefore read when loadStations runs,
            // not when Volley sends the request.
            @Override
            protected Map<String, String> getParams ()
            {
                return params;
            }
        };


        // The request runs asynchronously. Volley delivers the listeners above on the main thread,
        // so they may touch views.
        RequestQueue rq = requestQueue();
        rq.add(jsObjRequest);
    }

    /**
     * Binds the RecyclerView to a new StationAdapter over stations each time it runs, sends a
     * tapped station's id to openStationDetails, and swaps the progress view for the list. An
     * empty result hides the list and fades in the nosearch panel after 400 ms. A non-empty result
     * hides that panel, which an earlier empty load may have left showing.
     */
    private void showStations() {

        recyclerView = (RecyclerView ) findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // This runs on every load; the divider decoration is added on the first only.
        if (recyclerView.getItemDecorationCount() == 0) recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.setHasFixedSize(true);

        //set data and list adapter
        adapter = new StationAdapter(this, stations);
        recyclerView.setAdapter(adapter);

        // on item list clicked
        adapter.setOnItemClickListener(new StationAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Station obj, int position) {
                openStationDetails(obj.getId());
            }
        });

        showListContent();
        if (stations.size()==0) {
            recyclerView.setVisibility(View.GONE);

            final LinearLayout toLoadNoSearch = findViewById(R.id.nosearch);

            // The Handler uses the main looper, since this runs from a Volley response, and the
            // panel appears 400 ms later.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    ViewUtils.show(toLoadNoSearch);
                }
            }, 400);
        } else {
            LinearLayout toLoadNoSearch = findViewById(R.id.nosearch);
            toLoadNoSearch.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the waiting text, the toolbar, the drawer and the toast view, then starts locating.
     * trackConnection and refreshLinks run only when PackageUtils reports a connection, but
     * fetchLocation runs either way.
     */
    private void initViews() {
        loadingText = (TextView) findViewById(R.id.txtLoading);
        loadingText.setText("Recherche signal GPS");

        // Must come before setupNavigationDrawer, which receives the toolbar field set here.
        setupToolbar();
        setupNavigationDrawer(toolbar);

        inflater = getLayoutInflater();
        toastView = inflater.inflate(R.layout.toast_layout,(ViewGroup) findViewById(R.id.toast_view_group));

        if (PackageUtils.isConnected(this)) {
            trackConnection();

            refreshLinks();
        }

        fetchLocation();
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle("Stations à proximité");
    }

    /**
     * A first press, or any press more than 2000 ms after the last recorded one, shows the
     * quit_again toast and records the time. A press inside that window calls showRatePrompt. For
     * example, with presses at t=10000 and t=11500 ms, the first shows the toast and the second,
     * 1500 ms later, reaches showRatePrompt.
     */
    public void confirmExit(){
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            Toast.makeText(this, getResources().getString(R.string.quit_again), Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            showRatePrompt();
        }
    }

    /**
     * True only when both coarse and fine location are granted. Either one alone counts as no
     * permission, and fetchLocation then asks again.
     */
    @Override
    boolean hasLocationPermission() {
        // Check if the permissions have already been granted
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        int result2 = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

        // If permission is granted returns true
        if (result == PackageManager.PERMISSION_GRANTED &&
            result2 == PackageManager.PERMISSION_GRANTED)
            return true;

        return false;
    }

    @Override
    boolean isLocationEnabled() {
        // Location counts as on when either the GPS provider or the network provider is enabled.
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Creates a fresh client, replacing locationClient, and asks it for exactly one high-accuracy
     * fix, delivered to locationCallback on this thread's looper. setNumUpdates(1) ends the
     * updates after that fix, and the 5 ms interval with a zero fastest interval lets it arrive as
     * soon as the provider has one.
     */
    @Override
    @SuppressLint("MissingPermission")
    protected void startLocationUpdates() {
        // Create the location request to start receiving updates
        LocationRequest mLocationRequestHighAccuracy = new LocationRequest();
        mLocationRequestHighAccuracy.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequestHighAccuracy.setInterval(5L);
        mLocationRequestHighAccuracy.setFastestInterval(0L);
        mLocationRequestHighAccuracy.setNumUpdates(1);

        locationClient = LocationClients.create(this);
        locationClient.requestLocationUpdates(mLocationRequestHighAccuracy, locationCallback, Looper.myLooper());
    }

    @Override
    protected void requestLocationPermission() {
        // Both permissions go in one request, coarse first. onRequestPermissionsResult reads the
        // grant results in that order.
        ActivityCompat.requestPermissions(this, new String[]{  android.Manifest.permission.ACCESS_COARSE_LOCATION,  android.Manifest.permission.ACCESS_FINE_LOCATION },
            permissionRequestCode);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so this method never closes the screen itself;
        // confirmExit decides what follows.
        isStarted = false;
        confirmExit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because every findViewById there looks in
        // activity_index.
        setContentView(R.layout.activity_index);

        // Progress View
        showProgress();

        // Initialize Views
        initViews();
    }

    @Override
    protected void onDestroy() {
        isStarted = false;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * On a denial, showListContent ends the progress view and no load starts. onResume then tries
     * again only once hasLocationPermission reports both permissions held.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both grant results (coarse, then fine, in the order requested) must be granted.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Handle permission request response
        if (requestCode == permissionRequestCode) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length>1 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted.
                requestLocation();
            }
            else {
                // Permission denied.
                showListContent();
            }
        }
    }

    /**
     * After a completed load, returning to this screen hides the list, shows progress and reloads
     * with the stored lastPoint and the current preferences, so changed filters take effect.
     * Before any load, it calls fetchLocation again when permission is now held, which covers
     * coming back from the location settings.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (hasLoaded) {
            RecyclerView recyclerView = (RecyclerView ) findViewById(R.id.recyclerView);
            recyclerView.setVisibility(View.GONE);
            showProgress();

            // Reset Variables
            stations = new ArrayList<>();
            // stations now points to a new list. The current adapter keeps the old one until the
            // response reaches showStations, which creates a new adapter.
            loadStations();
        } else {
            if (hasLocationPermission()) {
                fetchLocation();
            }
        }
    }

    @Override
    protected void onStart() {
        isStarted = true;
        super.onStart();
    }

    @Override
    protected void onStop() {
        isStarted = false;
        super.onStop();
    }
}
