package com.evrorex.service.config.transfer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The data maps of the locally stored form entries, in stored order.
 */
public class FormResults {

	private List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();

	public List<Map<String, Object>> getResults() {
		return results;
	}
}
