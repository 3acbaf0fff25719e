package com.evrorex.service.util;

import android.location.Location;

import com.evrorex.service.config.FeedAsyncTask;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.NotificationHelper;

/**
 * Handles search functionality
 */
public class SearchHelper {

	// the minimum size for a user to provide
	private static final int MIN_SEARCH_LENGTH = 2;
	/**
	 * Created eagerly when the class loads; getInstance always returns this one instance.
	 */
	private static SearchHelper instance = new SearchHelper(); 
	
	protected SearchHelper() {
		/*
		 * avoids accidental instantiation that otherwise would occur with default, package protected constructor
		 */
	}
	
	/**
	 * @return the shared instance of the search helper
	 */
	public static SearchHelper getInstance() {
		return instance;
	}

	/**
	 * Execute location search
	 * @param baseActivity
	 * @param module
	 */
	public void executeLocationSearch(final BaseActivity baseActivity, Modules module) {
		
		// get url
		String url = (String)module.getGenericDictionary().get(FeedAsyncTask.FEED_SEARCH_URL);
		// The message is shown before the location-support check, so it appears even when no
		// request is made.
		NotificationHelper.longToast(ConfigHelper.localize("searching_message"));
		
		// only search when the module supports location
		if (module.getGenericDictionary().containsKey("shouldSupportLocation") && ConvertHelper.stringToBoolean((String)module.getGenericDictionary().get("shouldSupportLocation"), false)) {
			
			Location location = LocationHelper.getInstance().getLocation();
			if (location != null) {
				
				double lat = location.getLatitude();
				double lng = location.getLongitude();

				// update stuff
				url = url.replace("{{coords}}", ABUrlEncoder.encode("(" + lat  + "," + lng + ")"));
				// The URL gets the encoded form, while the dictionary keeps the raw text. Latitude
				// 40.5 and longitude -73.25 give "(40.5,-73.25)".
				module.getGenericDictionary().add("coords", "(" + lat  + "," + lng + ")");
				
				// if no query was provided remove it.
				String replaceString = "\\{\\{#query\\}\\}.*?\\{\\{/query\\}\\}";
				// A location search has no query, so each {{#query}}...{{/query}} section is
				// removed. The lazy .*? removes sections one by one instead of everything from the
				// first opening marker to the last closing one. Leftover markers are then
				// stripped.
				url = url.replaceAll(replaceString, "").replace("{{#query}}", "").replace("{{/query}}", "").replace("{{#coords}}", "").replace("{{/coords}}", "");
				
				// set search url
				module.setFeedUrl(url);

				// make request
				RequestInfo requestInfo = new RequestInfo(module, SLNavigationLocation.unknown);
				RequestProcessor.getInstance().request(baseActivity, requestInfo);
				
			} else {
				NotificationHelper.longToast(ConfigHelper.localize("no_location_found_message"));
			}
		}
		
	}
	
	/**
	 * Executes the search fragment, attaching the query string to an api style http call.
	 * @param baseActivity
	 * @param module
	 * @param input
	 * @param useLocation
	 */
	public void executeRemoteSearch(BaseActivity baseActivity, Modules module, String input, Boolean useLocation) {
		
		// Input must not be null. Input shorter than MIN_SEARCH_LENGTH, for example one character,
		// makes no request and shows no message.
		String query = input;
		
		// get url
		String url = (String)module.getGenericDictionary().get(FeedAsyncTask.FEED_SEARCH_URL);

		// enforce the minimum search length
		if (input.length() >= MIN_SEARCH_LENGTH) {
			
			// waiting message.
			NotificationHelper.longToast(ConfigHelper.localize("searching_message"));
			
			// lowercase the query if the module requires it
			if ("true".equalsIgnoreCase((String)module.getGenericDictionary().get(FeedAsyncTask.FORCE_LOWERCASE))) {
				query = query.toLowerCase();
			}
			
			// update stuff
			url = url.replace("{{query}}", ABUrlEncoder.encode(query));
			// The "query" entry holds the URL with the query filled in, not the bare query text.
			module.getGenericDictionary().add("query", url);
			
			 // check to see if we should use location and if we have any
			if (module.getGenericDictionary().containsKey("shouldSupportLocation") && ConvertHelper.stringToBoolean((String)module.getGenericDictionary().get("shouldSupportLocation"), false)) {
				Location location = LocationHelper.getInstance().getLocation();
				// useLocation is a Boolean and is unboxed here, so it must not be null when a
				// location is available.
				if (location != null && useLocation) {
					double lat = location.getLatitude();
					double lng = location.getLongitude();
					// update stuff
					url = url.replace("{{coords}}", ABUrlEncoder.encode("(" + lat  + "," + lng + ")"));
					module.getGenericDictionary().add("coords", "(" + lat  + "," + lng + ")");
				} else {
					// Without a usable location, the whole coords section and any bare {{coords}}
					// placeholder are dropped.
					String replaceString = "\\{\\{#coords\\}\\}.*?\\{\\{/coords\\}\\}";
					url = url.replaceAll(replaceString, "").replace("{{coords}}", "").replace("{{#coords}}", "").replace("{{/coords}}", "");
				}
			} else {
				// no location support: the coords section is dropped as well
				url = url.replaceAll("\\{\\{#coords\\}\\}.*?\\{\\{/coords\\}\\}", "").replace("{{coords}}", "");
			}
			
			// remove the remaining section markers
			url = url.replace("{{#query}}", "").replace("{{/query}}", "").replace("{{#coords}}", "").replace("{{/coords}}", "");
			
			// set search url
			module.setFeedUrl(url);
			// The keyword is stored in ConvertHelper's encoding, separate from the URL encoding
			// applied above.
			module.getGenericDictionary().put(FeedAsyncTask.FEED_SEARCH_KEYWORD, ConvertHelper.encodeString(input));
			
			// make request
			RequestInfo requestInfo = new RequestInfo(module, SLNavigationLocation.unknown);
			RequestProcessor.getInstance().request(baseActivity, requestInfo);
		}
	}

	/**
	 * Whether the module is a feed search or has a FEED_SEARCH_URL associated with it
	 * @param module
	 * @return
	 */
	public Boolean isRemoteSearch(Modules module) {
		// The enum's text is compared case-sensitively, unlike the equalsIgnoreCase checks on
		// module types elsewhere.
		return ("" + SLModuleType.feedsearch).equals(module.getModuleType()) || module.getGenericDictionary().containsKey(FeedAsyncTask.FEED_SEARCH_URL);
	}
	
}
