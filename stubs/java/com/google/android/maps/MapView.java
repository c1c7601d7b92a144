/*
 * Stand-in for Google Maps v1's MapView (a map renderer, not rebuilt). It draws a plain
 * background with its overlays on top, placed by a linear projection of its centre and span;
 * a tap goes to the overlays, top first, and child views stand at their GeoPoint.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

    public static class LayoutParams extends ViewGroup.LayoutParams {

        public static final int CENTER = Gravity.CENTER;

        final GeoPoint point;
        final int x;
        final int y;

        /**
         * The alignment is ignored: a child is always centred on its point plus the offset, while
         * the real map honours the alignment given.
         */
        public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
            super(width, height);
            this.point = point;
            this.x = x;
            this.y = y;
        }
    }

    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private final MapController mController = new MapController(this);
    private GeoPoint mCenter = new GeoPoint(51000000, 10000000);
    private int mLatSpanE6 = 8000000;
    private int mLonSpanE6 = 8000000;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(0xE8, 0xF0, 0xE0));
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public MapController getController() {
        return mController;
    }

    /**
     * Does nothing here; the real MapView shows zoom buttons when this is on.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    void setCenter(GeoPoint center) {
        mCenter = center;
        requestLayout();
        invalidate();
    }

    void setSpan(int latSpanE6, int lonSpanE6) {
        mLatSpanE6 = latSpanE6;
        mLonSpanE6 = lonSpanE6;
        requestLayout();
        invalidate();
    }

    Point toPixels(GeoPoint p) {
        int x = getWidth() / 2 + (int) ((long) (p.getLongitudeE6() - mCenter.getLongitudeE6()) * getWidth() / mLonSpanE6);
        int y = getHeight() / 2 - (int) ((long) (p.getLatitudeE6() - mCenter.getLatitudeE6()) * getHeight() / mLatSpanE6);
        return new Point(x, y);
    }

    private GeoPoint fromPixels(float x, float y) {
        int lat = mCenter.getLatitudeE6() - (int) ((y - getHeight() / 2f) * mLatSpanE6 / Math.max(getHeight(), 1));
        int lon = mCenter.getLongitudeE6() + (int) ((x - getWidth() / 2f) * mLonSpanE6 / Math.max(getWidth(), 1));
        return new GeoPoint(lat, lon);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
            overlay.draw(canvas, this, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a finished tap is handled, with no dragging or pinch zoom as in the real MapView,
        // and every event is consumed.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            GeoPoint p = fromPixels(event.getX(), event.getY());
            for (int i = mOverlays.size() - 1; i >= 0; i--) {
                if (mOverlays.get(i).onTap(p, this)) {
                    return true;
                }
            }
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            ViewGroup.LayoutParams params = child.getLayoutParams();
            Point at = new Point(getWidth() / 2, getHeight() / 2);
            int dx = 0;
            int dy = 0;
            if (params instanceof LayoutParams && ((LayoutParams) params).point != null) {
                at = toPixels(((LayoutParams) params).point);
                dx = ((LayoutParams) params).x;
                dy = ((LayoutParams) params).y;
            }
            int left = at.x + dx - w / 2;
            int top = at.y + dy - h / 2;
            child.layout(left, top, left + w, top + h);
        }
    }
}
