/*
 * Turns the Directions service's encoded polyline strings into lists of LatLng, and wraps such a
 * list in PolylineOptions for drawing.
 */
package directionsutils;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

/**
 * Decodes the Directions service's encoded polylines and builds the line drawn on the map.
 */
public class DirectionsDecoder {

    /** The points of an encoded polyline (1e-5 degrees, zig-zag deltas in 5-bit chunks + 63). */
    public static ArrayList<LatLng> decode(String encoded) {
        ArrayList<LatLng> points = new ArrayList<>();
        int index = 0, lat = 0, lng = 0;
        // Each pass reads a latitude delta and then a longitude delta. The running sums make every
        // point an offset from the one before it. A string cut off in the middle of a value makes
        // charAt throw, and an empty string gives an empty list.
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int k = 0; k < 2; k++) {
                int result = 0, shift = 0, b;
                do {
                    // For example 'A' (65) gives 2 and '@' (64) gives 1. A value of 32 or more
                    // means another 5-bit chunk follows.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // A set low bit means a negative value: 2 becomes 1, but 1 becomes ~0 = -1. So
                // "A@" decodes to the single point (0.00001, -0.00001).
                delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lng += delta[1];
            points.add(new LatLng(lat / 1e5, lng / 1e5));
        }
        return points;
    }

    /**
     * colorRes is a resource id and is resolved to a colour here; width is passed to
     * PolylineOptions unchanged.
     */
    public static PolylineOptions createPolyline(Context context, ArrayList<LatLng> points, int width, int colorRes) {
        return new PolylineOptions().addAll(points).width(width).color(ContextCompat.getColor(context, colorRes));
    }
}
