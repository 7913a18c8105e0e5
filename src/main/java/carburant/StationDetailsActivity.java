/*
 * Shows one fuel station's details, fetched by the "slug" extra of the launching intent. onCreate
 * shows progress and calls loadStation, which POSTs to the details endpoint. On success it parses
 * the station and calls bindViews, and a failed request or unreadable JSON leads to showLoadError.
 * bindViews fills the text, fuel grid, services line and map, and wires the navigation and
 * favourite controls. It then calls showCardContent. Favourite state lives in StationDatabase
 * under the station id. It is shown by two pairs of controls, a button and an icon, whose add and
 * remove members are kept in opposite visibility.
 */
package carburant;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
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
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mobile.carburant.R;

import java.util.HashMap;
import java.util.Map;


import org.json.JSONException;
import org.json.JSONObject;

import adapter.CarburantAdapter;
import model.Station;
import utils.HttpHelper;
import utils.PackageUtils;
import utils.StationDatabase;
import utils.StationParser;

public class StationDetailsActivity extends MainActivity {

    private View parentView;
    private NestedScrollView scrollView;
    /**
     * Null until the details response parses. The methods that read it are reached only after
     * bindViews, so they run with a non-null station.
     */
    private Station station;
    private ImageView image;
    private TextView titleText;
    private TextView servicesText;
    private TextView addressText;
    private Button favoriButton;
    private Button favoriButtonRet;
    private FloatingActionButton launchGpsButton;
    private ImageView favoriteButton;
    private ImageView favoriteRetButton;
    /**
     * Assigned in onMapReady from PackageUtils.setupMap. It stays null until the map is ready.
     */
    private GoogleMap map;
    private RecyclerView servicesList;
    private CarburantAdapter servicesAdapter;

    private void loadStation(){
        Intent intent = getIntent();
        // Declared final so the anonymous request subclass can send it from getParams.
        final String stationSlug = intent.getStringExtra("slug");
        String url = HttpHelper.url("https://www.stations-carburant.com/api/v2/android/details");

        StringRequest detailRequest = new StringRequest(
                Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jObj = new JSONObject(response);
                            JSONObject site = jObj.getJSONObject("site");
                            // A site that parseStation can't read fails the load like bad JSON.
                            station = StationParser.parseStation(site, getApplicationContext());
                            if (station == null) throw new JSONException("site");
                            // "dejaVote" is read from a second parse of the same response. If it
                            // is missing, getString throws and the load fails through the catch.
                            // Boolean.valueOf gives true only for the text "true", in any case,
                            // and false for anything else.
                            station.setVoted(Boolean.valueOf(new JSONObject(response).getString("dejaVote")));

                            // Runs only after station is set, because every view binding reads
                            // from it.
                            bindViews();

                        } catch (JSONException e) {
                            e.printStackTrace();
                            showLoadError();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the progress indicator goes and the user is told; the
                        // station stays null.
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
                // The slug from the intent is sent in the "id" field.
                params.put("id", stationSlug);

                return params;
            }
        };

        // Volley delivers the response and error listeners on the main thread, so they can touch
        // views directly.
        requestQueue().add(detailRequest);
    }

    /**
     * Binds the loaded station to the layout and attaches all click handlers. It requires station
     * to be non-null.
     */
    private void bindViews(){
        scrollView=(NestedScrollView)findViewById(R.id.nested_scroll_view0);
        image = (ImageView) findViewById(R.id.image);
        favoriteButton = (ImageView) findViewById(R.id.favorite);
        favoriteRetButton = (ImageView) findViewById(R.id.favoriteRet);
        titleText = (TextView) findViewById(R.id.titre);
        servicesText = (TextView) findViewById(R.id.services);
        addressText = (TextView) findViewById(R.id.adresse);
        launchGpsButton = (FloatingActionButton) findViewById(R.id.launch_gps);
        favoriButton = (Button) findViewById(R.id.favoriBtn);
        favoriButtonRet = (Button) findViewById(R.id.favoriBtnRet);

        titleText.setText(station.getName());
        addressText.setText(station.getAddress());

        // With no services the section title is hidden, and the services text set below becomes
        // "".
        if( station.getServices().size() == 0 ){
            LinearLayout servicesContainer = (LinearLayout) findViewById(R.id.services_title);
            servicesContainer.setVisibility(View.GONE);
        }

        // The station image uses the same icon resource as the map marker in setupMap.
        PackageUtils.displayImage(this, image, station.getIconResId());

        // Services and prices list
        servicesList = (RecyclerView) findViewById(R.id.recyclerView);

        // layout manager (5 columns)
        servicesList.setLayoutManager(new GridLayoutManager(this, 5));

        // fixed size
        servicesList.setHasFixedSize(true);

        //disable recyclerview scroll and render all list
        servicesList.setNestedScrollingEnabled(false);

        // load prices
        servicesAdapter = new CarburantAdapter(this, station.getCarburants());
        // The fuel grid has 5 columns and nested scrolling is off, so the enclosing scroll view
        // scrolls the whole page.
        servicesList.setAdapter(servicesAdapter);

        // Services availables
        String str = "";
        // Joins the service names with ", " and adds no separator after the last. For example,
        // ["Lavage", "Boutique", "WC"] gives "Lavage, Boutique, WC". indexOf returns the first
        // match, so a repeated name is judged by its first position.
        for (String s : station.getServices()){
            str += s;
            if( station.getServices().indexOf(s) < station.getServices().size() - 1 ){
                str += ", ";
            }
        }
        servicesText.setText(str);

        // Carte
        setupMap();

        // Sets which of each favourite control pair is visible from the stored state before the
        // click handlers are attached.
        updateFavoriteState();

        launchGpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchNavigation();
            }
        });

        // Lie le bouton pour ajouter la station aux favoris
        favoriButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addFavorite();
            }
        });

        // Lie l'icone pour ajouter la station aux favoris
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addFavorite();
            }
        });

        // Lie le bouton pour retirer la station des favoris
        favoriButtonRet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeFavorite();
            }
        });

        // Lie l'icone pour retirer la station des favoris
        favoriteRetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeFavorite();
            }
        });

        // Reveals the content once every view is filled.
        showCardContent();
    }

    private void launchNavigation(){
        Intent intent = null;
        // Coordinates are used when both are present; otherwise the encoded address goes into the
        // URI.
        if( station.getLongitude() != null && station.getLatitude() != null ){
            // When both coordinates are present they are used directly. For example, latitude
            // 48.85 and longitude 2.35 give "google.navigation:ll=48.85,2.35".
            String geoLocation = station.getLatitude() + "," + station.getLongitude();
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:ll=" + geoLocation));
        } else {
            String address = station.getAddress();
            // Uri.encode escapes spaces and reserved characters, so the whole address fits in the
            // q parameter.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + Uri.encode(address)));
        }

        // With no app able to handle the google.navigation URI, the user is told so.
        try { startActivity(intent); }
        catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.no_navigation_app, Toast.LENGTH_LONG).show();
        }
    }

    private void removeFavorite(){
        // Removes the id from the stored favourites, then shows the add controls and hides the
        // remove controls.
        StationDatabase.removeFavorite(station.getId(), getApplicationContext());
        favoriButtonRet.setVisibility(View.GONE);
        favoriButton.setVisibility(View.VISIBLE);

        favoriteRetButton.setVisibility(View.GONE);
        favoriteButton.setVisibility(View.VISIBLE);

        // Notice de confirmation
        Toast t = Toast.makeText(getApplicationContext(), "Station retirée des favoris", Toast.LENGTH_LONG);
        t.show();
    }

    /**
     * Stores the id as a favourite and then swaps the visible controls, mirroring removeFavorite.
     */
    private void addFavorite(){
        // Enregistre la station en favori
        StationDatabase.addFavorite(station.getId(), getApplicationContext());

        // Mettre à jour l'affichage
        Toast t = Toast.makeText(getApplicationContext(), "Station ajoutée aux favoris", Toast.LENGTH_LONG);
        t.show();
        favoriButton.setVisibility(View.GONE);
        favoriButtonRet.setVisibility(View.VISIBLE);

        favoriteButton.setVisibility(View.GONE);
        favoriteRetButton.setVisibility(View.VISIBLE);
    }

    private void updateFavoriteState(){
        // Both pairs are switched together, so the button and the icon always offer the same
        // action.
        if( StationDatabase.isFavorite(station.getId(), getApplicationContext()) ){
            favoriButton.setVisibility(View.GONE);
            favoriButtonRet.setVisibility(View.VISIBLE);

            favoriteButton.setVisibility(View.GONE);
            favoriteRetButton.setVisibility(View.VISIBLE);
        } else {
            favoriButtonRet.setVisibility(View.GONE);
            favoriButton.setVisibility(View.VISIBLE);

            favoriteRetButton.setVisibility(View.GONE);
            favoriteButton.setVisibility(View.VISIBLE);
        }
    }

    private void setupMap() {
        // Everything in here is swallowed by the empty catch, including a missing map fragment. A
        // station without coordinates gets no marker.
        try {
            // A missing map fragment gives null here. The getMapAsync call then throws, and the
            // catch below swallows it, so the page shows without a map.
            SupportMapFragment mapFragment =  (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = PackageUtils.setupMap(googleMap);
                    // The map is already set up at this point, so a station without coordinates
                    // gets an empty map with no marker and no camera move.
                    if (station.getLatitude() == null || station.getLongitude() == null) return;
                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(new LatLng(station.getLatitude(), station.getLongitude()));
                    Bitmap icon = BitmapFactory.decodeResource(getResources(), station.getIconResId());
                    // The marker icon is the station's icon resource decoded and scaled to 100 x
                    // 100 pixels without filtering.
                    int iconSize = 100;
                    icon = Bitmap.createScaledBitmap(icon, iconSize, iconSize, false);
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
                    map.addMarker(markerOptions);

                    // Center map
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(station.getLatitude(), station.getLongitude()), 13);
                    // Centres the camera on the station at zoom level 13 without animation.
                    map.moveCamera(cameraUpdate);
                }
            });
        }catch (Exception e){

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.station_details);
        // The layout must be set before this lookup, and before bindViews looks up its views
        // later.
        parentView = findViewById(R.id.parent_view);

        // Toolbar
        setupToolbar("Détails station");

        // Afficher le chargement
        showProgress();

        // Charge la station
        loadStation();
    }

}
