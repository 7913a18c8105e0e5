/*
 * Lists the cheapest stations around the stored position for one fuel type, which the launching
 * intent names. onCreate needs lastPoint: without it, handleMissingLocation runs and the activity
 * finishes. With it, loadCheapestStations posts the position, radius, distributor filter and fuel
 * to the cheapest-price endpoint. showStations then binds the parsed stations to a RecyclerView
 * whose taps open the station details.
 */
package carburant;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mobile.carburant.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adapter.StationAdapter;
import model.Station;
import androidx.recyclerview.widget.DividerItemDecoration;
import utils.HttpHelper;
import utils.PackageUtils;
import utils.StationParser;
import utils.ViewUtils;

public class ListMoinsCherActivity extends MainActivity {
    private View rootView;
    private RecyclerView recyclerView;
    private StationAdapter adapter;

    /**
     * Filled by the response handler and read by the adapter that showStations creates.
     */
    List<Station> stations = new ArrayList<>();

    /**
     * Requests the cheapest stations for the fuel passed in the launching intent, within a radius
     * taken from preferences. Parsed stations then go to showStations; a failure ends the progress and is told.
     */
    private void loadCheapestStations() {
        StringRequest jsObjRequest = new StringRequest( StringRequest.Method.POST,HttpHelper.url("https://www.stations-carburant.com/api/v2/android/moinscher"),
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // A response that fails to parse as an object with a "sites" array is
                        // treated like a network error and goes to showLoadError.
                        JSONObject jsonRootObject = new JSONObject(response);
                        JSONArray sites = jsonRootObject.getJSONArray("sites");

                        // Stations that StationParser returns as null are not added.
                        for(int i=0;i<sites.length();i++) {
                            JSONObject jsonObject = sites.getJSONObject(i);

                            // Build station instance
                            Station zeStation = StationParser.parseStation(jsonObject, getApplicationContext());
                            // Add station instance to list of stations
                            if (zeStation!=null) {
                                stations.add(zeStation);
                            }
                        }

                        showStations();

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
            // Each request carries the package name and the signature string from PackageUtils as
            // headers.
            @Override
            public Map<String, String> getHeaders() {
                final String packageName = getApplicationContext().getPackageName();
                final String appSignature = PackageUtils.getSignature(getApplicationContext().getPackageManager(), packageName);

                Map<String, String> params = new HashMap<>();
                params.put("X-Android-Package", packageName);
                params.put("X-Android-Cert", appSignature);

                return params;
            }

            // Built when Volley prepares the request. The position check always passes here,
            // because onCreate only calls loadCheapestStations when lastPoint is set.
            @Override
            protected Map<String, String> getParams ()
            {
                Map<String, String> params = new HashMap<>();

                if (lastPoint!=null) {
                    params.put("longitude",String.valueOf(lastPoint.getLongitude()));
                    params.put("latitude",String.valueOf(lastPoint.getLatitude()));
                }
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // Here the radius defaults to "20", and the key is sent whatever its value, so an
                // unset preference sends distanceMax=20.
                final String distanceMaxPref = prefs.getString("distance_geolocalisation", "20");
                params.put("distanceMax",distanceMaxPref);

                // The distributor filter is omitted while it holds the default "0".
                final String distributeurPref = prefs.getString("distributeur", "0");
                if (!distributeurPref.equals("0")) {
                    params.put("distributeurPref",distributeurPref);
                }

                // String.valueOf turns a missing extra into the text "null", so the carburant key
                // is always present.
                params.put("carburant", String.valueOf(getIntent().getStringExtra("carburant")));

                return params;
            }
        };


        RequestQueue rq = requestQueue();
        rq.add(jsObjRequest);
    }

    /**
     * Binds stations to a new adapter, opens details for a tapped station, and swaps the progress
     * view for the list. An empty result hides the list and fades in the nosearch panel after 400
     * ms.
     */
    private void showStations() {
        recyclerView = (RecyclerView ) findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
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

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    ViewUtils.show(toLoadNoSearch);
                }
            }, 400);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_basic);
        rootView = findViewById(android.R.id.content);

        setupToolbar("Carburants moins cher");

        // Progress View
        showProgress();

        // If no location found
        if (lastPoint==null) {
            // The screen is finished right after handleMissingLocation, without sending any
            // request.
            handleMissingLocation();
            finish();
        } else {
            loadCheapestStations();
        }
    }
}
