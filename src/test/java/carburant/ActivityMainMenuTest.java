/*
 * Robolectric tests that start ActivityMainMenu against Host's test server. They check the
 * permission request, loading, failure, the nearby list, the life of the request queue and the
 * refresh of stored links. Tests that need stations grant location and give a position through
 * Host before starting the activity. The tall screen qualifier leaves room for the rows and panels
 * that the assertions read from laid-out views.
 */
package carburant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkDispatcher;
import com.mobile.carburant.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import utils.LocationStore;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class ActivityMainMenuTest {

    @Before
    public void setUp() throws Exception {
        // A server is started before every test. The static last point is cleared because it would
        // otherwise carry over between tests in the same JVM.
        Host.startServer();
        LocationStore.setLastPoint(null);
    }

    private static ActivityMainMenu start() {
        // setup drives the activity through create, start and resume, so work begun in onResume
        // has already started when it returns.
        return Robolectric.buildActivity(ActivityMainMenu.class).setup().get();
    }

    @Test
    public void startShowsTitleAndGpsStatusAndAsksForLocation() {
        ActivityMainMenu a = start();
        assertEquals("Stations à proximité", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Recherche signal GPS", ((TextView) a.findViewById(R.id.txtLoading)).getText().toString());
        // Both permissions are asked for at start, coarse first, and the GPS waiting text shows
        // before any position exists.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));

        // approximate location only: not asked again and again
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The answer grants coarse and denies fine, matching the grant above. Getting the same
        // request object afterwards shows that the partial grant started no new request.
        PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertSame(asked, shadowOf(a).getLastRequestedPermission());
    }

    @Test
    public void failedLoadEndsProgressAndTells() throws Exception {
        // With location granted and a position given, the failing server is what ends the load.
        Host.grantLocation();
        Host.fix(48.2674, 2.6966);
        Host.failingServer();
        Host.assertLoadFailed(start());
    }

    private static long dispatchers() {
        // Counts live Volley network dispatcher threads. A RequestQueue starts four by default,
        // which is the drop the next test expects when its one queue stops.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void reloadsOnResumeShareOneRequestQueueStoppedAtDestroy() throws Exception {
        Host.grantLocation();
        Host.fix(48.2674, 2.6966);
        ActivityController<ActivityMainMenu> c = Robolectric.buildActivity(ActivityMainMenu.class).setup();
        RecyclerView list = c.get().findViewById(R.id.recyclerView);
        Host.until(() -> list.getChildCount() > 0);
        long before = dispatchers();
        // Each pause and resume reloads the list. Waiting for the list to be visible again lets
        // that load finish before the next round.
        for (int i = 0; i < 3; i++) {
            c.pause().resume();
            Host.until(() -> list.getVisibility() == View.VISIBLE);
        }
        // An unchanged count shows that resume reuses the queue instead of starting a new one.
        assertEquals(before, dispatchers());
        c.pause().stop().destroy();
        // Stopping the queue ends its four dispatchers, which may take a moment, hence the wait.
        Host.until(() -> dispatchers() == before - 4);
    }

    @Test
    public void nearbyStationsListedOnceAndRowOpensDetails() throws Exception {
        Host.grantLocation();
        Host.fix(48.2674, 2.6966);
        ActivityMainMenu a = start();
        RecyclerView list = a.findViewById(R.id.recyclerView);
        Host.until(() -> list.getChildCount() > 0);
        Thread.sleep(500); // the load from onResume, if any, is in by now
        Host.settle();
        List<String> names = Host.firstTexts(list);
        // Eight names, each listed once, and an adapter count of 8 show that the first load and
        // any reload were not appended to each other.
        assertEquals(Arrays.asList("Total Nemours Avenue de Paris", "Intermarché Nemours", "BP Nemours Sud", "Avia Souppes",
                "Shell Souppes", "Total Fontainebleau Maginot", "Carrefour Market Fontainebleau", "Esso Express Fontainebleau"), names);
        assertEquals(8, list.getAdapter().getItemCount());
        // A row reads the name, address and distance, then the title, price and majoration of each
        // fuel. A fuel out of stock shows "RUPTURE" and its ruptureInfo in the last two places, as
        // SP98 does with "depuis le 12/12".
        assertEquals(Arrays.asList("Total Nemours Avenue de Paris", "12 avenue de Paris, 77140 Nemours", "0.6 km",
                "Gazole", "1.779", "+0.02", "SP95", "1.859", "", "SP98", "RUPTURE", "depuis le 12/12"),
                Host.texts(list.getChildAt(0)).subList(0, 12));

        // Clicking the first row starts StationDetailsActivity with that station's "slug" extra.
        list.getChildAt(0).performClick();
        Intent details = shadowOf(a).getNextStartedActivity();
        assertEquals(StationDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("nemours-total-1", details.getStringExtra("slug"));
    }

    @Test
    public void noStationNearShowsNoSearchPanel() throws Exception {
        Host.grantLocation();
        // No station lies near this position, so the empty panel must appear instead of the list.
        Host.fix(43.3, 5.4);
        ActivityMainMenu a = start();
        View none = a.findViewById(R.id.nosearch);
        Host.until(() -> none.getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("Aucune station trouvée"), Host.texts(none));
        assertTrue(none.getHeight() > 0); // not pushed off screen by the empty list
    }

    @Test
    public void linksFetchedWhenMissingOrOlderThan30Days() {
        // AsyncTask work runs inline on the calling thread, so the links fetch finishes within
        // start and settle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis(), day = TimeUnit.DAYS.toMillis(1);
        String fetched = "Other app 1 from com.mobile.carburant";

        // Nothing is stored yet, so the first start fetches the links and stamps last_launch with
        // a time no earlier than now.
        start();
        Host.settle();
        assertEquals(fetched, sp.getString("title1", null));
        assertEquals("market://details?id=com.mobile.carburant.other1", sp.getString("link1", null));
        assertTrue(sp.getLong("last_launch", 0) >= now);

        // A launch stamped 30 days back keeps the stored title, so no fetch happens.
        sp.edit().putString("title1", "stored").putLong("last_launch", now - 30 * day).commit();
        start();
        Host.settle();
        assertEquals("stored", sp.getString("title1", null));

        // At 31 days back the links are fetched again and replace "stored".
        sp.edit().putLong("last_launch", now - 31 * day).commit();
        start();
        Host.settle();
        assertEquals(fetched, sp.getString("title1", null));
    }
}
