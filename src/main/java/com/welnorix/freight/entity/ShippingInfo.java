/*
 * Mutable holder filled through setters; each field is null until set, so the list must be checked
 * before it is read.
 */
package com.welnorix.freight.entity;

import com.hdgq.locationlib.entity.ShippingNoteInfo;

import java.io.Serializable;
import java.util.List;

/**
 * The page's waybill call: its waybills plus the driver, remark and vehicle they run with.
 */
public class ShippingInfo implements Serializable {
    private List<ShippingNoteInfo> shippingNoteInfos;
    private String driverName;
    private String remark;
    private String vehicleNumber;

    public List<ShippingNoteInfo> getShippingNoteInfos() {
        return shippingNoteInfos;
    }

    /**
     * Stores the given list reference as it is; later changes made by the caller show through.
     */
    public void setShippingNoteInfos(List<ShippingNoteInfo> shippingNoteInfos) {
        this.shippingNoteInfos = shippingNoteInfos;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getVehicleNumber() {
        return vehicleNumber;
    }

    public void setVehicleNumber(String vehicleNumber) {
        this.vehicleNumber = vehicleNumber;
    }
}
