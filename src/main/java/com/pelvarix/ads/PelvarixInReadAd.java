/*
 * Loads a video ad from an ad server, follows VAST wrapper chains to an inline media file, and
 * plays it inside a host layout as the layout scrolls. loadAd sends the first request;
 * adResponseCallback reads the JSON reply as VAST, and wrapperCallback handles each later wrapper
 * hop until setupMediaPlayer gets a playable file. setupMediaPlayer stores the player, VAST data
 * and request in AdSessionStore under a per-load transaction id, then inserts the ad view by
 * container type. VideoMediaListener drives playback from prepare, surface, frame and visibility
 * events, and ClickHandler routes taps. While the store holds the out-stream activity key, in-view
 * playback calls are skipped and loadAd restores that session instead of making a request.
 */
package com.pelvarix.ads;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evrerio.adapter.AbsRecyclerAdapter;
import com.evrerio.view.ViewCandidate;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import pelvarix.AdErrorListener;
import pelvarix.DeviceInfo;
import pelvarix.AdSessionStore;
import pelvarix.InReadAdHandlers;
import pelvarix.InReadAdapterWrapper;
import pelvarix.Logger;
import pelvarix.LocationProvider;
import pelvarix.NetworkInfo2;
import pelvarix.ResourceResolver;
import pelvarix.RestUtil;
import pelvarix.VastAd;
import pelvarix.VastParser;
import pelvarix.VideoEventListener;
import pelvarix.VponMediaPlayer;
import pelvarix.WifiEnvironmentMonitor;

public class PelvarixInReadAd implements PelvarixAd {

    /**
     * Held weakly so the ad does not keep the activity alive; most uses check get() for null
     * before touching it.
     */
    private WeakReference<Activity> activityRef = null;
    /**
     * loadAd sends a request only when this is non-null and non-empty; otherwise it reports
     * INVALID_REQUEST.
     */
    private String placementId;

    /**
     * Set by loadAd; setupMediaPlayer and the container handlers read it, so they can only run
     * after a loadAd call.
     */
    private PelvarixAdRequest adRequest = null;

    /**
     * Cleared by destroy, after which failure, receive and present-screen callbacks are dropped.
     */
    private PelvarixAdListener adListener = null;
    // 1: general container, 2: ListView, 3: RecyclerView
    private int parentLayoutMode = 1;
    /**
     * Taken from the request in setupMediaPlayer; its runtime type picks the insertion path, and
     * destroyResources uses it to unhook scroll listeners.
     */
    private ViewGroup container = null;
    /**
     * Accumulates parse results across hops: each parse receives the current object and its result
     * replaces this field, so fired wrapper URLs and the fired count carry from one reply to the
     * next.
     */
    VastAd vastResponse = new VastAd();

    /**
     * One instance serves as media-player, texture, adapter-view and visibility listener, so all
     * playback state for this ad lives in it.
     */
    private VideoMediaListener videoListener = new VideoMediaListener();
    /**
     * Built anew by each loadAd around videoListener and the request, then attached to whichever
     * container type setupMediaPlayer finds.
     */
    private InReadAdHandlers.ScrollVisibilityNotifier scrollListener = null;
    /**
     * Key of this ad's session map in AdSessionStore; every player lookup goes through it, so it
     * must be set before setupMediaPlayer runs.
     */
    private String transactionId = null;

    /**
     * Set on the restore path of loadAd and whenever a texture surface becomes available, not when
     * the server replies.
     */
    private boolean ready = false;

    /**
     * Receives the inflated ad view; list and recycler adapters call it when they create the ad
     * row, and the general-container path calls it directly.
     */
    public interface AdapterViewListener {
        void noticeViewCreated(ViewCandidate v);
    }

    /**
     * Forwards to the video listener, which resumes only when the out-stream activity key is
     * absent.
     */
    public void resume() {
        Logger.info("PelvarixInReadAd", "resume invoked!!");
        videoListener.resumeVideo();
    }

    /**
     * Forwards to the video listener, which pauses only a playing player.
     */
    public void pause() {
        Logger.info("PelvarixInReadAd", "pause invoked!!");
        videoListener.pauseVideo();
    }

    /**
     * Drops the host listener first, then releases playback resources and stops the location and
     * Wi-Fi monitors tied to the activity.
     */
    public void destroy() {
        Logger.info("PelvarixInReadAd", "destroy invoked!!");

        adListener = null;

        videoListener.destroyResources();

        // Both monitors are per-activity singletons, so they are stopped only while the activity
        // can still be reached.
        if(activityRef != null && activityRef.get() != null) {
            LocationProvider.getInstance(activityRef.get()).stop();
            WifiEnvironmentMonitor.getInstance(activityRef.get()).stop();
        }
    }

    /**
     * Stores the references only; no view or network work happens until loadAd.
     */
    public PelvarixInReadAd(@NonNull Activity activity, @NonNull String placementId) {
        activityRef = new WeakReference<Activity>(activity);
        this.placementId = placementId;
    }

    @Override
    public boolean isReady() {
        return this.ready;
    }

    /**
     * Inflates the ad layout and appends it to a plain container, then hands the view to the video
     * listener, since no adapter exists to do so.
     */
    private void handleGeneralContainer() {
        Logger.info("PelvarixInReadAd", "handleGeneralContainer invoked!!");
        parentLayoutMode = 1;

        // When the activity is gone or finishing nothing is added, so no surface ever appears and
        // playback never starts.
        if(container != null && activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()) {
            ViewCandidate v = (ViewCandidate) LayoutInflater
                    .from(activityRef.get())
                    .inflate(ResourceResolver.getIdentifier(activityRef.get(), "layout", "vpon_inread_ad_container"), container,
                            false);
            // The view starts one pixel tall and full width; adjustLayoutHeight gives it its real
            // height once the player reports an aspect ratio.
            v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            v.setBackgroundColor(Color.TRANSPARENT);
            container.addView(v);
            videoListener.noticeViewCreated(v);

            // Scroll changes anywhere in the view tree feed visibility checks that start or pause
            // playback.
            if(scrollListener != null) {
                v.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
            }
        }
    }

    /**
     * Lets a RecyclerView's adapter place the ad row: the adapter receives the request, for the
     * position, and the video listener, to report the created view.
     */
    private void handleRecyclerContainer() throws IllegalStateException {
        Logger.info("PelvarixInReadAd", "handleRecyclerContainer invoked!!");
        parentLayoutMode = 3;


        // A position of -999 is treated as not set, per the message; the call fails before
        // touching the adapter.
        if(adRequest.getAdPosition() == -999) {
            throw new IllegalStateException("ad position has not been set, " +
                    "please contact tech-support");
        }

        if(container != null) {
            RecyclerView recyclerView = (RecyclerView)container;

            // Checked before the casts below, so a wrong adapter type fails with this message
            // instead of a ClassCastException.
            if(! (recyclerView.getAdapter() instanceof AbsRecyclerAdapter)) {
                throw new IllegalStateException("the adapter must inherit from AbsRecyclerAdapter, " +
                        "please contact tech-support");
            }

            ((AbsRecyclerAdapter)recyclerView.getAdapter()).setAdPosition(adRequest);
            ((AbsRecyclerAdapter)recyclerView.getAdapter()).setViewCreatedListener(videoListener);
            if(scrollListener != null) {
                recyclerView.addOnScrollListener(scrollListener);
            }
        }
    }

    /**
     * Wraps the request in an adapter wrapper and installs it as the ListView's adapter; the
     * wrapper reports the created ad view to the video listener.
     */
    private void handleListContainer() {
        Logger.info("PelvarixInReadAd", "handleListContainer invoked!!");
        parentLayoutMode = 2;

        // Same -999 check as the recycler path, so an unset position throws before the list's
        // adapter is replaced.
        if(adRequest.getAdPosition() == -999) {
            throw new IllegalStateException("ad position has not been set, " +
                    "please contact tech-support");
        }

        if(container != null) {
            InReadAdapterWrapper wrap = new InReadAdapterWrapper(adRequest);
            wrap.setAdapterViewListener(videoListener);
            ListView listView = (ListView)container;
            listView.setAdapter(wrap);

            // ListView keeps a single scroll listener, so this replaces any listener the host had
            // set.
            if(scrollListener != null) {
                listView.setOnScrollListener(scrollListener);
            }
        }
    }

    /**
     * <p>Handles the ad server response and follows VAST wrappers.</p>
     *
     */
    abstract class ResponseBodyCallback implements Callback<ResponseBody> {
        /**
         * Filled by onResponse just before checkErrorCode runs; the subclasses parse from it
         * there.
         */
        protected ResponseBody responseBody = null;

        /**
         * Names the callback for the next wrapper hop; the first-reply callback and the wrapper
         * callback both return the wrapper callback.
         */
        protected abstract Callback<ResponseBody> getNextCallback();
        /**
         * Parses responseBody into vastResponse and returns null to go on, or an error code that
         * onResponse reports unchanged.
         */
        protected abstract PelvarixAdRequest.PelvarixErrorCode checkErrorCode();

        /**
         * Final, so every reply takes the same branches: the subclass only parses, and this method
         * decides whether to follow a wrapper, fail, or play.
         */
        public final void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
            // 200 with a body is the ad, 204 no fill; any other answer is a failed request.
            if (response.code() == HttpURLConnection.HTTP_OK && response.body() != null) {
                responseBody = response.body();

                // vastResponse is updated by this parse, so every test below reads this reply's
                // data.
                PelvarixAdRequest.PelvarixErrorCode errorCode = this.checkErrorCode();

                if(errorCode == null) {
                    // The hasFired test keeps a chain that points back to a fetched URL from
                    // looping; such a reply falls to the later branches instead.
                    if(vastResponse.getAdTagUri()!=null && !vastResponse.hasFired(vastResponse.getAdTagUri())
                            && vastResponse.getFiredCount() < 5) {
                        Logger.info("PelvarixInReadAd", "vast.wrap : " + vastResponse.getAdTagUri());

                        // request again with the wrapper URL
                        vastResponse.addFiredUrl(vastResponse.getAdTagUri());

                        // A fresh RestUtil per hop; unlike the first request, no ad request is
                        // attached to it.
                        RestUtil restUtil = new RestUtil();

                        try {
                            // The follow-up response is handled by wrapperCallback, which keeps
                            // chaining to itself, so every hop after the first is parsed as VAST
                            // rather than as the SSP's JSON.
                            restUtil.enqueueRequest(activityRef.get(), vastResponse.getAdTagUri(), getNextCallback());
                        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
                            Logger.info("PelvarixInReadAd", e.getLocalizedMessage(), e);
                            // When the HTTPS setup fails, no hop is sent and the load ends with
                            // INTERNAL_ERROR.
                            notifyFailedToReceiveAd(PelvarixAdRequest.PelvarixErrorCode.INTERNAL_ERROR);
                        }
                    } else if(vastResponse.getFiredCount() >= 5 && !vastResponse.isEnded()) {
                        // A further wrapper after 5 hops hits the limit; an inline ad reached on
                        // the fifth hop is played.
                        notifyFailedToReceiveAd(PelvarixAdRequest.PelvarixErrorCode.NO_FILL);
                        if(statusListener != null) {
                            ((AdErrorListener)statusListener).onError(VastAd.VastErrorCode.WRAPPER_LIMIT_REACHED);
                        }
                    } else if(vastResponse.getFirstMediaFile() != null && vastResponse.getFirstMediaFile().getUrl() != null) {
                        // VPAID media is refused: the host gets NO_FILL and the status listener
                        // gets the VPAID error.
                        if(vastResponse.getFirstMediaFile().isVpaid()) {
                            notifyFailedToReceiveAd(PelvarixAdRequest.PelvarixErrorCode.NO_FILL);
                            if(statusListener != null) {
                                ((AdErrorListener)statusListener).onError(VastAd.VastErrorCode.GENERAL_VPAID_ERROR);
                            }
                        } else {
                            Logger.debug("PelvarixInReadAd", "vast.media : " + vastResponse.getFirstMediaFile().getUrl());
                            // Only a non-VPAID file with a URL reaches the player.
                            setupMediaPlayer(vastResponse);
                        }
                    } else {
                        // Neither a wrapper to follow nor a playable media file: no fill, reported
                        // to the status listener as a missing media file.
                        notifyFailedToReceiveAd(PelvarixAdRequest.PelvarixErrorCode.NO_FILL);

                        if(statusListener != null) {
                            ((AdErrorListener)statusListener).onError(VastAd.VastErrorCode.MEDIA_FILE_NOT_FOUND);
                        }
                    }


                } else {
                    // 當 error-code 不為 null 的時候，一律向上層反映
                    notifyFailedToReceiveAd(errorCode);
                }
            } else if(response.code() == 204) {
                //no fill
                notifyFailedToReceiveAd(PelvarixAdRequest.PelvarixErrorCode.NO_FILL);
            } else {
                // Any other status, and also a 200 whose body is null, lands here as
                // NETWORK_ERROR.
                notifyFailedToReceiveAd(PelvarixAdRequest.PelvarixErrorCode.NETWORK_ERROR);
            }
        }

        /**
         * Called when no HTTP response arrives at all, such as a refused connection or a timeout.
         */
        public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
            Logger.error("PelvarixInReadAd", "onFailure invoked!!");
            Logger.error("PelvarixInReadAd", "call ? " + t.getMessage());
            notifyFailedToReceiveAd(PelvarixAdRequest.PelvarixErrorCode.NETWORK_ERROR);
        }
    }

    /**
     * Callback for every wrapper hop; it returns itself as the next callback so a chain of any
     * length stays on the VAST check.
     */
    Callback<ResponseBody> wrapperCallback = new ResponseBodyCallback() {
        // Returning itself keeps every later hop on VAST parsing, however long the chain.
        protected Callback<ResponseBody> getNextCallback() {
            return PelvarixInReadAd.this.wrapperCallback;
        }

        @Override
        public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable throwable) {
            // The base class reports NETWORK_ERROR first; a timeout then adds the wrapper-timeout
            // event.
            super.onFailure(call, throwable);
            if ((throwable instanceof SocketTimeoutException)) {
                if (statusListener != null) {
                    ((AdErrorListener)statusListener).onError(VastAd.VastErrorCode.WRAPPER_TIMEOUT);
                }
            }
        }

        @Override
        protected PelvarixAdRequest.PelvarixErrorCode checkErrorCode() {
            if (this.responseBody != null) {
                // Wrapper replies are raw VAST XML, parsed straight from the body stream.
                InputStream inputStream = this.responseBody.byteStream();
                VastParser vastParser = new VastParser(inputStream);
                try {
                    vastResponse = vastParser.parse(vastResponse);
                    Logger.debug("PelvarixInReadAd", "wrapper tried counts : " + vastResponse.getFiredCount());
                } catch (XmlPullParserException e) {
                    if (statusListener != null) {
                        ((AdErrorListener)statusListener).onError(VastAd.VastErrorCode.GENERAL_WRAPPER_ERROR);
                    }
                    return PelvarixAdRequest.PelvarixErrorCode.NO_FILL;
                } catch (IOException e) {
                    if (statusListener != null) {
                        ((AdErrorListener)statusListener).onError(VastAd.VastErrorCode.GENERAL_WRAPPER_ERROR);
                    }
                    return PelvarixAdRequest.PelvarixErrorCode.NO_FILL;
                }
            }
            // A reply counts as usable when it names a wrapper URL not yet fetched or has reached
            // an inline end; the hop limit is checked later in onResponse.
            boolean isWrapper = (vastResponse.getAdTagUri() != null) && (!vastResponse.hasFired(vastResponse.getAdTagUri()));
            Logger.info("PelvarixInReadAd", "isWrapper ? " + isWrapper);
            Logger.info("PelvarixInReadAd", "vast is inLine within ? " + vastResponse.isEnded());
            if ((isWrapper) || (vastResponse.isEnded())) {
                return null;
            } else {
                if (statusListener != null) {
                    ((AdErrorListener)statusListener).onError(VastAd.VastErrorCode.NO_AD_RESPONSE_AFTER_WRAPPERS);
                }
                return PelvarixAdRequest.PelvarixErrorCode.NO_FILL;
            }
        }
    };

    /**
     * Callback for the first ad server reply, read as SSP JSON; any wrapper it finds is passed on
     * to wrapperCallback.
     */
    private Callback<ResponseBody> adResponseCallback = new ResponseBodyCallback() {
        @Override
        protected Callback<ResponseBody> getNextCallback() {
            // The first reply is JSON, but the URL it points to returns VAST, so later hops go to
            // wrapperCallback.
            return wrapperCallback;
        }

        @Override
        protected PelvarixAdRequest.PelvarixErrorCode checkErrorCode() {
            if (this.responseBody != null) {
                try {
                    // string() reads the whole body, so the body cannot be read again after this.
                    String responseStr = this.responseBody.string();
                    Logger.debug("PelvarixInReadAd", "responseStr : " + responseStr);
                    JSONObject json = new JSONObject(responseStr);
                    // getString throws when a key is missing, so a reply without status or
                    // errorMessage, even with status ok, becomes INTERNAL_ERROR.
                    String status = json.getString("status");
                    String errorMessage = json.getString("errorMessage");
                    // An ok reply with an empty ads array still returns null, and onResponse then
                    // decides on whatever vastResponse already holds.
                    if ("ok".equals(status)) {
                        JSONArray ads = json.getJSONArray("ads");
                        if (ads.length() > 0) {
                            // Only the first ad's content is parsed; further entries are ignored.
                            VastParser vastParser = new VastParser(ads.getJSONObject(0).getString("content"));
                            vastResponse = vastParser.parse(vastResponse);
                        }
                        return null;
                    }
                    // The message is only logged; a JSON null comes back from getString as the
                    // text "null", hence that test.
                    if (errorMessage != null && !errorMessage.isEmpty() && !"null".equals(errorMessage)) {
                        Logger.debug("PelvarixInReadAd", "errorMessage : " + errorMessage);
                    }
                    // no_bid maps to NO_FILL; any other non-ok status maps to INTERNAL_ERROR.
                    if ("no_bid".equals(status)) {
                        return PelvarixAdRequest.PelvarixErrorCode.NO_FILL;
                    }
                    return PelvarixAdRequest.PelvarixErrorCode.INTERNAL_ERROR;
                } catch (IOException e) {
                    Logger.error("PelvarixInReadAd", e.getMessage(), e);
                    return PelvarixAdRequest.PelvarixErrorCode.INTERNAL_ERROR;
                } catch (JSONException e) {
                    Logger.error("PelvarixInReadAd", e.getMessage(), e);
                    return PelvarixAdRequest.PelvarixErrorCode.INTERNAL_ERROR;
                } catch (XmlPullParserException e) {
                    Logger.error("PelvarixInReadAd", e.getMessage(), e);
                    return PelvarixAdRequest.PelvarixErrorCode.INTERNAL_ERROR;
                }
            }
            // With no body there is nothing to parse, so the existing vastResponse is judged as it
            // stands.
            return null;
        }
    };

    /**
     * Logs every failure but forwards it only while a host listener is set, so failures after
     * destroy are silent.
     */
    private void notifyFailedToReceiveAd(PelvarixAdRequest.PelvarixErrorCode errorCode) {
        Logger.info("PelvarixInReadAd", ">>>>> " + errorCode);
        if(adListener != null) {
            adListener.onPelvarixFailedToReceiveAd(this, errorCode);
        }
    }

    @Override
    public void loadAd(PelvarixAdRequest adRequest) {

        // Built before either path so the restore path also gets a scroll listener.
        scrollListener = (new InReadAdHandlers()).new ScrollVisibilityNotifier(videoListener, adRequest);

        // When the out-stream activity key is present, its value is the transaction id of a live
        // session; that session's VAST data is reused and no request is made.
        if(AdSessionStore.getInstance().hasValue("_vpon_out_stream_activity_activated")) {
            transactionId = (String)AdSessionStore.getInstance().get("_vpon_out_stream_activity_activated");

            Logger.debug("PelvarixInReadAd", "loadAd.2.current txId is : " + transactionId);

            vastResponse = (VastAd)((AdSessionStore.ValueMap)AdSessionStore.getInstance().get(transactionId)).get("_vpon_in_read_vast-");
            this.adRequest = adRequest;
            this.ready = true;
            // setupMediaPlayer sees the same key and takes its restore branch, reusing the stored
            // player instead of creating one.
            setupMediaPlayer(this.vastResponse);

            return;
        }

        Logger.info("PelvarixInReadAd", "loadAd invoked!!");
        Logger.debug("PelvarixInReadAd", "loadAd.txId : " + transactionId);

        // Each fresh load gets a new id, so session data from an earlier load is not reused
        // through this object.
        transactionId = UUID.randomUUID().toString();

        Logger.debug("PelvarixInReadAd", "loadAd.1.current txId is : " + transactionId);



        // An ad without its own id takes the transaction id.
        if(vastResponse != null && vastResponse.getAdId() == null) {
            vastResponse.setAdId(transactionId);
        }

        // The status handler is built before the request so parse and playback errors in the
        // callbacks can be reported through it.
        statusListener = (new InReadAdHandlers()).new OutStreamStatusHandler(activityRef.get(), vastResponse);

        this.adRequest = adRequest;

        // Both a live activity and a non-empty placement id are needed; otherwise the load fails
        // at once with INVALID_REQUEST.
        if(activityRef != null && activityRef.get() != null && placementId != null && !placementId.isEmpty()) {

            if(!NetworkInfo2.hasRequiredPermissions(activityRef.get())) {
                notifyFailedToReceiveAd(PelvarixAdRequest.PelvarixErrorCode.INVALID_REQUEST);
            } else {
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            DeviceInfo.getInstance().getAdvertisingId(activityRef.get());
                        } catch(Exception e) {
                            Logger.info("PelvarixInReadAd", e.getMessage(), e);
                        }
                    }
                })).start();

                RestUtil restUtil = new RestUtil();
                // The ad request is attached to the first request only; wrapper hops send a bare
                // URL.
                restUtil.setAdRequest(adRequest);

                try {
                    restUtil.enqueueRequest(activityRef.get(), "https://api-ssp.adnetwork.example/mob", placementId, adResponseCallback);
                } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
                    Logger.info("PelvarixInReadAd", e.getMessage(), e);
                    notifyFailedToReceiveAd(PelvarixAdRequest.PelvarixErrorCode.INTERNAL_ERROR);
                }
            }
        } else {
            Logger.warn("PelvarixInReadAd", "loadAd fail due to mActivity is null...");
            notifyFailedToReceiveAd(PelvarixAdRequest.PelvarixErrorCode.INVALID_REQUEST);
        }
    }

    VideoEventListener statusListener = null;

    /**
     * Creates and prepares a player for a fresh load, or reuses the session's prepared player on
     * restore, and then inserts the ad view into the container in both cases.
     */
    private void setupMediaPlayer(VastAd vastResponse) {

        if(!AdSessionStore.getInstance().hasValue("_vpon_out_stream_activity_activated")) {

            // Hands the VAST duration, truncated to an int, to the status handler.
            if(statusListener != null) {
                ((InReadAdHandlers.OutStreamStatusHandler)statusListener).setDuration((int)vastResponse.parseDuration(vastResponse.getDuration()));
            }

            VponMediaPlayer mediaPlayer = new VponMediaPlayer();

            // The session map is what every playback method finds the player through, so it is
            // stored before preparation can finish.
            AdSessionStore.ValueMap vmMap = AdSessionStore.getInstance().new ValueMap();
            vmMap.put("_vpon_in_read_media_player", mediaPlayer);
            vmMap.put("_vpon_in_read_vast-", vastResponse);
            vmMap.put("_vpon_in_read_ad_request", adRequest);

            // The listener and this ad are stored only when a listener is set.
            if(adListener != null) {
                vmMap.put("_vpon_pelvarix_ad_listener", adListener);
                vmMap.put("_pelvarix_ad_", this);
            }

            AdSessionStore.getInstance().put(transactionId, vmMap);

            try {
                mediaPlayer.setDataSource(vastResponse.getFirstMediaFile().getUrl());
                // Preparation is asynchronous; onPrepared later sizes the view, reports receipt
                // and checks visibility.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(videoListener);
                mediaPlayer.setOnErrorListener(videoListener);
                mediaPlayer.setOnBufferingUpdateListener(videoListener);
            } catch (IOException e) {
                Logger.debug("PelvarixInReadAd", e.getMessage(), e);
                if(statusListener != null) {
                    ((AdErrorListener)statusListener).onError(VastAd.VastErrorCode.GENERAL_LINEAR_ERROR);
                }
                notifyFailedToReceiveAd(PelvarixAdRequest.PelvarixErrorCode.INTERNAL_ERROR);
                return;
            }
        } else {
            VponMediaPlayer mediaPlayer = AdSessionStore.getInstance().getInReadMediaPlayer(transactionId);
            // The stored player is already prepared, so onPrepared is called directly to size and
            // check the view; its received flag keeps the host from being told twice.
            this.videoListener.onPrepared(mediaPlayer);

            AdSessionStore.ValueMap vmMap = (AdSessionStore.ValueMap)AdSessionStore.getInstance().get(transactionId);
            // On restore, the status listener stored with the session replaces the one kept here.
            if(vmMap.hasValue("_vpon_out_stream_status_listener")) {
                statusListener = (VideoEventListener) vmMap.get("_vpon_out_stream_status_listener");
            }

        }

        // ListView is checked before RecyclerView; any other container, including null, goes to
        // the general path, which adds nothing when it is null.
        this.container = adRequest.getContainer();
        if(container instanceof ListView) {
            handleListContainer();
        } else if (container instanceof RecyclerView) {
            handleRecyclerContainer();
        } else {
            handleGeneralContainer();
        }


    }

    /**
     * <p>--- implements MediaPlayer listeners</p>
     *
     */
    class VideoMediaListener implements
            MediaPlayer.OnBufferingUpdateListener,
            MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener,
            MediaPlayer.OnPreparedListener,
            TextureView.SurfaceTextureListener,
            PelvarixInReadAd.AdapterViewListener,
            VideoEventListener.VisibilityListener {

        /**
         * One handler serves every tappable subview; it dispatches on the view's tag.
         */
        private ClickHandler clickHandler = new ClickHandler();
        /**
         * Wraps the TextureView's SurfaceTexture; it is released and recreated as texture events
         * arrive.
         */
        private Surface surface = null;
        /**
         * Set by noticeViewCreated; every UI update is skipped while it is null.
         */
        private ViewCandidate viewCandidate = null;

        /**
         * Height-to-width ratio from the player; adjustLayoutHeight multiplies the view width by
         * it.
         */
        private double aspectRatio = 1.0;
        /**
         * Video length in milliseconds, read from the player when it is prepared or resumed.
         */
        private int duration = 0;

        /**
         * Reattaches the surface and restores the player state after the host resumes.
         */
        void resumeVideo() {
            Logger.info("PelvarixInReadAd.VideoMediaListener", "resume invoked!!");
            Logger.debug("PelvarixInReadAd.VideoMediaListener", "current txId : " + transactionId);

            if(!AdSessionStore.getInstance().hasValue("_vpon_out_stream_activity_activated")) {
                VponMediaPlayer mediaPlayer = AdSessionStore.getInstance().getInReadMediaPlayer(transactionId);

                if(mediaPlayer != null) {

                    int currentPosition = mediaPlayer.getCurrentPosition();
                    Logger.debug("PelvarixInReadAd.VideoMediaListener", "currentPosition : " + currentPosition);
                    duration = mediaPlayer.getDuration();
                    Logger.debug("PelvarixInReadAd.VideoMediaListener", "mediaPlayerDuration : " + duration);
                    Logger.debug("PelvarixInReadAd.VideoMediaListener", "mediaPlayer.isPlaying : " + mediaPlayer.isPlaying());
                    Logger.debug("PelvarixInReadAd.VideoMediaListener", "surface is null ? " + (surface == null));

                    // Without a valid surface the video cannot be shown yet; the surface's arrival
                    // checks visibility and starts it then.
                    if(surface == null || !surface.isValid()) {
                        Logger.warn("PelvarixInReadAd.VideoMediaListener", "Surface is no longer available...");
                        return;
                    }

                    mediaPlayer.setSurface(surface);
                    Logger.debug("PelvarixInReadAd.VideoMediaListener", "surface is valid ? " + surface.isValid());

                    // Position 0 (not started) is left for visibility to start; a finished video
                    // is parked on its last frame with the completed layout; at any other position
                    // the ad's visibility decides, as on a scroll.
                    if(currentPosition == 0 || currentPosition == duration) {
                        // Example: position 0 with a duration of 15000 fails this test, so an
                        // unstarted video is left alone; position 15000 passes, is parked there,
                        // and shows the completed state.
                        if(currentPosition >= duration) {
                            mediaPlayer.seekTo(duration);
                            handleCompleteUI();
                        }
                    } else {
                        onVisibilityChange(getVisibleRatio());
                    }

                    // The audio icon is synced from the player's mute state, only while the
                    // activity is alive.
                    if(activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()){
                        if(viewCandidate != null) {
                            if (mediaPlayer.isMuted()) {
                                viewCandidate.setAudioSwitcherMuted(true);
                            } else {
                                viewCandidate.setAudioSwitcherMuted(false);
                            }
                        }
                    }

                    // Completion and error listeners are registered again on each resume.
                    mediaPlayer.setOnCompletionListener(this);
                    mediaPlayer.setOnErrorListener(this);

                    // The video tap is wired again only while the video is not complete.
                    if(viewCandidate != null && viewCandidate.getTextureView() != null && !mediaPlayer.isCompleted()) {
                        viewCandidate.getTextureView().setOnClickListener(clickHandler);
                    }
                }
            } else {
                Logger.warn("PelvarixInReadAd.VideoMediaListener", "AdActivity is shown, skip resume here!!");
            }
        }

        /**
         * Pauses only a playing player; when the out-stream activity key is present the player is
         * left as it is.
         */
        void pauseVideo() {
            Logger.info("PelvarixInReadAd.VideoMediaListener", "pause invoked!!");

            if(!AdSessionStore.getInstance().hasValue("_vpon_out_stream_activity_activated")) {
                VponMediaPlayer mediaPlayer = AdSessionStore.getInstance().getInReadMediaPlayer(transactionId);
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    }
                }
            } else {
                Logger.warn("PelvarixInReadAd.VideoMediaListener", "AdActivity is shown, skip pause here!!");
            }
        }

        /**
         * Releases this ad's player and session data, releases the surface, and detaches every
         * listener from the ad view and container.
         */
        void destroyResources() {
            Logger.info("PelvarixInReadAd.VideoMediaListener", "destroy invoked!!");

            // This transaction's session data is cleared only when the out-stream activity is not
            // using it.
            if(!AdSessionStore.getInstance().hasValue("_vpon_out_stream_activity_activated")) {
                Logger.warn("PelvarixInReadAd.VideoMediaListener", "AdActivity not activated ..... clean resources");
                if (AdSessionStore.getInstance().hasValue(transactionId)) {
                    AdSessionStore.ValueMap vmMap = (AdSessionStore.ValueMap) AdSessionStore.getInstance().get(transactionId);
                    VponMediaPlayer mediaPlayer = AdSessionStore.getInstance().getInReadMediaPlayer(transactionId);
                    if (mediaPlayer != null) {
                        mediaPlayer.releasePlayer();
                    }
                    vmMap.clear();
                }
                // The removal runs even when no map is stored under the id.
                AdSessionStore.getInstance().remove(transactionId);
            } else {
                Logger.warn("PelvarixInReadAd.VideoMediaListener", "AdActivity activated ..... do skip jobs");
            }

            if(surface != null) {
                surface.release();
            }

            if(viewCandidate != null) {
                if(viewCandidate.getLearnMore() != null) {
                    viewCandidate.getLearnMore().setOnClickListener(null);
                }

                if(viewCandidate.getReplayPanel() != null) {
                    viewCandidate.getReplayPanel().setOnClickListener(null);
                }

                if(viewCandidate.getLearnMorePanel() != null) {
                    viewCandidate.getLearnMorePanel().setOnClickListener(null);
                }

                if(viewCandidate.getAudioSwitcher() != null) {
                    viewCandidate.getAudioSwitcher().setOnClickListener(null);
                }

                if(viewCandidate.getTextureView() != null) {
                    viewCandidate.getTextureView().setSurfaceTextureListener(null);
                    viewCandidate.getTextureView().setOnClickListener(null);
                }

                if(viewCandidate.getViewTreeObserver() != null) {
                    // Removes the scroll listener that the general-container path added to the
                    // view tree.
                    viewCandidate.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
                }
            }

            if(container != null) {
                // A RecyclerView removes only this listener; a ListView's single scroll listener
                // is cleared.
                if(container instanceof RecyclerView){
                    ((RecyclerView)container).removeOnScrollListener(scrollListener);
                }
                if(container instanceof ListView) {
                    ((ListView)container).setOnScrollListener(null);
                }
            }
        }

        /**
         * Switches the ad view to its playing layout, if a view exists.
         */
        private void handleStartUI() {
            Logger.info("PelvarixInReadAd.VideoMediaListener", "handleStartUI invoked!!");
            if(viewCandidate != null) {
                viewCandidate.showPlayingState();
            }
        }

        /**
         * Switches the ad view to its completed layout, if a view exists.
         */
        private void handleCompleteUI() {
            Logger.info("PelvarixInReadAd.VideoMediaListener", "handleCompleteUI invoked!!");
            if(viewCandidate != null) {
                viewCandidate.showCompletedState();
            }
        }

        // triggerStatus 1 restarts from the beginning, 2 continues when the view is on screen
        void startVideo(int triggerStatus) {
            Logger.debug("PelvarixInReadAd.VideoMediaListener", "startVideo(" + triggerStatus + ") invoked!!");

            if(AdSessionStore.getInstance().hasValue("_vpon_out_stream_activity_activated")) {
                Logger.warn("PelvarixInReadAd.VideoMediaListener", "AdActivity is shown, skip start here!!");
                return;
            }

            VponMediaPlayer mediaPlayer = AdSessionStore.getInstance().getInReadMediaPlayer(transactionId);

            Logger.info("PelvarixInReadAd.VideoMediaListener", "surface is null ? " + (surface == null));

            // Needs a valid surface and a prepared player; otherwise nothing happens, and a later
            // surface, prepare or scroll event calls onVisibilityChange again.
            if(surface != null && surface.isValid() && mediaPlayer != null && mediaPlayer.isPrepared()) {

                Logger.info("PelvarixInReadAd.VideoMediaListener", "mediaPlayer.isPlaying : " + mediaPlayer.isPlaying());
                Logger.info("PelvarixInReadAd.VideoMediaListener", "mediaPlayer.getCurrentPosition : " + mediaPlayer.getCurrentPosition());
                Logger.info("PelvarixInReadAd.VideoMediaListener", "isCompleted ? " + mediaPlayer.isCompleted());

                // Trigger 1 does nothing if already playing; otherwise it shows the playing
                // layout, rewinds to 0 and falls through to start.
                if(triggerStatus == 1) {
                    if (mediaPlayer.isPlaying()) {
                        return;
                    }
                    handleStartUI();
                    mediaPlayer.seekTo(0);
                } else if (triggerStatus == 2){
                    if (mediaPlayer.isCompleted()) {
                        handleCompleteUI();
                        return;
                    } else {
                        if (mediaPlayer.isPlaying()) {
                            return;
                        }
                    }
                }

                // Taps on the video are routed to the click handler once playback begins.
                if (viewCandidate.getTextureView() != null) {
                    viewCandidate.getTextureView().setOnClickListener(clickHandler);
                }

                Logger.debug("PelvarixInReadAd.VideoMediaListener", "mediaPlayer.isSurfaceSet(startPlayVideo) ? " + mediaPlayer.isSurfaceAttached());
                // The surface is set only when the player reports none attached.
                if(!mediaPlayer.isSurfaceAttached()) {
                    mediaPlayer.setSurface(surface);
                } else {
                    Logger.debug("PelvarixInReadAd.VideoMediaListener", "skip setSurface");
                }

                // The playing event is sent only while the player reports it has not started, so a
                // resume after a pause does not send it again.
                if(!mediaPlayer.isStarted() && statusListener != null) {
                    statusListener.onVideoPlaying();
                }

                mediaPlayer.start();
            } else {
                Logger.info("PelvarixInReadAd.VideoMediaListener", "not all ready then");
            }
        }

        /**
         * Runs when less than half the view is visible.
         */
        void pausePlayVideo() {
            Logger.info("PelvarixInReadAd.VideoMediaListener", "pausePlayVideo invoked!!");
            if(AdSessionStore.getInstance().hasValue("_vpon_out_stream_activity_activated")) {
                Logger.warn("PelvarixInReadAd.VideoMediaListener", "AdActivity is shown, skip pausePlayVideo here!!");
                return;
            }
            VponMediaPlayer mediaPlayer = AdSessionStore.getInstance().getInReadMediaPlayer(transactionId);
            if(mediaPlayer != null && mediaPlayer.isPrepared()) {
                Logger.debug("PelvarixInReadAd.VideoMediaListener", "pausePlayVideo.mediaPlayer.isPlaying : " + mediaPlayer.isPlaying());
                Logger.debug("PelvarixInReadAd.VideoMediaListener", "pausePlayVideo.mediaPlayer.getCurrentPosition : " + mediaPlayer.getCurrentPosition());

                // Pauses a playing player; a started player that sits idle at position 0 is
                // instead moved to its end with the surface attached, if the surface is valid.
                if(mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                } else if(!mediaPlayer.isPlaying() && mediaPlayer.getCurrentPosition() == 0 && mediaPlayer.isStarted()) {
                    Logger.info("PelvarixInReadAd.VideoMediaListener", "pausePlayVideo.mediaPlayer.isCompleted ? " + mediaPlayer.isCompleted());
                    if(surface != null && surface.isValid()) {
                        mediaPlayer.setSurface(surface);
                        mediaPlayer.seekTo(duration);
                    }
                }
            }
        }

        /**
         * Buffering progress is only logged.
         */
        @Override
        public void onBufferingUpdate(MediaPlayer player, int percent) {
            Logger.debug("PelvarixInReadAd.VideoMediaListener", "onBufferingUpdate(" + percent + ") invoked!!");
        }

        /**
         * Acts only for a prepared player: sends the ended event and shows the completed layout.
         */
        @Override
        public void onCompletion(MediaPlayer mp) {
            Logger.info("PelvarixInReadAd.VideoMediaListener", "onCompletion invoked!!");
            Logger.info("PelvarixInReadAd.VideoMediaListener", "mediaPlayer.currentPosition : " + mp.getCurrentPosition());

            if(((VponMediaPlayer)mp).isPrepared()) {
                if(statusListener != null) {
                    statusListener.onVideoEnded();

                }
                handleCompleteUI();
            }
        }

        /**
         * Reports INTERNAL_ERROR to the host, even if the ad was already received, and passes the
         * error code to the status listener.
         */
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Logger.error("PelvarixInReadAd.VideoMediaListener", "onError(" + what + "/" + extra + ") invoked!!");

            notifyFailedToReceiveAd(PelvarixAdRequest.PelvarixErrorCode.INTERNAL_ERROR);

            if(statusListener != null) {
                statusListener.onVideoError(what);
            }

            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        }

        /**
         * Sets the progress bar's range to the duration and resizes the view to fit the video plus
         * the ad's extra height.
         */
        private void adjustLayoutHeight() {
            if(viewCandidate != null) {
                Logger.info("PelvarixInReadAd.VideoMediaListener", "viewCandidate.width@prepared : " + viewCandidate.getWidth());
                if(viewCandidate.getProgressBar() != null) {
                    // The bar's maximum is in milliseconds, matching the positions that
                    // onSurfaceTextureUpdated sets.
                    viewCandidate.getProgressBar().setMax(duration);
                }

                // Posted so the height is computed after the view has a measured width.
                viewCandidate.post(new Runnable() {
                    @Override
                    public void run() {
                        // Example: width 1080, ratio 0.5625 and an extra 120 pixels give 607.5,
                        // truncated to 607, plus 120 for a height of 727.
                        int newHeight = (int) (viewCandidate.getWidth() * aspectRatio) + viewCandidate.getAdHeightInPixel();
                        Logger.debug("PelvarixInReadAd.VideoMediaListener", "newHeight : " + newHeight);
                        viewCandidate.getLayoutParams().height = newHeight;
                        viewCandidate.setLayoutParams(viewCandidate.getLayoutParams());
                    }
                });
            }
        }

        /**
         * Records the duration and aspect ratio, sizes the view, reports receipt once, and starts
         * or pauses from the current visibility.
         */
        @Override
        public void onPrepared(MediaPlayer mp) {
            Logger.info("PelvarixInReadAd.VideoMediaListener", "onPrepared invoked!!");

            Logger.debug("PelvarixInReadAd.VideoMediaListener", "*** mediaPlayer.getDuration : " + mp.getDuration());
            duration = mp.getDuration();
            Logger.debug("PelvarixInReadAd.VideoMediaListener", "*** mediaPlayer.getCurrentPosition : " + mp.getCurrentPosition());
            Logger.info("PelvarixInReadAd.VideoMediaListener", "isCompleted ? " + ((VponMediaPlayer) mp).isCompleted());

            aspectRatio = ((VponMediaPlayer) mp).getAspectRatio();
            adjustLayoutHeight();

            // While the out-stream activity key is present, the completion and error listeners are
            // not set here.
            if(AdSessionStore.getInstance().hasValue("_vpon_out_stream_activity_activated")) {
                //do nothing
            } else {
                mp.setOnCompletionListener(this);
                mp.setOnErrorListener(this);
            }

            notifyAdReceived();


            Logger.debug("PelvarixInReadAd.VideoMediaListener", "parent_layout_mode : " + parentLayoutMode);

            // Every container checks visibility here: a list's scroll event may have come before
            // the ad could play.
            Logger.debug("PelvarixInReadAd.VideoMediaListener", "check if were visible when mediaplayer is prepared");
            onVisibilityChange(getVisibleRatio());

        }

        /**
         * Tells the host once per session that the ad is ready; a missing session map, such as
         * after destroy, ends the call silently.
         */
        private void notifyAdReceived() {
            AdSessionStore.ValueMap vmMap = (AdSessionStore.ValueMap)AdSessionStore.getInstance().get(transactionId);
            if(vmMap == null) {
                return;
            }

            // Flag kept in the session map so a restored ad does not report onPelvarixReceiveAd
            // twice.
            boolean adNotified = vmMap.hasValue("__pelvarix_ad_received") ? (boolean)vmMap.get("__pelvarix_ad_received") : false;

            if(!adNotified) {
                vmMap.put("__pelvarix_ad_received", true);
                Logger.info("PelvarixInReadAd.VideoMediaListener", ">>>>> RECEIVED_AD");
                if(adListener != null) {
                    adListener.onPelvarixReceiveAd(PelvarixInReadAd.this);
                }
            }
        }

        /**
         * Returns the visible fraction of the ad view's height, from 0.0 when there is no view or
         * it is fully clipped, up to 1.0.
         */
        double getVisibleRatio() {
            if(viewCandidate != null) {
                ViewGroup rootView = (ViewGroup)viewCandidate.getRootView();

                Rect currentVisibleRect = new Rect();
                viewCandidate.getLocalVisibleRect(currentVisibleRect);

                // getChildVisibleRect maps the local rectangle into root coordinates and returns
                // false when none of it is visible.
                if(rootView.getChildVisibleRect(viewCandidate, currentVisibleRect, null)) {
                    Logger.debug("PelvarixInReadAd.VideoMediaListener", "getCurrentGlobalVisibility.viewCandidate.getHeight : " + viewCandidate.getHeight());
                    Logger.debug("PelvarixInReadAd.VideoMediaListener", "getCurrentGlobalVisibility.(bottom-top) : " + (currentVisibleRect.bottom - currentVisibleRect.top));
                    // Example: a 600-pixel view with 300 pixels showing gives 0.5, enough for
                    // onVisibilityChange to start playback.
                    return (currentVisibleRect.bottom-currentVisibleRect.top)/(double)viewCandidate.getHeight();
                }

                return 0.0;
            } else {
                return 0.0;
            }
        }

        // TextureView listener

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Logger.info("PelvarixInReadAd.VideoMediaListener", ">>>>>onSurfaceTextureAvailable(" + width + "/" + height + ") invoked!!");

            // The previous wrapper is released first so each texture has one live Surface.
            if(this.surface != null) {
                this.surface.release();
            }
            this.surface = new Surface(surface);
            VponMediaPlayer mediaPlayer = AdSessionStore.getInstance().getInReadMediaPlayer(transactionId);


            if(mediaPlayer != null && mediaPlayer.isPrepared() && !mediaPlayer.isPlaying()) {
                Logger.debug("PelvarixInReadAd.VideoMediaListener", "mediaPlayer.isSurfaceSet(onSurfaceTextureAvailable) ? " + mediaPlayer.isSurfaceAttached());
                Logger.debug("PelvarixInReadAd.VideoMediaListener", "isActivityActivated ? " + AdSessionStore.getInstance().hasValue("_vpon_out_stream_activity_activated"));
                if(!AdSessionStore.getInstance().hasValue("_vpon_out_stream_activity_activated")) {
                    mediaPlayer.setSurface(this.surface);
                }
            }
            ready = true;

            Logger.debug("PelvarixInReadAd.VideoMediaListener", "check if were visible when surface available");
            // A video prepared before its view appeared starts here once the view is on screen.
            onVisibilityChange(getVisibleRatio());
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            Logger.debug("PelvarixInReadAd.VideoMediaListener", "onSurfaceTextureSizeChanged(" + width + "/" + height + ") invoked!!");
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            Logger.debug("PelvarixInReadAd.VideoMediaListener", ">>>>>onSurfaceTextureDestroyed invoked!!");
            VponMediaPlayer mediaPlayer = AdSessionStore.getInstance().getInReadMediaPlayer(transactionId);
            if(mediaPlayer != null) {
                if(!AdSessionStore.getInstance().hasValue("_vpon_out_stream_activity_activated")) {
                    mediaPlayer.pause();
                    mediaPlayer.setSurface(null);
                } else {
                    Logger.warn("PelvarixInReadAd.VideoMediaListener", "isSurfaceSet(onSurfaceTextureDestroyed) ? " + mediaPlayer.isSurfaceAttached());
                }
            }

            if(this.surface != null) {
                this.surface.release();
                this.surface = null;
            }
            if(surface != null) {
                surface.release();
            }

            // Returning false tells the TextureView not to release the texture itself, since this
            // method already did.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            // A Surface released by onSurfaceTextureDestroyed is rebuilt from the texture that is
            // drawing again.
            if(this.surface == null) {
                // recreate the surface if it has been released
                this.surface = new Surface(surface);
            }

            if(viewCandidate != null) {
                VponMediaPlayer mediaPlayer = AdSessionStore.getInstance().getInReadMediaPlayer(transactionId);

                if(mediaPlayer != null) {

                    int position = mediaPlayer.getCurrentPosition();
                    Logger.debug("PelvarixInReadAd.VideoMediaListener", ">>mediaPlayer.currentPosition : " + position);
                    Logger.debug("PelvarixInReadAd.VideoMediaListener", ">>mediaPlayer.duration : " + duration);
                    Logger.debug("PelvarixInReadAd.VideoMediaListener", ">>mediaPlayer.isPlaying ? " + mediaPlayer.isPlaying());

                    if(viewCandidate.getProgressBar() != null) {
                        viewCandidate.getProgressBar().setProgress(position);
                    }

                    // Show LearnMore after 3 seconds of playback
                    if(viewCandidate.getLearnMore() != null) {
                        // Example: at 3500 ms while playing, the hidden button is shown; a paused
                        // player or 2999 ms leaves it hidden.
                        if(viewCandidate.getLearnMore().getVisibility() != View.VISIBLE && mediaPlayer.isPlaying() && position > 3000) {
                            viewCandidate.getLearnMore().setVisibility(View.VISIBLE);
                        }
                    }

                    // Time updates are sent only while playing and before the end, so none follows
                    // a finished video.
                    if(statusListener != null && mediaPlayer.isPlaying() && mediaPlayer.getCurrentPosition() < duration) {
                        statusListener.onVideoTimeUpdate(mediaPlayer.getCurrentPosition());
                    }
                }
            }
        }

        // video-adapter listener

        @Override
        public void noticeViewCreated(ViewCandidate v) {
            Logger.info("PelvarixInReadAd.VideoMediaListener", "noticeAdapterViewCreated invoked!!");

            viewCandidate = v;

            if(viewCandidate != null) {
                viewCandidate.getLayoutParams().height = 1;
                viewCandidate.setLayoutParams(viewCandidate.getLayoutParams());

                viewCandidate.getTextureView().setSurfaceTextureListener(this);
                viewCandidate.getAudioSwitcher().setOnClickListener(clickHandler);
                viewCandidate.getLearnMore().setOnClickListener(clickHandler);
                viewCandidate.getReplayPanel().setOnClickListener(clickHandler);
                viewCandidate.getLearnMorePanel().setOnClickListener(clickHandler);

                VponMediaPlayer mediaPlayer = AdSessionStore.getInstance().getInReadMediaPlayer(transactionId);
                // An adapter may recreate the view after the player is prepared, when onPrepared
                // will not fire again, so the view is sized here.
                if(mediaPlayer != null && mediaPlayer.isPrepared()) {
                    adjustLayoutHeight();
                }
            } else {
                Logger.warn("PelvarixInReadAd.VideoMediaListener", "viewCandidate is null ");
            }
        }

        // scroll listener

        @Override
        public void onVisibilityChange(double visibleRatio) {
            Logger.info("PelvarixInReadAd.VideoMediaListener", "onVisibilityChange(" + visibleRatio + ") invoked!!");
            if(visibleRatio >= 0.5) {
                startVideo(2);
            } else {
                pausePlayVideo();
            }
        }
    }

    /**
     * Dispatches taps by the view's tag string; untagged views and unknown tags do nothing.
     */
    class ClickHandler implements View.OnClickListener {

        public void onClick(View v) {
            if(v.getTag() != null) {
                String clickType = (String)v.getTag();
                Logger.info("ClickHandler", "tag(" + clickType + ").click invoked!!");

                switch(clickType) {
                    case "vpon_video_content":
                        // A tap on the video counts only while at least half the ad is visible.
                        if(statusListener != null && videoListener.getVisibleRatio() >= 0.5) {
                            statusListener.onVideoClicks();
                        }
                        break;
                    case "audioSwitcher":
                        VponMediaPlayer mediaPlayer = AdSessionStore.getInstance().getInReadMediaPlayer(transactionId);
                        if(mediaPlayer != null) {
                            boolean current = mediaPlayer.isMuted();
                            Logger.debug("ClickHandler", "mediaPlayer.isMuted ? " + current);
                            // The mute state flips even without a status listener, but the icon
                            // and mute events update only when one exists.
                            mediaPlayer.setMuted(!current);

                            // The cast takes the switcher's grandparent as the ad view.
                            ViewCandidate vCandidate = (ViewCandidate)v.getParent().getParent();

                            if(statusListener != null) {
                                if (!current) {
                                    statusListener.onVideoMute();
                                    vCandidate.setAudioSwitcherMuted(true);
                                } else {
                                    vCandidate.setAudioSwitcherMuted(false);
                                    statusListener.onVideoUnMute();
                                }
                            }
                        }
                        break;
                    // Sends the full-screen event, then tells the host a screen is being
                    // presented.
                    case "learnMore":
                        if(statusListener != null) {
                            statusListener.onVideoFullScreen();
                        }
                        if (adListener !=null){
                            adListener.onPelvarixPresentScreen(PelvarixInReadAd.this);
                        }
                        break;
                    // Sends the rewind event, then restarts from 0 through startVideo(1).
                    case "replay":
                        if(statusListener != null) {
                            statusListener.onVideoRewind();
                        }
                        if(videoListener != null) {
                            videoListener.startVideo(1);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Since null is ignored, destroy is the only place that clears the listener.
     */
    @Override
    public void setAdListener(PelvarixAdListener adListener) {
        // A null listener is ignored.
        if(adListener != null) {
            this.adListener = adListener;
        }
    }

    /**
     * This method does nothing.
     *
     * @deprecated
     */
    @Deprecated
    @Override
    public void stopLoading() {

    }
}
