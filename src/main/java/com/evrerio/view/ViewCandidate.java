/*
 * Looks up the overlay's child views by resource name and switches them between two states.
 * showPlayingState hides the cover and shows the audio button, while showCompletedState reveals
 * the cover and hides the controls. Each state method skips any field that is null, so views
 * missing from the layout are left alone. Getters hand the bound views to outside code such as
 * InReadAdapterWrapper, which inflates this class as its ad row.
 */
package com.evrerio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import pelvarix.AbsAdOverlayLayout;
import pelvarix.ResourceResolver;

public class ViewCandidate extends AbsAdOverlayLayout {


    public ViewCandidate(Context context) {
        super(context);
    }

    /**
     * The two-argument constructor is the one LayoutInflater calls when this view is inflated from
     * XML; each constructor only forwards to the superclass.
     */
    public ViewCandidate(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewCandidate(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Resetting progress to 0 on every call makes the bar start from empty each time the playing
     * state is shown.
     */
    public void showPlayingState() {
        if (overlayBackground != null) {
            overlayBackground.setVisibility(GONE);
        }

        if (audioSwitchButton != null) {
            audioSwitchButton.setVisibility(VISIBLE);
        }

        if (loadingProgress != null) {
            loadingProgress.setProgress(0);
        }
    }

    /**
     * Once the cover is visible the method returns at once, so repeated calls change nothing; if
     * the cover is null it still hides the buttons and clears the texture's click listener.
     */
    public void showCompletedState() {
        if (overlayBackground != null) {
            if (overlayBackground.getVisibility() == VISIBLE) {
                return;
            } else {
                overlayBackground.setVisibility(VISIBLE);
            }

        }

        if (moreButton != null)
            moreButton.setVisibility(GONE);
        if (audioSwitchButton != null)
            audioSwitchButton.setVisibility(INVISIBLE);
        if (videoTexture != null)
            videoTexture.setOnClickListener(null);
    }

    /**
     * InReadAdapterWrapper calls this on its cached view and inflates a new one when the returned
     * texture is not available.
     */
    public TextureView getTextureView() {
        return videoTexture;
    }

    public Button getAudioSwitcher() {
        return audioSwitchButton;
    }

    public Button getLearnMore() {
        return moreButton;
    }

    public Button getRestore() {
        return restoreButton;
    }

    public Button getRestoreComplete() {
        return restoreCompleteButton;
    }

    public ProgressBar getProgressBar() {
        return loadingProgress;
    }

    /**
     * This cover is the view that the two state methods hide and show.
     */
    public View getCompleteCover() {
        return overlayBackground;
    }

    public View getReplayPanel() {
        return overlayFrame;
    }

    public View getLearnMorePanel() {
        return overlayPanel;
    }


    @Override
    public void initViews() {
        // Each id is resolved by name at run time through ResourceResolver; where the layout has
        // no matching view, findViewById returns null and the null checks elsewhere skip that
        // field.
        Context ctx = this.getContext();

        videoTexture = (TextureView) findViewById(ResourceResolver.getIdentifier(ctx, "id",
                "vpon_inread_video_content"));

        moreButton = (Button) findViewById(ResourceResolver.getIdentifier(ctx, "id",
                "btn_more"));
        audioSwitchButton = (Button) findViewById(ResourceResolver.getIdentifier(ctx, "id",
                "btn_audioSwitcher"));
        restoreButton = (Button) findViewById(ResourceResolver.getIdentifier(ctx, "id",
                "btn_restore"));
        restoreCompleteButton = (Button) findViewById(ResourceResolver.getIdentifier(ctx, "id",
                "btn_restore_complete"));
        loadingProgress = (ProgressBar) findViewById(ResourceResolver.getIdentifier(ctx, "id",
                "vpon_inread_progressBar"));
        adImage = (ImageView) findViewById(ResourceResolver.getIdentifier(ctx, "id",
                "vpon_inread_advertise"));
        logoImage = (ImageView) findViewById(ResourceResolver.getIdentifier(ctx, "id",
                "vpon_inread_logo"));
        overlayBackground = findViewById(ResourceResolver.getIdentifier(ctx, "id",
                "vpon_inread_complete_cover"));

        overlayFrame = findViewById(ResourceResolver.getIdentifier(ctx, "id",
                "replay_panel"));
        overlayPanel = findViewById(ResourceResolver.getIdentifier(ctx, "id",
                "learn_more_panel"));

        replayImage = (ImageView) findViewById(ResourceResolver.getIdentifier(ctx, "id",
                "ic_vpon_inread_replay"));
        learnMoreImage = (ImageView) findViewById(ResourceResolver.getIdentifier(ctx, "id",
                "ic_vpon_inread_learnmore"));

        replayText = (TextView) findViewById(ResourceResolver.getIdentifier(ctx, "id",
                "label_vpon_inread_replay"));
        learnMoreText = (TextView) findViewById(ResourceResolver.getIdentifier(ctx, "id",
                "label_vpon_inread_learnmore"));
    }


    /**
     * Passing false sets the drawable named mute and true the one named unmute, each looked up by
     * name among mipmap resources; without an audio button nothing happens.
     */
    public void setAudioSwitcherMuted(boolean mute) {
        if (audioSwitchButton != null) {
            if (!mute) {
                audioSwitchButton.setBackground(getResources().getDrawable(
                        ResourceResolver.getIdentifier(getContext(), "mipmap", "mute")));
            } else {
                audioSwitchButton.setBackground(getResources().getDrawable(
                        ResourceResolver.getIdentifier(getContext(), "mipmap", "unmute")));
            }
        }
    }

}
