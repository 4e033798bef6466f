/*
 * Serializable holder of one value, frequencTime, kept as text; nothing here parses or checks it.
 */
package com.welnorix.freight.entity;

import java.io.Serializable;

public class IntervalBean implements Serializable {
    private String frequencTime;

    public String getFrequencTime() {
        return frequencTime;
    }

    public void setFrequencTime(String frequencTime) {
        this.frequencTime = frequencTime;
    }
}
