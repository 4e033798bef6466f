package com.welnorix.freight;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.welnorix.freight.webview.X5WebView;

import org.robolectric.RuntimeEnvironment;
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

    /** Grants the location permissions and turns location and GPS on, as a driver's phone has them. */
    public static LocationManager grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return lm;
    }

    /**
     * Hands the AMap SDK one GPS fix that passes its mock check (satellites and altitude set); it must
     * come after the SDK's client has registered, so callers feed it while the clocks move.
     */
    public static void simulateGpsFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAltitude(10);
        fix.setAccuracy(5);
        Bundle extras = new Bundle();
        extras.putInt("satellites", 8);
        fix.setExtras(extras);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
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
