package com.welnorix.freight.entity;

import java.io.Serializable;

/**
 * One GPS fix as uploaded in the track array. All values are text; node is null (and left out of
 * the JSON) for points made without one.
 */
public class LocationPoint implements Serializable {
    private String longitude;
    private String latitude;
    private String speed;
    private String direction;
    private String accuracy;
    private String time;
    private String node;

    public LocationPoint(String longitude, String latitude, String speed, String direction, String accuracy, String time) {
        this(longitude, latitude, speed, direction, accuracy, time, null);
    }

    public LocationPoint(String longitude, String latitude, String speed, String direction, String accuracy, String time, String node) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.speed = speed;
        this.direction = direction;
        this.accuracy = accuracy;
        this.time = time;
        this.node = node;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getSpeed() {
        return speed;
    }

    public String getDirection() {
        return direction;
    }

    public String getAccuracy() {
        return accuracy;
    }

    public String getTime() {
        return time;
    }

    public String getNode() {
        return node;
    }
}
