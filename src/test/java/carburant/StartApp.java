/*
 * Runs the app once against the replacement server with a chosen fix, waits for the main screen's
 * list or its empty panel, then prints the title and each visible row's texts.
 */
package carburant;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mobile.carburant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start, not a test (mvn test doesn't run it): starts the replacement server, points the app
 * at it, gives the location permissions, location on and a fix (-Dfix=lat,lng, Nemours by
 * default), launches the launcher and prints what the screen shows.
 * Run: mvn -q test -Dtest=StartApp [-Dfix=48.2674,2.6966]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.startServer();
        Host.grantLocation();
        // Expects "lat,lng". The first two parts are parsed as doubles, and a value without a
        // comma throws.
        String[] fix = System.getProperty("fix", "48.2674,2.6966").split(",");
        Host.fix(Double.parseDouble(fix[0]), Double.parseDouble(fix[1]));

        ActivityMainMenu activity = Robolectric.buildActivity(ActivityMainMenu.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        View none = activity.findViewById(R.id.nosearch);
        // Either outcome ends the wait, and `until` throws if neither comes within its limit.
        Host.until(() -> list.getChildCount() > 0 || none.getVisibility() == View.VISIBLE);

        System.out.println("== " + activity.getSupportActionBar().getTitle());
        // The empty panel's text is printed only when it is shown.
        if (none.getVisibility() == View.VISIBLE) System.out.println(Host.texts(none));
        for (int i = 0; i < list.getChildCount(); i++) System.out.println(Host.texts(list.getChildAt(i)));
    }
}
