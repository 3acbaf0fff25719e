/*
 * Location utilities behind a singleton. It reads the device's last known position from any
 * provider, converts GeoJSON coordinates to Maps LatLng, tests whether a Location lies inside a
 * GeoJSON polygon, and picks a map zoom level that fits given bounds. The polygon test treats
 * longitude as x and latitude as y. The zoom calculation uses Mercator latitude scaling with a 256
 * px world width.
 */
package com.evrorex.service.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.evrorex.ui.framework.Session;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

import org.geojson.LngLatAlt;

public class LocationHelper {
    private static LocationHelper instance = new LocationHelper();

    protected LocationHelper() {
    }

    public static LocationHelper getInstance() {
        return instance;
    }


    /**
     * Providers are tried in the order LocationManager lists them, and the first non-null last
     * known fix is returned, even if another provider's fix is newer. A missing permission raises
     * SecurityException, which is logged before the next provider is tried. No fix from any
     * provider gives null.
     */
    public Location getLocation(){
        Location location=null;
        LocationManager locationManager = (LocationManager) Session.getInstance().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getAllProviders();
        for(String name : providers){
            if(location==null) {
                try { location = locationManager.getLastKnownLocation(name); }
                catch (SecurityException ex) { Log.e("getLocation", ex.getMessage(), ex); }
            }
            else{

                break;
            }
        }

        return(location);
    }

    public List<LatLng> convertCoords(List<LngLatAlt> coords){
        // Keeps the input order and drops altitude.
        List<LatLng> latLngList = new ArrayList<>();

        for(LngLatAlt coord : coords){
            latLngList.add(new LatLng(coord.getLatitude(),coord.getLongitude()));
        }

        return(latLngList);
    }

    /**
     * Tell if the coordinate is contained within the polygon
     */
    public boolean containsCoord(List<LngLatAlt> polygonCoords, Location point)
    {
        if(point == null){
            return(false);
        }
        else {
            // Ray casting algorithm with a ray from the point towards
            // increasing latitude.

            final int numVertices = polygonCoords.size();
            final double x = point.getLongitude();
            final double y = point.getLatitude();

            // inter flips between 0 and 1 on each crossing above the point, so an odd number of
            // crossings means inside. Example: for the square (0,0),(10,0),(10,10),(0,10) and a
            // point at lng 5, lat 5, the bottom edge crosses longitude 5 at latitude 0, which is
            // not above the point, and the top edge crosses at latitude 10. So inter ends at 1 and
            // the result is true.
            int inter = 0;

            // Start testing with the last vertex as the previous point.
            double xLast = polygonCoords.get(polygonCoords.size() - 1).getLongitude();
            // polygonCoords must not be empty. A closing vertex that repeats the first forms a
            // zero-length edge, which never passes the crossing test.
            double latLast = polygonCoords.get(polygonCoords.size() - 1).getLatitude();

            for (int i = 0; i < numVertices; i ++) {
                double x1, lat1, x2, lat2;

            /* For each edge (A,B),(B,C),... (Z,A)
             * test if that edge crosses the ray.
             */
                x1 = xLast;
                lat1 = latLast;

                x2 = polygonCoords.get(i).getLongitude();
                lat2 = polygonCoords.get(i).getLatitude();

                final double dx = x2 - x1;

                if (Math.abs(dx) > 180.0) {
                /* Find the nearest branch cut for line from (x1, lat1) -> (x2, lat2)
                 * to maintain continuity of longitude in the range -180 to 180. If the
                 * shortest path is across the date line, this is a valid cut. */
                    if (x > 0) {
                        // Example: for an edge from 170 to -170 and a point at 175, x2 becomes
                        // 190, so 170 <= 175 < 190 counts the crossing.
                        while (x1 < 0.0) {
                            x1 += 360.0;
                        }
                        while (x2 < 0.0) {
                            x2 += 360.0;
                        }
                    } else {
                        while (x1 > 0.0) {
                            x1 -= 360.0;
                        }
                        while (x2 > 0.0) {
                            x2 -= 360.0;
                        }
                    }
                }

                // The test is half-open, so a vertex lying exactly on the ray counts for only one
                // of its two edges. This also keeps x2 - x1 nonzero in the division below.
                if ((x1 <= x && x2 > x) || (x1 >= x && x2 < x)) {
                /* Compute the latitude where the edge from
                 * (x1, lat1) to (x2, lat2) crosses longitude x. */
                    final double grad = (lat2 - lat1) / (x2 - x1);
                    final double latIntersect = lat1 + (x - x1) * grad;

                    if (latIntersect > y) {
                        if(inter == 0) {
                            inter = 1;
                        }
                        else{
                            inter = 0;
                        }
                    }
                }

                // Taken from the raw list value, so the shift applied to x2 for this edge does not
                // carry into the next one.
                xLast = polygonCoords.get(i).getLongitude();
                latLast = lat2;
            }

            return inter != 0;
        }
    }

        public static int getBoundsZoomLevel(LatLngBounds bounds, int mapWidthPx, int mapHeightPx) {
            return getBoundsZoomLevel(bounds.northeast, bounds.southwest, mapWidthPx, mapHeightPx);
        }

        public static int getBoundsZoomLevel(LatLng northeast, LatLng southwest, int mapWidthPx, int mapHeightPx) {
            // latRad yields half the Mercator y, so dividing the difference by π gives the bounds'
            // share of the world map's height.
            double latFraction = (latRad(northeast.latitude) - latRad(southwest.latitude)) / Math.PI;
            double lngDiff = northeast.longitude - southwest.longitude;
            // A negative difference means the bounds cross the antimeridian, so the span wraps
            // round through 180.
            if(lngDiff < 0)
            {
                lngDiff += 360;
            }
            double lngFraction = (lngDiff) / 360;

            //Calculate the zoom level based on the different fractions
            //                               first latitude       then longitude
            double latZoom = zoom(mapHeightPx, 256 , latFraction);
            double lngZoom = zoom(mapWidthPx, 256, lngFraction);
            // Example: 90° of longitude on a 512 px wide map gives 512/256/0.25 = 8 and log2 8 =
            // 3. Identical corners make a fraction of 0 and an infinite zoom, which is capped at
            // 21; the int cast then truncates.
            double zoom = Math.min(Math.min(latZoom, lngZoom), 21);

            return (int) zoom;
        }

        private static double latRad(double lat) {
            double sinus = Math.sin(lat * Math.PI / 180);
            double rad = Math.log((1 + sinus) / (1 - sinus)) / 2;
            // Clamped to ±π before halving, so latitudes near the poles do not yield infinite
            // values.
            return Math.max(Math.min(rad, Math.PI), -Math.PI) / 2;
        }

        private static double zoom(double mapPx, double worldPx, double fraction) {
            // Dividing by ln 2 turns the natural log into log2, since each zoom level doubles the
            // scale.
            final double LN2 = .693147180559945309417;
            return (Math.log(mapPx / worldPx / fraction) / LN2);
        }

}
