/*
 * Stand-in for the Google Maps SDK (play-services-maps), a map renderer that cannot be had here.
 * It keeps the SDK's package and class names but holds only the members Map_Google calls. It draws
 * no tiles: the map is a plain text view that lists the markers put on it.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng position;
    private String title;

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
