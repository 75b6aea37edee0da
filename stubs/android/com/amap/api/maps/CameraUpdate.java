// Stand-in for the AMap 3D SDK's camera change: computes the new camera from the kept one.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final CameraPosition mPosition;
    private final float mZoom;
    private final LatLngBounds mBounds;
    private final int mLeft, mRight, mTop, mBottom;

    CameraUpdate(CameraPosition position, float zoom, LatLngBounds bounds, int left, int right, int top, int bottom) {
        mPosition = position;
        mZoom = zoom;
        mBounds = bounds;
        mLeft = left;
        mRight = right;
        mTop = top;
        mBottom = bottom;
    }

    CameraPosition apply(CameraPosition current, int width, int height) {
        if (mPosition != null) {
            return mPosition;
        }
        if (mBounds == null) {
            return new CameraPosition(current.target, mZoom, current.tilt, current.bearing);
        }
        LatLng southwest = mBounds.southwest, northeast = mBounds.northeast;
        LatLng target = new LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2);
        // Fits the bounds in plain degrees per pixel, with no Mercator stretch of latitude as on
        // the AMap map, so the zoom is only approximate away from the equator.
        double pixelsPerDegree = Math.min(Math.max(width - mLeft - mRight, 1) / (northeast.longitude - southwest.longitude),
                Math.max(height - mTop - mBottom, 1) / (northeast.latitude - southwest.latitude));
        double zoom = Math.log(pixelsPerDegree * 360 / 256) / Math.log(2);
        return new CameraPosition(target, (float) Math.max(3, Math.min(20, zoom)), 0, 0);
    }
}
