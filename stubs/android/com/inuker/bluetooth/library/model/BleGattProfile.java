// Stand-in for the inuker Bluetooth LE library's GATT profile model (the services a device offers).
package com.inuker.bluetooth.library.model;

import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;

public class BleGattProfile {
    private final List<BleGattService> services = new ArrayList<>();

    public BleGattProfile(List<BluetoothGattService> gattServices) {
        for (BluetoothGattService s : gattServices) {
            services.add(new BleGattService(s));
        }
    }

    public List<BleGattService> getServices() {
        return services;
    }

    @Override
    public String toString() {
        return services.toString();
    }
}
