package com.welnorix.freight.listeners;

/**
 * 定位返回参数
 */
public interface OnLocationCallbackListener {

    /**
     * @param location 定位详情信息
     * @param label   定位结果 0=失败，1=成功
     */
    public void onCallback(String location, int label);
}
