package com.evrorex.mapv2;

import java.io.Serializable;

/**
 * One continent of a ps2map module, read from the module's generic dictionary key "maps":
 * its name, the URL template of its map config (filled from settings.genericDictionary), the URL
 * template of its region control data (filled with the world data) and the content package that
 * holds its artwork.
 */
public class MapConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String configUrl;
    private String regionControlUrl;
    private String artworkPackage;

    public MapConfiguration() {
    }

    public String getName() {
        return name;
    }

    public String getConfigUrl() {
        return configUrl;
    }

    public String getRegionControlUrl() {
        return regionControlUrl;
    }

    public String getArtworkPackage() {
        return artworkPackage;
    }
}
