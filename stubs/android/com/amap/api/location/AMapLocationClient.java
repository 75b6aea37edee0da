// Stand-in for the AMap location SDK's AMapLocationClient: hands on to Android's LocationManager, its GPS fix
// converted to map (GCJ-02) coordinates as the SDK gives them.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;

/**
 * Unlike the AMap client, which runs its own network and satellite positioning, this stub only
 * asks Android's LocationManager: Battery_Saving uses the network provider, every other mode GPS
 * alone, and a permission or provider failure reaches the listener once with error code 12.
 */
public class AMapLocationClient {
    private final LocationManager mLocationManager;
    private AMapLocationClientOption mOption = new AMapLocationClientOption();
    private AMapLocationListener mListener;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (mListener != null) {
                LatLng map = new CoordinateConverter(null).from(CoordinateConverter.CoordType.GPS)
                        .coord(new LatLng(location.getLatitude(), location.getLongitude())).convert();
                Location fix = new Location(location);
                fix.setLatitude(map.latitude);
                fix.setLongitude(map.longitude);
                mListener.onLocationChanged(new AMapLocation(fix, 0, "success"));
            }
        }
    };

    public AMapLocationClient(Context context) {
        mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationOption(AMapLocationClientOption option) {
        mOption = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        mListener = listener;
    }

    public void unRegisterLocationListener(AMapLocationListener listener) {
        if (mListener == listener) {
            mListener = null;
        }
    }

    public void startLocation() {
        stopLocation();
        String provider = mOption.locationMode == AMapLocationClientOption.AMapLocationMode.Battery_Saving
                ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        try {
            if (mOption.onceLocation) {
                mLocationManager.requestSingleUpdate(provider, mLocationListener, Looper.getMainLooper());
            } else {
                mLocationManager.requestLocationUpdates(provider, mOption.interval, 0, mLocationListener, Looper.getMainLooper());
            }
        } catch (SecurityException | IllegalArgumentException e) {
            if (mListener != null) {
                mListener.onLocationChanged(new AMapLocation(new Location(provider), 12, e.getMessage()));
            }
        }
    }

    public void stopLocation() {
        mLocationManager.removeUpdates(mLocationListener);
    }

    public void onDestroy() {
        stopLocation();
        mListener = null;
    }
}
