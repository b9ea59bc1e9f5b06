// Stand-in for the Play Services map API's BitmapDescriptorFactory: the real maps library needs the
// Play Services app (absent on this device).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId, null, 0);
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(0, bitmap, 0);
    }

    /** The plain red pin. */
    public static BitmapDescriptor defaultMarker() {
        return defaultMarker(0);
    }

    /** A pin tinted with the given hue (0 to 360). */
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(0, null, hue);
    }
}
