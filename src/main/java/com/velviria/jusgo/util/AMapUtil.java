/*
 * Converts a GPS coordinate into AMap's coordinate system with a new CoordinateConverter on each
 * call; the source type must be set with from before coord and convert.
 */
package com.velviria.jusgo.util;

import android.content.Context;

import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;

/**
 * 地图坐标工具
 */
public class AMapUtil {

    /**
     * GPS坐标转换为高德地图坐标
     */
    public static LatLng GpsConvertToGD(Context context, LatLng sourceLatLng) {
        CoordinateConverter converter = new CoordinateConverter(context);
        converter.from(CoordinateConverter.CoordType.GPS);
        converter.coord(sourceLatLng);
        return converter.convert();
    }
}
