package com.pelvarix.ads;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.pelvarix.widget.PelvarixActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.StandInAdServer;

@RunWith(RobolectricTestRunner.class)
public class PelvarixInterstitialAdTest {

    private StandInAdServer server;
    private Activity activity;
    /**
     * Listener callbacks in arrival order; tests compare the whole list, so order and repeats both
     * count.
     */
    private final List<String> calls = new ArrayList<>();

    private final PelvarixAdListener listener = new PelvarixAdListener() {
        public void onPelvarixReceiveAd(PelvarixAd ad) { calls.add("received"); }
        public void onPelvarixFailedToReceiveAd(PelvarixAd ad, PelvarixAdRequest.PelvarixErrorCode code) { calls.add("failed " + code); }
        public void onPelvarixPresentScreen(PelvarixAd ad) { calls.add("present"); }
        public void onPelvarixDismissScreen(PelvarixAd ad) { calls.add("dismiss"); }
        public void onPelvarixLeaveApplication(PelvarixAd ad) { calls.add("leave"); }
    };

    @Before
    public void setUp() throws Exception {
        server = new StandInAdServer();
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Polls for up to 5000 ms. Queued main-looper tasks run only when the test idles the looper,
     * so a callback posted there would never arrive without the idle() call.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private PelvarixVideoInterstitialAd load(String unitId) throws InterruptedException {
        PelvarixVideoInterstitialAd ad = new PelvarixVideoInterstitialAd(activity, unitId);
        ad.setAdListener(listener);
        ad.loadAd(new PelvarixAdRequest());
        // Returns on the first callback of any kind, so callers assert which one it was.
        waitFor(() -> !calls.isEmpty());
        return ad;
    }

    @Test
    public void loadsAndShowsTheAdFullScreenUntilClosed() throws Exception {
        PelvarixVideoInterstitialAd ad = load("unit-inter");
        assertEquals(List.of("received"), calls);
        assertTrue(ad.isReady());
        assertTrue(server.hits("/api/webviewAdReq").get(0).contains("format=mi"));

        ad.show();
        assertEquals(List.of("received", "present"), calls);
        // The activity is only recorded as started, not launched; building it from this intent is
        // what runs the full-screen page.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PelvarixActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<PelvarixActivity> screen = Robolectric.buildActivity(PelvarixActivity.class, intent).setup();
        // Child 0 of this view is taken to be the WebView and the last child the close button, so
        // a change to the view order breaks these casts.
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        String page = shadowOf((WebView) root.getChildAt(0)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("Stand-in interstitial ad unit-inter"));
        assertNotNull(server.awaitHit("/track/imp", 5000));

        ((ImageButton) root.getChildAt(root.getChildCount() - 1)).performClick();
        // Dismiss is checked only after the screen is destroyed, so it may come from the click or
        // from the teardown.
        screen.pause().stop().destroy();
        assertEquals(List.of("received", "present", "dismiss"), calls);
    }

    @Test
    public void aSecondLoadStartsFromAResetControllerAndLoadsAgain() throws Exception {
        PelvarixVideoInterstitialAd ad = load("unit-again");
        // Reloading straight away: isReady turns false before any answer arrives, so the reset
        // happens inside loadAd.
        ad.loadAd(new PelvarixAdRequest());
        assertFalse(ad.isReady());
        waitFor(() -> calls.size() == 2);
        assertTrue(ad.isReady());
        assertEquals(List.of("received", "received"), calls);
        // Each load makes its own ad request; the first answer is not reused.
        assertEquals(2, server.hits("/api/webviewAdReq").size());
    }

    @Test
    public void noFillIsReportedAsNoFill() throws Exception {
        PelvarixVideoInterstitialAd ad = load("unit-nofill");
        assertEquals(List.of("failed NO_FILL"), calls);
        assertFalse(ad.isReady());
    }
}
