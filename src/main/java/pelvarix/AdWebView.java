/*
 * Shows ad content in a WebView with JavaScript turned on, and forwards page-finished,
 * page-load-error and window visibility events to a WebViewEventListener. Page-finished events
 * carry the view's id, and load errors carry the native ad uuid set on the view. JavaScript method
 * calls are handed to an ActivityProvider through dispatchJsCall. destroy drops the context and
 * listener, so events that come in later are not forwarded. Most client callbacks here only defer
 * to the framework defaults.
 */
package pelvarix;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AdWebView extends WebView {

    private Context context = null;
    private String pelvarixWebViewId = null;
    private boolean isDestroyed = false;
    /**
     * May be null, and is cleared in destroy; every forwarding site checks it first.
     */
    private WebViewEventListener listener;
    private ActivityProvider jsBridge;
    private String nativeAdUuid = null;

    /**
     * An inner, non-static class, so it reads the outer view's current listener and nativeAdUuid
     * each time a callback fires.
     */
    class AdWebViewClient extends WebViewClient {

        public AdWebViewClient() {}

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The default returns false, so the WebView loads every URL itself.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Used when the finished view is not an AdWebView and has no id to report.
            String currentPelvarixWebViewId = "UNKNOWN";
            if(view instanceof AdWebView){
                currentPelvarixWebViewId = ((AdWebView) view).getPelvarixWebViewId();
            }
            if ( listener != null )
            {
                listener.onWebViewLoadPageFinish(currentPelvarixWebViewId);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // The framework's default sends main-frame errors on to the four-argument overload
            // below, and that overload is the one that notifies the listener.
            super.onReceivedError(view, request, error);
        }

        /**
         * The page itself failed to load: reported with the native ad's uuid.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (listener != null) {
                listener.onWebViewReceivedError(view, errorCode, description, failingUrl, nativeAdUuid);
            }
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The default handler cancels the load when certificate validation fails.
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    /**
     * Every override only calls the default, so installing this client changes no behaviour.
     */
    class AdWebChromeClient extends WebChromeClient {

        public AdWebChromeClient() {}

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            super.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }

        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            super.onConsoleMessage(message, lineNumber, sourceID);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public View getVideoLoadingProgressView() {
            return super.getVideoLoadingProgressView();
        }
    }


    /**
     * The listener may be null, and then events are only logged or dropped; jsBridge is used
     * without a null check.
     */
    public AdWebView(String pelvarixWebViewId, Context context, WebViewEventListener listener, ActivityProvider jsBridge) {
        super(context);
        this.context = context;
        this.pelvarixWebViewId = pelvarixWebViewId;
        this.listener = listener;
        this.jsBridge = jsBridge;

        // Both clients are installed before any page can load, so the first page-finished event is
        // already forwarded.
        this.setWebViewClient(new AdWebViewClient());
        this.setWebChromeClient(new AdWebChromeClient());

        initSettings();
    }

    private void initSettings() {
        this.getSettings().setJavaScriptEnabled(true);
    }

    /**
     * The value from getValue is discarded, and the method always returns null to its caller.
     */
    public Object dispatchJsCall(String method, Object args) {
        jsBridge.getValue(method, args);
        return null;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // Logs each window visibility change before it is forwarded.
        Logger.info("PelvarixAdWebView","pelvarixWebViewId: "+pelvarixWebViewId+", system call onWindowVisibilityChanged return visibility state: "+visibility);
        if(listener != null){
            // Both INVISIBLE and GONE count as invisible.
            if(visibility == View.VISIBLE){
                listener.onWebViewChangeToVisible();
            }else{
                listener.onWebViewChangeToInvisible();
            }
        }
        // The framework's handling runs only after the listener has been notified.
        super.onWindowVisibilityChanged(visibility);
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(client);
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        super.setWebChromeClient(client);
    }


    public String getPelvarixWebViewId() {
        return pelvarixWebViewId;
    }

    /**
     * Later page-finished events report the new id.
     */
    public void setPelvarixWebViewId(String pelvarixWebViewId) {
        this.pelvarixWebViewId = pelvarixWebViewId;
    }

    /** The native ad this view loads for; passed back with load errors. */
    public void setNativeAdUuid(String nativeAdUuid) {
        this.nativeAdUuid = nativeAdUuid;
    }

    public String getNativeAdUuid() {
        return nativeAdUuid;
    }

    /** Lets the page set and send third-party cookies (the ad server's and trackers'). */
    public void setAcceptThirdPartyCookiesEnable(boolean enable) {
        // The CookieManager setting applies only to this WebView instance.
        android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(this, enable);
    }


    @Override
    public void destroy() {
        // Only set here; this method does not read it.
        isDestroyed = true;
        // Clearing these references stops later visibility and load callbacks from reaching the
        // listener.
        if (context != null) {
            context = null;
        }

        if (listener != null) {
            listener = null;
        }
        // The WebView's own teardown runs after the references are cleared.
        super.destroy();
    }


}
