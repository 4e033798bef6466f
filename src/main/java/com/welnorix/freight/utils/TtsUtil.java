/*
 * Holds one shared TextToSpeech engine set to Chinese and speaks text through it, replacing
 * anything still queued. The engine starts asynchronously, so speak only logs until onInit has
 * confirmed the language. shutdown releases the engine and clears the singleton, so the next
 * getInstance builds a new one.
 */
package com.welnorix.freight.utils;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

public class TtsUtil implements TextToSpeech.OnInitListener {
    private static final String TAG = "TtsUtil";
    private static TtsUtil mInstance;
    private TextToSpeech tts;
    private boolean initialized = false; // 标记 TTS 是否已初始化
    private boolean isSilent = true; // 控制播报音量

    private TtsUtil(Context context) {
        init(context);
    }

    public static TtsUtil getInstance(Context context) {
        if (mInstance == null) {
            synchronized (TtsUtil.class) {
                if (mInstance == null) {
                    mInstance = new TtsUtil(context);
                }
            }
        }
        return mInstance;
    }

    private void init(Context context) {
        // The application context keeps the engine from holding the caller's Activity; the engine
        // reports readiness through onInit on this object.
        tts = new TextToSpeech(context.getApplicationContext(), this);
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            int result = tts.setLanguage(Locale.CHINESE);
            // Missing language data or an unsupported language leaves initialized false, so every
            // later speak call is skipped.
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e(TAG, "语言不支持");
            } else {
                initialized = true; // 语言支持后，标记 TTS 已初始化
                Log.i(TAG, "初始化成功");
            }
        } else {
            Log.e(TAG, "初始化失败!");
        }
    }

    /**
     * 控制播报音量
     * @param isSilent true 表示播报音量 10，false 表示静音
     */
    public void isSilentBroadcast(boolean isSilent) {
        this.isSilent = isSilent;
    }

    /**
     * 关闭 TTS 并释放资源
     */
    public void shutdown() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
            initialized = false; // 标记 TTS 已关闭
            mInstance = null; // the next getInstance makes a new engine
            Log.i(TAG, "TTS shut down successfully");
        }
    }

    public void speak(String text) {
        Log.i(TAG, "initialized=" + initialized);
        if (initialized && tts != null) {
            // The field starts true, so by default volume 10 is sent; after
            // isSilentBroadcast(false) the volume is 0.0.
            float volume = isSilent ? 10 : 0.0f;
            Bundle params = new Bundle();
            params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);
            // QUEUE_FLUSH drops any utterance still playing or queued before this text is spoken.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, "fengchiUtteranceId");
        } else {
            Log.i(TAG, "TTS is not initialized yet");
        }
    }

}
