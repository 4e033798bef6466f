/*
 * Tracks whether the driver still has work to collect. While that holds, it samples the device
 * location every 30 seconds into a shared queue, which saveDriverLocation uploads. collectCheck
 * asks the server for a yes/no answer. The first yes starts an hourly re-check, the 30-second
 * sampling loop and PointLocationService. A later no stops both loops, takes one last fix and
 * uploads the queue at once. pointList is shared between location callbacks and OkHttp callback
 * threads, so it is a synchronized list and the two flags are volatile.
 */
package com.welnorix.freight.utils;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.welnorix.freight.entity.ApkResponse;
import com.welnorix.freight.entity.LocationPoint;
import com.welnorix.freight.http.Http;
import com.welnorix.freight.service.PointLocationService;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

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
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SaveLocationUtil {
    /**
     * Single shared instance, created lazily by getInstance with double-checked locking; volatile
     * keeps another thread from seeing a half-built object.
     */
    private volatile static SaveLocationUtil mInstance;
    private final Context mContext;
    private String  token ;

    /**
     * True until a positive check starts collection. A negative check and stopCollect set it back
     * to true, so only the first positive answer of each collection run schedules the loops and
     * the service.
     */
    private volatile boolean isFirst = true;
    /**
     * Last answer of the server check. While it is true, new points are only queued; while it is
     * false, each new point triggers an upload at once.
     */
    private volatile boolean isMore;
    private AMapLocationClient mLocationClient;
    public final static String FORMAT_DATE = "yyyy-MM-dd HH:mm:ss";
    /**
     * Passed to the service as its frequencTime extra and reused by the hourly re-check; it stays
     * "1" until collectCheck is called.
     */
    private String intervalTime = "1";
    /**
     * Queue of unsent points: the location callbacks append to it, saveDriverLocation copies it
     * and removes what was sent, and cleanLocationData empties it.
     */
    List<LocationPoint> pointList = Collections.synchronizedList(new ArrayList<>());


    /**
     * The context passed on the first call is the only one used; arguments to later calls are
     * ignored.
     */
    public static SaveLocationUtil getInstance(Context context){
        if(mInstance == null){
            synchronized (SaveLocationUtil.class){
                if(mInstance == null){
                    mInstance = new SaveLocationUtil(context);
                }
            }
        }
        return mInstance;
    }

    private SaveLocationUtil(Context context){
        // Only the application context is kept, so the singleton holds no Activity.
        this.mContext = context.getApplicationContext();
        token =  SharedPreferencesUtil.getInstance().getString("TOKEN", "");
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object. The first
     * getInstance call must therefore come from a thread with a Looper, and the hourly runnable
     * runs on that thread.
     */
    Handler handler = new Handler();
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            Log.e("TAG","collectCheck----");
            // Re-checks with the last interval, then re-posts itself 1000*60*60 = 3,600,000 ms
            // later, giving one check per hour until stopCollect removes it.
            collectCheck(intervalTime);
            handler.postDelayed(this, 1000*60*60); //  一个小时
        }
    };

    //  收车检测
    public void collectCheck(String intervalTime) {
        // The interval is stored first, so the hourly re-check and the service started later both
        // use the latest value.
        this.intervalTime = intervalTime;
        // The token is re-read on every check, so a login made after the singleton was built is
        // picked up here.
        token = SharedPreferencesUtil.getInstance().getString("TOKEN", "");
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        // The POST carries an empty body, so the only caller data sent is the X-Access-Token
        // header.
        String json = "";
        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder()
                .addHeader("content-type", "application/json;charset:utf-8")
                .addHeader("X-Access-Token", token)
                .url("https://api.freight.example/api-platform/api/driverOrder/collectCheck")
                .post(body)
                .build();
        OkHttpClient client = Http.getInstance();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("TAG", "fail:" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Runs on an OkHttp worker thread, not the main thread; the body can be read only
                // once, here.
                String responseResult = response.body().string();
                ApkResponse  apkResponse;
                try {
                    JSONObject object = (JSONObject) JSONObject.parse(responseResult);
                    apkResponse = JSONObject.toJavaObject(object,ApkResponse.class);
                    if (!apkResponse.isSuccess()) {
                        return; // a failed check (an expired token, a server fault) says nothing of the waybill
                    }
                } catch (Exception e) {
                    e.printStackTrace(); // no answer (an empty body, a gateway's error page)
                    return;
                }
                String data = apkResponse.getData();
                // parseBoolean yields true only for "true" in any letter case. Null or any other
                // text counts as false and takes the stop branch below.
                isMore =  Boolean.parseBoolean(data);
                Log.e("TAG","collectCheck----"+isMore);
                // Example: answers true, true, false. The first true starts everything; the second
                // is ignored because isFirst is already false; the false stops all and uploads the
                // queue.
                if (isMore){
                    if (isFirst){
                        isFirst = false;
                        // Clearing collect_close lets the next negative answer run the stop
                        // sequence again.
                        SharedPreferencesUtil.getInstance().putBoolean("collect_close",false);
                        handler.postDelayed(runnable, 1000*60*60);
                        locationHandler.postDelayed(locationRunnable, 30000); // 半分钟获取一次位置点
                        // This callback runs on a worker thread without a Looper, so the 5-second
                        // delayed Handler is created inside a main-looper post and the delay runs
                        // on the main thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        startService();
                                    }
                                },5000);

                            }
                        });

                    }
                }else {
                    // The stored flag makes the stop sequence run once per collection run, even
                    // across repeated negative answers or after the process restarts.
                    boolean collect_close = SharedPreferencesUtil.getInstance().getBoolean("collect_close",false);
                    if (!collect_close){
                        SharedPreferencesUtil.getInstance().putBoolean("collect_close",true);
                        isFirst = true;
                        // The loops stop before the last getLocation, and isMore is already false,
                        // so that final fix is queued and uploaded immediately.
                        stopLocationHandler();
                        stopLocation();
                        stopCollect();
                        getLocation();
                    }
                }
            }
        });
    }

    private void startService(){
        // Starts PointLocationService with the current interval as the string extra
        // "frequencTime".
        Intent intent = new Intent(mContext, PointLocationService.class);
        intent.setAction("com.cns.freight.myservice");
        intent.putExtra("frequencTime", intervalTime);
        mContext.startService(intent);
    }

    public void saveDriverLocation() {
        // An empty queue sends nothing and makes no request.
        if (pointList.size() == 0){
            Log.e("TAG","----------------------saveDriverLocation size:"+pointList.size());
            return;
        }
        // A snapshot is sent, so points added while the request is in flight are not part of this
        // upload.
        List<LocationPoint> sent = new ArrayList<>(pointList);
        String json = JSONObject.toJSONString(sent);
        Log.e("TAG","----------------------saveDriverLocation:"+json);
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder()
                .addHeader("content-type", "application/json;charset:utf-8")
                .addHeader("X-Access-Token", token)
                .url("https://api.freight.example/api-platform/api/driverOrder/saveTrajectory")
                .post(body)
                .build();
        OkHttpClient client = Http.getInstance();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("TAG", "fail:" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String responseResult = response.body().string();
                    JSONObject object = (JSONObject) JSONObject.parse(responseResult);
                    ApkResponse apkResponse = JSONObject.toJavaObject(object, ApkResponse.class);
                    Log.e("TAG", "----------------------response:" + apkResponse.isSuccess());
                    Log.e("TAG", "----------------------msg:" + apkResponse.getMessage());
                    if (apkResponse.isSuccess()){
                        // On success, removeAll drops the elements equal to those sent. On a
                        // failure or an unsuccessful answer the queue keeps them for the next
                        // call.
                        pointList.removeAll(sent);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }


    //获取位置信息
    private void getGoogleLocation() {
        // Asks the fused provider for its cached last fix, not a new one; a null result, when no
        // fix is cached, adds nothing.
        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(mContext);
        fusedLocationProviderClient.getLastLocation()
                .addOnCompleteListener(new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(Task<Location> task) {
                        try {
                            Location location = task.getResult();
                            if (location != null) {
                                Log.e("TAG","----------------------getLocation:"+formatDate());
                                double longitude = location.getLongitude();
                                double latitude = location.getLatitude();
                                // A coordinate of exactly 0 on either axis is treated as no fix
                                // and dropped.
                                if (longitude == 0 || latitude == 0){
                                    Log.e("TAG","-----------------longitude:"+longitude+"----latitude:"+latitude);
                                    return;
                                }
                                LocationPoint point = new LocationPoint(
                                        "" + longitude,
                                        "" + latitude,
                                        "" + location.getSpeed(),
                                        "" + location.getBearing(),
                                        "" + location.getAccuracy(),
                                        formatDate());
                                pointList.add(point);

                                // Same queue-or-upload rule as the listener in getLocation.
                                if (isMore){
                                    return;
                                }
                                saveDriverLocation();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * 获取位置信息
     */
    private void getLocation() {
        // The privacy consent flags are set before the client is constructed below.
        AMapLocationClient.updatePrivacyAgree(mContext, true);
        AMapLocationClient.updatePrivacyShow(mContext, true, true);
        try {
            if (mLocationClient != null) {
                // Destroys any earlier client, so each call (one every 30 seconds while
                // collecting) works with a single fresh client.
                mLocationClient.onDestroy();
            }
            mLocationClient = new AMapLocationClient(mContext);
            AMapLocationClientOption option = new AMapLocationClientOption();
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy); //  高精度模式
            option.setGpsFirst(true);
            // One-shot request: the client returns a single fix, and the listener below also stops
            // it explicitly.
            option.setOnceLocation(true); // 单次定位
            option.setNeedAddress(true);  //  是否返回地址信息
            option.setOnceLocationLatest(true);
            option.setMockEnable(false); //是否允许模拟位置
            option.setHttpTimeOut(20000);//设置网络请求超时时间
            //设置定位缓存机制
            option.setLocationCacheEnable(false);
            mLocationClient.setLocationOption(option);
            mLocationClient.setLocationListener(aMapLocation -> {
                // Stopping first means the one-shot client is stopped even when the fix is
                // rejected below.
                if (null != mLocationClient) {
                    mLocationClient.stopLocation();
                }
                if (aMapLocation == null) {
                    return;
                }
                Log.e("TAG","----------------------getLocation:"+formatDate());
                double longitude = aMapLocation.getLongitude();
                double latitude = aMapLocation.getLatitude();
                // Same zero-coordinate rejection as in getGoogleLocation.
                if (longitude == 0 || latitude == 0){
                    Log.e("TAG","-----------------longitude:"+longitude+"----latitude:"+latitude);
                    return;
                }
                LocationPoint point = new LocationPoint(
                        "" + longitude,
                        "" + latitude,
                        "" + aMapLocation.getSpeed(),
                        "" + aMapLocation.getBearing(),
                        "" + aMapLocation.getAccuracy(),
                        formatDate());
                pointList.add(point);

                // While collecting, points only pile up in pointList. After a negative check, the
                // final point goes straight to saveDriverLocation.
                if (isMore){
                    return;
                }
                saveDriverLocation();
            });
            mLocationClient.startLocation();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //  清除数据
    public void cleanLocationData(){
        // Drops unsent points without uploading them.
        if (pointList != null){
            pointList.clear();
        }
    }

    private String formatDate() {
        // A new formatter per call means no SimpleDateFormat is shared across the location and
        // network threads; hours are in 24-hour form.
        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_DATE, Locale.CHINA);
        return sdf.format(new Date());
    }

    public void stopLocation(){
        // Stops only the current one-shot client; stopLocationHandler stops the 30-second loop
        // that creates new ones.
        if (mLocationClient != null){
            mLocationClient.stopLocation();
        }
    }

    public void stopCollect(){
        // Resetting isFirst lets the next positive check restart collection.
        isFirst = true;
        if (handler != null){
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * Also bound to the Looper of the constructing thread, so getLocation runs on that thread
     * every 30 seconds.
     */
    Handler locationHandler = new Handler();
    Runnable locationRunnable = new Runnable() {
        @Override
        public void run() {
            // collectCheck schedules the first run 30 s after a positive answer; each run takes
            // one fix and re-posts itself 30,000 ms later until stopLocationHandler removes it.
            getLocation();  // 每30秒获取一次位置信息
            locationHandler.postDelayed(this, 30000);
        }
    };

    public void stopLocationHandler(){
        if (locationHandler != null){
            locationHandler.removeCallbacks(locationRunnable);
        }
    }
}
