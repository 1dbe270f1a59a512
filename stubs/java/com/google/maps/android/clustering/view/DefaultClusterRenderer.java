/* Stand-in for the Google Maps marker-clustering library, which draws on Play services maps: only the members this app calls. */
package com.google.maps.android.clustering.view;

import android.content.Context;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Draws each cluster as one marker titled with its size, or each of its items as a marker. */
public class DefaultClusterRenderer<T extends ClusterItem> {
    private final GoogleMap map;
    private final ClusterManager<T> clusterManager;
    private final Map<Marker, T> itemOfMarker = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
        this.clusterManager = clusterManager;
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() >= 4;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
        markerOptions.title(item.getTitle()).snippet(item.getSnippet());
    }

    /**
     * Redraws every marker at once on the calling thread, unlike the library, which renders in the
     * background and animates the change.
     */
    public void onClustersChanged(List<Cluster<T>> clusters) {
        MarkerManager.Collection markers = clusterManager.getMarkerCollection();
        markers.clear();
        itemOfMarker.clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                // Unlike the library, which draws an icon showing the count, a cluster here is a
                // default pin titled with its size.
                markers.add(map.addMarker(new MarkerOptions().position(cluster.getPosition()).title(String.valueOf(cluster.getSize()))));
                continue;
            }
            for (T item : cluster.getItems()) {
                MarkerOptions options = new MarkerOptions().position(item.getPosition());
                onBeforeClusterItemRendered(item, options);
                Marker marker = map.addMarker(options);
                markers.add(marker);
                itemOfMarker.put(marker, item);
            }
        }
    }

    public T getClusterItem(Marker marker) {
        return itemOfMarker.get(marker);
    }
}
