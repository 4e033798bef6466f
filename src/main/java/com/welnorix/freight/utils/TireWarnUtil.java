/*
 * Posts an empty JSON body to the tiredVoice endpoint, sending the saved TOKEN as X-Access-Token.
 * The call is asynchronous and uses the shared client from Http.getInstance. The reply's data
 * field is parsed into a TiredVoiceBean. Only when its announcement switch is "1" is a task posted
 * to the main looper; that task sets silent mode from the second switch and speaks the message
 * through the TtsUtil singleton. Failed calls and replies that cannot be parsed are only logged.
 */
package com.welnorix.freight.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.welnorix.freight.entity.ApkResponse;
import com.welnorix.freight.entity.TiredVoiceBean;
import com.welnorix.freight.http.Http;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 疲劳驾驶提醒：向服务器取提醒内容，播报开关为 "1" 时用 TTS 播报。
 */
public class TireWarnUtil {

    public static void tiredVoiceWarn(Context context) {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        // The body is empty, so the token header is the only per-driver input sent; when no TOKEN
        // is saved, an empty string is sent in its place.
        RequestBody body = RequestBody.create(JSON, "");
        Request request = new Request.Builder()
                .addHeader("content-type", "application/json;charset:utf-8")
                .addHeader("X-Access-Token", SharedPreferencesUtil.getInstance().getString("TOKEN", ""))
                .url("https://api.freight.example/api-platform/api/driverOrder/tiredVoice")
                .post(body)
                .build();
        OkHttpClient client = Http.getInstance();
        Call call = client.newCall(request);
        // enqueue returns at once, and both callbacks run on an OkHttp worker thread rather than
        // the caller's thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("TAG", "fail:" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseResult = response.body().string();
                TiredVoiceBean bean;
                try {
                    JSONObject object = (JSONObject) JSONObject.parse(responseResult);
                    ApkResponse apkResponse = JSONObject.toJavaObject(object, ApkResponse.class);
                    // data is itself a JSON string, so it is parsed a second time into the bean; a
                    // bean that comes out null is caught by the check below.
                    bean = JSONObject.parseObject(apkResponse.getData(), TiredVoiceBean.class);
                    Log.e("TAG", "tiredVoice----" + apkResponse.getData());
                } catch (Exception e) {
                    e.printStackTrace(); // no answer (an empty body, a gateway's error page)
                    return;
                }
                // Example: a switch of "0", a missing switch or a null bean all return here
                // without speaking.
                if (bean == null || !"1".equals(bean.getAnnouncementsSwitch())) {
                    return;
                }
                // TTS 在主线程调用
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        TtsUtil tts = TtsUtil.getInstance(context);
                        // The silent flag is set before speak so that it applies to this message;
                        // any value other than "1" turns it off.
                        tts.isSilentBroadcast("1".equals(bean.getSilentBroadcastingSwitch()));
                        tts.speak(bean.getMessage());
                    }
                });
            }
        });
    }
}
