// Stand-in for the AMap 3D SDK's MapView: a plain view drawing the kept markers, lines and circles (no map tiles).
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;

import java.util.List;

public class MapView extends FrameLayout {
    private final AMap mMap = new AMap(this);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public AMap getMap() {
        return mMap;
    }

    /**
     * Does nothing in this stub; the AMap SDK's MapView builds its map here, while this one has
     * its map from construction.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
        mMap.setResumed(true);
    }

    public void onPause() {
        mMap.setResumed(false);
    }

    /**
     * Only deactivates location here; the AMap SDK also frees the map's resources.
     */
    public void onDestroy() {
        mMap.setResumed(false);
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    private double scale() {
        return 256 * Math.pow(2, mMap.getCameraPosition().zoom) / 360;
    }

    /**
     * Projects degrees linearly around the camera target, so latitude is not stretched toward the
     * poles as on the SDK's Mercator map, and bearing and tilt are ignored.
     */
    private PointF toPoint(LatLng latLng) {
        CameraPosition camera = mMap.getCameraPosition();
        return new PointF((float) (getWidth() / 2 + (latLng.longitude - camera.target.longitude) * scale()),
                (float) (getHeight() / 2 - (latLng.latitude - camera.target.latitude) * scale()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFEDEAE2);
        for (Circle circle : mMap.getCircles()) {
            PointF center = toPoint(circle.getCenter());
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(Color.BLACK);
            mPaint.setStrokeWidth(10);
            canvas.drawCircle(center.x, center.y, (float) (circle.getRadius() / 111320 * scale()), mPaint);
        }
        for (Polyline polyline : mMap.getPolylines()) {
            List<LatLng> points = polyline.getPoints();
            List<Integer> colors = polyline.getColorValues();
            mPaint.setStrokeWidth(polyline.getWidth());
            for (int i = 0; i + 1 < points.size(); i++) {
                mPaint.setColor(colors != null && i < colors.size() ? colors.get(i) : polyline.getColor());
                PointF from = toPoint(points.get(i)), to = toPoint(points.get(i + 1));
                canvas.drawLine(from.x, from.y, to.x, to.y, mPaint);
            }
        }
        mPaint.setStyle(Paint.Style.FILL);
        if (mMap.mMyLocation != null) {
            PointF point = toPoint(new LatLng(mMap.mMyLocation.getLatitude(), mMap.mMyLocation.getLongitude()));
            mPaint.setColor(Color.BLUE);
            canvas.drawCircle(point.x, point.y, 8, mPaint);
        }
        for (Marker marker : mMap.getMarkers()) {
            PointF point = toPoint(marker.getPosition());
            Bitmap bitmap = marker.getIcon() == null ? null : marker.getIcon().getBitmap();
            float top = point.y;
            if (bitmap == null) {
                mPaint.setColor(Color.RED);
                canvas.drawCircle(point.x, point.y, 8, mPaint);
            } else {
                top = point.y - bitmap.getHeight() * marker.getAnchorV();
                canvas.drawBitmap(bitmap, point.x - bitmap.getWidth() * marker.getAnchorU(), top, mPaint);
            }
            View window = null;
            if (marker.isInfoWindowShown() && mMap.mInfoWindowAdapter != null) {
                window = mMap.mInfoWindowAdapter.getInfoWindow(marker);
                if (window == null) {
                    window = mMap.mInfoWindowAdapter.getInfoContents(marker);
                }
            }
            if (window != null) {
                window.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
                canvas.save();
                canvas.translate(point.x - window.getWidth() / 2, top - window.getHeight());
                window.draw(canvas);
                canvas.restore();
            }
        }
    }
}
