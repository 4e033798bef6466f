package com.welnorix.freight.listeners;

public interface OnVideoCallbackListener {
    /**
     * 成功回调
     *
     * @param path     视频路径
     * @param duration 视频时长
     */
    void onCallback(String path, int duration);

    /**
     * 失败回调
     *
     */
    void onFailCallback();
}
