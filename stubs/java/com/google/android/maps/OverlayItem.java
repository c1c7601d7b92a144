/* Stand-in for Google Maps v1 (a map renderer, not rebuilt): a marker's point and texts. */
package com.google.android.maps;

/**
 * Keeps no marker, unlike Google Maps v1's setMarker.
 */
public class OverlayItem {

    private final GeoPoint mPoint;
    private final String mTitle;
    private final String mSnippet;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        mPoint = point;
        mTitle = title;
        mSnippet = snippet;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }
}
