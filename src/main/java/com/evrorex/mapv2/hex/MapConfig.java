package com.evrorex.mapv2.hex;

import java.util.ArrayList;
import java.util.List;

/**
 * The geometry of one continent, loaded from the module's map config URL: the artwork image
 * (a content-package image name) drawn over width x height map pixels, and the regions, each made of
 * hexes given as axial coordinates [q, r] of a pointy-top grid whose hexes have the radius hexSize
 * and whose hex [0, 0] is centred on (originX, originY). A region has a facility type (2-7, drawn
 * as facilities/&lt;faction&gt;_&lt;type&gt;.png) and a resource (1-4, drawn as resources/&lt;n&gt;.png).
 */
public class MapConfig {

    private String artwork;
    private int width;
    private int height;
    private float hexSize;
    private float originX;
    private float originY;
    private List<Region> regions = new ArrayList<Region>();

    public MapConfig() {
    }

    public String getArtwork() {
        return artwork;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getHexSize() {
        return hexSize;
    }

    public float getOriginX() {
        return originX;
    }

    public float getOriginY() {
        return originY;
    }

    public List<Region> getRegions() {
        return regions == null ? new ArrayList<Region>() : regions;
    }

    public static class Region {
        private String id;
        private int facilityType;
        private int resource;
        private int[][] hexes = new int[0][];

        public String getId() {
            return id;
        }

        public int getFacilityType() {
            return facilityType;
        }

        public int getResource() {
            return resource;
        }

        public int[][] getHexes() {
            return hexes == null ? new int[0][] : hexes;
        }
    }
}
