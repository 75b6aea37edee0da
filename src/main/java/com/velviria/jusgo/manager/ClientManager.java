/*
 * Holds one shared BluetoothClient, built lazily from the Context last given to init.
 */
package com.velviria.jusgo.manager;

import android.content.Context;

import com.inuker.bluetooth.library.BluetoothClient;

/**
 * 全局唯一的蓝牙客户端
 */
public class ClientManager {

    private static Context sContext;
    private static BluetoothClient sClient;

    public static synchronized void init(Context context) {
        // A different Context drops the current client so the next getClient builds a new one;
        // both methods are synchronized, so this swap and the lazy build never interleave.
        if (sContext != context) {
            sContext = context;
            sClient = null;
        }
    }

    public static synchronized BluetoothClient getClient() {
        if (sClient == null) {
            sClient = new BluetoothClient(sContext);
        }
        return sClient;
    }
}
