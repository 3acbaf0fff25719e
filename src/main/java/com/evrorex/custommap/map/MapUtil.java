package com.evrorex.custommap.map;

import android.graphics.Color;

import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.util.ConvertHelper;

/**
 * Reads the map settings of a module's generic dictionary.
 */
public class MapUtil {

	private MapUtil() {
	}

	/** The value as a number, or the default when absent or not a number. */
	public static int getInt(Modules module, String key, int defaultValue) {
		return module.getVariableInt(key, defaultValue);
	}

	/** The value as text, "" when absent. */
	public static String getString(Modules module, String key) {
		return module.getVariableString(key, "");
	}

	/** The value as a colour ("#RRGGBB" or "#RRGGBBAA"), black when absent. */
	public static int getColor(Modules module, String key) {
		return ConvertHelper.hexToDecimal(module.getVariableString(key, null), Color.BLACK);
	}
}
