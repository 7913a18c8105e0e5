/*
 * Tests three things through `ActivityMainMenu`. The first is that the stored settings filter and
 * sort the nearby station list. The second is that each drawer item starts its screen or view
 * intent, with a web fallback when no store app is installed. The third is that the back-press and
 * launch-count dialogs appear at the right moments. Each test starts the replacement server and
 * clears the stored last point first.
 */
package carburant;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.mobile.carburant.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.util.*;

import utils.LocationStore;

/**
 * The tall screen lets the `RecyclerView` lay out enough rows as children to read them all.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class SettingsAndDrawerTest {

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        // Clears any point stored by an earlier test so the main screen uses the fix set here.
        LocationStore.setLastPoint(null);
    }

    @Test
    public void settingsChangeTheNearbyList() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((SeekBar) settings.findViewById(R.id.seekbar_primary_light)).setProgress(5);
        // Gazole and bp are each clicked twice, so they end unchecked. What remains is price
        // sorting, E10 only, and the Total and Intermarché brands.
        int[] clicks = {R.id.radio_prix, R.id.checkbox_gazole, R.id.checkbox_e10, R.id.checkbox_gazole,
                R.id.checkbox_total, R.id.checkbox_intermarche, R.id.checkbox_bp, R.id.checkbox_bp};
        for (int id : clicks) settings.findViewById(id).performClick();

        Host.grantLocation();
        // The same point StartApp uses by default.
        Host.fix(48.2674, 2.6966);
        ActivityMainMenu menu = Robolectric.buildActivity(ActivityMainMenu.class).setup().get();
        RecyclerView list = menu.findViewById(R.id.recyclerView);
        Host.until(() -> list.getChildCount() > 0);
        List<List<String>> rows = new ArrayList<>();
        // Each row's visible texts in layout order, so the comparison also checks which columns
        // are shown.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(Host.texts(list.getChildAt(i)));
        // E10 only, Total and Intermarché within 5 km, cheapest first
        assertEquals(List.of(
                List.of("Intermarché Nemours", "1 rue des Tanneries, 77140 Nemours", "0.8 km", "E10", "1.769", ""),
                List.of("Total Nemours Avenue de Paris", "12 avenue de Paris, 77140 Nemours", "0.6 km", "E10", "1.819", "")), rows);
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityMainMenu menu = Robolectric.buildActivity(ActivityMainMenu.class).setup().get();
        NavigationView nav = menu.findViewById(R.id.nav_view);
        // This array and `screens` below run in parallel: item i must start `screens[i]`.
        int[] ids = {R.id.nav_favoris, R.id.nav_adresse, R.id.nav_itineraire, R.id.nav_carte, R.id.nav_settings};
        Class<?>[] screens = {FavoriStationsActivity.class, MoinsCherActivity.class, TrajetForm.class, MapActivity.class, SettingsActivity.class};
        for (int i = 0; i < ids.length; i++) {
            nav.getMenu().performIdentifierAction(ids[i], 0);
            // `getNextStartedActivity` removes the intent it returns, so each check sees only the
            // intent that this one item started.
            assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
        nav.getMenu().performIdentifierAction(R.id.nav_policy, 0);
        assertView("http://publisher.example/privacy_policy?app=Carburant", shadowOf(menu).getNextStartedActivity());
        nav.getMenu().performIdentifierAction(R.id.nav_rate, 0);
        // With activities not checked, the store URI is started as is.
        assertView("market://details?id=com.mobile.carburant", shadowOf(menu).getNextStartedActivity());

        // no store app: the browser takes the store page
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.mobile.carburant"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        // From here on, starting an intent that no activity resolves fails. Only the web store URL
        // has a resolver, so the app must fall back from the market URI to it.
        shadowOf(app).checkActivities(true);
        nav.getMenu().performIdentifierAction(R.id.nav_rate, 0);
        assertView(web.getDataString(), shadowOf(menu).getNextStartedActivity());
    }

    /**
     * Both the action and the exact data string must match.
     */
    private static void assertView(String uri, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(uri, intent.getDataString());
    }

    @Test
    public void backTwiceAndLaunchCountDialogs() throws Exception {
        ActivityMainMenu menu = Robolectric.buildActivity(ActivityMainMenu.class).setup().get();
        menu.onBackPressed();
        // The pause makes the second press begin a new pair, so it only shows the quit toast.
        Thread.sleep(2100); // the app reads the wall clock
        menu.onBackPressed();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(menu.getString(R.string.quit_again), ShadowToast.getTextOfLatestToast());
        // This press comes right after the second one, so it completes a pair and brings the rate
        // dialog instead of quitting.
        menu.onBackPressed();
        assertEquals(menu.getString(R.string.rate_app), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // Clears the shown-dialog record so the counts below cover only the new launches.
        ShadowDialog.reset();
        // The menu built at the top counts as launch 1. The list of shown dialogs keeps growing,
        // so sizes of 0, 1 and 1 mean the dialog appears at the third launch and not again at the
        // fourth.
        for (int launch = 2; launch <= 4; launch++) {
            Robolectric.buildActivity(ActivityMainMenu.class).setup();
            assertEquals(launch < 3 ? 0 : 1, ShadowDialog.getShownDialogs().size());
        }
        assertTrue(ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
    }
}
