// Stand-in for the AMap 3D SDK's Marker: kept in its map's list until removed.
package com.amap.api.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> mOwner;
    private final MarkerOptions mOptions;
    private Object mObject;
    private boolean mInfoWindowShown;

    public Marker(List<Marker> owner, MarkerOptions options) {
        mOwner = owner;
        mOptions = options;
    }

    public void remove() {
        mOwner.remove(this);
    }

    public void setObject(Object object) {
        mObject = object;
    }

    public Object getObject() {
        return mObject;
    }

    /**
     * Only sets a flag in this stub; the AMap marker draws its info window on the map.
     */
    public void showInfoWindow() {
        mInfoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }

    public String getTitle() {
        return mOptions.title;
    }

    public LatLng getPosition() {
        return mOptions.position;
    }

    public BitmapDescriptor getIcon() {
        return mOptions.icon;
    }

    public float getAnchorU() {
        return mOptions.anchorU;
    }

    public float getAnchorV() {
        return mOptions.anchorV;
    }
}
