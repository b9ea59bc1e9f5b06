// Stand-in for the Play Services map API's CameraUpdateFactory: the real maps library needs the
// Play Services app (absent on this device).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            CameraPosition apply(CameraPosition current, int width, int height) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate() {
            CameraPosition apply(CameraPosition current, int width, int height) {
                return new CameraPosition(target, zoom, current.tilt, current.bearing);
            }
        };
    }

    /** Centres on the bounds at the largest zoom that shows them inside the padded view. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            CameraPosition apply(CameraPosition current, int width, int height) {
                double dx = Projection.x(bounds.northeast) - Projection.x(bounds.southwest);
                if (dx < 0) dx += 1;
                double dy = Projection.y(bounds.southwest) - Projection.y(bounds.northeast);
                double w = Math.max(width - 2 * padding, 1), h = Math.max(height - 2 * padding, 1);
                double zoom = Math.min(Math.log(w / (Projection.TILE * dx)), Math.log(h / (Projection.TILE * dy))) / Math.log(2);
                return new CameraPosition(bounds.getCenter(), (float) Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, zoom)), 0, 0);
            }
        };
    }
}
