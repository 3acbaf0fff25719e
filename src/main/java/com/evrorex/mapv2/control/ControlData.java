package com.evrorex.mapv2.control;

import java.util.ArrayList;
import java.util.List;

/**
 * Region ownership of one continent on one world, loaded from the module's region control URL:
 * {"regions":[{"regionId":"2201","factionId":1}, ...]}. Faction 0 is nobody, 1-3 the factions.
 */
public class ControlData {

    private List<RegionControl> regions = new ArrayList<RegionControl>();

    public ControlData() {
    }

    public List<RegionControl> getRegions() {
        return regions == null ? new ArrayList<RegionControl>() : regions;
    }

    public static class RegionControl {
        private String regionId;
        private int factionId;

        public String getRegionId() {
            return regionId;
        }

        public int getFactionId() {
            return factionId;
        }
    }
}
