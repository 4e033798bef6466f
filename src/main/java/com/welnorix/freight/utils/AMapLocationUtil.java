/*
 * Obtains one AMap location fix and passes it to a web page through its getAddressInfo JavaScript
 * function. initLocation stores the web view, records privacy consent, builds the client with the
 * default options switched to one-shot mode, attaches the listener and starts it. On success the
 * listener stops the client, saves the address and coordinates through SharedPreferencesUtil, and
 * sends the address with a coordinate suffix to the page. On a null result or an error code, the
 * page gets a fixed notice instead. startLocation and stopLocation do nothing until initLocation
 * has created the client.
 */
package com.welnorix.freight.utils;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.welnorix.freight.webview.X5WebView;

public class AMapLocationUtil {
    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;
    private boolean isOnce = true;
    Context mapContext;
    int resultCode;
    private X5WebView mWebView;

    /**
     * Runs once per fix. Each branch calls mWebView, so initLocation must have set the web view
     * before any result arrives.
     */
    AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            if (amapLocation != null) {
                if (amapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                    // Stopped first so the client delivers no further fixes while this one is
                    // handled.
                    stopLocation();
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(amapLocation.getProvince());
                    stringBuilder.append(amapLocation.getCity());
                    stringBuilder.append(amapLocation.getDistrict());
                    stringBuilder.append(amapLocation.getStreet());
                    stringBuilder.append(amapLocation.getStreetNum());
                    // Saved before the coordinates are appended, so MAP_ADDRESS holds only the
                    // joined parts with no separators (province, city, district, street and number
                    // run together).
                    SharedPreferencesUtil.getInstance().saveString("MAP_ADDRESS", stringBuilder.toString());

                    double latitude = amapLocation.getLatitude();
                    double longitude = amapLocation.getLongitude();
                    // Coordinates are stored as their double text form, e.g. 31.2 becomes "31.2".
                    SharedPreferencesUtil.getInstance().saveString("Latitude", latitude + "");
                    SharedPreferencesUtil.getInstance().saveString("Longitude", longitude + "");
                    stringBuilder.append("\r\n").append("；经度：" + longitude).append("；纬度：" + latitude);
                    // The combined text goes through UploadImageUtil.jsString before it is placed
                    // inside the single-quoted JavaScript argument, because a raw quote or line
                    // break would end the string literal early.
                    mWebView.loadUrl("javascript:getAddressInfo('" + UploadImageUtil.jsString(stringBuilder.toString()) + "')");
                } else {
                    mWebView.loadUrl("javascript:getAddressInfo('所传上传图片根据监管要求需要有位置信息，当前无法获取位置信息，请确认定位开启和当前位置有定位信号')");
                }
            } else {
                mWebView.loadUrl("javascript:getAddressInfo('所传上传图片根据监管要求需要有位置信息，当前无法获取位置信息，请确认定位开启和当前位置有定位信号')");
            }
        }
    };

    public void initLocation(Context context, X5WebView webView) {
        mWebView = webView;
        // Consent is recorded before the client is built, and the constructor sits in the try
        // block because it can throw.
        AMapLocationClient.updatePrivacyShow(context, true, true);
        AMapLocationClient.updatePrivacyAgree(context, true);
        try {
            // Built from the application context, while the context passed in is kept separately
            // in mapContext.
            locationClient = new AMapLocationClient(context.getApplicationContext());
            locationOption = getDefaultOption();
            // These overrides turn the shared default option into a single fix. getDefaultOption
            // leaves both settings unset.
            locationOption.setOnceLocation(true);
            locationOption.setOnceLocationLatest(true);
            locationClient.setLocationOption(locationOption);
            locationClient.setLocationListener(locationListener);
            this.mapContext = context;
            locationClient.startLocation();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 默认的定位参数
     *
     */
    public AMapLocationClientOption getDefaultOption() {
        // Each call returns a new option. High accuracy with GPS first, a network timeout of 20 *
        // 1000 = 20000 ms, and address lookup, which supplies the province and street fields the
        // listener reads. The cache is off so a stored fix is not reused.
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.setGpsFirst(true);
        option.setHttpTimeOut(20 * 1000);
        option.setNeedAddress(true);
        option.setMockEnable(true);
        option.setLocationCacheEnable(false);
        return option;
    }

    /**
     * 停止定位
     *
     */
    public void stopLocation() {
        // The guard covers the case where initLocation was not called or threw before the client
        // was assigned.
        if (null != locationClient) {
            locationClient.stopLocation();
        }
    }

    /**
     * 开始定位
     *
     */
    public void startLocation() {
        if (null != locationClient) {
            locationClient.startLocation();
        }
    }

}
