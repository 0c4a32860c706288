package com.pelvarix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrerio.cordova.PelvarixSplashPlugin;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import pelvarix.AdWebView;
import pelvarix.MetaDataCache;
import pelvarix.MetaDataCacheFactory;
import pelvarix.SplashAdData;
import stubs.StandInAdServer;

@RunWith(RobolectricTestRunner.class)
public class PelvarixSplashAdTest {

    /**
     * Created per test instance; started in setUp and shut down in tearDown.
     */
    private final StandInAdServer server = new StandInAdServer();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final PelvarixAdSplashListener listener = new PelvarixAdSplashListener() {
        public void onPelvarixReceiveAd(PelvarixAd ad) { events.add("received"); }
        public void onPelvarixFailedToReceiveAd(PelvarixAd ad, PelvarixAdRequest.PelvarixErrorCode code) { events.add("failed " + code); }
        public void onPelvarixClickAd(PelvarixAd ad) { events.add("click"); }
        public void onPelvarixLeaveApplication(PelvarixAd ad) { events.add("leave"); }
        public void onPelvarixAllowToDismissAd(PelvarixAd ad) { events.add("dismiss"); }
    };
    private Activity activity;
    private FrameLayout container;

    @Before
    public void setUp() throws Exception {
        server.start();
        // Granted at install on a device: the manifest's normal permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** loadAd, then the init page's script: page loaded, ad_req on the bridge thread. */
    private PelvarixSplashAd loadFromServer(String unitId) throws Exception {
        return loadFromServer(unitId, null);
    }

    /** As above, the page's ad_req sent to {@code adReqUrl} instead when it is given. */
    private PelvarixSplashAd loadFromServer(String unitId, String adReqUrl) throws Exception {
        PelvarixSplashAd splashAd = startLoad(unitId);
        // The init page shows up as an AdWebView inside the container.
        AdWebView init = await(() -> find(container, AdWebView.class));
        // Fires the page-finished callbacks a real page load would.
        shadowOf(init).performSuccessfulPageLoadClientCallbacks();
        final PelvarixSplashPlugin plugin = (PelvarixSplashPlugin) shadowOf(init).getJavascriptInterface("PelvarixSplashPlugin");
        final String page = shadowOf(init).getLastLoadDataWithBaseURL().data;
        final String base = shadowOf(init).getLastLoadDataWithBaseURL().baseUrl;
        // The page must carry the ad_req action and its base URL, which serves as the ad request
        // URL by default.
        assertTrue(page.contains("\"ad_req\"") && page.contains(JSONObject.quote(base)));
        final String u = adReqUrl == null ? base : adReqUrl;
        Thread bridge = new Thread(() -> plugin.execute("ad_req", "{\"u\":" + JSONObject.quote(u) + "}"));
        bridge.start();
        // The bridge call gets at most 10 s. If it gives no event, the await below times out.
        bridge.join(10000);
        // await stops on any non-null value, so an empty list counts as not yet.
        await(() -> events.isEmpty() ? null : events);
        return splashAd;
    }

    private PelvarixSplashAd startLoad(String unitId) {
        PelvarixSplashAd splashAd = new PelvarixSplashAd(activity, unitId, container);
        splashAd.setAdListener(listener);
        splashAd.loadAd(new PelvarixAdRequest());
        return splashAd;
    }

    private static <T> T await(Supplier<T> found) throws InterruptedException {
        // 1000 rounds of 10 ms: about 10 s before timing out.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = found.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Depth first, in child order; returns the first match, or null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void redirectedAdIsShownInContainerAndCachedForNextStart() throws Exception {
        PelvarixSplashAd splashAd = loadFromServer("unit-1");

        assertEquals(List.of("received"), events);
        assertNotNull(find(container, ImageView.class).getDrawable());
        assertTrue(splashAd.isReady());
        // 3 s, the same figure as the countdown text and the cached close delay.
        assertEquals(3, splashAd.getExhibitionSecond());
        assertNotNull(server.awaitHit("/track/imp?unit=unit-1", 5000));
        assertNotNull(server.awaitHit("/track/tr1?unit=unit-1", 5000));

        // A served ad is written to the cache for the next start.
        SplashAdData cached = ((MetaDataCache) new MetaDataCacheFactory(activity).createCache()).readMetaData();
        assertTrue(cached.getUrl().startsWith(server.url("/img/splash?unit=unit-1")));
        assertEquals(server.url("/landing?unit=unit-1"), cached.getClickUrl());
        assertEquals("1", cached.getClickArea());
        assertEquals(3, cached.getCloseDelay());
        assertTrue(cached.isCloseable());
        assertEquals(2, cached.getTrackers().size());
        assertEquals(server.url("/track/clk?unit=unit-1"), cached.getClickTrackingUrl());
    }

    @Test
    public void countDownEndAllowsDismiss() throws Exception {
        loadFromServer("unit-1");
        TextView countDown = find(container, TextView.class);
        assertEquals("3", countDown.getText().toString());

        for (String left : new String[] {"2", "1"}) {
            // Each second of looper time takes one off the countdown. Dismiss is allowed only once
            // the third second has passed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(left, countDown.getText().toString());
        }
        assertEquals(List.of("received"), events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("received", "dismiss"), events);
    }

    @Test
    public void clickOpensLandingPage() throws Exception {
        loadFromServer("unit-1");

        find(container, ImageView.class).performClick();

        // A click reports click, then leave, and opens the landing page as an ACTION_VIEW intent.
        assertEquals(List.of("received", "click", "leave"), events);
        Intent landing = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, landing.getAction());
        assertEquals(server.url("/landing?unit=unit-1"), landing.getDataString());
        assertNotNull(server.awaitHit("/track/clk?unit=unit-1", 5000));
    }

    @Test
    public void answerWithoutRedirectFails() throws Exception {
        loadFromServer("unit-nofill");

        assertEquals(List.of("failed NO_FILL"), events);
        assertNull(find(container, ImageView.class));
    }

    @Test
    public void unreachableServerFailsAndDestroyDuringCachedLoadIsQuiet() throws Exception {
        int closedPort;
        // Binds port 0 for a free port and closes it, so connecting to it is refused.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        loadFromServer("unit-1", "http://localhost:" + closedPort + "/api/webviewAdReq");
        // An unreachable server is reported as NO_FILL.
        assertEquals(List.of("failed NO_FILL"), events);
        events.clear();

        // A served ad leaves a cache file. The next start loads from it, and destroying right away
        // must give no callback and keep the file.
        loadFromServer("unit-1").destroy();
        events.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        startLoad("unit-1").destroy();
        // About 500 ms of idling, so that any late callback would show up.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(events.isEmpty());
        assertTrue(((MetaDataCache) new MetaDataCacheFactory(activity).createCache()).cacheFileExists());
    }

    @Test
    public void nullUnitIdIsInvalidRequest() {
        // Fails inside loadAd with no wait needed.
        startLoad(null);

        assertEquals(List.of("failed INVALID_REQUEST"), events);
    }

    @Test
    public void secondLoadAdDoesNothing() {
        PelvarixSplashAd splashAd = startLoad(null);
        // The second loadAd adds no second failure.
        splashAd.loadAd(new PelvarixAdRequest());

        assertEquals(List.of("failed INVALID_REQUEST"), events);
    }

    @Test
    public void cachedAdIsShownOnNextStartAndItsMetaDataDeleted() throws Exception {
        loadFromServer("unit-1").destroy();
        events.clear();
        MetaDataCache metaData = (MetaDataCache) new MetaDataCacheFactory(activity).createCache();
        assertTrue(metaData.cacheFileExists());

        // A new activity and container stand for the next app start.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        startLoad("unit-1");
        await(() -> events.isEmpty() ? null : events);

        assertEquals(List.of("received"), events);
        assertNotNull(find(container, ImageView.class).getDrawable());
        // Showing a cached ad deletes its metadata.
        assertFalse(metaData.cacheFileExists());

        // A cache whose context is gone writes nothing and does not throw
        new MetaDataCache(null, "splash", "meta").writeMetaData(new SplashAdData());
    }

    @Test
    public void expiredCachedAdIsDeletedAndNotShown() throws Exception {
        loadFromServer("unit-expired").destroy();
        events.clear();
        MetaDataCache metaData = (MetaDataCache) new MetaDataCacheFactory(activity).createCache();
        assertTrue(metaData.cacheFileExists());

        container = new FrameLayout(activity);
        startLoad("unit-expired");
        // Checked with no idling: loadAd deletes an expired cache before anything else runs.
        assertFalse(metaData.cacheFileExists());
        // It falls back to the init page; no image is shown and no event fires yet.
        await(() -> find(container, AdWebView.class));

        assertNull(find(container, ImageView.class));
        assertTrue(events.isEmpty());
    }
}
