/*
 * Tests SplashActivity's advert against a local FreightServer. The advert answer set per test
 * decides whether images, a video or nothing is shown. Downloads come from the server's /files/
 * paths into the external cache directory and are counted from the server's request log. Timing is
 * checked by advancing the main looper's fake clock and watching when MainActivity is started.
 * setUp saves 0 under "cur_time" so each test starts as if no advert had been shown yet. After an
 * advert has been shown, a launch on the same day makes no request.
 */
package com.welnorix.freight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.VideoView;

import com.welnorix.freight.activity.MainActivity;
import com.welnorix.freight.activity.SplashActivity;
import com.welnorix.freight.server.FreightServer;
import com.welnorix.freight.utils.SharedPreferencesUtil;
import com.youth.banner.Banner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

/** SplashActivity's advert: images with a countdown, a video for its length, and no advert on failure. */
@RunWith(RobolectricTestRunner.class)
public class SplashAdvertTest {
    private FreightServer server;
    private String cache;

    @Before
    public void setUp() throws Exception {
        server = new FreightServer().start();
        System.setProperty("freight.server", server.url());
        // A value of 0 makes the next launch ask for the advert. The video test saves it again to
        // act as the next day.
        SharedPreferencesUtil.getInstance().saveLong("cur_time", 0L);
        // The expected prefix for every downloaded image and video path.
        cache = RuntimeEnvironment.getApplication().getExternalCacheDir().getPath();System.out.println("CACHE " + cache);
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("freight.server");
        server.close();
    }

    @Test
    public void twoImagesShowForFourSecondsOncePerDay() throws Exception {
        // The files are a few arbitrary bytes rather than real images. Only their cached paths and
        // contents are checked.
        byte[] a = {1, 2, 3};
        byte[] b = {4, 5};
        server.setAdvert("{\"code\":200,\"msg\":\"\",\"success\":true,\"data\":{\"type\":\"image\",\"attachQueryList\":["
                + "{\"linkAddress\":\"" + server.putFile("a.jpg", a) + "\"},"
                + "{\"linkAddress\":\"" + server.putFile("b.jpg", b) + "\"}]}}");
        SplashActivity splash = launch();
        Banner<?, ?> banner = splash.findViewById(R.id.banner);
        // Waits up to 100 rounds of 50 ms for the banner to get an adapter, then idles a little
        // longer for both downloads to land.
        for (int i = 0; i < 100 && banner.getAdapter() == null; i++) TestSupport.idle(50);
        TestSupport.idle(200);
        assertEquals(2, downloads());
        assertEquals(2, banner.getAdapter().getRealCount());
        // The paths are compared as a set, so the order of the banner's two entries does not
        // matter.
        assertEquals(new HashSet<>(Arrays.asList(cache + "/image0.jpg", cache + "/image1.jpg")),
                new HashSet<>(Arrays.asList(banner.getAdapter().getRealData(0), banner.getAdapter().getRealData(1))));
        assertArrayEquals(a, Files.readAllBytes(new File(cache, "image0.jpg").toPath()));
        assertArrayEquals(b, Files.readAllBytes(new File(cache, "image1.jpg").toPath()));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Nothing starts at 3.9 s and MainActivity starts by 4.1 s, which pins the countdown to
        // about four seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertMain(shadowOf(splash).getNextStartedActivity());

        int asked = server.requests().size();
        assertMain(shadowOf(launch()).getNextStartedActivity());
        // A second launch on the same day goes straight to MainActivity without any new request to
        // the server.
        assertEquals(asked, server.requests().size());
    }

    @Test
    public void videoPlaysForItsLengthAndSkipLeavesOnce() throws Exception {
        byte[] video = {7, 7, 7};
        server.setAdvert("{\"code\":200,\"msg\":\"\",\"success\":true,\"data\":{\"type\":\"video\",\"fileNo\":\"v1\","
                + "\"linkAddress\":\"" + server.putFile("ad.mp4", video) + "\"}}");
        String path = cache + "/video-v1.mp4";
        // The reported 3000 ms length is attached to the exact cache path the app is expected to
        // play. This is what sets the timeout before MainActivity opens.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");

        // Downloaded on the first launch, played for its 3 s.
        SplashActivity splash = launch();
        assertEquals(path, awaitVideo(splash));
        assertArrayEquals(video, Files.readAllBytes(new File(path).toPath()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        // MainActivity appears between 2.9 s and 3.1 s, matching the video's length.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertMain(shadowOf(splash).getNextStartedActivity());

        // The next day it plays from the cache; skip leaves at once and the timeout does not leave again.
        SharedPreferencesUtil.getInstance().saveLong("cur_time", 0L);
        splash = launch();
        assertEquals(path, awaitVideo(splash));
        // The second launch plays the cached file, so the video is downloaded only once across
        // both launches.
        assertEquals(1, downloads());
        splash.findViewById(R.id.tv_skip).performClick();
        assertMain(shadowOf(splash).getNextStartedActivity());
        // After skip has already left, letting the 3 s timeout pass must not start MainActivity a
        // second time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void unsuccessfulAnswerOpensMainAtOnce() {
        // success is false even though the data lists an image, so nothing is downloaded and
        // MainActivity opens without a countdown.
        server.setAdvert("{\"code\":500,\"msg\":\"error\",\"success\":false,\"data\":{\"type\":\"image\",\"attachQueryList\":["
                + "{\"linkAddress\":\"" + server.putFile("a.jpg", new byte[]{1}) + "\"}]}}");
        SplashActivity splash = launch();
        Intent next = null;
        // Polls for up to 5 s for the started activity, because the advert answer arrives on a
        // background thread.
        for (int i = 0; i < 100 && next == null; i++) {
            TestSupport.idle(50);
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertMain(next);
        assertEquals(0, downloads());
        // Nothing was shown, so the next launch asks again.
        assertEquals(0L, SharedPreferencesUtil.getInstance().getLong("cur_time", 0L));
    }

    private static SplashActivity launch() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private static String awaitVideo(SplashActivity splash) {
        VideoView view = splash.findViewById(R.id.videoView);
        // Waits up to 100 rounds of 50 ms for the VideoView to be given a path. It returns null if
        // none arrives.
        for (int i = 0; i < 100 && shadowOf(view).getVideoPath() == null; i++) TestSupport.idle(50);
        return shadowOf(view).getVideoPath();
    }

    private long downloads() {
        // Only requests for served files count, not the advert query itself.
        return server.requests().stream().filter(r -> r.startsWith("GET /files/")).count();
    }

    private static void assertMain(Intent next) {
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
