package pelvarix;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvarix.ads.PelvarixAdSize;

import java.net.HttpURLConnection;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * Fetches the banner html of the ad's Location URL. A 200 hands it to the listener's
 * prepareBanner; anything else goes to the controller's doLoadBannerFail. Both get a VpaidAdData
 * with the uuid, the html and the Pelvarix-Status header.
 */
public class BannerRequestTask extends AsyncTask<Object, Integer, VpaidAdData> {

    private final String url;
    private final BaseAdController controller;
    private final BannerListener listener;
    private final String uuid;
    private final Context context;
    /**
     * Set in doInBackground and read in onPostExecute, which AsyncTask runs after it.
     */
    private boolean success = false;

    /**
     * The controller is both the failure handler and the BannerListener; adSize is not kept.
     */
    public <T extends BaseAdController & BannerListener> BannerRequestTask(String url, T controller, PelvarixAdSize adSize, String uuid, Context context) {
        this.url = url;
        this.controller = controller;
        this.listener = controller;
        this.uuid = uuid;
        this.context = context;
    }

    @Override
    protected VpaidAdData doInBackground(Object... params) {
        VpaidAdData adData = new VpaidAdData();
        adData.setUuid(uuid);
        ResponseBody responseBody = null;
        try {
            Response<ResponseBody> response = new RestUtil().executeRequest(context, url);
            responseBody = response.body();
            Logger.debug("BannerRequestTask", "HTTP-STATUS-CODE:" + response.code());
            // A 200 without a body counts as a failure, as does any other status.
            if (response.code() == HttpURLConnection.HTTP_OK && responseBody != null) {
                adData.setHtml(responseBody.string());
                success = true;
            } else {
                // The failure handler learns from this header why no banner came; null when the
                // header is absent.
                adData.setStatus(response.headers().get("Pelvarix-Status"));
            }
        } catch (Exception e) {
            // A request that throws also fails, with neither html nor status set.
            Logger.warn("BannerRequestTask", "Request banner throws " + e.getMessage());
        } finally {
            // Closed in every case so the connection is released, also after string() has read it.
            if (responseBody != null) {
                responseBody.close();
            }
        }
        return adData;
    }

    @Override
    protected void onPostExecute(VpaidAdData adData) {
        if (success) {
            listener.prepareBanner(adData);
        } else {
            controller.doLoadBannerFail(adData);
        }
    }
}
