/*
 * Snapshot whose eight values all come in through the constructor; there are no setters, so any
 * change needs a new instance.
 */
package com.welnorix.freight.entity;

import java.io.Serializable;

/**
 * Device and app facts handed to the page as JSON; filled once through the constructor, read
 * through the getters.
 */
public class DeviceInfoEntity implements Serializable {
    private String appName;
    private String versionName;
    /**
     * The only int among the eight fields; the other seven are text.
     */
    private int versionCode;
    private String systemVersion;
    private String systemDevice;
    private String systemModel;
    private String macAddress;
    private String ip;

    /**
     * Argument order matters because seven of the arguments are Strings: appName, versionName,
     * versionCode, systemVersion, systemDevice, systemModel, macAddress, ip. Swapping two strings
     * still compiles but mislabels the fields.
     */
    public DeviceInfoEntity(String appName, String versionName, int versionCode, String systemVersion,
                            String systemDevice, String systemModel, String macAddress, String ip) {
        this.appName = appName;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.systemVersion = systemVersion;
        this.systemDevice = systemDevice;
        this.systemModel = systemModel;
        this.macAddress = macAddress;
        this.ip = ip;
    }

    public String getAppName() {
        return appName;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    public String getSystemDevice() {
        return systemDevice;
    }

    public String getSystemModel() {
        return systemModel;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getIp() {
        return ip;
    }
}
