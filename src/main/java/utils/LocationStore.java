/*
 * Static, process-wide holder that is null until first set. The tests reset it because it outlives
 * each activity.
 */
package utils;

import geo.GeoPoint;

/**
 * The last known position, set by the main screen and read by the other screens.
 */
public class LocationStore {

    private static GeoPoint lastPoint;

    public static GeoPoint getLastPoint() { return lastPoint; }

    public static void setLastPoint(GeoPoint point) { lastPoint = point; }
}
