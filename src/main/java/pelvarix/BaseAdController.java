package pelvarix;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.pelvarix.ads.PelvarixAdRequest;
import com.pelvarix.ads.PelvarixAdSize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What every ad controller shares: the context, the ad's URLs (banner, impression, click), the
 * ad unit, the presented state, the request's timing, session and parameters. A subclass sends
 * the request (loadInitHtmlTemplate), handles its answer (doLoadBanner / doLoadBannerFail) and
 * hears when its full screen closes (dismissScreen).
 */
public abstract class BaseAdController implements ActivityProvider, PelvarixControllerInterface {

    /** Told how the impression that an ad page sent through the bridge ended. */
    public interface ImpressionListener {
        void impOk();

        void impFailed();
    }

    protected Context context;

    /** "url_type_banner" (the Location URL of the ad), "url_type_impression", "url_type_click". */
    protected Map<String, String> urlMap = Collections.synchronizedMap(new HashMap<String, String>());

    protected String bannerId;
    protected String platform;
    protected PelvarixAdSize adSize;

    protected boolean isDestroyed = false;
    protected boolean presented = false;
    protected String presentedUuid;

    protected ImpressionListener impressionListener;

    /** When the last ad request started, and when its ad arrived; 0 until then. */
    protected long loadStartMillis = 0;
    protected long loadEndMillis = 0;

    /**
     * Set by prepareRequest and sent as sid and seq by collectCommonParams.
     */
    private long sessionId;
    private long sequenceNumber;

    public BaseAdController(Context context) {
        this.context = context;
        // viewable_rate and the other defaults must be in place before any controller reads them.
        ConfigStore.getInstance().initDefaults();
    }

    /**
     * Sends the ad request for the uuid.
     */
    public abstract void loadInitHtmlTemplate(String uuid, PelvarixAdRequest pelvarixAdRequest);

    /** The ad request was answered with an ad (30x). */
    protected abstract void doLoadBanner(Object adData);

    /** The ad request was answered without an ad, or the ad could not be loaded. */
    protected abstract void doLoadBannerFail(Object adData);

    /** The full screen that the ad opened (PelvarixActivity) was closed. */
    public abstract void dismissScreen(Object uuid);

    public void loadBanner(String uuid, PelvarixAdRequest pelvarixAdRequest) {
        Logger.debug("BaseAdController", "loadBanner, uuid:" + uuid);
        loadInitHtmlTemplate(uuid, pelvarixAdRequest);
    }

    public void setBannerId(String bannerId) {
        this.bannerId = bannerId;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /**
     * An activity as context is what lets getActivity return non-null.
     */
    public synchronized void setActivity(Activity activity) {
        this.context = activity;
    }

    /** Drops the ad's URLs and the context; the controller is not used after this. */
    public void release() {
        Logger.debug("BaseAdController", "release");
        urlMap.clear();
        // After this, isOnline returns false and getActivity returns null.
        context = null;
    }

    /** The ad became visible. */
    public void notifyToVisible() {
        Logger.debug("BaseAdController", "notifyToVisible");
    }

    /*
     * PelvarixControllerInterface
     */
    @Override
    public void setRedirectUrl(String url) {
        urlMap.put("url_type_banner", url);
    }

    @Override
    public void setImpressionUrl(String url) {
        urlMap.put("url_type_impression", url);
    }

    @Override
    public void setClickUrl(String url) {
        urlMap.put("url_type_click", url);
    }

    /*
     * ActivityProvider
     */
    @Override
    public Activity getActivity() {
        // Null for an application or service context, and after release.
        if (context instanceof Activity) {
            return (Activity) context;
        }
        return null;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public Object getValue(String key, Object defaultValue) {
        // A stored null is treated like a missing key and yields the default.
        Object value = ConfigStore.getInstance().get(key);
        return value != null ? value : defaultValue;
    }

    public long getSessionId() {
        return sessionId;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    protected boolean isOnline() {
        // A missing context, as after release, counts as offline.
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Only a connected network counts; no active network means offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Starts a new request of the session: its session id and sequence number.
     */
    protected void prepareRequest() {
        // The start time is read first, since an expired session also restarts the count.
        sessionId = SessionCounter.getInstance().getSessionStartTime();
        // Each request gets the next number of the current session.
        sequenceNumber = SessionCounter.getInstance().getAndIncrementCount();
    }

    /** The ad request went out. */
    protected void startRequest() {
        // Clearing the end time keeps lt out of requests until this request's ad arrives.
        loadStartMillis = System.currentTimeMillis();
        loadEndMillis = 0;
    }

    protected void startRequestFrom(String from) {
        Logger.debug("BaseAdController", "startRequest from " + from);
        startRequest();
    }

    /** The ad arrived. */
    protected void initRequest() {
        // With loadStartMillis set, this gives lt = end - start, e.g. 1500 - 1000 = 500 ms.
        loadEndMillis = System.currentTimeMillis();
    }

    protected void applyMediationSettings(String mediationSettings) {
        Logger.debug("BaseAdController", "applyMediationSettings:" + mediationSettings);
    }

    /**
     * scheme://host/path-up-to-the-last-slash of the URL, or null when it has no host.
     */
    protected String getBaseUrl(String url) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        // A relative or opaque URL has no authority and so no base.
        if (uri.getScheme() == null || uri.getAuthority() == null) {
            return null;
        }
        String path = uri.getPath() == null ? "" : uri.getPath();
        int lastSlash = path.lastIndexOf('/');
        // Keeps the trailing slash so relative paths resolve into the same directory: path
        // /ads/x/b.html gives /ads/x/, an empty path gives /. Query and fragment are dropped.
        path = lastSlash >= 0 ? path.substring(0, lastSlash + 1) : "/";
        return uri.getScheme() + "://" + uri.getAuthority() + path;
    }

    /**
     * The device's part of an ad request.
     */
    protected JSONObject buildBaseParams() {
        return buildBaseParams(context);
    }

    /** The same for any context; the splash ad's AdContent, which is no controller, uses it too. */
    static JSONObject buildBaseParams(Context context) {
        // The device's parameters are those of the in-read request, without its id and format.
        JSONObject params = new JSONObject(new RestUtil().buildParams(context, null));
        params.remove("id");
        params.remove("format");
        try {
            // What the device can do for an ad page.
            JSONArray cap = new JSONArray();
            if (DeviceUtils.isSimReady(context)) {
                // A ready SIM allows both calls and text messages.
                cap.put("tel").put("sms");
            }
            if (DeviceUtils.hasCamera(context)) {
                cap.put("cam");
            }
            if (DeviceUtils.hasOrientationSensor(context)) {
                cap.put("ori");
            }
            if (DeviceUtils.isHardwareAccelerated(context)) {
                cap.put("hwa");
            }
            params.put("cap", cap);
        } catch (Exception e) {
            Logger.error("BaseAdController", "buildBaseParams throw Exception", e);
        }
        return params;
    }

    /**
     * The ad unit's and the publisher's part of an ad request: banner id, platform, session,
     * the last request's load time, and the PelvarixAdRequest's age, gender and keywords.
     */
    protected JSONObject collectCommonParams(JSONObject jsonParams, PelvarixAdRequest adRequest, long loadStartMillis, long loadEndMillis) throws JSONException {
        // A null banner id or platform leaves the key out, since org.json's put removes a key
        // given null.
        jsonParams.put("bid", bannerId);
        jsonParams.put("ctry", platform);
        jsonParams.put("sid", getSessionId());
        jsonParams.put("seq", getSequenceNumber());
        // lt is sent only for a finished load: start set and end not before it. A pending request
        // (end 0) sends none.
        if (loadStartMillis > 0 && loadEndMillis >= loadStartMillis) {
            jsonParams.put("lt", loadEndMillis - loadStartMillis);
        }
        if (adRequest != null) {
            // 0 means no age was given.
            if (adRequest.getAge() != 0) {
                jsonParams.put("age", adRequest.getAge());
            }
            if (adRequest.getGender() != null) {
                jsonParams.put("gender", adRequest.getGender().name());
            }
            if (!adRequest.getKeywords().isEmpty()) {
                jsonParams.put("kw", new JSONArray(adRequest.getKeywords()));
            }
        }
        return jsonParams;
    }
}
