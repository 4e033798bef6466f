package com.welnorix.freight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** The page's track reporting (dense GPS while a waybill is in transit) and the tired-driving warning. */
@RunWith(RobolectricTestRunner.class)
public class TrackReportTest {
    private static final String LOGIN = "{\"token\":\"%s\",\"phone\":\"13800000000\",\"userId\":\"%s\"}";
    private FreightServer server;
    private Application app;
    private X5WebJSInterface page;

    @Before
    public void setUp() throws Exception {
        server = new FreightServer().start();
        System.setProperty("freight.server", server.url());
        for (Class<?> c : new Class<?>[]{SaveLocationUtil.class, SaveLocationTCUtil.class, TtsUtil.class}) {
            Field f = c.getDeclaredField("mInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        TestSupport.grantLocation();
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE);
        TtsUtil.getInstance(app); // as SplashActivity does at launch; then the engine answers
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Field f = MainActivity.class.getDeclaredField("mJsInterface");
        f.setAccessible(true);
        page = (X5WebJSInterface) f.get(activity);
        page.receiveH5Token(String.format(LOGIN, "t1", ""));
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("freight.server");
        server.close();
    }

    @Test
    public void waybillInTransitIsTrackedEveryFrequencTimeAndEndsWithOneLastPoint() {
        server.setInTransit("t1", true);
        long start = SystemClock.uptimeMillis();
        page.startUpLocation("{\"frequencTime\":\"2\"}");
        service(PointLocationService.class);
        drive(180, () -> server.points("t1").size() > 0);
        assertTrue(SystemClock.uptimeMillis() - start >= 120_000); // fixes were held for frequencTime minutes
        assertEquals(new HashSet<>(Arrays.asList("longitude", "latitude", "speed", "direction", "accuracy", "time")),
                server.points("t1").getJSONObject(0).keySet());
        assertTrue(server.points("t1").getJSONObject(0).getString("latitude").startsWith("31.22"));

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
        assertTrue(nodes, nodes.matches("10+2"));
    }

    @Test
    public void secondWaybillAfterTheFirstEndedOrALogoutIsTrackedUnderTheNewLogin() {
        for (boolean tc : new boolean[]{false, true}) {
            waybill(tc, "a" + tc);
            waybill(tc, "b" + tc);
        }
        // A logout while a waybill is in transit: the next login's waybill is tracked as well.
        startWaybill(false, "c");
        page.removeH5Cache();
        waybill(false, "d");
    }

    @Test
    public void tiredWarningPlaysAtLoginAndOnEveryThirtiethSave() {
        server.setTiredVoice("t1", "1", "您已连续驾驶，请注意休息", "1");
        page.receiveH5Token(String.format(LOGIN, "t1", "u1"));
        List<String> spoken = spoken(1);
        assertEquals("您已连续驾驶，请注意休息", spoken.get(0));

        Robolectric.buildService(PointLocationService.class, new Intent().putExtra("frequencTime", "1")).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        TestSupport.idle(300);
        assertEquals(1, spoken(1).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(2, spoken(2).size());
    }

    @Test
    public void tiredWarningSaysNothingWhenAnnouncementsAreOff() {
        server.setTiredVoice("t1", "0", "您已连续驾驶，请注意休息", "1");
        page.receiveH5Token(String.format(LOGIN, "t1", "u1"));
        for (int i = 0; i < 100 && !server.requests().toString().contains("tiredVoice"); i++) TestSupport.idle(20);
        TestSupport.idle(300);
        assertEquals(0, spoken(0).size());
    }

    /** Logs in and runs one waybill from start to end: dense tracking starts, the last point goes to this driver. */
    private void waybill(boolean tc, String token) {
        startWaybill(tc, token);
        server.setInTransit(token, false);
        if (tc) page.stopUpLocationTC("2");
        else page.stopUpLocation();
        drive(55, () -> (tc ? server.tcPoints(token) : server.points(token)).size() > 0);
        assertEquals(1, (tc ? server.tcPoints(token) : server.points(token)).size());
    }

    /** Logs in with a waybill in transit and starts it: dense tracking starts. */
    private void startWaybill(boolean tc, String token) {
        page.receiveH5Token(String.format(LOGIN, token, ""));
        server.setInTransit(token, true);
        if (tc) page.startUpLocationTC("1");
        else page.startUpLocation("{\"frequencTime\":\"1\"}");
        assertNotNull(started(tc ? PointLocationTCService.class : PointLocationService.class));
    }

    /** Nodes of the TC points on the server, in order, as one string. */
    private String nodes() {
        StringBuilder nodes = new StringBuilder();
        JSONArray points = server.tcPoints("t1");
        for (int i = 0; i < points.size(); i++) nodes.append(points.getJSONObject(i).getString("node"));
        return nodes.toString();
    }

    /** Waits for TTS to have spoken at least count texts (up to 2 s) and returns what it spoke. */
    private static List<String> spoken(int count) {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        for (int i = 0; i < 100 && shadowOf(tts).getSpokenTextList().size() < count; i++) TestSupport.idle(20);
        return shadowOf(tts).getSpokenTextList();
    }

    /** Waits for the dense collection to start the given service and runs it as the system would. */
    private void service(Class<? extends android.app.Service> type) {
        Intent intent = started(type);
        assertNotNull(intent);
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private Intent started(Class<?> type) {
        Intent[] found = new Intent[1];
        drive(20, () -> {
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
        for (int i = 0; i < seconds * 4 && !done.getAsBoolean(); i++) {
            TestSupport.simulateGpsFix(31.23, 121.47);
            TestSupport.idle(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }
}
