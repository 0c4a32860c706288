package pelvarix;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.pelvarix.ads.PelvarixAdRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StandInAdServer;

@RunWith(RobolectricTestRunner.class)
public class InReadAdHandlersTest {

    private Activity activity;
    /**
     * Each visible share the notifier reports is appended here in order.
     */
    private final List<Double> ratios = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private InReadAdHandlers.ScrollVisibilityNotifier notifier(ViewGroup container, int adPosition) {
        PelvarixAdRequest request = new PelvarixAdRequest();
        request.setContainer(container);
        request.setAdPosition(adPosition);
        // ScrollVisibilityNotifier is an inner class, so it needs an InReadAdHandlers instance.
        return new InReadAdHandlers().new ScrollVisibilityNotifier(ratios::add, request);
    }

    @Test
    public void overlayWithoutAReplayTextStillScalesItsOtherViews() {
        // initViews sets only the logo, and scaling must skip the views left null.
        AbsAdOverlayLayout overlay = new AbsAdOverlayLayout(activity) {
            protected void initViews() {
                logoImage = new ImageView(getContext());
                addView(logoImage, new LayoutParams(19, 15));
            }
        };
        overlay.onFinishInflate();
        overlay.layout(0, 0, 640, 360);
        // Laid out 640 wide, the 19-px logo is scaled to 38, twice its size.
        assertEquals(38, overlay.logoImage.getLayoutParams().width);
    }

    @Test
    public void scrollViewReportsTheVisibleShareOfTheContainer() {
        ScrollView scroll = new ScrollView(activity);
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        FrameLayout container = new FrameLayout(activity);
        // A 400-px container at the top of the page, with 3000 px of filler below so the page can
        // scroll past it.
        page.addView(container, -1, 400);
        page.addView(new View(activity), -1, 3000);
        scroll.addView(page);
        activity.setContentView(scroll);
        shadowOf(getMainLooper()).idle();
        InReadAdHandlers.ScrollVisibilityNotifier notifier = notifier(container, -999);

        // Offsets 0, 100, 300 and 400 leave 400, 300, 100 and 0 of the container's 400 px visible.
        for (int y : new int[] {0, 100, 300, 400}) {
            scroll.scrollTo(0, y);
            notifier.onScrollChanged();
        }
        assertEquals(List.of(1.0, 0.75, 0.25, 0.0), ratios);
    }

    @Test
    public void listViewCountsAnInnerRowWholeAndClipsTheFirstAndLastRows() {
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                Collections.nCopies(30, "row")));
        activity.setContentView(list);
        shadowOf(getMainLooper()).idle();
        InReadAdHandlers.ScrollVisibilityNotifier notifier = notifier(list, 3);
        // The list starts empty here, so only the onScroll reports below are counted.
        ratios.clear();

        // The ad is row 3. Rows 0 to 7 hold it whole, rows 0 to 2 and rows 4 onward miss it, and
        // with row 3 first and a quarter of it above the top, 0.75 shows.
        notifier.onScroll(list, 0, 8, 30);
        notifier.onScroll(list, 0, 3, 30);
        notifier.onScroll(list, 4, 8, 30);
        int height = list.getChildAt(0).getHeight();
        list.setSelectionFromTop(3, -height / 4);
        shadowOf(getMainLooper()).idle();
        notifier.onScroll(list, list.getFirstVisiblePosition(), list.getChildCount(), 30);
        assertEquals(List.of(1.0, 0.0, 0.0, 0.75), ratios);

        // The ad as the last row, 41 % of it above the list's bottom edge
        ratios.clear();
        notifier = notifier(list, 10);
        list.setSelectionFromTop(10, list.getHeight() - height * 41 / 100);
        shadowOf(getMainLooper()).idle();
        notifier.onScroll(list, list.getFirstVisiblePosition(), list.getChildCount(), 30);
        // Integer arithmetic matches the pixel offset set above, so rounding cannot cause a
        // mismatch.
        assertEquals(List.of((height * 41 / 100) / (double) height), ratios);
    }

    @Test
    public void recyclerViewClipsTheAdRowAtTheTopAndTheBottom() {
        RecyclerView recycler = new RecyclerView(activity);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recycler.setLayoutManager(layoutManager);
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View row = new View(parent.getContext());
                // Rows are 100 px in a 450-px list, so row 4 spans 400 to 500 and 50 px, half of
                // it, shows. Scrolled to the top at offset -25, 75 px show.
                row.setLayoutParams(new RecyclerView.LayoutParams(-1, 100));
                return new RecyclerView.ViewHolder(row) { };
            }

            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            public int getItemCount() {
                return 30;
            }
        });
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(recycler, -1, 450);
        activity.setContentView(frame);
        shadowOf(getMainLooper()).idle();

        notifier(recycler, 4).onScrolled(recycler, 0, 0);
        layoutManager.scrollToPositionWithOffset(4, -25);
        shadowOf(getMainLooper()).idle();
        notifier(recycler, 4).onScrolled(recycler, 0, 0);
        assertEquals(List.of(0.5, 0.75), ratios);
    }

    @Test
    public void quartilesFireOncePerPlayAndProgressNearItsOffset() throws Exception {
        StandInAdServer server = new StandInAdServer();
        server.start();
        try {
            VastAd vast = new VastAd();
            // A 10-s video puts the quartiles at 2.5, 5 and 7.5 s.
            vast.setDuration("00:00:10.000");
            for (String event : new String[] {"firstQuartile", "midpoint", "thirdQuartile"}) {
                vast.addTrackingEvent(event, null, server.url("/track/" + event));
            }
            vast.addTrackingEvent("progress", "00:00:05.000", server.url("/track/progress5"));
            vast.addTrackingEvent("progress", "00:00:10.000", server.url("/track/progress10"));
            InReadAdHandlers.OutStreamStatusHandler handler =
                    new InReadAdHandlers().new OutStreamStatusHandler(activity, vast);

            // onVideoPlaying and onVideoRewind each start a play, and firstQuartile fires once in
            // each of the three. Progress at 5 s fires at 4950 but not at 4850, and progress at 10
            // s can only come from onVideoEnded.
            handler.onVideoPlaying();
            handler.onVideoTimeUpdate(2400);
            handler.onVideoTimeUpdate(4850);
            handler.onVideoPlaying();
            for (double time : new double[] {2600, 2700, 4950, 5050, 8000}) {
                handler.onVideoTimeUpdate(time);
            }
            handler.onVideoEnded();
            handler.onVideoRewind();
            handler.onVideoTimeUpdate(2600);

            String[] events = {"firstQuartile", "midpoint", "thirdQuartile", "progress5", "progress10"};
            int[] counts = {3, 1, 1, 1, 1};
            // Tracking requests are sent asynchronously, so this waits up to 5 s for all 7 hits.
            long end = System.currentTimeMillis() + 5000;
            while (server.hits("/track/").size() < 7 && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            for (int i = 0; i < events.length; i++) {
                // After the wait, the short timeout only confirms the hit is present.
                assertNotNull(server.awaitHit("/track/" + events[i], 10));
                assertEquals(events[i], counts[i], server.hits("/track/" + events[i]).size());
            }
        } finally {
            server.shutdown();
        }
    }
}
