package com.pelvarix.ads;

/**
 * What an app hears of an ad's life.
 */
public interface PelvarixAdListener {

    void onPelvarixReceiveAd(PelvarixAd ad);

    /**
     * The interstitial also calls this from inside loadAd, on the caller's thread, for invalid
     * parameters or missing permissions.
     */
    void onPelvarixFailedToReceiveAd(PelvarixAd ad, PelvarixAdRequest.PelvarixErrorCode errorCode);

    void onPelvarixPresentScreen(PelvarixAd ad);

    void onPelvarixDismissScreen(PelvarixAd ad);

    void onPelvarixLeaveApplication(PelvarixAd ad);
}
