/* Stand-in for the Google Maps marker-clustering library, which draws on Play services maps: only the members this app calls. */
package com.google.maps.android.clustering;

import android.content.Context;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups its items by spot (positions equal to about 11 m) and has the renderer draw the groups when
 * the camera goes idle after items were added; hands marker clicks on to the item click listener.
 */
public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {
    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    private final List<T> items = new ArrayList<>();
    private final MarkerManager.Collection markerCollection = new MarkerManager.Collection();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterItemClickListener<T> itemClickListener;
    private boolean changed;

    public ClusterManager(Context context, GoogleMap map) {
        renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void addItem(T item) {
        items.add(item);
        changed = true;
    }

    public DefaultClusterRenderer<T> getRenderer() {
        return renderer;
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
        changed = true;
    }

    public MarkerManager.Collection getMarkerCollection() {
        return markerCollection;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        itemClickListener = listener;
    }

    @Override
    public void onCameraIdle() {
        if (!changed) {
            return;
        }
        changed = false;
        Map<String, Cluster<T>> spots = new LinkedHashMap<>();
        for (T item : items) {
            LatLng position = item.getPosition();
            String spot = Math.round(position.latitude * 1e4) + "," + Math.round(position.longitude * 1e4);
            spots.computeIfAbsent(spot, key -> new Cluster<>()).getItems().add(item);
        }
        renderer.onClustersChanged(new ArrayList<>(spots.values()));
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        T item = renderer.getClusterItem(marker);
        return item != null && itemClickListener != null && itemClickListener.onClusterItemClick(item);
    }
}
