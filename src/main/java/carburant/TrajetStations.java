/*
 * Shows fuel stations found along a driving route between the departure and destination passed as
 * intent extras. Once the map is ready, loadRoute asks the directions client for the route, draws
 * it with start and end markers, and thins its points before fetchStations posts them with the
 * radius and fuel preference to the server. Each returned station that is within the radius and
 * not yet listed is added both to the stations list shown by the RecyclerView and as a map marker,
 * and stationsByMarkerId links those markers back to their stations for info windows and clicks.
 * The map field must be set before any route or station callback runs, which initMap ensures by
 * calling loadRoute only after assigning it.
 */
package carburant;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.mobile.carburant.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import directions.DirectionsResponse;
import directions.Route;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import adapter.StationAdapter;
import model.Station;
import androidx.recyclerview.widget.DividerItemDecoration;
import utils.HttpHelper;
import utils.PackageUtils;
import utils.StationParser;
import utils.ViewUtils;
import directionsclient.DirectionsCallback;
import directionsclient.DirectionsRequestBuilder;
import directionsutils.DirectionsDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrajetStations extends MainActivity {

    private GoogleMap map;

    private View rootView;
    private RecyclerView recyclerView;
    private StationAdapter stationAdapter;
    List<Station> stations = new ArrayList<>();
    /**
     * Keyed by marker id so that info-window rendering and clicks can find the station behind a
     * marker; departure and arrival markers are never added, so lookups for them return null.
     */
    private Map<String, Station> stationsByMarkerId = new HashMap<String, Station>();

    /**
     * Takes the already sampled route points; radius comes from the rayon extra and serves both as
     * a request parameter and as a client-side distance limit.
     */
    private void fetchStations(final ArrayList<LatLng> trackerLatLng){

        final Intent intent = getIntent();
        final String radius = intent.getStringExtra("rayon");

        StringRequest volleyRequest=  new StringRequest(Request.Method.POST, HttpHelper.url("https://www.fuelroutes.example/api/v2/android/itineraire"),
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {


                        // A response missing the sites array or the seconds value throws
                        // JSONException, which ends in showLoadError.
                        JSONObject obj = new JSONObject(response);
                        JSONArray stationsArray = obj.getJSONArray("sites");

                        Double seconds = Double.valueOf(obj.getString("seconds"));
                        for (int i = 0; i < stationsArray.length(); i++) {
                            JSONObject stationObj = stationsArray.getJSONObject(i);
                            Station station = StationParser.parseStation(stationObj, getApplicationContext());

                            // Entries that StationParser returns as null are skipped without
                            // affecting the others.
                            if(station == null)
                                continue;

                            // Ids are compared, ignoring case, against every station kept so far,
                            // so a station repeated in the response is listed and marked only
                            // once.
                            boolean isStationAlreadyAddedToList = false;
                            for(Station addedStation : TrajetStations.this.stations ){
                                if(addedStation.getId().equalsIgnoreCase(station.getId()))
                                    isStationAlreadyAddedToList = true;
                            }

                            // Distance text such as 3.2 km is stripped to 3.2 and compared with
                            // the radius: with radius 2 it sets the same flag and the station is
                            // skipped, while 1.4 km would be kept.
                            if(Double.valueOf(station.getDistance().replace(" km","")) > Double.valueOf(radius).doubleValue() )
                                isStationAlreadyAddedToList = true;

                            if(!isStationAlreadyAddedToList) {

                                TrajetStations.this.stations.add(station);

                                // Creating a marker
                                MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(station.getLatitude(), station.getLongitude())).title(station.getName());
                                Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), station.getIconResId());
                                // Every icon is scaled to 100 by 100 pixels without filtering, so
                                // all station markers share one size whatever the resource's
                                // density.
                                iconBitmap = Bitmap.createScaledBitmap(iconBitmap, 100, 100, false);
                                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconBitmap));
                                final Marker marker = map.addMarker(markerOptions);
                                // The marker id exists only once addMarker returns, and storing it
                                // here is what lets the info window find this station again.
                                stationsByMarkerId.put(marker.getId(), station);
                            }
                        }

                        // The list is set up only after the response arrives. A parse error ends the
                        // progress and tells the user.
                        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
                        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                        recyclerView.addItemDecoration(new DividerItemDecoration(getApplicationContext(), LinearLayoutManager.VERTICAL));
                        recyclerView.setHasFixedSize(true);


                        // The adapter is given the same list instance that was filled above, so it
                        // shows exactly the stations that got markers.
                        stationAdapter = new StationAdapter(getApplicationContext(), TrajetStations.this.stations);
                        recyclerView.setAdapter(stationAdapter);

                        stationAdapter.setOnItemClickListener(new StationAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(View view, Station obj, int position) {
                                openStationDetails(obj.getId());
                            }
                        });

                        showRecycleContent();

                        // With no station kept, the list is hidden and the no-station view
                        // replaces it, after showRecycleContent has run.
                        if (TrajetStations.this.stations.size() == 0) {
                            findViewById(R.id.recyclerView).setVisibility(View.GONE);
                            findViewById(R.id.noStation).setVisibility(View.VISIBLE);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        showLoadError();
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    error.printStackTrace();
                    showLoadError();
                }
            }
        )
        {
            @Override
            public Map<String, String> getHeaders(){
                String signature = null;
                String packageName = getApplicationContext().getPackageName();

                signature = PackageUtils.getSignature(getApplicationContext().getPackageManager(), packageName);

                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-Android-Package", packageName);
                headers.put("X-Android-Cert", signature);
                return headers;
            }
            @Override
            protected Map<String,String> getParams(){

                // LinkedHashMap keeps insertion order, so the body lists carburantPref, rayon and
                // then the route points in sequence.
                Map<String,String> params = new LinkedHashMap<String, String>();

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String carburantPref = prefs.getString("carburant", "0");

                // A stored fuel preference of 0, which is also the default when none is saved, is
                // left out of the request entirely.
                if(!carburantPref.equals("0")) {
                    params.put("carburantPref", carburantPref);
                }

                params.put("rayon", radius);

                // Points are sent as itineraire[0], itineraire[1] and so on, each as
                // latitude;longitude, e.g. 48.85;2.35; the counter advances only after a
                // successful put.
                int cmptr = 0;
                for(LatLng item : trackerLatLng){
                    String latLng = String.valueOf(item.latitude)+";"+String.valueOf(item.longitude);

                    try {
                        params.put("itineraire["+cmptr+"]", latLng);

                        cmptr++;
                    }catch (Exception e) {
                    }

                }

                return params;
            }

        };

        // Volley runs the request in the background and delivers both listeners on the main
        // thread, where they touch the map and the views.
        requestQueue().add(volleyRequest);

    }

    private void initMap(){

        SupportMapFragment mapFragment = ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map));

        // Everything that needs the map waits for this callback, because map stays null until it
        // runs.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {

                map = PackageUtils.setupMap(googleMap);

                Intent intent = getIntent() ;
                String longitudeDepart = intent.getStringExtra("longitudeDepart");
                String latitudeDepart = intent.getStringExtra("latitudeDepart");
                // Both departure extras must parse as doubles; the camera starts at zoom 13
                // centred on the departure point.
                CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(latitudeDepart), Double.valueOf(longitudeDepart)),13);
                map.moveCamera(center);

                // Called only after map is assigned, because the route callback draws on it and
                // calls fetchStations, which adds markers to it.
                loadRoute();

                googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter(){

                    // Returning null keeps the default window frame, and the map then asks
                    // getInfoContents for the body.
                    @Override
                    public View getInfoWindow(Marker marker) {
                        return null;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {

                        View v = getLayoutInflater().inflate(R.layout.windowlayout, null);

                        // Markers without a station, such as Départ and Arrivée, show only their
                        // title; station markers also show the station's icon.
                        Station station = stationsByMarkerId.get(marker.getId());
                        if (station == null) {
                            TextView myInfoContent = ((TextView) v.findViewById(R.id.title));
                            myInfoContent.setText(marker.getTitle());
                        } else {

                            TextView myInfoContent = ((TextView) v.findViewById(R.id.title));
                            myInfoContent.setText(station.getName());
                            ImageView myImage = ((ImageView) v.findViewById(R.id.image));
                            myImage.setVisibility(View.VISIBLE);
                            myImage.setImageResource(station.getIconResId());
                        }
                        return v;
                    }
                });


                // Clicks on the start or end marker find no station and do nothing.
                googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        Station station = stationsByMarkerId.get(marker.getId());
                        if(station != null)
                            openStationDetails(station.getId());
                    }
                });

            }
        });
    }

    /**
     * Rebuilds both endpoints from the four coordinate extras and requests directions using the
     * key stored in resources.
     */
    private void loadRoute(){
        Intent intent = this.getIntent();
        String longitudeDepart = intent.getStringExtra("longitudeDepart");
        String latitudeDepart = intent.getStringExtra("latitudeDepart");

        String longitudeArrivee = intent.getStringExtra("longitudeArrivee");
        String latitudeArrivee = intent.getStringExtra("latitudeArrivee");

        final LatLng departureLocation = new LatLng(Double.valueOf(latitudeDepart), Double.valueOf(longitudeDepart));
        final LatLng destinationLocation = new LatLng(Double.valueOf(latitudeArrivee), Double.valueOf(longitudeArrivee));

        DirectionsRequestBuilder.newBuilder(getString(R.string.google_directions_key))
                .origin(departureLocation)
                .destination(destinationLocation)
                .execute(new DirectionsCallback() {
                    @Override
                    public void onSuccess(DirectionsResponse response, String rawBody) {

                        switch (response.getStatus()) {
                            case "OK":

                                List<Route> routes = response.getRoutes();

                                // Only the first leg of the first route is used, both for drawing
                                // and for the station search.
                                final ArrayList<LatLng> trackerLatLng = routes.get(0).getLegs().get(0).getPath();
                                ArrayList<LatLng> trackerLatLngC = new ArrayList<>();
                                // Sampling step along the route points
                                int step = 50;
                                // Sampling keeps the request small: 3000 points with step 50 give
                                // 60 samples (indices 0 to 2950), while 8000 points exceed 6000,
                                // so the step becomes 100 and 80 samples are sent.
                                if(trackerLatLng.size() > 6000)
                                    step = trackerLatLng.size() / 80;

                                for( int i = 0; i < trackerLatLng.size() ; i+=step){
                                    trackerLatLngC.add(trackerLatLng.get(i));
                                }

                                // Only the sampled points go to the server, while the polyline
                                // below is drawn from the full path.
                                fetchStations(trackerLatLngC);

                                final PolylineOptions lineOptions = DirectionsDecoder.createPolyline(getApplicationContext(), trackerLatLng, 5, R.color.red_700);
                                map.addPolyline(lineOptions);

                                MarkerOptions markerOptions = new MarkerOptions().position(departureLocation).title("Départ");
                                markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
                                map.addMarker(markerOptions);
                                markerOptions = new MarkerOptions().position(destinationLocation).title("Arrivée");
                                markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
                                map.addMarker(markerOptions);

                                break;
                            case "NOT_FOUND":
                            // Any status other than OK, NOT_FOUND included, is shown as a load
                            // error and nothing is drawn.
                            default:
                                showLoadError();
                                break;
                        }
                    }


                    @Override
                    public void onFailure(Throwable throwable) {
                        // A transport or parsing failure in the directions client ends the same
                        // way as a bad status.
                        showLoadError();
                    }
                });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trajet_stations);


        rootView = findViewById(android.R.id.content);
        setupToolbar("Stations sur itinéraire");

        // show progress
        showProgress();

        // Without location permission, the progress is hidden and the no-GPS prompt appears after
        // 400 ms; the map is set up only when permission is present.
        if(!hasLocationPermission()) {
            //On cache le progress
            findViewById(R.id.lyt_progress).setVisibility(View.GONE);

            final LinearLayout noGPS = (LinearLayout) findViewById(R.id.nogpsrequest);

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewUtils.show(noGPS);
                }
            }, 400);
        }
        else if(hasLocationPermission()){
            // initMap starts the whole chain in order: map first, then route, then stations.
            initMap();
        }
    }

}
