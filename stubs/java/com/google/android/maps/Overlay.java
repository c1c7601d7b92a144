/* Stand-in for Google Maps v1 (a map renderer, not rebuilt): something drawn on a MapView. */
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * No onTouchEvent, unlike Google Maps v1's Overlay.
 */
public abstract class Overlay {

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
