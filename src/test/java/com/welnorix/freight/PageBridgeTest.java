/*
 * Robolectric tests of the page's remaining bridge calls on X5WebJSInterface and of X5WebView's
 * own clients, each inside a freshly built MainActivity. reset clears the SharedPreferencesUtil
 * and AMapLocationUtils singletons before every test, so stored values and location state do not
 * carry over. page() then builds the activity and reads its mJsInterface. The MovedWebView shadow,
 * registered through @Config, lets a test report a page address different from the first one
 * loaded. gps feeds fixes until a condition holds. The listed AMap navigation packages are
 * instrumented so their classes can run under Robolectric.
 */
package com.welnorix.freight;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.AmapRouteActivity;
import com.amap.api.navi.model.NaviPoi;
import com.tencent.mm.opensdk.channel.a.b;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.welnorix.freight.activity.MainActivity;
import com.welnorix.freight.activity.ScanActivity;
import com.welnorix.freight.utils.AMapLocationUtils;
import com.welnorix.freight.utils.PermissionUtil;
import com.welnorix.freight.utils.SharedPreferencesUtil;
import com.welnorix.freight.webview.X5WebJSInterface;
import com.welnorix.freight.webview.X5WebView;
import com.welnorix.freight.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The page's remaining calls on X5WebJSInterface, and X5WebView's own handling, inside MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.autonavi.amap.navicore", "com.autonavi.base", "com.autonavi.ae"},
        shadows = PageBridgeTest.MovedWebView.class)
public class PageBridgeTest {
    private MainActivity activity;
    private SharedPreferencesUtil prefs;

    @Before
    public void reset() throws Exception {
        // Static fields are nulled through reflection, so the next getInstance call builds a fresh
        // object.
        field(SharedPreferencesUtil.class, "mInstance").set(null, null);
        field(AMapLocationUtils.class, "mInstance").set(null, null);
        prefs = SharedPreferencesUtil.getInstance();
        // null brings back the normal getUrl for tests that never move the page.
        MovedWebView.current = null;
    }

    // Also keeps the activity in its field, so tests can inspect what it started, loaded or
    // showed.
    private X5WebJSInterface page() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return (X5WebJSInterface) field(MainActivity.class, "mJsInterface").get(activity);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        // setAccessible allows private fields to be read and written; the returned Field is used
        // for both.
        f.setAccessible(true);
        return f;
    }

    @Test
    public void deviceInfoDescribesAppAndDevice() throws Exception {
        X5WebJSInterface js = page();
        JSONObject info = JSON.parseObject(js.getDeviceInfo());
        assertEquals("货运司机", info.getString("appName"));
        assertEquals("2.3.2", info.getString("versionName"));
        assertEquals(232, info.getIntValue("versionCode"));
        // The three device fields, joined together, must equal the same Build values joined in the
        // same order.
        assertEquals(Build.VERSION.RELEASE + Build.DEVICE + Build.MODEL,
                info.getString("systemVersion") + info.getString("systemDevice") + info.getString("systemModel"));
        // The ip must be a dotted four-part number or empty; the trailing | in the pattern accepts
        // the empty string.
        assertTrue(info.getString("ip").matches("(\\d+\\.){3}\\d+|"));
        assertEquals("2.3.2", js.getVersionName());
    }

    @Test
    public void wechatMissingShowsInstallMessageClosedByItsButton() throws Exception {
        // No com.tencent.mm package is installed in a fresh Robolectric package manager, so the
        // call falls back to the install dialog.
        page().goToWxApplet("pages/index");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("您尚未安装微信或者微信版本过低，请下载登录微信后重试。", text(dialog, R.id.tv_content));
        dialog.findViewById(R.id.tv_btn).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void wechatInstalledShowsNoDialogAndEntryClosesOnResponse() throws Exception {
        X5WebJSInterface js = page();
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[]{new Signature("0a")}; // the SDK reads it; not WeChat's, so no launch here
        shadowOf(activity.getPackageManager()).installPackage(wechat);
        js.goToWxApplet("pages/index");
        // A null latest dialog shows that no install prompt was built once the package exists.
        assertNull(ShadowDialog.getLatestDialog());

        // WeChat's answer to the mini-program launch, as its SDK reads it (b.a: the SDK's message checksum)
        Bundle extras = new Bundle();
        // Resp fills the bundle; the extras added next copy the SDK's message envelope, with the
        // checksum computed by the SDK's own routine, so WXEntryActivity accepts the intent as an
        // answer.
        new WXLaunchMiniProgram.Resp().toBundle(extras);
        Intent answer = new Intent().putExtras(extras).putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", "").putExtra("_mmessage_sdkVersion", 0)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", b.a("", 0, "com.tencent.mm")).putExtra("_wxapi_command_type", 19);
        // isFinishing being true shows that the entry screen closed itself after handling the
        // answer.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get().isFinishing());
    }

    @Test
    public void locationReachesThePageOnceGranted() throws Exception {
        prefs.saveString("TOKEN", "t1"); // logged in: hasLocation asks for the permission
        // An expiry a minute ahead keeps the saved token valid.
        prefs.saveLong("TOKEN_TIME", System.currentTimeMillis() + 60_000);
        X5WebJSInterface js = page();
        js.hasLocation();
        // Permission is granted before the result callback runs, so the callback finds location
        // access allowed.
        LocationManager lm = TestSupport.grantLocation();
        // Passes two zeros, the value of PERMISSION_GRANTED, as the results for the permissions
        // the activity last requested.
        activity.onRequestPermissionsResult(PermissionUtil.REQUEST_CODE_ADDRESS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions, new int[]{0, 0});
        // Fixes are fed until a location is cached under AMAP_CURRENT_INFO; only then does
        // startUploadLocation have a location to report.
        gps(() -> !prefs.getString("AMAP_CURRENT_INFO", "").isEmpty());
        js.startUploadLocation();
        assertEquals("javascript:setLocationInfo('@48.8566@2.3522')", TestSupport.loadedUrl(activity));
        js.hasLocation();
        gps(() -> TestSupport.loadedUrl(activity).startsWith("javascript:getAddressInfo"));
        // With no MAP_ADDRESS saved, the address part is empty and only the line break remains,
        // followed by longitude and then latitude.
        assertEquals("javascript:getAddressInfo('\\r\\n；经度：2.3522；纬度：48.8566')", TestSupport.loadedUrl(activity));
        // With no address known, the status call returns the address-lookup failure text with the
        // same coordinates.
        assertEquals("地址解析失败，经度：2.3522；纬度：48.8566", js.checkNativeGpsStatus());
        prefs.saveString("MAP_ADDRESS", "Depot");
        // Once MAP_ADDRESS holds Depot, the same call returns the address and also pushes it to
        // the page, as the next assertion shows.
        assertEquals("Depot\r\n；经度：2.3522；纬度：48.8566", js.checkNativeGpsStatus());
        assertEquals("javascript:getAddressInfo('Depot\\r\\n；经度：2.3522；纬度：48.8566')", TestSupport.loadedUrl(activity));
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With the GPS provider switched off, the prompt to enable location replaces the address
        // text, even though a fix is cached.
        assertEquals("请打开手机定位服务", js.checkNativeGpsStatus());
    }

    @Test
    public void navigationOpensTheRouteScreenFromTheFixToThePoint() throws Exception {
        TestSupport.grantLocation();
        X5WebJSInterface js = page();
        js.openTruckNavigations("{\"address\":\"Depot\",\"latitude\":48.9,\"longitude\":2.4}");
        Intent[] started = new Intent[1];
        // The one-slot array lets the lambda keep the started intent; fixes are fed until the
        // route screen starts, because its start point is the current fix.
        gps(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(AmapRouteActivity.class.getName(), started[0].getComponent().getClassName());
        Bundle data = started[0].getBundleExtra("data");
        NaviPoi start = data.getParcelable("start_poi");
        NaviPoi end = data.getParcelable("end_poi");
        // The start point equals the fed fix exactly, and the end point carries the page's name
        // and coordinates.
        assertEquals(new LatLng(48.8566, 2.3522), start.getCoordinate());
        assertEquals("Depot", end.getName());
        assertEquals(new LatLng(48.9, 2.4), end.getCoordinate());
    }

    @Test
    public void updatePromptOnlyForAnotherVersionAndItsButtonDownloads() throws Exception {
        X5WebJSInterface js = page();
        // versionName is the same as the app's 2.3.2, so no dialog appears.
        js.checkUpdate("{\"versionName\":\"2.3.2\",\"content\":\"same\",\"downloadUrl\":\"https://dl.example/a.apk\"}");
        assertNull(ShadowDialog.getLatestDialog());
        // A different versionName, 2.4.0 here, shows the prompt with the content text.
        js.checkUpdate("{\"versionName\":\"2.4.0\",\"content\":\"新版本\",\"downloadUrl\":\"https://dl.example/a.apk\"}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("新版本", text(dialog, R.id.tv_content));
        // The button closes the dialog and opens downloadUrl with an ACTION_VIEW intent.
        dialog.findViewById(R.id.tv_btn).performClick();
        assertFalse(dialog.isShowing());
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://dl.example/a.apk", browser.getDataString());
    }

    @Test
    public void smallCalls() throws Exception {
        X5WebJSInterface js = page();
        js.toast("已保存");
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        js.startNativeCallPhone("10086");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        // Passing "0" records agreement in is_agree_permiss.
        js.initPermission("0");
        assertTrue(prefs.getBoolean("is_agree_permiss", false));
        js.changeLaunguage("en");
        assertEquals("en", prefs.getString("language", ""));
        js.updateImageWatter(1);
        assertEquals(1, prefs.getImageWatter());
        js.clearWebCache();
        // clearWebCache reloads the view exactly once.
        assertEquals(1, TestSupport.webView(activity).getReloadInvocations());
        // The current address is kept, so the later check can show that the alipays link did not
        // replace the page.
        String page = TestSupport.loadedUrl(activity);
        X5WebView x5 = activity.findViewById(R.id.webView);
        // true means the client handles the alipays: scheme itself; with no app for it installed,
        // it shows the uninstall toast and leaves the page in place.
        assertTrue(TestSupport.webView(activity).getWebViewClient().shouldOverrideUrlLoading(
                (android.webkit.WebView) x5.getView(), "alipays://platformapi/startapp?appId=20000067"));
        assertEquals(activity.getString(R.string.text_uninstall_alipay), ShadowToast.getTextOfLatestToast());
        assertEquals(page, TestSupport.loadedUrl(activity));
    }

    @Test
    public void webViewShowsProgressAndRetriesOfflineWithTheEntryPage() throws Exception {
        prefs.saveString("TOKEN", "t1");
        prefs.saveString("CACHED_PHONE", "13800000000");
        prefs.saveLong("TOKEN_TIME", System.currentTimeMillis() + 60_000);
        page();
        X5WebView x5 = activity.findViewById(R.id.webView);
        android.webkit.WebView system = (android.webkit.WebView) x5.getView();
        ShadowWebView shadow = TestSupport.webView(activity);
        // the page's load progress drives the bar
        shadow.getWebChromeClient().onProgressChanged(system, 40);
        ProgressBar bar = (ProgressBar) field(X5WebView.class, "progressBar").get(x5);
        assertEquals(40, bar.getProgress());
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadow.getWebChromeClient().onProgressChanged(system, 100);
        assertEquals(View.GONE, bar.getVisibility());
        // offline: the load fails, the overlay's retry loads the entry page with the first rollback only
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the app see the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        String entry = "https://h5.freight.example/h5/?_token=t1&phone=13800000000&rollBackUrl=";
        // The page has moved to a hash route under the entry address.
        MovedWebView.current = entry + "#/waybill/7";
        // A dynamic proxy builds the request: every boolean query returns true, a Uri is answered
        // with the entry address, and everything else returns null.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) ->
                        method.getReturnType() == boolean.class ? true : method.getReturnType() == Uri.class ? Uri.parse(entry) : null);
        shadow.getWebViewClient().onReceivedError(system, request, new WebResourceError() {
            public int getErrorCode() {
                return -2;
            }

            public CharSequence getDescription() {
                return "net::ERR_INTERNET_DISCONNECTED";
            }
        });
        // The retry button is the third child of the overlay layout.
        View retry = ((ViewGroup) field(X5WebView.class, "linearLayout").get(x5)).getChildAt(2);
        retry.performClick();
        // Worked example: the current address entry#/waybill/7 has its fragment percent-encoded (#
        // as %23, / as %2F) and appended, so the hash route becomes the value of rollBackUrl.
        assertEquals(entry + "%23%2Fwaybill%2F7", TestSupport.loadedUrl(activity));
        // The address now holds one encoded rollback plus a new fragment; retry still loads only
        // the first rollback and drops #/other.
        MovedWebView.current = entry + "%23%2Fwaybill%2F7#/other";
        retry.performClick();
        assertEquals(entry + "%23%2Fwaybill%2F7", TestSupport.loadedUrl(activity));
        // back online, a page ending in "login" finishes: overlay and rollback gone, screen secured
        shadowOf(cm).setActiveNetworkInfo(online);
        shadow.getWebViewClient().onPageFinished(system, "https://h5.freight.example/h5/#/login");
        // The overlay is the retry button's parent.
        assertEquals(View.GONE, ((View) retry.getParent()).getVisibility());
        assertEquals("", prefs.getString("ROLLBACK_URL", ""));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    /** The page has moved on from the address first loaded (Robolectric keeps getUrl equal to getOriginalUrl). */
    @Implements(android.webkit.WebView.class)
    public static class MovedWebView extends ShadowWebView {
        /**
         * Static because Robolectric creates the shadow instance; the test sets this value and
         * reset clears it.
         */
        static String current;

        @Implementation
        protected String getUrl() {
            // Falls back to the shadow's normal getUrl when no moved address is set.
            return current != null ? current : super.getUrl();
        }
    }

    @Test
    public void tipsDialogShowsWhileAskingAndClosesOnTheResult() throws Exception {
        X5WebJSInterface js = page();
        // scanQrCode shows the explanation dialog and requests the camera permission together; the
        // permission result closes the dialog.
        js.scanQrCode();
        Dialog tips = ShadowDialog.getLatestDialog();
        assertTrue(tips.isShowing());
        assertEquals("相机权限使用说明", text(tips, R.id.tv_dialog_title));
        assertEquals(PermissionUtil.REQUEST_CODE_CAMERA, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Granted on the application before the callback, so any permission check inside the
        // callback sees the camera allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(PermissionUtil.REQUEST_CODE_CAMERA,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(tips.isShowing());
        assertEquals(ScanActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Feeds GPS fixes (Paris: no GCJ-02 shift) while real and fake time pass, until done holds (see amap.md). */
    private static void gps(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds; each feeds the same fix, sleeps 50 ms of real time and advances the
        // main looper by 100 ms, so at most about 10 s real and 20 s looper time pass.
        for (int i = 0; i < 200; i++) {
            // The condition is checked before each fix, so a condition that already holds returns
            // without feeding any fix.
            if (done.getAsBoolean()) {
                return;
            }
            TestSupport.simulateGpsFix(48.8566, 2.3522);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Reached only after all 200 rounds pass without the condition holding.
        fail("no AMap fix arrived");
    }
}
