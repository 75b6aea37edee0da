package com.velviria.jusgo.util;

import android.util.Log;

import com.velviria.jusgo.http.HttpUrl;

/**
 * 日志，仅调试时输出
 */
public class LogUtil {
    private static final String TAG = "jusgo";

    public static void d(String msg) {
        if (HttpUrl.isDebug) {
            Log.d(TAG, msg);
        }
    }

    public static void w(String msg) {
        if (HttpUrl.isDebug) {
            Log.w(TAG, msg);
        }
    }
}
