package carburant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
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

import java.util.Arrays;
import java.util.List;

import utils.LocationStore;
import utils.StationDatabase;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class StationDetailsTest {

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        LocationStore.setLastPoint(null);
    }

    @Test
    public void detailsShowStationPricesMapNavigationAndFavourite() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StationDetailsActivity.class).putExtra("slug", "nemours-total-1");
        StationDetailsActivity a = Robolectric.buildActivity(StationDetailsActivity.class, intent).setup().get();
        View content = a.findViewById(R.id.nested_scroll_view0);
        Host.until(() -> content.getVisibility() == View.VISIBLE);

        List<String> shown = Host.texts(content);
        assertTrue(shown.containsAll(Arrays.asList("Total Nemours Avenue de Paris", "12 avenue de Paris, 77140 Nemours",
                "Lavage, Boutique, Gonflage")));
        RecyclerView grid = a.findViewById(R.id.recyclerView);
        assertEquals(Arrays.asList("Gazole", "1.779", "+0.02", "SP95", "1.859", "", "SP98", "RUPTURE", "depuis le 12/12",
                "E10", "1.819", "", "GPLc", "0.989", ""), Host.texts(grid));
        int red = ContextCompat.getColor(a, R.color.red_700);
        assertEquals(red, ((TextView) grid.getChildAt(2).findViewById(R.id.prix)).getCurrentTextColor());
        assertNotEquals(red, ((TextView) grid.getChildAt(0).findViewById(R.id.prix)).getCurrentTextColor());
        assertTrue(shown.contains("Marker")); // the station's marker row on the map

        a.findViewById(R.id.launch_gps).performClick();
        Intent nav = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, nav.getAction());
        assertEquals("google.navigation:ll=48.2731,2.6948", nav.getData().toString());

        View add = a.findViewById(R.id.favoriBtn), remove = a.findViewById(R.id.favoriBtnRet);
        add.performClick();
        assertEquals(View.GONE, add.getVisibility());
        assertEquals(View.VISIBLE, remove.getVisibility());
        assertTrue(StationDatabase.isFavorite("nemours-total-1", a));
        remove.performClick();
        assertEquals(View.VISIBLE, add.getVisibility());
        assertEquals(View.GONE, remove.getVisibility());
        assertFalse(StationDatabase.isFavorite("nemours-total-1", a));
    }
}
