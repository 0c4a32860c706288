package com.pelvarix.widget;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.pelvarix.ads.PelvarixAd;
import com.pelvarix.ads.PelvarixAdListener;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import pelvarix.AdListener;
import pelvarix.AdSession;
import pelvarix.AdSessionStore;
import pelvarix.BaseAdController;
import pelvarix.ConfigStore;
import pelvarix.Logger;
import pelvarix.NativeAdEventListener;
import pelvarix.RestUtil;
import pelvarix.VideoEventListener;
import pelvarix.VponMediaPlayer;
import pelvarix.VponVideoView;

import retrofit2.Response;

/**
 * Full screen for the ad formats, chosen by the Intent's "adType": "sdkOpenWebApp" shows a url or
 * html page, "playVideoWithNativePlayer" plays a video, both with the controller, callback and
 * video that the controller left in ConfigStore under the keys in the extras; "outStream" shows the
 * in-read ad's player that AdSessionStore holds for the active transaction. Leaving the screen
 * reports back: to the controller and the page's callback, or to the in-read status listener.
 */
public class PelvarixActivity extends Activity {

    /** The extraType of the video tracking this screen reports: the video plays in the native player. */
    private static final int EXTRA_TYPE_NATIVE_PLAYER = 1;

    /**
     * May be null. Then adType is null and the screen finishes at once.
     */
    private Bundle extras;
    private String adType;
    private BaseAdController controller;
    /** The native ad's controller, which hears the native player's tracking. */
    private NativeAdEventListener videoTracker;
    private String nativeUuid;
    /**
     * The page's callback, which is null once it has been answered.
     */
    private AdListener callbackContext;

    private VponVideoView videoView;
    /**
     * Bound to the thread that creates the activity, the main thread, so progressTask runs there.
     */
    private final Handler progressHandler = new Handler();
    /**
     * Quartiles already reported for the current play, from 0 to 3. Reset on replay.
     */
    private int reportedQuartiles = 0;
    /**
     * Set at the end of play, so that a touch then starts the replay.
     */
    private boolean videoCompleted = false;

    private VponMediaPlayer mediaPlayer;
    /**
     * Set only for outStream, and null once the exit has been reported.
     */
    private VideoEventListener statusListener;
    /** The in-read ad's session: its listener and the ad hear that the full screen closed. */
    private AdSessionStore.ValueMap session;
    private Surface surface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        extras = getIntent().getExtras();
        adType = extras != null ? extras.getString("adType") : null;
        Logger.debug("PelvarixActivity", "onCreate adType:" + adType);

        // The in-read screen needs none of the extras below, not even the controller keys.
        if ("outStream".equals(adType)) {
            showOutStream();
            return;
        }
        // An unknown or missing type closes the screen, and leaveScreen still removes the
        // ConfigStore keys named in the extras.
        if (!"sdkOpenWebApp".equals(adType) && !"playVideoWithNativePlayer".equals(adType)) {
            Logger.warn("PelvarixActivity", "unknown adType:" + adType);
            finish();
            return;
        }

        // Either may be null when a key is missing. showNativeVideo needs this controller to be a
        // NativeAdEventListener.
        controller = (BaseAdController) ConfigStore.getInstance().get(extras.getString("getControllerKey"));
        callbackContext = (AdListener) ConfigStore.getInstance().get(extras.getString("getCallbackContextKey"));
        nativeUuid = extras.getString("getNativeUuid");

        if (extras.getBoolean("isFullScreen")) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        String forceOrientation = extras.getString("forceOrientation");
        if ("landscape".equals(forceOrientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if ("portrait".equals(forceOrientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        sendClickTracking();
        if ("sdkOpenWebApp".equals(adType)) {
            showWebApp();
        } else {
            showNativeVideo();
        }
    }

    /**
     * Requests the ad's click tracking URL, when the controller gave one, with its session id and
     * sequence number macros filled from the extras.
     */
    private void sendClickTracking() {
        String clickUrl = extras.getString("click_url");
        if (clickUrl == null) {
            return;
        }
        // Example: "...?sid={Pelvarix-Sid}" with session_id 42 becomes "...?sid=42". A missing
        // long extra gives 0.
        final String url = clickUrl.replace("{Pelvarix-Sid}", String.valueOf(extras.getLong("session_id")))
                .replace("{Pelvarix-Seq}", String.valueOf(extras.getLong("sequence_number")));
        final Context context = getApplicationContext();
        // Runs off the main thread, which may not do network calls. Failures are only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Response<ResponseBody> response = new RestUtil().executeRequest(context, url);
                    Logger.debug("PelvarixActivity", "click tracking HTTP-STATUS-CODE:" + response.code());
                    // The body is closed to release the connection, and only the status code is
                    // used.
                    if (response.body() != null) {
                        response.body().close();
                    }
                } catch (Exception e) {
                    Logger.warn("PelvarixActivity", "click tracking throws " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * The page is loaded from its html with the url as base, or from the url when there is no
     * html or the page asked for a plain url load.
     */
    private void showWebApp() {
        FrameLayout root = new FrameLayout(this);
        // White when the extra is not set.
        root.setBackgroundColor(extras.getInt("backgroundColor", Color.WHITE));

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Transparent, so the root's background color shows behind the page.
        webView.setBackgroundColor(Color.TRANSPARENT);
        root.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Created even when it is not added, so onPageFinished can hide it either way.
        final ProgressBar progressBar = new ProgressBar(this);
        if (extras.getBoolean("isShowProgressBar")) {
            root.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        });

        // A page that uses its own close leaves by the back key or its own button.
        if (!extras.getBoolean("isUseCustomClose")) {
            addCloseButton(root);
        }
        setContentView(root);

        String url = extras.getString("url");
        String html = extras.getString("html");
        if (html != null && !extras.getBoolean("isUseWebViewLoadUrl")) {
            webView.loadDataWithBaseURL(url, html, "text/html", "utf-8", null);
        } else {
            webView.loadUrl(url);
        }
    }

    /**
     * Plays the video and reports start, quartiles, progress (every second, in whole seconds),
     * complete and, on a touch after the end, replay to the controller.
     */
    private void showNativeVideo() {
        AdSession videoData = (AdSession) ConfigStore.getInstance().get(extras.getString("getVideoDataKey"));
        // The cast fails unless the controller also implements NativeAdEventListener.
        videoTracker = (NativeAdEventListener) controller;

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        videoView = new VponVideoView(this);
        root.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        addCloseButton(root);
        setContentView(root);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Start is tracked only after prepare, so a video that never prepares reports no
                // start.
                videoView.start();
                videoTracker.onVideoTrackStart(nativeUuid, EXTRA_TYPE_NATIVE_PLAYER);
                progressHandler.post(progressTask);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Stops progress so no further progress times follow complete.
                progressHandler.removeCallbacks(progressTask);
                videoCompleted = true;
                videoTracker.onVideoTrackComplete(nativeUuid, EXTRA_TYPE_NATIVE_PLAYER);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.warn("PelvarixActivity", "video error what:" + what + " extra:" + extra);
                // The callback hears the failure now. answer then clears it, so leaveScreen sends
                // no success.
                answer(false, "video error what:" + what + " extra:" + extra);
                finish();
                // Returning true marks the error handled, so VideoView shows no error dialog and
                // does not call the completion listener.
                return true;
            }
        });
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches during play are consumed without effect; only lifting the finger after
                // the end replays.
                if (videoCompleted && event.getAction() == MotionEvent.ACTION_UP) {
                    videoCompleted = false;
                    // Reset so the quartiles are reported again for the replay.
                    reportedQuartiles = 0;
                    videoTracker.onVideoTrackReplay(nativeUuid, EXTRA_TYPE_NATIVE_PLAYER);
                    videoView.seekTo(0);
                    videoView.start();
                    progressHandler.post(progressTask);
                }
                return true;
            }
        });
        videoView.setVideoURI(Uri.parse(videoData.getVideoUrl()));
    }

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // Example: at 15000 ms of a 60000 ms video, progress sends "15", and the loop sends
            // the first quartile because 15000*4 >= 60000*1.
            int position = videoView.getCurrentPosition();
            int duration = videoView.getDuration();
            videoTracker.onVideoTrackProgressTime(nativeUuid, String.valueOf(position / 1000), EXTRA_TYPE_NATIVE_PLAYER);
            // Each quartile is reported once, in order, as the position passes it.
            while (duration > 0 && reportedQuartiles < 3 && position * 4L >= (long) duration * (reportedQuartiles + 1)) {
                // Quartiles passed within one tick are all sent in this run, in order. The long
                // products keep position*4 from overflowing int.
                reportedQuartiles++;
                if (reportedQuartiles == 1) {
                    videoTracker.onVideoTrackFirstQuartile(nativeUuid, EXTRA_TYPE_NATIVE_PLAYER);
                } else if (reportedQuartiles == 2) {
                    videoTracker.onVideoTrackMidpoint(nativeUuid, EXTRA_TYPE_NATIVE_PLAYER);
                } else {
                    videoTracker.onVideoTrackThirdQuartile(nativeUuid, EXTRA_TYPE_NATIVE_PLAYER);
                }
            }
            // Reposts itself every second until completion or leaveScreen removes it.
            progressHandler.postDelayed(this, 1000);
        }
    };

    /**
     * The in-read ad's player gets this screen's surface, sized to the video's aspect ratio; the
     * player keeps the state it had.
     */
    private void showOutStream() {
        // The txId of the in-read ad that asked for full screen. If it is absent or stale, the
        // screen closes.
        String txId = (String) AdSessionStore.getInstance().get("_vpon_out_stream_activity_activated");
        if (txId == null || !AdSessionStore.getInstance().hasValue(txId)) {
            Logger.warn("PelvarixActivity", "no out-stream session for txId:" + txId);
            finish();
            return;
        }
        session = (AdSessionStore.ValueMap) AdSessionStore.getInstance().get(txId);
        mediaPlayer = AdSessionStore.getInstance().getInReadMediaPlayer(txId);
        // May be null, and every use checks it.
        statusListener = (VideoEventListener) session.get("_vpon_out_stream_status_listener");

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        TextureView textureView = new TextureView(this);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // With no player the ratio is 1, a square. Example: 1080 px wide at ratio 0.5625 gives 607
        // px high.
        double aspectRatio = mediaPlayer != null ? mediaPlayer.getAspectRatio() : 1.0d;
        int width = metrics.widthPixels;
        int height = (int) (width * aspectRatio);
        // When the video is too tall, fit the height and scale the width down. Example: on a
        // 1080x2400 screen at ratio 2.5, 2700 > 2400, so it becomes 2400 high and 960 wide.
        if (height > metrics.heightPixels) {
            height = metrics.heightPixels;
            width = (int) (height / aspectRatio);
        }
        root.addView(textureView, new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int w, int h) {
                // Kept so it can be released when the texture goes.
                surface = new Surface(surfaceTexture);
                if (mediaPlayer != null) {
                    mediaPlayer.setSurface(surface);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int w, int h) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // Detached before release so the player does not keep drawing to a released
                // surface.
                if (mediaPlayer != null && mediaPlayer.isSurfaceAttached()) {
                    mediaPlayer.setSurface(null);
                }
                if (surface != null) {
                    surface.release();
                    surface = null;
                }
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            /** The player's position while it plays, before the end, as the in-read view reports it. */
            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
                if (statusListener != null && mediaPlayer != null && mediaPlayer.isPlaying()
                        && mediaPlayer.getCurrentPosition() < mediaPlayer.getDuration()) {
                    statusListener.onVideoTimeUpdate(mediaPlayer.getCurrentPosition());
                }
            }
        });
        addCloseButton(root);
        setContentView(root);
    }

    private void addCloseButton(FrameLayout root) {
        ImageButton closeButton = new ImageButton(this);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Added last, so it draws above the page or video.
        root.addView(closeButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
    }

    /**
     * Reported while pausing to finish, so the flag is gone before the ad's own screen resumes; a
     * screen destroyed without finishing reports on destroy. Either way it is reported once.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            leaveScreen();
        }
    }

    @Override
    protected void onDestroy() {
        // onPause may already have run this. Each report is cleared after it is sent, so none
        // repeats.
        leaveScreen();
        super.onDestroy();
    }

    private void leaveScreen() {
        if ("outStream".equals(adType)) {
            if (statusListener != null) {
                statusListener.onVideoExitFullScreen();
                statusListener = null;
            }
            // The dismiss goes to the app's listener stored in the session, with the ad stored
            // beside it.
            if (session != null && session.hasValue("_vpon_pelvarix_ad_listener")) {
                ((PelvarixAdListener) session.get("_vpon_pelvarix_ad_listener")).onPelvarixDismissScreen((PelvarixAd) session.get("_pelvarix_ad_"));
            }
            session = null;
            // The player goes back to the in-read view: later surface callbacks leave it alone.
            mediaPlayer = null;
            // Cleared so a later full-screen request does not find this transaction still active.
            AdSessionStore.getInstance().remove("_vpon_out_stream_activity_activated");
            return;
        }
        // Also runs for web screens, where no task was posted and videoView is null.
        progressHandler.removeCallbacks(progressTask);
        if (videoView != null) {
            videoView.stopPlayback();
        }
        // Sends success only if no error answer has already cleared the callback.
        answer(true, null);
        if (controller != null) {
            controller.dismissScreen(nativeUuid);
            controller = null;
        }
        // Removes the stored objects so ConfigStore no longer holds them once the screen is gone.
        if (extras != null) {
            ConfigStore.getInstance().remove(extras.getString("getControllerKey", ""));
            ConfigStore.getInstance().remove(extras.getString("getCallbackContextKey", ""));
            ConfigStore.getInstance().remove(extras.getString("getVideoDataKey", ""));
        }
    }

    /** The page's callback is answered once: on an error, or else when the screen closes. */
    private void answer(boolean isSuccess, String error) {
        if (callbackContext == null) {
            return;
        }
        try {
            if (isSuccess) {
                callbackContext.onSuccess(new JSONObject());
            } else {
                callbackContext.onFailure(new JSONObject().put("e", error));
            }
        } catch (Exception e) {
            Logger.error("PelvarixActivity", "answer throw Exception", e);
        }
        // Cleared after the first answer, whether or not it threw, so it is never answered twice.
        callbackContext = null;
    }
}
