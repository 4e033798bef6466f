/*
 * Callback that reports either a resulting path string or a failure with no details.
 */
package com.welnorix.freight.listeners;

public interface OnImageCallbackListener {
    /**
     * 成功回调
     *
     * @param path
     */
    void onCallback(String path);

    /**
     * 失败回调
     *
     */
    void onFailCallback();
}
