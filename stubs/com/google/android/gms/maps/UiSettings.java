// Stand-in for the Play Services map API's UiSettings: the real maps library needs the Play
// Services app (absent on this device). There are no controls to show, so the switches do nothing.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }
}
