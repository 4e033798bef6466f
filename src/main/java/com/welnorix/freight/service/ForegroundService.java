/*
 * Keeps a foreground service alive that holds a partial wake lock, keeps a websocket connection
 * open for the stored user id, and reads incoming text messages aloud through TtsUtil. onCreate
 * shows the notification, takes the wake lock, builds the URL and calls startWebSocket, which
 * creates or reuses the manager and settings and then restarts the heartbeat. HeartbeatTask runs
 * on its own Timer thread every ten seconds and either starts the socket, reconnects it or sends
 * "ping". The manager and webSocketSetting fields are shared between that thread and the main
 * thread. onDestroy stops it all through stopWebSocket and releases the wake lock.
 */
package com.welnorix.freight.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.welnorix.freight.R;
import com.welnorix.freight.activity.MainActivity;
import com.welnorix.freight.utils.SharedPreferencesUtil;
import com.welnorix.freight.utils.TtsUtil;
import com.zhangke.websocket.SimpleListener;
import com.zhangke.websocket.WebSocketHandler;
import com.zhangke.websocket.WebSocketManager;
import com.zhangke.websocket.WebSocketSetting;
import com.zhangke.websocket.response.ErrorResponse;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

public class ForegroundService extends Service {

    private static final String TAG = "ForegroundService";
    /**
     * Null until startWebSocket first runs; the heartbeat treats null as the cue to start the
     * socket from scratch.
     */
    private WebSocketManager manager;
    private WebSocketSetting webSocketSetting;
    private static final long HEARTBEAT_INTERVAL = 10 * 1000;
    private HeartbeatTask heartbeatTask;
    private PowerManager.WakeLock wakeLock;
    /**
     * Set in onCreate before startWebSocket reads it.
     */
    private String websocketUrl = "";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "ForegroundService---->onCreate被调用，启动前台service");
        // Called before any other setup so the service is in the foreground at once; the
        // notification uses id 1.
        startForeground(1, createForegroundNotification());//context继承自Service
        // A failure to get the wake lock is only logged, so the socket still starts without it.
        try {
            acquireWakeLock();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The user id comes from shared preferences and is appended as the id query parameter; if
        // no user_id is stored the parameter is left blank.
        websocketUrl = "wss://freight.example/vapi/websocket?id="+ SharedPreferencesUtil.getInstance().getString("user_id", "");
        Log.i(TAG, "websocket url: "+websocketUrl);
        startWebSocket();
    }

    /**
     * The null check makes later calls do nothing, so the lock is created and acquired once. It is
     * acquired without a timeout, so it stays held until onDestroy releases it, keeping the CPU
     * running while the screen is off.
     */
    private void acquireWakeLock() {
        if (null == wakeLock) {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "ForegroundService-wackLock");
            if (null != wakeLock) {
                wakeLock.acquire();
            }
        }
    }

    /**
     * Builds the notification that startForeground shows; tapping it opens MainActivity. On
     * Android O and later a channel must exist before posting, so one is created here; creating a
     * channel with an existing id does not add a second one.
     */
    private Notification createForegroundNotification() {
        // 定义Intent
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = null;
        // 定义PendingIntent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "FengchiForegroundService";
            String channelName = "FengchiService";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);

            // 定义 PendingIntent
            pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
            // 定义 Notification

            return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle("丰驰")
                .setContentText("点击返回丰驰司机APP")
                .setSmallIcon(R.mipmap.ic_launcher_foreground)
                .setContentIntent(pendingIntent)
                .setTicker("丰驰")
                .build();
        } else {
            // Below O there are no channels, so NotificationCompat ignores the channel id passed
            // to the builder.
            pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

            return new NotificationCompat.Builder(this, "FengchiForegroundService")
                .setContentTitle("丰驰")
                .setContentText("点击返回丰驰司机APP")
                .setSmallIcon(R.mipmap.ic_launcher_foreground)
                .setContentIntent(pendingIntent)
                .setTicker("丰驰")
                .build();
        }
    }

    /**
     * On the first call the settings are null, so they are built, which also registers the network
     * receiver, and the manager is created and started. Later calls reuse the settings with a
     * fresh URL and reconnect. Either way the heartbeat is restarted afterwards, which cancels any
     * earlier timer.
     */
    private void startWebSocket() {
        Log.d("WebSocketManager", "startWebSocket: "+this.manager);
        if (null == webSocketSetting) {
            webSocketSetting = onWebSocketSetting();
            manager = WebSocketHandler.init(webSocketSetting);
            manager.addListener(simpleListener);
            manager.start();
        } else {
            // The URL is reapplied so the current websocketUrl is used for the reconnect.
            webSocketSetting.setConnectUrl(this.websocketUrl);
            if (null == manager) {
                manager = WebSocketHandler.init(webSocketSetting);
            }
            manager.addListener(simpleListener);
            manager.reconnect(webSocketSetting);
        }
        // Runs last, so the heartbeat's first tick, which fires immediately, sees the manager just
        // set up.
        startHeartbeat();
    }

    /**
     * Undoes startWebSocket: it detaches the listener, closes an open connection, destroys the
     * manager, unregisters the network receiver that onWebSocketSetting registered, and stops the
     * heartbeat timer last.
     */
    private void stopWebSocket() {
        if (null != simpleListener) {
            WebSocketHandler.getDefault().removeListener(simpleListener);
        }
        if (null != manager && manager.isConnect()) {
            manager.disConnect();
        }
        if (null != manager) {
            manager.destroy(); // nothing, the network receiver included, reconnects it after the service ends
        }
        WebSocketHandler.unregisterNetworkChangedReceiver(this.getApplicationContext());
        stopHeartbeat();
    }

    /**
     * Registers the library's network-change receiver as a side effect, so it is paired with the
     * unregister in stopWebSocket.
     */
    private WebSocketSetting onWebSocketSetting(){
        WebSocketHandler.registerNetworkChangedReceiver(this.getApplicationContext());
        WebSocketSetting webSocketSetting = new WebSocketSetting();
        webSocketSetting.setConnectUrl(websocketUrl);
        // A connection attempt gives up after 10 000 ms.
        webSocketSetting.setConnectTimeout(10 * 1000);
        webSocketSetting.setConnectionLostTimeout(0);
        webSocketSetting.setReconnectFrequency(100);
        webSocketSetting.setProcessDataOnBackground(true);
        // Together with the registered receiver, this lets the library reconnect on its own when
        // connectivity changes, alongside the heartbeat's reconnects.
        webSocketSetting.setReconnectWithNetworkChanged(true);
        return webSocketSetting;
    }

    /**
     * One listener instance, shared by every start and reconnect path; all callbacks only log,
     * except text messages.
     */
    private SimpleListener simpleListener = new SimpleListener() {
        @Override
        public void onConnected() {
            super.onConnected();
            Log.i("WebSocketManager", "onConnected: ");
        }

        @Override
        public void onConnectFailed(Throwable e) {
            super.onConnectFailed(e);
            Log.i("WebSocketManager", "onConnectFailed: ");
            e.printStackTrace();
        }

        @Override
        public void onDisconnect() {
            super.onDisconnect();
            Log.i("WebSocketManager", "onDisconnect: ");
        }

        @Override
        public <T> void onMessage(String message, T data) {
            super.onMessage(message, data);
            Log.i("WebSocketManager", "String  onMessage: "+message);
            // Text that is exactly "pong" is dropped so it is not spoken; any other text is read
            // aloud unchanged.
            if("pong".equals(message)) return;
            TtsUtil.getInstance(ForegroundService.this).speak(message);
        }

        @Override
        public <T> void onMessage(ByteBuffer bytes, T data) {
            super.onMessage(bytes, data);
            Log.i("WebSocketManager", "ByteBuffer  onMessage: ");
        }

        @Override
        public void onSendDataError(ErrorResponse errorResponse) {
            super.onSendDataError(errorResponse);
            Log.i("WebSocketManager", "onSendDataError: " + errorResponse.getDescription());
        }
    };

    /**
     * Owns its own Timer. Scheduling with 10 000 ms runs the first tick at once and then one every
     * 10 s on the Timer's background thread, so the third tick comes about 20 s after scheduling.
     */
    private class HeartbeatTask extends TimerTask {

        private Timer timer;

        /**
         * A TimerTask can be scheduled only once, which is why startHeartbeat makes a new
         * HeartbeatTask each time instead of rescheduling the old one.
         */
        public void schedule(long interval){
            timer = new Timer();
            timer.schedule(this, 0, interval);
        }

        @Override
        public void run() {
            try {
                // Each tick has three outcomes. With no manager, startWebSocket runs, which
                // replaces this task with a new one. A manager that is not connected is
                // reconnected with the shared settings. A connected one gets a "ping" text frame.
                if(manager!=null){
                    if(!manager.isConnect()){
                        Log.d("HeartbeatTask","心跳，重新连接socket服务 ");
                        manager.reconnect(webSocketSetting);
                    }
                    else{
                        Log.d("HeartbeatTask","心跳，发送心跳包 ");
                        manager.send("ping");
                    }
                }else{
                    Log.d("HeartbeatTask","心跳，启动socket服务 ");
                    startWebSocket();
                }
            } catch (Exception e) {
                Log.e("HeartbeatTask", "run: "+e.getMessage());
                throw new RuntimeException(e);
            }
        }

        @Override
        public boolean cancel() {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            return false;
        }
    }
    /**
     * Cancels the previous task's Timer first, so only the newest heartbeat keeps ticking even
     * when startWebSocket is called again.
     */
    private void startHeartbeat() {
        Log.i("WebSocketManager", "启动心跳定时器");
        if(heartbeatTask!=null){
            heartbeatTask.cancel();
        }
        heartbeatTask = new HeartbeatTask();
        heartbeatTask.schedule(HEARTBEAT_INTERVAL);
    }

    private void stopHeartbeat() {
        if (heartbeatTask != null) {
            Log.i("WebSocketManager", "取消心跳定时器");
            heartbeatTask.cancel();
            heartbeatTask = null;
        }
    }


    /**
     * If any step in this block throws, the steps after it are skipped and the exception is only
     * printed.
     */
    @Override
    public void onDestroy() {
        try {
            // Handler() binds to the current thread's looper, and onDestroy runs on the main
            // thread, so stopForeground(true) runs there 2000 ms later and also removes the
            // notification.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopForeground(true);
                }
            }, 2000);
            TtsUtil.getInstance(this).shutdown();
            stopWebSocket();
            if (wakeLock != null) {
                wakeLock.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used only as a started service: returning null refuses binding.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
