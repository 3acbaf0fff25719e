// Stand-in for the Google Maps Android API (play-services-maps; the served one is AndroidX-based and
// can't be held by the app's support-library fragments): the callback that hands over the map.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
