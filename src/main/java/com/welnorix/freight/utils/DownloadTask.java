/*
 * Each execute call downloads one URL on a new thread through the shared Http client. The body is
 * written to the path plus ".tmp" and renamed on success. The callback carries no result and runs
 * after every attempt, so success can only be told by checking the target file.
 */
package com.welnorix.freight.utils;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.welnorix.freight.http.Http;
import com.welnorix.freight.listeners.OnCallbackListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;

/**
 * 在子线程把地址下载到目标路径，结束后（无论成败）在主线程回调。
 * 先写临时文件再改名，所以目标文件存在即表示下载完整。
 */
public class DownloadTask {
    private static final String TAG = "DownloadTask";
    private final Handler mHandler;
    private final String mPath;
    private OnCallbackListener mListener;

    public DownloadTask(Context context, String path) {
        // Bound to the main looper, so the callback runs on the UI thread whichever thread called
        // execute.
        mHandler = new Handler(context.getMainLooper());
        mPath = path;
    }

    public void setCallbackListener(OnCallbackListener listener) {
        mListener = listener;
    }

    /**
     * Each call starts its own thread, so two calls on one task share mPath and the same .tmp
     * file.
     */
    public void execute(String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(url);
                // Posted after failure as well; mListener is read when the post runs, so a
                // listener set after execute is still called.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.onCallback();
                        }
                    }
                });
            }
        }).start();
    }

    private void download(String url) {
        File tmp = new File(mPath + ".tmp");
        try (Response response = Http.getInstance().newCall(new Request.Builder().url(url).build()).execute()) {
            // A non-2xx reply is logged and returns before the temp file is created.
            if (!response.isSuccessful()) {
                Log.e(TAG, "download failed: " + response.code() + " " + url);
                return;
            }
            try (InputStream in = response.body().byteStream();
                 OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
            // Runs only after both streams have closed, so the renamed file holds the full body.
            tmp.renameTo(new File(mPath));
        } catch (Exception e) {
            Log.e(TAG, "download failed: " + url, e);
            // Removes a partly written temp file; the target path is not touched, so an earlier
            // complete file stays in place.
            tmp.delete();
        }
    }
}
