/* Stand-in for the Google Maps marker-clustering library, which draws on Play services maps: only the members this app calls. */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
