package pelvarix;

/**
 * Receives the assets of a native ad, one call per asset.
 */
public interface NativeDataListener {

    void onReceivedTitle(String title);

    void onReceivedBody(String body);

    void onReceivedActionName(String action);

    void onReceivedCoverImageUrl(String imgUrl, int w, int h);

    void onReceivedIconUrl(String url, int w, int h);

    void onReceivedRating(double scale, double value);

    void onReceivedSocialContext(String socialContext);
}
