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
    private static BroadcastReceiver receiver;

    public static WebSocketManager init(WebSocketSetting setting) {
        sDefault = new WebSocketManager(setting);
        return sDefault;
    }

    public static WebSocketManager getDefault() {
        return sDefault;
    }

    /** On a connectivity change the default manager reconnects, if its setting asks for that. */
    public static synchronized void registerNetworkChangedReceiver(Context context) {
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                WebSocketManager manager = sDefault;
                if (manager != null && manager.getSetting().isReconnectWithNetworkChanged() && !manager.isConnect()) {
                    manager.reconnect(manager.getSetting());
                }
            }
        };
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static synchronized void unregisterNetworkChangedReceiver(Context context) {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
