package com.welnorix.freight.entity;

import java.io.Serializable;

/**
 * Upload answer: a success flag, a message and the address the server stores the file at.
 */
public class UpImageModel implements Serializable {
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
