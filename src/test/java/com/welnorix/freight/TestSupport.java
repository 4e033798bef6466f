package com.welnorix.freight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.welnorix.freight.webview.X5WebView;

import org.robolectric.shadows.ShadowWebView;

/** Shared steps of the tests: waiting for work off the main thread and reading what the page was sent. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Lets real time pass for background threads (okhttp), then runs what they posted to the main looper. */
    public static void idle(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system WebView that X5WebView falls back to on the JVM. */
    public static ShadowWebView webView(Activity activity) {
        X5WebView x5 = activity.findViewById(R.id.webView);
        return shadowOf((android.webkit.WebView) x5.getView());
    }

    public static String loadedUrl(Activity activity) {
        return webView(activity).getLastLoadedUrl();
    }
}
