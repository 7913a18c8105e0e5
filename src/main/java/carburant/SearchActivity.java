/*
 * Runs a text search against the station API and shows the matching stations in a list. onCreate
 * shows the loading state and then sends one POST request. On success the response listener parses
 * the "sites" array into results and calls showResults, which shows either the list or a
 * no-results panel. Network errors and JSON errors both end in showLoadError. The request carries
 * the app package name and signing certificate as headers, and its body holds the query from the
 * launching intent plus any saved fuel and distributor preferences.
 */
package carburant;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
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

public class SearchActivity extends MainActivity {

    /**
     * Filled only by the response listener and read by showResults. Nothing clears it, so it
     * relies on fetchSearchResults running once per onCreate.
     */
    List<Station> results = new ArrayList<>();
    private RecyclerView recyclerView;
    private StationAdapter adapter;
    private View parentView;
    /**
     * Set inside getParams when Volley builds the request body, not in onCreate.
     */
    String query;

    /**
     * Shows the parsed results. It must run after results has been filled, because the adapter
     * receives that list at construction. With zero results the list is hidden and the nosearch
     * panel appears after 400 ms. The list is still shown first through showListContent.
     */
    private void showResults(){
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        // layout manager
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // item decoration
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        // fixed size
        recyclerView.setHasFixedSize(true);

        // load adapter data from
        adapter = new StationAdapter(this, results);
        recyclerView.setAdapter(adapter);

        // on item list clicked
        adapter.setOnItemClickListener(new StationAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View view, Station obj, int position) {
                // Opens the details screen using the tapped station's id.
                openStationDetails(obj.getId());
            }
        });

        // Show recview
        showListContent();

        // For example, a response of {"sites": []}, or one whose every site fails StationParser,
        // reaches this branch with size 0.
        if( results.size() == 0 ){
            recyclerView.setVisibility(View.GONE);
            final LinearLayout searchNo = (LinearLayout) findViewById(R.id.nosearch);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewUtils.show(searchNo);
                }
            }, 400);
        }


    }

    private void fetchSearchResults(){
        String url = HttpHelper.url("https://www.stations-carburant.com/api/v2/android/search");

        StringRequest searchRequest = new StringRequest(
                Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jObj = new JSONObject(response);
                            JSONArray sites = jObj.getJSONArray("sites");

                            // Each site is parsed on its own, and entries that StationParser
                            // returns as null are dropped. For example, 3 sites with 1 unreadable
                            // entry give a results list of 2.
                            for(int i=0; i<sites.length(); i++){
                                JSONObject site = sites.getJSONObject(i);
                                Station station = StationParser.parseStation(site, getApplicationContext());

                                if( station != null ){
                                    results.add(station);
                                }
                            }

                            // Not reached when the JSON is malformed or lacks "sites"; the catch
                            // then ends the progress and tells the user.
                            showResults();

                        } catch (JSONException e) {
                            e.printStackTrace();
                            showLoadError();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP errors end the progress and tell the user.
                        error.printStackTrace();
                        showLoadError();
                    }
                }
        ) {
            /**
             *  Override method to set request header
             */
            @Override
            public Map<String, String> getHeaders() {
                // Computed each time Volley asks for headers. The certificate string is whatever
                // PackageUtils.getSignature returns for this package.
                final String packageName = getApplicationContext().getPackageName();
                final String certificates = PackageUtils.getSignature(getApplicationContext().getPackageManager(), packageName);
                Map<String, String> params = new HashMap<>();

                // appid
                params.put("X-Android-Package", packageName);
                params.put("X-Android-Cert", certificates);

                return params;
            }

            /**
             *  Override method to request params
             */
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // "0" is the default and means no preference. In that case the carburantPref field
                // is left out of the body entirely rather than sent as "0".
                String carburantPref = prefs.getString("carburant", "0");
                if( ! carburantPref.equals("0") ){
                    params.put("carburantPref", carburantPref);
                }

                // Works the same way as the fuel preference. A stored "0", or no stored value,
                // omits distributeurPref.
                String distributeurPref= prefs.getString("distributeur", "0");
                if( ! distributeurPref.equals("0") ){
                    params.put("distributeurPref", distributeurPref);
                }

                Intent intent = getIntent();
                // The intent's "query" extra is read at request-build time and also kept in the
                // query field.
                query = intent.getStringExtra("query");

                params.put("search", query);

                return params;
            }
        };

        // The screen's request queue, stopped when the screen is destroyed.
        requestQueue().add(searchRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_basic);
        parentView = findViewById(android.R.id.content);
        // The progress indicator is shown before the request goes out, so it stays visible while
        // the POST is pending.
        setupToolbar("Recherche");

        // Affiche le chargement
        showProgress();

        // Charge les resultats
        fetchSearchResults();
    }

}
