/*
 * Shows nearby stations as markers on a Google map centred on the stored position. onCreate shows
 * progress and calls initMap when location permission is held; without permission, the progress
 * view gives way to the nogpsrequest panel. initMap needs lastPoint, gets the map asynchronously,
 * and sets up the info window and its click handler. It then posts the position to the map
 * endpoint and adds one marker for each returned site that has coordinates. stationsByMarkerId
 * links each marker id to its Station so the info window and the click handler can find it.
 */
package carburant;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mobile.carburant.R;

import java.util.HashMap;
import java.util.Map;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adapter.CarburantAdapter;
import model.Station;
import utils.HttpHelper;
import utils.PackageUtils;
import utils.StationParser;
import utils.ViewUtils;

public class MapActivity extends MainActivity {
    private GoogleMap map;
    /**
     * Holds the last parsed "sites" array; each response replaces it.
     */
    JSONArray sites = null;

    // Keep track of the Markers and their corresponding Station objects
    private Map<String, Station> stationsByMarkerId = new HashMap<>();

    /**
     * Without lastPoint, handleMissingLocation runs and the activity finishes with no map set up.
     * Otherwise getMapAsync calls onMapReady on the main thread once the fragment's map exists.
     * All setup and the request happen inside that callback, so markers are only ever added to a
     * ready map.
     */
    private void initMap() {
        // If no location found
        if (lastPoint==null) {
            handleMissingLocation();
            finish();
        } else {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(new OnMapReadyCallback() {

                    @SuppressLint("PotentialBehaviorOverride")
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map = PackageUtils.setupMap(googleMap);

                        // The camera starts at lastPoint, zoom 11, before any station arrives.
                        // LatLng takes latitude first, the reverse of the GeoPoint constructor
                        // used in ActivityMainMenu.
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                            new LatLng(lastPoint.getLatitude(), lastPoint.getLongitude()), 11f);
                        map.moveCamera(cameraUpdate);

                        // getInfoWindow returns null, so the map keeps its default frame and asks
                        // getInfoContents for the body. The body is rebuilt each time a window
                        // opens, from the Station found by marker id: name, icon and, when
                        // present, the fuels.
                        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                            @Override
                            public View getInfoContents(Marker marker) {
                                // Retrieve the Station instance associated with this marker from HashMap
                                Station zeStation = stationsByMarkerId.get(marker.getId());

                                View view = getLayoutInflater().inflate(R.layout.windowlayout, null);
                                // The five-column fuel grid is filled only when the station lists
                                // at least one fuel; otherwise only the name and icon show.
                                if (zeStation.getCarburants().size()>0) {
                                    RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
                                    GridLayoutManager gridLayoutManager = new GridLayoutManager(getApplicationContext(),5);
                                    recyclerView.setLayoutManager(gridLayoutManager);
                                    recyclerView.setHasFixedSize(true);
                                    recyclerView.setNestedScrollingEnabled(false);

                                    //set data and list adapter
                                    CarburantAdapter mAdapter = new CarburantAdapter(getApplicationContext(), zeStation.getCarburants());
                                    recyclerView.setAdapter(mAdapter);
                                }

                                TextView title = (TextView) view.findViewById(R.id.title);
                                title.setText(zeStation.getName());

                                ImageView pinWin = view.findViewById(R.id.image);
                                pinWin.setVisibility(View.VISIBLE);
                                pinWin.setImageResource(zeStation.getIconResId());

                                return view;
                            }

                            @Override
                            public View getInfoWindow(Marker marker) {
                                return null;
                            }
                        });

                        // Tapping an info window opens details for the station behind that marker,
                        // found through the same id map the info window uses.
                        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                            @Override
                            public void onInfoWindowClick(Marker marker) {
                                Station zeStation = stationsByMarkerId.get(marker.getId());
                                openStationDetails(zeStation.getId());
                            }
                        });

                        // The request is built inside onMapReady, so every response handler runs
                        // after the map and its listeners are in place.
                        StringRequest jsObjRequest = new StringRequest(StringRequest.Method.POST, HttpHelper.url("https://www.stations-carburant.com/api/v2/android/map"),
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    try {
                                        JSONObject jsonRootObject = new JSONObject(response);
                                        sites = jsonRootObject.getJSONArray("sites");

                                        // Sites without "longitude" are skipped; each site that
                                        // has it is parsed and gets one marker.
                                        for (int i = 0; i < sites.length(); i++) {
                                            JSONObject jsonObject = sites.getJSONObject(i);
                                            // Sites without a "longitude" key get no marker.
                                            if (jsonObject.has("longitude")) {

                                                // Build instance of station
                                                Station zeStation = StationParser.parseStation(jsonObject, getApplicationContext());

                                                // Position for Marker
                                                LatLng position = new LatLng(zeStation.getLatitude(), zeStation.getLongitude());

                                                MarkerOptions markerOptions = new MarkerOptions()
                                                    .position(position)
                                                    .title(zeStation.getName());

                                                // The icon resource is decoded and scaled to 120 by
                                                // 120 pixels without filtering before it becomes the
                                                // marker icon. A 48-pixel icon, for example, is
                                                // enlarged 2.5 times.
                                                Bitmap markerImageRound = BitmapFactory.decodeResource(getResources(), zeStation.getIconResId());

                                                Bitmap markerImage = Bitmap.createScaledBitmap(markerImageRound, 120, 120, false);
                                                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(markerImage));

                                                // The id GoogleMap gives this marker is the key that
                                                // the info window and click handler look up.
                                                Marker marker = googleMap.addMarker(markerOptions);
                                                // Associate the Marker with its Station object
                                                stationsByMarkerId.put(marker.getId(), zeStation);
                                            }
                                        }
                                        // The progress view gives way to the map only after every
                                        // marker is added.
                                        showMapContent();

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
                        }) {
                            // Each request carries the package name and the signature string from
                            // PackageUtils as headers.
                            @Override
                            public Map<String, String> getHeaders() {
                                final String packageName = getApplicationContext().getPackageName();
                                final String appSignature = PackageUtils.getSignature(getApplicationContext().getPackageManager(), packageName);

                                Map<String, String> params = new HashMap<>();
                                params.put("X-Android-Package", packageName);
                                params.put("X-Android-Cert", appSignature);

                                return params;
                            }

                            // Only the position is sent; no preference filters apply to the map.
                            @Override
                            protected Map<String, String> getParams() {
                                Map<String, String> params = new HashMap<>();

                                if (lastPoint != null) {
                                    params.put("longitude", String.valueOf(lastPoint.getLongitude()));
                                    params.put("latitude", String.valueOf(lastPoint.getLatitude()));
                                }
                                return params;
                            }
                        };


                        RequestQueue rq = requestQueue();
                        rq.add(jsObjRequest);
                    }
                });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_stations);

        setupToolbar("Carte des stations");

        // Progress View
        showProgress();

        // If no location permission
        if (!hasLocationPermission()) {
            // Without permission the map is never requested. The progress view is hidden and the
            // nogpsrequest panel fades in 400 ms later.
            LinearLayout llayout = findViewById(R.id.lyt_progress);
            llayout.setVisibility(View.GONE);

            final LinearLayout toLoadNoGPSRequest = findViewById(R.id.nogpsrequest);

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    ViewUtils.show(toLoadNoGPSRequest);
                }
            }, 400);
        } else {
            if (hasLocationPermission())
                initMap();
        }
    }
}
