/*
 * Gson fills the nested steps, polyline and points fields by name, and getPath decodes each step's
 * points string and joins the results in step order.
 */
package directions;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import directionsutils.DirectionsDecoder;

/**
 * One leg of a route, made of steps that each carry an encoded polyline.
 */
public class Leg {

    /**
     * Null when the leg's JSON has no steps; every step needs a polyline with points, or getPath
     * throws NullPointerException.
     */
    private List<Step> steps;

    /** The leg's points, its steps' polylines decoded one after the other. */
    public ArrayList<LatLng> getPath() {
        ArrayList<LatLng> path = new ArrayList<>();
        for (Step step : steps) path.addAll(DirectionsDecoder.decode(step.polyline.points));
        return path;
    }

    private static class Step {
        Polyline polyline;
    }

    private static class Polyline {
        String points;
    }
}
