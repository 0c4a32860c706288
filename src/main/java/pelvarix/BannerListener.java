package pelvarix;

/**
 * Receives the fetched banner ({@link BannerRequestTask}) and the result of its impression
 * request ({@link ImpressionRequestTask}).
 */
public interface BannerListener {

    void prepareBanner(Object adData);

    /**
     * Gets the impression URL that was sent, after a 200 answer.
     */
    void onVponBannerImpression(Object impressionUrl);

    /**
     * Gets HTTP_ERROR for another status, NETWORK_ERROR when the request threw.
     */
    void onVponBannerImpressionFailed(ResultCode returnCode);
}
