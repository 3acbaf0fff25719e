/*
 * Keeps two preference maps, one for the device and one for the user, each saved as a single JSON
 * string through IOHelper under the key DEVICE or USER. Each getter parses the saved string into a
 * new CompactMap. Each add method reads the whole map, puts one entry and writes the whole map
 * back. The set and remove methods overwrite the saved string directly.
 */
package com.evrorex.service.util;

import com.fasterxml.jackson.core.type.TypeReference;

public class UserHelper {
	private static final String USER="USER";
	private static final String DEVICE="DEVICE";
	
	public static CompactMap<String,Object> getDevicePreferences(){
		String data = IOHelper.getSharedPreferences(DEVICE, "");
		CompactMap<String,Object> deviceMap=new CompactMap<String,Object>();
		try {
		    // An empty saved string, as written by removeDevicePreferences, gives an empty map. So
		    // does text that fails to parse, because the parse error is swallowed.
		    if(data!=null && data.length()>0)
		    	deviceMap=ParserHelper.getObjectMapper().readValue(data,new TypeReference<CompactMap<String,Object>>() {});
		}
		catch (Exception e) {

		}
		return deviceMap;
	}
	/**
	 * A saved value that cannot be parsed comes back as an empty map, so it is replaced by a map
	 * holding only this entry.
	 */
	public static void addDevicePreference(String key, Object val){
		CompactMap<String,Object> deviceMap=getDevicePreferences();
		deviceMap.put(key, val);
		try{
			String data=ParserHelper.getObjectMapper().writeValueAsString(deviceMap);
			IOHelper.writeSharedPreferences(DEVICE, data);
		}
		catch(Exception ex){}
	}
	public static void setDevicePreferences(CompactMap<String,Object> devicePreferences){
		try{
			String data=ParserHelper.getObjectMapper().writeValueAsString(devicePreferences);
			IOHelper.writeSharedPreferences(DEVICE, data);
		}
		catch(Exception ex){}
	}
	/**
	 * Writes an empty string rather than deleting the key; getDevicePreferences treats that as an
	 * empty map.
	 */
	public static void removeDevicePreferences(){
		try{
			IOHelper.writeSharedPreferences(DEVICE, "");
		}
		catch(Exception ex){}
	}
	
	public static CompactMap<String,Object> getUserPreferences(){
		String data = IOHelper.getSharedPreferences(USER, "");
		CompactMap<String,Object> userMap=new CompactMap<String,Object>();
		try {
		    if(data!=null && data.length()>0)
		    	userMap=ParserHelper.getObjectMapper().readValue(data,new TypeReference<CompactMap<String,Object>>() {});
		}
		catch (Exception ex) {

		}
	    return userMap;
	}
	/**
	 * Unlike addDevicePreference, this accepts only String values. A failed write is swallowed and
	 * leaves the earlier saved string in place.
	 */
	public static void addUserPreference(String key, String val){
		CompactMap<String,Object> userMap=getUserPreferences();
		userMap.put(key, val);
		try{
			String data=ParserHelper.getObjectMapper().writeValueAsString(userMap);
			IOHelper.writeSharedPreferences(USER, data);
		}
		catch(Exception ex){}
	}
	public static void setUserPreference(CompactMap<String,Object> userPreferences){
		try{
			String data=ParserHelper.getObjectMapper().writeValueAsString(userPreferences);
			IOHelper.writeSharedPreferences(USER, data);
		}
		catch(Exception ex){}
	}
	public static void removeUserPreference(){
		try{
			IOHelper.writeSharedPreferences(USER, "");
		}
		catch(Exception ex){}
	}
}
