// Stand-in for the AMap 3D SDK's Circle: kept in its map's list until removed.
package com.amap.api.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> mOwner;
    private final CircleOptions mOptions;

    public Circle(List<Circle> owner, CircleOptions options) {
        mOwner = owner;
        mOptions = options;
    }

    public void remove() {
        mOwner.remove(this);
    }

    public LatLng getCenter() {
        return mOptions.center;
    }

    public double getRadius() {
        return mOptions.radius;
    }

    public int getFillColor() {
        return mOptions.fillColor;
    }

    public int getStrokeColor() {
        return mOptions.strokeColor;
    }

    public float getStrokeWidth() {
        return mOptions.strokeWidth;
    }
}
