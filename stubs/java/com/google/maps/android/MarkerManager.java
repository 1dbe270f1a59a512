/* Stand-in for the Google Maps marker-clustering library, which draws on Play services maps: only the members this app calls. */
package com.google.maps.android;

import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MarkerManager {
    /** The markers that one renderer put on the map. */
    public static final class Collection {
        private final List<Marker> markers = new ArrayList<>();

        public java.util.Collection<Marker> getMarkers() {
            return Collections.unmodifiableList(markers);
        }

        public void add(Marker marker) {
            markers.add(marker);
        }

        public void clear() {
            for (Marker marker : markers) {
                marker.remove();
            }
            markers.clear();
        }
    }
}
