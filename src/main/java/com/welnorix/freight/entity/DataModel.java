/*
 * Mutable holder passed between the database and its callers. The no-arg constructor with setters
 * serves reads, and the three-argument constructor builds a new record.
 */
package com.welnorix.freight.entity;

import java.io.Serializable;

/**
 * One row of DatabaseHelper's msg table: a waybill sent to the regulator, its remark and the
 * platform's last answer for it (ShippingNoteInfo JSON).
 */
public class DataModel implements Serializable {
    /**
     * Stays 0 until setId is called; the three-argument constructor never assigns it.
     */
    private int id;
    private String shippingNoteNumber;
    private String serialNumber;
    private String remark;
    /**
     * Kept as plain text, whereas DataPollModel holds the same information as a parsed
     * ShippingNoteInfo object.
     */
    private String shippingNoteInfo;

    public DataModel() {
    }

    /**
     * Leaves remark null and id 0; set them afterwards through the setters if they are needed.
     */
    public DataModel(String shippingNoteNumber, String serialNumber, String shippingNoteInfo) {
        this.shippingNoteNumber = shippingNoteNumber;
        this.serialNumber = serialNumber;
        this.shippingNoteInfo = shippingNoteInfo;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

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

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getShippingNoteInfo() {
        return shippingNoteInfo;
    }

    public void setShippingNoteInfo(String shippingNoteInfo) {
        this.shippingNoteInfo = shippingNoteInfo;
    }
}
