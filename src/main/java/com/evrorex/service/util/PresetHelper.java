package com.evrorex.service.util;

import com.evrorex.ui.framework.Session;

/**
 * Values the user picked that templates read from the global dictionary (settings
 * genericDictionary), e.g. {{region}} in a feed URL after saveValueToGlobalDictionary/region/eu.
 * They last until the configuration is loaded again.
 */
public class PresetHelper {
    private static PresetHelper instance = new PresetHelper();

    protected PresetHelper() {
    }

    public static PresetHelper getInstance() {
        return instance;
    }

    /**
     * Stores the value (both URL-encoded, as in an action) under the key; an empty key is ignored.
     */
    public void addPreset(String key, String value) {
        if (key == null || key.trim().length() == 0) {
            return;
        }
        String decodedValue = value == null ? "" : ABUrlEncoder.decode(value);
        Session.getInstance().getConfig().getSettings().getGenericDictionary().put(ABUrlEncoder.decode(key.trim()), decodedValue);
    }
}
