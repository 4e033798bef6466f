/*
 * Stand-in for the com.zhangke.websocket Android client library, which no repository this build
 * uses serves. Only what ForegroundService calls; the connection itself is okhttp3's WebSocket.
 */
package com.zhangke.websocket;

import android.os.Handler;
import android.os.Looper;

import com.zhangke.websocket.response.ErrorResponse;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * One websocket connection and its listeners. The JVM property freight.server (e.g.
 * http://127.0.0.1:18080), when set, replaces the URL's scheme, host and port (ws for http, wss for
 * https); path and query are kept.
 */
public class WebSocketManager {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private final Set<SimpleListener> listeners = new CopyOnWriteArraySet<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile WebSocketSetting setting;
    private volatile WebSocket webSocket;
    private volatile boolean connected;
    private volatile boolean destroyed;

    WebSocketManager(WebSocketSetting setting) {
        this.setting = setting;
    }

    WebSocketSetting getSetting() {
        return setting;
    }

    public void addListener(SimpleListener listener) {
        listeners.add(listener);
    }

    public void removeListener(SimpleListener listener) {
        listeners.remove(listener);
    }

    /** Connects unless already connected or connecting. */
    public synchronized void start() {
        if (webSocket == null && !destroyed) {
            connect();
        }
    }

    /** Drops any current connection and connects again with the given setting. */
    public synchronized void reconnect(WebSocketSetting setting) {
        if (destroyed) {
            return;
        }
        this.setting = setting;
        if (webSocket != null) {
            webSocket.cancel();
        }
        connected = false;
        connect();
    }

    public boolean isConnect() {
        return connected;
    }

    public synchronized void disConnect() {
        WebSocket ws = webSocket;
        webSocket = null;
        if (ws == null) {
            return;
        }
        ws.close(1000, null);
        if (connected) {
            connected = false;
            dispatch(l -> l.onDisconnect());
        }
    }

    /** Disconnects for good: later start and reconnect calls do nothing. */
    public synchronized void destroy() {
        destroyed = true;
        disConnect();
        listeners.clear();
    }

    public void send(String text) {
        WebSocket ws = webSocket;
        if (ws == null || !connected || !ws.send(text)) {
            ErrorResponse error = new ErrorResponse("not connected, not sent: " + text);
            dispatch(l -> l.onSendDataError(error));
        }
    }

    private void connect() {
        Request request = new Request.Builder().url(setting.getConnectUrl()).build();
        String server = System.getProperty("freight.server", "");
        if (!server.isEmpty()) {
            HttpUrl base = HttpUrl.get(server);
            request = request.newBuilder().url(request.url().newBuilder()
                    .scheme(base.scheme()).host(base.host()).port(base.port()).build()).build();
        }
        OkHttpClient client = CLIENT.newBuilder()
                .connectTimeout(setting.getConnectTimeout(), TimeUnit.MILLISECONDS)
                .pingInterval(setting.getConnectionLostTimeout(), TimeUnit.SECONDS)
                .build();
        webSocket = client.newWebSocket(request, new Listener());
    }

    /** To the listeners: on okhttp's thread if processDataOnBackground, else on the main thread. */
    private void dispatch(Consumer<SimpleListener> call) {
        Runnable run = () -> {
            for (SimpleListener l : listeners) {
                call.accept(l);
            }
        };
        if (setting.isProcessDataOnBackground()) {
            run.run();
        } else {
            mainHandler.post(run);
        }
    }

    /** Ignores callbacks of sockets that were replaced or closed. */
    private class Listener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket ws, Response response) {
            // connect() runs under the lock, so this waits until webSocket holds ws.
            synchronized (WebSocketManager.this) {
                if (ws != webSocket) return;
                connected = true;
            }
            dispatch(l -> l.onConnected());
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            if (ws != webSocket) return;
            dispatch(l -> l.onMessage(text, null));
        }

        @Override
        public void onMessage(WebSocket ws, ByteString bytes) {
            if (ws != webSocket) return;
            dispatch(l -> l.onMessage(bytes.asByteBuffer(), null));
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            ws.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket ws, int code, String reason) {
            synchronized (WebSocketManager.this) {
                if (ws != webSocket) return;
                webSocket = null;
                connected = false;
            }
            dispatch(l -> l.onDisconnect());
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            boolean wasConnected;
            synchronized (WebSocketManager.this) {
                if (ws != webSocket) return;
                webSocket = null;
                wasConnected = connected;
                connected = false;
            }
            dispatch(l -> {
                if (wasConnected) {
                    l.onDisconnect();
                } else {
                    l.onConnectFailed(t);
                }
            });
        }
    }
}
