// Stand-in for the AMap search SDK's GeocodeSearch: reverse geocoding through Android's Geocoder.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;

public class GeocodeSearch {
    public static final String AMAP = "autonavi";

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private final Geocoder mGeocoder;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener mListener;

    public GeocodeSearch(Context context) {
        mGeocoder = new Geocoder(context);
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        mListener = listener;
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String address = null;
                try {
                    // Android's Geocoder stands in for AMap's search service here: only the single
                    // nearest address is asked for, and its address lines are joined with no
                    // separator to make the formatted address.
                    List<Address> addresses = mGeocoder.getFromLocation(query.point.getLatitude(), query.point.getLongitude(), 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        StringBuilder lines = new StringBuilder();
                        for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++) {
                            lines.append(addresses.get(0).getAddressLine(i));
                        }
                        address = lines.toString();
                    }
                } catch (IOException | IllegalArgumentException e) {
                    address = null;
                }
                final RegeocodeResult result = address == null ? null : new RegeocodeResult(new RegeocodeAddress(address));
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.onRegeocodeSearched(result, result == null ? 1900 : 1000);
                        }
                    }
                });
            }
        }).start();
    }
}
