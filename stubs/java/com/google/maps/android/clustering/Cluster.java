/* Stand-in for the Google Maps marker-clustering library, which draws on Play services maps: only the members this app calls. */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.List;

/** Items that stand at the same spot; the first one gives the position. */
public final class Cluster<T extends ClusterItem> {
    private final List<T> items = new ArrayList<>();

    public LatLng getPosition() {
        return items.get(0).getPosition();
    }

    public List<T> getItems() {
        return items;
    }

    public int getSize() {
        return items.size();
    }
}
