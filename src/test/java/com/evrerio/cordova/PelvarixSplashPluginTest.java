package com.evrerio.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import pelvarix.ActivityProvider;
import pelvarix.AdWebView;
import pelvarix.ConfigStore;
import pelvarix.PelvarixControllerInterface;
import pelvarix.SplashAdData;

@RunWith(RobolectricTestRunner.class)
public class PelvarixSplashPluginTest {

    /** The plug-in's host as the page's calls reach it. */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Filled by getValue in pairs, key then value; answeredOn keeps the thread of the latest such
     * call.
     */
    private final List<Object> answers = new ArrayList<>();
    private String redirectUrl;
    private Thread answeredOn;
    private final ActivityProvider host = new Host();

    private class Host implements ActivityProvider, PelvarixControllerInterface {
        public Activity getActivity() { return activity; }
        public Context getContext() { return activity; }
        public Object getValue(String key, Object value) { answers.add(key); answers.add(value); answeredOn = Thread.currentThread(); return value; }
        public void setRedirectUrl(String url) { redirectUrl = url; }
        public void setImpressionUrl(String url) { }
        public void setClickUrl(String url) { }
    }

    /**
     * The web view's id decides which actions the plug-in acts on, so each test picks it.
     */
    private PelvarixSplashPlugin plugin(String webViewId) {
        return new PelvarixSplashPlugin(activity, new AdWebView(webViewId, activity, null, host), host);
    }

    @Test
    public void loadSdkConstantsStoresViewableRate() {
        PelvarixSplashPlugin plugin = plugin("init");

        assertTrue(plugin.execute("load_sdk_constants", "{\"viewable_rate\":0.7}"));
        assertEquals(0.7, (Double) ConfigStore.getInstance().get("viewable_rate"), 0);

        // A value that is not a number leaves the stored 0.7 in place.
        plugin.execute("load_sdk_constants", "{\"viewable_rate\":\"most\"}");
        assertEquals(0.7, (Double) ConfigStore.getInstance().get("viewable_rate"), 0);
    }

    @Test
    public void adReqOnlyFromInitWebViews() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setResponseCode(204));
        server.start();
        String options = "{\"u\":\"" + server.url("/api/webviewAdReq?bid=u") + "\"}";

        // An id such as nativeAdClickJSWebView makes no request, while init-finish does.
        plugin("nativeAdClickJSWebView").execute("ad_req", options);
        assertEquals(0, server.getRequestCount());

        plugin("init-finish").execute("ad_req", options);
        assertEquals(1, server.getRequestCount());
        server.shutdown();
    }

    @Test
    public void locationQueryIsDecodedInOrderAndExpiryZeroNeverExpires() throws Exception {
        MockWebServer server = new MockWebServer();
        String location = "https://m.adnetwork.example/tpl/s.html?u=http%3A%2F%2Fimg.example%2Fa%20b.png"
                + "&tr2=t2&clk_u=https%3A%2F%2Fland.example%2F%3Fq%3D1&clk_a=2&ex=0&cd=5&ca=true&tr0=t0";
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", location)
                .setHeader("Pelvarix-Imp", "https://imp.example/i"));
        server.start();

        // The page's call comes on the WebView's bridge thread; the page is answered on the UI thread
        PelvarixSplashPlugin plugin = plugin("init");
        // The call is made off the main thread; after join, idling the main looper runs the answer
        // the plug-in posted there.
        Thread bridge = new Thread(() -> plugin.execute("ad_req", "{\"u\":\"" + server.url("/api/webviewAdReq") + "\"}"));
        bridge.start();
        bridge.join();
        server.shutdown();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Success", answers.get(0));
        assertEquals(Looper.getMainLooper().getThread(), answeredOn);
        SplashAdData data = (SplashAdData) answers.get(1);
        assertEquals(location, redirectUrl);
        // The query's values are percent-decoded once: %3A%2F%2F gives "://" and %20 a space.
        assertEquals("http://img.example/a b.png", data.getUrl());
        assertEquals("https://land.example/?q=1", data.getClickUrl());
        assertEquals("2", data.getClickArea());
        // ex=0 is kept as Long.MAX_VALUE, so the ad never expires.
        assertEquals(Long.MAX_VALUE, data.getExpireTime().longValue());
        assertEquals(5, data.getCloseDelay());
        assertFalse(data.isCloseable());
        // Trackers are ordered by their number, t0 before t2, not by their place in the query.
        assertEquals(List.of("t0", "t2"), data.getTrackers());
        // Comes from the Pelvarix-Imp header, not from the query.
        assertEquals("https://imp.example/i", data.getImpressionUrl());
    }
}
