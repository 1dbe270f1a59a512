/* Stand-in for Google Play services (maps), which needs the Play services app: only the members this app calls. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
