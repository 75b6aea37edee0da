// Stand-in for the inuker Bluetooth LE library's bond state listener.
package com.inuker.bluetooth.library.receiver.listener;

public interface BluetoothBondListener {
    void onBondStateChanged(String mac, int bondState);
}
