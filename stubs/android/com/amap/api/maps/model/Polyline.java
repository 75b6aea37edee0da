// Stand-in for the AMap 3D SDK's Polyline: kept in its map's list until removed.
package com.amap.api.maps.model;

import java.util.List;

public final class Polyline {
    private final List<Polyline> mOwner;
    private final PolylineOptions mOptions;

    public Polyline(List<Polyline> owner, PolylineOptions options) {
        mOwner = owner;
        mOptions = options;
    }

    public void remove() {
        mOwner.remove(this);
    }

    public List<LatLng> getPoints() {
        return mOptions.points;
    }

    public float getWidth() {
        return mOptions.width;
    }

    public int getColor() {
        return mOptions.color;
    }

    public List<Integer> getColorValues() {
        return mOptions.colorValues;
    }
}
