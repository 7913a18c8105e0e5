/*
 * Provides the host side of the Robolectric runs. It points the app at a local HTTP server through
 * the `carburant.server` system property, either the replacement server or one that always fails.
 * It grants location permissions, sets a last known GPS fix, and drives the main looper until a
 * condition holds. It also reads back the visible texts of a view tree. Tests call `startServer`
 * or `failingServer` before building an activity, because the property is read by the app and the
 * last call wins.
 */
package carburant;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mobile.carburant.R;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import replacement.ReplacementServer;

/**
 * The host's part for runs under Robolectric: the replacement server and the setting that points
 * the app at it, location permissions and a fix, and waiting for replies on the main looper.
 */
public class Host {

    /**
     * The port returned by `ReplacementServer.start()` becomes the app's base URL on the loopback
     * address.
     */
    public static void startServer() throws Exception {
        System.setProperty("carburant.server", "http://127.0.0.1:" + ReplacementServer.start());
    }

    /** Points the app at a server that answers every request with an error. */
    public static void failingServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default, so
        // parallel servers never clash on a fixed port.
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", ex -> {
            // A length of -1 sends the 500 status with no body, so every path fails the same way.
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        s.start();
        // The same property that `startServer` sets, so whichever of the two runs last decides
        // where the app sends its requests.
        System.setProperty("carburant.server", "http://127.0.0.1:" + s.getAddress().getPort());
    }

    /** Waits for the screen to tell of a failed load, with its progress view gone. */
    public static void assertLoadFailed(Activity a) throws InterruptedException {
        // Comparing from the resource string copes with a null toast text: before any toast is
        // shown the condition is simply false and the loop keeps waiting.
        until(() -> a.getString(R.string.load_error).equals(ShadowToast.getTextOfLatestToast()));
        // Checked only after the toast appears, so the progress view must already be hidden at the
        // moment the error is shown.
        assertEquals(View.GONE, a.findViewById(R.id.lyt_progress).getVisibility());
    }

    public static void grantLocation() {
        Application app = RuntimeEnvironment.getApplication();
        // Both coarse and fine are granted, so the app passes either permission check.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Location on, with a last known GPS fix at the point. */
    public static void fix(double latitude, double longitude) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Location must be on both globally and for the GPS provider, or the app would not use the
        // fix set below.
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // A current timestamp keeps the fix recent.
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Runs the main looper, its delayed tasks and animations included, until the condition holds. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 100 ms of looper time, about 20 s of simulated time, stopping as
        // soon as the condition holds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep gives threads outside the main looper, such as the HTTP calls, time
            // to post their results back.
            Thread.sleep(25);
        }
        // Runs one more second even when the condition already holds, so delayed reveals finish
        // before the caller asserts on views.
        settle();
        // Checked again after settling, so a condition that became true only during the final idle
        // still passes.
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** Lets delayed reveals and fades finish. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The first text of each row of a list: the names it shows. */
    public static List<String> firstTexts(ViewGroup list) {
        List<String> out = new ArrayList<>();
        // Each row must show at least one `TextView`, or `get(0)` throws.
        for (int i = 0; i < list.getChildCount(); i++) out.add(texts(list.getChildAt(i)).get(0));
        return out;
    }

    /** The texts of the shown TextViews under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A view that is not visible is skipped along with its whole subtree, so hidden rows and
        // panels add no text.
        if (view.getVisibility() != View.VISIBLE) return out;
        // Any `TextView` subclass, such as a `Button` or `EditText`, counts too, and its text
        // comes before its children's texts.
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }
}
