/*
 * Robolectric tests for the cheapest-fuel screens, the map and the trip screen, run against Host's
 * test server. LocationStore is set by hand here because these screens read the stored last point.
 */
package carburant;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.*;

import androidx.recyclerview.widget.RecyclerView;

import com.mobile.carburant.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.*;

import geo.GeoPoint;
import utils.LocationStore;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class CheapestAndMapTest {

    @Before
    public void setUp() throws Exception {
        // A server is started for each test, and the static last point is cleared so that one
        // test's position cannot leak into another.
        Host.startServer();
        LocationStore.setLastPoint(null);
    }

    @Test
    public void cheapestListsFuelsThenStationsCheapestFirst() throws Exception {
        Host.grantLocation();
        MoinsCherActivity cheapest = Robolectric.buildActivity(MoinsCherActivity.class).setup().get();
        RecyclerView fuels = cheapest.findViewById(R.id.recyclerView);
        Host.settle();
        // Six fuel rows, in the order getCategories lists them.
        assertEquals(List.of("Gazole", "SP98", "SP95", "E10", "E85", "GPLc"), Host.firstTexts(fuels));

        // The second row is SP98, so the list screen gets its fuelCode "sp98" as the carburant
        // extra.
        fuels.getChildAt(1).performClick();
        Intent intent = shadowOf(cheapest).getNextStartedActivity();
        assertEquals(ListMoinsCherActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("sp98", intent.getStringExtra("carburant"));

        // Set before the list screen starts, because that screen reads this point. Longitude comes
        // first here, so this is the same place as the main test's position (48.2674, 2.6966).
        LocationStore.setLastPoint(new GeoPoint(2.6966, 48.2674));
        ListMoinsCherActivity list = Robolectric.buildActivity(ListMoinsCherActivity.class, intent).setup().get();
        RecyclerView stations = list.findViewById(R.id.recyclerView);
        Host.until(() -> stations.getChildCount() > 0);
        // SP98 within 20 km, cheapest first; Total Nemours has SP98 in rupture
        assertEquals(List.of("Esso Express Fontainebleau", "BP Nemours Sud", "Total Fontainebleau Maginot", "Shell Souppes"),
                Host.firstTexts(stations));
    }

    @Test
    public void mapShowsMarkersInfoWindowAndOpensDetails() throws Exception {
        Host.grantLocation();
        LocationStore.setLastPoint(new GeoPoint(2.6966, 48.2674));
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        ViewGroup root = (ViewGroup) map.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // Children 1 and 2 of the map fragment's root are taken as the station rows and the info
        // panel; a layout change there breaks these indices.
        ViewGroup rows = (ViewGroup) root.getChildAt(1);
        ViewGroup info = (ViewGroup) root.getChildAt(2);
        Host.until(() -> rows.getChildCount() > 0);
        // the 8 stations within 20 km, nearest first
        assertEquals(8, rows.getChildCount());
        assertEquals("Total Nemours Avenue de Paris", Host.texts(rows.getChildAt(0)).get(0));

        // Picks the third row. Its info panel lists the name, then the title, price and an empty
        // majoration for each fuel.
        rows.getChildAt(2).performClick();
        Host.settle();
        assertEquals(List.of("BP Nemours Sud", "SP98", "1.899", "", "E10", "1.809", "", "E85", "0.879", ""), Host.texts(info));

        // Clicking the panel's first child opens that station's details with its slug.
        info.getChildAt(0).performClick();
        Intent details = shadowOf(map).getNextStartedActivity();
        assertEquals(StationDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("nemours-bp-1", details.getStringExtra("slug"));
    }

    @Test
    public void failedCheapestOrMapLoadEndsProgressAndTells() throws Exception {
        Host.grantLocation();
        LocationStore.setLastPoint(new GeoPoint(2.6966, 48.2674));
        Host.failingServer();
        Host.assertLoadFailed(Robolectric.buildActivity(ListMoinsCherActivity.class, new Intent().putExtra("carburant", "sp98")).setup().get());
        // Clears the list screen's toast so the map's check sees only what the map shows.
        ShadowToast.reset();
        Host.assertLoadFailed(Robolectric.buildActivity(MapActivity.class).setup().get());
    }

    @Test
    public void withoutPermissionOrPosition() throws Exception {
        // With no permission granted, the screen shows the GPS request panel and hides its
        // content.
        MoinsCherActivity cheapest = Robolectric.buildActivity(MoinsCherActivity.class).setup().get();
        Host.settle();
        assertEquals(View.VISIBLE, cheapest.findViewById(R.id.nogpsrequest).getVisibility());
        assertEquals(View.GONE, cheapest.findViewById(R.id.content_ecran).getVisibility());
        TrajetStations trip = Robolectric.buildActivity(TrajetStations.class).setup().get();
        Host.settle();
        assertEquals(View.VISIBLE, trip.findViewById(R.id.nogpsrequest).getVisibility());

        // With permission but no stored point (cleared in setUp), the map finishes at once and
        // gives the reason in a toast.
        Host.grantLocation();
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        assertTrue(map.isFinishing());
        assertEquals("Position inconnue, patientez pendant la recherche GPS", ShadowToast.getTextOfLatestToast());
    }
}
