// Stand-in for the AMap 3D SDK's UiSettings (the plain map view has no controls).
package com.amap.api.maps;

public class UiSettings {

    UiSettings() {
    }

    /**
     * Ignored here; the AMap SDK shows or hides its zoom buttons.
     */
    public void setZoomControlsEnabled(boolean enabled) {
    }
}
