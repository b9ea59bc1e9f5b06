// Stand-in for the Play Services map API's OnMapReadyCallback: the real maps library needs the Play
// Services app (absent on this device).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
