package com.welnorix.freight.entity;

import java.io.Serializable;

/**
 * Update offer from the page: the offered version name, the text to show and the download
 * address. Every field is null until set.
 */
public class CheckUpdateBean implements Serializable {
    private String versionName;
    private String content;
    private String downloadUrl;

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
}
