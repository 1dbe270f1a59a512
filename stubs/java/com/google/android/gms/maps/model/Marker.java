/* Stand-in for Google Play services (maps), which needs the Play services app: only the members this app calls. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> shownOn;
    private LatLng position;
    private float rotation;
    private final BitmapDescriptor icon;
    private final String title;
    private final String snippet;

    /** Made by GoogleMap.addMarker; shownOn is the map's list of markers, which remove() leaves. */
    public Marker(MarkerOptions options, List<Marker> shownOn) {
        this.shownOn = shownOn;
        position = options.getPosition();
        rotation = options.getRotation();
        icon = options.getIcon();
        title = options.getTitle();
        snippet = options.getSnippet();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void remove() {
        shownOn.remove(this);
    }
}
