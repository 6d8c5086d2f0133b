/*
 * Stand-in for the Google Maps SDK (play-services-maps), a map renderer that cannot be had here.
 * It keeps the SDK's package and class names but holds only the members Map_Google calls. It draws
 * no tiles: the map is a plain text view that lists the markers put on it.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class MapFragment extends Fragment {

    private TextView mapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new TextView(getActivity());
        mapView.setPadding(16, 16, 16, 16);
        return mapView;
    }

    /** As in the SDK, the callback comes later on the main thread: here once the map view is shown. */
    public void getMapAsync(OnMapReadyCallback callback) {
        // Called before onCreateView, this throws; the SDK waits instead.
        GoogleMap map = new GoogleMap(mapView);
        mapView.post(() -> callback.onMapReady(map));
    }
}
