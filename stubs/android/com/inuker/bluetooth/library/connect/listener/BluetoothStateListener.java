// Stand-in for the inuker Bluetooth LE library's Bluetooth on/off listener.
package com.inuker.bluetooth.library.connect.listener;

public interface BluetoothStateListener {
    void onBluetoothStateChanged(boolean openOrClosed);
}
