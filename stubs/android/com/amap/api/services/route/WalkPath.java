// Stand-in for the AMap search SDK's WalkPath: the points of a walking path.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.Arrays;
import java.util.List;

public class WalkPath {
    private final List<LatLonPoint> mPolyline;

    WalkPath(LatLonPoint... points) {
        mPolyline = Arrays.asList(points);
    }

    public List<LatLonPoint> getPolyline() {
        return mPolyline;
    }
}
