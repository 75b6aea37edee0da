// Stand-in for the AMap location SDK's AMapLocation: an Android fix with an error code (0 = success).
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    private final int mErrorCode;
    private final String mErrorInfo;

    public AMapLocation(Location location, int errorCode, String errorInfo) {
        super(location);
        mErrorCode = errorCode;
        mErrorInfo = errorInfo;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorInfo() {
        return mErrorInfo;
    }
}
