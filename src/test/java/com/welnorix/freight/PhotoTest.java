/*
 * Runs the app's photo paths end to end under Robolectric with native graphics, so bitmaps hold
 * real pixels and encoders produce real bytes. Each test gets the page's JavaScript bridge from
 * MainActivity by reflection and calls it as the page would. The test then stands in for the
 * screens it opens, such as PictureSelector, the camera/album dialog or ScanActivity, and polls
 * the javascript: URL the WebView last loaded. setUp starts a fresh FreightServer and publishes
 * its URL through the "freight.server" system property before any activity is built. It also
 * resets statics that would otherwise carry state from one test into the next.
 */
package com.welnorix.freight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.luck.picture.lib.PictureSelectorActivity;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.DoubleUtils;
import com.welnorix.freight.activity.MainActivity;
import com.welnorix.freight.activity.ScanActivity;
import com.welnorix.freight.dialog.LoadingDialog;
import com.welnorix.freight.server.FreightServer;
import com.welnorix.freight.utils.PermissionUtil;
import com.welnorix.freight.utils.SharedPreferencesUtil;
import com.welnorix.freight.utils.UploadImageUtil;
import com.welnorix.freight.webview.X5WebChromeClient;
import com.welnorix.freight.webview.X5WebJSInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Images for the page (upload, file chooser, watermark) and QR scanning. Native graphics: real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhotoTest.ShadowFileChooserParams.class)
public class PhotoTest {
    /**
     * Passed to openTCCamera as the page's uploadUrl. The album test still expects the answer to
     * point at the local server's /files/ path.
     */
    private static final String UPLOAD = "https://api.freight.example/thirdparty/api/file/uploadFile";
    private FreightServer server;

    @Before
    public void setUp() throws Exception {
        // The property is set before any activity is built, so the code under test reads the local
        // server's address. tearDown clears it, so no later test sees a server that has been
        // closed.
        server = new FreightServer().start();
        System.setProperty("freight.server", server.url());
        SharedPreferencesUtil.getInstance().saveString("TOKEN", "t1");
        // With both permissions granted, openCamera and openTCCamera go straight to
        // PictureSelector. cameraScanAfterThePermissionReachesThePage revokes CAMERA to take the
        // permission-request branch instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // statics that outlive a test: the uploader's last activity, PictureSelector's engine and tap guard
        ReflectionHelpers.setStaticField(UploadImageUtil.class, "mInstance", null);
        // A zero last-click time means the first open call of a test is not dropped as a repeated
        // tap.
        ReflectionHelpers.setStaticField(DoubleUtils.class, "lastClickTime", 0L);
        PictureSelectionConfig.destroy();
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("freight.server");
        server.close();
    }

    @Test
    public void albumPickIsCompressedAndUploaded() throws Exception {
        MainActivity main = main();
        // A 1000×1000 square of random colours, saved at JPEG quality 100, compresses poorly. This
        // gives the app's compression a large file to shrink.
        File picked = jpeg(main, "picked.jpg", noise(1000));
        js(main).openTCCamera("{\"type\":\"1\",\"uploadUrl\":\"" + UPLOAD + "\"}");
        // Runs what the bridge posted to the main looper, which includes starting PictureSelector.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PictureSelectorActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        pick(picked);

        // awaitPage polls for about 5 s, 200 rounds of 25 ms each. Meanwhile the upload runs on
        // background threads.
        String page = awaitPage(main, "javascript:uploadImage(");
        String prefix = "javascript:uploadImage('true','" + server.url() + "/files/";
        assertTrue(page, page.startsWith(prefix) && page.endsWith("')"));
        // Dropping the prefix and the trailing "')" leaves the stored file's name. The server
        // returns those bytes.
        byte[] stored = server.file(page.substring(prefix.length(), page.length() - 2));
        File[] compressed = new File(main.getCacheDir(), "image").listFiles();
        assertEquals(1, compressed.length);
        // The uploaded bytes match the single compressed file in the image cache exactly, so the
        // compressed copy is what was sent rather than the original.
        assertArrayEquals(Files.readAllBytes(compressed[0].toPath()), stored);
        assertTrue(stored.length < picked.length() / 2);
        // The width stays at 1000. The smaller size comes from encoding, not from scaling the
        // picture down.
        assertEquals(1000, BitmapFactory.decodeByteArray(stored, 0, stored.length).getWidth());
    }

    @Test
    public void unreachableServerAnswersFalseAndHidesTheLoadingDialog() throws Exception {
        // The server is closed before the activity exists, so the upload fails to connect. The
        // false answer carries the exception's class name.
        server.close();
        MainActivity main = main();
        List<Fragment> shown = new ArrayList<>();
        // Records every fragment that starts. The test expects exactly one, the loading dialog,
        // and expects it to be removed once the failure is answered.
        main.getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentStarted(@NonNull FragmentManager fm, @NonNull Fragment f) {
                        shown.add(f);
                    }
                }, false);
        js(main).openCamera();
        shadowOf(Looper.getMainLooper()).idle();
        pick(jpeg(main, "shot.jpg", noise(100)));

        String page = awaitPage(main, "javascript:uploadImage(");
        assertTrue(page, page.startsWith("javascript:uploadImage('false','java.net.ConnectException"));
        assertEquals(Collections.singletonList(LoadingDialog.getInstance(main)), shown);
        assertFalse(LoadingDialog.getInstance(main).isAdded());
    }

    @Test
    public void uploadAfterARotationAnswersTheNewPageOffTheMainThreadAndARefusalIsFalse() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // The first openCamera goes to the instance that is about to be recreated. The later calls
        // use the bridge of the new instance.
        js(screen.get()).openCamera();
        MainActivity main = screen.recreate().get();
        // The second openCamera comes right after the first, so the tap guard is cleared again to
        // keep it from being ignored.
        ReflectionHelpers.setStaticField(DoubleUtils.class, "lastClickTime", 0L);
        js(main).openCamera();
        shadowOf(Looper.getMainLooper()).idle();
        // With a 3 s delay on the response body, an upload run on the main thread would stall one
        // of the idle calls below. The loop times each idle and requires all of them to finish in
        // under one second.
        server.setBodyDelay(3000);
        pick(jpeg(main, "shot.jpg", noise(100)));
        long longest = 0;
        // Polls for up to 400 rounds of 25 ms plus idling. The loop stops as soon as the recreated
        // activity's WebView gets an answer.
        for (int i = 0; i < 400 && !TestSupport.loadedUrl(main).startsWith("javascript:uploadImage("); i++) {
            Thread.sleep(25);
            long start = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idle();
            longest = Math.max(longest, System.nanoTime() - start);
        }
        assertTrue(TestSupport.loadedUrl(main), TestSupport.loadedUrl(main).startsWith("javascript:uploadImage('true','"));
        assertTrue(longest / 1_000_000 + " ms", longest < 1_000_000_000L);
        server.setBodyDelay(0);
        // No openCamera is needed before this pick, because the listener registered earlier is
        // still in place. The server's refusal text reaches the page unchanged as the false
        // answer.
        server.setUploadRefusal("login expired");
        pick(jpeg(main, "again.jpg", noise(100)));
        assertEquals("javascript:uploadImage('false','login expired')", awaitPage(main, "javascript:uploadImage('false'"));
    }

    @Test
    public void fileChooserPassesTheAlbumPickAndAnswersACancelWithNull() {
        MainActivity main = main();
        List<Uri[]> answers = new ArrayList<>();
        Uri picked = Uri.parse("content://media/external/images/media/5");
        chooseFromAlbum(main, answers, picked);
        // The Uri chosen in the album is passed through as the file input's only value.
        assertArrayEquals(new Uri[]{picked}, answers.get(0));

        new X5WebChromeClient(main).onShowFileChooser(null, answers::add, null);
        // Cancelling the camera/album dialog must still answer the callback, with null rather than
        // an empty array, so the page's file input is released.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    @Test
    public void release11WatermarksTheAlbumPickOnceTheFlagIsSet() throws Exception {
        String release = Build.VERSION.RELEASE;
        // Makes the code under test see release "11". The finally block restores the real value so
        // that other tests run under the normal release.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "RELEASE", "11");
        try {
            MainActivity main = main();
            SharedPreferencesUtil.getInstance().saveString("MAP_ADDRESS", "No. 8 Harbour Road");
            // Sets the watermark flag. The last assertion shows the flag is back to 0 after one
            // pick, so it applies to a single photo.
            js(main).updateImageWatter(1);
            Uri picked = Uri.parse("content://media/external/images/media/5");
            ShadowContentResolver resolver = shadowOf(main.getContentResolver());
            // A flat mid-grey picture (red, green and blue all 0x80) makes any drawn watermark
            // easy to spot in the pixels.
            Bitmap gray = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
            gray.eraseColor(0xFF808080);
            resolver.registerInputStream(picked, new ByteArrayInputStream(encode(gray, Bitmap.CompressFormat.PNG)));
            // The watermarked copy is written to MediaStore item 1. Its bytes are captured in
            // saved, and its Uri is what the page receives instead of the original.
            Uri inserted = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
            ByteArrayOutputStream saved = new ByteArrayOutputStream();
            resolver.registerOutputStream(inserted, saved);

            List<Uri[]> answers = new ArrayList<>();
            chooseFromAlbum(main, answers, picked);
            assertArrayEquals(new Uri[]{inserted}, answers.get(0));
            Bitmap returned = BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size());
            int[] pixels = new int[600 * 400];
            returned.getPixels(pixels, 0, 600, 0, 0, 600, 400);
            // Counts pixels whose red channel is more than 60 away from 0x80. More than 100 such
            // pixels means something was drawn over the grey.
            assertTrue(Arrays.stream(pixels).filter(c -> Math.abs(Color.red(c) - 0x80) > 60).count() > 100);
            assertEquals(0, SharedPreferencesUtil.getInstance().getImageWatter());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "RELEASE", release);
        }
    }

    @Test
    public void qrPictureFromTheAlbumReachesThePage() throws Exception {
        MainActivity main = main();
        js(main).scanQrCode();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records the start, so the test builds ScanActivity itself from the same
        // intent and later returns its result by hand.
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class, scan.intent).setup().get();
        scanner.findViewById(R.id.tv_album).performClick();
        Intent album = shadowOf(scanner).getNextStartedActivityForResult().intent;
        Uri picture = Uri.parse("content://media/external/images/media/9");
        // A 300×300 PNG QR code is registered as the picked picture's content, so the scanner
        // decodes real pixels.
        shadowOf(scanner.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(qr("WB2024-0007")));
        shadowOf(scanner).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picture));
        // Decoding runs off the main thread. The loop waits up to about 100 rounds of 20 ms for
        // the scanner to finish.
        for (int i = 0; i < 100 && !scanner.isFinishing(); i++) {
            TestSupport.idle(20);
        }
        returnScan(main, scan, scanner);
        assertEquals("javascript:scanResult('WB2024-0007')", TestSupport.loadedUrl(main));
    }

    @Test
    public void cameraScanAfterThePermissionReachesThePage() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        MainActivity main = main();
        js(main).scanQrCode();
        shadowOf(Looper.getMainLooper()).idle();
        // With CAMERA denied, scanQrCode asks for the permission. Robolectric records that request
        // as an activity started for result with the app's request code.
        assertEquals(PermissionUtil.REQUEST_CODE_CAMERA, shadowOf(main).getNextStartedActivityForResult().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The permission result is delivered by hand, as the system would after the user allows
        // it. This should start the scanner.
        main.onRequestPermissionsResult(PermissionUtil.REQUEST_CODE_CAMERA,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class, scan.intent).setup().get();
        // Feeds a decoded result straight to the scanner's callback, in place of camera frames.
        scanner.onScanResultCallback(new Result("WB2024-0008", null, null, BarcodeFormat.QR_CODE));
        returnScan(main, scan, scanner);
        assertEquals("javascript:scanResult('WB2024-0008')", TestSupport.loadedUrl(main));
    }

    /** The platform asks the WebView package, absent here; answered as it does: the picked Uri on RESULT_OK. */
    @Implements(android.webkit.WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // A cancelled or empty answer gives null. The chooser callback then receives null,
            // which the test checks as the cancel case.
            Uri uri = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
            return uri == null ? null : new Uri[]{uri};
        }
    }

    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static X5WebJSInterface js(MainActivity main) {
        // The bridge is read from MainActivity's private field. It is the same object the WebView
        // calls.
        return ReflectionHelpers.getField(main, "mJsInterface");
    }

    /** The page's file input, its camera/album dialog, the album's answer. */
    private static void chooseFromAlbum(MainActivity main, List<Uri[]> answers, Uri picked) {
        // The WebView and the chooser parameters are null. The client only needs the callback to
        // answer.
        new X5WebChromeClient(main).onShowFileChooser(null, answers::add, null);
        // Item 1 of the camera/album dialog is the album, whose picker is then answered with the
        // given Uri.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent album = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** PictureSelector's own screen answers through the listener the app registered with it. */
    private static void pick(File file) {
        LocalMedia media = new LocalMedia();
        media.setRealPath(file.getPath());
        // The listener is static, and setUp's destroy clears it. pick therefore works only after
        // the app has opened PictureSelector in the current test.
        PictureSelectionConfig.listener.onResult(Collections.singletonList(media));
    }

    private static void returnScan(MainActivity main, ShadowActivity.IntentForResult scan, ScanActivity scanner) {
        assertEquals(X5WebJSInterface.REQUEST_CODE_SCAN, scan.requestCode);
        assertTrue(scanner.isFinishing());
        // Passes on the scanner's own result code and intent, so MainActivity handles them as if
        // the scanner had returned normally.
        shadowOf(main).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    private static String awaitPage(Activity activity, String prefix) {
        // Waits up to 200 rounds of 25 ms. It returns the last URL even when the prefix never
        // arrives, so the caller's assertion can show what the page got.
        for (int i = 0; i < 200 && !TestSupport.loadedUrl(activity).startsWith(prefix); i++) {
            TestSupport.idle(25);
        }
        return TestSupport.loadedUrl(activity);
    }

    private static Bitmap noise(int side) {
        // Seeding with the side length gives the same image on every run. OR-ing 0xFF000000 makes
        // every pixel opaque.
        Random random = new Random(side);
        return Bitmap.createBitmap(random.ints(side * side).map(c -> c | 0xFF000000).toArray(), side, side,
                Bitmap.Config.ARGB_8888);
    }

    private static byte[] qr(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        int[] pixels = new int[300 * 300];
        for (int i = 0; i < pixels.length; i++) {
            // Pixels are row-major: index i is column i % 300 and row i / 300, so index 301 is
            // column 1 of row 1.
            pixels[i] = matrix.get(i % 300, i / 300) ? Color.BLACK : Color.WHITE;
        }
        return encode(Bitmap.createBitmap(pixels, 300, 300, Bitmap.Config.ARGB_8888), Bitmap.CompressFormat.PNG);
    }

    private static byte[] encode(Bitmap bitmap, Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 is used for JPEG. PNG ignores the quality value.
        bitmap.compress(format, 100, out);
        return out.toByteArray();
    }

    private static File jpeg(Activity activity, String name, Bitmap bitmap) throws Exception {
        return Files.write(new File(activity.getFilesDir(), name).toPath(),
                encode(bitmap, Bitmap.CompressFormat.JPEG)).toFile();
    }
}
