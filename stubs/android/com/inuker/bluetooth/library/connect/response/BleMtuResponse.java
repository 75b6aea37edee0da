// Stand-in for the inuker Bluetooth LE library's MTU request answer.
package com.inuker.bluetooth.library.connect.response;

public interface BleMtuResponse {
    void onResponse(int code, Integer mtu);
}
