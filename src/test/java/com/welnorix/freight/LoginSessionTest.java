/*
 * Robolectric tests of the login session as the page reports it through X5WebJSInterface. Login
 * stores the H5 parameters, clears the secure-window flag and starts ForegroundService, whose
 * websocket to a local FreightServer passes pushed texts to the speech engine. Expired logins are
 * dropped when read. Logout clears the login and stops the location and foreground services. Each
 * test starts its own server and resets the TtsUtil singleton, so the engine inspected is the one
 * created within that test.
 */
package com.welnorix.freight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;
import com.welnorix.freight.activity.MainActivity;
import com.welnorix.freight.entity.H5CachedEntity;
import com.welnorix.freight.server.FreightServer;
import com.welnorix.freight.service.ForegroundService;
import com.welnorix.freight.service.PointLocationService;
import com.welnorix.freight.service.PointLocationTCService;
import com.welnorix.freight.utils.SharedPreferencesUtil;
import com.welnorix.freight.utils.TtsUtil;
import com.welnorix.freight.webview.X5WebJSInterface;
import com.zhangke.websocket.SimpleListener;
import com.zhangke.websocket.WebSocketHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The page's login and logout, and ForegroundService speaking what the server pushes. */
@RunWith(RobolectricTestRunner.class)
public class LoginSessionTest {
    /**
     * The login payload as the page sends it; token and phone become the H5 parameters, and userId
     * u7 is the key that awaitConnected and push use.
     */
    private static final String LOGIN = "{\"token\":\"t7\",\"phone\":\"13800000007\",\"userId\":\"u7\"}";
    private FreightServer server;

    @Before
    public void setUp() throws Exception {
        server = new FreightServer().start();
        System.setProperty("freight.server", server.url());
        // Nulling the singleton makes the next getInstance build a new TextToSpeech, so
        // getLastTextToSpeechInstance returns this test's engine.
        ReflectionHelpers.setStaticField(TtsUtil.class, "mInstance", null);
        // Registers Chinese as an available language on the shadow engine, so a language check for
        // it succeeds.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE);
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("freight.server");
        server.close();
    }

    @Test
    public void loginStartsTheServiceThatSpeaksPushedMessagesButNotPong() throws Exception {
        // SplashActivity creates TtsUtil at launch; the engine then reports it is ready.
        TtsUtil.getInstance(RuntimeEnvironment.getApplication());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); // as on the login page
        X5WebJSInterface page = ReflectionHelpers.getField(activity, "mJsInterface");
        page.receiveH5Token(LOGIN);
        // Runs anything receiveH5Token posted to the main looper before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        // The masked bits are 0, so login has removed the secure flag the login page had set.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        assertEquals("?_token=t7&phone=13800000007&rollBackUrl=", SharedPreferencesUtil.getInstance().getH5Param());
        Intent start = shadowOf(activity).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), start.getComponent().getClassName());

        ServiceController<ForegroundService> service = Robolectric.buildService(ForegroundService.class, start).create();
        try {
            // A recorded foreground notification shows that create() promoted the service to the
            // foreground.
            assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
            List<String> messages = connected(service);
            // Nothing has been spoken yet, and the pong answering the heartbeat must not reach the
            // engine either.
            assertEquals(0, shadowOf(tts).getSpokenTextList().size());
            assertTrue(server.awaitConnected("u7", 1000));

            assertTrue(server.push("u7", "您已连续驾驶4小时，请注意休息"));
            // Waits up to about 2 s (100 × 20 ms) for the listener to receive the text; the
            // assertion after it checks that the service also spoke it.
            for (int i = 0; i < 100 && !messages.contains("您已连续驾驶4小时，请注意休息"); i++) Thread.sleep(20);
            assertEquals("您已连续驾驶4小时，请注意休息", shadowOf(tts).getLastSpokenText());

            // A logout, then driver B logs in: B's tired warning and pushed messages are spoken as well.
            service.destroy();
            // Primes the server's tiredVoice answer for token t8, so the second login below gets a
            // spoken warning.
            server.setTiredVoice("t8", "1", "请注意休息", "1");
            page.receiveH5Token("{\"token\":\"t8\",\"phone\":\"13800000008\",\"userId\":\"u8\"}");
            // The engine is fetched again after the second login and marked ready by hand, because
            // the warning and pushed texts are checked against it.
            TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
            shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            service = Robolectric.buildService(ForegroundService.class, shadowOf(activity).getNextStartedService()).create();
            // The warning travels through an HTTP callback and then the main looper, so this polls
            // up to 100 times until something has been spoken.
            for (int i = 0; i < 100 && shadowOf(engine).getLastSpokenText() == null; i++) TestSupport.idle(20);
            assertEquals("请注意休息", shadowOf(engine).getLastSpokenText());
            messages = connected(service);
            assertTrue(server.awaitConnected("u8", 1000));
            assertTrue(server.push("u8", "B的运单已到达"));
            for (int i = 0; i < 100 && !messages.contains("B的运单已到达"); i++) Thread.sleep(20);
            assertEquals("B的运单已到达", shadowOf(engine).getLastSpokenText());
        } finally {
            // Runs in finally so the current service's destroy path executes even when an
            // assertion fails.
            service.destroy();
        }
    }

    /** Waits for the service's websocket, then runs the heartbeat's next beat and returns the texts it receives from then on. */
    private static List<String> connected(ServiceController<ForegroundService> service) throws InterruptedException {
        // Waits up to 500 × 20 ms, about 10 s, for the shared default handler to report a
        // connection.
        for (int i = 0; i < 500 && !WebSocketHandler.getDefault().isConnect(); i++) Thread.sleep(20);
        assertTrue(WebSocketHandler.getDefault().isConnect());
        // Synchronized because onMessage adds from another thread while the test thread reads the
        // list.
        List<String> messages = Collections.synchronizedList(new ArrayList<>());
        WebSocketHandler.getDefault().addListener(new SimpleListener() {
            @Override
            public <T> void onMessage(String message, T data) {
                messages.add(message);
            }
        });
        // The heartbeat's next beat, without waiting its 10 s.
        ReflectionHelpers.<Runnable>getField(service.get(), "heartbeatTask").run();
        for (int i = 0; i < 500 && messages.isEmpty(); i++) Thread.sleep(20);
        // The first text after the beat must be the server's pong; callers then look for later
        // texts in the same list.
        assertEquals("pong", messages.get(0));
        return messages;
    }

    @Test
    public void expiredLoginIsRemoved() {
        SharedPreferencesUtil prefs = SharedPreferencesUtil.getInstance();
        prefs.saveH5Cache(JSONObject.parseObject(LOGIN, H5CachedEntity.class));
        // An expiry 1 ms in the past makes the next read treat the saved login as expired.
        prefs.saveLong("TOKEN_TIME", System.currentTimeMillis() - 1);
        // getH5Param returns empty and, as the next two assertions show, also removes TOKEN and
        // user_id from storage.
        assertEquals("", prefs.getH5Param());
        assertEquals("", prefs.getString("TOKEN", ""));
        assertEquals("", prefs.getString("user_id", ""));
    }

    @Test
    public void logoutClearsTheLoginAndStopsTheServices() {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferencesUtil.getInstance().saveH5Cache(JSONObject.parseObject(LOGIN, H5CachedEntity.class));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ForegroundService.class);
        // Lists ForegroundService as running, so logout sees it as a running service.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        X5WebJSInterface page = ReflectionHelpers.getField(activity, "mJsInterface");
        page.removeH5Cache();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", SharedPreferencesUtil.getInstance().getH5Param());
        assertEquals("", SharedPreferencesUtil.getInstance().getString("user_id", ""));
        List<String> stopped = new ArrayList<>();
        // Drains every stop request the activity recorded, in order, until the shadow returns
        // null.
        for (Intent i; (i = shadowOf(activity).getNextStoppedService()) != null; ) {
            stopped.add(i.getComponent().getClassName());
        }
        // The expected list is ordered: both location services are stopped before
        // ForegroundService, even though only ForegroundService was listed as running.
        assertEquals(Arrays.asList(PointLocationService.class.getName(), PointLocationTCService.class.getName(),
                ForegroundService.class.getName()), stopped);
    }
}
