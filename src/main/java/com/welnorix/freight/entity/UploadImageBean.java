package com.welnorix.freight.entity;

import java.io.Serializable;

/**
 * The page's upload request: type "1" album, "2" camera, anything else the choice dialog; and the
 * address the image is posted to.
 */
public class UploadImageBean implements Serializable {
    private String type;
    private String uploadUrl;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }
}
