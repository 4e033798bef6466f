/*
 * Callback with no arguments, used to signal that an operation has finished.
 */
package com.welnorix.freight.listeners;

public interface OnCallbackListener {
    void onCallback();
}
