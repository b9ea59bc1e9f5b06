// Stand-in for the Play Services map API's Projection: the real maps library needs the Play
// Services app (absent on this device). It works out the shown area with Web Mercator sums.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    /** Size in pixels of the whole world at zoom 0. */
    static final double TILE = 256;
    private final CameraPosition camera;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    /** The world x of a point, 0 at 180W to 1 at 180E. */
    static double x(LatLng point) {
        return (point.longitude + 180) / 360;
    }

    /** The world y of a point, 0 at the top of the map to 1 at the bottom. */
    static double y(LatLng point) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05113, Math.min(85.05113, point.latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * Math.max(0, Math.min(1, y))))));
    }

    public VisibleRegion getVisibleRegion() {
        double scale = TILE * Math.pow(2, camera.zoom);
        double halfW = width / scale / 2, halfH = height / scale / 2;
        double cx = x(camera.target), cy = y(camera.target);
        double west = halfW >= 0.5 ? -180 : (cx - halfW) * 360 - 180;
        double east = halfW >= 0.5 ? 180 : (cx + halfW) * 360 - 180;
        return new VisibleRegion(new LatLngBounds(new LatLng(latitude(cy + halfH), west), new LatLng(latitude(cy - halfH), east)));
    }
}
