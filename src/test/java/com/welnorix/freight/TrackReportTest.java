/*
 * Robolectric tests that drive the page bridge of a freshly built MainActivity against a local
 * FreightServer, whose URL goes in the freight.server system property. Each test calls the bridge
 * as the page would, then advances the main looper's clock in quarter-second steps while feeding
 * GPS fixes. It then checks the points the server received, the services started or stopped, and
 * the texts the TTS shadow spoke. setUp rebuilds three singletons before the activity exists so
 * that no state carries over between tests. The failure tests briefly point freight.server at a
 * MockWebServer and capture any uncaught exception.
 */
package com.welnorix.freight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import com.alibaba.fastjson.JSONArray;
import com.welnorix.freight.activity.MainActivity;
import com.welnorix.freight.server.FreightServer;
import com.welnorix.freight.service.PointLocationService;
import com.welnorix.freight.service.PointLocationTCService;
import com.welnorix.freight.utils.SaveLocationTCUtil;
import com.welnorix.freight.utils.SaveLocationUtil;
import com.welnorix.freight.utils.TtsUtil;
import com.welnorix.freight.webview.X5WebJSInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** The page's track reporting (dense GPS while a waybill is in transit) and the tired-driving warning. */
@RunWith(RobolectricTestRunner.class)
public class TrackReportTest {
    /**
     * The first %s is the token and the second the userId; an empty userId is used except where
     * the tired warning is checked, which logs in as u1.
     */
    private static final String LOGIN = "{\"token\":\"%s\",\"phone\":\"13800000000\",\"userId\":\"%s\"}";
    private FreightServer server;
    private Application app;
    private X5WebJSInterface page;

    @Before
    public void setUp() throws Exception {
        server = new FreightServer().start();
        System.setProperty("freight.server", server.url());
        // Clears each static mInstance so that the getInstance calls below make new instances
        // instead of reusing the previous test's.
        for (Class<?> c : new Class<?>[]{SaveLocationUtil.class, SaveLocationTCUtil.class, TtsUtil.class}) {
            Field f = c.getDeclaredField("mInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        SaveLocationUtil.getInstance(app); // the trackers first made with a context that is no activity
        SaveLocationTCUtil.getInstance(app);
        TestSupport.grantLocation();
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE);
        TtsUtil.getInstance(app); // as SplashActivity does at launch; then the engine answers
        // The shadow engine's init listener is called by hand with SUCCESS so that TtsUtil sees a
        // ready engine before any warning is spoken.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The bridge is read from the activity's private field so that the tests call the same
        // instance the page would.
        Field f = MainActivity.class.getDeclaredField("mJsInterface");
        f.setAccessible(true);
        page = (X5WebJSInterface) f.get(activity);
        page.receiveH5Token(String.format(LOGIN, "t1", ""));
    }

    @After
    public void tearDown() throws Exception {
        // Clearing the property keeps later code from aiming at this test's server after it
        // closes.
        System.clearProperty("freight.server");
        server.close();
    }

    @Test
    public void waybillInTransitIsTrackedEveryFrequencTimeAndEndsWithOneLastPoint() {
        server.setInTransit("t1", true);
        long start = SystemClock.uptimeMillis();
        page.startUpLocation("{\"frequencTime\":\"2\"}");
        service(PointLocationService.class);
        // Up to 180 s (720 steps); the first batch must not arrive before 2 minutes, as checked
        // next (2 × 60,000 ms = 120,000).
        drive(180, () -> server.points("t1").size() > 0);
        assertTrue(SystemClock.uptimeMillis() - start >= 120_000); // fixes were held for frequencTime minutes
        // Each point carries exactly these six keys, no more and no fewer.
        assertEquals(new HashSet<>(Arrays.asList("longitude", "latitude", "speed", "direction", "accuracy", "time")),
                server.points("t1").getJSONObject(0).keySet());
        assertTrue(server.points("t1").getJSONObject(0).getString("latitude").startsWith("31.22"));

        // After the stop, at least one point beyond this count must arrive within 55 s.
        int held = server.points("t1").size();
        server.setInTransit("t1", false);
        page.stopUpLocation();
        assertEquals(PointLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        drive(55, () -> server.points("t1").size() > held); // at once, not at the service's next minute
        assertTrue(server.points("t1").size() > held);
    }

    @Test
    public void tcTrackCarriesTheNodeOnItsFirstPointOnly() {
        server.setInTransit("t1", true);
        page.startUpLocationTC("1");
        service(PointLocationTCService.class);
        drive(150, () -> server.tcPoints("t1").size() > 1);
        server.setInTransit("t1", false);
        page.stopUpLocationTC("2");
        assertEquals(PointLocationTCService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        drive(55, () -> nodes().endsWith("2"));
        String nodes = nodes();
        // The first point carries node 1, the middle ones 0, the last 2: "1002" passes, while "12"
        // (no middle point) and "1102" fail.
        assertTrue(nodes, nodes.matches("10+2"));
    }

    @Test
    public void secondWaybillAfterTheFirstEndedOrALogoutIsTrackedUnderTheNewLogin() {
        // Runs two waybills with plain tracking and then two with TC tracking, each under its own
        // token, so a second waybill follows an ended one in both modes.
        for (boolean tc : new boolean[]{false, true}) {
            waybill(tc, "a" + tc);
            waybill(tc, "b" + tc);
        }
        // A logout while a waybill is in transit: the next login's waybill is tracked as well.
        startWaybill(false, "c");
        // Logs out while waybill c is still in transit and never stopped; waybill d must still get
        // exactly its one last point under the new token.
        page.removeH5Cache();
        waybill(false, "d");
    }

    @Test
    public void tiredWarningPlaysAtLoginAndOnEveryThirtiethSave() {
        server.setTiredVoice("t1", "1", "您已连续驾驶，请注意休息", "1");
        // A login with a userId triggers the tired-warning request, and its answer is spoken once.
        page.receiveH5Token(String.format(LOGIN, "t1", "u1"));
        List<String> spoken = spoken(1);
        assertEquals("您已连续驾驶，请注意休息", spoken.get(0));

        int said = 1;
        for (Class<? extends Service> type : Arrays.asList(PointLocationService.class, PointLocationTCService.class)) {
            // started twice, as each new dense collection does: still one save a minute, and no wake lock left
            ServiceController<? extends Service> service = Robolectric.buildService(type,
                    new Intent().putExtra("frequencTime", "1")).create().startCommand(0, 1).startCommand(0, 2);
            // After 30 minutes no new warning has been spoken yet, and one more minute brings
            // exactly one. If the two start commands had each started their own timer, 30 minutes
            // would already have made 60 saves and an extra warning.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
            TestSupport.idle(300);
            assertEquals(said, spoken(said).size());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            // said carries across both service types, so the second pass expects 3 texts in all.
            said++;
            assertEquals(said, spoken(said).size());
            service.destroy();
            // Destroying the service must leave the last wake lock released.
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        }
    }

    @Test
    public void trackingOutlastsFailedChecksAndKeepsThePointsTakenDuringAnUpload() throws Exception {
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Catches exceptions from any thread; the previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        server.setInTransit("t1", true);
        page.startUpLocation("{\"frequencTime\":\"2\"}");
        service(PointLocationService.class);
        try (MockWebServer gateway = new MockWebServer()) {
            // Answers the two extra start calls' checks, in this order: an HTML 502, then a JSON
            // 401.
            gateway.enqueue(new MockResponse().setResponseCode(502).setBody("<html>Bad Gateway</html>"));
            gateway.enqueue(new MockResponse().setResponseCode(401).setBody("{\"success\":false,\"message\":\"token expired\",\"data\":null}"));
            gateway.start();
            System.setProperty("freight.server", gateway.url("/").toString());
            page.startUpLocation("{\"frequencTime\":\"2\"}");
            page.startUpLocation("{\"frequencTime\":\"2\"}");
            // Waits up to 2 s of real time for both failing checks to reach the gateway.
            for (int i = 0; i < 100 && gateway.getRequestCount() < 2; i++) TestSupport.idle(20);
            TestSupport.idle(300);
            // the service's next save is held by the gateway while fixes are still taken
            drive(120, () -> gateway.getRequestCount() == 3);
            drive(35, () -> false);
            // Releases the held save with a success answer.
            gateway.enqueue(new MockResponse().setBody("{\"success\":true,\"message\":\"\",\"data\":null}"));
            TestSupport.idle(300);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertNull(crash[0]);
        System.setProperty("freight.server", server.url());
        // No drive here, so no new fix is taken; the points that reach the server must come from
        // those taken while the upload was held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2)); // the save after, with no fix taken since
        for (int i = 0; i < 100 && server.points("t1").isEmpty(); i++) TestSupport.idle(20);
        assertTrue(server.points("t1").size() > 0);
    }

    @Test
    public void tcTrackingAndTheTiredWarningOutlastFailedAnswers() throws Exception {
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        server.setInTransit("t1", true);
        page.startUpLocationTC("1");
        service(PointLocationTCService.class);
        try (MockWebServer gateway = new MockWebServer()) {
            // The 401 answers the TC start's check, and the 502 answers the tired-warning request
            // sent at the login below.
            gateway.enqueue(new MockResponse().setResponseCode(401).setBody("{\"success\":false,\"message\":\"token expired\",\"data\":null}"));
            gateway.enqueue(new MockResponse().setResponseCode(502).setBody("<html>Bad Gateway</html>"));
            gateway.start();
            System.setProperty("freight.server", gateway.url("/").toString());
            page.startUpLocationTC("1");
            for (int i = 0; i < 100 && gateway.getRequestCount() < 1; i++) TestSupport.idle(20);
            TestSupport.idle(300);
            page.receiveH5Token(String.format(LOGIN, "t1", "u1")); // the tired warning's answer
            for (int i = 0; i < 100 && gateway.getRequestCount() < 2; i++) TestSupport.idle(20);
            TestSupport.idle(300);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertNull(crash[0]);
        System.setProperty("freight.server", server.url());
        drive(150, () -> server.tcPoints("t1").size() > 1); // still dense: fixes every half minute, saved each minute
        assertTrue(server.tcPoints("t1").size() > 1);
    }

    @Test
    public void tiredWarningSaysNothingWhenAnnouncementsAreOff() {
        server.setTiredVoice("t1", "0", "您已连续驾驶，请注意休息", "1");
        page.receiveH5Token(String.format(LOGIN, "t1", "u1"));
        // Waits until the tired-warning request has reached the server, then 300 ms more for its
        // answer to be handled.
        for (int i = 0; i < 100 && !server.requests().toString().contains("tiredVoice"); i++) TestSupport.idle(20);
        TestSupport.idle(300);
        assertEquals(0, spoken(0).size());
    }

    /** Logs in and runs one waybill from start to end: dense tracking starts, the last point goes to this driver. */
    private void waybill(boolean tc, String token) {
        startWaybill(tc, token);
        // Ending the transit before the stop call lets the last point be the only one sent.
        server.setInTransit(token, false);
        if (tc) page.stopUpLocationTC("2");
        else page.stopUpLocation();
        drive(55, () -> (tc ? server.tcPoints(token) : server.points(token)).size() > 0);
        // Exactly one point must be under this token: the last point, with no points carried over
        // from an earlier login.
        assertEquals(1, (tc ? server.tcPoints(token) : server.points(token)).size());
    }

    /** Logs in with a waybill in transit and starts it: dense tracking starts. */
    private void startWaybill(boolean tc, String token) {
        page.receiveH5Token(String.format(LOGIN, token, ""));
        server.setInTransit(token, true);
        if (tc) page.startUpLocationTC("1");
        else page.startUpLocation("{\"frequencTime\":\"1\"}");
        // Consumes the start intent so that a later started() search does not find this one.
        assertNotNull(started(tc ? PointLocationTCService.class : PointLocationService.class));
    }

    /** Nodes of the TC points on the server, in order, as one string. */
    private String nodes() {
        StringBuilder nodes = new StringBuilder();
        JSONArray points = server.tcPoints("t1");
        // Concatenates each point's node in the server's order, e.g. "1002".
        for (int i = 0; i < points.size(); i++) nodes.append(points.getJSONObject(i).getString("node"));
        return nodes.toString();
    }

    /** Waits for TTS to have spoken at least count texts (up to 2 s) and returns what it spoke. */
    private static List<String> spoken(int count) {
        // Uses the engine created in setUp. The wait is at most 100 × 20 ms = 2 s, and fewer texts
        // may be returned, so callers assert the size.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        for (int i = 0; i < 100 && shadowOf(tts).getSpokenTextList().size() < count; i++) TestSupport.idle(20);
        return shadowOf(tts).getSpokenTextList();
    }

    /** Waits for the dense collection to start the given service and runs it as the system would. */
    private void service(Class<? extends android.app.Service> type) {
        Intent intent = started(type);
        assertNotNull(intent);
        // Flags 0 and start id 1, as for a service's first start.
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private Intent started(Class<?> type) {
        // The one-element array lets the lambda set the result.
        Intent[] found = new Intent[1];
        drive(20, () -> {
            // Drains the queue of started services for up to 20 s. Intents for other classes are
            // taken off and dropped, so a later call cannot find them.
            for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (i.getComponent().getClassName().equals(type.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Moves Robolectric's clock up to the given seconds in quarter-second steps, feeding a GPS fix the
     * AMap SDK accepts at each step and letting real time pass for its threads and okhttp, until done.
     */
    private void drive(int seconds, BooleanSupplier done) {
        // Checks done before each step, so nothing runs if it already holds; for example, 55
        // seconds means at most 220 steps of 250 ms.
        for (int i = 0; i < seconds * 4 && !done.getAsBoolean(); i++) {
            // The same position is fed at every step.
            TestSupport.simulateGpsFix(31.23, 121.47);
            TestSupport.idle(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }
}
