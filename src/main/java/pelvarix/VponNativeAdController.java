/*
 * Loads and reports native ads for one or more ad instances, each keyed by a uuid.
 * loadInitHtmlTemplate builds a query URL and sends it on a thread pool. On a redirect,
 * doLoadBanner either requests banner html for a hidden WebView or, when the static flag is set
 * and the URL is the TPL template, parses native fields straight from the URL. Both paths end in
 * setNativeAdData, which feeds the NativeDataListener and then the AdEventListener stored under
 * the same uuid. Registering a publisher view adds a DetectedView and starts a Timer that polls
 * each second until the view is uncovered, then fires impression and tracking URLs once. Clicks
 * replay the stored script in a new WebView.
 */
package pelvarix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.pelvarix.ads.PelvarixAdRequest;
import com.pelvarix.ads.PelvarixAdRequest.PelvarixErrorCode;
import com.pelvarix.ads.PelvarixAdSize;
import com.evrerio.cordova.VponSDKPlugIn;
import com.pelvarix.widget.PelvarixActivity;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import okhttp3.Headers;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Passes itself as the listener to the WebViews, request tasks and DetectedViews it creates. Ad
 * instances that share one controller are told apart by the uuid carried in each call, which is
 * why every listener lookup goes through the uuid maps.
 */
public class VponNativeAdController extends BaseAdController implements NativeAdEventListener, BannerListener, DetectedViewListener, WebViewEventListener {
    /**
     * When true, TPL native data is parsed directly from the location URL instead of being loaded in a WebView.
     */
    @Deprecated
    private static boolean dontUseWebView = false;

    /**
     * Whether the registered view contains a PelvarixMediaView.
     */
    private boolean hasMediaView = false;

    /**
     * Each of these WebViews is destroyed and nulled by its own synchronized destroy method.
     * hiddenWebView loads the banner html in loadHiddenBanner, and clickWebView runs the click
     * script in sendClickEvent.
     */
    private AdWebView initWebView;
    private AdWebView hiddenWebView;
    private AdWebView clickWebView;

    /**
     * The ad data last loaded into the hidden WebView. Its finished flag can stop
     * sendImpressionToServer, and its duration values feed the distance extra passed to
     * PelvarixActivity.
     */
    private AdData banner;
    /**
     * Read from the system configuration in the constructor, and again just before
     * PelvarixActivity is opened, where it is sent as beforeActivityOrientation.
     */
    private int orientation = -1;
    /**
     * Reset by loadInitHtmlTemplate and set at the end of setNativeAdData. sendClickEvent refuses
     * to run while it is false.
     */
    private boolean nativeDataReceived = false;

    /**
     * The script that sendClickEvent injects. setNativeAdData stores it, and on the no-WebView
     * path parseLocationUrl builds it.
     */
    private String clickJsFunction;
    /**
     * Third-party impression URLs from the latest native data. checkViewCovered fires each one
     * once and then clears and nulls the list.
     */
    private List<String> trackingUrls;

    /**
     * 延遲執行，監測 covered
     */
    private Timer coveredCheckTimer;
    /**
     * A 1x1 ARGB bitmap, its canvas and a rect for saved bounds. initProbeBitmap creates them
     * lazily, and they are used only before Honeycomb, to read a ColorDrawable's colour by drawing
     * it.
     */
    private Bitmap probeBitmap;
    private Canvas probeCanvas;
    private Rect probeRect;

    /**
     * Pairs a registered publisher view with the views whose click listeners unregisterView
     * clears. A null or empty list means every descendant of the view is cleared instead.
     */
    public class InteractionViewData {
        private View view;
        private List<View> views;

        public InteractionViewData(View view, List<View> views) {
            this.view = view;
            this.views = views;
        }

        public View getView() {
            return view;
        }

        List<View> getViews() {
            return views;
        }
    }

    /** uuid : List of InteractionViewData */
    private Map<String, List<InteractionViewData>> viewsByUuid = Collections.synchronizedMap(new HashMap<>());
    /** uuid：AdEventListener */
    private Map<String, AdEventListener> notificationListenersByUuid = Collections.synchronizedMap(new HashMap<>());
    /** uuid：NativeDataListener */
    private Map<String, NativeDataListener> nativeDataListenersByUuid = Collections.synchronizedMap(new HashMap<>());

    /**
     * Registrations under one uuid accumulate in a synchronized list, so a uuid may own several
     * views. A DetectedView is added to each ViewGroup so that visibility changes come back to
     * this controller. The covered check starts at once, on the caller's thread. Exceptions are
     * logged and not rethrown.
     */
    public synchronized void registerInteractionView(String uuid, View view, List<View> interactionViews) {
        Logger.debug("VponNativeAdController", "Call registerInteractionView, uuid:" + uuid);
        try {
            InteractionViewData viewData = new InteractionViewData(view, interactionViews);
            if (viewsByUuid.containsKey(uuid)) {
                viewsByUuid.get(uuid).add(viewData);
            } else {
                List<InteractionViewData> viewDatas = Collections.synchronizedList(new ArrayList<InteractionViewData>());
                viewDatas.add(viewData);
                viewsByUuid.put(uuid, viewDatas);
            }

            // The DetectedView is sized one dp square, converted to pixels and truncated to int,
            // so it takes almost no room in the publisher's layout.
            int dpInPx = (int) PelvarixAdSize.convertDpToPixel(1, context);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dpInPx, dpInPx);
            // Only a ViewGroup can host the DetectedView. A plain View is still recorded and still
            // polled for coverage, but it gets no visibility callbacks.
            if (view instanceof ViewGroup) {
                ((ViewGroup) view).addView(generateDetectedView(uuid), layoutParams);
            } else {
                Logger.warn("VponNativeAdController", "(registerView instanceof ViewGroup) IS FALSE, CANNOT add DetectedNativeBehaviorView.");
            }

            // Overwritten on every registration, so the media-view flag reflects the view
            // registered last. sendImpressionToServer appends this flag to the impression URL.
            hasMediaView = hasMediaViewChild(view);

            // 啟動 covered check Timer
            checkViewCovered(view);
        } catch (Exception e) {
            Logger.error("VponNativeAdController", "registerInteractionView throw Exception.", e);
        }
    }

    /**
     * Depth-first search for a child whose tag's string value is "PelvarixMediaView". The loop breaks
     * at the first direct match. A match found deeper down is kept by the OR, but the loop does
     * not stop early for it.
     */
    private Boolean hasMediaViewChild(View view) {
        Boolean hasMediaView = false;
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View childView = viewGroup.getChildAt(i);
                // The tag is compared through String.valueOf, so any tag object whose toString
                // gives that exact text counts as a media view.
                if (childView.getTag() != null
                        && String.valueOf(childView.getTag()).equals("PelvarixMediaView")) {
                    Logger.debug("VponNativeAdController", "native ad is using " + String.valueOf(childView.getTag()) + ".");
                    hasMediaView = true;
                    break;
                }
                // Recurses into every child. Plain Views return false at once because they are not
                // ViewGroups.
                hasMediaView = hasMediaView || hasMediaViewChild(childView);
            }
        }
        return hasMediaView;
    }

    /**
     * @deprecated JNA
     */
    @Deprecated
    public static void enableDontUseWebView() {
        Logger.debug("VponNativeAdController", "JNA: call enableDontUseWebView");
        // The flag is static, so it switches the loading path for every controller in the process,
        // including ones already created.
        VponNativeAdController.dontUseWebView = true;
    }

    /**
     * @deprecated JNA
     */
    @Deprecated
    public static void disableDontUseWebView() {
        VponNativeAdController.dontUseWebView = false;
    }

    /**
     * check PublisherView has already registered or not
     * @param view
     * @return boolean
     */
    public boolean isPublisherViewRegistered(View view) {
        Logger.debug("VponNativeAdController", "call checkPublisherViewRegistered");
        boolean checkPublisherViewRegisteredResult = false;
        // Only direct children are inspected, and only those that are DetectedViews but not
        // ViewGroups, which is where registerInteractionView puts the probe view. A non-ViewGroup
        // argument always gives false.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View tempView = ((ViewGroup) view).getChildAt(i);
                if (!(tempView instanceof ViewGroup) && tempView instanceof DetectedView) {
                    checkPublisherViewRegisteredResult = true;
                    break;
                }
            }
        } else {
            Logger.warn("VponNativeAdController", "(registerView instanceof ViewGroup) IS FALSE, CANNOT be checked whether PublisherView has Registered or not.");
        }
        return checkPublisherViewRegisteredResult;
    }

    /**
     * 移除 {@link DetectedView}
     *
     * @param regView
     */
    public void removeDetectedView(View regView) {
        Logger.debug("VponNativeAdController", "call removeDetectedNativeBehaviorView");
        if (regView instanceof ViewGroup) {
            // Looks only at direct children, the same place registerInteractionView added the
            // DetectedView.
            for (int i = 0; i < ((ViewGroup) regView).getChildCount(); i++) {
                View tempView = ((ViewGroup) regView).getChildAt(i);
                if (!(tempView instanceof ViewGroup) && tempView instanceof DetectedView) {
                    ((ViewGroup) regView).removeView(tempView);
                }
            }
        } else {
            Logger.warn("VponNativeAdController", "(registerView instanceof ViewGroup) IS FALSE, CANNOT remove DetectedNativeBehaviorView.");
        }
    }

    /** notificationListener need to point to the native notification listener */
    public void changeDetectedViewListener(List<InteractionViewData> interactionViews) {
        Logger.debug("VponNativeAdController", "call changeDetectedNativeBehaviorListener");
        for (InteractionViewData viewData : interactionViews) {
            View regView = viewData.getView();
            if (regView instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) regView).getChildCount(); i++) {
                    View tempView = ((ViewGroup) regView).getChildAt(i);
                    // Existing DetectedViews are re-targeted to this controller instead of new
                    // ones being added, so each registered view keeps a single probe view after a
                    // reload.
                    if (!(tempView instanceof ViewGroup) && tempView instanceof DetectedView) {
                        ((DetectedView) tempView).setDetectedViewNotificationListener(this);
                    }
                }
            } else {
                Logger.warn("VponNativeAdController", "(regView instanceof ViewGroup) IS FALSE, NativeAd reload Ad but CANNOT change DetectedNativeBehavior listener");
            }
        }
    }

    public void removeInteractionView(String uuid, View view) {
        Logger.debug("VponNativeAdController", "call removeUuidToViewDatasMapByUuididAndView, uuid" + uuid);
        // Matches the registered view by identity (==), not equals, and removes only the first
        // matching entry.
        if (viewsByUuid.containsKey(uuid)) {
            List<InteractionViewData> interactionViews = viewsByUuid.get(uuid);
            for (InteractionViewData data : interactionViews) {
                if (data.getView() == view) {
                    interactionViews.remove(data);
                    // Stopping right after the removal keeps the for-each iterator from advancing
                    // over a list it has just modified, which would throw
                    // ConcurrentModificationException.
                    break;
                }
            }
            if (viewsByUuid.get(uuid).size() == 0) { // if remove the last view in UuidToViewDatas List, then remove Uuid from mUuidToViewDatasMap
                viewsByUuid.remove(uuid);
            }
        } else {
            Logger.verbose("VponNativeAdController", "call removeUuidToViewDatasMapByUuididAndView !mUuidToViewDatasMap.containsKey(uuid), uuid:" + uuid);
        }
    }

    public void setNotificationListener(String uuid, AdEventListener listener) {
        Logger.debug("VponNativeAdController", "call setUuidAndNotificationMap, uuid:" + uuid);
        // A second call with the same uuid replaces the listener. A null listener is stored as is;
        // every caller below checks for null before using one.
        notificationListenersByUuid.put(uuid, listener);
    }

    /**
     * Stores the interaction views for the given uuid.
     *
     * @param uuid
     * @param interactionViews
     */
    public void setInteractionViews(String uuid, List<InteractionViewData> interactionViews) {
        Logger.debug("VponNativeAdController", "call setUuidAndViewDatas, uuid" + uuid);
        // Replaces any list already stored for the uuid. The list is kept as given; it is not
        // wrapped as synchronized the way the lists in registerInteractionView are.
        viewsByUuid.put(uuid, interactionViews);
    }

    /**
     * @param uuid
     * @return List<InteractionViewData></>
     */
    public List<InteractionViewData> getInteractionViews(String uuid) {
        Logger.debug("VponNativeAdController", "call getViewDatasMapByUuid, uuid:" + uuid);
        // Returns the stored list itself rather than a copy, so changes the caller makes show up
        // here. Returns null when the uuid has no entry.
        List<InteractionViewData> interactionViews = null;
        if (viewsByUuid.containsKey(uuid)) {
            interactionViews = viewsByUuid.get(uuid);
        }
        return interactionViews;
    }

    public void removeInteractionViews(String uuid) {
        Logger.debug("VponNativeAdController", "call removeViewDatasMapByUuid, uuid:" + uuid);
        if (viewsByUuid.containsKey(uuid)) {
            viewsByUuid.remove(uuid);
        }
    }

    public void removeNotificationListener(String uuid) {
        Logger.debug("VponNativeAdController", "call removeNotificationListenerMapByUuid, uuid:" + uuid);
        if (notificationListenersByUuid.containsKey(uuid)) {
            notificationListenersByUuid.remove(uuid);
        }
    }

    /** True while an ad, such as a copy sharing this controller, still listens to it. */
    public boolean hasNotificationListeners() {
        return !notificationListenersByUuid.isEmpty();
    }

    public void removeNativeDataListener(String uuid) {
        Logger.debug("VponNativeAdController", "call removeNativeDataListenerMapByUuid, uuid:" + uuid);
        if (nativeDataListenersByUuid.containsKey(uuid)) {
            nativeDataListenersByUuid.remove(uuid);
        }
    }

    /**
     * If the view is uncovered, the impression and third-party tracking are sent once on the main
     * thread and the timer is stopped. Otherwise the check runs again after 1000 ms on the Timer
     * thread, and this repeats until the view becomes uncovered or cancelTimer is called.
     */
    public synchronized void checkViewCovered(View view) {
        // Runs first from registerInteractionView and later from CoveredCheckTask on the Timer
        // thread. Being synchronized, these calls and cancelCoveredCheckTimer cannot interleave
        // their use of coveredCheckTimer.
        if (!isViewCovered(view)) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // sendImpressionToServer removes the impression URL from urlMap, and the
                    // tracking list is cleared and nulled below. Together these keep later calls
                    // from sending either kind of impression twice.
                    sendImpressionToServer();
                    if (trackingUrls != null) {
                        for (int i = 0; i < trackingUrls.size(); i++) {
                            send3rdImpression(replaceTrackingMacros(trackingUrls.get(i)));
                        }
                        trackingUrls.clear();
                        trackingUrls = null;
                    }
                }
            };
            // The impression sends are posted to the main thread. send3rdImpression then posts its
            // own WebView work again from there.
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(task);
            } else {
                Handler handler = new Handler(context.getMainLooper());
                handler.post(task);
            }
            // Cancelling here ends polling after the first uncovered result. The timer is
            // cancelled once the send is posted, without waiting for it to run.
            cancelCoveredCheckTimer();
        } else {
            // One Timer is reused for every retry. cancelCoveredCheckTimer nulls it, so the next
            // covered result creates a fresh Timer.
            if (coveredCheckTimer == null) {
                coveredCheckTimer = new Timer();
            }
            try {
                // A one-shot task, not a repeating one: each covered result schedules exactly one
                // more check 1000 ms later. If the Timer has been cancelled, schedule throws
                // IllegalStateException, which is logged here.
                coveredCheckTimer.schedule(new CoveredCheckTask(view), 1000);
            } catch (Exception e) {
                Logger.error("VponNativeAdController", "mCoveredCheckTimer.schedule throw Exception:", e);
            }
        }
    }

    class CoveredCheckTask extends TimerTask {
        /**
         * Holds the registered view and re-enters checkViewCovered from the Timer thread.
         * checkViewCovered then decides whether to schedule another task.
         */
        View view;

        public CoveredCheckTask(View view) {
            this.view = view;
        }

        @Override
        public void run() {
            checkViewCovered(view);
        }
    }

    private synchronized void cancelCoveredCheckTimer() {
        if (coveredCheckTimer != null) {
            Logger.debug("VponNativeAdController", "cancelCoveredCheckTimer()");
            // cancel stops the Timer thread once any running task ends, and purge drops cancelled
            // tasks from its queue. Nulling the field lets checkViewCovered create a fresh Timer
            // next time.
            coveredCheckTimer.cancel();
            coveredCheckTimer.purge();
            coveredCheckTimer = null;
        }
    }

    /**
     * Returns true while the view should not count as seen: it is null, is not VISIBLE itself, has
     * no on-screen area, sits under a parent that is not VISIBLE, or is overlapped too much by a
     * sibling drawn above it or above one of its ancestors.
     */
    private boolean isViewCovered(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return true;
        }
        View currentView = view;

        Rect currentViewRect = new Rect();
        // getGlobalVisibleRect returns false when no part of the view is on screen. The height and
        // width checks also reject a zero-sized rect.
        boolean partVisible = currentView.getGlobalVisibleRect(currentViewRect);
        boolean totalViewVisible = currentViewRect.bottom - currentViewRect.top > 0;
        boolean totalViewVisible2 = currentViewRect.right - currentViewRect.left > 0;
        if (!partVisible || !totalViewVisible || !totalViewVisible2) {
            return true;
        }

        // Walks up the ancestors. At each level only the siblings after the current view are
        // checked, because a ViewGroup draws later children on top in its default drawing order.
        while (currentView.getParent() instanceof ViewGroup) {
            ViewGroup currentParent = (ViewGroup) currentView.getParent();
            if (currentParent.getVisibility() != View.VISIBLE) {
                return true;
            }

            // When the view is not found, indexOfChild returns the child count, so start is past
            // the end and that level checks no siblings.
            int start = indexOfChild(currentView, currentParent) + 1;
            for (int i = start; i < currentParent.getChildCount(); i++) {
                Rect viewRect = new Rect();
                // The registered view's own rect is compared at every level, not the rect of the
                // current ancestor.
                view.getGlobalVisibleRect(viewRect);

                View otherView = currentParent.getChildAt(i);
                if (otherView == null) {
                    Logger.warn("VponNativeAdController", "isViewCovered throw NullPointException at currentParent.getChildAt(i)");
                } else {
                    // Siblings that are GONE, INVISIBLE or have a transparent background are
                    // skipped. A sibling whose background is not a ColorDrawable reads as colour
                    // 0, so it is skipped as transparent too.
                    if (otherView.getVisibility() == View.GONE
                            || otherView.getVisibility() == View.INVISIBLE
                            || isTransparent(otherView)) {
                        continue;
                    }

                    Rect otherViewRect = new Rect();
                    otherView.getGlobalVisibleRect(otherViewRect);

                    if (Rect.intersects(viewRect, otherViewRect)) {
                        // The ratio divides the sibling's whole visible area by the view's area,
                        // not by the overlap. Example: a 400x200 view (80000) and an overlapping
                        // 300x200 sibling (60000) give 0.75, which is above the 0.5 default, so
                        // the view counts as covered. A 100x100 sibling gives 0.125 and is
                        // ignored.
                        double otherArea = otherViewRect.width() * otherViewRect.height();
                        double viewArea = viewRect.width() * viewRect.height();
                        double rate = otherArea / viewArea;

                        double viewable_rate = 0.0;
                        try {
                            // If the lookup or the cast to double throws, the exception is printed
                            // and 0.0 remains. The next check turns 0.0, like any value at or
                            // below zero, into 0.5.
                            viewable_rate = (double) ConfigStore.getInstance().get("viewable_rate");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (viewable_rate <= 0) {
                            viewable_rate = 0.5; // 50%
                        }
                        if (rate > viewable_rate) {
                            return true;
                        }
                    }

                }
            }
            currentView = currentParent;
        }
        // No level up to the first parent that is not a ViewGroup had a covering sibling, so the
        // view counts as uncovered.
        return false;
    }

    /**
     * Returns the index of the child within the parent. It cycles through the child views and returns the index once the child element has been found.
     *
     * @param child
     *         - view that we are attempting to find
     * @param parent
     *         - parent layout where the expected view will be
     * @return the index of the child view within the parent
     */
    private int indexOfChild(View child, ViewGroup parent) {
        int index = 0;
        for (; index < parent.getChildCount(); index++) {
            View candidateView = parent.getChildAt(index);
            if (candidateView == child) {
                break;
            }
        }
        // Compares by identity. When the child is absent, the loop runs out and the result equals
        // getChildCount().
        return index;
    }

    /**
     * Convenience method that checks the background color of the view to see if its transparent or not by inspecting the alpha channel
     *
     * @param view
     *         - view that we are analyzing
     * @return true if the background color has alpha zero
     */
    private boolean isTransparent(View view) {
        final int alphaOffset = 24;
        // The unsigned shift keeps the top 8 bits, which hold the alpha of an ARGB int. For
        // example, 0x80FF0000 gives 0x80, which is not transparent, and 0x00FFFFFF gives 0, which
        // is.
        return getBackgroundColor(view) >>> alphaOffset == 0;
    }

    private int getBackgroundColor(View view) {
        // Returns 0 for any background that is not a ColorDrawable, including no background at
        // all, and isTransparent reads that 0 as transparent.
        int result = 0;
        if (view.getBackground() instanceof ColorDrawable) {
            // Before Honeycomb, ColorDrawable has no getColor, so the drawable is drawn into the
            // 1x1 probe bitmap and that pixel is read. Its bounds are saved in probeRect and
            // restored afterwards, so the view's own drawing is unchanged.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                initProbeBitmap();
                ColorDrawable colorDrawable = (ColorDrawable) view.getBackground();
                probeRect.set(colorDrawable.getBounds());
                colorDrawable.setBounds(0, 0, 1, 1);
                colorDrawable.draw(probeCanvas);
                result = probeBitmap.getPixel(0, 0);
                colorDrawable.setBounds(probeRect);
            } else {
                result = ((ColorDrawable) view.getBackground()).getColor();
            }
        }
        return result;
    }

    private void initProbeBitmap() {
        if (probeBitmap == null) {
            probeBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            probeCanvas = new Canvas(probeBitmap);
            probeRect = new Rect();
        }
    }

    private void sendImpressionToServer() {
        Logger.debug("VponNativeAdController", "JNA: Call sendImpressionToServer()");

        // By Java precedence this reads as context == null || ((banner == null ||
        // banner.isFinished()) && !dontUseWebView). So with the no-WebView flag set, a missing or
        // finished banner does not stop the send.
        if (context == null || (banner == null || banner.isFinished()) && !dontUseWebView) {
            return;
        }

        String impressionUrl = urlMap.remove("url_type_impression");
        if (impressionUrl != null) {
            // Example: an impression URL ending in ?id=7 becomes ?id=7&use_media_view=1 when the
            // view registered last had a media view child.
            if (hasMediaView) {
                impressionUrl += "&use_media_view=1";
            } else {
                impressionUrl += "&use_media_view=0";
            }
            Logger.debug("VponNativeAdController", "----------->>>" + "[native] Send impression to server impressionUrl:" + impressionUrl);
            try {
                // The request runs on AsyncTaskExecutor's thread pool. This controller, the ad
                // size and the context are handed to ImpressionRequestTask.
                AsyncTaskExecutor.executeOnThreadPool(new ImpressionRequestTask(impressionUrl, this, adSize, context));
            } catch (Exception e) {
                Logger.error("VponNativeAdController", "sendImpressionToServer throw Exception", e);
            }
        } else {
            Logger.warn("VponNativeAdController", "Cannot get native impression URL");
        }
    }

    private void send3rdImpression(String impressionUrl) {
        if (impressionUrl != null) {
            Logger.debug("VponNativeAdController", "----------->>>" + "[native] Send impression to 3rd tracking server impressionUrl:" + impressionUrl);
            try {
                Logger.debug("VponNativeAdController", "call send3rdImpressionToServer in VponNativeAdController url:" + impressionUrl);
                if (StringHelper.isBlank(impressionUrl)) {
                    Logger.warn("VponNativeAdController", "send3rdImpressionToServer StringUtils.isBlank(url) is True");
                    return;
                }
                if (impressionUrl.toLowerCase().startsWith("http://") || impressionUrl.toLowerCase().startsWith("https://")) {
                    Runnable task = new VponNativeAdController.ImpressionSendRunnable(VponNativeAdController.this, impressionUrl);
                    if (context instanceof Activity) {
                        ((Activity) context).runOnUiThread(task);
                    } else {
                        Handler handler = new Handler(context.getMainLooper());
                        handler.post(task);
                    }
                } else {
                    Logger.warn("VponNativeAdController", "!url.toLowerCase().startsWith(http://) && !url.toLowerCase().startsWith(https://)");
                }
            } catch (Exception e) {
                Logger.error("VponNativeAdController", "throw exception at send3rdImpressionToServer Exception:" + e.getMessage(), e);
            }
        } else {
            Logger.warn("VponNativeAdController", "Cannot get native 3rd tracking impression URL");
        }
    }

    /**
     * Loads a 3rd party tracking URL on the UI thread.
     */
    private static class ImpressionSendRunnable implements Runnable {
        /**
         * A static nested class, so it reaches the controller only through this field, which it
         * uses for the context.
         */
        private final VponNativeAdController controller;
        private final String url;

        ImpressionSendRunnable(VponNativeAdController controller, String url) {
            this.controller = controller;
            this.url = url;
        }

        @Override
        public void run() {
            // The URL is fired by loading it in a new WebView. The WebView is never attached to a
            // window or kept in a field; it is destroyed once the page has loaded.
            WebView trackingWebView = new WebView(controller.context);
            trackingWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    view.destroy();
                }
            });
            trackingWebView.loadUrl(url);
        }
    }

    /**
     * replace macros to application values.
     *
     * @param urlStr
     * @return url
     */
    private String replaceTrackingMacros(String urlStr) {
        // Each macro present is replaced everywhere it occurs. Example: with a sequence number of
        // 3, every {Pelvarix-Seq} becomes 3, and a null stored guid becomes an empty string. Any
        // exception, including one from a null urlStr, is logged and the string is returned as
        // replaced so far. A null input therefore comes back null, and send3rdImpression reports
        // that.
        try {
            if (urlStr.contains("{Pelvarix-Guid}")) {
                urlStr = urlStr.replace("{Pelvarix-Guid}", GuidStorage.loadGuid() == null ? "" : GuidStorage.loadGuid());
            }
            if (urlStr.contains("{Pelvarix-Sid}")) {
                urlStr = urlStr.replace("{Pelvarix-Sid}", getSessionId() + "");
            }
            if (urlStr.contains("{Pelvarix-Seq}")) {
                urlStr = urlStr.replace("{Pelvarix-Seq}", getSequenceNumber() + "");
            }
            if (urlStr.contains("{Pelvarix-app}")) {
                urlStr = urlStr.replace("{Pelvarix-app}", DeviceInfo.getInstance().getAppId());
            }
            // "{Pelvarix-gaid}" ends with a closing brace, so it never matches inside
            // "{Pelvarix-gaid-md5}". The order of these two replacements therefore does not matter.
            if (urlStr.contains("{Pelvarix-gaid}")) {
                urlStr = urlStr.replace("{Pelvarix-gaid}", DeviceInfo.getInstance().getAdvertisingId());
            }
            if (urlStr.contains("{Pelvarix-gaid-md5}")) {
                urlStr = urlStr.replace("{Pelvarix-gaid-md5}", DeviceInfo.getInstance().getAdvertisingIdMd5());
            }
        } catch (Exception e) {
            Logger.error("VponNativeAdController", "replaceTrackingUrl throw Exception", e);
        }

        return urlStr;
    }

    /**
     * Stops the covered check, then removes the DetectedView and clears click listeners for each
     * view registered under the uuid.
     * With no click list, every descendant is cleared; with a list, only the views in it are
     * cleared. The uuid entry is removed at the end.
     */
    public synchronized void unregisterView(String uuid) {
        Logger.debug("VponNativeAdController", "call unregisterView, uuid:" + uuid);
        // The Timer is stopped before anything else, even when the uuid has no entry.
        cancelCoveredCheckTimer();
        try {
            if (viewsByUuid.containsKey(uuid)) {
                List<InteractionViewData> interactionViews = viewsByUuid.get(uuid);
                for (InteractionViewData data : interactionViews) {
                    // The DetectedView is removed before either click-listener branch runs.
                    removeDetectedView(data.getView());
                    // A null or empty click list clears every descendant's click listener. The
                    // registered view itself is cleared only when it is not a ViewGroup.
                    if (data.getView() != null && (data.getViews() == null || data.getViews().size() == 0)) {
                        View regView = data.getView();
                        if (regView instanceof ViewGroup) {
                            clearClickListeners((ViewGroup) regView);
                        } else {
                            regView.setOnClickListener(null);
                        }
                    } else if (data.getView() != null && data.getViews() != null && data.getViews().size() > 0) {
                        View regView = data.getView();
                        List<View> clickableViews = data.getViews();
                        if (regView instanceof ViewGroup) {
                            clearClickListenersInList((ViewGroup) regView, clickableViews);
                        } else {
                            if (clickableViews != null && clickableViews.contains(regView)) {
                                regView.setOnClickListener(null);
                            }
                        }
                    } else {
                        // Reached only when the registered view is null, since any non-null view
                        // matches one of the two branches above.
                        Logger.warn("VponNativeAdController", "Something wrong! at unregisterView");
                    }
                }
                // The list is cleared before the entry is removed, so anyone still holding it from
                // getInteractionViews sees it empty too.
                interactionViews.clear();
                viewsByUuid.remove(uuid);
            } else {
                Logger.warn("VponNativeAdController", "Call unregisterView mUuidToViewDatasMap.containsKey(uuid) return false uuid:" + uuid);
            }
        } catch (Exception e) {
            Logger.error("VponNativeAdController", "unregisterView throw Exception", e);
        }
    }

    /**
     * 把所有排列在 parent 裡的 OnClickListener 都移除
     *
     * @param parent
     */
    private void clearClickListeners(ViewGroup parent) {
        // Walks children from last to first. Nested ViewGroups have their own listener cleared and
        // are then searched recursively. The parent passed in is not cleared.
        for (int j = parent.getChildCount() - 1; j >= 0; j--) {
            View childView = parent.getChildAt(j);
            if (childView instanceof ViewGroup) {
                childView.setOnClickListener(null);
                clearClickListeners((ViewGroup) childView);
            } else {
                if (childView != null) {
                    childView.setOnClickListener(null);
                }
            }
        }
    }

    /**
     * 會判斷是否在 clickViews 裡，如果在就移除。
     *
     * @param parent
     * @param clickViews
     */
    private void clearClickListenersInList(ViewGroup parent, List<View> clickViews) {
        // Every nested ViewGroup is searched whether or not it is in the list, so a listed view
        // deep in the tree is still found. Membership uses List.contains, and View keeps Object's
        // identity equals.
        for (int j = parent.getChildCount() - 1; j >= 0; j--) {
            View childView = parent.getChildAt(j);
            if (childView instanceof ViewGroup) {
                if (clickViews != null && clickViews.contains(childView)) {
                    childView.setOnClickListener(null);
                }

                clearClickListenersInList((ViewGroup) childView, clickViews);
            } else {
                if (childView != null
                        && clickViews != null
                        && clickViews.contains(childView)) {
                    childView.setOnClickListener(null);
                }
            }
        }
    }

    /**
     * constructor for getting native data.
     *
     * @param context
     * @param nativeAdListener
     * @param nativeDataListener
     * @param uuid
     */
    public VponNativeAdController(Context context, AdEventListener nativeAdListener, NativeDataListener nativeDataListener, String uuid) {
        // Listeners are stored under the native ad's uuid, which the other methods look them up by.
        // The orientation is read from the system configuration, not from the context.
        super(context);
        Logger.debug("VponNativeAdController", "Call VponNativeAdController this:" + toString() + " ,uuid:" + uuid);

        // Both listeners are stored even when null. Every lookup elsewhere checks for null before
        // use.
        notificationListenersByUuid.put(uuid, nativeAdListener);
        nativeDataListenersByUuid.put(uuid, nativeDataListener);
        orientation = Resources.getSystem().getConfiguration().orientation;
    }

    /**
     * JNA. Used for TPL format and dontUseWebView is true.
     *
     * @param uuid
     * @param locationUrl
     */
    private void parseLocationUrl(String uuid, String locationUrl) {
        Logger.debug("VponNativeAdController", "JNA: Call parseLocationUrlToGetNativeDataDirectly");
        // Every field is a query parameter of the location URL. Numbers that are missing or
        // unparsable keep their defaults: icon 128x128, cover 1200x627, and a rating scale and
        // value of 5.
        Uri uri = Uri.parse(locationUrl);
        String click_url = uri.getQueryParameter("lnk");
        String icon_url = uri.getQueryParameter("icon_url");
        String title = uri.getQueryParameter("title");
        int icon_w = 128;
        String s_icon_w = uri.getQueryParameter("icon_w");
        try {
            // Integer.parseInt(null) throws NumberFormatException, so a missing parameter lands in
            // this catch and is only logged.
            icon_w = Integer.parseInt(s_icon_w);
        } catch (Exception e) {
            Logger.warn("VponNativeAdController", "parse icon_w throws Exception icon_w:" + s_icon_w);
        }

        int icon_h = 128;
        String s_icon_h = uri.getQueryParameter("icon_h");
        try {
            icon_h = Integer.parseInt(s_icon_h);
        } catch (Exception e) {
            Logger.warn("VponNativeAdController", "parse icon_h throws Exception icon_h:" + s_icon_h);
        }

        String cover_url = uri.getQueryParameter("cover_url");
        String action_name = uri.getQueryParameter("action_name");
        int cover_w = 1200;
        String s_cover_w = uri.getQueryParameter("cover_w");
        try {
            cover_w = Integer.parseInt(s_cover_w);
        } catch (Exception e) {
            Logger.warn("VponNativeAdController", "parse cover_w throws Exception cover_w:" + s_cover_w);
        }
        int cover_h = 627;
        String s_cover_h = uri.getQueryParameter("cover_h");
        try {
            cover_h = Integer.parseInt(s_cover_h);
        } catch (Exception e) {
            Logger.warn("VponNativeAdController", "parse cover_h throws Exception cover_h:" + s_cover_h);
        }
        String social_c = uri.getQueryParameter("social_c");
        String body = uri.getQueryParameter("body");
        double r_s = 5;
        String s_r_s = uri.getQueryParameter("r_s");
        try {
            r_s = Double.parseDouble(s_r_s);
        } catch (Exception e) {
            Logger.warn("VponNativeAdController", "parse r_s throws Exception r_s:" + s_r_s);
        }
        double r_v = 5;
        String s_r_v = uri.getQueryParameter("r_v");
        try {
            r_v = Double.parseDouble(s_r_v);
        } catch (Exception e) {
            Logger.warn("VponNativeAdController", "parse r_v throws Exception r_v:" + s_r_v);
        }

        // thr_track comes first, then tr0 to tr9 in order. Only values starting with http,
        // case-insensitive and so including https, are kept. Example: http URLs in thr_track, tr0
        // and tr3 give a three-item list in that order. When none is set, the list stays null.
        List<String> trackingUrls = null;
        String thr_track = uri.getQueryParameter("thr_track");
        if (thr_track != null && thr_track.toLowerCase().startsWith("http")) {
            trackingUrls = new ArrayList<>();
            trackingUrls.add(thr_track);
        }

        List<String> paramTrackingUrls = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            String param = uri.getQueryParameter("tr" + i);
            if (param != null && param.toLowerCase().startsWith("http")) {
                paramTrackingUrls.add(param);
            }
        }
        if (paramTrackingUrls.size() > 0) {
            if (trackingUrls == null) {
                trackingUrls = new ArrayList<>();
            }
            for (int j = 0; j < paramTrackingUrls.size(); j++) {
                trackingUrls.add(paramTrackingUrls.get(j));
            }
        }

        // the click URL is quoted and escaped as a JavaScript string literal
        String clickJsStr = "vpsdk.click();vpsdk.openBrowser(undefined, undefined, " + JSONObject.quote(click_url) + ");";
        // clickJsStr is built by concatenation and is never null here, so validation in
        // setNativeAdData can only fail on a missing title or action_name.
        setNativeAdData(uuid, title, body, action_name, cover_url, cover_w, cover_h, icon_url, icon_w, icon_h, clickJsStr, r_s, r_v, social_c, trackingUrls);
    }

    @Override
    protected void doLoadBanner(Object adData) {
        // isTPL is a plain substring test of the banner URL against the TPL template address. A
        // null banner URL leaves it false.
        String bannerUrl = urlMap.get("url_type_banner");
        boolean isTPL = false;
        if (bannerUrl != null) {
            isTPL = bannerUrl.contains("m.adnetwork.example/tpl/pelvarix-tpl.html?t=na&a=1");
        }

        // The no-WebView path is taken only when the flag is set and the banner URL is the TPL
        // template. Here the native data comes from parseLocationUrl, and the uuid is the value
        // stored through setUuid.
        if (dontUseWebView && isTPL) {
            Logger.debug("VponNativeAdController", "JNA: Call doLoad Banner and dontUseWebView is true!");
            startRequestFrom("doLoadBanner");
            parseLocationUrl(((VpaidAdData) adData).getUuid(), bannerUrl);
        } else {
            Logger.debug("VponNativeAdController", "doLoadBanner");
            // On the WebView path, the banner request is queued first, and startRequest is called
            // right after, while the request runs on the thread pool.
            if (adData != null && adData instanceof VpaidAdData) {
                loadBanner((VpaidAdData) adData);
                startRequest();
            } else {
                Logger.warn("VponNativeAdController", "doLoadBanner happen Error!");
            }
        }
    }

    /**
     * Load Banner Failed (No filled or html template cannot be loaded by WebView)
     */
    @Override
    protected void doLoadBannerFail(Object adData) {
        // new Handler() binds to the calling thread's Looper. The callers here invoke this through
        // runOnMainThread, so the notification runs on the main thread in a later message.
        Handler handler = new Handler();
        handler.post(new Runnable() {

            @Override
            public void run() {
                Logger.debug("VponNativeAdController", "doLoadBannerFail");
                // Only the Pelvarix-Status "NO_FILL" maps to NO_FILL; everything else, including
                // null, is INTERNAL_ERROR.
                String uuid = ((VpaidAdData) adData).getUuid();
                String errorStatus = ((VpaidAdData) adData).getStatus();
                if (notificationListenersByUuid.containsKey(uuid) && notificationListenersByUuid.get(uuid) != null) {
                    // The WebViews are torn down, and isDestroyed is set, only when a listener is
                    // registered for the uuid.
                    webViewHandleDestroy();
                    if (errorStatus != null && errorStatus.equals("NO_FILL")) {
                        notificationListenersByUuid.get(uuid).onVponAdFailed(PelvarixErrorCode.NO_FILL);
                    } else {
                        notificationListenersByUuid.get(uuid).onVponAdFailed(PelvarixErrorCode.INTERNAL_ERROR);
                    }
                }
            }
        });
    }

    /**
     * Native Ad doesn't need this method.
     */
    @Override
    public void setUseCustomClose(boolean isUseCustomClose) {
        Logger.debug("VponNativeAdController", "setUseCustomClose. Native ad do nothing");
        return;
    }

    /**
     * Opens PelvarixActivity to show the given web app content.
     *
     * @param url
     * @param html
     * @param isUseCustomClose
     * @param isAllowOrientationChange
     * @param forceOrientation
     * @param isShowProgressBar
     * @param isShowNavigationBar
     */
    @SuppressLint("WrongConstant")
    public void openWebAppForSDKPlugIn(String uuid, AdListener callbackForVponBanner, String url, String html, boolean isUseCustomClose, boolean isAllowOrientationChange,
            String forceOrientation, int rgbBackgroundColor, boolean isShowProgressBar, boolean isShowNavigationBar, boolean isUseWebViewLoadUrl) {
        try {
            Logger.info("VponNativeAdController", "===========>>Enter doOpenWebAppForSDKPlugIn");
            // A Bundle cannot carry the controller or the callback, so both are stored in
            // ConfigStore under fresh random keys, and only the keys travel in the Intent.
            Bundle extras = new Bundle();
            extras.putString("adType", "sdkOpenWebApp");
            extras.putString("url", url);
            extras.putBoolean("isUseCustomClose", isUseCustomClose);

            String controllerKey = UUID.randomUUID().toString();
            extras.putString("getControllerKey", controllerKey);
            extras.putString("getNativeUuid", uuid);
            ConfigStore.getInstance().put(controllerKey, this);

            String getCallbackContextKey = UUID.randomUUID().toString();
            extras.putString("getCallbackContextKey", getCallbackContextKey);
            ConfigStore.getInstance().put(getCallbackContextKey, callbackForVponBanner);

            // The requested orientation of the host Activity, or SCREEN_ORIENTATION_UNSPECIFIED
            // when the context is not an Activity. It is sent along with the current configuration
            // orientation.
            int nowOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            if (context instanceof Activity) {
                nowOrientation = ((Activity) context).getRequestedOrientation();
            }

            orientation = Resources.getSystem().getConfiguration().orientation;

            extras.putInt("originalRequestedOrientation", nowOrientation);
            extras.putInt("beforeActivityOrientation", orientation);
            extras.putString("forceOrientation", forceOrientation);
            extras.putBoolean("isAllowOrientationChange", isAllowOrientationChange);

            // With an Activity, the status bar height is the top of the window's visible display
            // frame. Otherwise the system status_bar_height dimen is used, and 0 remains if that
            // resource is missing.
            int statusBarHeight = 0;
            if (context instanceof Activity) {
                Rect rectangle = new Rect();
                Window window = ((Activity) context).getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
                statusBarHeight = rectangle.top;
            } else {
                int resourceId = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    statusBarHeight = Resources.getSystem().getDimensionPixelSize(resourceId);
                }
            }
            extras.putInt("statusBarHeight", statusBarHeight);

            // distance is added only when a banner has been loaded and a location is available.
            if (banner != null) {
                Location location = LocationProvider.getInstance(context).getLocation();
                if (location != null) {
                    extras.putInt("distance", NetworkInfo2.getDistance(banner.getMaxDuration(), banner.getMinDuration(), location.getLatitude(), location.getLongitude()));
                }
            }

            if (html != null) {
                extras.putString("html", html);
            }

            extras.putInt("backgroundColor", rgbBackgroundColor);
            extras.putBoolean("isShowProgressBar", isShowProgressBar);
            extras.putBoolean("isShowNavigationBar", isShowNavigationBar);
            extras.putBoolean("isUseWebViewLoadUrl", isUseWebViewLoadUrl);
            extras.putString("click_url", urlMap.get("url_type_click"));
            extras.putLong("session_id", getSessionId());
            extras.putLong("sequence_number", getSequenceNumber());

            Intent submitIntent;
            submitIntent = new Intent(context, PelvarixActivity.class);
            submitIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that is
            // not an Activity.
            submitIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            boolean isFullscreen = false;
            if (context instanceof Activity) {
                // Read from the host window's FLAG_FULLSCREEN bit, and false for contexts that are
                // not an Activity.
                isFullscreen = (((Activity) context).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
            }
            extras.putBoolean("isFullScreen", isFullscreen);
            submitIntent.putExtras(extras);
            context.startActivity(submitIntent);

            // onVponPresent fires right after startActivity returns, not when the activity
            // appears. An exception anywhere earlier skips it.
            if (notificationListenersByUuid.containsKey(uuid) && notificationListenersByUuid.get(uuid) != null) {
                notificationListenersByUuid.get(uuid).onVponPresent();
            }

        } catch (Exception e) {
            Logger.error("VponNativeAdController", "doOpenWebAppForSDKPlugIn throw Exception:" + e.getMessage(), e);
        }
    }

    /**
     * 檢查Native Ad是否可見
     */
    @Override
    public void notifyToVisible() {
        Logger.warn("VponNativeAdController", "Native ad should not be visible");
        super.notifyToVisible();
    }

    /**
     * Sends the banner request to the server.
     *
     * @param adData
     */
    private void loadBanner(VpaidAdData adData) {
        String uuid = adData.getUuid();
        // A blank banner id reports INTERNAL_ERROR and sends no request.
        if (StringHelper.isBlank(bannerId)) {
            Logger.warn("VponNativeAdController", "Invalid Banner ID!! StringUtils.isBlank(mBannerId) return true");
            if (notificationListenersByUuid.containsKey(uuid) && notificationListenersByUuid.get(uuid) != null) {
                notificationListenersByUuid.get(uuid).onVponAdFailed(PelvarixErrorCode.INTERNAL_ERROR);
            }
            return;
        }
        // A null context ends the call with no request and no callback.
        if (context != null) {
            // Missing permissions and a missing banner URL both report INTERNAL_ERROR to the
            // uuid's listener.
            if (NetworkInfo2.hasRequiredPermissions(context)) {
                String bannerURL = urlMap.get("url_type_banner");
                if (bannerURL != null) {
                    // prepareConnection is called before each banner request task is queued.
                    NetworkInfo2.prepareConnection();
                    try {
                        AsyncTaskExecutor.executeOnThreadPool(new BannerRequestTask(bannerURL, this, adSize, uuid, context));
                    } catch (Exception e) {
                        Logger.error("VponNativeAdController", "sendRequestToServer throw Exception", e);
                    }
                } else {
                    Logger.warn("VponNativeAdController", "mUrlMap.get(VponControllerInterface.URL_TYPE_BANNER) return null");
                    if (notificationListenersByUuid.containsKey(uuid) && notificationListenersByUuid.get(uuid) != null) {
                        notificationListenersByUuid.get(uuid).onVponAdFailed(PelvarixErrorCode.INTERNAL_ERROR);
                    }
                }
            } else {
                Logger.warn("VponNativeAdController", "permission-checking is failed!!");
                if (notificationListenersByUuid.containsKey(uuid) && notificationListenersByUuid.get(uuid) != null) {
                    notificationListenersByUuid.get(uuid).onVponAdFailed(PelvarixErrorCode.INTERNAL_ERROR);
                }
            }
        }
    }

    /**
     * Requests the native ad from the server without the core script.
     *
     * @param uuid
     * @param pelvarixAdRequest
     */
    public void loadInitHtmlTemplate(String uuid, PelvarixAdRequest pelvarixAdRequest) {
        Logger.debug("VponNativeAdController", "---->enter loadInitHtmlTemplate");
        // Both flags are reset first. A controller torn down by webViewHandleDestroy can then load
        // again, and clicks stay blocked until fresh data arrives.
        isDestroyed = false;
        nativeDataReceived = false;
        // The offline check comes before any parameters are built, and failure is reported as
        // NETWORK_ERROR.
        if (!isOnline()) {
            Logger.warn("VponNativeAdController", "Device is not on-line, Cannot get the NativeAd");
            if (notificationListenersByUuid.containsKey(uuid) && notificationListenersByUuid.get(uuid) != null) {
                notificationListenersByUuid.get(uuid).onVponAdFailed(PelvarixErrorCode.NETWORK_ERROR);
            }
            return;
        }

        JSONObject jsonObject = buildBaseParams();
        prepareRequest();

        JSONObject jsonParams = collectPublisherParams(jsonObject, pelvarixAdRequest, loadStartMillis, loadEndMillis);

        // applyMediationSettings must see the original ms value, because buildServerUrl later
        // replaces ms with ms_not_accs in this same JSONObject. A JSONException here is ignored,
        // and the request is still sent.
        if (jsonParams.has("ms") && jsonParams.has("ms_not_accs")) {
            try {
                String jsonMs = jsonParams.getString("ms");
                applyMediationSettings(jsonMs);
            } catch (JSONException e) {

            }
        }

        sendRequestWithoutCoreJs(jsonParams, uuid);

    }

    private JSONObject collectPublisherParams(JSONObject jsonParams, PelvarixAdRequest pelvarixAd, long loadStartMillis, long loadEndMillis) {
        // If collectCommonParams throws, the object passed in is returned unchanged. If only the
        // format put fails, the collected params go out without format=na, and
        // sendRequestWithoutCoreJs then adds no random parameter.
        try {
            jsonParams = collectCommonParams(jsonParams, pelvarixAd, loadStartMillis, loadEndMillis);
            jsonParams.put("format", "na");
        } catch (Exception e) {
            Logger.error("VponNativeAdController", "collectPublisherParams throw Exception", e);
        }
        return jsonParams;
    }

    /**
     * Delivers the received native ad data to the registered listeners.
     */
    public void setNativeAdData(String uuid, String title, String body, String actionName, String coverUrl, int coverWidth, int coverHeight, String iconUrl,
            int iconWidth, int iconHeight, String clickJsFuncStr, double ratingScale, double ratingValue, String socialContext, List<String> trackingUrls) {
        Logger.debug("VponNativeAdController", "Call setNativeAdData(...), uuid: " + uuid);

        // The tracking URLs and click script are stored before validation, so they are replaced
        // even when the data is then rejected.
        this.trackingUrls = trackingUrls;
        clickJsFunction = clickJsFuncStr;

        // title, actionName and the click script are required. body, the image URLs and the social
        // context may be null.
        if (title == null || actionName == null || clickJsFuncStr == null) {
            if (notificationListenersByUuid.containsKey(uuid) && notificationListenersByUuid.get(uuid) != null) {
                notificationListenersByUuid.get(uuid).onVponAdFailed(PelvarixErrorCode.INTERNAL_ERROR);
                Logger.warn("VponNativeAdController", "Ad Tech Team forget to fill title or actionName or jsClickFuncStr property \n title: " + title + ", actionName: "
                        + actionName + ", jsClickFuncStr: " + clickJsFuncStr);
                return;
            }
        }

        // A zero width or height resets both sides. Example: a 1200x0 cover becomes 1200x627, and
        // a 0x64 icon becomes 128x128.
        if (coverWidth == 0 || coverHeight == 0) {
            coverWidth = 1200;
            coverHeight = 627;
        }

        if (iconWidth == 0 || iconHeight == 0) {
            iconWidth = 128;
            iconHeight = 128;
        }

        if (nativeDataListenersByUuid.containsKey(uuid) && nativeDataListenersByUuid.get(uuid) != null) {
            NativeDataListener nativeDataListener = nativeDataListenersByUuid.get(uuid);
            // The listener receives the fields in a fixed order: action name, title, body, cover,
            // icon, rating if valid, then social context.
            nativeDataListener.onReceivedActionName(actionName);
            nativeDataListener.onReceivedTitle(title);
            nativeDataListener.onReceivedBody(body);
            nativeDataListener.onReceivedCoverImageUrl(coverUrl, coverWidth, coverHeight);
            nativeDataListener.onReceivedIconUrl(iconUrl, iconWidth, iconHeight);
            // A rating is delivered only when its scale is non-zero and not below the value. For
            // example, scale 4.5 with value 5 is dropped with a warning, while scale 5 with value
            // 5 is delivered.
            if (ratingScale != 0 && ratingScale >= ratingValue) {
                nativeDataListener.onReceivedRating(ratingScale, ratingValue);
            } else {
                // A zero scale whose value is zero or less is dropped without a warning.
                if (ratingScale < ratingValue) {
                    Logger.warn("VponNativeAdController", "ratingScale < ratingValue");
                }
            }
            nativeDataListener.onReceivedSocialContext(socialContext);
        }

        Logger.debug("VponNativeAdController", "mIsGetNativeData IS TRUE!");
        // Set even when no NativeDataListener is registered. Setting it before onVponAdReceived
        // means a click issued from that callback is accepted.
        nativeDataReceived = true;
        if (notificationListenersByUuid.containsKey(uuid) && notificationListenersByUuid.get(uuid) != null) {
            notificationListenersByUuid.get(uuid).onVponAdReceived();
        }
    }

    /**
     * Marks the ad screen as presented for the given uuid.
     *
     * @param uuid
     */
    public void presentScreen(String uuid) {
        Logger.debug("VponNativeAdController", "call presentScreenFromCordovaPlugin, uuid:" + uuid);
        // Records which uuid presented, so that onDetectedViewVisible dismisses only that one.
        presented = true;
        presentedUuid = uuid;

        if (notificationListenersByUuid.containsKey(uuid) && notificationListenersByUuid.get(uuid) != null) {
            notificationListenersByUuid.get(uuid).onVponPresent();
        }
    }

    @Override
    public void dismissScreen(Object uuid) {
        // The uuid arrives as Object and is cast to String. The dismiss callback fires whether or
        // not a present was pending.
        Logger.debug("VponNativeAdController", "call dismissScreen, uuid:" + (String) uuid);
        if (presented) {
            presented = false;
            presentedUuid = null;
        }

        if (notificationListenersByUuid.containsKey((String) uuid) && notificationListenersByUuid.get((String) uuid) != null) {
            notificationListenersByUuid.get((String) uuid).onVponDismiss();
        }
    }

    public void leaveApplication(String uuid) {
        if (notificationListenersByUuid.containsKey(uuid) && notificationListenersByUuid.get(uuid) != null) {
            notificationListenersByUuid.get(uuid).onVponLeaveApplication();
        }
    }

    /**
     * No need to implement this for native ad.
     */
    @Override
    public void onWebViewChangeToVisible() {
    }

    /**
     * No need to implement this for native ad.
     */
    @Override
    public void onWebViewChangeToInvisible() {
    }

    @Override
    public void onWebViewLoadPageFinish(String webViewId) {
        // WebViews are told apart by their stored ids; the webViewId argument is not read. The
        // init WebView's first finish only renames it to init-finish. After that, a finished
        // hidden WebView is destroyed, and any other finish destroys the init WebView.
        if (initWebView != null && initWebView.getPelvarixWebViewId().equals("init")) {
            initWebView.setPelvarixWebViewId("init-finish");
            Logger.info("VponNativeAdController", "Load init html template finish");
        } else if (hiddenWebView != null && hiddenWebView.getPelvarixWebViewId().equals("nativeAdHiddenWebview")) {
            Logger.debug("VponNativeAdController", "onWebViewLoadPageFinish -> destroyHiddenWebView()");
            destroyHiddenWebView();
        } else {
            Logger.debug("VponNativeAdController", "onWebViewLoadPageFinish -> destroyInitWebView()");
            destroyInitWebView();
        }
    }

    @Override
    public void onWebViewSizeChanged(int w, int h) {
    }

    @Override
    public void onWebViewLayoutChanged(int l, int t, int r, int b) {
    }

    @Override
    public void onWebViewReceivedError(WebView view, int errorCode, String description, String failingUrl, String uuid) {
        Logger.warn("VponNativeAdController", "onWebViewReceivedError errorCode:" + errorCode + " des:" + description + " failingUrl:" + failingUrl);
        if (view == null) {
            Logger.warn("VponNativeAdController", "webView is null in onWebViewReceivedError");
        } else {
            AdWebView vponWebView = (AdWebView) view;
            Logger.warn("VponNativeAdController", "vponWebView ID:" + vponWebView.getPelvarixWebViewId());
        }

        // The failure is posted to the main thread as INVALID_REQUEST. The listener is looked up
        // again when the task runs.
        if (notificationListenersByUuid.containsKey(uuid) && notificationListenersByUuid.get(uuid) != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    notificationListenersByUuid.get(uuid).onVponAdFailed(PelvarixErrorCode.INVALID_REQUEST);
                }
            });
        }
    }

    /*
     * Detected View onVisibilityChanged
     */
    @Override
    public void onDetectedViewVisible(Object uuid) {
        Logger.debug("VponNativeAdController", "Call onDetectedViewChangeToVisible in NativeAd, uuid:" + uuid);
        // Visibility of the DetectedView means the user is back from the opened screen, so the
        // pending present is closed with a dismiss.
        if (presented && uuid.equals(presentedUuid)) {
            presented = false;
            presentedUuid = null;
            // dismissScreen clears the same two fields again and then notifies onVponDismiss.
            dismissScreen(uuid);
        }
    }

    @Override
    public void onDetectedViewInvisible(Object uuid) {
        Logger.debug("VponNativeAdController", "Call onDetectedViewChangeToInVisible in NativeAd, uuid:" + uuid);
    }

    @Override
    public void prepareBanner(Object adData) {
        // The cast to AdData and the load are both inside the try, so a wrong argument type is
        // only logged.
        try {
            loadHiddenBanner((AdData) adData);
        } catch (Exception e) {
            Logger.error("VponNativeAdController", "prepareBanner throw Exception", e);
        }
    }

    /*
    * VponBanner Listener
    */
    @Override
    public void onVponBannerImpression(Object impressionUrl) {
        Logger.debug("VponNativeAdController", "call onVponBannerImpression");
        if (banner != null) {
            // After an impression result, whether it succeeded or failed, the banner is finished,
            // and sendImpressionToServer will skip it.
            banner.markFinished();
        }
    }

    @Override
    public void onVponBannerImpressionFailed(ResultCode returnCode) {
        Logger.warn("VponNativeAdController", "call onVponBannerImpressionFailed VponReturnCode:" + returnCode.getCode());
        if (banner != null) {
            banner.markFinished();
        }
    }

    /**
     * Loads the received banner html into a hidden WebView.
     *
     * @param adData
     */
    private void loadHiddenBanner(AdData adData) {
        Logger.debug("VponNativeAdController", "Enter loadHiddenBanner");
        // Refused after webViewHandleDestroy until loadInitHtmlTemplate clears isDestroyed.
        if (context != null && !isDestroyed) {
            // The id nativeAdHiddenWebview is the one onWebViewLoadPageFinish matches when it
            // destroys this WebView after its page finishes.
            hiddenWebView = new AdWebView("nativeAdHiddenWebview", context, this, this);
            hiddenWebView.setAcceptThirdPartyCookiesEnable(true);
            // The page's script reaches the SDK through the bridge under the name it calls.
            hiddenWebView.addJavascriptInterface(new VponSDKPlugIn(context, hiddenWebView, this), "VponSdk");
            String uuid = ((VpaidAdData) adData).getUuid();
            hiddenWebView.setNativeAdUuid(uuid);

            // Kept so that sendImpressionToServer and the distance extras can use it later.
            banner = adData;
            // Real Native Ad html template
            String htmlData = adData.getHtml();
            Logger.debug("VponNativeAdController", "real get Native ad BannerHtml:" + htmlData);
            initRequest();
            String bannerUrl = this.urlMap.get("url_type_banner");
            // baseUrl is only logged. The banner URL itself serves as the base for the html, so
            // relative links in the template resolve against it.
            String baseUrl = getBaseUrl(bannerUrl);
            Logger.debug("VponNativeAdController", "baseUrl:" + baseUrl);
            hiddenWebView.loadDataWithBaseURL(bannerUrl, htmlData, "text/html", "utf-8", null);
        } else {
            if (context == null) {
                Logger.warn("VponNativeAdController", "mHiddenWebView mContext == null");
            }
            if (isDestroyed) {
                Logger.warn("VponNativeAdController", "mHiddenWebView mIsDestroy == true");
            }
        }
    }

    /**
     * When register, it will add DeteceNativeBehavior View in registerView
     *
     * @param uuid
     * @return DetectedView
     */
    private DetectedView generateDetectedView(String uuid) {
        Logger.debug("VponNativeAdController", "call generateDetectedView uuid:" + uuid);
        // The new DetectedView reports visibility changes for this uuid back to this controller.
        return new DetectedView(context, uuid, this);
    }

    public void cancelTimer() {
        // A public wrapper that logs rather than rethrows any exception from stopping the covered
        // check.
        try {
            cancelCoveredCheckTimer();
        } catch (Exception e) {
            Logger.error("VponNativeAdController", "cancelTimer() throws Exception!", e);
        }
    }

    public void webViewHandleDestroy() {
        Logger.debug("VponNativeAdController", "call webViewHandleDestroy");
        // isDestroyed is set before the WebViews are destroyed, so a loadHiddenBanner arriving
        // afterwards creates no new one.
        isDestroyed = true;
        destroyHiddenWebView();
        destroyInitWebView();
        destroyClickWebView();
    }

    private synchronized void destroyInitWebView() {
        if (initWebView != null) {
            Logger.debug("VponNativeAdController", "destroy mInitWebView");
            // Each destroy method stops loading, removes child views, destroys the WebView and
            // nulls the field. It is synchronized and does nothing when the field is already null,
            // so repeated calls do nothing.
            initWebView.stopLoading();
            initWebView.removeAllViews();
            initWebView.destroy();
            initWebView = null;
        }
    }

    private synchronized void destroyHiddenWebView() {
        if (hiddenWebView != null) {
            Logger.debug("VponNativeAdController", "destroy mHiddenWebView");
            hiddenWebView.stopLoading();
            hiddenWebView.removeAllViews();
            hiddenWebView.destroy();
            hiddenWebView = null;
        }
    }

    public synchronized void destroyClickWebView() {
        if (clickWebView != null) {
            Logger.debug("VponNativeAdController", "destory mClickWebView");
            clickWebView.stopLoading();
            clickWebView.removeAllViews();
            clickWebView.destroy();
            clickWebView = null;
        }
    }

    public boolean isNativeDataReceived() {
        return nativeDataReceived;
    }

    /*
     * Unsupported Functions
     */
    @Override
    public void leaveApplicationFromVponActivity() {
    }

    @Override
    public void onExpandModePressBackKey() {
        Logger.warn("VponNativeAdController", "onExpandModePressBackKey. Native Ad do nothing.");
    }

    /**
     * Opens PelvarixActivity to play the video with the native player.
     *
     * @param callbackForVponBanner
     * @param videoData
     * @param uuid
     */
    @Override
    @SuppressLint("WrongConstant")
    public void playVideoOnNativePlayer(AdListener callbackForVponBanner, AdSession videoData, String uuid) {
        try {
            Logger.debug("VponNativeAdController", "===========>>Enter playVideoOnNativePlayer");
            Bundle extras = new Bundle();
            extras.putString("adType", "playVideoWithNativePlayer");
            String controllerKey = UUID.randomUUID().toString();
            extras.putString("getControllerKey", controllerKey);

            Logger.warn("VponNativeAdController", "playVideoOnNativePlayer ,uuid:" + uuid);

            extras.putString("getNativeUuid", uuid);
            ConfigStore.getInstance().put(controllerKey, this);

            String getCallbackContextKey = UUID.randomUUID().toString();
            extras.putString("getCallbackContextKey", getCallbackContextKey);
            ConfigStore.getInstance().put(getCallbackContextKey, callbackForVponBanner);

            // The video session goes into ConfigStore under its own random key, like the
            // controller and the callback.
            String getVideoDataKey = UUID.randomUUID().toString();
            extras.putString("getVideoDataKey", getVideoDataKey);
            ConfigStore.getInstance().put(getVideoDataKey, videoData);

            int nowOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            if (context instanceof Activity) {
                nowOrientation = ((Activity) context).getRequestedOrientation();
            }

            orientation = Resources.getSystem().getConfiguration().orientation;

            extras.putInt("originalRequestedOrientation", nowOrientation);
            extras.putInt("beforeActivityOrientation", orientation);

            // Starts at -1 here, so a missing system dimen passes -1 rather than 0 as in
            // openWebAppForSDKPlugIn.
            int statusBarHeight = -1;
            if (context instanceof Activity) {
                Rect rectangle = new Rect();
                Window window = ((Activity) context).getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
                statusBarHeight = rectangle.top;
            } else {
                int resourceId = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    statusBarHeight = Resources.getSystem().getDimensionPixelSize(resourceId);
                }
            }
            extras.putInt("statusBarHeight", statusBarHeight);

            if (banner != null) {
                Location location = LocationProvider.getInstance(context).getLocation();
                if (location != null) {
                    extras.putInt("distance", NetworkInfo2.getDistance(banner.getMaxDuration(), banner.getMinDuration(), location.getLatitude(), location.getLongitude()));
                }
            }

            // none unless the session forces an orientation, in which case it is landscape or
            // portrait.
            String forceOrientation = "none";
            if (videoData.isForceOrientation()) {
                if (videoData.isLandscape()) {
                    forceOrientation = "landscape";
                } else {
                    forceOrientation = "portrait";
                }
            }
            extras.putString("forceOrientation", forceOrientation);

            extras.putString("click_url", urlMap.get("url_type_click"));
            extras.putLong("session_id", getSessionId());
            extras.putLong("sequence_number", getSequenceNumber());
            Intent submitIntent;
            submitIntent = new Intent(context, PelvarixActivity.class);
            submitIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            submitIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            boolean isFullscreen = false;
            if (context instanceof Activity) {
                isFullscreen = (((Activity) context).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
            }
            extras.putBoolean("isFullScreen", isFullscreen);

            submitIntent.putExtras(extras);
            context.startActivity(submitIntent);

            if (notificationListenersByUuid.containsKey(uuid) && notificationListenersByUuid.get(uuid) != null) {
                notificationListenersByUuid.get(uuid).onVponPresent();
            }

        } catch (Exception e) {
            Logger.error("VponNativeAdController", "playVideoOnNativePlayer throw Exception:" + e.getMessage(), e);
        }
    }

    /**
     * Unsupported for native ads.
     */
    @Override
    public void cacheVideoByUrl(AdListener callbackForPelvarixBanner, String currentUuid, String videoUrl) {
        try {
            // The caller's callback receives an error object under key e. A JSONException while
            // building it is ignored.
            callbackForPelvarixBanner.error(new JSONObject().put("e", "Banner cannot call cacheVideoByUrl. "));
        } catch (JSONException e) {
        }
        Logger.warn("VponNativeAdController", "Banner cannot call cacheVideoByUrl. ");
        return;
    }

    /**
     * Unsupported for native ads.
     */
    @Override
    public void controlNativeVideoPlayer(String action, JSONArray params, AdListener callbackContext) {
        try {
            callbackContext.error(new JSONObject().put("e", "Banner cannot call controlNativeVideoPlayer. "));
        } catch (JSONException e) {
        }
        Logger.warn("VponNativeAdController", "Banner cannot call controlNativeVideoPlayer. ");
        return;
    }

    /**
     * Runs the ad's click script in a WebView.
     *
     * @param uuid
     */
    public void sendClickEvent(String uuid) {
        // Clicks are ignored until setNativeAdData has delivered data.
        if (!isNativeDataReceived()) {
            Logger.warn("VponNativeAdController", "Cannot call sendClickEvent while NativeAd is not ready!");
            return;
        }
        try {
            if (clickJsFunction != null) {
                // A new click WebView replaces the previous one, which is destroyed. The script
                // closes the WebView through cordova.exec once the click script has run.
                destroyClickWebView();
                clickWebView = new AdWebView("nativeAdClickJSWebView", context, this, this);
                clickWebView.setAcceptThirdPartyCookiesEnable(true);
                clickWebView.addJavascriptInterface(new VponSDKPlugIn(context, clickWebView, this), "VponSdk");
                Logger.debug("VponNativeAdController", "SendClickEvent, uuid:" + uuid);
                clickWebView.setNativeAdUuid(uuid);

                // The template loads the SDK utility script, then runs the click code inside a
                // handler for the script's ready event.
                String htmlTemplate = "<!DOCTYPE html> <html> <head> <meta charset=\"utf-8\">" + "<script type=\"text/javascript\" charset=\"utf-8\" "
                        + "src=\"https://m.adnetwork.example/sdk/pelvarix-sdk-util-v1.js\">\n" + "</script></head><body><script type=\"text/javascript\"> var hookEvent; hookEvent = "
                        + "function(ret) { REPLACE_JS_CLICK }; vpsdk.addEventListener('ready', hookEvent);\n" + "</script> </body> </html>";

                htmlTemplate = htmlTemplate.replace("REPLACE_JS_CLICK", clickJsFunction + ";cordova.exec( undefined, undefined, \"VponSdk\", \"close_native_click_webView\", [{}]);");

                String bannerUrl = urlMap.get("url_type_banner");
                // The banner URL is used as the base URL, as for the hidden WebView.
                clickWebView.loadDataWithBaseURL(bannerUrl, htmlTemplate, "text/html", "utf-8", null);
            } else {
                // When no click script is stored, INTERNAL_ERROR is reported, even though native
                // data was received.
                if (notificationListenersByUuid.containsKey(uuid) && notificationListenersByUuid.get(uuid) != null) {
                    notificationListenersByUuid.get(uuid).onVponAdFailed(PelvarixErrorCode.INTERNAL_ERROR);
                }
                Logger.warn("VponNativeAdController", "Ad Tech Team forget to fill title or actionName or jsClickFuncStr property");
            }
        } catch (Exception e) {
            Logger.error("VponNativeAdController", "sendClickEvent throw Exception", e);
        }
    }

    @Override
    public void notifyClickOk() {
    }

    @Override
    public void notifyClickFailed() {
    }

    @Override
    public void notifyImpressionOk() {
        // Forwards the impression result to impressionListener when one is set.
        if (impressionListener != null) {
            impressionListener.impOk();
        }
    }

    @Override
    public void notifyImpressionFailed() {
        if (impressionListener != null) {
            impressionListener.impFailed();
        }
    }

    /**
     * Video tracking callbacks are not used by native ads.
     */
    @Override
    public void onVideoTrackStart(String uuid, int extraType) {
    }

    @Override
    public void onVideoTrackFirstQuartile(String uuid, int extraType) {
    }

    @Override
    public void onVideoTrackMidpoint(String uuid, int extraType) {
    }

    @Override
    public void onVideoTrackThirdQuartile(String uuid, int extraType) {
    }

    @Override
    public void onVideoTrackComplete(String uuid, int extraType) {
    }

    @Override
    public void onVideoTrackReplay(String uuid, int extraType) {
    }

    @Override
    public void onVideoTrackProgressTime(String uuid, String time, int extraType) {
    }

    /**
     * Get the ad data from api/webviewAdReq without core script. (For native ad only)
     *
     * @param jsonParams
     * @param uuid
     */
    private void sendRequestWithoutCoreJs(JSONObject jsonParams, String uuid) {
        String url = buildServerUrl(jsonParams);
        // format=na is present only when collectPublisherParams managed to add it.
        if (url.contains("format=na")) {
            int maxRandom = 5;
            int minRandom = 1;
            // Math.random() lies in [0,1), so this yields 1 to 5. Example: 0.73 times 5 gives
            // 3.65, truncated to 3, plus 1 gives 4.
            int randomNum = (int) (Math.random() * (maxRandom - minRandom + 1)) + minRandom;
            url += "&random=" + randomNum;
        }
        try {
            // The request task runs on the thread pool. A failure to queue it is logged with no
            // listener callback.
            AsyncTaskExecutor.executeOnThreadPool(createAdRequestTask(url, uuid));
        } catch (Exception e) {
            Logger.error("VponNativeAdController", "sendReqToServerWithoutCoreJs throw Exception", e);
        }
    }

    private String buildServerUrl(JSONObject paramMap) {
        Uri.Builder builder = new Uri.Builder();
        // A fixed https endpoint. Every parameter below is appended as an encoded query parameter.
        builder.scheme("https").authority("api.adnetwork.example").appendPath("api").appendPath("webviewAdReq");

        try {
            // ms
            if (paramMap.has("ms") && paramMap.has("ms_not_accs")) {
                paramMap.remove("ms");
                paramMap.put("ms", paramMap.get("ms_not_accs"));
                paramMap.remove("ms_not_accs");
            }

            // cap
            if (paramMap.has("cap")) {
                if (paramMap.get("cap") instanceof JSONArray) {
                    JSONArray capJsonArray = (JSONArray) paramMap.get("cap");
                    // Four capability names are appended to the caller's cap array in place before
                    // it is flattened.
                    capJsonArray.put("crazyAd").put("cal").put("stoPic").put("exp");
                }
            }

            // loop through all of the elements in the JSONObject
            Iterator<String> iterator = paramMap.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object value = paramMap.get(key);
                // Only strings, Integer, Long, Double and arrays are sent. Booleans, nested
                // objects and nulls are left out of the URL.
                if (value instanceof String) {
                    builder.appendQueryParameter(key, (String) value);
                } else if (value instanceof Integer || value instanceof Long || value instanceof Double) {
                    builder.appendQueryParameter(key, String.valueOf(value));
                } else if (value instanceof JSONArray) {
                    // Brackets and quotes are stripped, and commas become underscores. An empty
                    // array gives an empty string and is skipped.
                    String valueStr = value.toString();
                    //"["16","8"]"
                    valueStr = valueStr.replace("[", "").replace("]", "").replace(",", "_").replace("\"", "");
                    //"16_8"
                    if (!valueStr.equals("")) {
                        builder.appendQueryParameter(key, valueStr);
                    }
                }
            }
        } catch (JSONException je) {
            // On a JSONException, the URL is built from the parameters appended so far.
            Logger.warn("VponNativeAdController", "combineServerUrlFromJSON throws JSONException!");
        }

        return builder.build().toString();
    }

    private void applyRedirectHeaders(Headers headers) {
        // Each header is applied only when present. A missing header leaves its setter uncalled.
        String location = headers.get("Location");
        if (location != null) {
            setRedirectUrl(location);
        }

        String headerImp = headers.get("Pelvarix-Imp");
        if (headerImp != null) {
            setImpressionUrl(headerImp);
        }

        String headerClk = headers.get("Pelvarix-Clk");
        if (headerClk != null) {
            setClickUrl(headerClk);
        }

    }

    /**
     * Every response that is not a redirect is treated as a failed load. The Pelvarix-Status header
     * decides whether the listener gets NO_FILL or INTERNAL_ERROR.
     */
    private void handleResponseWithoutWebView(int responseCode, Headers headers, String uuid) {
        // A fresh VpaidAdData carries only the uuid and, when sent, the Pelvarix-Status value that
        // doLoadBannerFail maps to an error code.
        final VpaidAdData adData = new VpaidAdData();
        adData.setUuid(uuid);
        Logger.debug("VponNativeAdController", "get Native ad without WebView return status code:" + responseCode);

        // The status code and description headers are only logged.
        String errorStatusCode = headers.get("Pelvarix-Status-Code");
        if (errorStatusCode != null) {
            Logger.verbose("VponNativeAdController", "doAdReq return error status code : " + errorStatusCode);
        }

        String errorStatus = headers.get("Pelvarix-Status");
        if (errorStatus != null) {
            Logger.verbose("VponNativeAdController", "doAdReq return status code : " + errorStatus);
            adData.setStatus(errorStatus);
        } else {
            Logger.warn("VponNativeAdController", "get Native ad without WebView return error but cannot find out errorStatus Code");
        }

        String errorStatusDescription = headers.get("Pelvarix-Status-Desc");
        if (errorStatusDescription != null) {
            Logger.verbose("VponNativeAdController", "doAdReq return error status description :" + errorStatusDescription);
        }

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    doLoadBannerFail(adData);
                } catch (Exception e) {
                    Logger.error("VponNativeAdController", "JNA: doLoadBannerFail throws Exception(at call newSendAdRequestAsyncTask): ", e);
                }
            }
        });
    }

    /**
     * Runs the ad request on the AsyncTask background thread. It returns 1 after a redirect, which
     * continues into doLoadBanner on the main thread. It returns -1 for a null context, a
     * non-redirect answer or an exception.
     */
    class AdRequestTask extends AsyncTask<Object, Integer, Integer> {

        private String url;
        private int responseCode = -1;
        private String uuid;

        AdRequestTask(String url, String uuid) {
            this.url = url;
            this.uuid = uuid;
        }

        protected Integer requestAd(Object... obj) {
            RestUtil httpUtil = new RestUtil();

            ResponseBody responseBody = null;

            int returnCode = -1;

            try {
                if (context == null) {
                    return returnCode;
                }

                Response<ResponseBody> response = httpUtil.executeRequest(context, this.url, false);

                responseBody = response.body();

                responseCode = response.code();
                Headers respHeaders = response.headers();

                Logger.debug("VponNativeAdController", "HTTP-STATUS-CODE:" + responseCode);
                if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_SEE_OTHER) { // 302, 301, 303: redirect
                    // The redirect headers are applied before doLoadBanner is posted, so their
                    // values are in place when it runs on the main thread.
                    applyRedirectHeaders(respHeaders);

                    // This VpaidAdData carries only the uuid. doLoadBanner reads the banner URL
                    // from urlMap itself.
                    final VpaidAdData adData = new VpaidAdData();
                    adData.setUuid(uuid);
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                doLoadBanner(adData);
                            } catch (Exception e) {
                                Logger.error("VponNativeAdController", "JNA: doLoadBanner throws Exception(at call newSendAdRequestAsyncTask): ", e);
                            }
                        }
                    });

                    returnCode = 1;
                } else {
                    handleResponseWithoutWebView(responseCode, respHeaders, uuid);
                }
            } catch (Exception e) {
                Logger.warn("VponNativeAdController", "Request Ad throws " + e.getMessage());
                // This NETWORK_ERROR callback is made on the background thread, not posted to the
                // main thread.
                if (notificationListenersByUuid.get(uuid) != null) {
                    notificationListenersByUuid.get(uuid).onVponAdFailed(PelvarixErrorCode.NETWORK_ERROR);
                }
            } finally {
                // The body is closed in finally, so OkHttp can release the connection on every
                // path after a response arrives.
                if (responseBody != null) {
                    responseBody.close();
                }
            }
            return returnCode;
        }

        @Override
        protected Integer doInBackground(Object... arg) {
            return requestAd(arg);
        }
    }

    /** Runs the task on the main thread: through the Activity, or posted to the main looper. */
    private void runOnMainThread(Runnable task) {
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(task);
        } else {
            new Handler(context.getMainLooper()).post(task);
        }
    }

    private AsyncTask<Object, Integer, Integer> createAdRequestTask(String url, String uuid) {
        // The factory sendRequestWithoutCoreJs uses to create the request task for one URL and
        // uuid.
        return new AdRequestTask(url, uuid);
    }

}
