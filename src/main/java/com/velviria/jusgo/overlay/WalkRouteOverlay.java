/*
 * Draws one AMap walking route as a start marker, an end marker and a polyline, and can frame the
 * camera around it. The constructor only converts coordinates; addToMap creates the map objects
 * and keeps handles to them, removeFromMap deletes what those handles point to, and zoomToSpan
 * moves the camera independently of either.
 */
package com.velviria.jusgo.overlay;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.WalkPath;
import com.velviria.jusgo.R;
import com.velviria.jusgo.util.DeviceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 步行路线图层：起点、终点标记和路线
 */
public class WalkRouteOverlay {
    private Context mContext;
    private AMap mAMap;
    private LatLng mStartPoint;
    private LatLng mEndPoint;
    private List<LatLng> mPathPoints = new ArrayList<>();
    private Marker mStartMarker;
    private Marker mEndMarker;
    private Polyline mPolyline;

    public WalkRouteOverlay(Context context, AMap aMap, WalkPath walkPath, LatLonPoint start, LatLonPoint end) {
        mContext = context;
        mAMap = aMap;
        // Route-search results use LatLonPoint while the map drawing calls take LatLng, so every
        // point is converted once here.
        mStartPoint = new LatLng(start.getLatitude(), start.getLongitude());
        mEndPoint = new LatLng(end.getLatitude(), end.getLongitude());
        // The path's points are copied in order, and the line is later drawn through them as
        // listed.
        for (LatLonPoint point : walkPath.getPolyline()) {
            mPathPoints.add(new LatLng(point.getLatitude(), point.getLongitude()));
        }
    }

    public void addToMap() {
        // Each marker icon is decoded from resources on every call.
        mStartMarker = mAMap.addMarker(new MarkerOptions().position(mStartPoint).title("起点")
                .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_begin_map))));
        mEndMarker = mAMap.addMarker(new MarkerOptions().position(mEndPoint).title("终点")
                .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_end_map))));
        mPolyline = mAMap.addPolyline(new PolylineOptions().addAll(mPathPoints)
                .width(DeviceUtil.dp2px(mContext, 6)).color(Color.parseColor("#6DB74D")));
    }

    public void removeFromMap() {
        // The null checks let this be called before addToMap without effect.
        if (mStartMarker != null) {
            mStartMarker.remove();
        }
        if (mEndMarker != null) {
            mEndMarker.remove();
        }
        if (mPolyline != null) {
            mPolyline.remove();
        }
    }

    public void zoomToSpan() {
        // The bounds cover start, end and every path point, so the whole route stays in view even
        // where it bends beyond the straight line between its ends.
        LatLngBounds.Builder builder = new LatLngBounds.Builder().include(mStartPoint).include(mEndPoint);
        for (LatLng point : mPathPoints) {
            builder.include(point);
        }
        // Padding from DeviceUtil.dp2px(mContext, 50) is left around the bounds.
        mAMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), DeviceUtil.dp2px(mContext, 50)));
    }
}
