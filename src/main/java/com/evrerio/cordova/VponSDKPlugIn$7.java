package com.evrerio.cordova;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Response;

import pelvarix.AdListener;
import pelvarix.AsyncTaskExecutor;
import pelvarix.Logger;
import pelvarix.RestUtil;

/**
 * Plain GET on the thread pool that reports only to the listener; there is no onPostExecute and no
 * action callback.
 */
class  VponSDKPlugIn$7 implements Runnable {
    final VponSDKPlugIn outer;
    final String url;
    final AdListener listener;

    VponSDKPlugIn$7(VponSDKPlugIn vponSDKPlugIn, AdListener listener, String url) {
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

                        // The weak reference is dereferenced at once, so the request gets the same
                        // context that was just checked for null.
                        Response httpResponse = restUtil.executeRequest(new WeakReference<Context>(outer.cordova.getContext()).get(), url);
                        serverResponseData = (ResponseBody) httpResponse.body();  // NOTE: logic to release response data source
                        this.statusCode = httpResponse.code();

                        // Only exactly 200 counts as success; every other code fails.
                        if (statusCode != 200)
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
