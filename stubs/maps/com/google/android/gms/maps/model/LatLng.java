/*
 * Stand-in for the Google Maps SDK (play-services-maps), a map renderer that cannot be had here.
 * It keeps the SDK's package and class names but holds only the members Map_Google calls. It draws
 * no tiles: the map is a plain text view that lists the markers put on it.
 */
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // Stores values unclamped, unlike the SDK.
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
