/*
 * Gives AMap a custom info window for a marker: a black-on-white TextView holding the marker's
 * title.
 */
package com.velviria.jusgo.adapter;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;
import com.velviria.jusgo.manager.ActivityManager;

/**
 * 地图标记的信息窗口：显示标记的标题
 */
public class InfoWinAdapter implements AMap.InfoWindowAdapter {

    @Override
    public View getInfoWindow(Marker marker) {
        // The view is created on the top Activity from ActivityManager, and its padding is in raw
        // pixels, not scaled by density.
        TextView titleTv = new TextView(ActivityManager.getScreenManager().currentActivity());
        titleTv.setText(marker.getTitle());
        titleTv.setTextColor(Color.BLACK);
        titleTv.setBackgroundColor(Color.WHITE);
        titleTv.setPadding(10, 5, 10, 5);
        return titleTv;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }
}
