package pelvarix;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.pelvarix.ads.PelvarixAdRequest;
import com.pelvarix.ads.PelvarixAdRequest.PelvarixErrorCode;
import com.pelvarix.widget.PelvarixActivity;

import java.net.HttpURLConnection;
import java.util.UUID;

import okhttp3.Headers;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Loads an interstitial ad on the controllers' request path (ad request, 30x to the ad page, the
 * page's html) and shows it full screen in PelvarixActivity, whose closing comes back as
 * dismissScreen. Everything is reported to the ad that owns the controller.
 */
public class VponInterstitialAdController extends BaseAdController implements BannerListener {

    private final AdEventListener adListener;
    /** The ad's id that the last load came with. */
    private String uuid;
    /** The loaded ad page's html; null until an ad is loaded. */
    private String adHtml;

    public VponInterstitialAdController(Context context, AdEventListener adListener) {
        super(context);
        this.adListener = adListener;
    }

    public boolean isReady() {
        return adHtml != null;
    }

    /**
     * Forgets the loaded ad and its URLs, so the next load starts afresh.
     */
    public void reset() {
        Logger.debug("VponInterstitialAdController", "reset");
        adHtml = null;
        urlMap.clear();
    }

    @Override
    public void loadInitHtmlTemplate(String uuid, PelvarixAdRequest pelvarixAdRequest) {
        this.uuid = uuid;
        if (!isOnline()) {
            Logger.warn("VponInterstitialAdController", "Device is not on-line, Cannot get the interstitial ad");
            adListener.onVponAdFailed(PelvarixErrorCode.NETWORK_ERROR);
            return;
        }
        JSONObject params = buildBaseParams();
        prepareRequest();
        try {
            params = collectCommonParams(params, pelvarixAdRequest, loadStartMillis, loadEndMillis);
            // "mi" marks the request as an interstitial.
            params.put("format", "mi");
        } catch (JSONException e) {
            Logger.error("VponInterstitialAdController", "collect params throw Exception", e);
        }
        startRequest();
        AsyncTaskExecutor.executeOnThreadPool(new AdRequestTask(RestUtil.buildServerUrl(params)));
    }

    /**
     * Only a 301, 302 or 303 is an ad: its headers give the ad page and tracking URLs. Any other
     * answer fails the load with its Pelvarix-Status; an exception is a NETWORK_ERROR.
     */
    class AdRequestTask extends AsyncTask<Object, Integer, VpaidAdData> {
        private final String url;
        private boolean redirected = false;

        AdRequestTask(String url) {
            this.url = url;
        }

        @Override
        protected VpaidAdData doInBackground(Object... params) {
            ResponseBody responseBody = null;
            try {
                Response<ResponseBody> response = new RestUtil().executeRequest(context, url, false);
                responseBody = response.body();
                int code = response.code();
                Headers headers = response.headers();
                Logger.debug("VponInterstitialAdController", "HTTP-STATUS-CODE:" + code);
                VpaidAdData adData = new VpaidAdData();
                if (code == HttpURLConnection.HTTP_MOVED_TEMP || code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_SEE_OTHER) {
                    if (headers.get("Location") != null) {
                        setRedirectUrl(headers.get("Location"));
                    }
                    if (headers.get("Pelvarix-Imp") != null) {
                        setImpressionUrl(headers.get("Pelvarix-Imp"));
                    }
                    if (headers.get("Pelvarix-Clk") != null) {
                        setClickUrl(headers.get("Pelvarix-Clk"));
                    }
                    redirected = true;
                } else {
                    adData.setStatus(headers.get("Pelvarix-Status"));
                }
                return adData;
            } catch (Exception e) {
                Logger.warn("VponInterstitialAdController", "Request Ad throws " + e.getMessage());
                return null;
            } finally {
                if (responseBody != null) {
                    responseBody.close();
                }
            }
        }

        @Override
        protected void onPostExecute(VpaidAdData adData) {
            if (adData == null) {
                adListener.onVponAdFailed(PelvarixErrorCode.NETWORK_ERROR);
            } else if (redirected) {
                doLoadBanner(adData);
            } else {
                doLoadBannerFail(adData);
            }
        }
    }

    /** Fetches the ad page's html from the Location URL. */
    @Override
    protected void doLoadBanner(Object adData) {
        String bannerUrl = urlMap.get("url_type_banner");
        if (bannerUrl == null || context == null) {
            adListener.onVponAdFailed(PelvarixErrorCode.INTERNAL_ERROR);
            return;
        }
        AsyncTaskExecutor.executeOnThreadPool(new BannerRequestTask(bannerUrl, this, adSize, uuid, context));
    }

    /** Only the status "NO_FILL" is NO_FILL; anything else, null included, is INTERNAL_ERROR. */
    @Override
    protected void doLoadBannerFail(Object adData) {
        String errorStatus = ((VpaidAdData) adData).getStatus();
        Logger.debug("VponInterstitialAdController", "doLoadBannerFail status:" + errorStatus);
        if ("NO_FILL".equals(errorStatus)) {
            adListener.onVponAdFailed(PelvarixErrorCode.NO_FILL);
        } else {
            adListener.onVponAdFailed(PelvarixErrorCode.INTERNAL_ERROR);
        }
    }

    @Override
    public void prepareBanner(Object adData) {
        initRequest();
        adHtml = ((AdData) adData).getHtml();
        adListener.onVponAdReceived();
    }

    /**
     * Opens PelvarixActivity with the ad page and sends the impression; does nothing until an ad
     * is loaded.
     */
    public void show() {
        if (!isReady() || context == null) {
            Logger.warn("VponInterstitialAdController", "Cannot show the interstitial ad before it is loaded");
            return;
        }
        Bundle extras = new Bundle();
        extras.putString("adType", "sdkOpenWebApp");
        extras.putString("url", urlMap.get("url_type_banner"));
        extras.putString("html", adHtml);
        // The Activity finds this controller again through ConfigStore, as it does the native
        // ad's controller.
        String controllerKey = UUID.randomUUID().toString();
        extras.putString("getControllerKey", controllerKey);
        extras.putString("getNativeUuid", uuid);
        ConfigStore.getInstance().put(controllerKey, this);

        Intent intent = new Intent(context, PelvarixActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(extras);
        context.startActivity(intent);

        adListener.onVponPresent();

        String impressionUrl = urlMap.remove("url_type_impression");
        if (impressionUrl != null) {
            AsyncTaskExecutor.executeOnThreadPool(new ImpressionRequestTask(impressionUrl, this, adSize, context));
        }
    }

    @Override
    public void dismissScreen(Object uuid) {
        Logger.debug("VponInterstitialAdController", "dismissScreen, uuid:" + uuid);
        adListener.onVponDismiss();
    }

    @Override
    public void onVponBannerImpression(Object impressionUrl) {
        Logger.debug("VponInterstitialAdController", "impression sent:" + impressionUrl);
    }

    @Override
    public void onVponBannerImpressionFailed(ResultCode returnCode) {
        Logger.warn("VponInterstitialAdController", "impression failed:" + returnCode.getCode());
    }
}
