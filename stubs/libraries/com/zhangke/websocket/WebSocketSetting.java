/*
 * Stand-in for the com.zhangke.websocket Android client library, which no repository this build
 * uses serves. Only what ForegroundService calls; the connection itself is okhttp3's WebSocket.
 */
package com.zhangke.websocket;

/** Connection settings. Timeouts: connect in ms, connection-lost (ping interval) in s, 0 = off. */
public class WebSocketSetting {
    private String connectUrl;
    private int connectTimeout;
    private int connectionLostTimeout;
    private int reconnectFrequency;
    private boolean processDataOnBackground;
    private boolean reconnectWithNetworkChanged;

    public String getConnectUrl() {
        return connectUrl;
    }

    public void setConnectUrl(String connectUrl) {
        this.connectUrl = connectUrl;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getConnectionLostTimeout() {
        return connectionLostTimeout;
    }

    public void setConnectionLostTimeout(int connectionLostTimeout) {
        this.connectionLostTimeout = connectionLostTimeout;
    }

    /** Kept only: this stand-in does not retry by itself; callers reconnect. */
    public void setReconnectFrequency(int reconnectFrequency) {
        this.reconnectFrequency = reconnectFrequency;
    }

    public boolean isProcessDataOnBackground() {
        return processDataOnBackground;
    }

    public void setProcessDataOnBackground(boolean processDataOnBackground) {
        this.processDataOnBackground = processDataOnBackground;
    }

    public boolean isReconnectWithNetworkChanged() {
        return reconnectWithNetworkChanged;
    }

    public void setReconnectWithNetworkChanged(boolean reconnectWithNetworkChanged) {
        this.reconnectWithNetworkChanged = reconnectWithNetworkChanged;
    }
}
