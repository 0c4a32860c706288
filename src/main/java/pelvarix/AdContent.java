package pelvarix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrerio.cordova.PelvarixSplashPlugin;
import com.pelvarix.ads.PelvarixAdRequest;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * The content of a splash ad in the app's container. The "init" web view's page calls the splash
 * plug-in: its ad_req runs the request built here (RestUtil.buildServerUrl), and the plug-in's
 * "Success" (with the SplashAdData) or "Fail" come back through getValue. The ad's image is then
 * downloaded into the image cache and its meta-data written for the next start; unless a cached ad
 * is already shown, the ad is shown with its count-down and close control.
 */
public class AdContent implements ActivityProvider, PelvarixControllerInterface, WebViewEventListener, ImageDownloadTask.DownloadCallback {

    /**
     * The init page: once the util script is ready, the page asks the plug-in for the ad.
     */
    private static final String INIT_HTML_TEMPLATE = "<!DOCTYPE html> <html> <head> <meta charset=\"utf-8\">"
            + "<script type=\"text/javascript\" charset=\"utf-8\" "
            + "src=\"https://m.adnetwork.example/sdk/pelvarix-sdk-util-v1.js\">\n" + "</script></head><body><script type=\"text/javascript\"> var hookEvent; hookEvent = "
            + "function(ret) { PelvarixSplashPlugin.execute(\"ad_req\", JSON.stringify({u: REPLACE_AD_URL})); }; vpsdk.addEventListener('ready', hookEvent);\n"
            + "</script> </body> </html>";

    private Activity activity;
    private ViewGroup container;
    private AdEventListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private String adUnitId;
    private String countryCode;
    /** The most seconds the app lets an ad be shown; the ad's own count-down (cd) is cut to it. */
    private int endurableSecond;
    /**
     * Seconds the shown ad stays: the smaller of its close delay and endurableSecond, so 8 and 5
     * give 5. It stays 0 until an ad is shown.
     */
    private int exhibitionSecond = 0;
    private int remainingSecond = 0;
    private boolean countDownEnabled = true;

    /** A cached ad is shown already: a new ad is only cached for the next start. */
    private boolean cacheReady = false;
    private boolean ready = false;
    private boolean destroyed = false;

    private AdWebView initWebView;
    private DiskLruCache imageCache;
    private MetaDataCache metaDataCache;

    /** The ad whose image is being downloaded, and the ad shown. */
    private SplashAdData downloadingAdData;
    private SplashAdData shownAdData;

    private FrameLayout adLayout;
    private TextView countDownView;

    private final Runnable countDownTask = new Runnable() {
        @Override
        public void run() {
            // Decrement first, then repost while above zero. From 5 the view shows 4, 3, 2, 1, and
            // dismiss fires on the fifth tick, about 5 s in. From 0 it goes to -1 and dismisses
            // after 1 s.
            remainingSecond--;
            if (remainingSecond > 0) {
                countDownView.setText(String.valueOf(remainingSecond));
                handler.postDelayed(this, 1000);
            } else {
                countDownView.setVisibility(View.GONE);
                Logger.info("AdContent", "[splash] count-down ended");
                if (listener != null) {
                    listener.onVponDismiss();
                }
            }
        }
    };

    public AdContent(Activity activity, ViewGroup container, AdEventListener listener, int endurableSecond) {
        this.activity = activity;
        this.container = container;
        this.listener = listener;
        this.endurableSecond = endurableSecond;
        this.imageCache = (DiskLruCache) new ImageCacheFactory(activity).createCache();
        this.metaDataCache = (MetaDataCache) new MetaDataCacheFactory(activity).createCache();
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setEndurableSecond(int endurableSecond) {
        this.endurableSecond = endurableSecond;
    }

    public void setCountDownEnabled(boolean countDownEnabled) {
        this.countDownEnabled = countDownEnabled;
    }

    public boolean isReady() {
        return ready;
    }

    public int getExhibitionSecond() {
        return exhibitionSecond;
    }

    /**
     * Loads the init page, whose ad_req requests the ad from the URL built here.
     */
    public void loadAd(PelvarixAdRequest request, boolean cacheReady) {
        // Stored even when the call returns early below; it decides whether a received ad is shown
        // or only cached for the next start.
        this.cacheReady = cacheReady;
        if (destroyed || activity == null) {
            Logger.warn("AdContent", "[splash] loadAd after destroy");
            return;
        }

        String url = RestUtil.buildServerUrl(buildParams(request));
        Logger.debug("AdContent", "[splash] ad request url: " + url);

        // The id "init" is what onWebViewLoadPageFinish looks for.
        initWebView = new AdWebView("init", activity, this, this);
        // The interface name must match the object the page script calls,
        // PelvarixSplashPlugin.execute.
        initWebView.addJavascriptInterface(new PelvarixSplashPlugin(activity, initWebView, this), "PelvarixSplashPlugin");
        // Attached at 0×0 so the page runs without being seen.
        container.addView(initWebView, new ViewGroup.LayoutParams(0, 0));
        // JSONObject.quote yields a quoted, escaped string literal, so quotes or backslashes in
        // the query cannot break out of the script's string.
        String html = INIT_HTML_TEMPLATE.replace("REPLACE_AD_URL", JSONObject.quote(url));
        initWebView.loadDataWithBaseURL(url, html, "text/html", "utf-8", null);
    }

    /**
     * The request's parameters: the device's (as the controllers send them; the advertising id was
     * read by PelvarixSplashAd just before loadAd), the ad unit, the country and the request's age,
     * gender and keywords.
     */
    private JSONObject buildParams(PelvarixAdRequest request) {
        JSONObject params = BaseAdController.buildBaseParams(activity);
        try {
            params.put("bid", adUnitId);
            params.put("ctry", countryCode);

            if (request != null) {
                // An age of 0 is taken as unset and left out; so are a null gender and empty
                // keywords.
                if (request.getAge() != 0) {
                    params.put("age", request.getAge());
                }
                if (request.getGender() != null) {
                    params.put("gender", request.getGender().name());
                }
                if (request.getKeywords() != null && !request.getKeywords().isEmpty()) {
                    params.put("kw", new JSONArray(request.getKeywords()));
                }
            }
        } catch (Exception e) {
            Logger.error("AdContent", "[splash] buildParams throw Exception", e);
        }
        return params;
    }

    /**
     * Shows the ad whose image is in the image cache, with the meta-data cached for it.
     */
    public void loadContent(String url, AdContentItem item) {
        Logger.info("AdContent", "[splash] loadContent " + item + ": " + url);
        File imageFile = imageCache != null ? imageCache.get(url) : null;
        // With no cache, no cached file, or after destroy, nothing is shown and ready stays false,
        // so onDownloadSuccess reports no ad received.
        if (imageFile == null || destroyed) {
            Logger.warn("AdContent", "[splash] no cached image for " + url);
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());

        SplashAdData data = metaDataCache.readMetaData();
        // Meta-data cached for another URL belongs to another ad. A bare SplashAdData with only
        // this URL is used, so that ad's tracking and click URLs aren't reused.
        if (data == null || !url.equals(data.getUrl())) {
            data = new SplashAdData();
            data.setUrl(url);
        }
        shownAdData = data;
        exhibitionSecond = Math.min(data.getCloseDelay(), endurableSecond);

        // showAd must come before the count-down block, which uses the countDownView it creates.
        showAd(bitmap, data);
        ready = true;

        sendTracking(data.getImpressionUrl());
        if (data.getTrackers() != null) {
            for (String tracker : data.getTrackers()) {
                sendTracking(tracker);
            }
        }

        // Without the count-down, this class dismisses only through the close control, and only
        // for closeable ads.
        if (countDownEnabled) {
            remainingSecond = exhibitionSecond;
            countDownView.setText(String.valueOf(remainingSecond));
            countDownView.setVisibility(View.VISIBLE);
            handler.postDelayed(countDownTask, 1000);
        }
    }

    /** The image over the container, the count-down at the bottom and the close control at the top. */
    private void showAd(Bitmap bitmap, SplashAdData data) {
        adLayout = new FrameLayout(activity);

        ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(bitmap);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAdClick();
            }
        });
        adLayout.addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        countDownView = new TextView(activity);
        countDownView.setTextColor(Color.WHITE);
        countDownView.setBackgroundColor(Color.argb(128, 0, 0, 0));
        countDownView.setVisibility(View.GONE);
        adLayout.addView(countDownView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));

        if (data.isCloseable()) {
            TextView closeView = new TextView(activity);
            closeView.setText("X");
            closeView.setTextColor(Color.WHITE);
            closeView.setBackgroundColor(Color.argb(128, 0, 0, 0));
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stopping the count-down keeps dismiss from being reported a second time when
                    // it runs out.
                    handler.removeCallbacks(countDownTask);
                    if (listener != null) {
                        listener.onVponDismiss();
                    }
                }
            });
            adLayout.addView(closeView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        }

        container.addView(adLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** A click opens the landing page (clk_u) and sends the click tracking. */
    private void onAdClick() {
        // Without a landing page a tap does nothing, not even click tracking.
        if (shownAdData == null || StringHelper.isEmpty(shownAdData.getClickUrl())) {
            Logger.warn("AdContent", "[splash] no landing page to open");
            return;
        }
        sendTracking(shownAdData.getClickTrackingUrl());
        if (listener != null) {
            listener.onVponClick();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(shownAdData.getClickUrl()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        if (listener != null) {
            listener.onVponLeaveApplication();
        }
    }

    /** GETs a tracking URL off the main thread; the answer is only logged. */
    private void sendTracking(final String url) {
        if (StringHelper.isEmpty(url)) {
            return;
        }
        final Context context = activity.getApplicationContext();
        new Thread(new Runnable() {
            public void run() {
                try {
                    Response<okhttp3.ResponseBody> response = new RestUtil().executeRequest(context, url);
                    Logger.debug("AdContent", "[splash] tracking " + url + " answered " + response.code());
                    // The body is closed so the connection is released; the status is only logged,
                    // never retried.
                    if (response.body() != null) {
                        response.body().close();
                    }
                } catch (Exception e) {
                    Logger.warn("AdContent", "[splash] tracking " + url + " failed: " + e.getMessage());
                }
            }
        }).start();
    }

    /** The plug-in's answer ("Success" with the SplashAdData, "Fail") to the page's ad_req. */
    private void onAdDataReceived(SplashAdData data) {
        destroyInitWebView();
        if (destroyed) {
            return;
        }
        Logger.info("AdContent", "[splash] ad received: " + data);
        // Kept for onDownloadSuccess, which caches the meta-data of whichever ad is held here when
        // the download ends.
        downloadingAdData = data;
        ImageDownloadTask task = ImageDownloadTaskFactory.createDownloadTask(activity, this, imageCache);
        task.setUrl(data.getUrl());
        task.setAdItem(AdContentItem.LOCAL);
        // The URL is also the first execute parameter, which AbstractDownloadTask uses as the
        // cache key.
        task.execute(new Object[]{data.getUrl()});
    }

    private void onAdFailed(PelvarixAdRequest.PelvarixErrorCode code) {
        destroyInitWebView();
        Logger.warn("AdContent", "[splash] no ad: " + code);
        // With a cached ad on screen, only the ad for the next start is missing.
        if (!cacheReady && !destroyed && listener != null) {
            listener.onVponAdFailed(code);
        }
    }

    private void destroyInitWebView() {
        if (initWebView != null) {
            // Loading stops and the view leaves the container before destroy; nulling the field
            // makes a second call a no-op.
            initWebView.stopLoading();
            if (container != null) {
                container.removeView(initWebView);
            }
            initWebView.destroy();
            initWebView = null;
        }
    }

    public void destroy() {
        // The flag is set first, so plug-in answers already posted and still to run see it and
        // stop.
        destroyed = true;
        ready = false;
        handler.removeCallbacks(countDownTask);
        destroyInitWebView();
        if (adLayout != null && container != null) {
            container.removeView(adLayout);
        }
        adLayout = null;
        listener = null;
        container = null;
        activity = null;
    }

    /*
     * ImageDownloadTask.DownloadCallback
     */
    @Override
    public void onDownloadSuccess(String url, AdContentItem adItem) {
        // The download can end after destroy; the image stays in the cache but no meta-data is
        // written.
        if (destroyed) {
            return;
        }
        // The ad is kept for the next start, shown or not.
        metaDataCache.writeMetaData(downloadingAdData);
        if (!cacheReady) {
            // Meta-data is written above first because loadContent reads it back and needs this
            // ad's URL to match.
            loadContent(url, adItem);
            // Received is reported only if loadContent actually showed the ad.
            if (ready && listener != null) {
                listener.onVponAdReceived();
            }
        }
    }

    @Override
    public void onDownloadSuccess() {
        // Without the URL the ad can't be found in the cache; nothing is shown and the listener
        // isn't told.
        Logger.warn("AdContent", "[splash] image downloaded without its url");
    }

    @Override
    public void onDownloadFailed() {
        // Download failures count as network errors; with a cached ad on screen they aren't
        // reported.
        onAdFailed(PelvarixAdRequest.PelvarixErrorCode.NETWORK_ERROR);
    }

    /*
     * ActivityProvider
     */
    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public Context getContext() {
        return activity;
    }

    /**
     * The plug-in's dispatchJsCall: "Success" and "Fail" come on the main thread and are handled
     * after the call returns.
     */
    @Override
    public Object getValue(String key, final Object defaultValue) {
        // Posted, not run inline, so handling starts after the plug-in's call returns. For
        // "Success", defaultValue must be a SplashAdData, or the cast fails on the main thread.
        if ("Success".equals(key)) {
            handler.post(new Runnable() {
                public void run() {
                    onAdDataReceived((SplashAdData) defaultValue);
                }
            });
        } else if ("Fail".equals(key)) {
            handler.post(new Runnable() {
                public void run() {
                    onAdFailed(PelvarixAdRequest.PelvarixErrorCode.NO_FILL);
                }
            });
        }
        return defaultValue;
    }

    /*
     * PelvarixControllerInterface: the plug-in puts the same URLs into the SplashAdData it hands
     * back, which is what is shown, cached and tracked.
     */
    @Override
    public void setRedirectUrl(String url) {
    }

    @Override
    public void setImpressionUrl(String url) {
    }

    @Override
    public void setClickUrl(String url) {
    }

    /*
     * WebViewEventListener
     */
    @Override
    public void onWebViewLoadPageFinish(String webViewId) {
        if (initWebView != null && initWebView.getPelvarixWebViewId().equals("init")) {
            initWebView.setPelvarixWebViewId("init-finish");
            Logger.info("AdContent", "[splash] Load init html template finish");
        }
    }

    @Override
    public void onWebViewReceivedError(WebView view, int errorCode, String description, String failingUrl, String uuid) {
        Logger.warn("AdContent", "[splash] init page error " + errorCode + " " + description + " failingUrl:" + failingUrl);
        // A load error on the init page ends this ad request as a network error.
        onAdFailed(PelvarixAdRequest.PelvarixErrorCode.NETWORK_ERROR);
    }

    @Override
    public void onWebViewChangeToVisible() {
    }

    @Override
    public void onWebViewChangeToInvisible() {
    }

    @Override
    public void onWebViewSizeChanged(int w, int h) {
    }

    @Override
    public void onWebViewLayoutChanged(int l, int t, int r, int b) {
    }
}
