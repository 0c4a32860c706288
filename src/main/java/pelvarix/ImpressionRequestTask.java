package pelvarix;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvarix.ads.PelvarixAdSize;

import java.net.HttpURLConnection;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * Sends the ad's impression URL. A 200 is reported as onVponBannerImpression(url), anything else
 * as onVponBannerImpressionFailed.
 */
public class ImpressionRequestTask extends AsyncTask<Object, Integer, ResultCode> {

    private final String url;
    private final BannerListener listener;
    private final Context context;

    /**
     * adSize is not kept.
     */
    public ImpressionRequestTask(String url, BannerListener listener, PelvarixAdSize adSize, Context context) {
        this.url = url;
        this.listener = listener;
        this.context = context;
    }

    /** Returns null on success. */
    @Override
    protected ResultCode doInBackground(Object... params) {
        ResponseBody responseBody = null;
        try {
            Response<ResponseBody> response = new RestUtil().executeRequest(context, url);
            responseBody = response.body();
            Logger.debug("ImpressionRequestTask", "impression HTTP-STATUS-CODE:" + response.code());
            // Only 200 counts; any other status, other 2xx included, is HTTP_ERROR.
            return response.code() == HttpURLConnection.HTTP_OK ? null : ResultCode.HTTP_ERROR;
        } catch (Exception e) {
            Logger.warn("ImpressionRequestTask", "Send impression throws " + e.getMessage());
            // Any exception, not only an I/O one, is reported as NETWORK_ERROR.
            return ResultCode.NETWORK_ERROR;
        } finally {
            // The body is closed though only the status is read, which releases the connection.
            if (responseBody != null) {
                responseBody.close();
            }
        }
    }

    @Override
    protected void onPostExecute(ResultCode resultCode) {
        // Runs on the main thread; null means the impression was accepted.
        if (resultCode == null) {
            listener.onVponBannerImpression(url);
        } else {
            listener.onVponBannerImpressionFailed(resultCode);
        }
    }
}
