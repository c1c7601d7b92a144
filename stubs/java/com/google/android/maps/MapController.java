/* Stand-in for Google Maps v1 (a map renderer, not rebuilt): moves and zooms its MapView. */
package com.google.android.maps;

public class MapController {

    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    public void animateTo(GeoPoint point) {
        // Jumps at once; the real controller animates the move.
        mMapView.setCenter(point);
    }

    /** Shows at least the given span, with a margin so that markers at the edge stay visible. */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        mMapView.setSpan(Math.max(latSpanE6 * 3 / 2, 2000), Math.max(lonSpanE6 * 3 / 2, 2000));
    }
}
