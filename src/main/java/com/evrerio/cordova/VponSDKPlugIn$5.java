package com.evrerio.cordova;

import android.os.AsyncTask;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Response;

import pelvarix.AdActionCallback;
import pelvarix.AdListener;
import pelvarix.AsyncTaskExecutor;
import pelvarix.Logger;
import pelvarix.RestUtil;

/**
 * Sends the click tracking request on the thread pool and reports the result to the listener in
 * the background and to the callback afterwards.
 */
class  VponSDKPlugIn$5 implements Runnable {
    final VponSDKPlugIn outer;
    final AdActionCallback callback;
    final String url;
    final AdListener listener;

    VponSDKPlugIn$5(VponSDKPlugIn outer, String url, AdListener listener, AdActionCallback callback) {
        this.outer = outer;
        this.url = url;
        this.listener = listener;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            AsyncTaskExecutor.executeOnThreadPool(new AsyncTask<Object, Integer, Integer>() {
                // Stays -1 if the request throws before a code is read.
                int statusCode = -1;
                JSONObject resultJson = new JSONObject();

                @Override
                protected Integer doInBackground(Object[] params) {
                    return executeClick(params);
                }

                @Override
                protected void onPostExecute(Integer result) {
                    notifyClickResult(result);
                }

                protected Integer executeClick(Object[] params) {
                    RestUtil restUtil = new RestUtil();
                    ResponseBody serverResponseData = null;
                    try {

                        Response httpResponse = restUtil.executeRequest(outer.cordova.getContext(), url);
                        serverResponseData = (ResponseBody) httpResponse.body();  // NOTE: logic to release response data source
                        this.statusCode = httpResponse.code();

                        // Any 1xx or 2xx code counts as a successful click, unlike the impression
                        // and plain GET tasks, which accept only 200.
                        if (statusCode >= 100 && statusCode < 300)
                        {
                            Logger.info("VponSDKPlugIn", "====> clickUrl is OK, status code:" + this.statusCode );
                            resultJson.put("status", statusCode);
                            // Listener callbacks run on the background thread; only the action
                            // callback below runs in onPostExecute.
                            listener.onSuccess(resultJson);
                            return 0;
                        } else {
                            Logger.notice("VponSDKPlugIn", "doClick fail. status code:" + statusCode );
                            resultJson.put("status", statusCode);
                            resultJson.put("e", "http status is not in (1xx~2xx) ");
                            listener.onFailure(resultJson);
                            return 1;
                        }

                    } catch (Exception e) {
                        Logger.error("VponSDKPlugIn", e.getMessage(), e);
                        try {
                            resultJson.put("e", "do_click throw Exception:" + e.getMessage());
                            listener.onFailure(resultJson);
                        } catch (Exception err) {

                        }
                    } finally {
                        if (serverResponseData != null) {
                            serverResponseData.close();
                        }
                    }
                    // Reached only after an exception, so an exception always reports a failed
                    // click.
                    return 1;
                }

                protected void notifyClickResult(Integer result) {

                    // 0 means success; every other value, including the exception path, counts as
                    // failure.
                    if (result == 0) {
                        callback.notifyClickOk();
                    } else {
                        callback.notifyClickFailed();
                    }
                }

            });
        } catch (Exception e1) {
            Logger.error("VponSDKPlugIn", "doClick throw Exception", e1);
        }
    }
}
