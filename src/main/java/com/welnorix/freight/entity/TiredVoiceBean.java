/*
 * Serializable holder of two switch values and a message, all kept as strings. The switches are
 * not parsed into booleans here, so callers decide which text means on or off.
 */
package com.welnorix.freight.entity;

import java.io.Serializable;

public class TiredVoiceBean implements Serializable {
    private String announcementsSwitch;
    private String message;
    private String silentBroadcastingSwitch;

    public String getAnnouncementsSwitch() {
        return announcementsSwitch;
    }

    public void setAnnouncementsSwitch(String announcementsSwitch) {
        this.announcementsSwitch = announcementsSwitch;
    }

    public String getSilentBroadcastingSwitch() {
        return silentBroadcastingSwitch;
    }

    public void setSilentBroadcastingSwitch(String silentBroadcastingSwitch) {
        this.silentBroadcastingSwitch = silentBroadcastingSwitch;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
