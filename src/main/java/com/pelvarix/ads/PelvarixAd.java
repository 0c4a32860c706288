package com.pelvarix.ads;

/**
 * An ad of any format: it loads with a request and reports to its listener.
 */
public interface PelvarixAd {

    /**
     * True only when the ad has loaded and can be shown or used.
     */
    boolean isReady();

    /**
     * Results come back through the listener given to setAdListener, not as a return value.
     */
    void loadAd(PelvarixAdRequest request);

    void setAdListener(PelvarixAdListener adListener);

    void stopLoading();
}
