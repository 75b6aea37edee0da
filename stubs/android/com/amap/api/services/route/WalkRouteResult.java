// Stand-in for the AMap search SDK's WalkRouteResult: one straight path from start to target.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.Collections;
import java.util.List;

public class WalkRouteResult {
    private final LatLonPoint mStartPos;
    private final LatLonPoint mTargetPos;
    private final List<WalkPath> mPaths;

    WalkRouteResult(LatLonPoint startPos, LatLonPoint targetPos) {
        mStartPos = startPos;
        mTargetPos = targetPos;
        // One straight two-point path, where the AMap search returns walking paths routed along
        // streets.
        mPaths = Collections.singletonList(new WalkPath(startPos, targetPos));
    }

    public List<WalkPath> getPaths() {
        return mPaths;
    }

    public LatLonPoint getStartPos() {
        return mStartPos;
    }

    public LatLonPoint getTargetPos() {
        return mTargetPos;
    }
}
