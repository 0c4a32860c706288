/*
 * Tracks how much of an in-read video ad is on screen and reports the ad's VAST playback events.
 * ScrollVisibilityNotifier is attached as a RecyclerView, ListView or view-tree scroll listener.
 * It turns the position of the ad row or ad container into a visible fraction, which it passes to
 * a VisibilityListener through onVisibilityChange. OutStreamStatusHandler receives player
 * callbacks, looks up the VastAd URLs for the matching event type and sends each one as a request
 * through RestUtil. onVideoPlaying must run before progress events can fire, because it builds the
 * progress map; play and rewind both clear the quartile flags. Entering full screen shares the
 * ad's transaction id and this handler with the full-screen activity through AdSessionStore.
 */
package pelvarix;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ScrollView;

import com.pelvarix.ads.PelvarixAdRequest;
import com.pelvarix.widget.PelvarixActivity;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Groups two inner, non-static classes, so each one can only be created through an
 * InReadAdHandlers instance.
 */
public class InReadAdHandlers {


    /**
     * Sends 1.0 for a fully visible ad and 0.0 for a hidden one, and a computed fraction in
     * between. Fractions are not clamped, and each path decides visibility in its own way.
     */
    public class ScrollVisibilityNotifier extends RecyclerView.OnScrollListener implements ViewTreeObserver.OnScrollChangedListener, AbsListView.OnScrollListener {

        private PelvarixAdRequest adRequest;
        private VideoEventListener.VisibilityListener listener;
        /**
         * Set only by findScrollParent. It stays null when the container is itself a ListView or
         * RecyclerView, or when no ScrollView or ListView ancestor exists; onScrollChanged then
         * reports 0.0.
         */
        private ViewGroup scrollParent = null;

        /**
         * Walks up the parent chain recursively and stops at the first ScrollView or ListView
         * ancestor. A parent that is not a ViewGroup, or the top of the hierarchy, ends the walk
         * and leaves scrollParent as it was.
         */
        private void findScrollParent(View aView) {
            ViewParent viewParent = aView.getParent();
            if (viewParent != null) {
                Logger.debug("ScrollVisibilityNotifier", "viewParent instanceOf ScrollView ? " + (viewParent instanceof ScrollView));
                if (viewParent instanceof ViewGroup) {
                    ViewGroup viewGroup = (ViewGroup) viewParent;
                    if (viewGroup instanceof ScrollView || viewGroup instanceof ListView) {
                        scrollParent = viewGroup;
                    } else {
                        findScrollParent(viewGroup);
                    }
                }
            }
        }

        /**
         * The ancestor search is skipped when the container is a list. Such containers get
         * visibility from item positions in onScrolled or onScroll rather than from
         * onScrollChanged.
         */
        public ScrollVisibilityNotifier(VideoEventListener.VisibilityListener aListener, PelvarixAdRequest adRequest) {
            this.listener = aListener;
            this.adRequest = adRequest;
            ViewGroup container = adRequest.getContainer();
            if (!(container instanceof ListView || container instanceof RecyclerView)) {
                findScrollParent(adRequest.getContainer());
            }
        }

        /**
         * Chooses the handler by layout manager type. GridLayoutManager extends
         * LinearLayoutManager, so it takes the linear path. Any other layout manager produces no
         * visibility report.
         */
        @Override
        public void onScrolled(@NonNull android.support.v7.widget.RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            Logger.verbose("ScrollVisibilityNotifier", "dy : " + dy);
            Logger.verbose("ScrollVisibilityNotifier", "recycler.getTop : " + recyclerView.getTop());
            Logger.verbose("ScrollVisibilityNotifier", "recycler.getBottom : " + recyclerView.getBottom());
            Logger.verbose("ScrollVisibilityNotifier", "recycler.getHeight : " + recyclerView.getHeight());

            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                handleLinearLayoutManager(recyclerView);
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                handleStaggeredGridLayoutManager(recyclerView);
            }

        }

        /**
         * Compares the ad's adapter position with the first and last visible positions. Cases 1
         * and 3 compute a partial fraction for an ad at either edge. Case 2 handles an ad strictly
         * inside the range, and case 4 handles an ad outside it.
         */
        private void handleLinearLayoutManager(RecyclerView recyclerView){
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager == null) {
                return;
            }

            int childCount = layoutManager.getChildCount();
            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
            int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

            Logger.debug("ScrollVisibilityNotifier", "handleLinearLayoutManager.findFirstVisibleItemPosition : " + firstVisibleItemPosition);
            Logger.debug("ScrollVisibilityNotifier", "handleLinearLayoutManager.findLastVisibleItemPosition : " + lastVisibleItemPosition);

            // Child 0 is taken to be the view at the first visible position. This is used only
            // when the ad is that first item.
            final View v = recyclerView.getChildAt(0);
            int adPosition = adRequest.getAdPosition();
            if (firstVisibleItemPosition == adPosition) {
                Logger.verbose("ScrollVisibilityNotifier", "case 1");
                Logger.verbose("ScrollVisibilityNotifier", "v.getHeight : " + v.getHeight());
                Logger.verbose("ScrollVisibilityNotifier", "v.getTop : " + v.getTop());
                // The view's top is negative once it is scrolled past the top edge. Example:
                // height 400 and top -100 give (400 - 100) / 400 = 0.75.
                listener.onVisibilityChange(((double) v.getHeight() + (double) v.getTop()) / (double) v.getHeight());
            } else if (firstVisibleItemPosition < adPosition && adPosition < lastVisibleItemPosition) {
                Logger.verbose("ScrollVisibilityNotifier", "case 2");
                for (int i = 0; i < childCount; i++) {
                    final View v2 = recyclerView.getChildAt(i);
                    Logger.verbose("ScrollVisibilityNotifier", "X2.tag : " + v2.getTag());
                    Logger.verbose("ScrollVisibilityNotifier", "X2.getHeight : " + v2.getHeight());
                    Logger.verbose("ScrollVisibilityNotifier", "X2.getTop : " + v2.getTop());
                    Logger.verbose("ScrollVisibilityNotifier", "X2.getBottom : " + v2.getBottom());
                    if (v2.getTag() != null && v2.getTag().equals("general")) {
                        if (v2.getHeight() != 1) {
                            listener.onVisibilityChange(1.0d);
                            return;
                        }
                    }
                }
                listener.onVisibilityChange(0.0d);
            } else if (lastVisibleItemPosition == adPosition) {
                Logger.verbose("ScrollVisibilityNotifier", "case 3");
                // The child index is the ad's offset from the first visible position, which
                // assumes children are ordered by adapter position.
                final View v2 = recyclerView.getChildAt(lastVisibleItemPosition - firstVisibleItemPosition);
                if (v2.getTag() != null) {
                    Logger.verbose("ScrollVisibilityNotifier", "v2.tag : " + v2.getTag());
                    Logger.verbose("ScrollVisibilityNotifier", "v2.getHeight : " + v2.getHeight());
                    Logger.verbose("ScrollVisibilityNotifier", "v2.getTop : " + v2.getTop());
                    Logger.verbose("ScrollVisibilityNotifier", "v2.getBottom : " + v2.getBottom());
                }
                // Measures how far the ad row reaches above the list's bottom. Example: bottom
                // 1000, top 700 and height 400 give 300 / 400 = 0.75.
                listener.onVisibilityChange(((double) recyclerView.getBottom() - (double) v2.getTop()) / (double) v2.getHeight());
            } else {
                // Also covers NO_POSITION (-1) results, which fall outside the ad's range.
                Logger.verbose("ScrollVisibilityNotifier", "case 4");
                Logger.verbose("ScrollVisibilityNotifier", "findFirstVisibleItemPosition : " + firstVisibleItemPosition);
                Logger.verbose("ScrollVisibilityNotifier", "findLastVisibleItemPosition : " + lastVisibleItemPosition);
                listener.onVisibilityChange(0.0d);
            }
        }


        /**
         * Works like the linear handler, but the first and last positions come as arrays with one
         * entry per span.
         */
        private void handleStaggeredGridLayoutManager(RecyclerView recyclerView){
            StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager == null) {
                return;
            }
            int adPosition = adRequest.getAdPosition();

            int childCount = layoutManager.getChildCount();

            // Passing null makes the layout manager allocate arrays sized to its span count.
            int[] firstVisibleItemPositions = layoutManager.findFirstVisibleItemPositions(null);
            int[] lastVisibleItemPositions = layoutManager.findLastVisibleItemPositions(null);

            Logger.debug("ScrollVisibilityNotifier", "handleStaggeredGridLayoutManager.firstVisibleItemPositions.length : " + firstVisibleItemPositions.length);
            Logger.debug("ScrollVisibilityNotifier", "handleStaggeredGridLayoutManager.lastVisibleItemPositions.length : " + lastVisibleItemPositions.length);

            // Span 0's first position and the final span's last position are taken as the overall
            // visible range.
            int firstVisibleItemPosition = firstVisibleItemPositions[0];
            int lastVisibleItemPosition = lastVisibleItemPositions[lastVisibleItemPositions.length-1];
            // Uses the same "general" tag rule as linear case 2 for an ad strictly inside the
            // range.
            if (firstVisibleItemPosition < adPosition && adPosition < lastVisibleItemPosition) {
                // Checking the visibility of every child...
                Logger.verbose("ScrollVisibilityNotifier", "case 10");
                for (int i = 0; i < childCount; i++)
                {
                    final View v2 = recyclerView.getChildAt(i);
                    Logger.verbose("ScrollVisibilityNotifier", "Z2.tag : " + v2.getTag());
                    Logger.verbose("ScrollVisibilityNotifier", "Z2.getHeight : " + v2.getHeight());
                    Logger.verbose("ScrollVisibilityNotifier", "Z2.getTop : " + v2.getTop());
                    Logger.verbose("ScrollVisibilityNotifier", "Z2.getBottom : " + v2.getBottom());

                    if (v2.getTag() != null
                            && v2.getTag().equals("general")
                            && v2.getHeight() != 1)
                    {
                        listener.onVisibilityChange(1.0d);
                        return;
                    }
                }
                listener.onVisibilityChange(0.0d);
            } else if (adPosition >= firstVisibleItemPosition && adPosition <= lastVisibleItemPosition) {
                // count ends as the index of the span whose first visible position is the ad. It
                // is then used directly as a child index. Example: first positions [4, 5] with ad
                // 5 give count 1, so getChildAt(1) is used.
                int count = 0;
                boolean exists = false;
                for (int i : firstVisibleItemPositions) {
                    if (i == adPosition) {
                        exists = true;
                        break;
                    }
                    count += 1;
                }
                if (exists) {
                    Logger.verbose("ScrollVisibilityNotifier", "case 1");
                    final View v = recyclerView.getChildAt(count);
                    // ratio of the visible part of the top cell
                    listener.onVisibilityChange(((double) v.getHeight() + (double) v.getTop()) / (double) v.getHeight());
                } else {
                    // Searches the last-visible positions next. When the ad is found in neither
                    // array, no visibility is reported on this scroll.
                    count = 0;
                    exists = false;
                    for (int i : lastVisibleItemPositions) {
                        if (i == adPosition) {
                            exists = true;
                            break;
                        }
                        count += 1;
                    }
                    if (exists) {
                        Logger.verbose("ScrollVisibilityNotifier", "case 3");
                        // lastVisibleItemPositions[count] equals the ad position, so the child
                        // index is the ad's offset from the first visible position.
                        final View v2 = recyclerView.getChildAt(lastVisibleItemPositions[count] - firstVisibleItemPosition);
                        if (v2.getTag() != null) {
                            Logger.verbose("ScrollVisibilityNotifier", "v2.tag : " + v2.getTag());
                            Logger.verbose("ScrollVisibilityNotifier", "v2.getHeight : " + v2.getHeight());
                            Logger.verbose("ScrollVisibilityNotifier", "v2.getTop : " + v2.getTop());
                            Logger.verbose("ScrollVisibilityNotifier", "v2.getBottom : " + v2.getBottom());
                        }

                        listener.onVisibilityChange(((double) recyclerView.getBottom() - (double) v2.getTop()) / (double) v2.getHeight());
                    }
                }
            } else {
                listener.onVisibilityChange(0.0d);
            }
        }

        /**
         * Serves containers inside a ScrollView or ListView ancestor. getDrawingRect gives the
         * container's full bounds. getChildVisibleRect clips that rect to the part visible in
         * scrollParent and returns false when no part is visible.
         */
        @Override
        public void onScrollChanged() {
            Logger.debug("ScrollVisibilityNotifier", "onScrollChanged invoked!!");
            final Rect originalRect = new Rect();
            final ViewGroup adContainer = adRequest.getContainer();
            adContainer.getDrawingRect(originalRect);
            Logger.verbose("ScrollVisibilityNotifier", "originalRect(" + originalRect.left + "/" + originalRect.top + "/" + originalRect.right + "/" + originalRect.bottom + ") ");
            if (scrollParent != null && scrollParent.getChildVisibleRect(adContainer, originalRect, null)) {
                Logger.verbose("ScrollVisibilityNotifier", "originalRect.width : " + originalRect.width());
                Logger.verbose("ScrollVisibilityNotifier", "originalRect.height : " + originalRect.height());
                // Example: a 500-pixel container with 200 pixels showing gives 0.4.
                double ratio = ((double) originalRect.height()) / adContainer.getHeight();

                listener.onVisibilityChange(ratio);
            } else {
                listener.onVisibilityChange(0.0);
            }
        }

        /**
         * Only scroll positions affect visibility, so changes of scroll state are ignored.
         */
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // do nothing
        }

        /**
         * ListView path. An ad strictly between the first and the last visible row counts as fully
         * visible. An ad in the first or the last row counts as partly visible, and any other
         * position as hidden.
         */
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            Logger.debug("ScrollVisibilityNotifier", "firstVisibleItem : " + firstVisibleItem);
            Logger.debug("ScrollVisibilityNotifier", "lastVisibleItem : " + (firstVisibleItem+visibleItemCount));
            // Without a request or a listener, nothing is computed or reported.
            if (adRequest != null && listener != null) {
                int adPosition = adRequest.getAdPosition();
                // The last visible row is firstVisibleItem + visibleItemCount - 1. Example: first
                // 3 and count 5 make the last row 7, so ad 5 reports 1.0, while ad 3 or ad 7 takes
                // the partial branches.
                if (adPosition > firstVisibleItem && (firstVisibleItem + visibleItemCount - 1) > adPosition) {
                    listener.onVisibilityChange(1.0D);
                } else if (firstVisibleItem == adPosition) {
                    final View v = view.getChildAt(0);
                    Logger.debug("ScrollVisibilityNotifier", "v.getHeight : " + v.getHeight());
                    Logger.debug("ScrollVisibilityNotifier", "v.getTop : " + v.getTop());
                    // Same top-edge fraction as the RecyclerView case: height plus a negative top,
                    // divided by height.
                    listener.onVisibilityChange(((double) v.getHeight() + (double) v.getTop()) / (double) (v.getHeight()));
                } else if (firstVisibleItem + visibleItemCount - 1 == adPosition) {
                    // The last row is clipped at the list's bottom edge.
                    final View v = view.getChildAt(visibleItemCount - 1);
                    // Example: a list 1000 high with the row's top at 800 and height 400 gives 200
                    // / 400 = 0.5.
                    listener.onVisibilityChange(((double) view.getHeight() - (double) v.getTop()) / (double) (v.getHeight()));
                } else {
                    listener.onVisibilityChange(0.0D);
                }
            }
        }
    }

    /**
     * Turns player callbacks into tracking requests for one VastAd. Reports are sent
     * asynchronously and never block playback.
     */
    public class OutStreamStatusHandler implements VideoEventListener, AdErrorListener {

        private Context context;
        private VastAd vast;
        /**
         * A single RestUtil sends every tracking, impression, click and error request for this ad.
         */
        private RestUtil reporter = new RestUtil();
        /**
         * Null until onVideoPlaying builds it. Maps each progress event to whether it has been
         * sent in the current play.
         */
        private HashMap<VastAd.TrackingEvent, Boolean> progressEvents = null;
        /**
         * The quartile thresholds are compared against the time passed to onVideoTimeUpdate, so
         * they must be in the same unit.
         */
        private int firstQuartile;
        private int midpoint;
        private int thirdQuartile;
        /**
         * Each flag keeps its quartile to one report per play until resetReportStatus clears it.
         */
        private boolean firstQuartileSent = false;
        private boolean midpointSent = false;
        private boolean thirdQuartileSent = false;
        /**
         * The VAST ad id. It is used as the key for this ad's entries in AdSessionStore.
         */
        private String txId;

        /**
         * Rebuilds the progress map on each play so that every "progress" event is marked unsent.
         */
        private void initProgressEvents() {
            progressEvents = new HashMap<>();
            List<VastAd.TrackingEvent> trackingEvents = vast.getTrackingEventsOfType("progress");
            for (VastAd.TrackingEvent event : trackingEvents) {
                progressEvents.put(event, false);
            }
        }

        /**
         * Returns the live map, so the sent marks written by onVideoTimeUpdate persist in the
         * field.
         */
        HashMap<VastAd.TrackingEvent, Boolean> getProgressEvents() {
            return progressEvents;
        }

        /**
         * Replaces the constructor's thresholds with the player's duration but leaves the sent
         * flags alone. Integer division applies: a duration of 30001 gives 7500, 15000 and 22500,
         * and the third quartile is computed as (d / 4) * 3.
         */
        public void setDuration(int duration) {
            Logger.verbose("PelvarixInReadAd.OutStreamStatusHandler", "*** mediaPlayer.getDuration : " + duration);
            Logger.verbose("PelvarixInReadAd.OutStreamStatusHandler", "vast.getDuration : " + vast.parseDuration(vast.getDuration()));

            firstQuartile = (duration / 4);
            Logger.verbose("PelvarixInReadAd.OutStreamStatusHandler", "*** mediaPlayer.firstQ : " + firstQuartile);
            midpoint = (duration / 2);
            Logger.verbose("PelvarixInReadAd.OutStreamStatusHandler", "*** mediaPlayer.midPoint : " + midpoint);
            thirdQuartile = ((duration / 4) * 3);
            Logger.verbose("PelvarixInReadAd.OutStreamStatusHandler", "*** mediaPlayer.thirdQ : " + thirdQuartile);
        }

        /**
         * Seeds the quartile thresholds from the parsed VAST duration, cast to int, so they exist
         * before the player reports its own duration through setDuration.
         */
        public OutStreamStatusHandler(Context context, VastAd vast) {
            Logger.debug("PelvarixInReadAd.OutStreamStatusHandler", "OutStreamStatusHandler created!!");
            this.context = context;
            this.vast = vast;

            int duration = (int) vast.parseDuration(vast.getDuration());
            Logger.verbose("PelvarixInReadAd.OutStreamStatusHandler", "*** mediaPlayer.getDuration : " + duration);
            Logger.verbose("PelvarixInReadAd.OutStreamStatusHandler", "vast.getDuration : " + vast.parseDuration(vast.getDuration()));

            firstQuartile = (duration / 4);
            Logger.verbose("PelvarixInReadAd.OutStreamStatusHandler", "*** mediaPlayer.firstQ : " + firstQuartile);
            midpoint = (duration / 2);
            Logger.verbose("PelvarixInReadAd.OutStreamStatusHandler", "*** mediaPlayer.midPoint : " + midpoint);
            thirdQuartile = ((duration / 4) * 3);
            Logger.verbose("PelvarixInReadAd.OutStreamStatusHandler", "*** mediaPlayer.thirdQ : " + thirdQuartile);
            txId = vast.getAdId();
        }

        /**
         * Sends one request without waiting for it. A response body is closed once it arrives.
         * Network failures and the TLS setup exceptions thrown by enqueueRequest are only logged,
         * and name appears only in log output.
         */
        private void reportUrl(final String name, String url) {
            try {
                reporter.enqueueRequest(context, url, new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        Logger.verbose("PelvarixInReadAd.OutStreamStatusHandler", "report." + name + " : " + response.toString());
                        Logger.verbose("PelvarixInReadAd.OutStreamStatusHandler", "report." + name + " : " + response.code());
                        if (response.body() != null) {
                            try {
                                response.body().close();
                            } catch (Exception e) {
                                // do nothing
                            }
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                        Logger.verbose("PelvarixInReadAd.OutStreamStatusHandler", "report(" + name + ").onFailure : " + t.getMessage());
                    }
                });
            } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
                Logger.verbose("PelvarixInReadAd.OutStreamStatusHandler", "report(" + name + ").onFailure : " + e.getMessage());
            }
        }

        /**
         * Reports the fullscreen tracking URLs and then records this ad in AdSessionStore. It then
         * starts PelvarixActivity with adType "outStream". FLAG_ACTIVITY_NEW_TASK is needed when
         * context is not an Activity.
         */
        @Override
        public void onVideoFullScreen() {
            Logger.debug("PelvarixInReadAd.OutStreamStatusHandler", "onVideoFullScreen invoked!!");
            List<VastAd.TrackingEvent> event = vast.getTrackingEventsOfType("fullscreen");
            Logger.debug("PelvarixInReadAd.OutStreamStatusHandler", "event.size : " + event.size());
            for (VastAd.TrackingEvent e : event) {
                Logger.debug("PelvarixInReadAd.OutStreamStatusHandler", "event : " + e.toString());
                reportUrl(e.getEvent(), e.getUrl());
            }
            Logger.debug("PelvarixInReadAd.OutStreamStatusHandler", "InReadManager is null ? " + (AdSessionStore.getInstance() == null));
            Logger.debug("PelvarixInReadAd.OutStreamStatusHandler", "current txId : " + txId);

            // The store entries are written before startActivity is called, so they are present
            // once the activity starts.
            AdSessionStore.getInstance().put("_vpon_out_stream_activity_activated", txId);
            // This handler is registered under the status-listener key only when the store already
            // holds a ValueMap for txId.
            if (AdSessionStore.getInstance().hasValue(txId)) {
                ((AdSessionStore.ValueMap) AdSessionStore.getInstance().get(txId)).put("_vpon_out_stream_status_listener", this);
            }

            Logger.debug("PelvarixInReadAd.OutStreamStatusHandler", ">>>>>txId : " + AdSessionStore.getInstance().get("_vpon_out_stream_activity_activated"));
            if (context != null) {
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.setClass(context, PelvarixActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("adType", "outStream");
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        }

        /**
         * Reports the exitFullscreen URLs and clears the activated-activity key. The listener
         * stays in the ad's ValueMap.
         */
        @Override
        public void onVideoExitFullScreen() {
            Logger.debug("PelvarixInReadAd.OutStreamStatusHandler", "onVideoExitFullScreen invoked!!");
            List<VastAd.TrackingEvent> event = vast.getTrackingEventsOfType("exitFullscreen");
            Logger.debug("PelvarixInReadAd.OutStreamStatusHandler", "event.size : " + event.size());
            for (VastAd.TrackingEvent e : event) {
                Logger.debug("PelvarixInReadAd.OutStreamStatusHandler", "event : " + e.toString());
                reportUrl(e.getEvent(), e.getUrl());
            }

            AdSessionStore.getInstance().remove("_vpon_out_stream_activity_activated");
        }

        /**
         * Clears the quartile flags so quartiles are reported again on the replay. The progress
         * map is rebuilt only by onVideoPlaying.
         */
        @Override
        public void onVideoRewind() {
            Logger.debug("PelvarixInReadAd.OutStreamStatusHandler", "onVideoRewind invoked!!");
            List<VastAd.TrackingEvent> event = vast.getTrackingEventsOfType("rewind");
            Logger.debug("PelvarixInReadAd.OutStreamStatusHandler", "event.size : " + event.size());
            for (VastAd.TrackingEvent e : event) {
                Logger.debug("PelvarixInReadAd.OutStreamStatusHandler", "event : " + e.toString());
                reportUrl(e.getEvent(), e.getUrl());
            }

            resetReportStatus();
        }

        @Override
        public void onVideoMute() {
            Logger.debug("PelvarixInReadAd.OutStreamStatusHandler", "onVideoMute invoked!!");
            List<VastAd.TrackingEvent> event = vast.getTrackingEventsOfType("mute");
            Logger.debug("PelvarixInReadAd.OutStreamStatusHandler", "event.size : " + event.size());
            for (VastAd.TrackingEvent e : event) {
                Logger.debug("PelvarixInReadAd.OutStreamStatusHandler", "event : " + e.toString());
                reportUrl(e.getEvent(), e.getUrl());
            }
        }

        @Override
        public void onVideoUnMute() {
            Logger.debug("PelvarixInReadAd.OutStreamStatusHandler", "onVideoUnMute invoked!!");
            List<VastAd.TrackingEvent> event = vast.getTrackingEventsOfType("unmute");
            Logger.debug("PelvarixInReadAd.OutStreamStatusHandler", "event.size : " + event.size());
            for (VastAd.TrackingEvent e : event) {
                Logger.debug("PelvarixInReadAd.OutStreamStatusHandler", "event : " + e.toString());
                reportUrl(e.getEvent(), e.getUrl());
            }
        }

        @Override
        public void onVideoEnded() {
            Logger.debug("PelvarixInReadAd.OutStreamStatusHandler", "onVideoEnded invoked!!");
            List<VastAd.TrackingEvent> event = vast.getTrackingEventsOfType("complete");
            Logger.debug("PelvarixInReadAd.OutStreamStatusHandler", "complete-event.size : " + event.size());
            for (VastAd.TrackingEvent e : event) {
                Logger.debug("PelvarixInReadAd.OutStreamStatusHandler", "event-end : " + e.toString());
                reportUrl(e.getEvent(), e.getUrl());
            }

            // On completion the progress events at or past the ad's end are sent; time updates
            // stop before the end, so playback never reaches them.
            for (VastAd.TrackingEvent e : vast.getProgressEvents()) {
                Logger.debug("PelvarixInReadAd.OutStreamStatusHandler", "event-process-end : " + e.toString());
                reportUrl(e.getEvent() + "(" + e.getOffset() + ")", e.getUrl());
            }
        }

        /**
         * Progress events fire inside an open window of 100 on either side of their offset.
         * Example: an offset of 5000 fires for times strictly between 4900 and 5100. Each progress
         * event fires at most once per play.
         */
        @Override
        public void onVideoTimeUpdate(double time) {
            Logger.verbose("PelvarixInReadAd.OutStreamStatusHandler", "onVideoTimeUpdate(" + time + ") invoked!!");

            HashMap<VastAd.TrackingEvent, Boolean> progresses = getProgressEvents();
            if (progresses != null) {
                for (VastAd.TrackingEvent ev : progresses.keySet()) {
                    // A missing value counts as already sent, so that event is skipped.
                    boolean fired = progresses.get(ev) == null ? true : progresses.get(ev);
                    if (!fired && (time - 100 < ev.getOffsetMillis() && ev.getOffsetMillis() < time + 100)) {
                        Logger.debug("PelvarixInReadAd.OutStreamStatusHandler", "event : " + ev.toString());
                        reportUrl(ev.getEvent(), ev.getUrl());
                        progresses.put(ev, true);
                    }
                }
            }

            // Quartiles fire only when time passes the threshold, not when it equals it. A large
            // jump in time can fire several quartiles in one call.
            if (time > firstQuartile) {
                if (!firstQuartileSent) {
                    firstQuartileSent = true;
                    onTrackingEventFires("firstQuartile");
                }
            }
            if (time > midpoint) {
                if (!midpointSent) {
                    midpointSent = true;
                    onTrackingEventFires("midpoint");
                }
            }
            if (time > thirdQuartile) {
                if (!thirdQuartileSent) {
                    thirdQuartileSent = true;
                    onTrackingEventFires("thirdQuartile");
                }
            }
        }


        /**
         * Order matters here. The progress map is rebuilt before start and impression URLs are
         * reported, and the quartile flags are cleared last. Each call reports the impressions
         * again.
         */
        @Override
        public void onVideoPlaying() {

            Logger.debug("PelvarixInReadAd.OutStreamStatusHandler", "onVideoPlaying invoked!!");

            initProgressEvents();

            List<VastAd.TrackingEvent> startEvent = vast.getTrackingEventsOfType("start");
            Logger.debug("PelvarixInReadAd.OutStreamStatusHandler", "start.event.size : " + startEvent.size());
            for (VastAd.TrackingEvent e : startEvent) {
                Logger.debug("PelvarixInReadAd.OutStreamStatusHandler", "event : " + e.toString());
                reportUrl(e.getEvent(), e.getUrl());
            }

            List<String> impression = vast.getImpressionUrls();
            Logger.debug("PelvarixInReadAd.OutStreamStatusHandler", "impressions.size : " + impression.size());
            for (String url : impression) {
                Logger.debug("PelvarixInReadAd.OutStreamStatusHandler", "event.impressions.url : " + url);
                reportUrl("impression", url);
            }

            resetReportStatus();
        }

        /**
         * Clears only the quartile flags and leaves the progress map as it is.
         */
        private void resetReportStatus() {
            Logger.debug("PelvarixInReadAd.OutStreamStatusHandler", "resetReportStatus invoked!!");
            thirdQuartileSent = false;
            firstQuartileSent = false;
            midpointSent = false;
        }

        @Override
        public void onVideoClicks() {
            Logger.debug("PelvarixInReadAd.OutStreamStatusHandler", "onVideoClicks invoked!!");
            // Click-tracking URLs are reported first, then the ad's click-through URL is opened.
            // When it is null only tracking happens, and a failure to launch the viewer is ignored.
            List<String> videoTrackings = vast.getClickUrls();
            Logger.debug("PelvarixInReadAd.OutStreamStatusHandler", "videoTrackings.size : " + videoTrackings.size());
            for (String e : videoTrackings) {
                Logger.debug("PelvarixInReadAd.OutStreamStatusHandler", "event : " + e);
                reportUrl("clickTracking", e);
            }
            // The view intent is built in every case but started only when a click-through URL
            // exists. NEW_TASK allows it to start from a non-Activity context.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (vast != null && vast.getClickThroughUrl() != null) {
                intent.setData(Uri.parse(vast.getClickThroughUrl()));

                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    // do nothing
                }
            }
        }

        /**
         * Reports every URL of the given event type. It is public, and the quartile checks in
         * onVideoTimeUpdate use it.
         */
        public void onTrackingEventFires(String event) {
            Logger.debug("PelvarixInReadAd.OutStreamStatusHandler", "onTrackingEventFires(" + event + ") invoked!!");
            List<VastAd.TrackingEvent> eventList = vast.getTrackingEventsOfType(event);
            Logger.debug("PelvarixInReadAd.OutStreamStatusHandler", "event.size : " + eventList.size());
            for (VastAd.TrackingEvent ev : eventList) {
                Logger.debug("PelvarixInReadAd.OutStreamStatusHandler", "event : " + ev.toString());
                reportUrl(ev.getEvent(), ev.getUrl());
            }
        }

        /**
         * Maps MediaPlayer error codes to VAST codes. Unsupported, malformed and timed-out errors
         * map to MEDIA_FILE_NOT_SUPPORTED_RUNTIME, an IO error maps to MEDIA_FILE_TIMEOUT, and any
         * other code maps to GENERAL_LINEAR_ERROR.
         */
        @Override
        public void onVideoError(int what) {
            Logger.debug("PelvarixInReadAd.OutStreamStatusHandler", "onVideoError invoked!!");
            switch (what) {
                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    onError(VastAd.VastErrorCode.MEDIA_FILE_NOT_SUPPORTED_RUNTIME);
                    break;
                case MediaPlayer.MEDIA_ERROR_IO:
                    onError(VastAd.VastErrorCode.MEDIA_FILE_TIMEOUT);
                    break;
                default:
                    onError(VastAd.VastErrorCode.GENERAL_LINEAR_ERROR);
                    break;
            }
        }

        /**
         * VastAd.buildErrorUrls builds the URLs for the given code, and each URL is sent as an
         * "error" report.
         */
        @Override
        public void onError(VastAd.VastErrorCode code) {
            Logger.debug("PelvarixInReadAd.OutStreamStatusHandler", "onError(" + code + ") invoked!!");
            List<String> errors = vast.buildErrorUrls(code);
            Logger.debug("PelvarixInReadAd.OutStreamStatusHandler", "errors.size : " + errors.size());
            for (String url : errors) {
                Logger.debug("PelvarixInReadAd.OutStreamStatusHandler", "event.errors.url : " + url);
                reportUrl("error", url);
            }
        }
    }

}
