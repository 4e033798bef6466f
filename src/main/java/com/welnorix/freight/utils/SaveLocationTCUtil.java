/*
 * Collects device positions with the AMap location client and uploads them to the freight API,
 * switching between single fixes and a denser mode that the server turns on or off. checkTrack
 * asks the server whether denser tracking is wanted. On true, when dense mode is not already
 * running, it schedules an hourly recheck, a 30-second location loop and, five seconds later,
 * PointLocationTCService. On false it cancels both loops once and takes one final fix. Each fix is
 * appended to the shared pointList; outside dense mode the listener uploads at once, while in
 * dense mode it leaves points for another caller of saveDriverLocation.
 */
package com.welnorix.freight.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.welnorix.freight.entity.ApkResponse;
import com.welnorix.freight.entity.LocationPoint;
import com.welnorix.freight.http.Http;
import com.welnorix.freight.service.PointLocationTCService;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SaveLocationTCUtil {
    public static final String FORMAT_DATE = "yyyy-MM-dd HH:mm:ss";
    /**
     * volatile so that the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile SaveLocationTCUtil mInstance;
    private final Context mContext;
    /**
     * Read again at the start of each checkTrack, so a new login's TOKEN is used.
     */
    private String token;
    /**
     * Set to false when dense mode starts and back to true when it is torn down.
     */
    private volatile boolean isFirst = true;
    /**
     * Synchronized because the location listener adds to it while the OkHttp callback of
     * saveDriverLocation removes from it on a worker thread.
     */
    List<LocationPoint> pointList = Collections.synchronizedList(new ArrayList<>());
    /**
     * Attached to the next point taken; after a point tagged "1" or "2" it falls back to "0", so
     * those tags mark a single point.
     */
    private String node;
    /**
     * Holds the server's last answer. It is written on an OkHttp thread and read by the location
     * listener.
     */
    private volatile boolean isMore;

    private SaveLocationTCUtil(Context context) {
        mContext = context.getApplicationContext();
        token = SharedPreferencesUtil.getInstance().getString("TOKEN", "");
    }

    public static SaveLocationTCUtil getInstance(Context context) {
        if (mInstance == null) {
            synchronized (SaveLocationTCUtil.class) {
                if (mInstance == null) {
                    mInstance = new SaveLocationTCUtil(context);
                }
            }
        }
        return mInstance;
    }

    public void setNode(String node) {
        this.node = node;
    }

    /**
     * A Handler built with no looper binds to the thread that first calls getInstance, so that
     * thread must have a Looper or construction throws.
     */
    Handler handler = new Handler();
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            Log.e("TAG","checkTrack----");
            checkTrack();
            // Reposts itself every hour (1000 * 60 * 60 = 3,600,000 ms) until stopCollect removes
            // it.
            handler.postDelayed(this, 1000 * 60 * 60);
        }
    };

    Handler locationHandler = new Handler();
    Runnable locationRunnable = new Runnable() {
        @Override
        public void run() {
            getLocation();
            // Takes a fresh single fix every 30 seconds until stopLocationHandler removes this
            // runnable.
            locationHandler.postDelayed(this, 30 * 1000);
        }
    };

    public void checkTrack() {
        token = SharedPreferencesUtil.getInstance().getString("TOKEN", "");
        // The check is a POST with an empty JSON body; only the token header identifies the
        // driver.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), "");
        Request request = new Request.Builder()
                .addHeader("content-type", "application/json;charset:utf-8")
                .addHeader("X-Access-Token", token)
                .url("https://freight-api.example/api-platform/api/driverDispatch/checkGetAppTrack")
                .post(body)
                .build();
        Http.getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("TAG", "fail:" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String data;
                try {
                    JSONObject jsonObject = (JSONObject) JSONObject.parse(response.body().string());
                    ApkResponse apkResponse = JSONObject.toJavaObject(jsonObject, ApkResponse.class);
                    // A failed check sent while logged in (an expired token, a server fault) says
                    // nothing of the waybill; logout's check, sent with no token, still ends tracking.
                    if (!apkResponse.isSuccess() && !call.request().header("X-Access-Token").isEmpty()) {
                        return;
                    }
                    data = apkResponse.getData();
                } catch (Exception e) {
                    e.printStackTrace(); // no answer (an empty body, a gateway's error page)
                    return;
                }
                // parseBoolean gives true only for "true" in any case, so null or any other text
                // takes the shutdown branch below.
                isMore = Boolean.parseBoolean(data);
                Log.e("TAG", "checkTrack----" + isMore);
                if (isMore) {//更密
                    // isFirst keeps later true answers, such as each hourly recheck, from stacking
                    // a second set of loops and starting the service again.
                    if (isFirst) {
                        isFirst = false;
                        // Cleared so that the next false answer runs the teardown exactly once.
                        SharedPreferencesUtil.getInstance().putBoolean("collect_close_tc", false);
                        handler.postDelayed(runnable, 1000 * 60 * 60);
                        locationHandler.postDelayed(locationRunnable, 30 * 1000);
                        // onResponse runs on an OkHttp thread with no Looper, so the delayed start
                        // is posted to the main looper first, and the inner Handler is built
                        // there.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        startService();
                                    }
                                }, 5000);
                            }
                        });
                    }
                } else {
                    // The default is false, so a false answer tears down once even if dense mode
                    // never started. Storing true then makes later false answers skip the
                    // teardown.
                    boolean collectCloseTc = SharedPreferencesUtil.getInstance().getBoolean("collect_close_tc", false);
                    Log.e("TAG", "COLLECT_CLOSE_TC----" + collectCloseTc);
                    if (!collectCloseTc) {
                        SharedPreferencesUtil.getInstance().putBoolean("collect_close_tc", true);
                        isFirst = true;
                        stopLocationHandler();
                        stopLocation();
                        stopCollect();
                        // With isMore now false, the listener uploads this last fix as soon as it
                        // arrives.
                        getLocation();
                    }
                }

            }
        });
    }

    private void startService() {
        Intent intent = new Intent(mContext, PointLocationTCService.class);
        intent.setAction("com.cns.freight.mytcservice");
        // The interval goes to the service as the string "1", not as a number.
        intent.putExtra("frequencTime", "1");
        mContext.startService(intent);
    }

    public void saveDriverLocation() {
        // Returns early so an empty array is never posted.
        if (pointList.size() == 0) {
            Log.e("TAG", "----------------------saveDriverLocation size:" + pointList.size());
            return;
        }
        // A snapshot is serialized, so points added while the request is in flight are neither
        // sent nor removed by removeAll.
        List<LocationPoint> sent = new ArrayList<>(pointList);
        String info = JSONObject.toJSONString(sent);
        Log.e("TAG", "----------------------saveDriverLocationTC:" + info);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), info);
        Request request = new Request.Builder()
                .addHeader("content-type", "application/json;charset:utf-8")
                .addHeader("X-Access-Token", token)
                .url("https://freight-api.example/api-platform/api/driverDispatch/saveAppTrack")
                .post(body)
                .build();
        Http.getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("TAG", "fail:" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject jsonObject = (JSONObject) JSONObject.parse(response.body().string());
                    ApkResponse apkResponse = JSONObject.toJavaObject(jsonObject, ApkResponse.class);
                    Log.e("TAG", "----------------------responseTC:" + apkResponse.isSuccess());
                    Log.e("TAG", "----------------------msgTC:" + apkResponse.getMessage());
                    // The points sent are removed only on a success response; those taken meanwhile,
                    // and all of them on failure, stay for the next upload.
                    if (apkResponse.isSuccess())
                        pointList.removeAll(sent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private AMapLocationClient client;

    private void getLocation() {
        // Privacy consent is recorded with the client library on every call, before the client is
        // built.
        AMapLocationClient.updatePrivacyAgree(mContext, true);
        AMapLocationClient.updatePrivacyShow(mContext, true, true);
        try {
            // A new client is built per call; the one before it is destroyed.
            if (client != null)
                client.onDestroy();
            client = new AMapLocationClient(mContext);
            AMapLocationClientOption option = new AMapLocationClientOption();
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            option.setGpsFirst(true);
            // Each startLocation yields one fix. Latest mode waits for a current fix rather than a
            // cached one, and the request times out after 20 seconds.
            option.setOnceLocation(true);
            option.setNeedAddress(true);
            option.setOnceLocationLatest(true);
            option.setMockEnable(false);
            option.setHttpTimeOut(20 * 1000);
            option.setLocationCacheEnable(false);
            client.setLocationOption(option);
            client.setLocationListener(location -> {
                // Stops the client after its one fix; it is only destroyed when the next
                // getLocation builds a replacement.
                if (client != null)
                    client.stopLocation();
                if (location == null)
                    return;
                Log.e("TAG", "----------------------getLocationTC:" + formatDate());
                double longitude = location.getLongitude();
                double latitude = location.getLatitude();
                // A zero longitude or latitude is treated as no fix, and the point is dropped.
                if (longitude == 0 || latitude == 0) {
                    Log.e("TAG", "-----------------longitudeTC:" + longitude + "----latitudeTC:" + latitude);
                    return;
                }
                // All numeric values are stored as strings, with the timestamp taken now, just
                // after the fix arrived.
                LocationPoint point = new LocationPoint(longitude + "", latitude + "", location.getSpeed() + "", location.getBearing() + "", location.getAccuracy() + "", formatDate(), node);
                pointList.add(point);
                if ("1".equals(node) || "2".equals(node)) {
                    node = "0";
                }
                // In dense mode points only accumulate here; they are not uploaded from the
                // listener.
                if (isMore)
                    return;
                saveDriverLocation();
            });
            client.startLocation();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cleanLocationData() {
        if (pointList != null) {
            // Points not yet uploaded are discarded.
            pointList.clear();
        }
    }

    private String formatDate() {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe, and
        // the listener and callers may run on different threads.
        SimpleDateFormat format = new SimpleDateFormat(FORMAT_DATE, Locale.CHINA);
        return format.format(new Date());
    }

    public void stopLocation() {
        // Only stops updates; the client stays until getLocation destroys it.
        if (client != null)
            client.stopLocation();
    }

    public void stopCollect() {
        // Cancels only the pending hourly recheck. The 30-second loop is cancelled separately by
        // stopLocationHandler.
        if (handler != null)
            handler.removeCallbacks(runnable);
    }

    public void stopLocationHandler() {
        if (locationHandler != null)
            locationHandler.removeCallbacks(locationRunnable);
    }
}
