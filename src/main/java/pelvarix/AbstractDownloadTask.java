package pelvarix;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Downloads a file into a DiskLruCache in the background. The first execute parameter is the URL,
 * which is also the cache key; subclasses open the stream to store. The background result is a
 * Boolean: true when the file is in the cache.
 */
public abstract class AbstractDownloadTask extends AsyncTask<Object, Void, Object> {

    protected final Context context;

    protected final DiskLruCache diskLruCache;

    protected AbstractDownloadTask(Context context, DiskLruCache diskLruCache) {
        this.context = context;
        this.diskLruCache = diskLruCache;
    }

    /** Opens the stream of the file to download, from the execute parameters. */
    protected abstract InputStream openInputStream(Object... params) throws IOException,
            NoSuchAlgorithmException, KeyStoreException, KeyManagementException;

    /** GETs the URL (redirects followed); the body of a successful response, or null. */
    protected ResponseBody fetchResponse(String url) throws IOException, NoSuchAlgorithmException,
            KeyStoreException, KeyManagementException {
        Response<ResponseBody> response = new RestUtil().executeRequest(context, url);
        // Retrofit counts 200–299 as successful; any other status is logged and gives null rather
        // than the error body.
        if (!response.isSuccessful()) {
            Logger.warn("AbstractDownloadTask", "download of " + url + " answered " + response.code());
            return null;
        }
        return response.body();
    }

    @Override
    protected Object doInBackground(Object... params) {
        // Without a cache there is nowhere to store the file, so no stream is opened.
        if (diskLruCache == null) {
            Logger.warn("AbstractDownloadTask", "no cache to download into");
            return Boolean.FALSE;
        }
        // The first parameter must be the URL string. It is read outside the try, so a missing or
        // non-string one throws instead of giving false.
        String url = (String) params[0];
        try {
            InputStream in = openInputStream(params);
            return diskLruCache.put(url, in);
        } catch (Exception e) {
            Logger.error("AbstractDownloadTask", "download of " + url + " failed", e);
            return Boolean.FALSE;
        }
    }
}
