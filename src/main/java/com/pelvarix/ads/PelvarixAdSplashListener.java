package com.pelvarix.ads;

public interface PelvarixAdSplashListener {

    // Splash Ad
    void onPelvarixReceiveAd(PelvarixAd ad);

    /**
     * Called with the error code when no splash ad could be loaded.
     */
    void onPelvarixFailedToReceiveAd(PelvarixAd ad, PelvarixAdRequest.PelvarixErrorCode errorCode);

    void onPelvarixClickAd(PelvarixAd ad);

    void onPelvarixLeaveApplication(PelvarixAd ad);

    // Splash Ad Dismiss
    void onPelvarixAllowToDismissAd(PelvarixAd ad);

}
