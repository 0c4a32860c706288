/*
 * Downloads an image in an asynchronous task and reports the outcome to a callback.
 * openInputStream fetches the first execute parameter as a URL and hands the body stream to the
 * superclass. onPostExecute then passes the Boolean result to notifyDownloadResult, which picks
 * the callback method.
 */
package pelvarix;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import okhttp3.ResponseBody;

/**
 * A asynchronous task for downloading Ad image.
 */
public class ImageDownloadTask extends AbstractDownloadTask {

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Used only for the callback, not for the download, which reads its URL from the execute
     * parameters.
     */
    private String url;

    public void setAdItem(AdContentItem adItem) {
        this.adItem = adItem;
    }

    private AdContentItem adItem;

    private final DownloadCallback callback;

    /**
     * Callback for @ImageDownloadTask.
     */
    public interface DownloadCallback {

        /** Callback method for download success. */
        void onDownloadSuccess();

        /** Callback method for download failed. */
        void onDownloadFailed();

        void onDownloadSuccess(String url, AdContentItem adItem);
    }

    ImageDownloadTask(Context context, DownloadCallback callback, DiskLruCache cache) {
        super(context, cache);
        this.callback = callback;
    }

    protected void notifyDownloadResult(Boolean result) {
        if (result) {
            if (callback != null) {
                // The two-argument success callback needs both setUrl and setAdItem called before
                // the task finishes; otherwise the no-argument one runs.
                if (adItem != null && url != null) {
                    callback.onDownloadSuccess(url, adItem);
                } else {
                    callback.onDownloadSuccess();
                }
            }
        } else {
            if (callback != null) {
                callback.onDownloadFailed();
            }
        }
    }

    @Override
    protected InputStream openInputStream(Object... params) throws IOException,
            NoSuchAlgorithmException, KeyStoreException, KeyManagementException {

        String url = (String) params[0];

        ResponseBody responseBody = fetchResponse(url);

        if (responseBody != null) {
            return responseBody.byteStream();
        } else {
            // A missing body becomes an IOException carrying the URL instead of a null stream.
            throw new IOException("Obtained null response from image url: " + url);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // The result must be a non-null Boolean; a null would throw NullPointerException when
        // unboxed in notifyDownloadResult.
        notifyDownloadResult((Boolean) result);
    }

}
