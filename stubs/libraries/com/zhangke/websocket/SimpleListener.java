/*
 * Stand-in for the com.zhangke.websocket Android client library, which no repository this build
 * uses serves. Only what ForegroundService calls; the connection itself is okhttp3's WebSocket.
 */
package com.zhangke.websocket;

import com.zhangke.websocket.response.ErrorResponse;

import java.nio.ByteBuffer;

/** Connection callbacks; override the ones needed. */
public abstract class SimpleListener {
    public void onConnected() {
    }

    public void onConnectFailed(Throwable e) {
    }

    public void onDisconnect() {
    }

    public <T> void onMessage(String message, T data) {
    }

    public <T> void onMessage(ByteBuffer bytes, T data) {
    }

    public void onSendDataError(ErrorResponse errorResponse) {
    }
}
