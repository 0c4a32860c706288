package com.pelvarix.widget;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.pelvarix.ads.PelvarixAd;
import com.pelvarix.ads.PelvarixAdListener;
import com.pelvarix.ads.PelvarixAdRequest;
import com.pelvarix.ads.PelvarixNativeAd;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import pelvarix.AdListener;
import pelvarix.AdSession;
import pelvarix.AdSessionStore;
import pelvarix.VideoEventListener;
import pelvarix.VponMediaPlayer;
import pelvarix.VponNativeAdController;
import pelvarix.VponVideoView;
import stubs.StandInAdServer;

@RunWith(RobolectricTestRunner.class)
public class PelvarixActivityTest {

    /**
     * Ad-listener events and page-callback answers go into one list, so assertions check how they
     * interleave.
     */
    private final List<String> calls = new ArrayList<>();
    private Activity host;
    private VponNativeAdController controller;

    /** The page's callback. */
    private final AdListener callback = new AdListener() {
        public void onSuccess(JSONObject result) { calls.add("answered ok"); }
        public void onFailure(JSONObject result) { calls.add("answered error"); }
    };

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        PelvarixNativeAd nativeAd = new PelvarixNativeAd(host, "unit-1");
        nativeAd.setAdListener(new PelvarixAdListener() {
            public void onPelvarixReceiveAd(PelvarixAd ad) { }
            public void onPelvarixFailedToReceiveAd(PelvarixAd ad, PelvarixAdRequest.PelvarixErrorCode code) { }
            public void onPelvarixPresentScreen(PelvarixAd ad) { calls.add("present"); }
            public void onPelvarixDismissScreen(PelvarixAd ad) { calls.add("dismiss"); }
            public void onPelvarixLeaveApplication(PelvarixAd ad) { }
        });
        // The video tracking the screen reports is recorded; the native ad's controller itself
        // ignores it.
        controller = new VponNativeAdController(host, nativeAd, nativeAd, "uuid-1") {
            @Override
            public void onVideoTrackStart(String uuid, int extraType) { calls.add("start " + uuid); }
            @Override
            public void onVideoTrackComplete(String uuid, int extraType) { calls.add("complete"); }
            @Override
            public void onVideoTrackReplay(String uuid, int extraType) { calls.add("replay"); }
        };
    }

    @After
    public void tearDown() {
        // The session store is a singleton; clearing it keeps stored sessions and the activated
        // flag from leaking into the next test.
        AdSessionStore.getInstance().clear();
    }

    /**
     * The controller, not the test, starts the screen from the host. This reads the recorded
     * intent, checks its target and builds the screen from that same intent so its extras carry
     * over.
     */
    private ActivityController<PelvarixActivity> openStartedScreen() {
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(PelvarixActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PelvarixActivity.class, intent).setup();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(Activity activity, Class<T> type) {
        // The screen's root layout is the first child of the content view. Only its direct
        // children are searched, and null means no such view, which the custom-close test relies
        // on.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (type.isInstance(root.getChildAt(i))) {
                return (T) root.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void webAppOpensFromTheControllersIntentAndClosesBackToIt() throws Exception {
        StandInAdServer server = new StandInAdServer();
        server.start();
        // The sid and seq macros must be filled with digits before the request is made.
        controller.setClickUrl(server.url("/track/clk?sid={Pelvarix-Sid}&seq={Pelvarix-Seq}"));
        controller.openWebAppForSDKPlugIn("uuid-1", callback, "https://m.adnetwork.example/app", "<p>web app</p>", false, true,
                "none", 0xff112233, true, false, false);
        // Only these two flags are masked and compared, so any other flags on the intent do not
        // fail the check.
        int flags = Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK;
        assertEquals(flags, shadowOf(host).peekNextStartedActivity().getFlags() & flags);
        ActivityController<PelvarixActivity> screen = openStartedScreen();
        PelvarixActivity activity = screen.get();
        // The ad's click tracking URL, its session macros filled, is requested once
        assertTrue(server.awaitHit("/track/clk", 5000).matches("/track/clk\\?sid=\\d+&seq=\\d+"));

        WebView webView = find(activity, WebView.class);
        assertEquals("<p>web app</p>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
        assertEquals("https://m.adnetwork.example/app", shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
        // The background colour passed in is set on the WebView's parent, not on the WebView.
        assertEquals(0xff112233, ((android.graphics.drawable.ColorDrawable) ((View) webView.getParent()).getBackground()).getColor());
        // The page callback is not answered while the screen is open, only on close.
        assertEquals(List.of("present"), calls);

        find(activity, ImageButton.class).performClick();
        assertTrue(activity.isFinishing());
        screen.pause().stop().destroy();
        // Closing answers the page before the ad listener hears dismiss.
        assertEquals(List.of("present", "answered ok", "dismiss"), calls);
        // Closing the screen must not request the click URL again.
        assertEquals(1, server.hits("/track/clk").size());
        server.shutdown();
    }

    @Test
    public void webAppWithCustomCloseHasNoCloseButtonAndLoadsTheUrlWithoutHtml() {
        // With no HTML the URL itself is loaded, and custom close leaves the screen without a
        // close button.
        controller.openWebAppForSDKPlugIn("uuid-1", callback, "https://m.adnetwork.example/app", null, true, true,
                "none", 0, false, false, false);
        ActivityController<PelvarixActivity> screen = openStartedScreen();
        assertNull(find(screen.get(), ImageButton.class));
        assertEquals("https://m.adnetwork.example/app", shadowOf(find(screen.get(), WebView.class)).getLastLoadedUrl());
    }

    @Test
    public void nativeVideoPlaysTheSessionsVideoAndReportsItsTracking() {
        controller.playVideoOnNativePlayer(callback, new AdSession("https://m.adnetwork.example/v.mp4", false, false), "uuid-1");
        ActivityController<PelvarixActivity> screen = openStartedScreen();
        VponVideoView videoView = find(screen.get(), VponVideoView.class);
        ShadowVideoView shadow = shadowOf(videoView);
        assertEquals("https://m.adnetwork.example/v.mp4", shadow.getVideoURIString());

        // Once prepared, the video starts and the start is reported with the session uuid.
        shadow.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        shadow.getOnCompletionListener().onCompletion(null);
        // A tap after completion replays the video; idle runs the work this posts to the main
        // looper.
        videoView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(getMainLooper()).idle();

        find(screen.get(), ImageButton.class).performClick();
        screen.pause();
        assertEquals(List.of("present", "start uuid-1", "complete", "replay", "answered ok", "dismiss"), calls);
    }

    @Test
    public void outStreamGivesTheStoredPlayerItsSurfaceAndReportsLeaving() {
        VponMediaPlayer player = new VponMediaPlayer();
        // ValueMap is an inner class of the store, so it needs the store instance to be created.
        AdSessionStore.ValueMap session = AdSessionStore.getInstance().new ValueMap();
        session.put("_vpon_in_read_media_player", player);
        // The proxy records the name of every listener method the screen calls.
        session.put("_vpon_out_stream_status_listener", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {VideoEventListener.class}, (proxy, method, args) -> calls.add(method.getName())));
        AdSessionStore.getInstance().put("tx-1", session);
        // The activated key names the transaction whose session the out-stream screen uses.
        AdSessionStore.getInstance().put("_vpon_out_stream_activity_activated", "tx-1");

        ActivityController<PelvarixActivity> screen = Robolectric.buildActivity(PelvarixActivity.class,
                new Intent(host, PelvarixActivity.class).putExtra("adType", "outStream")).setup();
        TextureView textureView = find(screen.get(), TextureView.class);
        // The surface callback is invoked directly, and the stored player must take the surface
        // from it.
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        assertTrue(player.isSurfaceAttached());

        screen.get().finish();
        screen.pause();
        // A finishing out-stream screen reports leaving full screen once when paused and clears
        // the activated key.
        assertEquals(List.of("onVideoExitFullScreen"), calls);
        assertFalse(AdSessionStore.getInstance().hasValue("_vpon_out_stream_activity_activated"));
    }
}
