/*
 * Immutable position pair. The tests build it as new GeoPoint(2.6966, 48.2674) for latitude
 * 48.2674, longitude 2.6966.
 */
package geo;

/**
 * A position, built longitude first, then latitude.
 */
public class GeoPoint {

    private final double longitude;
    private final double latitude;

    public GeoPoint(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public double getLongitude() { return longitude; }

    public double getLatitude() { return latitude; }
}
