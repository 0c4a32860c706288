package com.pelvarix.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.evrerio.cordova.PelvarixSplashPlugin;
import com.evrerio.cordova.VponSDKPlugIn;
import com.evrerio.view.ViewCandidate;
import com.pelvarix.ads.PelvarixInReadAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import pelvarix.AdWebView;
import pelvarix.MetaDataCache;
import pelvarix.MetaDataCacheFactory;
import pelvarix.SplashAdData;
import pelvarix.VastAd;
import stubs.StandInAdServer;

/**
 * Runs ExampleActivity under Robolectric, the Android host here, with the stand-in ad server
 * started: prints each listener callback the Activity logs (with the ad's fields), the requests and
 * tracking hits the stand-in saw, and writes a PNG of the Activity's screen. A run, not a test: it
 * asserts nothing. Started by main() (see README: mvn -q test-compile exec:exec@example).
 *
 * <p>Where a device would act, the run acts as that host: WebViews run no JavaScript here, so the
 * run calls the bridge the way each ad page's script would; the in-read video's TextureView gets
 * its surface and frames; the media player is told the media file lasts 10 s.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w400dp-h1100dp-mdpi", instrumentedPackages = "retrofit2", shadows = {RunExample.PageWebView.class, RunExample.VideoSurface.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunExample {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(RunExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("The example run stopped: " + failure.getTrace());
        }
        // The exit status is 0 only when the run finished without a failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Keeps the WebViews that loaded a page and the URLs WebViews were asked to open. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * Each WebView gets its own shadow, so these static lists gather entries from all of them.
         * Copy-on-write lets the run iterate a list while another thread adds to it.
         */
        static final List<PageWebView> pages = new CopyOnWriteArrayList<>();
        static final List<String> urls = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            // super runs first, so getLastLoadDataWithBaseURL already holds the page when page()
            // finds it.
            pages.add(this);
        }

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            urls.add(url);
        }
    }

    /**
     * On a device a Surface made from the TextureView's SurfaceTexture is valid; here it has no
     * native buffer queue, so it is taken as valid. Other surfaces (the window's) are as they are.
     */
    @Implements(value = Surface.class, isInAndroidSdk = false)
    public static class VideoSurface extends ShadowNativeSurface {
        @RealObject
        private Surface surface;

        @Implementation
        protected boolean isValid() {
            // A Surface built from a SurfaceTexture takes its name from that texture, which starts
            // with the class name. Any other surface falls back to the native check, and a native
            // object of 0 means it is not valid.
            String name = ReflectionHelpers.getField(surface, "mName");
            long nativeObject = ReflectionHelpers.getField(surface, "mNativeObject");
            return (name != null && name.startsWith(SurfaceTexture.class.getName())) || (nativeObject != 0 && nativeIsValid(nativeObject));
        }
    }

    private final StandInAdServer server = new StandInAdServer();
    private int printedLogs = 0;

    @Test
    public void run() throws Exception {
        // On a device Retrofit finds Android and answers on the main thread: tell it so here.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            // Class.forName initialises the class, so Retrofit picks its platform now, while the
            // property reads Dalvik. The old value is put back even if loading fails.
            Class.forName("retrofit2.Platform");
        } finally {
            System.setProperty("java.vm.name", vm);
        }

        // Android's URL.getContent gives the stream; the desktop JVM's would decode images itself.
        try {
            // The JVM accepts this factory only once, and a second call throws an Error. That
            // Error is swallowed, so a later run in the same JVM keeps the factory that is already
            // set.
            URLConnection.setContentHandlerFactory(mime -> new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    return connection.getInputStream();
                }
            });
        } catch (Error alreadySet) {
        }

        server.start();
        try {
            System.out.println("== ExampleActivity under Robolectric; stand-in ad server at " + server.baseUrl()
                    + " (-D" + StandInAdServer.PROPERTY + ")");
            runActivity();
        } finally {
            // The server is shut down even when the run throws.
            server.shutdown();
        }
    }

    private void runActivity() throws Exception {
        // What the app's manifest asks for; the media file's length, as the device's decoder finds it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // The data source must match the URL the SDK plays, which is built from the placement id.
        // The media is 10000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url("/media/" + ExampleActivity.IN_READ_PLACEMENT_ID + ".mp4")),
                new ShadowMediaPlayer.MediaInfo(10000, 0));

        // setup() runs create, start and resume, so onCreate starts all three loads here.
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);

        // The native ad's page (hidden WebView): its script hands the ad's data to the bridge.
        PageWebView nativePage = waitFor(() -> page("var nativeAd = "), "the native ad's page");
        if (nativePage != null) {
            // (?s) lets the match cross newlines, and the lazy group stops at the first "};". The
            // object is wrapped in [ ] below because the bridge reads its options from element 0.
            Matcher data = Pattern.compile("(?s)var nativeAd = (\\{.*?\\});").matcher(nativePage.getLastLoadDataWithBaseURL().data);
            data.find();
            VponSDKPlugIn bridge = (VponSDKPlugIn) nativePage.getJavascriptInterface("VponSdk");
            // The call runs off the main thread, as a page's script would. What it posts to the
            // main looper runs during the next waitFor idle.
            onBridgeThread(() -> bridge.execute("set_native_ad_data", "[" + data.group(1) + "]", "cb1"));
        }

        // The splash ad's init page: its script asks the splash plug-in for the ad.
        AdWebView splashPage = waitFor(() -> find(content, AdWebView.class), "the splash ad's init page");
        if (splashPage != null) {
            // Page-load callbacks come before the plug-in call, because the page's script runs
            // only after the load.
            shadowOf(splashPage).performSuccessfulPageLoadClientCallbacks();
            // group(1) keeps its quotes, so it drops into the JSON as a string value.
            Matcher u = Pattern.compile("\\{u: (\".*?\")\\}").matcher(shadowOf(splashPage).getLastLoadDataWithBaseURL().data);
            u.find();
            PelvarixSplashPlugin plugin = (PelvarixSplashPlugin) shadowOf(splashPage).getJavascriptInterface("PelvarixSplashPlugin");
            onBridgeThread(() -> plugin.execute("ad_req", "{\"u\":" + u.group(1) + "}"));
        }

        // This waits for at least three callback lines in total, which need not be one for each
        // ad.
        waitFor(() -> logs("onPelvarix").size() >= 3 ? true : null, "the three ads' first callbacks");
        printInReadVast(activity);

        // The in-read video view gets its surface once drawn; then time runs.
        ViewCandidate video = find(content, ViewCandidate.class);
        SurfaceTexture texture = null;
        if (video != null) {
            texture = new SurfaceTexture(0);
            // The TextureView is handed this texture directly, then told it is available, as its
            // first draw would do on a device.
            ReflectionHelpers.setField(video.getTextureView(), "mSurface", texture);
            video.getTextureView().getSurfaceTextureListener().onSurfaceTextureAvailable(texture, video.getWidth(), video.getHeight());
        }
        // 1.5 s of clock pass before the screenshot, matching the "(after 1.5 s)" printed at the
        // end.
        play(video, texture, 1500);
        printSplashData(activity);

        File png = new File(System.getProperty("example.screen", "target/example-screen.png"));
        // No video frame is decoded here (a TextureView drawn in software paints white): the video
        // area is left black for the picture, as before a device's first frame.
        if (video != null) {
            video.getTextureView().setVisibility(View.INVISIBLE);
        }
        screenshot(activity.getWindow().getDecorView(), png);
        if (video != null) {
            video.getTextureView().setVisibility(View.VISIBLE);
        }

        // The user taps the splash ad.
        ViewGroup splashContainer = ReflectionHelpers.getField(activity, "splashContainer");
        ImageView splashImage = find(splashContainer, ImageView.class);
        if (splashImage != null) {
            splashImage.performClick();
        }

        // These 10 s cover the declared 10 s media length, so the video can reach completion.
        // awaitHit waits up to 5 s of real time, and the null supplier then just runs the looper
        // for 500 ms without a message.
        play(video, texture, 10000);
        server.awaitHit("/track/complete", 5000);
        waitFor(() -> null, null, 500);

        // Destroying the Activity runs onDestroy, which destroys the ads. Logs are printed after
        // it so the last callbacks appear.
        controller.pause().stop().destroy();
        printLogs();
        printHits();
        System.out.println("== The Activity's screen (after 1.5 s): " + png.getAbsolutePath());
    }

    private void printInReadVast(ExampleActivity activity) {
        PelvarixInReadAd inReadAd = ReflectionHelpers.getField(activity, "inReadAd");
        VastAd vast = ReflectionHelpers.getField(inReadAd, "vastResponse");
        if (vast != null && vast.getFirstMediaFile() != null) {
            System.out.println("   the in-read ad's VAST as the SDK read it: media file " + vast.getFirstMediaFile().getUrl()
                    + ", duration " + vast.getDuration() + ", impressions " + vast.getImpressionUrls()
                    + ", click-through " + vast.getClickThroughUrl() + ", click tracking " + vast.getClickUrls());
        }
    }

    private void printSplashData(ExampleActivity activity) {
        SplashAdData data = ((MetaDataCache) new MetaDataCacheFactory(activity).createCache()).readMetaData();
        if (data != null) {
            System.out.println("   the splash ad as the SDK read it (cached for the next start): " + data
                    + ", trackers " + data.getTrackers());
        }
    }

    private void printHits() {
        List<String> hits = server.hits();
        System.out.println("== The stand-in ad server saw " + hits.size() + " requests:");
        for (String hit : hits) {
            // Hits are sorted by path prefix, and a hit longer than 160 characters is cut to 160
            // followed by "...".
            String kind = hit.startsWith("/track/") ? "tracking " : hit.startsWith("/img/") || hit.startsWith("/media/") ? "file     " : "request  ";
            System.out.println("   " + kind + (hit.length() > 160 ? hit.substring(0, 160) + "..." : hit));
        }
        for (String url : PageWebView.urls) {
            System.out.println("   third-party tracker opened in a WebView (no network under Robolectric): " + url);
        }
    }

    /** Prints the Activity's callback lines logged since the last call. */
    private void printLogs() {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(ExampleActivity.TAG);
        // printedLogs is a field, so each log line is printed only once across calls.
        for (; printedLogs < items.size(); printedLogs++) {
            System.out.println("[callback] " + items.get(printedLogs).msg);
        }
    }

    private static List<String> logs(String part) {
        List<String> found = new CopyOnWriteArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleActivity.TAG)) {
            if (item.msg.contains(part)) {
                found.add(item.msg);
            }
        }
        return found;
    }

    private static PageWebView page(String part) {
        for (PageWebView page : PageWebView.pages) {
            if (page.getLastLoadDataWithBaseURL() != null && page.getLastLoadDataWithBaseURL().data.contains(part)) {
                return page;
            }
        }
        return null;
    }

    /** What the WebView's JavaBridge thread does when the page's script calls the interface. */
    private static void onBridgeThread(Runnable call) throws InterruptedException {
        // If the call is still running after 10 s, the run goes on without it.
        Thread bridge = new Thread(call, "JavaBridge");
        bridge.start();
        bridge.join(10000);
    }

    private <T> T waitFor(Supplier<T> found, String what) throws InterruptedException {
        return waitFor(found, what, 15000);
    }

    /** Runs the main looper (without moving its clock) until found gives a value or time is up. */
    private <T> T waitFor(Supplier<T> found, String what, long millis) throws InterruptedException {
        // The limit is wall-clock time, because idle() runs due tasks without moving the looper's
        // clock. A supplier that always gives null waits the whole time.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            printLogs();
            T value = found.get();
            if (value != null) {
                return value;
            }
            // The pause lets network and bridge threads make progress between idles.
            Thread.sleep(10);
        }
        if (what != null) {
            System.out.println("   (no " + what + " within " + millis / 1000 + " s)");
        }
        return null;
    }

    /** Moves the clock in 100 ms steps, with a video frame after each. */
    private void play(ViewCandidate video, SurfaceTexture texture, int millis) throws InterruptedException {
        // For example, 1500 ms gives 15 steps of 100 ms. A remainder under 100 ms is dropped, and
        // millis below 100 gives no steps.
        for (int t = 100; t <= millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (video != null) {
                video.getTextureView().getSurfaceTextureListener().onSurfaceTextureUpdated(texture);
            }
            Thread.sleep(5);
            printLogs();
        }
    }

    private static void screenshot(View root, File png) throws Exception {
        // The root must already be laid out, because a width or height of 0 makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // The search is depth-first, counts the view itself and returns the first match.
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
}
