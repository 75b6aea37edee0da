// Stand-in for the inuker Bluetooth LE library's write answer.
package com.inuker.bluetooth.library.connect.response;

public interface BleWriteResponse {
    void onResponse(int code);
}
