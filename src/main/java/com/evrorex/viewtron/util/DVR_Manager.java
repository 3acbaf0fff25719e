package com.evrorex.viewtron.util;

import android.util.Log;

import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.ParserHelper;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;
import java.util.Vector;

/**
 * The user's DVR sites, kept as JSON in the shared preferences. m_vecDVR is the one list every
 * screen shows; each change is saved at once.
 */
public class DVR_Manager {

	private static final String PREFERENCE_KEY = "viewtron_dvr_list";

	/** One DVR: a name, the login and the network address. */
	public static class DVRItem {
		public String m_strName = "";
		public String m_strID = "";
		public String m_strPW = "";
		public String m_strIP = "";
		public int m_iPort;
	}

	public static final Vector<DVRItem> m_vecDVR = new Vector<DVRItem>();

	/** Loads the saved sites into m_vecDVR. */
	public static synchronized void Initialize() {
		m_vecDVR.clear();
		String json = IOHelper.getSharedPreferences(PREFERENCE_KEY, "");
		if (json == null || json.trim().length() == 0) {
			return;
		}
		try {
			List<DVRItem> saved = ParserHelper.getObjectMapper().readValue(json, new TypeReference<List<DVRItem>>() {});
			m_vecDVR.addAll(saved);
		} catch (Exception ex) {
			Log.e("DVR_Manager", "Cannot read the saved DVR list: " + ex.getMessage(), ex);
		}
	}

	/** Position of the site in m_vecDVR, -1 when absent. */
	public static int GetDVRIndex(DVRItem item) {
		return m_vecDVR.indexOf(item);
	}

	public static synchronized void AddDVR(DVRItem item) {
		m_vecDVR.add(item);
		Save();
	}

	/** Replaces the site at the position; a position outside the list adds it instead. */
	public static synchronized void ModifyDVR(int position, DVRItem item) {
		if (position >= 0 && position < m_vecDVR.size()) {
			m_vecDVR.set(position, item);
		} else {
			m_vecDVR.add(item);
		}
		Save();
	}

	public static synchronized void DeleteDVR(DVRItem item) {
		if (m_vecDVR.remove(item)) {
			Save();
		}
	}

	private static void Save() {
		try {
			IOHelper.writeSharedPreferences(PREFERENCE_KEY, ParserHelper.getObjectMapper().writeValueAsString(m_vecDVR));
		} catch (Exception ex) {
			Log.e("DVR_Manager", "Cannot save the DVR list: " + ex.getMessage(), ex);
		}
	}
}
