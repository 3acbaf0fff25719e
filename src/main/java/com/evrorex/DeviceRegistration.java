/*
 * Carries the details of one device's push registration: the sender and registration ids, app
 * identifiers, platform, device make, OS and name, locale, and the enabled and sandbox flags.
 * Callers fill it through the setters and then call toCompactMap to turn it into string key/value
 * pairs for an HTTP POST. It also implements Serializable, so an instance can be written with Java
 * serialization.
 */
package com.evrorex;

import com.evrorex.service.util.CompactMap;

import java.io.Serializable;

public class DeviceRegistration implements Serializable {

    /**
     * Fixed version id for Java serialization; changing it stops previously serialized instances
     * from being read back into this class.
     */
    private static final long serialVersionUID = 1406289074916953363L;

    private String senderID;
    private String registrationID;
    private String appID;
    private String appPackage;
    private boolean enabled;
    private String platform;
    private String appCode;
    private String deviceType;
    private String deviceOS;
    private String deviceName;
    private String locale;
    private boolean sandbox;

    /**
     * Builds a fresh map on each call with one entry per field, keyed by the field name. The two
     * booleans become the strings "true" or "false", so sandbox=false is sent as "false". String
     * fields that were never set are passed as null, and how they are then handled is up to
     * CompactMap.
     */
    public CompactMap<String,String> toCompactMap() {
        CompactMap<String,String> cm = new CompactMap<String, String>();

        cm.add("senderID", senderID);
        cm.add("registrationID", registrationID);
        cm.add("appID", appID);
        cm.add("appPackage", appPackage);
        cm.add("enabled", enabled ? "true" : "false");
        cm.add("platform", platform);
        cm.add("appCode", appCode);
        cm.add("deviceType", deviceType);
        cm.add("deviceOS", deviceOS);
        cm.add("deviceName", deviceName);
        cm.add("locale", locale);
        cm.add("sandbox", sandbox ? "true" : "false");

        return cm;
    }

    public String getSenderID() {
        return senderID;
    }

    public void setSenderID(String senderID) {
        this.senderID = senderID;
    }

    public String getRegistrationID() {
        return registrationID;
    }

    public void setRegistrationID(String registrationID) {
        this.registrationID = registrationID;
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    /**
     * The accessor pair is named getPackage/setPackage but reads and writes appPackage, which
     * toCompactMap sends under the key "appPackage".
     */
    public String getPackage() {
        return appPackage;
    }

    public void setPackage(String appPackage) {
        this.appPackage = appPackage;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceOS() {
        return deviceOS;
    }

    public void setDeviceOS(String deviceOS) {
        this.deviceOS = deviceOS;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public boolean isSandbox() {
        return sandbox;
    }

    public void setSandbox(boolean sandbox) {
        this.sandbox = sandbox;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }
}
