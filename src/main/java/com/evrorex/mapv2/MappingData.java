package com.evrorex.mapv2;

import com.evrorex.mapv2.control.ControlData;
import com.evrorex.mapv2.hex.MapConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * The two loads a continent map needs: its geometry (MapConfig) and who holds each region
 * (ControlData).
 */
public class MappingData {

    private final MapConfig mapConfig;
    private final ControlData controlData;
    private Map<String, Integer> factions;

    public MappingData(MapConfig mapConfig, ControlData controlData) {
        this.mapConfig = mapConfig == null ? new MapConfig() : mapConfig;
        this.controlData = controlData == null ? new ControlData() : controlData;
    }

    public MapConfig getMapConfig() {
        return mapConfig;
    }

    public ControlData getControlData() {
        return controlData;
    }

    /**
     * The faction (0 = nobody) holding a region, by region id.
     */
    public synchronized int getFaction(String regionId) {
        if (factions == null) {
            factions = new HashMap<String, Integer>();
            for (ControlData.RegionControl region : controlData.getRegions()) {
                factions.put(region.getRegionId(), region.getFactionId());
            }
        }
        Integer faction = factions.get(regionId);
        return faction == null ? 0 : faction;
    }
}
