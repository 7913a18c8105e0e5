// Stand-in for the Google Maps SDK's Marker (the renderer can't be had here): a marker added to a GoogleMap.
package com.google.android.gms.maps.model;

public final class Marker {
    private final String id;
    private final String title;
    private final LatLng position;

    /** Made by GoogleMap.addMarker. */
    public Marker(String id, MarkerOptions o) {
        this.id = id;
        this.title = o.getTitle();
        this.position = o.getPosition();
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        return position;
    }
}
