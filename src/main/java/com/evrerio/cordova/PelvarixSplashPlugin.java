/*
 * Fetches a splash ad for a web view and reports the result back to its JavaScript as "Success" or
 * "Fail". The fetch does not follow redirects, and the ad details are read from the redirect's
 * Location query string and custom headers. execute sends each call to doLoadSdkConstants, which
 * stores a viewable rate in the shared ConfigStore, or to doAdReq, which checks the caller and URL
 * and then calls requestAd. requestAd treats a 301, 302 or 303 as the ad. It passes the header
 * values to the host controller and fills adData through applyResponseHeaders and parseAdData; any
 * other status or an exception goes to handleErrorResponse. Replies are posted to the host
 * activity's UI thread because bridge calls arrive on another thread.
 */
package com.evrerio.cordova;

import android.content.Context;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Response;

import pelvarix.ActivityProvider;
import pelvarix.AdWebView;
import pelvarix.ConfigStore;
import pelvarix.Logger;
import pelvarix.RestUtil;
import pelvarix.SplashAdData;
import pelvarix.StringHelper;
import pelvarix.PelvarixControllerInterface;

public class PelvarixSplashPlugin {

    /**
     * One instance is reused across every request and handed to the web view on "Success". Fields
     * are only written when present in a response, so a value absent from a later response keeps
     * whatever an earlier response set.
     */
    private final SplashAdData adData = new SplashAdData();
    /**
     * The context, web view and host are held weakly, so any of them can be cleared while a
     * request is in flight; the web view is checked for null before each dispatch.
     */
    private WeakReference<Context> contextRef;
    private WeakReference<AdWebView> webViewRef;
    private WeakReference<ActivityProvider> pluginHostRef;

    public PelvarixSplashPlugin(Context context, AdWebView adWebView, ActivityProvider host){
        this.contextRef = new WeakReference<>(context);
        this.webViewRef = new WeakReference<>(adWebView);
        this.pluginHostRef = new WeakReference<>(host);
    }

    /**
     * Called from page JavaScript on a non-UI thread, so the network call in doAdReq runs here
     * synchronously. Every action returns true, including unknown ones, which are accepted and
     * ignored; both handlers catch their own exceptions, so false comes only from a failure in the
     * dispatch itself.
     */
    @JavascriptInterface
    public boolean execute(String action, String jsonOptions) {

        boolean retValue = false;
        try {

            if ("load_sdk_constants".equals(action)) {
                doLoadSdkConstants(jsonOptions);
                retValue = true;
            }
            else if ("ad_req".equals(action)) {
                doAdReq(jsonOptions);
                retValue = true;
            }
            else {
                retValue = true;
            }

        } catch (Exception e) {
            Logger.error("PelvarixSplashPlugin", "execute throw exception", e);
        }
        return retValue;
    }

    /**
     * Expects JSON with a numeric "viewable_rate", e.g. {"viewable_rate":0.5} stores 0.5 under
     * that key in the ConfigStore singleton. Invalid JSON or a missing or non-numeric key throws,
     * is logged, and stores nothing.
     */
    public void doLoadSdkConstants(String jsonOptions) {
        try {
            Logger.debug("PelvarixSplashPlugin", "call doLoadSdkConstants args:" + jsonOptions);

            // The thread check only feeds the debug log and does not change behaviour.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                Logger.debug("PelvarixSplashPlugin", "[Main ui thread] current thread id: " + Thread.currentThread());
            } else {
                Logger.debug("PelvarixSplashPlugin", "[work thread] current thread id: " + Thread.currentThread());
            }

            JSONObject json = new JSONObject(jsonOptions);
            ConfigStore sdkConstants = ConfigStore.getInstance();
            double viewRate = json.getDouble("viewable_rate");
            Logger.debug("PelvarixSplashPlugin", "cover rate:" + viewRate);
            sdkConstants.put("viewable_rate", viewRate);

        } catch (Exception err) {
            Logger.error("PelvarixSplashPlugin", "throw exception at doAdReq Exception:" + err.getMessage(), err);
        }
    }

    /**
     * Validates a request, then hands the "u" URL to requestAd. Each rejection only logs and
     * returns, so the page receives neither "Success" nor "Fail" for it.
     */
    public void doAdReq(String jsonOptions) {
        try {
            Long timeStamp = System.currentTimeMillis();
            Logger.debug("PelvarixSplashPlugin", "call doAdReq args:" + jsonOptions);
            Logger.info("PelvarixSplashPlugin", "combine ad url finish, current timeStamp: " + timeStamp
                    + " milliseconds.");

            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                Logger.debug("PelvarixSplashPlugin", "[Main ui thread] current thread id: " + Thread.currentThread());
            } else {
                Logger.debug("PelvarixSplashPlugin", "[work thread] current thread id: " + Thread.currentThread());
            }

            // A cleared web view reference passes this check; only a live view whose id is neither
            // "init" nor "init-finish" is refused.
            final AdWebView webView = webViewRef.get();
            if (webView != null && !webView.getPelvarixWebViewId().equals("init") && !webView.getPelvarixWebViewId().equals("init-finish") ) {
                Logger.warn("PelvarixSplashPlugin", "ERROR!, call doAdReq from PelvarixAdWebView ID:" + webView.getPelvarixWebViewId());
                return;
            }

            JSONObject json = new JSONObject(jsonOptions);

            String url = null;
            if (json.has("u")) {
                url = json.getString("u");
            }

            if (StringHelper.isEmpty(url)) {
                Logger.warn("PelvarixSplashPlugin", "ERROR!, cannot get url!");
                return;
            }

            String lowerUrl = url.toLowerCase();
            if (!lowerUrl.startsWith("http://") && !lowerUrl.startsWith("https://")) {
                Logger.warn("PelvarixSplashPlugin", "ERROR!, url format error!");
                return;
            }

            PelvarixControllerInterface controller;
            ActivityProvider phoneGap = this.pluginHostRef.get();
            // A cleared host reference also fails here, since null is never an instance of any
            // type.
            if (phoneGap instanceof PelvarixControllerInterface) {
                controller = (PelvarixControllerInterface)phoneGap;
                requestAd(url, controller);
            } else {
                Logger.warn("PelvarixSplashPlugin", "phoneGap instanceof PelvarixControllerInterface is false at doAdReq");
            }

        } catch (Exception err) {
            Logger.error("PelvarixSplashPlugin", "throw exception at doAdReq Exception:" + err.getMessage(), err);
        }
    }

    /**
     * Runs the request on the calling thread. If the context is already gone, "Fail" is posted to
     * the UI thread and no request is made.
     */
    private void requestAd(String url, PelvarixControllerInterface controller) {
        ResponseBody serverResponseData = null;
        RestUtil restUtil = new RestUtil();
        if (contextRef.get() == null) {
            Runnable attachRunnable = new Runnable() {
                @Override
                public void run() {
                    if (webViewRef.get() != null) {
                        webViewRef.get().dispatchJsCall("Fail", null);
                    }
                }
            };

            if (pluginHostRef.get().getActivity() != null) {
                pluginHostRef.get().getActivity().runOnUiThread(attachRunnable);
            }
            return;
        }

        try {
            // Redirects are not followed: the 30x itself carries the ad.
            Response<ResponseBody> httpResponse = restUtil.executeRequest(contextRef.get(), url, false);
            // Kept outside the try so the finally block can close it; it can be null, hence the
            // check there.
            serverResponseData = httpResponse.body();
            int httpStatusCode = httpResponse.code();
            Logger.info("PelvarixSplashPlugin", "HTTP-STATUS-CODE:" + httpStatusCode);

            // Only these three redirect codes count as an ad. For example, 302 goes to
            // applyResponseHeaders, while 200, 307 or 404 go to the error path and produce "Fail".
            if (httpStatusCode != HttpURLConnection.HTTP_MOVED_TEMP && httpStatusCode != HttpURLConnection.HTTP_MOVED_PERM
                    && httpStatusCode != HttpURLConnection.HTTP_SEE_OTHER) {
                handleErrorResponse(httpStatusCode, httpResponse.headers());
            } else {
                // Headers are applied before "Success" is posted, so adData is filled by the time
                // the UI-thread runnable reads it.
                applyResponseHeaders(httpResponse.headers(), controller);
                // Answered on the UI thread, as "Fail" is.
                if(pluginHostRef.get().getActivity() != null) {
                    pluginHostRef.get().getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (webViewRef.get() != null) {
                                webViewRef.get().dispatchJsCall("Success", adData);
                            }
                        }
                    });
                }

            }

        } catch (Exception e) {
            Logger.error("PelvarixSplashPlugin", e.getMessage(), e);
            // An exception is reported as status -1 with empty headers, so none of the Pelvarix
            // status headers are logged.
            handleErrorResponse(-1, new Headers.Builder().build());
        } finally {
            if (serverResponseData != null) {
                serverResponseData.close();
            }
        }
    }
    /**
     * Logs the status code and whichever of the three Pelvarix status headers are present, then
     * posts "Fail" with no payload. The header values are only logged and never reach the web
     * view.
     */
    private void handleErrorResponse(int httpStatusCode, Headers headers) {
        Logger.warn("PelvarixSplashPlugin", "doAdReq return status code:" + httpStatusCode);
        final String pelvarixStatusCode = headers.get("Pelvarix-Status-Code");
        if (pelvarixStatusCode != null) {
            Logger.warn("PelvarixSplashPlugin", "doAdReq return error status code:" + pelvarixStatusCode);
        }
        final String pelvarixStatus = headers.get("Pelvarix-Status");
        if (pelvarixStatus != null) {
            Logger.warn("PelvarixSplashPlugin", "doAdReq return error status:" + pelvarixStatus);
        }
        final String pelvarixStatusDesc = headers.get("Pelvarix-Status-Desc");
        if (pelvarixStatusDesc != null) {
            Logger.warn("PelvarixSplashPlugin", "doAdReq return error status description:" + pelvarixStatusDesc);
        }

        Runnable attachRunnable = new Runnable() {
            @Override
            public void run() {
                if (webViewRef.get() != null) {
                    webViewRef.get().dispatchJsCall("Fail", null);
                }
            }
        };

        // "Fail" is dispatched on the UI thread, as "Success" is, and only when the host still has
        // an activity.
        if (pluginHostRef.get().getActivity() != null) {
            pluginHostRef.get().getActivity().runOnUiThread(attachRunnable);
        }
    }

    /**
     * Location goes to the controller and is then parsed into adData. Pelvarix-Imp and
     * Pelvarix-Clk each go to both the controller and adData. A missing or empty header is
     * skipped, leaving earlier values in place. These controller calls happen on the request
     * thread, not the UI thread.
     */
    private void applyResponseHeaders(Headers headers, final PelvarixControllerInterface controller) {

        String locationUrl = headers.get("Location");
        Logger.info("PelvarixSplashPlugin", "locationUrl:" + locationUrl);
        if (locationUrl != null && !locationUrl.isEmpty())
        {
            controller.setRedirectUrl(locationUrl);

            // parse url parameters into the splash ad data
            parseAdData(locationUrl);
        }

        // get impression, and store
        String impressionUrl = headers.get("Pelvarix-Imp");
        Logger.info("PelvarixSplashPlugin", "impressionUrl:" + impressionUrl);
        if (impressionUrl != null && !impressionUrl.isEmpty())
        {
            controller.setImpressionUrl(impressionUrl);
            adData.setImpressionUrl(impressionUrl);
        }

        // get click, and store
        String clickUrl = headers.get("Pelvarix-Clk");
        Logger.info("PelvarixSplashPlugin", "clickUrl:" + clickUrl);
        if (clickUrl != null && !clickUrl.isEmpty())
        {
            controller.setClickUrl(clickUrl);
            adData.setClickTrackingUrl(clickUrl);
        }

        Logger.info("PelvarixSplashPlugin", "splash ad data content: " + adData);

    }

    // parse url parameter, and store ad data
    private void parseAdData(String url) {
        try {
            Map<String, String> queryParams = parseQueryParams(new URL(url));  // url parameter are stored here

            // set image location
            if (queryParams.containsKey("u")) {
                this.adData.setUrl(queryParams.get("u"));
            } else {
                Logger.warn("PelvarixSplashPlugin", "Cannot get image URL (cannot find key:u in query url parameters)");
            }

            // set the landing page of ad click
            if (queryParams.containsKey("clk_u")) {
                this.adData.setClickUrl(queryParams.get("clk_u"));
            } else {
                Logger.warn("PelvarixSplashPlugin", "Cannot get landing page URL (cannot find key:clk_u in query url parameters)");
            }

            // set the action taken after a click
            if (queryParams.containsKey("clk_a")) {
                this.adData.setClickArea(queryParams.get("clk_a"));
            } else {
                Logger.warn("PelvarixSplashPlugin", "Cannot get to touch event after click action (cannot find key:clk_a in query url parameters)");
            }

            // set the ad expire time
            if (queryParams.containsKey("ex")) {
                this.adData.setExpireTime(Long.valueOf(queryParams.get("ex")));
            } else {
                Logger.warn("PelvarixSplashPlugin", "Cannot get expire time (cannot find key:ex in query url parameters)");
            }

            // use cd to set the count down seconds
            if (queryParams.containsKey("cd")) {
                this.adData.setCloseDelay(Integer.valueOf(queryParams.get("cd")));
            } else {
                Logger.warn("PelvarixSplashPlugin", "Cannot get count down second (cannot find key:cd in query url parameters)");
            }

            // cache capability ( ca == 1 )
            if (queryParams.containsKey("ca")) {
                // Only the exact string "1" gives true; "0", "true" or an empty value all give
                // false.
                final boolean cacheable = queryParams.get("ca").equals("1");
                this.adData.setCloseable(cacheable);
            } else {
                Logger.warn("PelvarixSplashPlugin", "Cannot get cache capability (cannot find key:ca in query url parameters)");
            }

            // Collects tr0 through tr9 in index order, skipping missing keys, so the list is
            // compacted. If only tr0 and tr2 are present, the list is [tr0 value, tr2 value]. Keys
            // such as tr10 are never read.
            ArrayList<String> trackers = new ArrayList<>();

            if (queryParams.containsKey("tr0")) {
                trackers.add(queryParams.get("tr0"));
            } else {
                Logger.info("PelvarixSplashPlugin", "Cannot get third party tracking_0(cannot find key:tr0 in query url parameters)");
            }

            if (queryParams.containsKey("tr1")) {
                trackers.add(queryParams.get("tr1"));
            } else {
                Logger.info("PelvarixSplashPlugin", "Cannot get third party tracking_1(cannot find key:tr1 in query url parameters)");
            }

            if (queryParams.containsKey("tr2")) {
                trackers.add(queryParams.get("tr2"));
            } else {
                Logger.info("PelvarixSplashPlugin", "Cannot get third party tracking_2(cannot find key:tr2 in query url parameters)");
            }

            if (queryParams.containsKey("tr3")) {
                trackers.add(queryParams.get("tr3"));
            } else {
                Logger.info("PelvarixSplashPlugin", "Cannot get third party tracking_3(cannot find key:tr3 in query url parameters)");
            }

            if (queryParams.containsKey("tr4")) {
                trackers.add(queryParams.get("tr4"));
            } else {
                Logger.info("PelvarixSplashPlugin", "Cannot get third party tracking_4(cannot find key:tr4 in query url parameters)");
            }

            if (queryParams.containsKey("tr5")) {
                trackers.add(queryParams.get("tr5"));
            } else {
                Logger.info("PelvarixSplashPlugin", "Cannot get third party tracking_5(cannot find key:tr5 in query url parameters)");
            }

            if (queryParams.containsKey("tr6")) {
                trackers.add(queryParams.get("tr6"));
            } else {
                Logger.info("PelvarixSplashPlugin", "Cannot get third party tracking_6(cannot find key:tr6 in query url parameters)");
            }

            if (queryParams.containsKey("tr7")) {
                trackers.add(queryParams.get("tr7"));
            } else {
                Logger.info("PelvarixSplashPlugin", "Cannot get third party tracking_7(cannot find key:tr7 in query url parameters)");
            }

            if (queryParams.containsKey("tr8")) {
                trackers.add(queryParams.get("tr8"));
            } else {
                Logger.info("PelvarixSplashPlugin", "Cannot get third party tracking_8(cannot find key:tr8 in query url parameters)");
            }

            if (queryParams.containsKey("tr9")) {
                trackers.add(queryParams.get("tr9"));
            } else {
                Logger.info("PelvarixSplashPlugin", "Cannot get third party tracking_9(cannot find key:tr9 in query url parameters)");
            }

            // Replaces the tracker list on every successful parse rather than appending to it.
            this.adData.setTrackers(trackers);

        } catch (Exception err) {
            Logger.error("PelvarixSplashPlugin", "setPelvarixSplashAdData throw Exception: " + err.getMessage(), err);
        }
    }

    /**
     * Splits the query on "&" and each pair at its first "=", decoding both sides as UTF-8, so
     * "a=1&b=x%20y" gives {a=1, b=x y}, "a=1=2" gives value "1=2", and a later duplicate key
     * overwrites the earlier one. A URL without a query, or any pair lacking "=" (such as the
     * empty piece from a leading "&"), throws, and the method returns null. A trailing "&" is
     * harmless because split drops trailing empty strings.
     */
    private Map<String, String> parseQueryParams(URL url) {
        try {
            Map<String, String> result = new LinkedHashMap<>();
            String query = url.getQuery();
            String[] pairEntries = query.split("&");
            for (String pair : pairEntries) {
                int idx = pair.indexOf("=");
                String key = URLDecoder.decode(pair.substring(0, idx), "UTF-8");
                String value = URLDecoder.decode(pair.substring(idx + 1), "UTF-8");
                result.put(key, value);
            }

            return result;

        } catch (Exception err) {
            Logger.warn("PelvarixSplashPlugin", "url: " + url.getHost() + "/" + url.getPath() + ", parseUrlParameter throw Exception: " + err.getMessage());
            return null;
        }
    }

}
