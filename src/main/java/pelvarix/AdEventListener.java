package pelvarix;

import com.pelvarix.ads.PelvarixAdRequest;

/**
 * Events a controller reports to the ad that owns it.
 */
public interface AdEventListener {

    void onVponAdReceived();

    void onVponAdFailed(PelvarixAdRequest.PelvarixErrorCode errorCode);

    void onVponPresent();

    /**
     * The splash ad sends this when its count-down ends or the close control is tapped.
     */
    void onVponDismiss();

    void onVponLeaveApplication();

    void onControllerWebViewReady(int w, int h);

    void onPrepareExpandMode();

    void onLeaveExpandMode();

    /** Only the splash ad reports clicks to its listener. */
    default void onVponClick() {
    }
}
