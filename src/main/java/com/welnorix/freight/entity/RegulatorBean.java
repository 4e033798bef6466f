/*
 * Serializable bean holding four text settings (app id, app security value, enterprise sender code
 * and environment) through plain getters and setters with no validation.
 */
package com.welnorix.freight.entity;

import java.io.Serializable;

public class RegulatorBean implements Serializable {

    private String androidAppId;
    private String androidAppSecurity;
    private String androidEnterpriseSenderCode;
    private String environment;

    public String getAndroidAppId() {
        return androidAppId;
    }

    public void setAndroidAppId(String androidAppId) {
        this.androidAppId = androidAppId;
    }

    public String getAndroidAppSecurity() {
        return androidAppSecurity;
    }

    public void setAndroidAppSecurity(String androidAppSecurity) {
        this.androidAppSecurity = androidAppSecurity;
    }

    public String getAndroidEnterpriseSenderCode() {
        return androidEnterpriseSenderCode;
    }

    public void setAndroidEnterpriseSenderCode(String androidEnterpriseSenderCode) {
        this.androidEnterpriseSenderCode = androidEnterpriseSenderCode;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    @Override
    public String toString() {
        return "RegulatorBean{" +
                "androidAppId='" + androidAppId + '\'' +
                ", androidAppSecurity='" + androidAppSecurity + '\'' +
                ", androidEnterpriseSenderCode='" + androidEnterpriseSenderCode + '\'' +
                ", environment='" + environment + '\'' +
                '}';
    }
}
