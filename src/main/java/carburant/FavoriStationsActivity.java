/*
 * Lists the user's favorite stations. onCreate sets the layout, titles the toolbar and shows
 * progress, then loadFavorites posts the favorite ids read from StationDatabase, and showFavorites
 * binds the parsed stations to a RecyclerView where a tap opens the station's details. The list is
 * loaded once per creation; no method here reloads it.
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
import utils.StationDatabase;
import utils.StationParser;
import utils.ViewUtils;

public class FavoriStationsActivity extends MainActivity {
    private View rootView;
    private RecyclerView recyclerView;
    private StationAdapter adapter;

    /**
     * Filled once by the response handler. The adapter created in showFavorites reads this same
     * list.
     */
    List<Station> stations = new ArrayList<>();

    /**
     * Posts the stored favorite IDs, with optional fuel, sort and position, to the favorites
     * endpoint, then shows the parsed stations. On an error or bad JSON the progress view goes and
     * the user is told.
     */
    private void loadFavorites() {
        StringRequest jsObjRequest = new StringRequest( StringRequest.Method.POST,HttpHelper.url("https://www.stations-carburant.com/api/v2/android/favoris"),
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // A body without a "sites" array throws JSONException and ends in
                        // showLoadError, as a network failure does.
                        JSONObject jsonRootObject = new JSONObject(response);
                        JSONArray sites = jsonRootObject.getJSONArray("sites");

                        // Sites that the parser turns into null are left out, so the list can be
                        // shorter than the array.
                        for(int i=0;i<sites.length();i++) {
                            JSONObject jsonObject = sites.getJSONObject(i);

                            // Build station instance
                            Station zeStation = StationParser.parseStation(jsonObject, getApplicationContext());
                            // Add station instance to list of stations
                            if (zeStation!=null) {
                                stations.add(zeStation);
                            }
                        }

                        showFavorites();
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

            // The parameters are built here, when Volley prepares the request, so favorites and
            // preferences are read at that moment rather than when loadFavorites runs.
            @Override
            protected Map<String, String> getParams ()
            {
                Map<String, String> params = new HashMap<>();

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // "0" is the default and means no fuel filter, so the key is then omitted.
                String carburantPref = prefs.getString("carburant", "0");
                if (!carburantPref.equals("0")) {
                    params.put("carburantPref",carburantPref);
                }

                // Favorites are sent as indexed keys favoris[0], favoris[1] and so on, so three
                // stored ids become three form fields. z advances only after a successful put,
                // which keeps the indices contiguous. With no favorites stored, no favoris key is
                // sent at all.
                int z=0;
                for (String s : StationDatabase.getFavorites(getApplicationContext())) {
                    try
                    {
                        params.put("favoris[" + z + "]", s);
                        z++;
                    }
                    catch (Exception e) { }
                }

                // The position is optional here; with no lastPoint the request goes out without
                // longitude and latitude.
                if (lastPoint!=null) {
                    params.put("longitude",String.valueOf(lastPoint.getLongitude()));
                    params.put("latitude",String.valueOf(lastPoint.getLatitude()));
                }

                String triPref = prefs.getString("tri", "0");
                if (!triPref.equals("0")) {
                    params.put("triPref",triPref);
                }
                return params;
            }
        };


        RequestQueue rq = requestQueue();
        rq.add(jsObjRequest);
    }

    /**
     * Binds stations to a new adapter, passes a tapped station's id to openStationDetails, and
     * swaps the progress view for the list. With no stations the list is hidden and the nosearch
     * panel fades in 400 ms later.
     */
    private void showFavorites() {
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

        setupToolbar("Mes Favoris");

        // Progress View
        showProgress();

        // Runs without waiting for a location. lastPoint may still be null, which getParams
        // allows.
        loadFavorites();
    }
}
