package com.welnorix.freight.listeners;

import com.amap.api.location.AMapLocation;

/**
 * 定位返回参数
 */
public interface OnFreightCallbackListener {

    /**
     * @param location 定位详情信息
     */
    void onCallback(AMapLocation location);
}
