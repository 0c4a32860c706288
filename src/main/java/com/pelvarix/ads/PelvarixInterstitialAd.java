package com.pelvarix.ads;

import android.app.Activity;

import java.util.UUID;

import pelvarix.AdEventListener;
import pelvarix.Logger;
import pelvarix.NetworkInfo2;
import pelvarix.VponInterstitialAdController;

/**
 * Interstitial ad: loads an ad and shows it full screen. Its controller reports on the main
 * thread, and this ad hands every event on to its listener.
 */
public class PelvarixInterstitialAd implements PelvarixAd, AdEventListener {

    protected VponInterstitialAdController adController;
    private Activity activity;
    private PelvarixAdListener adListener;
    private boolean invalidParams = false;
    /**
     * One random id per ad object, sent with every load of this ad.
     */
    private final String instanceId = UUID.randomUUID().toString();

    /**
     * @param activity : the Activity that shows the ad.
     * @param unitId : the ad unit id.
     */
    public PelvarixInterstitialAd(Activity activity, String unitId) {
        // Platform defaults to "TW", as for the other formats.
        this(activity, unitId, "TW");
    }

    /**
     * @param platform : Platform string.
     * @deprecated use {@link #PelvarixInterstitialAd(Activity, String)}.
     */
    @Deprecated
    public PelvarixInterstitialAd(Activity activity, String unitId, String platform) {
        this.activity = activity;
        // The controller is created even for invalid parameters, so every method can call it
        // without a null check.
        this.adController = new VponInterstitialAdController(activity, this);
        // A null unit id or platform does not throw: loadAd reports INVALID_REQUEST.
        if (unitId == null || platform == null) {
            invalidParams = true;
        }
        // Null values still reach the controller; only loadAd refuses them.
        adController.setBannerId(unitId);
        adController.setPlatform(platform);
    }

    @Override
    public boolean isReady() {
        return adController.isReady();
    }

    @Override
    public void loadAd(PelvarixAdRequest request) {
        Logger.info("PelvarixInterstitialAd", "Call LoadAd");
        // Failures before the request go through onVponAdFailed, so the listener hears them
        // synchronously, inside loadAd.
        if (invalidParams) {
            Logger.warn("PelvarixInterstitialAd", "invalid parameters in loadAd!!");
            onVponAdFailed(PelvarixAdRequest.PelvarixErrorCode.INVALID_REQUEST);
            return;
        }
        // Checked on every load, before any request is made.
        if (!NetworkInfo2.hasRequiredPermissions(activity)) {
            Logger.warn("PelvarixInterstitialAd", "permission-checking is failed in loadAd!!");
            onVponAdFailed(PelvarixAdRequest.PelvarixErrorCode.INTERNAL_ERROR);
            return;
        }
        adController.loadBanner(instanceId, request);
    }

    /**
     * Shows the loaded ad full screen; does nothing before onPelvarixReceiveAd.
     */
    public void show() {
        adController.show();
    }

    @Override
    public void setAdListener(PelvarixAdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public void stopLoading() {
    }

    /**
     * Each controller event is passed on only when a listener is set; events before setAdListener
     * are dropped, not queued.
     */
    @Override
    public void onVponAdReceived() {
        if (adListener != null) {
            adListener.onPelvarixReceiveAd(this);
        }
    }

    @Override
    public void onVponAdFailed(PelvarixAdRequest.PelvarixErrorCode errorCode) {
        Logger.debug("PelvarixInterstitialAd", "onVponAdFailed code:" + errorCode);
        if (adListener != null) {
            adListener.onPelvarixFailedToReceiveAd(this, errorCode);
        }
    }

    @Override
    public void onVponPresent() {
        if (adListener != null) {
            adListener.onPelvarixPresentScreen(this);
        }
    }

    @Override
    public void onVponDismiss() {
        if (adListener != null) {
            adListener.onPelvarixDismissScreen(this);
        }
    }

    @Override
    public void onVponLeaveApplication() {
        if (adListener != null) {
            adListener.onPelvarixLeaveApplication(this);
        }
    }

    /**
     * These controller events have no listener counterpart, so they end here.
     */
    @Override
    public void onControllerWebViewReady(int w, int h) {
    }

    @Override
    public void onPrepareExpandMode() {
    }

    @Override
    public void onLeaveExpandMode() {
    }
}
