package com.welnorix.freight.entity;

import java.io.Serializable;

/**
 * Server envelope: a success flag, a message and the data payload kept as text.
 */
public class ApkResponse implements Serializable {
    private boolean success;
    private String message;
    private String data;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
