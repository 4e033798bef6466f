/*
 * Per-waybill polling state. The identifiers and remark are fixed at construction, while the
 * ShippingNoteInfo and the count can be replaced as polling goes on.
 */
package com.welnorix.freight.entity;

import com.hdgq.locationlib.entity.ShippingNoteInfo;

import java.io.Serializable;

/**
 * A waybill in ActionListener's polling list; count is the seconds since its last send.
 */
public class DataPollModel implements Serializable {
    private String shippingNoteNumber;
    private String serialNumber;
    /**
     * The only settable field besides count, so a newer platform answer can replace the stored one
     * without rebuilding the entry.
     */
    private ShippingNoteInfo shippingNoteInfo;
    private String remark;
    /**
     * Starts at 0, and only setCount changes it, so the owner must do all incrementing and
     * resetting itself.
     */
    private int count;

    public DataPollModel(String shippingNoteNumber, String serialNumber, ShippingNoteInfo shippingNoteInfo, String remark) {
        this.shippingNoteNumber = shippingNoteNumber;
        this.serialNumber = serialNumber;
        this.shippingNoteInfo = shippingNoteInfo;
        this.remark = remark;
    }

    public String getShippingNoteNumber() {
        return shippingNoteNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public ShippingNoteInfo getShippingNoteInfo() {
        return shippingNoteInfo;
    }

    public void setShippingNoteInfo(ShippingNoteInfo shippingNoteInfo) {
        this.shippingNoteInfo = shippingNoteInfo;
    }

    public String getRemark() {
        return remark;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
