/*
 * An activity base that gets a position, swaps a progress view for content, and routes the drawer,
 * menu and buttons to the other screens through intents. The location path is: requestLocation
 * checks permission and whether a provider is on; it then uses the last known fix or asks for one
 * fresh update. Each fix is stored in LocationStore and lastPoint, the list is shown, and the
 * onReady hook runs. The show methods hide the progress view at once and reveal content 400 ms
 * later. Default shared preferences hold a launch counter and up to three fetched title and link
 * pairs.
 */
package carburant;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.mobile.carburant.R;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import geo.GeoPoint;

import geolocation.LocationClient;
import geolocation.LocationClients;

import utils.HttpHelper;
import utils.LocationStore;
import utils.PackageUtils;
import utils.ViewUtils;

public class MainActivity extends AppCompatActivity {

    /**
     * Last known position, seeded from LocationStore in onCreate and replaced on every new fix, so
     * it can hold a point from an earlier session before any fix arrives.
     */
    protected GeoPoint lastPoint;
    /**
     * Remembers the last slug given to openStationDetails, so a later call with null reopens that
     * same station.
     */
    private String slug;
    LocationClient locationClient;
    /**
     * Request code sent with the permission request; onRequestPermissionsResult only acts on
     * results carrying this same value.
     */
    int permissionRequestCode = 44;
    private RequestQueue requestQueue;

    /** The screen's one request queue, made on first use and stopped when the screen is destroyed. */
    protected RequestQueue requestQueue() {
        // Created lazily, so onDestroy stops the queue only when some caller has asked for it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(getApplicationContext());
        return requestQueue;
    }

    /** A load that failed: the progress view goes and the user is told. */
    public void showLoadError() {
        ViewUtils.hide(findViewById(R.id.lyt_progress));
        Toast.makeText(this, R.string.load_error, Toast.LENGTH_LONG).show();
    }

    // Hide the progress view, then reveal the content layout
    public void showListContent () {
        LinearLayout rl = (LinearLayout) findViewById(R.id.lyt_progress);
        RecyclerView rv = (RecyclerView) findViewById(R.id.recyclerView);
        FrameLayout fl = (FrameLayout) findViewById(R.id.ad_view_container);
        ViewUtils.hide(rl);
        // The Handler takes the calling thread's looper, which is the UI thread for view code.
        // Content appears 400 ms after the progress view is hidden. The ad container may be absent
        // from a layout, where findViewById gives null, so it is checked before use.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (fl!=null) ViewUtils.show(fl);
                ViewUtils.show(rv);
            }
        }, 400);
    }

    /**
     * Same pattern as showListContent, but for a card layout: the scroll view, the card and the ad
     * container are all revealed after the 400 ms delay.
     */
    public void showCardContent() {
        LinearLayout rl = (LinearLayout) findViewById(R.id.lyt_progress);
        NestedScrollView nv = (NestedScrollView) findViewById(R.id.nested_scroll_view0);
        FrameLayout fl = (FrameLayout) findViewById(R.id.ad_view_container);
        CardView cv = (CardView) findViewById(R.id.cardView);
        ViewUtils.hide(rl);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                ViewUtils.show(nv);
                ViewUtils.show(cv);
                ViewUtils.show(fl);
            }
        }, 400);
    }

    public void showMapContent() {
        LinearLayout rl     = (LinearLayout) findViewById(R.id.lyt_progress);
        LinearLayout lmap   = (LinearLayout) findViewById(R.id.linear_map);
        FrameLayout fl      = (FrameLayout) findViewById(R.id.ad_view_container);
        ViewUtils.hide(rl);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                ViewUtils.show(lmap);
                ViewUtils.show(fl);
            }
        }, 400);
    }

    /**
     * The map layout is made visible at once, while the list layout and the ad container follow
     * after 400 ms. On screens holding both, the map therefore shows first.
     */
    public void showRecycleContent() {
        LinearLayout rl = (LinearLayout) findViewById(R.id.lyt_progress);
        LinearLayout lm = (LinearLayout) findViewById(R.id.linear_map);
        LinearLayout rv = (LinearLayout) findViewById(R.id.linearrecycle);
        FrameLayout fl = (FrameLayout) findViewById(R.id.ad_view_container);
        ViewUtils.hide(rl);
        lm.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                ViewUtils.show(rv);
                ViewUtils.show(fl);
            }
        }, 400);
    }

    /**
     * Check Location Permissions
     */
    boolean hasLocationPermission() {
        // Both coarse and fine location must be granted. If only coarse is granted, this returns
        // false, and requestLocation asks again.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /* Locator */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            Location loc = locationResult.getLastLocation();
            GeoPoint p = new GeoPoint(loc.getLongitude(), loc.getLatitude());
            LocationStore.setLastPoint(p);
            lastPoint = p;
            showListContent();
            onReady();
        }
    };

    @SuppressLint("MissingPermission")
    protected void requestLocation() {
        // Progress is shown first. Every branch below later reveals content: the located ones once
        // lastPoint is set, then the ready hook runs.
        showProgress();
        // When permission is missing, the progress view stays up until onRequestPermissionsResult
        // either retries this method or shows the list.
        if (!hasLocationPermission()) requestLocationPermission();
        else if(isLocationEnabled())
            locationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
                @Override
                public void onComplete(Task<Location> task) {
                    // getLastLocation can complete with no cached fix. In that case a one-shot
                    // update is requested, and locationCallback finishes the work later.
                    Location loc = task.getResult();
                    if (loc == null) {
                        startLocationUpdates();
                    } else {
                        GeoPoint p = new GeoPoint(loc.getLongitude(), loc.getLatitude());
                        LocationStore.setLastPoint(p);
                        lastPoint = p;
                        showListContent();
                        onReady();
                    }
                }
            });
        else {
            showListContent();
            Toast.makeText(this, "Please turn on your location...", Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }

    @SuppressLint("MissingPermission")
    protected void startLocationUpdates() {
        // Asks for one high-accuracy fix; setNumUpdates(1) means the callback fires once. The
        // interval values are in milliseconds.
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(5);
        mLocationRequest.setFastestInterval(0);
        mLocationRequest.setNumUpdates(1);
        // A new client replaces the one made in onCreate. Updates are delivered on the calling
        // thread's looper.
        locationClient = LocationClients.create(this);
        locationClient.requestLocationUpdates(mLocationRequest,locationCallback, Looper.myLooper());
    }

    protected void requestLocationPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION},
                permissionRequestCode);
    }

    /**
     * Needs a layout holding R.id.toolbar, so it must be called after the content view is set. The
     * action bar exists only after setSupportActionBar.
     */
    public void setupToolbar(String title) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        PackageUtils.setSystemBarColor(this, R.color.grey_1000);
    }

    public void showProgress() {
        View rl = findViewById(R.id.lyt_progress);
        View fl = findViewById(R.id.ad_view_container);
        // Alpha is reset to 1 so that a progress view left at a lower alpha shows fully. The ad
        // container is hidden while loading, when the layout has one.
        rl.setVisibility(View.VISIBLE);
        if (fl!=null) fl.setVisibility(View.GONE);
        rl.setAlpha(1.0f);
    }

    public void setupNavigationDrawer (Toolbar toolbar)
    {
        NavigationView drawerNavigationView = (NavigationView) findViewById(R.id.nav_view);
        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        final ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView){
                super.onDrawerOpened(drawerView);
            }
        };
        // The toggle is registered as the drawer listener and synced so the toolbar icon matches
        // the drawer's current open or closed state.
        drawerLayout.setDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();

        NavigationView.OnNavigationItemSelectedListener listener = new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Each id is tested in its own if, and ids are distinct, so at most one action
                // runs. The drawer closes for every item, and returning true marks the item as
                // selected.
                int id = item.getItemId();
                // The quit item does not finish directly; it opens the rating prompt, whose
                // positive button finishes the activity.
                if(id == R.id.nav_quit){
                    // Respond to a drawer item being clicked
                    showRatePrompt();
                }
                if(id == R.id.nav_favoris){
                    // Respond to a drawer item being clicked
                    openFavorites();
                }
                if(id == R.id.nav_adresse){
                    openCheapest();
                }
                if(id == R.id.nav_itineraire){
                    openTripForm();
                }
                if(id == R.id.nav_carte){
                    openMap();
                }
                if(id == R.id.nav_settings){
                    openSettings();
                }
                if(id == R.id.nav_rate){
                    rateApp();
                }
                if(id == R.id.nav_policy){
                    openPrivacyPolicy();
                }
                // Close the navigation drawer
                drawerLayout.closeDrawers();
                return true;
            }
        };
        drawerNavigationView.setNavigationItemSelectedListener(listener);
    }
    boolean isLocationEnabled() {
        LocationManager lm = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);
        // Counts location as on when either the GPS or the network provider is enabled.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
    void refreshLinks() {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        //check for empty link
        if(TextUtils.isEmpty(sp.getString("title1", "")))
        {
            new LinkFetchTask().execute();
        }
        else {
            Date last = new Date(sp.getLong("last_launch", 0));
            long delta = new Date().getTime() - last.getTime();
            // Whole days since the last successful fetch, truncated. For example, 31 days elapsed
            // gives 31 and triggers a fetch, while 30 days and 23 hours gives 30 and does not.
            long days = TimeUnit.DAYS.convert(delta, TimeUnit.MILLISECONDS);
            if (days > 30) new LinkFetchTask().execute();
        }
    }
    public void openPrivacyPolicy()
    {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://publisher.example/privacy_policy?app="+getString(R.string.app_name))));
    }
    public void rateApp()
    {
        // Tries the store app's market scheme first. If no app handles it,
        // ActivityNotFoundException is caught and the store's web page for the same package id
        // opens instead.
        Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try { startActivity(goToMarket); }
        catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
        }
    }

    protected void showRatePrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.rate_app));
        builder.setMessage(Html.fromHtml(getString(R.string.support_app)));
        builder.setPositiveButton(R.string.AGREE, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // This button closes the screen.
                finish();
            }
        });
        builder.setNegativeButton(R.string.five_stars, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                rateApp();
            }
        });
        builder.show();
    }
    void trackConnection()
    {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Counts launches and shows the support dialog on the third call only. Trace: stored 0
        // becomes 1, then 1 becomes 2, then at 2 the dialog shows and 3 is saved. From 3 on,
        // neither branch matches, so nothing more happens.
        int total = sp.getInt("total_connect",0);
        if(total<2) {
            total += 1;
            sp.edit().putInt("total_connect", total).apply();
        }
        else if(total==2)
        {
            showSupportDialog();
            total += 1;
            sp.edit().putInt("total_connect", total).apply();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Environment
        lastPoint = LocationStore.getLastPoint();
        locationClient = LocationClients.create(this);
        // Without a network connection, the onNoConnection hook runs; it is empty here unless
        // overridden.
        if(!PackageUtils.isConnected(getApplicationContext())) onNoConnection();
    }
    /**
     * Hook run after each successful fix in the location path; empty unless a subclass overrides
     * it.
     */
    public void onReady() {}

    /**
     * Tells the user that no position is known yet; callers close their screen right after.
     */
    public void handleMissingLocation() {
        Toast.makeText(this, "Position inconnue, patientez pendant la recherche GPS", Toast.LENGTH_LONG).show();
    }
    public void onNoConnection() {}
    /**
     * Action Bar
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_search_setting, menu);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView =
                (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Links the search view to this activity's searchable configuration, so submitted queries
        // are dispatched as that configuration defines.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryHint("Ville ou Code postal");

        return true;
    }

    /**
     * Action bar Events
     */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_geoloc:
                    // The location action opens settings, not a new location request.
                    openSettings();
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        }

    /**
     * Location Service Permissions handling
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionRequestCode) {
            // Both requested permissions (coarse, fine) must be granted, as hasLocationPermission
            // asks. On a denial of either, the list is shown so the progress view does not stay up.
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) requestLocation();
            else showListContent();
        }
    }

    @Override
    protected void onDestroy() {
        // Only a queue that requestQueue() actually built needs stopping.
        if (requestQueue != null) requestQueue.stop();
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    protected void showSupportDialog()
    {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(Html.fromHtml(getString(R.string.support_app2)));
        // The close button has an empty handler; the dialog simply dismisses.
        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setNegativeButton(R.string.five_stars, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                rateApp();
            }
        });
        builder.show();
    }

    public void openSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    public void openStationDetails(String slug) {
        // A null slug keeps the previous one. Opening "a" and then null opens "a" twice; if no
        // slug was ever given, the extra is null.
        if(slug!=null) this.slug = slug;
        Intent intent = new Intent(this, StationDetailsActivity.class);
        intent.putExtra("slug",this.slug);
        startActivity(intent);
    }

    public void openFavorites() {
        Intent intent = new Intent(this, FavoriStationsActivity.class);
        startActivity(intent);
    }

    public void openTripStations(HashMap<String, String> params) {
        Intent intent = new Intent(this, TrajetStations.class);
        // Each extra is copied from the map by key. A missing key puts null for that extra,
        // because HashMap.get returns null.
        intent.putExtra("longitudeDepart", params.get("longitudeDepart"));
        intent.putExtra("latitudeDepart", params.get("latitudeDepart"));
        intent.putExtra("rayon", params.get("rayon"));
        intent.putExtra("longitudeArrivee", params.get("longitudeArrivee"));
        intent.putExtra("latitudeArrivee", params.get("latitudeArrivee"));
        startActivity(intent);
    }

    public void openCheapestStations(String carburant) {
        Intent intent = new Intent(this, ListMoinsCherActivity.class);
        intent.putExtra("carburant",carburant);
        startActivity(intent);
    }
    public void openTripForm() {
        Intent intent = new Intent(this, TrajetForm.class);
        startActivity(intent);
    }
    public void openMap() {
        Intent openmap = new Intent(this, MapActivity.class);
        startActivity(openmap);
    }
    public void openCheapest() {
        Intent intent = new Intent(this, MoinsCherActivity.class);
        startActivity(intent);
    }
    public class LinkFetchTask extends AsyncTask<String, String, String> {
        /**
         * Runs off the UI thread and posts the package name and default locale as JSON. Any
         * exception becomes a text response starting with "Exception:", which is not valid JSON.
         */
        protected String doInBackground(String... urls) {
            try {
                JSONObject json = new JSONObject();
                json.put("package", getApplicationContext().getPackageName());
                json.put("lang", Locale.getDefault());
                return HttpHelper.post("http://www.links.publisher.example/api/link", json);
            } catch (Exception e) {
                return "Exception: " + e.getMessage();
            }
        }

        /**
         * Runs on the UI thread. An exception-text response fails JSONObject parsing in the catch
         * below, so the stored links stay as they were.
         */
        protected void onPostExecute(String response) {
            if (response != null) {
                try {
                    // Update sharedpreferences
                    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    JSONObject json = new JSONObject(response);
                    // last_launch is written only together with the first title, and that
                    // timestamp drives the 30-day refresh in refreshLinks. Each key is applied
                    // separately, so a title present with its link missing makes getString throw
                    // after the earlier pairs are already saved.
                    if (json.has("title1")) {
                        sp.edit().putString("title1", json.getString("title1")).apply();
                        sp.edit().putString("link1", json.getString("link1")).apply();
                        sp.edit().putLong("last_launch", (new Date()).getTime()).apply();
                    }
                    if (json.has("title2")) {
                        sp.edit().putString("title2", json.getString("title2")).apply();
                        sp.edit().putString("link2", json.getString("link2")).apply();
                    }
                    if (json.has("title3")) {
                        sp.edit().putString("title3", json.getString("title3")).apply();
                        sp.edit().putString("link3", json.getString("link3")).apply();
                    }

                } catch (Exception e) {
                    e.getMessage();
                }
            }
        }
    }
}
