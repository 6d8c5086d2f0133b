/*
 * Stand-in for the Google Maps SDK (play-services-maps), a map renderer that cannot be had here.
 * It keeps the SDK's package and class names but holds only the members Map_Google calls. It draws
 * no tiles: the map is a plain text view that lists the markers put on it.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {

    private final TextView mapView;

    GoogleMap(TextView mapView) {
        this.mapView = mapView;
    }

    /** Shows the marker as a line of text: its title and its coordinates. */
    public void addMarker(MarkerOptions options) {
        // Unlike the SDK, no Marker object is returned.
        mapView.append(options.getTitle() + " (" + options.getPosition().latitude + ", "
                + options.getPosition().longitude + ")\n");
    }

    /** There are no tiles to move over, so the camera is not drawn. */
    public void moveCamera(CameraUpdate update) {
    }
}
