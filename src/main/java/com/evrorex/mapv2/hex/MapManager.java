package com.evrorex.mapv2.hex;

import android.graphics.Bitmap;
import android.util.Log;

import com.evrorex.mapv2.MapConfiguration;
import com.evrorex.mapv2.MappingData;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.service.util.ParserHelper;
import com.evrorex.ui.activities.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the state of the continent map: which continent of the module was picked, the world's name,
 * and, once loaded, the map data and artwork that TileMapView draws.
 */
public class MapManager {

    /** Module generic dictionary key holding the continents: [{"name","configUrl","regionControlUrl","artworkPackage"}]. */
    public static final String MAPS_KEY = "maps";

    private static MapManager instance = new MapManager();

    private int mapIndex = 0;
    private String worldName = "";
    private MappingData mappingData;
    private Bitmap artwork;

    protected MapManager() {
    }

    public static MapManager getInstance() {
        return instance;
    }

    /**
     * The continents listed by the module, in order; empty when the module lists none.
     */
    public ArrayList<MapConfiguration> getMapConfigurations(Modules module) {
        ArrayList<MapConfiguration> configurations = new ArrayList<MapConfiguration>();
        if (module == null || !(module.getGenericDictionary().get(MAPS_KEY) instanceof List)) {
            return configurations;
        }
        for (Object item : (List<?>) module.getGenericDictionary().get(MAPS_KEY)) {
            try {
                configurations.add(ParserHelper.getObjectMapper().convertValue(item, MapConfiguration.class));
            } catch (IllegalArgumentException ex) {
                Log.e("MapManager", "Bad map configuration: " + ex.getMessage(), ex);
            }
        }
        return configurations;
    }

    public void setMapIndex(int mapIndex) {
        this.mapIndex = mapIndex;
    }

    /**
     * The continent picked last (see setMapIndex); a blank configuration when the module has no
     * continent at that position.
     */
    public MapConfiguration getMapConfiguration(Modules module) {
        ArrayList<MapConfiguration> configurations = getMapConfigurations(module);
        if (mapIndex >= 0 && mapIndex < configurations.size()) {
            return configurations.get(mapIndex);
        }
        return new MapConfiguration();
    }

    public String getWorldName() {
        return worldName;
    }

    public void setWorldName(String worldName) {
        this.worldName = worldName;
    }

    /**
     * Forgets the picked continent and the loaded map data.
     */
    public void resetMap() {
        mapIndex = 0;
        mappingData = null;
        artwork = null;
    }

    /**
     * Takes the loaded map data of a continent (the configuration and module it belongs to are those
     * TileMapView already holds) and loads its artwork image from the content packages.
     */
    public void init(BaseActivity baseActivity, MapConfiguration configuration, Modules module, MappingData mappingData) {
        this.mappingData = mappingData;
        this.artwork = null;
        String artworkName = mappingData == null ? null : mappingData.getMapConfig().getArtwork();
        if (artworkName != null && artworkName.trim().length() > 0) {
            artwork = ImageStatic.getInstance().getImage(artworkName, baseActivity);
            if (artwork == null) {
                Log.e("MapManager", "Cannot find artwork: " + artworkName);
            }
        }
    }

    public MappingData getMappingData() {
        return mappingData;
    }

    public Bitmap getArtwork() {
        return artwork;
    }
}
