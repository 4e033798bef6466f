/*
 * Built in one constructor call with no setters, so every value is fixed when the object is
 * created.
 */
package com.welnorix.freight.entity;

import com.hdgq.locationlib.entity.ShippingNoteInfo;

import java.io.Serializable;
import java.util.List;

/**
 * What the page is told about a waybill action ("start", "stop", "pause", "restart", "send"):
 * who, where, and the waybills. fastjson writes it through the getters.
 */
public class Information implements Serializable {
    private String remark;
    private String driverName;
    private String address;
    /**
     * Longitude and latitude are held as text here, not as double as in AmapNaviBean.
     */
    private String longitude;
    private String locationInfo;
    private String vehicleNumber;
    private String latitude;
    private String type;
    /**
     * The constructor stores the caller's list reference, so later changes to that list show up
     * through getShippingNoteInfos.
     */
    private List<ShippingNoteInfo> shippingNoteInfos;

    /**
     * Takes nine positional arguments, eight of them Strings: remark, driverName, address,
     * longitude, locationInfo, vehicleNumber, latitude, type, then the list. Longitude and
     * latitude are not adjacent, so swapping them compiles without any warning.
     */
    public Information(String remark, String driverName, String address, String longitude, String locationInfo,
                       String vehicleNumber, String latitude, String type, List<ShippingNoteInfo> shippingNoteInfos) {
        this.remark = remark;
        this.driverName = driverName;
        this.address = address;
        this.longitude = longitude;
        this.locationInfo = locationInfo;
        this.vehicleNumber = vehicleNumber;
        this.latitude = latitude;
        this.type = type;
        this.shippingNoteInfos = shippingNoteInfos;
    }

    public String getRemark() {
        return remark;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getAddress() {
        return address;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getLocationInfo() {
        return locationInfo;
    }

    public String getVehicleNumber() {
        return vehicleNumber;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getType() {
        return type;
    }

    public List<ShippingNoteInfo> getShippingNoteInfos() {
        return shippingNoteInfos;
    }
}
