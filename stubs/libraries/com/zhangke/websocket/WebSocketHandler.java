/*
 * Stand-in for the com.zhangke.websocket Android client library, which no repository this build
 * uses serves. Only what ForegroundService calls; the connection itself is okhttp3's WebSocket.
 */
package com.zhangke.websocket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/** Holds the default manager. */
public class WebSocketHandler {
    private static volatile WebSocketManager sDefault;
    private static boolean receiverRegistered;

    public static WebSocketManager init(WebSocketSetting setting) {
        sDefault = new WebSocketManager(setting);
        return sDefault;
    }

    public static WebSocketManager getDefault() {
        return sDefault;
    }

    /** On a connectivity change the default manager reconnects, if its setting asks for that. */
    public static synchronized void registerNetworkChangedReceiver(Context context) {
        if (receiverRegistered) {
            return;
        }
        receiverRegistered = true;
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                WebSocketManager manager = sDefault;
                if (manager != null && manager.getSetting().isReconnectWithNetworkChanged() && !manager.isConnect()) {
                    manager.reconnect(manager.getSetting());
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
