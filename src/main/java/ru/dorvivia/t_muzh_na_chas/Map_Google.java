/*
 * Shows an order's address as a marker on a Google map. onCreate asks the map fragment for the map
 * asynchronously, and onMapReady then geocodes the address string into at most one location.
 * SHOW_ADDRESS either places the marker and centres the camera, or shows a toast when no location
 * was found or the lookup failed.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;

/**
 * Адрес заказа на карте, открывается из Master_Order_Choose и Master_OrderHistory_Choose
 * с extra "address_on_map". Адрес переводится в координаты платформенным Geocoder.
 */
public class Map_Google extends Activity implements View.OnClickListener, OnMapReadyCallback {

    ImageView img_map_m_back;
    String address_on_map;
    GoogleMap mMap;
    Geocoder geocoder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_google);

        address_on_map = getIntent().getStringExtra("address_on_map");

        img_map_m_back = (ImageView) findViewById(R.id.img_map_m_back);
        img_map_m_back.setOnClickListener(this);

        geocoder = new Geocoder(this);

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.client_map);
        // The map arrives later through onMapReady, so mMap is unset until then and geocoding
        // cannot start earlier.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onClick(View v) {
        //СТРЕЛКА НАЗАД
        if (v.getId() == R.id.img_map_m_back) {
            finish();
        }
    }

    //КАРТА ГОТОВА - ИЩЕМ АДРЕС
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // С Android 13 (API 33) поиск адреса асинхронный, прежний метод устарел
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The listener's callbacks may arrive off the main thread, so both hand the result to
            // the UI thread before the map is touched; an error is passed on as null.
            geocoder.getFromLocationName(address_on_map, 1, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    runOnUiThread(() -> SHOW_ADDRESS(addresses));
                }

                @Override
                public void onError(String errorMessage) {
                    runOnUiThread(() -> SHOW_ADDRESS(null));
                }
            });
        } else {
            List<Address> addresses = null;
            try {
                // On older versions the lookup blocks the calling thread; an IOException leaves
                // addresses null, which SHOW_ADDRESS reports as not found.
                addresses = geocoder.getFromLocationName(address_on_map, 1);
            } catch (IOException e) {
            }
            SHOW_ADDRESS(addresses);
        }
    }

    //МАРКЕР НА АДРЕСЕ ИЛИ СООБЩЕНИЕ, ЧТО АДРЕС НЕ НАЙДЕН
    private void SHOW_ADDRESS(List<Address> addresses) {
        // Only the first result is used, as at most one was requested; null and an empty list both
        // lead to the toast.
        if (addresses != null && addresses.size() > 0) {
            LatLng place = new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
            mMap.addMarker(new MarkerOptions().position(place).title(address_on_map));
            // Zoom level 15 centres the view closely on the marker.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(place, 15));
        } else {
            CustomToast.makeText(this,
                    "Адрес не найден на карте", Toast.LENGTH_LONG, "warning").show();
        }
    }
}
