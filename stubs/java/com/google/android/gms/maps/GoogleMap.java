// Stand-in for the Google Maps Android API (play-services-maps). The served library is AndroidX-based
// and its real renderer needs the Play services APK and Google's tile servers. This map keeps what is
// put on it (markers, polygons, camera, type, listeners), draws the markers and polygon outlines in a
// Web Mercator view of the camera (no base tiles), turns taps into marker or map clicks, shows a
// my-location button while my-location is on, and reads "my location" from the LocationManager.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;
    private static final int TAP_RADIUS_PX = 48;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final Surface surface;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private boolean trafficEnabled;
    private Location myLocation;
    private OnMyLocationChangeListener onMyLocationChangeListener;
    private OnMyLocationButtonClickListener onMyLocationButtonClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;

    GoogleMap(Context context) {
        surface = new Surface(context);
    }

    View getView() {
        return surface;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
        surface.invalidate();
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        surface.invalidate();
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    /** Removes every marker and polygon. */
    public void clear() {
        markers.clear();
        polygons.clear();
        surface.invalidate();
    }

    /** There are no tiles to wait for: the callback runs once the view has been laid out. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback != null) {
            surface.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapLoaded();
                }
            });
        }
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        onMyLocationButtonClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    /**
     * The newest last known fix of the device's providers while my-location is on, else null.
     * A changed fix is reported to the OnMyLocationChangeListener.
     */
    public Location getMyLocation() {
        if (!myLocationEnabled) {
            return null;
        }
        Location best = null;
        try {
            LocationManager locationManager = (LocationManager) surface.getContext().getSystemService(Context.LOCATION_SERVICE);
            for (String provider : locationManager.getAllProviders()) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException ex) {
            Log.e("GoogleMap", ex.getMessage(), ex);
        }
        if (best != null && (myLocation == null || best.getTime() != myLocation.getTime()) && onMyLocationChangeListener != null) {
            onMyLocationChangeListener.onMyLocationChange(best);
        }
        myLocation = best;
        return best;
    }

    public void moveCamera(CameraUpdate update) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
        cameraPosition = new CameraPosition(update.target, zoom);
        surface.invalidate();
    }

    /** Nothing to animate here: the camera moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        surface.invalidate();
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options);
        polygons.add(polygon);
        surface.invalidate();
        return polygon;
    }

    /** Stand-in only: what is on the map, so tests can see what was drawn. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** Stand-in only: see getMarkers. */
    public List<Polygon> getPolygons() {
        return new ArrayList<>(polygons);
    }

    private double worldSize() {
        return 256.0 * Math.pow(2, cameraPosition.zoom);
    }

    private static double mercatorX(LatLng point) {
        return (point.longitude + 180.0) / 360.0;
    }

    private static double mercatorY(LatLng point) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, point.latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /** Screen position of a point for the current camera and view size. */
    PointF toScreen(LatLng point) {
        double size = worldSize();
        float x = (float) ((mercatorX(point) - mercatorX(cameraPosition.target)) * size + surface.getWidth() / 2.0);
        float y = (float) ((mercatorY(point) - mercatorY(cameraPosition.target)) * size + surface.getHeight() / 2.0);
        return new PointF(x, y);
    }

    /** The point under a screen position. */
    LatLng fromScreen(float x, float y) {
        double size = worldSize();
        double mx = mercatorX(cameraPosition.target) + (x - surface.getWidth() / 2.0) / size;
        double my = mercatorY(cameraPosition.target) + (y - surface.getHeight() / 2.0) / size;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
        return new LatLng(latitude, mx * 360.0 - 180.0);
    }

    private void tap(float x, float y) {
        // The real map supports zoom gestures, such as a pinch or a double tap; this stub turns
        // only single taps and scrolls into map actions.
        if (myLocationEnabled && x > surface.getWidth() - TAP_RADIUS_PX * 2 && y < TAP_RADIUS_PX * 2) {
            // the my-location button sits in the top right corner
            boolean handled = onMyLocationButtonClickListener != null && onMyLocationButtonClickListener.onMyLocationButtonClick();
            Location location = handled ? null : getMyLocation();
            if (location != null) {
                animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), cameraPosition.zoom));
            }
            return;
        }
        for (int i = markers.size() - 1; i >= 0; i--) {
            PointF p = toScreen(markers.get(i).getPosition());
            if (Math.hypot(p.x - x, p.y - y) <= TAP_RADIUS_PX) {
                if (onMarkerClickListener != null) {
                    // The listener's return value is ignored here. On the real map, a false
                    // return, or no listener at all, lets the default behaviour run: the camera
                    // moves to the marker and its info window opens. This stub does nothing else.
                    onMarkerClickListener.onMarkerClick(markers.get(i));
                }
                return;
            }
        }
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(fromScreen(x, y));
        }
    }

    /** The view of the map: outlines, markers and the my-location button, no base tiles. */
    private class Surface extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final GestureDetector gestureDetector;

        Surface(Context context) {
            super(context);
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    tap(e.getX(), e.getY());
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    PointF centre = toScreen(cameraPosition.target);
                    moveCamera(CameraUpdateFactory.newLatLngZoom(fromScreen(centre.x + distanceX, centre.y + distanceY), cameraPosition.zoom));
                    return true;
                }
            });
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Instead of base tiles, the stub fills the view with one flat colour, dark for
            // satellite and hybrid and light for every other map type. Traffic, though stored by
            // setTrafficEnabled, is never drawn.
            canvas.drawColor(mapType == MAP_TYPE_HYBRID || mapType == MAP_TYPE_SATELLITE ? 0xff2e3b2a : 0xffe8e4d8);
            for (Polygon polygon : polygons) {
                Path path = new Path();
                for (LatLng point : polygon.getPoints()) {
                    PointF p = toScreen(point);
                    if (path.isEmpty()) {
                        path.moveTo(p.x, p.y);
                    } else {
                        path.lineTo(p.x, p.y);
                    }
                }
                path.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(polygon.getFillColor());
                canvas.drawPath(path, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xffd32f2f);
            for (Marker marker : markers) {
                PointF p = toScreen(marker.getPosition());
                canvas.drawCircle(p.x, p.y, 12, paint);
            }
            if (myLocationEnabled) {
                paint.setColor(0xff1976d2);
                canvas.drawCircle(getWidth() - TAP_RADIUS_PX, TAP_RADIUS_PX, TAP_RADIUS_PX / 2f, paint);
            }
        }
    }
}
