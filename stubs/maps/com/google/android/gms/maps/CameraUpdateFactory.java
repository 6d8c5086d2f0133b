/*
 * Stand-in for the Google Maps SDK (play-services-maps), a map renderer that cannot be had here.
 * It keeps the SDK's package and class names but holds only the members Map_Google calls. It draws
 * no tiles: the map is a plain text view that lists the markers put on it.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        // Ignores both arguments, unlike the SDK.
        return new CameraUpdate();
    }
}
