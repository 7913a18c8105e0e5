/*
 * Tests the trip feature: the `TrajetForm` checks its fields and sends the chosen points to
 * `TrajetStations`, which fetches a route, samples its points and asks the server for stations
 * along it. A local proxy sits in front of the replacement server. It records the bodies of
 * itineraire requests in `sent` and can fail any path matching `failing`, so tests can count the
 * samples sent and force either request to fail. `tearDown` stops the proxy and points the app
 * straight at the replacement server again.
 */
package carburant;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.*;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.compat.ui.PlacePickerActivity;
import com.google.gson.Gson;
import com.mobile.carburant.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.net.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import directions.Leg;
import replacement.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class TripTest {

    /**
     * Each constant is a "lat,lng" string that is split both into intent extras and into expected
     * values.
     */
    private static final String NEMOURS = "48.2674,2.6966", MONTARGIS = "47.9975,2.7333", FONTAINEBLEAU = "48.4047,2.7016";

    private HttpServer proxy;
    /** Bodies of the itineraire requests, seen by a proxy in front of the replacement server. */
    private final List<String> sent = new CopyOnWriteArrayList<>();
    /** Requests whose path ends so get an error from the proxy. */
    private volatile String failing = "-";

    @Before
    public void setUp() throws Exception {
        String server = "http://127.0.0.1:" + ReplacementServer.start();
        proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/", ex -> {
            // A matching request gets a 500 and is never forwarded, so the app sees only that one
            // call fail.
            if (ex.getRequestURI().getPath().endsWith(failing)) {
                ex.sendResponseHeaders(500, -1);
                ex.close();
                return;
            }
            // The body is read once so it can be both recorded and forwarded.
            byte[] in = ex.getRequestBody().readAllBytes();
            if (ex.getRequestURI().getPath().endsWith("itineraire")) sent.add(new String(in, UTF_8));
            // Path and query are forwarded unchanged to the replacement server, with the same
            // method.
            HttpURLConnection c = (HttpURLConnection) new URL(server + ex.getRequestURI()).openConnection();
            c.setRequestMethod(ex.getRequestMethod());
            // A body is written upstream only when the request had one.
            if (in.length > 0) {
                c.setDoOutput(true);
                c.getOutputStream().write(in);
            }
            byte[] out = c.getInputStream().readAllBytes();
            // Status, content type and body are copied back, so the app sees the replacement
            // server's reply as is.
            ex.getResponseHeaders().set("Content-Type", c.getContentType());
            ex.sendResponseHeaders(c.getResponseCode(), out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        proxy.start();
        // The app now talks only to the proxy.
        System.setProperty("carburant.server", "http://127.0.0.1:" + proxy.getAddress().getPort());
        Host.grantLocation();
    }

    @After
    public void tearDown() throws Exception {
        proxy.stop(0);
        // Points the property back at a direct replacement server for the tests that follow.
        Host.startServer();
    }

    /**
     * Clicks the field, runs the started picker activity from its intent, types the text into the
     * picker's first child and clicks the first entry of its second child. The picker's result is
     * then fed back to the form as the field's result.
     */
    private static void pick(TrajetForm form, int field, String typed) {
        form.findViewById(field).performClick();
        IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(PlacePickerActivity.class, started.intent).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) root.getChildAt(0)).setText(typed);
        ((ViewGroup) root.getChildAt(1)).getChildAt(0).performClick();
        shadowOf(form).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void formChecksFieldsThenSendsTheTrip() {
        TrajetForm form = Robolectric.buildActivity(TrajetForm.class).setup().get();
        TextView depart = form.findViewById(R.id.tv_depart), destination = form.findViewById(R.id.tv_destination);
        View search = form.findViewById(R.id.bt_pick_color);
        // With both fields empty, only the departure gets an error, so the fields are checked in
        // order.
        search.performClick();
        assertNotNull(depart.getError());
        assertNull(destination.getError());

        pick(form, R.id.tv_depart, "Nem");
        search.performClick();
        // A filled departure clears its error, and the check moves on to the destination.
        assertNull(depart.getError());
        assertNotNull(destination.getError());

        pick(form, R.id.tv_destination, "Montargis");
        // Typing "Nem" and taking the first suggestion fills in Nemours.
        assertEquals("Nemours", depart.getText().toString());
        search.performClick();
        Intent trip = shadowOf(form).getNextStartedActivity();
        assertEquals(TrajetStations.class.getName(), trip.getComponent().getClassName());
        String[] keys = {"latitudeDepart", "longitudeDepart", "latitudeArrivee", "longitudeArrivee", "rayon"};
        // Gives "48.2674", "2.6966", "47.9975", "2.7333" and "2": the form sends the coordinates
        // as strings with a radius of "2".
        String[] values = (NEMOURS + "," + MONTARGIS + ",2").split(",");
        for (int i = 0; i < 5; i++) assertEquals(values[i], trip.getStringExtra(keys[i]));
    }

    private static Intent intent(String from, String to, String radius) {
        String[] a = from.split(","), b = to.split(",");
        // All extras are strings, as the form sends them.
        return new Intent().putExtra("latitudeDepart", a[0]).putExtra("longitudeDepart", a[1])
                .putExtra("latitudeArrivee", b[0]).putExtra("longitudeArrivee", b[1]).putExtra("rayon", radius);
    }

    private static TrajetStations trip(String from, String to, String radius) throws Exception {
        TrajetStations activity = Robolectric.buildActivity(TrajetStations.class, intent(from, to, radius)).setup().get();
        // The list's container is shown once loading ends with a result, so callers can read rows
        // or the empty panel right away.
        Host.until(() -> activity.findViewById(R.id.linearrecycle).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static ViewGroup map(TrajetStations activity) {
        // The map fragment's view holds a status line as child 0 and the marker rows as child 1.
        return (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
    }

    /** The map's polyline point count, from its status line. */
    private static int points(TrajetStations activity) {
        String status = ((TextView) map(activity).getChildAt(0)).getText().toString();
        // Keeps only the number before the final " points", so "... 4210 points" gives 4210. A
        // status of any other form makes `parseInt` throw.
        return Integer.parseInt(status.replaceAll(".* (\\d+) points$", "$1"));
    }

    /** Station names: the list's rows and the map's marker rows (but for Départ and Arrivée). */
    private static List<List<String>> stations(TrajetStations activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        List<String> rows = Host.firstTexts(list), markers = Host.texts(map(activity).getChildAt(1));
        // Removes every occurrence, leaving only the station markers.
        markers.removeAll(List.of("Départ", "Arrivée"));
        return List.of(rows, markers);
    }

    @Test
    public void tripListsStationsAlongTheRoute() throws Exception {
        TrajetStations activity = trip(NEMOURS, MONTARGIS, "2");
        assertTrue(points(activity) > 0);
        List<String> names = List.of("Total Nemours Avenue de Paris", "Intermarché Nemours", "BP Nemours Sud", "Avia Souppes",
                "Total Access Montargis", "Shell Montargis", "E.Leclerc Montargis", "Intermarché Montargis");
        // The list and the map show the same stations in the same order.
        assertEquals(List.of(names, names), stations(activity));
    }

    @Test
    public void tripKeepsEachStationOnceAndWithinTheRadius() throws Exception {
        // at 5 km, route points 5 km apart get the same stations back
        List<String> names = stations(trip(NEMOURS, MONTARGIS, "5")).get(1);
        assertTrue(names.size() >= 8);
        // No name appears twice, even though neighbouring samples find the same stations.
        assertEquals(names.size(), new HashSet<>(names).size());
        // "0" km: the server searches its default 20 km, the app drops them all
        TrajetStations none = trip(NEMOURS, MONTARGIS, "0");
        // Both a zero radius and a route with no stations nearby end in the no-station panel.
        assertEquals(View.VISIBLE, none.findViewById(R.id.noStation).getVisibility());
        TrajetStations far = trip("45.7640,4.8357", "45.80,4.90", "2");
        assertEquals(View.VISIBLE, far.findViewById(R.id.noStation).getVisibility());
    }

    @Test
    public void failedRouteOrStationSearchEndsProgressAndTells() throws Exception {
        // Fails the route request first, then only the station search. Each must end the progress
        // and show the error toast.
        for (String path : List.of("/directions/json", "/itineraire")) {
            failing = path;
            // Clears the previous round's toast so it cannot satisfy this round's check.
            ShadowToast.reset();
            Host.assertLoadFailed(Robolectric.buildActivity(TrajetStations.class, intent(NEMOURS, MONTARGIS, "2")).setup().get());
        }
    }

    @Test
    public void routeIsDecodedAndSampled() throws Exception {
        // Google's documented example, then a second step decoded on its own
        String json = "{steps:[{polyline:{points:'_p~iF~ps|U_ulLnnqC_mqNvxq`@'}},{polyline:{points:'_ulLnnqC'}}]}";
        // Each step is decoded on its own and the points are joined in step order. The second step
        // therefore starts from zero, and its point comes out as 2.2, -0.75 rather than being
        // offset from the first step's last point.
        List<LatLng> path = new Gson().fromJson(json, Leg.class).getPath();
        double[] expected = {38.5, -120.2, 40.7, -120.95, 43.252, -126.453, 2.2, -0.75};
        assertEquals(4, path.size());
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[2 * i], path.get(i).latitude, 1e-9);
            assertEquals(expected[2 * i + 1], path.get(i).longitude, 1e-9);
        }

        // Fontainebleau -> Lyon: every 50th point is sent
        int n = points(trip(FONTAINEBLEAU, "45.7640,4.8357", "2"));
        assertTrue(n > 3000 && n <= 6000);
        // Every sampled point adds one "itineraire%5B" key to the request body, so the split
        // counts the samples. Points 0, 50, 100 and so on are sent, which is (n + 49) / 50: for n
        // = 3001, that gives 61.
        assertEquals((n + 49) / 50, sent.get(0).split("itineraire%5B").length - 1);
        // Fontainebleau -> Marseille: past 6000 points, about 80
        n = points(trip(FONTAINEBLEAU, "43.2965,5.3698", "2"));
        int samples = sent.get(1).split("itineraire%5B").length - 1;
        // On longer routes the sample count is capped near 80, and rounding allows 80 or 81.
        assertTrue(n > 6000 && (samples == 80 || samples == 81));
    }
}
