package com.evrerio.cordova;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.pelvarix.ads.PelvarixAd;
import com.pelvarix.ads.PelvarixAdListener;
import com.pelvarix.ads.PelvarixAdRequest;
import com.pelvarix.ads.PelvarixNativeAd;
import com.pelvarix.widget.PelvarixActivity;

import java.util.Collections;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pelvarix.ActivityProvider;
import pelvarix.AdActionCallback;
import pelvarix.AdWebView;
import pelvarix.VponNativeAdController;

@RunWith(RobolectricTestRunner.class)
public class VponSDKPlugInTest {

    private final MockWebServer server = new MockWebServer();
    /**
     * Callbacks may add entries off the test thread while waitFor polls the size, hence the
     * synchronized list.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private Activity activity;
    private AdWebView webView;
    private VponSDKPlugIn plugIn;

    /** The controller side of the tracking actions: records what it is told. */
    private class Host implements ActivityProvider, AdActionCallback {
        private final Context context;

        Host(Context context) {
            this.context = context;
        }

        /**
         * This host has a context but no activity; a test passes a null context to check the
         * failure without one.
         */
        public Activity getActivity() { return null; }
        public Context getContext() { return context; }
        public Object getValue(String key, Object defaultValue) { return defaultValue; }
        public void notifyClickOk() { calls.add("clickOk"); }
        public void notifyClickFailed() { calls.add("clickFailed"); }
        public void notifyImpressionOk() { calls.add("impressionOk"); }
        public void notifyImpressionFailed() { calls.add("impressionFailed"); }
    }

    @Before
    public void setUp() throws Exception {
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Polls for up to 5 s, running the main looper's queued work each 10 ms round, and fails with
     * "timed out" when time runs out; the last idle runs work posted by the step that made the
     * condition true.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The id and uuid tie the web view to the native-ad controller made with "uuid-1".
     */
    private void onHost(ActivityProvider host) {
        webView = new AdWebView("nativeAdHiddenWebview", activity, null, host);
        webView.setNativeAdUuid("uuid-1");
        plugIn = new VponSDKPlugIn(activity, webView, host);
    }

    /** Calls the action as the page's script does and returns the answer its callback got. */
    private String call(String action, String options) throws InterruptedException {
        // A fresh id per call lets waitFor tell this call's answer from the previous one, which
        // stays as the last evaluated script.
        String callbackId = "cb" + System.nanoTime();
        // The page passes its arguments as a JSON array, so the options go in one.
        assertTrue(plugIn.execute(action, "[" + options + "]", callbackId));
        // String.valueOf covers the null returned before any script has been evaluated.
        waitFor(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains(callbackId));
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private String url(String path) {
        return "{\"u\":\"" + server.url(path) + "\"}";
    }

    @Test
    public void nativeAdPageActionsReachTheControllerAndTheAdsListener() throws Exception {
        PelvarixNativeAd nativeAd = new PelvarixNativeAd(activity, "unit-1");
        nativeAd.setAdListener(new PelvarixAdListener() {
            public void onPelvarixReceiveAd(PelvarixAd ad) { calls.add("received"); }
            public void onPelvarixFailedToReceiveAd(PelvarixAd ad, PelvarixAdRequest.PelvarixErrorCode code) { calls.add("failed " + code); }
            public void onPelvarixPresentScreen(PelvarixAd ad) { calls.add("present"); }
            public void onPelvarixDismissScreen(PelvarixAd ad) { calls.add("dismiss"); }
            public void onPelvarixLeaveApplication(PelvarixAd ad) { calls.add("leave"); }
        });
        onHost(new VponNativeAdController(activity, nativeAd, nativeAd, "uuid-1"));

        String answer = call("set_native_ad_data", "{\"title\":\"Stand-in title\",\"body\":\"Body\",\"action_name\":\"Install\","
                + "\"cover_url\":\"https://m.adnetwork.example/c.png\",\"cover_w\":\"1200\",\"cover_h\":\"627\","
                + "\"icon_url\":\"https://m.adnetwork.example/i.png\",\"icon_w\":128,\"icon_h\":128,"
                + "\"js_click\":\"vpsdk.click();\",\"r_s\":5,\"r_v\":4,\"social_c\":\"12 people\",\"trackers\":[]}");
        // After the callback id, an answer carries "true, 1" on success and "false, 9" on failure.
        assertTrue(answer, answer.contains("true, 1"));
        assertEquals("Stand-in title", nativeAd.getAdTitle());
        // cover_w comes as a string and still gives a width of 1200.
        assertEquals(1200, nativeAd.getAdCoverImage().getWidth());

        call("present_screen", "{}");
        call("dismiss_screen", "{}");
        call("leave_application", "{}");
        assertEquals(List.of("received", "present", "dismiss", "leave"), calls);

        // One options object serves all four actions; each reads only the keys it needs.
        for (String action : new String[] {"close_native_click_webView", "use_custom_close", "video_track_start", "video_track_progress_time"}) {
            assertTrue(action, call(action, "{\"use_custom_close\":true,\"extra_type\":1,\"time\":\"3\"}").contains("true, 1"));
        }
        // The native ad's controller refuses to control a video.
        assertTrue(call("play_video", "{}").contains("false, 9"));

        // These two are answered by the screen they open, once it closes.
        assertTrue(plugIn.execute("open_web_app", "[{\"u\":\"https://m.adnetwork.example/app\",\"bg_color\":\"#112233\",\"show_progress_bar\":true}]", "cb-app"));
        shadowOf(getMainLooper()).idle();
        Intent webApp = shadowOf(activity).getNextStartedActivity();
        assertEquals(PelvarixActivity.class.getName(), webApp.getComponent().getClassName());
        assertEquals("sdkOpenWebApp", webApp.getStringExtra("adType"));
        // "#112233" has no alpha, so it becomes the opaque 0xff112233.
        assertEquals(0xff112233, webApp.getIntExtra("backgroundColor", 0));

        assertTrue(plugIn.execute("play_video_on_native_player", "[{\"u\":\"https://m.adnetwork.example/v.mp4\",\"force_orientation\":true,\"landscape\":true}]", "cb-video"));
        shadowOf(getMainLooper()).idle();
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals("playVideoWithNativePlayer", video.getStringExtra("adType"));
        assertEquals("landscape", video.getStringExtra("forceOrientation"));
        // Each opened screen reports present once; cb-app and cb-video stay unanswered until those
        // screens close.
        assertEquals(List.of("received", "present", "dismiss", "leave", "present", "present"), calls);
    }

    @Test
    public void unknownActionsAndNativeOnlyActionsOfOtherHostsAreAnsweredWithAnError() throws Exception {
        onHost(new Host(activity));
        // execute returns false for an unknown action yet still answers its callback with an
        // error.
        assertFalse(plugIn.execute("no_such_action", "[{}]", "cb1"));
        shadowOf(getMainLooper()).idle();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("\"cb1\", false, 9"));
        assertTrue(call("present_screen", "{}").contains("not supported"));
    }

    @Test
    public void doClickCountsAnyTwoHundredAndImpressionOnlyTwoHundred() throws Exception {
        onHost(new Host(activity));
        // Served in order: three clicks get 200, 500 and 204, then two impressions get 200 and
        // 204.
        server.enqueue(new MockResponse().setResponseCode(200));
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setResponseCode(204));
        server.enqueue(new MockResponse().setResponseCode(200));
        server.enqueue(new MockResponse().setResponseCode(204));

        assertTrue(call("do_click", url("/clk")).contains("true, 1, [{\"status\":200}]"));
        waitFor(() -> calls.size() == 1);
        String failed = call("do_click", url("/clk"));
        assertTrue(failed, failed.contains("false, 9") && failed.contains("\"status\":500"));
        waitFor(() -> calls.size() == 2);
        // 204 counts as a click success, so the third entry is clickOk.
        call("do_click", url("/clk"));
        waitFor(() -> calls.size() == 3);

        assertTrue(call("do_send_impression", url("/imp")).contains("true, 1"));
        waitFor(() -> calls.size() == 4);
        // For an impression only 200 counts, so the 204 fails.
        assertTrue(call("do_send_impression", url("/imp")).contains("false, 9"));
        waitFor(() -> calls.size() == 5);
        assertEquals(List.of("clickOk", "clickFailed", "clickOk", "impressionOk", "impressionFailed"), calls);
        // takeRequest gives the first request received, the first click.
        assertEquals("/clk", server.takeRequest().getPath());
    }

    @Test
    public void httpGetAcceptsOnlyTwoHundredAndFailsAtOnceWithoutContext() throws Exception {
        onHost(new Host(activity));
        server.enqueue(new MockResponse().setResponseCode(200));
        server.enqueue(new MockResponse().setResponseCode(201));
        assertTrue(call("http_get", url("/get")).contains("true, 1, [{\"status\":200}]"));
        // http_get accepts only 200; 201 fails with its status in the answer.
        assertTrue(call("http_get", url("/get")).contains("false, 9, [{\"status\":201"));

        // With a null context the call fails before any request, so the count stays at 2.
        onHost(new Host(null));
        assertTrue(call("http_get", url("/get")).contains("internal error - due to Context is null"));
        assertEquals(2, server.getRequestCount());
    }
}
