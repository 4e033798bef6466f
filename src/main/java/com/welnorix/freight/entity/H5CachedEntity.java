/*
 * Three text fields filled one by one through the implicit no-arg constructor and the setters;
 * each stays null until it is set.
 */
package com.welnorix.freight.entity;

import java.io.Serializable;

/**
 * The login the H5 page hands over in receiveH5Token.
 */
public class H5CachedEntity implements Serializable {
    private String token;
    private String phone;
    private String userId;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
