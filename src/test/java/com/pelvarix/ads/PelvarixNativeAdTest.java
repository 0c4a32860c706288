package com.pelvarix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrerio.cordova.VponSDKPlugIn;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import pelvarix.DetectedView;
import stubs.StandInAdServer;

/** Native ads against the stand-in ad server: load, impression, click, the ads manager and the media view. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PelvarixNativeAdTest.RecordingWebView.class)
public class PelvarixNativeAdTest {

    /** Keeps the pages and URLs that the SDK's WebViews load. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static because Robolectric gives each WebView its own shadow. These lists outlive a
         * test, so setUp clears them.
         */
        static final List<RecordingWebView> pages = new CopyOnWriteArrayList<>();
        static final List<String> urls = new CopyOnWriteArrayList<>();
        String html;

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            // Calling super keeps ShadowWebView's own record, which getJavascriptInterface and
            // getLastEvaluatedJavascript read.
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            html = data;
            pages.add(this);
        }

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            urls.add(url);
        }
    }

    private StandInAdServer server;
    private Activity activity;
    private FrameLayout root;
    /**
     * Callbacks add to this list while the await loop reads it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final PelvarixAdListener listener = new PelvarixAdListener() {
        public void onPelvarixReceiveAd(PelvarixAd ad) { events.add("received"); }
        public void onPelvarixFailedToReceiveAd(PelvarixAd ad, PelvarixAdRequest.PelvarixErrorCode code) { events.add("failed:" + code); }
        public void onPelvarixPresentScreen(PelvarixAd ad) { events.add("present"); }
        public void onPelvarixDismissScreen(PelvarixAd ad) { events.add("dismiss"); }
        public void onPelvarixLeaveApplication(PelvarixAd ad) { events.add("leave"); }
    };

    @Before
    public void setUp() throws Exception {
        // The factory can be set only once per JVM, and later calls throw an Error. Robolectric
        // runs every test in the same JVM, so that Error is swallowed.
        try {
            // Android's URL.getContent gives the stream; the desktop JVM's would decode images itself
            URLConnection.setContentHandlerFactory(mime -> new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    return connection.getInputStream();
                }
            });
        } catch (Error alreadySet) {
        }
        RecordingWebView.pages.clear();
        RecordingWebView.urls.clear();
        server = new StandInAdServer();
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // What the app's manifest asks for
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    @After
    public void tearDown() throws Exception {
        // dontUseWVForNA changes a process-wide mode. This puts the default back for
        // loadAdWithWebViewTakesTheDataFromTheBridge, which sets neither mode.
        Utils.useWVForNA();
        server.shutdown();
    }

    /**
     * Polls for up to 10 s. Each round moves the looper clock by 20 ms, so delayed main-thread
     * tasks come due, and sleeps 10 ms of real time for other threads.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /**
     * Waits in wall time while still running the looper. A plain sleep would leave main-thread
     * tasks queued, and looper time would not match wall time.
     */
    private void pause(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        await(() -> System.currentTimeMillis() >= end);
    }

    private PelvarixNativeAd loaded(String unit) throws InterruptedException {
        PelvarixNativeAd ad = new PelvarixNativeAd(activity, unit);
        ad.setAdListener(listener);
        ad.loadAd();
        // Returns on the first event of any kind.
        await(() -> !events.isEmpty());
        return ad;
    }

    /** A 200 x 200 ad view with a title in the activity's layout. */
    private FrameLayout adView() throws InterruptedException {
        FrameLayout adView = new FrameLayout(activity);
        // This 200 x 50 title is child 0, the view the click test presses.
        adView.addView(new TextView(activity), new FrameLayout.LayoutParams(200, 50));
        root.addView(adView, new FrameLayout.LayoutParams(200, 200));
        // Lets layout give the view its size before a test registers it.
        pause(50);
        return adView;
    }

    @Test
    public void loadAdWithoutWebViewParsesTheLocationUrl() throws Exception {
        Utils.dontUseWVForNA();
        PelvarixNativeAd ad = loaded("unit-a");

        assertEquals("[received]", events.toString());
        assertTrue(ad.isReady());
        assertEquals("Stand-in native ad unit-a", ad.getAdTitle());
        assertEquals("Learn more", ad.getAdCallToAction());
        assertEquals("6 people like unit-a", ad.getAdSocialContext());
        assertTrue(ad.getAdCoverImage().getUrl().startsWith(server.url("/img/cover")));
        assertEquals(627, ad.getAdCoverImage().getHeight());
        assertEquals(128, ad.getAdIcon().getWidth());
        assertEquals(5, ad.getAdStarRating().getScale(), 0);
        assertEquals(2, ad.getAdStarRating().getValue(), 0);
        assertTrue(server.hits("/api/webviewAdReq").get(0).contains("bid=unit-a"));

        // An ad built with the application context loads too
        Context app = activity.getApplicationContext();
        PelvarixNativeAd fromApp = new PelvarixNativeAd(app, "unit-app");
        fromApp.setAdListener(listener);
        fromApp.loadAd();
        await(() -> events.size() == 2);
        assertEquals("[received, received]", events.toString());
        assertEquals("Stand-in native ad unit-app", fromApp.getAdTitle());
    }

    @Test
    public void reloadReleasesTheOldControllerUnlessACopyStillUsesIt() throws Exception {
        Utils.dontUseWVForNA();
        // A copy of an ad not loaded yet has no controller to share
        new PelvarixNativeAd(new PelvarixNativeAd(activity, "unit-re"));
        PelvarixNativeAd ad = loaded("unit-re");
        // Reads the fields "controller" and "isDestroyed" by name, so renaming either breaks this
        // test.
        Object shared = ReflectionHelpers.getField(ad, "controller");
        // A copy shares it: the reload leaves it to the copy
        new PelvarixNativeAd(ad);
        ad.loadAd();
        await(() -> events.size() == 2);
        assertFalse((Boolean) ReflectionHelpers.getField(shared, "isDestroyed"));

        // After the reload the ad holds a controller no copy shares, so the next reload destroys
        // it.
        Object own = ReflectionHelpers.getField(ad, "controller");
        ad.loadAd();
        await(() -> events.size() == 3);
        assertTrue((Boolean) ReflectionHelpers.getField(own, "isDestroyed"));
        assertEquals("Stand-in native ad unit-re", ad.getAdTitle());
    }

    @Test
    public void loadAdWithWebViewTakesTheDataFromTheBridge() throws Exception {
        PelvarixNativeAd ad = new PelvarixNativeAd(activity, "unit-b");
        ad.setAdListener(listener);
        ad.loadAd();
        // On this path the page loads, but no listener call happens until the bridge receives the
        // data.
        await(() -> !RecordingWebView.pages.isEmpty());
        RecordingWebView page = RecordingWebView.pages.get(0);
        assertEquals(1, server.hits("/tpl/").size());

        // What the page's script hands to the bridge once the SDK's script is ready
        JSONObject data = new JSONObject(page.html.replaceAll("(?s).*var nativeAd = (\\{.*?\\});.*", "$1"));
        data.put("js_click", "vpsdk.openBrowser(undefined, undefined, " + JSONObject.quote(data.getString("lnk")) + ");");
        ((VponSDKPlugIn) page.getJavascriptInterface("VponSdk")).execute("set_native_ad_data", "[" + data + "]", "cb1");
        // The array-wrapped data and the id cb1 come back in the cordova.callbackFromNative call
        // asserted below.
        await(() -> !events.isEmpty());

        assertEquals("[received]", events.toString());
        assertEquals("Stand-in native ad unit-b", ad.getAdTitle());
        assertEquals("Native ad served for unit unit-b (format na)", ad.getAdBody());
        assertEquals(1200, ad.getAdCoverImage().getWidth());
        assertTrue(page.getLastEvaluatedJavascript().startsWith("cordova.callbackFromNative(\"cb1\", true"));
    }

    @Test
    public void noFillErrorsAndMissingBannerIdReachTheListener() throws Exception {
        PelvarixNativeAd invalid = new PelvarixNativeAd(activity, null);
        invalid.setAdListener(listener);
        invalid.loadAd();
        // Checked with no wait: a null id fails inside loadAd, before any request.
        assertEquals("[failed:INTERNAL_ERROR]", events.toString());
        assertFalse(invalid.isReady());
        assertTrue(server.hits().isEmpty());
        events.clear();

        // A blank id is reported, and its ad page is not fetched
        loaded("");
        // loaded returns on the first event; the 300 ms wait checks that no second report follows.
        pause(300);
        assertEquals("[failed:INTERNAL_ERROR]", events.toString());
        assertTrue(server.hits("/tpl/").isEmpty());
        events.clear();

        loaded("nofill-unit");
        assertEquals("[failed:NO_FILL]", events.toString());
        events.clear();
        loaded("error-unit");
        assertEquals("[failed:INTERNAL_ERROR]", events.toString());
    }

    @Test
    public void shownViewSendsTheImpressionAndTrackersOnce() throws Exception {
        Utils.dontUseWVForNA();
        PelvarixNativeAd ad = loaded("unit-imp");
        FrameLayout adView = adView();
        ad.registerViewForInteraction(adView);

        String imp = server.awaitHit("/track/imp", 5000);
        // use_media_view=0 because the registered view holds no PelvarixMediaView.
        assertEquals("/track/imp?unit=unit-imp&use_media_view=0", imp);
        // The trackers go through WebView.loadUrl, so they are checked here and not in the
        // server's hits.
        await(() -> RecordingWebView.urls.size() == 2);
        assertTrue(RecordingWebView.urls.get(0).matches(".*/track/tr0\\?unit=unit-imp&sid=\\d+&seq=\\d+"));
        assertTrue(RecordingWebView.urls.get(1).endsWith("/track/tr1?unit=unit-imp&app=" + activity.getPackageName()));

        // Registering the same view again sends nothing new.
        ad.registerViewForInteraction(adView);
        pause(300);
        assertEquals(1, server.hits("/track/imp").size());
        assertEquals(2, RecordingWebView.urls.size());

        // Unregistering removes the DetectedView and the click listeners from the ad view's
        // children.
        ad.unregisterView();
        for (int i = 0; i < adView.getChildCount(); i++) {
            assertFalse(adView.getChildAt(i) instanceof DetectedView);
            assertFalse(adView.getChildAt(i).hasOnClickListeners());
        }
    }

    @Test
    public void hiddenOrUnregisteredViewSendsNothing() throws Exception {
        Utils.dontUseWVForNA();
        PelvarixNativeAd ad = loaded("unit-hid");
        FrameLayout adView = adView();
        adView.setVisibility(View.INVISIBLE);
        ad.registerViewForInteraction(adView);
        pause(1300);
        assertTrue(server.hits("/track/").isEmpty());

        // After unregistering, making the view visible sends nothing either.
        ad.unregisterView();
        adView.setVisibility(View.VISIBLE);
        pause(1300);
        assertTrue(server.hits("/track/").isEmpty());
        assertTrue(RecordingWebView.urls.isEmpty());
    }

    @Test
    public void viewCoveredByMoreThanTheViewableRateWaitsForUncover() throws Exception {
        Utils.dontUseWVForNA();
        PelvarixNativeAd ad = loaded("unit-cov");
        FrameLayout adView = adView();
        View cover = new View(activity);
        cover.setBackgroundColor(Color.BLACK);
        // 200 x 101 over 200 x 200: 50.5 %, above the viewable rate 0.5
        root.addView(cover, new FrameLayout.LayoutParams(200, 101));
        pause(50);
        ad.registerViewForInteraction(adView);
        pause(1300);
        assertTrue(server.hits("/track/imp").isEmpty());

        // Exactly 50 % does not count as covered
        cover.setLayoutParams(new FrameLayout.LayoutParams(200, 100));
        // Only the resize happens here with no second register call, so the SDK keeps checking
        // coverage.
        await(() -> !server.hits("/track/imp").isEmpty());
    }

    @Test
    public void clickAfterLoadRunsTheClickScriptAndItsBridgeActions() throws Exception {
        Utils.dontUseWVForNA();
        new WebView(activity); // the first WebView is slow to build: not inside the 500 ms below
        FrameLayout adView = adView();
        PelvarixNativeAd ad = new PelvarixNativeAd(activity, "unit-clk");
        ad.setAdListener(listener);
        ad.loadAd();
        ad.registerViewForInteraction(adView);
        View title = adView.getChildAt(0);
        // A click before the ad has loaded is dropped: no click page is recorded.
        title.performClick();
        await(() -> !events.isEmpty());
        assertTrue("a click before load is ignored", RecordingWebView.pages.isEmpty());

        // Waits past 500 ms so the next click falls outside the window that drops repeat clicks.
        pause(550);
        title.performClick();
        // a second click within 500 ms is ignored
        title.performClick();
        assertEquals(1, RecordingWebView.pages.size());
        RecordingWebView clickPage = RecordingWebView.pages.get(0);
        assertTrue(clickPage.html.contains("vpsdk.openBrowser(undefined, undefined, " + JSONObject.quote(server.url("/landing?unit=unit-clk"))));
        assertTrue(clickPage.html.contains("\"close_native_click_webView\""));

        VponSDKPlugIn bridge = (VponSDKPlugIn) clickPage.getJavascriptInterface("VponSdk");
        // Each bridge action maps to one listener event, except do_click, which hits the tracking
        // URL, and close, which destroys the click page.
        bridge.execute("do_click", "[{\"u\":\"" + server.url("/track/clk?unit=unit-clk") + "\"}]", "c1");
        bridge.execute("present_screen", "[{}]", "c2");
        bridge.execute("leave_application", "[{}]", "c3");
        bridge.execute("dismiss_screen", "[{}]", "c4");
        bridge.execute("close_native_click_webView", "[{}]", "c5");
        await(() -> events.size() == 4 && !server.hits("/track/clk").isEmpty());
        assertEquals("[received, present, leave, dismiss]", events.toString());
        assertTrue(clickPage.wasDestroyCalled());
    }

    @Test
    public void managerPublishesTheAdsThatLoadedAndCyclesThem() throws Exception {
        // In front of the stand-in: the second ad request asks for a unit without fill
        AtomicInteger requests = new AtomicInteger();
        // Redirects are passed on to the SDK unchanged instead of being followed by the proxy.
        OkHttpClient http = new OkHttpClient.Builder().followRedirects(false).build();
        MockWebServer proxy = new MockWebServer();
        proxy.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // Three ads are asked for and only the second request is rewritten, which leaves 2
                // that load.
                if (path.startsWith("/api/webviewAdReq") && requests.incrementAndGet() == 2) {
                    path = path.replace("bid=unit-m", "bid=nofill-m");
                }
                try (Response response = http.newCall(new Request.Builder().url(server.url(path))
                        .header("Host", request.getHeader("Host")).build()).execute()) {
                    return new MockResponse().setResponseCode(response.code()).setHeaders(response.headers()).setBody(response.body().string());
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        proxy.start();
        // Ad requests reach the proxy only through this property.
        System.setProperty(StandInAdServer.PROPERTY, "http://localhost:" + proxy.getPort());
        Utils.dontUseWVForNA();

        PelvarixNativeAdsManager manager = new PelvarixNativeAdsManager(activity, "unit-m", 3);
        manager.setListener(new PelvarixNativeAdsManager.Listener() {
            public void onPelvarixReceiveAds() { events.add("ads"); }
            public void onPelvarixFailedToReceiveAds(PelvarixAdRequest.PelvarixErrorCode code) { events.add("no ads:" + code); }
        });
        manager.loadAds();
        await(() -> !events.isEmpty());
        // Everything the manager needs is fetched by now, so the later calls work without the
        // proxy.
        proxy.shutdown();

        assertEquals("[ads]", events.toString());
        assertEquals(2, manager.getUniqueNativeAdCount());
        PelvarixNativeAd first = manager.nextNativeAd();
        PelvarixNativeAd second = manager.nextNativeAd();
        // Three calls over 2 ads wrap around: the third has the first's content but is a different
        // object.
        PelvarixNativeAd third = manager.nextNativeAd();
        assertNotSame(first, second);
        assertNotSame(first, third);
        assertEquals(first.getAdTitle(), third.getAdTitle());
    }

    @Test
    public void mediaViewShowsTheCoverDownloadedOrFromTheCache() throws Exception {
        Utils.dontUseWVForNA();
        PelvarixNativeAd ad = loaded("unit-media");
        PelvarixMediaView downloading = new PelvarixMediaView(activity);
        FrameLayout adView = adView();
        adView.addView(downloading);
        downloading.setNativedAd(ad);
        ImageView cover = (ImageView) downloading.getChildAt(0);
        await(() -> cover.getDrawable() != null);
        // The cover is fetched exactly once.
        assertEquals(1, server.hits("/img/cover").size());

        PelvarixMediaView cached = new PelvarixMediaView(activity);
        // The second view shows the cover at once and makes no new request, so the count stays at
        // 1.
        cached.setNativedAd(ad);
        assertNotNull(((ImageView) cached.getChildAt(0)).getDrawable());
        assertEquals(1, server.hits("/img/cover").size());

        ImageView icon = new ImageView(activity);
        PelvarixNativeAd.downloadAndDisplayImage(ad.getAdIcon(), icon);
        await(() -> icon.getDrawable() != null);

        // a registered view holding a media view says so with its impression
        ad.registerViewForInteraction(adView);
        // The media view added to the ad view turns the flag to 1.
        assertTrue(server.awaitHit("/track/imp", 5000).endsWith("&use_media_view=1"));
    }
}
