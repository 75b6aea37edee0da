// Stand-in for the inuker Bluetooth LE library's notification unsubscription answer.
package com.inuker.bluetooth.library.connect.response;

public interface BleUnnotifyResponse {
    void onResponse(int code);
}
