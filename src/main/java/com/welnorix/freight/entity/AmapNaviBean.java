package com.welnorix.freight.entity;

import java.io.Serializable;

/**
 * Navigation target from the page: an address and its coordinates. Both coordinates are 0.0
 * until set.
 */
public class AmapNaviBean implements Serializable {
    private String address;
    private double latitude;
    private double longitude;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
