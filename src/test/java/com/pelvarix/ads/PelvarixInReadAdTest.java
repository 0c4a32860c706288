package com.pelvarix.ads;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evrerio.adapter.AbsRecyclerAdapter;
import com.evrerio.view.ViewCandidate;
import com.pelvarix.widget.PelvarixActivity;

import java.time.Duration;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import pelvarix.AdSessionStore;
import pelvarix.InReadAdapterWrapper;
import pelvarix.VponMediaPlayer;
import stubs.StandInAdServer;

/*
 * On Android Retrofit calls back on the main thread; it tells Android by java.vm.name, which the
 * JVM here does not have. The test's own sandbox (instrumentedPackages) gets Retrofit's Android
 * platform, as the host would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "retrofit2")
public class PelvarixInReadAdTest {

    private StandInAdServer server;
    private Activity activity;
    private PelvarixInReadAd ad;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Retrofit picks its platform once, when retrofit2.Platform is first initialised, so the
        // class is loaded here with the Dalvik name in place; the real name is put back even if
        // loading fails.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform");
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        server = new StandInAdServer();
        server.start();
        // The store is a singleton kept between tests; clearing it on both sides keeps one test's
        // sessions out of the next.
        AdSessionStore.getInstance().clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        AdSessionStore.getInstance().clear();
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(getMainLooper()).idle();
    }

    /** Loads the placement's ad; the host knows the media file lasts 10 s. */
    private void load(String pid, PelvarixAdRequest request) throws InterruptedException {
        // Registered before loading, under the exact URL the player opens: 10000 ms long, prepared
        // with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url("/media/" + pid + ".mp4")),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Only this load's events stay in calls; waiting ends at the first one, received or
        // failed.
        calls.clear();
        ad = new PelvarixInReadAd(activity, pid);
        ad.setAdListener(new PelvarixAdListener() {
            public void onPelvarixReceiveAd(PelvarixAd a) { calls.add("received"); }
            public void onPelvarixFailedToReceiveAd(PelvarixAd a, PelvarixAdRequest.PelvarixErrorCode code) { calls.add("failed " + code); }
            public void onPelvarixPresentScreen(PelvarixAd a) { calls.add("present"); }
            public void onPelvarixDismissScreen(PelvarixAd a) { calls.add("dismiss"); }
            public void onPelvarixLeaveApplication(PelvarixAd a) { calls.add("leave"); }
        });
        ad.loadAd(request);
        waitFor(() -> !calls.isEmpty());
    }

    private VponMediaPlayer player() {
        // The ad's private transactionId keys its session and player in the store.
        String txId = ReflectionHelpers.getField(ad, "transactionId");
        return AdSessionStore.getInstance().getInReadMediaPlayer(txId);
    }

    private static ViewCandidate adView(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof ViewCandidate) {
                return (ViewCandidate) parent.getChildAt(i);
            }
        }
        return null;
    }

    /** The host gives the ad's TextureView its surface once the view is drawn. */
    private static SurfaceTexture giveSurface(ViewCandidate view) {
        // Setting mSurface makes TextureView.isAvailable() report true, which the listener call
        // alone would not.
        SurfaceTexture texture = new SurfaceTexture(0);
        ReflectionHelpers.setField(view.getTextureView(), "mSurface", texture);
        view.getTextureView().getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 320, 320);
        return texture;
    }

    /** Plays time forward in steps, drawing a frame after each as the host would. */
    private static void play(TextureView view, SurfaceTexture texture, int millis) {
        // Steps of 500 ms, each followed by a frame: 11000 ms is 22 steps, past the 10 s media.
        for (int t = 0; t < millis; t += 500) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
            view.getSurfaceTextureListener().onSurfaceTextureUpdated(texture);
        }
    }

    private ScrollView scroll;

    /** A container at the top of a ScrollView with a long page below it. */
    private PelvarixAdRequest scrollViewRequest() {
        scroll = new ScrollView(activity);
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        FrameLayout container = new FrameLayout(activity);
        // The container is full width and as tall as its content, and the 3000 px view under it
        // lets the page scroll it out of sight.
        page.addView(container, -1, -2);
        page.addView(new View(activity), -1, 3000);
        scroll.addView(page);
        activity.setContentView(scroll);
        PelvarixAdRequest request = new PelvarixAdRequest();
        request.setContainer(container);
        return request;
    }

    private void scrollTo(int y) {
        scroll.scrollTo(0, y);
        // The scroll listeners are called directly so the ad's visibility check runs at once.
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void playsInAContainerOfAScrollViewWhileHalfVisible() throws Exception {
        PelvarixAdRequest request = scrollViewRequest();
        request.setAge(30);
        request.setGender(PelvarixAdRequest.Gender.FEMALE);
        request.addKeyword("news");
        load("pid-plain", request);

        assertEquals(List.of("received"), calls);
        String query = server.hits("/mob").get(0);
        for (String part : new String[] {"id=pid-plain", "age=30", "gender=FEMALE", "kw=news"}) {
            assertTrue(query, query.contains(part));
        }
        ViewCandidate view = adView(request.getContainer());
        // The ad view has taken a real height from its content.
        assertTrue(view.getHeight() > 1);
        SurfaceTexture texture = giveSurface(view);
        assertTrue(player().isPlaying());
        assertNotNull(server.awaitHit("/track/impression?pid=pid-plain", 5000));
        assertNotNull(server.awaitHit("/track/start?pid=pid-plain", 5000));

        // Three quarters scrolled off leaves a quarter showing, below half, so the player pauses.
        scrollTo(view.getHeight() * 3 / 4);
        assertFalse(player().isPlaying());
        scrollTo(0);
        assertTrue(player().isPlaying());

        // 11 s covers the whole 10 s media; each quartile is reported once however many frames
        // pass it.
        play(view.getTextureView(), texture, 11000);
        assertNotNull(server.awaitHit("/track/complete", 5000));
        for (String quartile : new String[] {"firstQuartile", "midpoint", "thirdQuartile"}) {
            assertNotNull(server.awaitHit("/track/" + quartile, 5000));
            assertEquals(1, server.hits("/track/" + quartile).size());
        }
        assertEquals(View.VISIBLE, view.getCompleteCover().getVisibility());
        // Playing, pausing and completing add no listener calls after received.
        assertEquals(List.of("received"), calls);
    }

    @Test
    public void anAdReadyOutOfViewPlaysFromTheStartWhenScrolledIn() throws Exception {
        PelvarixAdRequest request = scrollViewRequest();
        load("pid-below-fold", request);
        ViewCandidate view = adView(request.getContainer());
        // Ready while 2000 px down the page, the ad must not start until scrolled in.
        scrollTo(2000);
        SurfaceTexture texture = giveSurface(view);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        scrollTo(0);
        play(view.getTextureView(), texture, 1000);
        assertTrue(player().isPlaying());
        // After about 1 s in view the position is still under the 5000 ms midpoint, so it started
        // from the beginning.
        assertTrue(player().getCurrentPosition() < 5000);
        assertTrue(server.hits("/track/complete").isEmpty());
    }

    @Test
    public void splicesTheAdRowIntoAListView() throws Exception {
        ListView list = new ListView(activity);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            items.add("item " + i);
        }
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, items));
        activity.setContentView(list);
        PelvarixAdRequest request = new PelvarixAdRequest();
        request.setContainer(list);
        // Position 2 of the wrapped list: 30 items plus the ad make 31 rows, and "item 2" moves to
        // row 3.
        request.setAdPosition(2);
        load("pid-list", request);

        assertEquals(List.of("received"), calls);
        assertTrue(list.getAdapter() instanceof InReadAdapterWrapper);
        assertEquals(31, list.getAdapter().getCount());
        assertEquals("item 2", list.getAdapter().getItem(3));
        ViewCandidate view = adView(list);
        assertEquals(view, list.getChildAt(2));
        // Shown before it had a surface: the surface starts it without a scroll
        giveSurface(view);
        assertTrue(player().isPlaying());

        // Selecting row 20 scrolls the ad row off screen, which pauses it.
        list.setSelection(20);
        shadowOf(getMainLooper()).idle();
        assertFalse(player().isPlaying());
    }

    /** An app's adapter as the SDK asks for it: positions without the ad row. */
    static class Rows extends AbsRecyclerAdapter<RecyclerView.ViewHolder> {
        final List<String> items = new ArrayList<>();

        protected RecyclerView.ViewHolder onWrapViewHolder(ViewGroup parent, int viewType) {
            TextView row = new TextView(parent.getContext());
            // Rows are 20 px high, so 41 rows make a list long enough to scroll the ad away.
            row.setLayoutParams(new RecyclerView.LayoutParams(-1, 20));
            return new RecyclerView.ViewHolder(row) { };
        }

        protected void bindWrapViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(items.get(position));
        }

        protected int getWrapItemCount() {
            return items.size();
        }
    }

    private static String row(RecyclerView recycler, int position) {
        return ((TextView) recycler.findViewHolderForAdapterPosition(position).itemView).getText().toString();
    }

    @Test
    public void keepsTheAdRowInPlaceInARecyclerView() throws Exception {
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        Rows rows = new Rows();
        for (int i = 0; i < 40; i++) {
            rows.items.add("item " + i);
        }
        recycler.setAdapter(rows);
        activity.setContentView(recycler);
        List<Integer> moves = new ArrayList<>();
        PelvarixAdRequest request = new PelvarixAdRequest();
        request.setContainer(recycler);
        request.setAdPosition(2);
        request.setAdPositionMovedListener(moves::add);
        load("pid-recycler", request);

        assertEquals(List.of("received"), calls);
        assertEquals(41, rows.getItemCount());
        rows.items.add(0, "new item");
        // The wrap notifications take positions in the app's list, without the ad row.
        rows.wrapNotifyItemInserted(0);
        // An insert before the ad moves it from 2 to 3, and the listener hears at once, before any
        // layout.
        assertEquals(List.of(3), moves);
        shadowOf(getMainLooper()).idle();
        ViewCandidate view = adView(recycler);
        assertEquals(3, recycler.getChildAdapterPosition(view));
        // Row 2 now holds "item 1" since "new item" took row 0.
        assertEquals("item 1", row(recycler, 2));
        rows.items.remove(5);
        // Removing items[5] ("item 4") after the ad leaves it at 3 and reports no move.
        rows.wrapNotifyItemRemoved(5);
        shadowOf(getMainLooper()).idle();
        assertEquals(3, recycler.getChildAdapterPosition(view));
        assertEquals("item 2", row(recycler, 4));
        assertEquals("item 3", row(recycler, 5));
        assertEquals(List.of(3), moves);
        giveSurface(view);
        assertTrue(player().isPlaying());

        // Scrolling 2000 px takes the ad row out of view.
        recycler.scrollBy(0, 2000);
        assertFalse(player().isPlaying());
    }

    /** The rows shown at adapter positions 0 to count - 1; the ad row is "ad". */
    private static List<String> shown(RecyclerView recycler, int count) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            View row = recycler.findViewHolderForAdapterPosition(i).itemView;
            shown.add(row instanceof TextView ? ((TextView) row).getText().toString() : "ad");
        }
        return shown;
    }

    @Test
    public void rangeNotificationsKeepTheAdRowInPlace() {
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // Without change animations each position has a single holder for shown() to read.
        recycler.setItemAnimator(null);
        Rows rows = new Rows();
        for (int i = 0; i < 20; i++) {
            rows.items.add("card " + i);
        }
        recycler.setAdapter(rows);
        activity.setContentView(recycler);
        List<Integer> moves = new ArrayList<>();
        PelvarixAdRequest request = new PelvarixAdRequest();
        request.setAdPosition(3);
        request.setAdPositionMovedListener(moves::add);
        // Placing the ad row through the adapter needs no load.
        rows.setAdPosition(request);
        shadowOf(getMainLooper()).idle();

        rows.items.addAll(1, List.of("a", "b", "c"));
        // Three rows inserted before the ad move it from 3 to 6.
        rows.wrapNotifyItemRangeInserted(1, 3);
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("card 0", "a", "b", "c", "card 1", "card 2", "ad", "card 3"), shown(recycler, 8));

        // Across the ad, then after it
        for (int i = 0; i < 8; i++) {
            rows.items.set(i, "x" + i);
        }
        // The changed range spans the ad: app items 0 to 7 take rows 0 to 5 and 7 to 8 around it.
        rows.wrapNotifyItemRangeChanged(0, 8);
        rows.items.set(8, "y8");
        rows.wrapNotifyItemRangeChanged(8, 1);
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("x0", "x1", "x2", "x3", "x4", "x5", "ad", "x6", "x7", "y8", "card 6"), shown(recycler, 11));

        rows.items.subList(8, 10).clear();
        // Removing rows after the ad leaves it at 6.
        rows.wrapNotifyItemRangeRemoved(8, 2);
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("x5", "ad", "x6", "x7", "card 7"), shown(recycler, 10).subList(5, 10));

        rows.items.subList(4, 8).clear();
        // This removal spans the ad: items 4 and 5 were before it, so it moves back to 4.
        rows.wrapNotifyItemRangeRemoved(4, 4);
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("x0", "x1", "x2", "x3", "ad", "card 7", "card 8"), shown(recycler, 7));

        // Inserted after the ad: a row, then a range at the ad's own position; the ad keeps its view
        View adRow = recycler.findViewHolderForAdapterPosition(4).itemView;
        rows.items.add(5, "i5");
        rows.wrapNotifyItemInserted(5);
        rows.items.addAll(4, List.of("r1", "r2"));
        rows.wrapNotifyItemRangeInserted(4, 2);
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("x3", "ad", "r1", "r2", "card 7", "i5", "card 8"), shown(recycler, 10).subList(3, 10));
        // The ad row's view is kept, not rebound, through both inserts.
        assertSame(adRow, recycler.findViewHolderForAdapterPosition(4).itemView);
        assertEquals(List.of(6, 6, 4, 4), moves);
    }

    @Test
    public void adaptersAskTheWrappedItemOfEachRow() {
        // RecyclerView: the last row, after the ad, is the footer; the no-ad marker adds no row
        Rows rows = new Rows() {
            // The last app item is the footer, here card 9.
            protected int getWrapItemViewType(int position) {
                return position == items.size() - 1 ? TYPE_FOOTER : TYPE_NORMAL;
            }
        };
        for (int i = 0; i < 10; i++) {
            rows.items.add("card " + i);
        }
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(rows);
        activity.setContentView(recycler);
        shadowOf(getMainLooper()).idle();
        rows.setAdPosition(new PelvarixAdRequest());
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("card 0", "card 1"), shown(recycler, 2));
        PelvarixAdRequest request = new PelvarixAdRequest();
        request.setAdPosition(3);
        rows.setAdPosition(request);
        // Rows 9 and 10 hold cards 8 and 9, a plain one and the footer
        assertEquals(rows.getItemViewType(0), rows.getItemViewType(9));
        assertFalse(rows.getItemViewType(0) == rows.getItemViewType(10));

        // ListView: types of rows after the ad, and an ad asked past the end goes last
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, List.of("a", "b", "c")) {
            public int getViewTypeCount() { return 2; }
            public int getItemViewType(int position) { return getItem(position).equals("c") ? 1 : 0; }
        });
        request.setContainer(list);
        request.setAdPosition(1);
        // With the ad at row 1, row 3 holds "c", whose type is 1.
        assertEquals(1, new InReadAdapterWrapper(request).getItemViewType(3));
        // A position past the 3 items puts the ad last, at row 3; getItem there gives 3.
        request.setAdPosition(10);
        InReadAdapterWrapper wrapper = new InReadAdapterWrapper(request);
        assertEquals(4, wrapper.getCount());
        assertEquals("c", wrapper.getItem(2));
        assertEquals(3, wrapper.getItem(3));
    }

    private void assertFails(String pid, String errorCode) throws Exception {
        // Every failure reaches the app as NO_FILL; a null code means no error URL is checked
        // here.
        load(pid, scrollViewRequest());
        assertEquals(List.of("failed NO_FILL"), calls);
        if (errorCode != null) {
            String hit = server.awaitHit("/track/error?pid=" + pid, 5000);
            assertNotNull(hit);
            // The error URL's query ends with the code the failure reported.
            assertTrue(hit, hit.endsWith("code=" + errorCode));
        }
    }

    @Test
    public void followsAWrapperAndReportsFailuresToTheErrorUrl() throws Exception {
        load("pid-wrapper1", scrollViewRequest());
        assertEquals(List.of("received"), calls);
        // A single wrapper means one fetch of the wrapped document.
        assertEquals(1, server.hits("/vast?pid=pid-wrapper1&left=0").size());

        assertFails("pid-vpaid", "901");
        assertFails("pid-nomedia", "401");
        assertFails("pid-nofill", null);
        assertTrue(server.hits("/track/error?pid=pid-nofill").isEmpty());
        // A failing server is reported as NETWORK_ERROR, not NO_FILL.
        load("pid-down", scrollViewRequest());
        assertEquals(List.of("failed NETWORK_ERROR"), calls);
    }

    @Test
    public void followsFiveWrappersButNoMore() throws Exception {
        load("pid-wrapper5", scrollViewRequest());
        assertEquals(List.of("received"), calls);
        // pid-wrapper5 chains five wrappers; all are followed.
        assertEquals(5, server.hits("/vast?pid=pid-wrapper5").size());

        // A sixth wrapper is not fetched, and the failure reports 302.
        assertFails("pid-wrapper6", "302");
        assertEquals(5, server.hits("/vast?pid=pid-wrapper6").size());
    }

    private ViewCandidate playing(String pid) throws Exception {
        PelvarixAdRequest request = scrollViewRequest();
        load(pid, request);
        ViewCandidate view = adView(request.getContainer());
        giveSurface(view);
        assertTrue(player().isPlaying());
        return view;
    }

    @Test
    public void mutesReplaysAndOpensTheFullScreen() throws Exception {
        ViewCandidate view = playing("pid-controls");
        // The texture giveSurface set on the in-read view.
        SurfaceTexture texture = ReflectionHelpers.getField(view.getTextureView(), "mSurface");
        // The ad starts muted; each tap on the switcher flips it and reports the change.
        assertTrue(player().isMuted());
        view.getAudioSwitcher().performClick();
        assertFalse(player().isMuted());
        assertNotNull(server.awaitHit("/track/unmute", 5000));
        view.getAudioSwitcher().performClick();
        assertTrue(player().isMuted());
        assertNotNull(server.awaitHit("/track/mute", 5000));

        // After 3.5 s of play, Learn more is shown.
        play(view.getTextureView(), texture, 3500);
        assertEquals(View.VISIBLE, view.getLearnMore().getVisibility());
        view.getLearnMore().performClick();
        assertNotNull(server.awaitHit("/track/fullscreen", 5000));
        // Opening the full screen reports present to the app.
        assertEquals(List.of("received", "present"), calls);
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(PelvarixActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("outStream", intent.getStringExtra("adType"));
        assertTrue(AdSessionStore.getInstance().hasValue("_vpon_out_stream_activity_activated"));

        // Played on in full screen, its frames report the time
        ActivityController<PelvarixActivity> screen = Robolectric.buildActivity(PelvarixActivity.class, intent).setup();
        // The full screen's TextureView is the first child of its first content child.
        TextureView full = (TextureView) ((ViewGroup) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        SurfaceTexture fullTexture = new SurfaceTexture(0);
        full.getSurfaceTextureListener().onSurfaceTextureAvailable(fullTexture, 640, 360);
        // 3.5 s in-read plus 2 s here passes the 5 s midpoint.
        play(full, fullTexture, 2000);
        assertNotNull(server.awaitHit("/track/midpoint", 5000));

        // Leaving: the app's onResume gives the player the in-read surface before the full
        // screen's surface goes
        screen.get().finish();
        screen.pause();
        ad.resume();
        full.getSurfaceTextureListener().onSurfaceTextureDestroyed(fullTexture);
        screen.stop().destroy();
        // After leaving, the player is attached to the in-read surface again.
        assertTrue(player().isSurfaceAttached());
        assertEquals(List.of("received", "present", "dismiss"), calls);
        assertNotNull(server.awaitHit("/track/exitFullscreen", 5000));
        assertFalse(AdSessionStore.getInstance().hasValue("_vpon_out_stream_activity_activated"));

        // 7 s more passes the end at 10 s; the replay panel restarts it.
        play(view.getTextureView(), texture, 7000);
        assertFalse(player().isPlaying());
        view.getReplayPanel().performClick();
        assertTrue(player().isPlaying());
        assertNotNull(server.awaitHit("/track/rewind", 5000));
    }

    @Test
    public void pausesResumesAndDestroys() throws Exception {
        playing("pid-life");
        VponMediaPlayer player = player();
        // Plays 1 s before the pause.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        ad.pause();
        assertFalse(player.isPlaying());
        ad.resume();
        assertTrue(player.isPlaying());
        // Out of view, a resumed ad stays paused; a paused player is released too
        scrollTo(2000);
        ad.pause();
        ad.resume();
        assertFalse(player.isPlaying());
        String txId = ReflectionHelpers.getField(ad, "transactionId");
        ad.destroy();
        // destroy removes the session from the store and releases the player.
        assertNull(AdSessionStore.getInstance().get(txId));
        assertFalse(player.isPrepared());
    }

    @Test
    public void resumeWithoutSurfaceWaitsForItAndDestroyingAnotherAdLeavesThisOne() throws Exception {
        PelvarixAdRequest top = scrollViewRequest();
        // The second container goes between the top one and the long filler.
        FrameLayout below = new FrameLayout(activity);
        ((ViewGroup) top.getContainer().getParent()).addView(below, 1, new LinearLayout.LayoutParams(-1, -2));
        PelvarixAdRequest belowRequest = new PelvarixAdRequest();
        belowRequest.setContainer(below);
        load("pid-below", belowRequest);
        // Kept, since the next load replaces ad.
        PelvarixInReadAd belowAd = ad;

        load("pid-top", top);
        // Paused and resumed before any surface, it waits for the surface to play.
        ad.pause();
        ad.resume();
        giveSurface(adView(top.getContainer()));
        VponMediaPlayer player = player();
        assertTrue(player.isPlaying());
        // The second load cleared calls, so this shows only the top ad's events.
        assertEquals(List.of("received"), calls);

        // Destroying the other ad leaves this player still under scroll control and reports no
        // error.
        belowAd.destroy();
        scrollTo(2000);
        assertFalse(player.isPlaying());
        assertTrue(server.hits("/track/error").isEmpty());
    }
}
