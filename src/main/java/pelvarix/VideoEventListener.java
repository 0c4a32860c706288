package pelvarix;

/**
 * Playback events of an in-read video ad; OutStreamStatusHandler turns them into the VAST
 * tracking URL requests.
 */
public interface VideoEventListener {

    /** Told how much of the ad view is visible, from 0.0 to 1.0. */
    interface VisibilityListener {
        void onVisibilityChange(double visibleRatio);
    }

    void onVideoPlaying();

    void onVideoEnded();

    void onVideoError(int what);

    void onVideoTimeUpdate(double time);

    void onVideoClicks();

    void onVideoMute();

    void onVideoUnMute();

    void onVideoRewind();

    void onVideoFullScreen();

    /** Called when the full screen opened by onVideoFullScreen closes. */
    void onVideoExitFullScreen();
}
