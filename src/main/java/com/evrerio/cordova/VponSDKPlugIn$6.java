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
 * Sends the impression request on the thread pool, reports to the listener in the background and
 * to the callback afterwards.
 */
class  VponSDKPlugIn$6 implements Runnable {
    final VponSDKPlugIn outer;
    final AdActionCallback callback;
    final String url;
    final AdListener listener;

    VponSDKPlugIn$6(VponSDKPlugIn outer, String url, AdListener listener, AdActionCallback callback) {
        this.outer = outer;
        this.url = url;
        this.listener = listener;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            AsyncTaskExecutor.executeOnThreadPool(new AsyncTask<Object, Integer, Integer>() {
                int statusCode = -1;
                JSONObject resultJson = new JSONObject();

                @Override
                protected Integer doInBackground(Object[] params) {
                    return sendImpression(params);
                }

                @Override
                protected void onPostExecute(Integer result) {
                    notifyImpressionResult(result);
                }

                protected Integer sendImpression(Object[] params) {
                    RestUtil restUtil = new RestUtil();
                    ResponseBody serverResponseData = null;
                    try {
                        Response httpResponse = restUtil.executeRequest(outer.cordova.getContext(), url);
                        serverResponseData = (ResponseBody) httpResponse.body();  // NOTE: logic to release response data source
                        this.statusCode = httpResponse.code();

                        // Only exactly 200 counts as success; other 2xx codes fail, even though
                        // the error text names the 1xx to 2xx range.
                        if (statusCode == 200)
                        {
                            Logger.debug("VponSDKPlugIn", "====> impUrl is OK, status code:" + this.statusCode );
                            resultJson.put("status", statusCode);
                            listener.onSuccess(resultJson);
                            return 0;
                        } else {
                            Logger.warn("VponSDKPlugIn", "doSendImpression fail. status code:" + statusCode );
                            resultJson.put("status", statusCode);
                            resultJson.put("e", "http status is not in (1xx~2xx) ");
                            listener.onFailure(resultJson);
                            return 1;
                        }

                    } catch (Exception e) {
                        // On an exception resultJson carries only "e" and no "status", and the
                        // listener is still told of the failure.
                        Logger.error("VponSDKPlugIn", e.getMessage(), e);
                        try {
                            Logger.warn("VponSDKPlugIn", "http_get throw Exception");
                            resultJson.put("e", "do_sendImprsssion throw Exception:" + e.getMessage());
                            listener.onFailure(resultJson);
                        } catch (Exception err) {

                        }
                    } finally {
                        if (serverResponseData != null) {
                            serverResponseData.close();
                        }
                    }
                    // Reached only after an exception, so the callback is told the impression
                    // failed.
                    return 1;
                }

                protected void notifyImpressionResult(Integer result) {
                    // 0 means success; any other result counts as a failed impression.
                    if ( result == 0)
                        callback.notifyImpressionOk();
                    else
                        callback.notifyImpressionFailed();
                }

            });
        } catch (Exception e1) {
            Logger.error("VponSDKPlugIn", "doSendImpression throw Exception", e1);
        }
    }
}
