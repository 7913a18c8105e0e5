/*
 * Tests the station lists built on `MainActivity`. These are favourites opened from the drawer,
 * town search results, the no-result panel, and the error path when the server fails. Each test
 * starts the replacement server and clears the stored last point before any activity is built.
 */
package carburant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.mobile.carburant.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import utils.LocationStore;
import utils.StationDatabase;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class StationListsTest {

    /**
     * The Robolectric application serves as the context for the favourite store and for intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        // Clears any point stored by an earlier test.
        LocationStore.setLastPoint(null);
    }

    /** The station names of the shown rows, once the list is shown. */
    private static List<String> names(MainActivity a) throws InterruptedException {
        RecyclerView list = a.findViewById(R.id.recyclerView);
        Host.until(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
        return Host.firstTexts(list);
    }

    @Test
    public void drawerOpensFavouritesListingTheStoredStations() throws Exception {
        // The favourites are stored before any activity starts, so the favourites screen has them
        // on its first load.
        StationDatabase.addFavorite("nemours-bp-1", app);
        StationDatabase.addFavorite("montargis-shell-1", app);
        ActivityMainMenu main = Robolectric.buildActivity(ActivityMainMenu.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_favoris, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FavoriStationsActivity.class.getName(), intent.getComponent().getClassName());

        // The intent the drawer started is used to build the screen, so the test runs it as the
        // app would.
        FavoriStationsActivity a = Robolectric.buildActivity(FavoriStationsActivity.class, intent).setup().get();
        List<String> names = names(a);
        assertEquals(2, names.size());
        // Compared as sets, because only the content is asserted, not the order.
        assertEquals(new HashSet<>(Arrays.asList("BP Nemours Sud", "Shell Montargis")), new HashSet<>(names));
    }

    @Test
    public void searchListsTheTownsStationsOrTheNoSearchPanel() throws Exception {
        // The order here is the order in which the search results are shown.
        assertEquals(Arrays.asList("E.Leclerc Montargis", "Shell Montargis", "Intermarché Montargis", "Total Access Montargis"),
                names(search("Montargis")));

        SearchActivity none = search("Nullepart");
        View panel = none.findViewById(R.id.nosearch);
        Host.until(() -> panel.getVisibility() == View.VISIBLE);
        // The panel shows only its message, and with a positive height it must have been laid out,
        // not just made visible.
        assertEquals(Arrays.asList("Aucune station trouvée"), Host.texts(panel));
        assertTrue(panel.getHeight() > 0);
    }

    @Test
    public void failedFavouritesOrSearchEndProgressAndTell() throws Exception {
        Host.failingServer();
        Host.assertLoadFailed(Robolectric.buildActivity(FavoriStationsActivity.class).setup().get());
        // Clears the first toast so the second check cannot pass on it.
        ShadowToast.reset();
        Host.assertLoadFailed(search("Montargis"));
    }

    private SearchActivity search(String query) {
        // A search intent carries its query in `SearchManager.QUERY`, as the system search would
        // deliver it.
        Intent intent = new Intent(Intent.ACTION_SEARCH).setClass(app, SearchActivity.class).putExtra(SearchManager.QUERY, query);
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }
}
