package com.evrerio.cordova;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Response;

import pelvarix.ActivityProvider;
import pelvarix.AdActionCallback;
import pelvarix.AdListener;
import pelvarix.AdSession;
import pelvarix.AdWebView;
import pelvarix.AsyncTaskExecutor;
import pelvarix.Logger;
import pelvarix.NativeAdEventListener;
import pelvarix.RestUtil;
import pelvarix.VideoCommands;
import pelvarix.VponNativeAdController;

/**
 * Bridge called from the ad pages that a controller's web views show. The page's script calls
 * {@link #execute} with an action, its arguments as a JSON array whose first element holds the
 * options, and its callback id; the action runs here or on the controller behind the host, and the
 * answer goes back to the page as
 * {@code cordova.callbackFromNative(callbackId, isSuccess, status, [result], false)}.
 *
 * <p>Actions and their options: do_click, do_send_impression and http_get {u}; set_native_ad_data
 * {title, body, action_name, cover_url, cover_w, cover_h, icon_url, icon_w, icon_h, js_click, r_s,
 * r_v, social_c, trackers}; present_screen, dismiss_screen, leave_application,
 * close_native_click_webView; open_web_app {u, html, use_custom_close, allow_orientation_change,
 * force_orientation, bg_color, show_progress_bar, show_navigation_bar, use_webview_load_url};
 * play_video_on_native_player {u, force_orientation, landscape}; the names of
 * {@link VideoCommands#COMMAND_NAMES} (the whole argument array goes on); use_custom_close
 * {use_custom_close}; video_track_start, video_track_first_quartile, video_track_midpoint,
 * video_track_third_quartile, video_track_complete, video_track_replay and
 * video_track_progress_time {extra_type, time}.
 */
public class VponSDKPlugIn {

    /** The host that gives the context; the controller behind the ad pages. */
    ActivityProvider cordova;
    private Context context;
    /**
     * The plug-in does not keep the web view alive. Once the view is gone, uuid lookups give null
     * and answers are dropped.
     */
    private WeakReference<AdWebView> webViewRef;

    public VponSDKPlugIn(Context context, AdWebView adWebView, ActivityProvider host) {
        this.context = context;
        this.webViewRef = new WeakReference<>(adWebView);
        this.cordova = host;
    }

    /**
     * Returns true when the action is known; an unknown action or one that threw is answered with
     * an error and gives false.
     */
    @JavascriptInterface
    public boolean execute(String action, String jsonArrayArgs, String callbackId) {
        // Each call gets its own answer channel, bound to the page's callback id.
        final AdListener callbackContext = new PageCallback(callbackId);
        try {
            Logger.debug("VponSDKPlugIn", "execute action:" + action + " args:" + jsonArrayArgs);
            // Null args become an empty array. Malformed JSON throws, which is answered with an
            // error and gives false.
            final JSONArray args = jsonArrayArgs == null ? new JSONArray() : new JSONArray(jsonArrayArgs);
            // When element 0 is missing or is not an object, the options are empty, so every opt*
            // call returns its default.
            final JSONObject options = args.optJSONObject(0) != null ? args.optJSONObject(0) : new JSONObject();

            if ("do_click".equals(action)) {
                // A host that is not an AdActionCallback makes this cast throw. The catch below
                // then answers with an error and the call gives false.
                runOnMainThread(new DoClickRunnable(this, options.optString("u"), callbackContext, (AdActionCallback) cordova));
            } else if ("do_send_impression".equals(action)) {
                runOnMainThread(new SendImpressionRunnable(this, options.optString("u"), callbackContext, (AdActionCallback) cordova));
            } else if ("http_get".equals(action)) {
                // http_get reports only to the page's callback, with no action callback.
                runOnMainThread(new HttpGetRunnable(this, callbackContext, options.optString("u")));
            } else {
                return runControllerAction(action, args, options, callbackContext);
            }
            // True means the action was accepted. Its outcome reaches the page later through the
            // callback.
            return true;
        } catch (Exception e) {
            Logger.error("VponSDKPlugIn", "execute throw exception", e);
            answerError(callbackContext, action + " throw Exception:" + e.getMessage());
            return false;
        }
    }

    /**
     * The controller's page-facing calls run on the main thread; those that take no callback are
     * answered with success once they return.
     */
    private boolean runControllerAction(final String action, final JSONArray args, final JSONObject options, final AdListener callbackContext) {
        // A host that is not a NativeAdEventListener leaves controller null. The calls below then
        // throw inside the posted task, which answers the page with an error.
        final NativeAdEventListener controller = cordova instanceof NativeAdEventListener ? (NativeAdEventListener) cordova : null;
        // The uuid is read now, on the calling thread, not when the task runs. It is null once the
        // web view is gone.
        final String uuid = webViewRef.get() != null ? webViewRef.get().getNativeAdUuid() : null;
        Runnable task;
        boolean answersItself = false;
        switch (action) {
            case "set_native_ad_data":
            case "present_screen":
            case "leave_application":
            case "close_native_click_webView":
            case "open_web_app":
                // Only the native ad's controller has these calls.
                if (!(controller instanceof VponNativeAdController)) {
                    answerError(callbackContext, action + " is not supported by this ad");
                    // This gives true, because the action is known even though this ad cannot run
                    // it.
                    return true;
                }
                // open_web_app passes the callback on and answers it there, so it gets no
                // automatic success.
                answersItself = "open_web_app".equals(action);
                task = new Runnable() {
                    @Override
                    public void run() {
                        runNativeAction((VponNativeAdController) controller, action, options, uuid, callbackContext);
                    }
                };
                break;
            case "dismiss_screen":
                task = new Runnable() {
                    @Override
                    public void run() {
                        controller.dismissScreen(uuid);
                    }
                };
                break;
            case "play_video_on_native_player":
                answersItself = true;
                task = new Runnable() {
                    @Override
                    public void run() {
                        AdSession videoData = new AdSession(options.optString("u"), options.optBoolean("force_orientation"), options.optBoolean("landscape"));
                        controller.playVideoOnNativePlayer(callbackContext, videoData, uuid);
                    }
                };
                break;
            case "use_custom_close":
                task = new Runnable() {
                    @Override
                    public void run() {
                        controller.setUseCustomClose(options.optBoolean("use_custom_close"));
                    }
                };
                break;
            case "video_track_start":
            case "video_track_first_quartile":
            case "video_track_midpoint":
            case "video_track_third_quartile":
            case "video_track_complete":
            case "video_track_replay":
            case "video_track_progress_time":
                task = new Runnable() {
                    @Override
                    public void run() {
                        trackVideo(controller, action, options.optInt("extra_type"), options.optString("time"), uuid);
                    }
                };
                break;
            default:
                if (!Arrays.asList(VideoCommands.COMMAND_NAMES).contains(action)) {
                    Logger.warn("VponSDKPlugIn", "unknown action:" + action);
                    answerError(callbackContext, "unknown action:" + action);
                    // Only an action outside every list gives false.
                    return false;
                }
                // The video commands go on with all their arguments; the controller answers them.
                answersItself = true;
                task = new Runnable() {
                    @Override
                    public void run() {
                        controller.controlNativeVideoPlayer(action, args, callbackContext);
                    }
                };
        }

        // answersItself changes inside the switch, so it is not effectively final. The anonymous
        // class needs this final copy.
        final boolean answeredByController = answersItself;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                    // Skipping the success answer here keeps controller-answered actions from
                    // being answered twice.
                    if (!answeredByController) {
                        callbackContext.onSuccess(new JSONObject());
                    }
                } catch (Exception e) {
                    Logger.error("VponSDKPlugIn", action + " throw Exception", e);
                    // When the task throws, the page gets only this error and no success answer.
                    answerError(callbackContext, action + " throw Exception:" + e.getMessage());
                }
            }
        });
        return true;
    }

    private void runNativeAction(VponNativeAdController controller, String action, JSONObject options, String uuid, AdListener callbackContext) {
        if ("set_native_ad_data".equals(action)) {
            // trackers stays null when the key is missing, but becomes an empty list when the
            // array is empty.
            List<String> trackers = null;
            JSONArray trackerArray = options.optJSONArray("trackers");
            if (trackerArray != null) {
                trackers = new ArrayList<>();
                for (int i = 0; i < trackerArray.length(); i++) {
                    trackers.add(trackerArray.optString(i));
                }
            }
            // A missing size gives 0, and a missing rating value or scale gives 0 as well.
            controller.setNativeAdData(uuid, optString(options, "title"), optString(options, "body"), optString(options, "action_name"),
                    optString(options, "cover_url"), options.optInt("cover_w"), options.optInt("cover_h"), optString(options, "icon_url"),
                    options.optInt("icon_w"), options.optInt("icon_h"), optString(options, "js_click"), options.optDouble("r_s", 0),
                    options.optDouble("r_v", 0), optString(options, "social_c"), trackers);
        } else if ("present_screen".equals(action)) {
            controller.presentScreen(uuid);
        } else if ("leave_application".equals(action)) {
            controller.leaveApplication(uuid);
        } else if ("close_native_click_webView".equals(action)) {
            controller.destroyClickWebView();
        } else {
            // A missing bg_color gives white. A value Color.parseColor cannot read throws, and the
            // wrapping task answers that as an error.
            String backgroundColor = optString(options, "bg_color");
            controller.openWebAppForSDKPlugIn(uuid, callbackContext, optString(options, "u"), optString(options, "html"),
                    options.optBoolean("use_custom_close"), options.optBoolean("allow_orientation_change", true),
                    options.optString("force_orientation", "none"), backgroundColor == null ? Color.WHITE : Color.parseColor(backgroundColor),
                    options.optBoolean("show_progress_bar"), options.optBoolean("show_navigation_bar"), options.optBoolean("use_webview_load_url"));
        }
    }

    private void trackVideo(NativeAdEventListener controller, String action, int extraType, String time, String uuid) {
        if ("video_track_start".equals(action)) {
            controller.onVideoTrackStart(uuid, extraType);
        } else if ("video_track_first_quartile".equals(action)) {
            controller.onVideoTrackFirstQuartile(uuid, extraType);
        } else if ("video_track_midpoint".equals(action)) {
            controller.onVideoTrackMidpoint(uuid, extraType);
        } else if ("video_track_third_quartile".equals(action)) {
            controller.onVideoTrackThirdQuartile(uuid, extraType);
        } else if ("video_track_complete".equals(action)) {
            controller.onVideoTrackComplete(uuid, extraType);
        } else if ("video_track_replay".equals(action)) {
            controller.onVideoTrackReplay(uuid, extraType);
        } else {
            // Only video_track_progress_time reaches here, and it is the only action that uses
            // time.
            controller.onVideoTrackProgressTime(uuid, time, extraType);
        }
    }

    /** A missing key or JSON null gives null rather than optString's empty string. */
    private static String optString(JSONObject options, String key) {
        return options.isNull(key) ? null : options.optString(key);
    }

    private void runOnMainThread(Runnable task) {
        // Tasks posted to the main looper at the same delay run in the order they were posted.
        new Handler(context.getMainLooper()).post(task);
    }

    private void answerError(AdListener callbackContext, String message) {
        // A failure while answering is only logged and does not reach the caller.
        try {
            callbackContext.error(new JSONObject().put("e", message));
        } catch (Exception e) {
            Logger.error("VponSDKPlugIn", "answer error throw Exception", e);
        }
    }

    /**
     * Hands the answer to the page's callback in the web view on the main thread; a page that gave
     * no callback id gets no answer.
     */
    private class PageCallback implements AdListener {
        private final String callbackId;

        PageCallback(String callbackId) {
            this.callbackId = callbackId;
        }

        @Override
        public void onSuccess(JSONObject result) {
            sendToPage(true, result);
        }

        @Override
        public void onFailure(JSONObject result) {
            sendToPage(false, result);
        }

        private void sendToPage(boolean isSuccess, JSONObject result) {
            if (callbackId == null) {
                return;
            }
            // 1 and 9 are the OK and ERROR statuses of the page's callbackFromNative.
            final String script = "cordova.callbackFromNative(" + JSONObject.quote(callbackId) + ", " + isSuccess + ", "
                    + (isSuccess ? 1 : 9) + ", [" + result + "], false);";
            // WebView calls must run on the main thread, so the script is posted even when the
            // caller is already there.
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    AdWebView webView = webViewRef.get();
                    if (webView != null) {
                        webView.evaluateJavascript(script, null);
                    }
                }
            });
        }
    }

    /**
     * Sends the click tracking request on the thread pool and reports the result to the listener in
     * the background and to the callback afterwards.
     */
    static class DoClickRunnable implements Runnable {
        final VponSDKPlugIn outer;
        final AdActionCallback callback;
        final String url;
        final AdListener listener;

        DoClickRunnable(VponSDKPlugIn outer, String url, AdListener listener, AdActionCallback callback) {
            this.outer = outer;
            this.url = url;
            this.listener = listener;
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                // If scheduling throws, it is only logged, and neither the listener nor the action
                // callback hears anything.
                AsyncTaskExecutor.executeOnThreadPool(new AsyncTask<Object, Integer, Integer>() {
                    // Stays -1 if the request throws before a code is read.
                    int statusCode = -1;
                    JSONObject resultJson = new JSONObject();

                    @Override
                    protected Integer doInBackground(Object[] params) {
                        return executeClick(params);
                    }

                    @Override
                    protected void onPostExecute(Integer result) {
                        notifyClickResult(result);
                    }

                    protected Integer executeClick(Object[] params) {
                        RestUtil restUtil = new RestUtil();
                        ResponseBody serverResponseData = null;
                        try {

                            // Unlike http_get, no context check comes before this request. A null
                            // host or context ends up in the catch below.
                            Response<ResponseBody> httpResponse = restUtil.executeRequest(outer.cordova.getContext(), url);
                            serverResponseData = httpResponse.body();  // NOTE: logic to release response data source
                            this.statusCode = httpResponse.code();

                            // Any 1xx or 2xx code counts as a successful click, unlike the impression
                            // and plain GET tasks, which accept only 200.
                            if (statusCode >= 100 && statusCode < 300)
                            {
                                Logger.info("VponSDKPlugIn", "====> clickUrl is OK, status code:" + this.statusCode );
                                resultJson.put("status", statusCode);
                                // Listener callbacks run on the background thread; only the action
                                // callback below runs in onPostExecute.
                                listener.onSuccess(resultJson);
                                return 0;
                            } else {
                                Logger.info("VponSDKPlugIn", "doClick fail. status code:" + statusCode );
                                resultJson.put("status", statusCode);
                                resultJson.put("e", "http status is not in (1xx~2xx) ");
                                listener.onFailure(resultJson);
                                return 1;
                            }

                        } catch (Exception e) {
                            Logger.error("VponSDKPlugIn", e.getMessage(), e);
                            try {
                                resultJson.put("e", "do_click throw Exception:" + e.getMessage());
                                listener.onFailure(resultJson);
                            } catch (Exception err) {

                            }
                        } finally {
                            // The body is closed on every path, including after an exception.
                            if (serverResponseData != null) {
                                serverResponseData.close();
                            }
                        }
                        // Reached only after an exception, so an exception always reports a failed
                        // click.
                        return 1;
                    }

                    protected void notifyClickResult(Integer result) {

                        // 0 means success; every other value, including the exception path, counts as
                        // failure.
                        if (result == 0) {
                            callback.notifyClickOk();
                        } else {
                            callback.notifyClickFailed();
                        }
                    }

                });
            } catch (Exception e1) {
                Logger.error("VponSDKPlugIn", "doClick throw Exception", e1);
            }
        }
    }

    /**
     * Sends the impression request on the thread pool, reports to the listener in the background and
     * to the callback afterwards.
     */
    static class SendImpressionRunnable implements Runnable {
        final VponSDKPlugIn outer;
        final AdActionCallback callback;
        final String url;
        final AdListener listener;

        SendImpressionRunnable(VponSDKPlugIn outer, String url, AdListener listener, AdActionCallback callback) {
            this.outer = outer;
            this.url = url;
            this.listener = listener;
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                AsyncTaskExecutor.executeOnThreadPool(new AsyncTask<Object, Integer, Integer>() {
                    int statusCode = -1;
                    JSONObject resultJson = new JSONObject();

                    @Override
                    protected Integer doInBackground(Object[] params) {
                        return sendImpression(params);
                    }

                    @Override
                    protected void onPostExecute(Integer result) {
                        notifyImpressionResult(result);
                    }

                    protected Integer sendImpression(Object[] params) {
                        RestUtil restUtil = new RestUtil();
                        ResponseBody serverResponseData = null;
                        try {
                            Response<ResponseBody> httpResponse = restUtil.executeRequest(outer.cordova.getContext(), url);
                            serverResponseData = httpResponse.body();  // NOTE: logic to release response data source
                            this.statusCode = httpResponse.code();

                            // Only exactly 200 counts as success; other 2xx codes fail, even though
                            // the error text names the 1xx to 2xx range.
                            if (statusCode == HttpURLConnection.HTTP_OK)
                            {
                                Logger.debug("VponSDKPlugIn", "====> impUrl is OK, status code:" + this.statusCode );
                                resultJson.put("status", statusCode);
                                listener.onSuccess(resultJson);
                                return 0;
                            } else {
                                Logger.warn("VponSDKPlugIn", "doSendImpression fail. status code:" + statusCode );
                                resultJson.put("status", statusCode);
                                resultJson.put("e", "http status is not in (1xx~2xx) ");
                                listener.onFailure(resultJson);
                                return 1;
                            }

                        } catch (Exception e) {
                            // On an exception resultJson carries only "e" and no "status", and the
                            // listener is still told of the failure.
                            Logger.error("VponSDKPlugIn", e.getMessage(), e);
                            try {
                                Logger.warn("VponSDKPlugIn", "http_get throw Exception");
                                resultJson.put("e", "do_sendImprsssion throw Exception:" + e.getMessage());
                                listener.onFailure(resultJson);
                            } catch (Exception err) {

                            }
                        } finally {
                            if (serverResponseData != null) {
                                serverResponseData.close();
                            }
                        }
                        // Reached only after an exception, so the callback is told the impression
                        // failed.
                        return 1;
                    }

                    protected void notifyImpressionResult(Integer result) {
                        // 0 means success; any other result counts as a failed impression.
                        if ( result == 0)
                            callback.notifyImpressionOk();
                        else
                            callback.notifyImpressionFailed();
                    }

                });
            } catch (Exception e1) {
                Logger.error("VponSDKPlugIn", "doSendImpression throw Exception", e1);
            }
        }
    }

    /**
     * Plain GET on the thread pool that reports only to the listener; there is no onPostExecute and no
     * action callback.
     */
    static class HttpGetRunnable implements Runnable {
        final VponSDKPlugIn outer;
        final String url;
        final AdListener listener;

        HttpGetRunnable(VponSDKPlugIn vponSDKPlugIn, AdListener listener, String url) {
            this.outer = vponSDKPlugIn;
            this.listener = listener;
            this.url = url;
        }

        @Override
        public void run() {
            try {
                AsyncTaskExecutor.executeOnThreadPool(new AsyncTask<Object, Integer, Integer>() {
                    int statusCode = -1;
                    JSONObject resultJson = new JSONObject();

                    @Override
                    protected Integer doInBackground(Object[] params) {
                        return httpGet(params);
                    }

                    protected Integer httpGet(Object[] params) {
                        RestUtil restUtil = new RestUtil();
                        ResponseBody serverResponseData = null;
                        try {
                            // Without a context the failure is reported straight away and no request
                            // is made.
                            if (outer.cordova == null || outer.cordova.getContext() == null) {
                                resultJson.put("e", "internal error - due to Context is null");
                                listener.onFailure(resultJson);
                                return 1;
                            }

                            Response<ResponseBody> httpResponse = restUtil.executeRequest(outer.cordova.getContext(), url);
                            serverResponseData = httpResponse.body();  // NOTE: logic to release response data source
                            this.statusCode = httpResponse.code();

                            // Only exactly 200 counts as success; every other code fails.
                            if (statusCode != HttpURLConnection.HTTP_OK)
                            {
                                Logger.warn("VponSDKPlugIn","!(statusCode >= 100 && statusCode < 300) at doHttpGet");
                                resultJson.put("status", statusCode);
                                resultJson.put("e", "http status is not in (1xx~2xx) ");
                                listener.onFailure(resultJson);
                                return 1;
                            } else {
                                this.statusCode = httpResponse.code();
                                resultJson.put("status", statusCode);
                                listener.onSuccess(resultJson);
                                return 0;
                            }

                        } catch (Exception e) {
                            Logger.error("VponSDKPlugIn", e.getMessage(), e);
                            try {
                                // This path uses the key "error" rather than "e", and status stays -1
                                // if the request threw before a code was read.
                                resultJson.put("error", "http_get throw Exception:" + e.getMessage());
                                resultJson.put("status", statusCode);
                                listener.onFailure(resultJson);
                            } catch (Exception err) {

                            }
                        } finally {
                            if (serverResponseData != null) {
                                serverResponseData.close();  // NOTE: logic to release response data source
                            }
                        }
                        return 1;
                    }

                });
            } catch (Exception e1) {
                Logger.error("VponSDKPlugIn", "doHttpGet throw Exception:", e1);
            }
        }
    }
}
