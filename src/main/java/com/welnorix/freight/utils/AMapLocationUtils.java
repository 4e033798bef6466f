/*
 * Keeps one shared location helper that requests a single high-accuracy fix and stores the result
 * through SharedPreferencesUtil instead of returning it. The first getInstance call builds the
 * instance, and its constructor runs init to create and configure the client with that context.
 * getLocation starts a fix. On success the listener stops the client and writes the address,
 * latitude, longitude and a combined "address@lat@lon" string; on an error code it shows a toast.
 * destoryLocation releases the client. startLocation, stopLocation and destoryLocation all skip a
 * null client, so they do nothing if init failed.
 */
package com.welnorix.freight.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

public class AMapLocationUtils {

    private static AMapLocationUtils mInstance;


    private AMapLocationUtils(Context mContext) {
        init(mContext);
    }

    /**
     * Double-checked creation. Only the first caller's context is used; contexts passed on later
     * calls are ignored because the instance already exists.
     */
    public static AMapLocationUtils getInstance(Context mContext) {
        if (mInstance == null) {
            synchronized (AMapLocationUtils.class) {
                if (mInstance == null) {
                    mInstance = new AMapLocationUtils(mContext);
                }
            }
        }
        return mInstance;
    }

    /**
     * Context from the first getInstance call, used here for the failure toast.
     */
    private Context mContext;
    private AMapLocationClient client;
    private boolean isOnce = true;
    AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            // A null result is ignored without any message, unlike an error code, which shows a
            // toast.
            if (amapLocation != null) {
                if (amapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                    stopLocation();
                    StringBuffer stringBuilder = new StringBuffer();
                    stringBuilder.append(amapLocation.getProvince());
                    stringBuilder.append(amapLocation.getCity());
                    stringBuilder.append(amapLocation.getDistrict());
                    stringBuilder.append(amapLocation.getStreet());
                    stringBuilder.append(amapLocation.getStreetNum());
                    //保存当前地址的详细信息
                    SharedPreferencesUtil.getInstance().saveString("MAP_ADDRESS", stringBuilder.toString());

                    stringBuilder.append("@");
                    double latitude = amapLocation.getLatitude();
                    stringBuilder.append(latitude);
                    stringBuilder.append("@");
                    double longitude = amapLocation.getLongitude();
                    stringBuilder.append(longitude);
                    // Stored as double text, e.g. 31.23 becomes "31.23".
                    SharedPreferencesUtil.getInstance().saveString("Latitude", latitude + "");
                    SharedPreferencesUtil.getInstance().saveString("Longitude", longitude + "");
                    Log.i("TAG", "getAddressInfo:   " + stringBuilder.toString());
                    //保存当前位置的简要信息
                    SharedPreferencesUtil.getInstance().saveString("AMAP_CURRENT_INFO", stringBuilder.toString());


                } else {
                    // The toast includes the numeric error code returned by the SDK.
                    Toast.makeText(mContext, "定位失败，code=" + amapLocation.getErrorCode(), Toast.LENGTH_SHORT).show();
                }
            }

        }
    };


    private void init(Context context) {
        mContext = context;
        // Privacy consent is recorded before construction, and the constructor is inside the try
        // block because it can throw.
        AMapLocationClient.updatePrivacyShow(context, true, true);
        AMapLocationClient.updatePrivacyAgree(context, true);
        try {
            // Uses the context as given, which is also stored in mContext.
            client = new AMapLocationClient(context);
            AMapLocationClientOption option = new AMapLocationClientOption();
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            option.setGpsFirst(true);
            // One-shot with the latest fix, mock locations refused, and the cache off, so each
            // getLocation call asks for a fresh single position.
            option.setOnceLocation(true);
            option.setNeedAddress(true);
            option.setOnceLocationLatest(true);
            option.setMockEnable(false);
            option.setHttpTimeOut(20 * 1000);//超时时间
            option.setLocationCacheEnable(false);
            client.setLocationOption(option);
            client.setLocationListener(locationListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public entry for a fix. The result is only observable through the saved preferences, or
     * through the toast on failure.
     */
    public void getLocation() {
        startLocation();
    }


    private void stopLocation() {
        if (null != client) {
            client.stopLocation();
        }
    }


    private void startLocation() {
        if (null != client) {
            client.startLocation();
        }
    }

    /**
     * Releases the client, but client and mInstance keep their references, so getInstance returns
     * this same instance afterwards.
     */
    public void destoryLocation() {
        if (null != client) {
            client.onDestroy();
        }
    }
}
