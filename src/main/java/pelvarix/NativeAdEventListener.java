package pelvarix;

import org.json.JSONArray;

/**
 * The calls an ad page makes through the bridge that its controller answers, with how the click
 * and impression requests the page started ended.
 */
public interface NativeAdEventListener extends AdActionCallback {

    void setUseCustomClose(boolean isUseCustomClose);

    void dismissScreen(Object uuid);

    void cacheVideoByUrl(AdListener callbackForPelvarixBanner, String currentUuid, String videoUrl);

    void controlNativeVideoPlayer(String action, JSONArray params, AdListener callbackContext);

    void leaveApplicationFromVponActivity();

    void onExpandModePressBackKey();

    void playVideoOnNativePlayer(AdListener callbackForVponBanner, AdSession videoData, String uuid);

    void onVideoTrackStart(String uuid, int extraType);

    void onVideoTrackFirstQuartile(String uuid, int extraType);

    void onVideoTrackMidpoint(String uuid, int extraType);

    void onVideoTrackThirdQuartile(String uuid, int extraType);

    void onVideoTrackComplete(String uuid, int extraType);

    void onVideoTrackReplay(String uuid, int extraType);

    void onVideoTrackProgressTime(String uuid, String time, int extraType);
}
