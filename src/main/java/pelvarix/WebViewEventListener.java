package pelvarix;

import android.webkit.WebView;

/**
 * Events of an {@link AdWebView}.
 */
public interface WebViewEventListener {

    void onWebViewChangeToVisible();

    void onWebViewChangeToInvisible();

    void onWebViewLoadPageFinish(String webViewId);

    void onWebViewSizeChanged(int w, int h);

    void onWebViewLayoutChanged(int l, int t, int r, int b);

    void onWebViewReceivedError(WebView view, int errorCode, String description, String failingUrl, String uuid);
}
