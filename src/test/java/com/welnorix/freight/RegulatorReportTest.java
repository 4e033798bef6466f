/*
 * Tests the waybill reporting that the page drives through X5WebJSInterface, via
 * initializeRegulatorSDK, startInterfaceToDJ and stopInterfaceToDJ on LocationOpenApi. PageCalls
 * records every javascript: URL the WebView is sent, and the test searches those URLs for each
 * answer. Location readings are fed by gps(), which alternates real sleeps for background threads
 * with fake main-looper time. Before each test, reset empties LocationOpenApi's static running,
 * paused and reports state, clears its authorization and ActionListener's dataList, and drops the
 * DatabaseHelper singleton. This keeps one test's waybills from leaking into the next.
 */
package com.welnorix.freight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.hdgq.locationlib.LocationOpenApi;
import com.welnorix.freight.activity.MainActivity;
import com.welnorix.freight.db.DatabaseHelper;
import com.welnorix.freight.entity.DataModel;
import com.welnorix.freight.listeners.ActionListener;
import com.welnorix.freight.webview.X5WebJSInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Waybill reporting to the regulator (stand-in SDK) as the page drives it through X5WebJSInterface,
 * with a real GPS fix for the AMap SDK (see /work/brief/amap.md).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RegulatorReportTest.PageCalls.class)
public class RegulatorReportTest {
    /**
     * Two waybills with the same serial number and a 2000 interval. Their numbers, W1 and W2, are
     * what the assertions look for in the page calls and database rows.
     */
    private static final String WAYBILLS = "{\"shippingNoteInfos\":["
            + "{\"shippingNoteNumber\":\"W1\",\"serialNumber\":\"0000\",\"interval\":2000},"
            + "{\"shippingNoteNumber\":\"W2\",\"serialNumber\":\"0000\",\"interval\":2000}],"
            + "\"driverName\":\"张三\",\"remark\":\"r\",\"vehicleNumber\":\"沪A12345\"}";

    /** Records every address the page is sent (the shadow keeps only the last). */
    @Implements(WebView.class)
    public static class PageCalls extends ShadowWebView {
        /**
         * A copy-on-write list lets call and sendReport iterate over a snapshot while new URLs are
         * added.
         */
        static final List<String> calls = new CopyOnWriteArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            calls.add(url);
            // Calling super keeps the shadow's last-loaded URL up to date for code that reads only
            // that.
            super.loadUrl(url);
        }
    }

    @Before
    public void reset() throws Exception {
        PageCalls.calls.clear();
        for (String name : new String[]{"running", "paused"}) {
            ((Map<?, ?>) field(LocationOpenApi.class, name).get(null)).clear();
        }
        reports().clear();
        // Starts each test unauthorized. The refusal test relies on this, and the reporting test
        // relies on the explicit initializeRegulatorSDK call to authorize.
        field(LocationOpenApi.class, "authorized").set(null, false);
        field(ActionListener.class, "dataList").set(null, new ArrayList<>());
        // Without the old singleton, getInstance builds a helper for the current test's
        // application.
        field(DatabaseHelper.class, "mHelper").set(null, null);
        TestSupport.grantLocation();
    }

    @Test
    public void startedWaybillsAreReportedUntilStopped() throws Exception {
        X5WebJSInterface page = page();
        page.initializeRegulatorSDK("{\"androidAppId\":\"a\",\"androidAppSecurity\":\"s\","
                + "\"androidEnterpriseSenderCode\":\"e\",\"environment\":\"debug\"}");
        // Runs the initialization the bridge posted to the main looper before the waybills are
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        page.startInterfaceToDJ(WAYBILLS);
        // Location readings must keep arriving until the start report appears, because the SDK's
        // client has to register before it can receive one.
        gps(() -> call("javascript:setCurrentInformation('start','") != null);
        String result = call("javascript:setActionResult(");
        // the location text is the GPS fix (GCJ-02), the waybills those the platform answered
        assertTrue(result, result.startsWith("javascript:setActionResult(true,'@31.228"));
        assertTrue(result, result.contains("@121.474") && result.contains("W1") && result.contains("W2"));

        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // Both started waybills end up as database rows, and each has a report recorded in
        // LocationOpenApi.
        gps(() -> db.queryAll().size() == 2);
        assertEquals(2, reports().size());
        List<String> rows = new ArrayList<>();
        for (DataModel row : db.queryAll()) {
            rows.add(row.getShippingNoteNumber());
        }
        // Rows come back in the order the waybills were listed.
        assertEquals(Arrays.asList("W1", "W2"), rows);
        // each send is reported to the page with its own waybill
        gps(() -> sendReport("W1", "W2") && sendReport("W2", "W1"));

        page.stopInterfaceToDJ(WAYBILLS);
        // Stopping produces a stop report for the page.
        gps(() -> call("javascript:setCurrentInformation('stop','") != null);
        // nothing is left to poll, so nothing more is sent
        assertTrue(((Collection<?>) field(ActionListener.class, "dataList").get(null)).isEmpty());
    }

    @Test
    public void startBeforeAuthIsRefusedWithThePlatformsReason() throws Exception {
        page().startInterfaceToDJ(WAYBILLS);
        gps(() -> call("javascript:setActionResult(") != null);
        String result = call("javascript:setActionResult(");
        // Even when refused, the answer still carries the location text. The platform's code and
        // message follow it, quoted.
        assertTrue(result, result.startsWith("javascript:setActionResult(false,'@31.228"));
        assertTrue(result, result.contains("'100002未鉴权，请先调用auth'"));
    }

    @Test
    public void sameWaybillTwiceIsOneRowKeepingItsRemark() {
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        db.openReadLink();
        DataModel first = new DataModel("W1", "0000", "{\"interval\":1}");
        first.setRemark("r1");
        // The first insert stores the remark "r1" and returns the row id. A second insert of W1
        // must return the same id.
        long id = db.insert(Arrays.asList(first));
        assertEquals(id, db.insert(Arrays.asList(new DataModel("W1", "0000", "{\"interval\":2}"))));
        List<DataModel> rows = db.queryAll();
        assertEquals(1, rows.size());
        // The merged row keeps the earlier remark, which the second model never set, but takes the
        // newer shippingNoteInfo.
        assertEquals("r1", rows.get(0).getRemark());
        assertEquals("{\"interval\":2}", rows.get(0).getShippingNoteInfo());
    }

    private static X5WebJSInterface page() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return (X5WebJSInterface) field(MainActivity.class, "mJsInterface").get(activity);
    }

    /** The first page call starting with prefix, or null. */
    private static String call(String prefix) {
        // Returns the first match in the order the page was sent the calls.
        for (String url : PageCalls.calls) {
            if (url.startsWith(prefix)) {
                return url;
            }
        }
        return null;
    }

    /** Whether the page was sent a send report that names waybill and not other. */
    private static boolean sendReport(String waybill, String other) {
        for (String url : PageCalls.calls) {
            // The other waybill must be absent, so a single report naming both waybills does not
            // count for either.
            if (url.startsWith("javascript:setCurrentInformation('send','") && url.contains(waybill) && !url.contains(other)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> reports() throws Exception {
        return (List<Object>) field(LocationOpenApi.class, "reports").get(null);
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        // The reset and report checks read and replace private static fields, which needs access
        // turned on.
        field.setAccessible(true);
        return field;
    }

    /** Feeds GPS fixes while real time (SDK and polling threads) and fake time pass, until done (else fails). */
    private static void gps(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds, each sending a reading at 31.23, 121.47, sleeping 50 ms of real time
        // and advancing the main looper by 100 ms of fake time. The check repeats after the loop,
        // so a timeout fails with a message.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            TestSupport.simulateGpsFix(31.23, 121.47);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
