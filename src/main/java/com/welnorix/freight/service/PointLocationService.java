/*
 * Saves the driver's location on a repeating timer whose period, in minutes, arrives as the
 * "frequencTime" extra, and plays a tiredness voice warning on the 31st save and every 30th save
 * after that. onStartCommand parses the period and reposts runnable on a main-thread Handler.
 * runnable saves, counts and reposts itself, and onDestroy removes it and releases the wake lock
 * taken in onCreate.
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

import com.welnorix.freight.utils.SaveLocationUtil;
import com.welnorix.freight.utils.TireWarnUtil;

import java.util.regex.Pattern;

public class PointLocationService extends Service {

    private PowerManager.WakeLock wakeLock;
    /**
     * Minutes between saves; set by each start command and read again on every repost.
     */
    private int time;//休眠时间
    private static final int COUNT = 30;
    /**
     * Runs since the last warning; compared with COUNT before it is incremented.
     */
    private int interval = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("TAG", "PointLocationService---->onCreate被调用，启动前台service");
        try {
            acquireWakeLock();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acquired once, without a timeout, and held until onDestroy, so the CPU keeps running for the
     * timer while the screen is off.
     */
    private void acquireWakeLock() {
        if (null == wakeLock) {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "PointLocationService-wackLock");
            if (null != wakeLock) {
                wakeLock.acquire();
            }
        }
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        Log.e("TAG", "onStartCommand----");
        // The default return from super.onStartCommand is START_STICKY, so a restart after the
        // process is killed can bring a null intent; scheduling is skipped then.
        if (intent != null) {
            String frequencTime = intent.getStringExtra("frequencTime");
            startSaveLocation(frequencTime);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void startSaveLocation(String frequencTime) {
        // The extra is read as whole minutes; for "5" the delay is 5 * 60 * 1000L = 300 000 ms, so
        // the first save comes after one full period, not at once.
        time = Integer.parseInt(frequencTime);
        Log.e("TAG", "startSaveLocation----" + time);
        handler.removeCallbacks(runnable); // a start while running changes the period, it adds no loop
        handler.postDelayed(runnable, time * 60 * 1000L);
    }

    /**
     * True only if the whole string is digits, optionally one dot and more digits, then an
     * optional d or D; "12" and "12.5d" match, ".5" does not.
     */
    private boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("[0-9]+[.]{0,1}[0-9]*[dD]{0,1}");
        if (pattern.matcher(str).matches()) {
            return true;
        } else {
            return false;
        }
    }

    // 循环
    Handler handler = new Handler();
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // handler自带方法实现定时器
            Log.e("TAG", "interval=" + interval);
            SaveLocationUtil.getInstance(PointLocationService.this).saveDriverLocation();
            // interval starts at 0 and first equals 30 at the start of the 31st run, which warns
            // and resets it. The increment then makes it 1, so the next warning is on run 61. With
            // a 5-minute period that is 155 minutes after start, then every 150 minutes.
            if (interval == COUNT) {
                TireWarnUtil.tiredVoiceWarn(PointLocationService.this);
                interval = 0;
            }
            interval++;
            // Reposting from inside run keeps a single pending callback, which the removeCallbacks
            // calls in startSaveLocation and onDestroy remove.
            handler.postDelayed(this, time * 60 * 1000L);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("TAG", "onDestroy");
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
