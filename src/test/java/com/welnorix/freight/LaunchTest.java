/*
 * Robolectric tests that follow a launch from SplashActivity to MainActivity against a local
 * FreightServer, whose address is published through the freight.server system property. They check
 * which page address MainActivity loads. Each test stores TOKEN, CACHED_PHONE and a TOKEN_TIME
 * expiry before launching, so the outcome depends on whether that expiry lies in the future.
 */
package com.welnorix.freight;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.welnorix.freight.activity.MainActivity;
import com.welnorix.freight.activity.SplashActivity;
import com.welnorix.freight.server.FreightServer;
import com.welnorix.freight.utils.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The launch, as the launcher does it: Splash asks the stand-in server for an advert, finds none and
 * opens MainActivity, which loads the page. Run alone, it is the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private FreightServer server;

    @Before
    public void startServer() throws Exception {
        server = new FreightServer().start();
        // Set only after the server has started, and cleared before close, so no later test sees
        // the address of a closed server.
        System.setProperty("freight.server", server.url());
    }

    @After
    public void stopServer() throws Exception {
        System.clearProperty("freight.server");
        server.close();
    }

    @Test
    public void savedLoginReachesThePage() {
        saveLogin(System.currentTimeMillis() + 60_000);
        // An expiry one minute ahead counts as valid, so the token and phone are appended as query
        // parameters, followed by an empty rollBackUrl.
        assertEquals("https://h5.freight.example/h5/?_token=t1&phone=13800000000&rollBackUrl=", launch());
    }

    @Test
    public void expiredLoginLoadsThePageWithoutParameters() {
        // An expiry one millisecond in the past is already expired, so the page loads with no
        // query string at all.
        saveLogin(System.currentTimeMillis() - 1);
        assertEquals("https://h5.freight.example/h5/", launch());
    }

    @Test
    public void phoneWithItsCountryCodeReachesThePageWhole() {
        saveLogin(System.currentTimeMillis() + 60_000);
        SharedPreferencesUtil.getInstance().saveString("CACHED_PHONE", "+8613800000000");
        // The plus sign is percent-encoded as %2B, so the country code stays part of the phone
        // value instead of being read as a space.
        assertEquals("?_token=t1&phone=%2B8613800000000&rollBackUrl=", SharedPreferencesUtil.getInstance().getH5Param());
    }

    private void saveLogin(long expiry) {
        SharedPreferencesUtil.getInstance().saveString("TOKEN", "t1");
        SharedPreferencesUtil.getInstance().saveString("CACHED_PHONE", "13800000000");
        SharedPreferencesUtil.getInstance().saveLong("TOKEN_TIME", expiry);
    }

    /** Follows SplashActivity to MainActivity and returns the address MainActivity loaded. */
    static String launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(AppAplication.instance, SplashActivity.class.getName());
        // setup runs the full create-to-resume sequence, so Splash starts its advert request here.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        System.out.println("screen: " + splash.getClass().getSimpleName());
        Intent next = null;
        // Polls up to 100 times at 50 ms each, about 5 s, because Splash opens MainActivity only
        // after its request returns; if nothing starts, next stays null and the test fails on the
        // next line.
        for (int i = 0; i < 100 && next == null; i++) {
            TestSupport.idle(50);
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity is built from the captured intent, so any extras Splash put into it carry
        // over.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        System.out.println("screen: " + main.getClass().getSimpleName());
        String url = TestSupport.loadedUrl(main);
        System.out.println("page: " + url);
        return url;
    }
}
