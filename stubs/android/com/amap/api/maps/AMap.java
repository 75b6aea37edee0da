// Stand-in for the AMap 3D SDK's map controller: keeps markers, lines, circles and the camera (no renderer).
package com.amap.api.maps;

import android.location.Location;
import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final MapView mMapView;
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private final List<Circle> mCircles = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(39.90923, 116.397428), 10, 0, 0);
    private LocationSource mLocationSource;
    private boolean mMyLocationEnabled, mResumed, mLocationActive;
    Location mMyLocation;
    InfoWindowAdapter mInfoWindowAdapter;

    private final LocationSource.OnLocationChangedListener mLocationChangedListener = new LocationSource.OnLocationChangedListener() {
        @Override
        public void onLocationChanged(Location location) {
            mMyLocation = location;
            mMapView.invalidate();
        }
    };

    AMap(MapView mapView) {
        mMapView = mapView;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setLocationSource(LocationSource locationSource) {
        if (mLocationActive) {
            mLocationActive = false;
            mLocationSource.deactivate();
        }
        mLocationSource = locationSource;
        updateLocation();
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
        updateLocation();
    }

    void setResumed(boolean resumed) {
        mResumed = resumed;
        updateLocation();
    }

    private void updateLocation() {
        boolean active = mMyLocationEnabled && mResumed && mLocationSource != null;
        if (active != mLocationActive) {
            mLocationActive = active;
            if (active) {
                mLocationSource.activate(mLocationChangedListener);
            } else {
                mLocationSource.deactivate();
            }
        }
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    /**
     * Ignored in this stub, unlike the AMap SDK, which restyles the map from the file at this
     * path.
     */
    public void setCustomMapStylePath(String path) {
    }

    /**
     * Ignored here; the AMap SDK switches its custom style on or off.
     */
    public void setMapCustomEnable(boolean enable) {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(mMarkers, options);
        mMarkers.add(marker);
        mMapView.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(mPolylines, options);
        mPolylines.add(polyline);
        mMapView.invalidate();
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        mCircles.add(circle);
        mMapView.invalidate();
        return circle;
    }

    public void clear() {
        mMarkers.clear();
        mPolylines.clear();
        mCircles.clear();
        mMapView.invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        mCameraPosition = update.apply(mCameraPosition, mMapView.getWidth(), mMapView.getHeight());
        mMapView.invalidate();
    }

    /**
     * Moves at once in this stub, whereas the AMap SDK animates the camera.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * The duration is ignored and onFinish runs at once, before this returns; the AMap SDK
     * animates over the duration and calls onFinish later, or onCancel if interrupted.
     */
    public void animateCamera(CameraUpdate update, long duration, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public List<Marker> getMarkers() {
        return mMarkers;
    }

    public List<Polyline> getPolylines() {
        return mPolylines;
    }

    public List<Circle> getCircles() {
        return mCircles;
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }
}
