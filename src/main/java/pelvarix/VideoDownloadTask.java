/*
 * Downloads a video. It opens an HTTP body for a URL and accepts it only when the reported length
 * equals the expected size. The boolean outcome goes to an optional callback. Opening the stream
 * and handling the result are overrides of the parent task class, which also receives the context
 * and the disk cache.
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
 * 下载视频的线程
 *
 */
public class VideoDownloadTask extends AbstractDownloadTask {





    /**
     * Expects params[0] as the URL and params[1] as the expected byte count in decimal text; a
     * non-numeric params[1] throws NumberFormatException.
     */
    @Override
    protected InputStream openInputStream(Object... params) throws IOException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, NumberFormatException
    {
        String downloadUrl = (String) params[0];
        // The size is parsed before any request is made, so a malformed size fails without a
        // network call.
        long videoSize = Long.parseLong((String) params[1]);
        ResponseBody responseBody = fetchResponse(downloadUrl);
        if ((responseBody == null)) {
            throw new IOException("Obtained null response from video url: "
                    + downloadUrl);
        }else if(responseBody.contentLength() != videoSize)
        {
            // OkHttp reports -1 when the length is unknown, so such a body is also rejected. The
            // body is closed before throwing so its connection is not left open.
            Logger.debug("VideoDownloadTask",  "Obtained null response or Lost some package of videoSize from video url: "
                    + downloadUrl);
            responseBody.close();
            throw new IOException("Obtained null response or Lost some package of videoSize from video url: "
                    + downloadUrl);
        }
        return responseBody.byteStream();
    }




    /**
     * Only one method runs for each result. With a null callback the outcome is silently dropped.
     */
    public interface DownloadCallback {
        void onSuccess();

        void onFailure();
    }

    private final DownloadCallback callback;


    VideoDownloadTask(Context context, DownloadCallback callback, DiskLruCache diskLruCache) {
        super(context, diskLruCache);
        this.callback = callback;

    }

    /**
     * Unboxes success, so it expects a non-null Boolean.
     */
    protected void notifyResult(Boolean success) {

        if (success) {
            if (callback != null) {
                callback.onSuccess();
            }
        } else {
            if (callback != null) {
                callback.onFailure();
            }
        }
    }


    /**
     * The result must be a Boolean, or the cast throws before any callback runs.
     */
    protected void onPostExecute(Object result) {
        notifyResult((Boolean) result);
    }
}
