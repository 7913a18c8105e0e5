/*
 * Tests `StationDetailsActivity` and the fuel adapters against the replacement server. It loads a
 * station by slug and checks its texts, its fuel grid and the colour of fuels out of stock. It
 * also checks the navigation intent and its missing-app toast, the favourite toggle stored in
 * `StationDatabase`, the failed-load path, and that a recycled fuel row shows and reports its new
 * fuel.
 */
package carburant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mobile.carburant.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import adapter.CarburantAdapter;
import adapter.CarburantLightAdapter;
import model.Carburant;

import utils.LocationStore;
import utils.StationDatabase;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class StationDetailsTest {

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        // Clears any point stored by an earlier test.
        LocationStore.setLastPoint(null);
    }

    @Test
    public void detailsShowStationPricesMapNavigationAndFavourite() throws Exception {
        // The activity loads the station named by the "slug" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StationDetailsActivity.class).putExtra("slug", "nemours-total-1");
        StationDetailsActivity a = Robolectric.buildActivity(StationDetailsActivity.class, intent).setup().get();
        View content = a.findViewById(R.id.nested_scroll_view0);
        // The content view becomes visible only once the station is loaded, so the checks below
        // run on filled views.
        Host.until(() -> content.getVisibility() == View.VISIBLE);

        List<String> shown = Host.texts(content);
        assertTrue(shown.containsAll(Arrays.asList("Total Nemours Avenue de Paris", "12 avenue de Paris, 77140 Nemours",
                "Lavage, Boutique, Gonflage")));
        RecyclerView grid = a.findViewById(R.id.recyclerView);
        // Three cells per fuel: title, price and variation. A fuel out of stock, SP98 here, shows
        // RUPTURE and its rupture info in the price and variation places.
        assertEquals(Arrays.asList("Gazole", "1.779", "+0.02", "SP95", "1.859", "", "SP98", "RUPTURE", "depuis le 12/12",
                "E10", "1.819", "", "GPLc", "0.989", ""), Host.texts(grid));
        int red = ContextCompat.getColor(a, R.color.red_700);
        // Child 2 is SP98, the fuel out of stock, and its price text is red, while Gazole in child
        // 0 is not.
        assertEquals(red, ((TextView) grid.getChildAt(2).findViewById(R.id.prix)).getCurrentTextColor());
        assertNotEquals(red, ((TextView) grid.getChildAt(0).findViewById(R.id.prix)).getCurrentTextColor());
        // The map view lists a row per marker, and its texts are part of the content.
        assertTrue(shown.contains("Marker")); // the station's marker row on the map

        a.findViewById(R.id.launch_gps).performClick();
        Intent nav = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, nav.getAction());
        // The navigation URI carries the station's latitude and longitude.
        assertEquals("google.navigation:ll=48.2731,2.6948", nav.getData().toString());
        // With activity checking on, no app resolves the navigation URI, so the second click must
        // end in the toast instead of an exception.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no navigation app
        a.findViewById(R.id.launch_gps).performClick();
        assertEquals(a.getString(R.string.no_navigation_app), ShadowToast.getTextOfLatestToast());

        View add = a.findViewById(R.id.favoriBtn), remove = a.findViewById(R.id.favoriBtnRet);
        // Adding hides the add button, shows the remove one and stores the slug. Removing reverses
        // all three.
        add.performClick();
        assertEquals(View.GONE, add.getVisibility());
        assertEquals(View.VISIBLE, remove.getVisibility());
        assertTrue(StationDatabase.isFavorite("nemours-total-1", a));
        remove.performClick();
        assertEquals(View.VISIBLE, add.getVisibility());
        assertEquals(View.GONE, remove.getVisibility());
        assertFalse(StationDatabase.isFavorite("nemours-total-1", a));
    }

    @Test
    public void failedLoadEndsProgressAndTells() throws Exception {
        // Every request now gets a 500, so the load must end in the error toast with the progress
        // view hidden.
        Host.failingServer();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StationDetailsActivity.class).putExtra("slug", "nemours-total-1");
        Host.assertLoadFailed(Robolectric.buildActivity(StationDetailsActivity.class, intent).setup().get());
    }

    @Test
    public void fuelCardRecycledForAnInStockFuelShowsAndClicksThatFuel() {
        Context c = RuntimeEnvironment.getApplication();
        // SP98 is out of stock with an empty price, and Gazole is in stock.
        List<Carburant> fuels = Arrays.asList(new Carburant("SP98", "", "", "true", "depuis le 12/12"),
                new Carburant("Gazole", "1.779", "+0.02", "false", ""));
        List<String> clicked = new ArrayList<>();
        CarburantAdapter full = new CarburantAdapter(c, fuels);
        full.setOnItemClickListener((view, fuel, position) -> clicked.add(fuel.getTitle() + position));
        CarburantLightAdapter light = new CarburantLightAdapter(c, fuels);
        light.setOnItemClickListener((view, fuel, position) -> clicked.add(fuel.getTitle() + position));
        // The same steps run for both adapters, each with its own new parent.
        for (RecyclerView.Adapter<RecyclerView.ViewHolder> adapter : Arrays.<RecyclerView.Adapter<RecyclerView.ViewHolder>>asList(full, light)) {
            FrameLayout parent = new FrameLayout(c);
            RecyclerView.ViewHolder row = adapter.onCreateViewHolder(parent, 0), other = adapter.onCreateViewHolder(parent, 0);
            // The row is first bound to SP98, then rebound to Gazole as a recycled holder would
            // be. A second holder bound to SP98 in between checks that no state is left over from
            // another holder.
            adapter.onBindViewHolder(row, 0);
            adapter.onBindViewHolder(other, 0);
            adapter.onBindViewHolder(row, 1);
            TextView price = row.itemView.findViewById(R.id.prix);
            assertEquals("1.779", price.getText().toString());
            // The red set for SP98 must be cleared when the row shows an in-stock fuel.
            assertNotEquals(ContextCompat.getColor(c, R.color.red_700), price.getCurrentTextColor());
            // The click must report the fuel and position of the latest binding.
            row.itemView.performClick();
        }
        // Each adapter reports one click as "Gazole1": the title and position from the rebinding,
        // not SP98 at 0.
        assertEquals(Arrays.asList("Gazole1", "Gazole1"), clicked);
    }
}
