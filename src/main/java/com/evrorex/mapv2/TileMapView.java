/*
 * init pulls the continent's MappingData and artwork from the MapManager singleton, and
 * buildRegions turns each region's hexes into a path and an icon centre in map pixels. Scroll and
 * pinch listeners, setMaxZoom and centring all write the shared zoom and offset fields, and onDraw
 * reads them to place the map and icons. When init asks for centring before the view has a size,
 * the centring waits for onSizeChanged. Setters only store their value and invalidate, so they may
 * be called in any order before or after init.
 */
package com.evrorex.mapv2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.evrorex.mapv2.hex.MapConfig;
import com.evrorex.mapv2.hex.MapManager;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.util.CompactMap;

import java.util.ArrayList;

/**
 * Draws a continent: its artwork, then, per region, the hexes filled with the colour of the faction
 * holding it (control overlay), the hex outlines (grid overlay), and the facility and resource icons
 * chosen by the options (1 = facilities, 2-4 = regions with that resource; resource 1, which has no
 * toggle of its own, shows with the facilities). The map fits the view at zoom 1 and can be panned
 * and pinched up to the maximum zoom. The data comes from MapManager when init is called.
 */
public class TileMapView extends ImageView {

    /** Fill colours of factions 0 (nobody) to 3, half transparent over the artwork. */
    private static final int[] FACTION_COLORS = { 0x40808080, 0x807B1FA2, 0x801565C0, 0x80C62828 };

    private Modules module;
    private MapConfiguration configuration;
    private CompactMap<String, Bitmap> bitmaps = new CompactMap<String, Bitmap>();
    private boolean control = true;
    private boolean grid = false;
    private ArrayList<Integer> options = new ArrayList<Integer>();
    /**
     * Upper bound for zoom; setMaxZoom keeps it at least 1, so the clamp in zoomAround never goes
     * below the fitted view.
     */
    private float maxZoom = 1;

    private MappingData mappingData;
    private Bitmap artwork;
    /**
     * Built in the same order as mapConfig.getRegions(): entry i of both lists belongs to region
     * i, which onDraw relies on to find a region's id, facility and resource by index. A centre is
     * null when the region has no usable hex.
     */
    private final ArrayList<Path> regionPaths = new ArrayList<Path>();
    private final ArrayList<PointF> regionCentres = new ArrayList<PointF>();
    /**
     * zoom multiplies fitScale(); offsetX/offsetY are where map point (0,0) lands on screen, so a
     * map point p is drawn at offset + p * fitScale() * zoom.
     */
    private float zoom = 1;
    private float offsetX;
    private float offsetY;
    /**
     * Set by init when centring is asked for; cleared once centreIfPending has run with a known
     * size and loaded data.
     */
    private boolean centrePending;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF artworkBounds = new RectF();
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;

    public TileMapView(Context context) {
        this(context, null);
    }

    public TileMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setStyle(Paint.Style.FILL);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(0x80FFFFFF);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true here makes onTouchEvent return true for ACTION_DOWN, so the view
                // keeps receiving the moves of the gesture.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the previous minus the current position, so subtracting moves the
                // map with the finger: a 10 px drag right gives -10 and offsetX grows by 10.
                offsetX -= distanceX;
                offsetY -= distanceY;
                invalidate();
                return true;
            }
        });
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The scale factor is relative to the previous event, so multiplying accumulates
                // the pinch; zoomAround clamps it and keeps the focus point fixed.
                zoomAround(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setModule(Modules module) {
        this.module = module;
    }

    /**
     * A different continent drops the drawn data until the next init.
     */
    public void setConfiguration(MapConfiguration configuration) {
        // Compared by reference: the same object keeps the loaded data, while an equal but
        // different object drops it.
        if (this.configuration != configuration) {
            mappingData = null;
            artwork = null;
            regionPaths.clear();
            regionCentres.clear();
        }
        this.configuration = configuration;
        invalidate();
    }

    /**
     * Icons by name: "resource_1".."resource_4" and "facility_/&lt;faction&gt;_&lt;type&gt;".
     */
    public void setBitmaps(CompactMap<String, Bitmap> bitmaps) {
        // A null map is replaced by an empty one so onDraw's lookups have a map to read.
        this.bitmaps = bitmaps == null ? new CompactMap<String, Bitmap>() : bitmaps;
        invalidate();
    }

    public boolean isControl() {
        return control;
    }

    public void setControl(boolean control) {
        this.control = control;
        invalidate();
    }

    public boolean isGrid() {
        return grid;
    }

    public void setGrid(boolean grid) {
        this.grid = grid;
        invalidate();
    }

    public ArrayList<Integer> getOptions() {
        return options;
    }

    public void setOptions(ArrayList<Integer> options) {
        this.options = options == null ? new ArrayList<Integer>() : options;
        invalidate();
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = Math.max(1, maxZoom);
        // Re-clamps the current zoom to the new limit around the view centre; zoom 4 with a new
        // maxZoom 2 halves the scale while the centre point stays put.
        zoomAround(zoom, getWidth() / 2f, getHeight() / 2f);
    }

    /**
     * Takes the continent loaded by MapManager and shows it at zoom 2^zoomLevel (0 = the whole map
     * fits the view), centred when asked.
     */
    public void init(int zoomLevel, boolean centre) {
        mappingData = MapManager.getInstance().getMappingData();
        artwork = MapManager.getInstance().getArtwork();
        buildRegions();
        // 2^zoomLevel clamped to [1, maxZoom]: with maxZoom 4, level 3 gives 8 and is cut to 4; a
        // negative level gives a fraction and is raised to 1.
        zoom = Math.max(1, Math.min(Math.max(1, maxZoom), (float) Math.pow(2, zoomLevel)));
        centrePending = centre;
        // Before layout the width is 0 and fitScale would give 0, so centring is left to
        // onSizeChanged.
        if (getWidth() > 0) {
            centreIfPending();
        }
        invalidate();
    }

    private void buildRegions() {
        regionPaths.clear();
        regionCentres.clear();
        if (mappingData == null) {
            return;
        }
        MapConfig mapConfig = mappingData.getMapConfig();
        float size = mapConfig.getHexSize();
        for (MapConfig.Region region : mapConfig.getRegions()) {
            Path path = new Path();
            float sumX = 0;
            float sumY = 0;
            int count = 0;
            for (int[] hex : region.getHexes()) {
                // Entries without both axial coordinates are skipped rather than failing the whole
                // region.
                if (hex == null || hex.length < 2) {
                    continue;
                }
                // pointy-top axial coordinates
                float cx = mapConfig.getOriginX() + size * (float) Math.sqrt(3) * (hex[0] + hex[1] / 2f);
                // Together with cx: x = size·√3·(q + r/2), y = size·1.5·r from the origin; with
                // size 10, hex [1, 2] lands about 34.6 right of and 30 below it.
                float cy = mapConfig.getOriginY() + size * 1.5f * hex[1];
                for (int corner = 0; corner < 6; corner++) {
                    // Corners at -30°, 30°, 90° … 270°; with y pointing down, 90° and 270° give
                    // vertices straight below and above, the pointy-top shape.
                    double angle = Math.toRadians(60 * corner - 30);
                    float x = cx + size * (float) Math.cos(angle);
                    float y = cy + size * (float) Math.sin(angle);
                    if (corner == 0) {
                        path.moveTo(x, y);
                    } else {
                        path.lineTo(x, y);
                    }
                }
                // Each hex is closed as its own subpath, so the grid stroke outlines every hex of
                // the region, not just its border.
                path.close();
                sumX += cx;
                sumY += cy;
                count++;
            }
            regionPaths.add(path);
            // Added even for a region with no hex so the indexes stay aligned with the regions;
            // the centre is the mean of the hex centres.
            regionCentres.add(count == 0 ? null : new PointF(sumX / count, sumY / count));
        }
    }

    private float fitScale() {
        if (mappingData == null || mappingData.getMapConfig().getWidth() <= 0 || mappingData.getMapConfig().getHeight() <= 0) {
            return 1;
        }
        // Largest scale at which the whole map fits both ways: a 2000x1000 map in a 1000x800 view
        // gives min(0.5, 0.8) = 0.5.
        return Math.min((float) getWidth() / mappingData.getMapConfig().getWidth(), (float) getHeight() / mappingData.getMapConfig().getHeight());
    }

    private void centreIfPending() {
        if (centrePending && mappingData != null) {
            float scale = fitScale() * zoom;
            // Splits the leftover space evenly; in the example above at zoom 1 the map is
            // 1000x500, so offsetX is 0 and offsetY 150.
            offsetX = (getWidth() - mappingData.getMapConfig().getWidth() * scale) / 2f;
            offsetY = (getHeight() - mappingData.getMapConfig().getHeight() * scale) / 2f;
            centrePending = false;
        }
    }

    /** Zooms (1 to maxZoom) keeping the map point under (focusX, focusY) in place. */
    private void zoomAround(float newZoom, float focusX, float focusY) {
        newZoom = Math.max(1, Math.min(maxZoom, newZoom));
        float ratio = newZoom / zoom;
        // The distance from the focus to the map origin scales by the ratio, so the map point
        // under the focus stays put: focus 100, offset 0, zoom 1 to 2 gives offset -100.
        offsetX = focusX - (focusX - offsetX) * ratio;
        offsetY = focusY - (focusY - offsetY) * ratio;
        zoom = newZoom;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a pending centring is done; later size changes keep the current offsets.
        centreIfPending();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = scaleGestureDetector.onTouchEvent(event);
        // The scale result is kept in a variable so neither detector is skipped by
        // short-circuiting; both see every event.
        return gestureDetector.onTouchEvent(event) || handled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mappingData == null) {
            return;
        }
        MapConfig mapConfig = mappingData.getMapConfig();
        float scale = fitScale() * zoom;

        canvas.save();
        canvas.translate(offsetX, offsetY);
        // Translate, then scale: a map point p lands at offset + p·scale, the same formula the
        // icons use below.
        canvas.scale(scale, scale);
        if (artwork != null) {
            artworkBounds.set(0, 0, mapConfig.getWidth(), mapConfig.getHeight());
            canvas.drawBitmap(artwork, null, artworkBounds, null);
        }
        // Divided by the scale so outlines stay one screen pixel wide at any zoom.
        gridPaint.setStrokeWidth(1 / scale);
        for (int i = 0; i < regionPaths.size(); i++) {
            if (control) {
                int faction = mappingData.getFaction(mapConfig.getRegions().get(i).getId());
                // A faction outside 0-3 gets the nobody colour instead of indexing past the array.
                fillPaint.setColor(FACTION_COLORS[faction >= 0 && faction < FACTION_COLORS.length ? faction : 0]);
                canvas.drawPath(regionPaths.get(i), fillPaint);
            }
            if (grid) {
                canvas.drawPath(regionPaths.get(i), gridPaint);
            }
        }
        canvas.restore();

        // icons keep their size whatever the zoom
        for (int i = 0; i < regionCentres.size(); i++) {
            PointF centre = regionCentres.get(i);
            if (centre == null) {
                continue;
            }
            MapConfig.Region region = mapConfig.getRegions().get(i);
            // Icons are placed after restore, by hand, so their bitmaps are not scaled with the
            // map.
            float x = offsetX + centre.x * scale;
            float y = offsetY + centre.y * scale;
            if (options.contains(1)) {
                // For example faction 2 and facility type 5 look up "facility_/2_5".
                drawIcon(canvas, bitmaps.get("facility_/" + mappingData.getFaction(region.getId()) + "_" + region.getFacilityType()), x, y);
            }
            int resource = region.getResource();
            if (resource > 0 && options.contains(resource)) {
                Bitmap icon = bitmaps.get("resource_" + resource);
                // Shifted one icon height down so the resource sits under the facility icon at the
                // same centre.
                drawIcon(canvas, icon, x, y + (icon == null ? 0 : icon.getHeight()));
            }
        }
    }

    private void drawIcon(Canvas canvas, Bitmap icon, float x, float y) {
        if (icon != null) {
            // Draws the bitmap centred on (x, y) at its own pixel size; a missing icon is skipped.
            canvas.drawBitmap(icon, x - icon.getWidth() / 2f, y - icon.getHeight() / 2f, null);
        }
    }
}
