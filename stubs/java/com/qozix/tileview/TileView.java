// Stand-in for the TileView library (com.qozix.tileview, not served): a pannable, zoomable map made
// of tiles. Detail levels hold a tile pattern per scale; the tiles of the level that best fits the
// current scale are fetched through the BitmapProvider (kept in a small cache) and drawn for the
// visible area. Scaling layers (ScalingLayout) are laid out at the scaled map size and follow the
// scale. Taps are tested against the hot spots in unscaled map pixels; the listener gets the tap in
// scaled map pixels. Drag scrolls, pinch zooms.
package com.qozix.tileview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.qozix.tileview.graphics.BitmapProvider;
import com.qozix.tileview.hotspots.HotSpot;
import com.qozix.tileview.tiles.Tile;
import com.qozix.tileview.widgets.ScalingLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike the library, where TileView builds on a zoom-pan layout that animates zooming and renders
 * tiles on worker threads, this stub does all its work on the UI thread. Each onDraw asks the
 * BitmapProvider directly for every visible tile of one detail level and keeps at most 64 results
 * in an access-ordered cache. Scale changes take effect at once, with no animation.
 */
public class TileView extends ViewGroup {

    private static final int MAX_CACHED_TILES = 64;

    private static class DetailLevel {
        final float scale;
        final Object data;
        final int tileWidth;
        final int tileHeight;

        DetailLevel(float scale, Object data, int tileWidth, int tileHeight) {
            this.scale = scale;
            this.data = data;
            this.tileWidth = tileWidth;
            this.tileHeight = tileHeight;
        }
    }

    private int baseWidth;
    private int baseHeight;
    private float scale = 1;
    private float minScale = 0;
    private float maxScale = Float.MAX_VALUE;
    private boolean shouldScaleToFit;
    private BitmapProvider bitmapProvider;
    private final List<DetailLevel> detailLevels = new ArrayList<>();
    private final List<HotSpot> hotSpots = new ArrayList<>();
    private ScalingLayout scalingLayout;
    // centre (unscaled map pixels) asked for before the view had a size
    private float[] pendingCenter;
    private final Rect tileRect = new Rect();

    private final Map<String, Bitmap> tileCache = new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            return size() > MAX_CACHED_TILES;
        }
    };

    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;

    public TileView(Context context) {
        super(context);
        setWillNotDraw(false);
        // Only drag scrolling and single taps are handled here. The library's layout also flings
        // and zooms on a double tap.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                scrollToClamped(getScrollX() + Math.round(distanceX), getScrollY() + Math.round(distanceY));
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return tap(Math.round(e.getX()) + getScrollX(), Math.round(e.getY()) + getScrollY());
            }
        });
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float focusX = (detector.getFocusX() + getScrollX()) / scale;
                float focusY = (detector.getFocusY() + getScrollY()) / scale;
                setScale(scale * detector.getScaleFactor());
                scrollToClamped(Math.round(focusX * scale - detector.getFocusX()), Math.round(focusY * scale - detector.getFocusY()));
                return true;
            }
        });
    }

    /** The map size in unscaled pixels. */
    public void setSize(int width, int height) {
        baseWidth = width;
        baseHeight = height;
        requestLayout();
    }

    /** Tiles drawn near this scale; data is handed to the BitmapProvider with each tile. */
    public void addDetailLevel(float detailScale, Object data, int tileWidth, int tileHeight) {
        detailLevels.add(new DetailLevel(detailScale, data, tileWidth, tileHeight));
        invalidate();
    }

    public void setBitmapProvider(BitmapProvider bitmapProvider) {
        this.bitmapProvider = bitmapProvider;
        tileCache.clear();
        invalidate();
    }

    /** When true the map can't be zoomed out below the scale at which it fills the view. */
    public void setShouldScaleToFit(boolean shouldScaleToFit) {
        this.shouldScaleToFit = shouldScaleToFit;
        setScale(scale);
    }

    public void setScaleLimits(float min, float max) {
        minScale = min;
        maxScale = max;
        setScale(scale);
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float newScale) {
        float lower = minScale;
        if (shouldScaleToFit && baseWidth > 0 && baseHeight > 0 && getWidth() > 0 && getHeight() > 0) {
            lower = Math.max(lower, Math.max((float) getWidth() / baseWidth, (float) getHeight() / baseHeight));
        }
        scale = Math.max(lower, Math.min(maxScale, newScale));
        if (scalingLayout != null) {
            scalingLayout.setScale(scale);
        }
        requestLayout();
        invalidate();
    }

    /** Scrolls so that the point (unscaled map pixels) is in the middle of the view. */
    public void scrollToAndCenter(int x, int y) {
        if (getWidth() == 0 || getHeight() == 0) {
            pendingCenter = new float[] { x, y };
            return;
        }
        pendingCenter = null;
        scrollToClamped(Math.round(x * scale - getWidth() / 2f), Math.round(y * scale - getHeight() / 2f));
    }

    public void addScalingViewGroup(ScalingLayout layout) {
        if (scalingLayout != null) {
            removeView(scalingLayout);
        }
        scalingLayout = layout;
        layout.setScale(scale);
        addView(layout);
    }

    public ScalingLayout getScalingLayout() {
        return scalingLayout;
    }

    public void addHotSpot(HotSpot hotSpot) {
        hotSpots.add(hotSpot);
    }

    /**
     * A tap at scaled map pixels: the first hot spot containing the unscaled point gets it.
     */
    private boolean tap(int scaledX, int scaledY) {
        int x = Math.round(scaledX / scale);
        int y = Math.round(scaledY / scale);
        for (HotSpot hotSpot : new ArrayList<>(hotSpots)) {
            if (hotSpot.contains(x, y) && hotSpot.getHotSpotTapListener() != null) {
                hotSpot.getHotSpotTapListener().onHotSpotTap(hotSpot, scaledX, scaledY);
                return true;
            }
        }
        return false;
    }

    private void scrollToClamped(int x, int y) {
        int maxX = Math.max(0, Math.round(baseWidth * scale) - getWidth());
        int maxY = Math.max(0, Math.round(baseHeight * scale) - getHeight());
        scrollTo(Math.max(0, Math.min(maxX, x)), Math.max(0, Math.min(maxY, y)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = scaleGestureDetector.onTouchEvent(event);
        return gestureDetector.onTouchEvent(event) || handled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int scaledWidth = Math.round(baseWidth * scale);
        int scaledHeight = Math.round(baseHeight * scale);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setScale(scale);
        if (pendingCenter != null) {
            scrollToAndCenter(Math.round(pendingCenter[0]), Math.round(pendingCenter[1]));
        }
    }

    /** The level with the smallest scale at or above the current one, else the largest. */
    private DetailLevel currentDetailLevel() {
        DetailLevel best = null;
        DetailLevel largest = null;
        for (DetailLevel level : detailLevels) {
            if (largest == null || level.scale > largest.scale) {
                largest = level;
            }
            if (level.scale >= scale && (best == null || level.scale < best.scale)) {
                best = level;
            }
        }
        return best != null ? best : largest;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        DetailLevel level = currentDetailLevel();
        if (level == null || bitmapProvider == null || level.tileWidth <= 0 || level.tileHeight <= 0) {
            return;
        }
        // a tile of the level covers tileWidth / level.scale unscaled pixels
        float tileOnScreenW = level.tileWidth / level.scale * scale;
        float tileOnScreenH = level.tileHeight / level.scale * scale;
        int columns = (int) Math.ceil(baseWidth * level.scale / level.tileWidth);
        int rows = (int) Math.ceil(baseHeight * level.scale / level.tileHeight);
        int firstColumn = Math.max(0, (int) (getScrollX() / tileOnScreenW));
        int firstRow = Math.max(0, (int) (getScrollY() / tileOnScreenH));
        int lastColumn = Math.min(columns - 1, (int) ((getScrollX() + getWidth()) / tileOnScreenW));
        int lastRow = Math.min(rows - 1, (int) ((getScrollY() + getHeight()) / tileOnScreenH));
        for (int row = firstRow; row <= lastRow; row++) {
            for (int column = firstColumn; column <= lastColumn; column++) {
                Bitmap bitmap = getTileBitmap(level, column, row);
                if (bitmap != null) {
                    tileRect.set(Math.round(column * tileOnScreenW), Math.round(row * tileOnScreenH),
                            Math.round((column + 1) * tileOnScreenW), Math.round((row + 1) * tileOnScreenH));
                    canvas.drawBitmap(bitmap, null, tileRect, null);
                }
            }
        }
    }

    private Bitmap getTileBitmap(DetailLevel level, int column, int row) {
        String key = level.scale + ":" + column + ":" + row;
        if (tileCache.containsKey(key)) {
            return tileCache.get(key);
        }
        // getBitmap is called here on the UI thread, inside onDraw. The library calls it from
        // worker threads and draws each tile once it is decoded.
        Bitmap bitmap = bitmapProvider.getBitmap(new Tile(column, row, level.data), getContext());
        tileCache.put(key, bitmap);
        return bitmap;
    }
}
