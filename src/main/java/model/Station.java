/*
 * One station as StationParser builds it. The id and name are always present, the other texts may
 * be "", and the coordinates are null when the site gives none.
 */
package model;

import java.util.List;

/**
 * A fuel station as read from the stations API. distance is display text such as "3.5 km";
 * latitude and longitude are null when the site gives none.
 */
public class Station {

    private final String id;
    private final String name;
    private final String address;
    private final String distance;
    /**
     * Boxed Double so that a missing coordinate is null rather than 0.0. Check both coordinates
     * before placing the station on a map.
     */
    private final Double latitude;
    private final Double longitude;
    /**
     * StationParser always passes R.drawable.station_logo.
     */
    private final int iconResId;
    private final List<Carburant> carburants;
    private final List<String> services;
    /**
     * Starts false and changes only through setVoted.
     */
    private boolean voted;

    /**
     * The lists are stored as passed, not copied, so the caller and this station share them.
     */
    public Station(String id, String name, String address, String distance, Double latitude, Double longitude,
                   int iconResId, List<Carburant> carburants, List<String> services) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.distance = distance;
        this.latitude = latitude;
        this.longitude = longitude;
        this.iconResId = iconResId;
        this.carburants = carburants;
        this.services = services;
    }

    public String getId() { return id; }

    public String getName() { return name; }

    public String getAddress() { return address; }

    public String getDistance() { return distance; }

    public Double getLatitude() { return latitude; }

    public Double getLongitude() { return longitude; }

    public int getIconResId() { return iconResId; }

    public List<Carburant> getCarburants() { return carburants; }

    public List<String> getServices() { return services; }

    public void setVoted(boolean voted) { this.voted = voted; }
}
