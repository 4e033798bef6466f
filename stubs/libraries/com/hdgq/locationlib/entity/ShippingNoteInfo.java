package com.hdgq.locationlib.entity;

/*
 * Stand-in for the regulator's location SDK (com.hdgq.locationlib), which no registry serves:
 * one waybill as the page sends it (fastjson fills it through the setters), and as the platform
 * answers it, with its send interval in ms.
 */

import java.io.Serializable;

public class ShippingNoteInfo implements Serializable {
    private String shippingNoteNumber;
    private String serialNumber;
    private String vehicleNumber;
    private String driverName;
    private long interval;

    public String getShippingNoteNumber() {
        return shippingNoteNumber;
    }

    public void setShippingNoteNumber(String shippingNoteNumber) {
        this.shippingNoteNumber = shippingNoteNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getVehicleNumber() {
        return vehicleNumber;
    }

    public void setVehicleNumber(String vehicleNumber) {
        this.vehicleNumber = vehicleNumber;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }
}
