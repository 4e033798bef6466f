/*
 * Runs the same timed loop as PointLocationService but saves through SaveLocationTCUtil. Each
 * start command sets the period in minutes from "frequencTime" and reschedules runnable on a
 * main-thread Handler. Each run saves the location and counts toward a tiredness warning.
 * onDestroy cancels the loop and releases the wake lock taken in onCreate.
 */
package com.welnorix.freight.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.Nullable;

import com.welnorix.freight.utils.SaveLocationTCUtil;
import com.welnorix.freight.utils.TireWarnUtil;

public class PointLocationTCService extends Service {

    private PowerManager.WakeLock wakeLock;
    /**
     * Minutes between saves; each repost reads the latest value, so a new start command also
     * changes the period of the loop.
     */
    private int time;
    private static final int COUNT = 30;
    private int interval = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("TAG", "PointLocationTCService---->onCreate被调用，启动前台service");
        try {
            acquireWakeLock();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One partial wake lock per service instance, taken without a timeout and released only in
     * onDestroy.
     */
    private void acquireWakeLock() {
        if (null == wakeLock) {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "PointLocationTCService-wackLock");
            if (null != wakeLock) {
                wakeLock.acquire();
            }
        }
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        Log.e("TAG", "onStartCommandTC----");
        // A null intent, possible when the system restarts this sticky service, leaves the loop
        // unscheduled.
        if (intent != null) {
            String frequencTime = intent.getStringExtra("frequencTime");
            startSaveLocation(frequencTime);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void startSaveLocation(String frequencTime) {
        // For "10" the first save comes 10 * 60 * 1000L = 600 000 ms after the command; a missing
        // or non-numeric extra makes parseInt throw NumberFormatException.
        time = Integer.parseInt(frequencTime);
        Log.e("TAG", "startSaveLocationTC----" + time);
        handler.removeCallbacks(runnable); // a start while running changes the period, it adds no loop
        handler.postDelayed(runnable, time * 60 * 1000L);
    }

    // 循环
    Handler handler = new Handler();
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // handler自带方法实现定时器
            Log.e("TAG", "interval=" + interval);
            SaveLocationTCUtil.getInstance(PointLocationTCService.this).saveDriverLocation();
            // The warning fires on the 31st run, when interval first equals COUNT. It then fires
            // every 30 runs, because the reset to 0 is followed by the increment to 1.
            if (interval == COUNT) {
                TireWarnUtil.tiredVoiceWarn(PointLocationTCService.this);
                interval = 0;
            }
            interval++;
            // The delay is computed from time on each run, so 10 minutes gives 600 000 ms.
            handler.postDelayed(this, time * 60 * 1000L);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("TAG", "onDestroyTC");
        // Removing the pending callback ends the loop; otherwise runnable would keep reposting
        // itself on the main looper after the service is gone.
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
