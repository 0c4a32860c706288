/*
 * Scales an ad overlay's child views from a 320 px design width to the width the layout is
 * actually given. After inflation, onFinishInflate reads the default display's metrics and then
 * calls the subclass's initViews, which fills the protected view fields. On each changed layout,
 * onLayout works out a scale against 320 and a ratio against the screen width, reads three text
 * sizes from dimension resources, and calls resizeViews to write the new sizes into every assigned
 * view. It also stores the screen orientation in a static flag that all instances share.
 */
package pelvarix;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Subclasses supply initViews to find their views and store them in the protected fields; a field
 * left null is skipped when sizes are applied.
 */
public abstract class AbsAdOverlayLayout extends RelativeLayout {

    /**
     * Filled in onFinishInflate; its widthPixels is the divisor for widthRatio in onLayout.
     */
    private DisplayMetrics displayMetrics = new DisplayMetrics();

    public AbsAdOverlayLayout(Context context) {
        super(context);
    }

    public AbsAdOverlayLayout(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public AbsAdOverlayLayout(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    /**
     * Called once, at the end of onFinishInflate, after the display metrics are read; it should
     * assign the view fields that resizeViews later sizes.
     */
    protected abstract void initViews();

    @Override
    protected void onFinishInflate() {
        Logger.debug("AbsViewCandidate", "onFinishInflate invoked!!");

        super.onFinishInflate();

        // If the window service is unavailable, displayMetrics keeps its default field values.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if ( wm != null )
            wm.getDefaultDisplay().getMetrics( displayMetrics );

        initViews();
    }
    /**
     * Width from the most recent width change in onLayout, in pixels; at 320 every size getter
     * returns its unscaled design value.
     */
    private int layoutWidth = 320;
    /**
     * layoutWidth / 320; for example, a 480 px layout gives 1.5.
     */
    private double layoutScale = 1.0;
    /**
     * Layout width divided by screen width; 1 means the overlay spans the full screen and text
     * sizes are left as the resources set them.
     */
    private float widthRatio = 1.0f;

    // Views
    protected ImageView adImage = null;
    protected ImageView logoImage = null;
    protected ImageView replayImage = null;
    protected ImageView learnMoreImage = null;

    protected TextureView videoTexture = null;

    protected Button audioSwitchButton = null;
    protected Button moreButton = null;
    protected Button restoreButton = null;
    protected Button restoreCompleteButton = null;

    protected ProgressBar loadingProgress = null;

    protected View overlayBackground = null;
    protected View overlayFrame = null;
    protected View overlayPanel = null;

    protected TextView learnMoreText = null;
    protected TextView replayText = null;

    /**
     * Pixel text sizes computed in onLayout; they are applied only while widthRatio is not 1.
     */
    private float replayTextSize = 1.0f;
    private float learnMoreTextSize = 1.0f;
    private float moreTextSize = 1.0f;

    /** resize 在各 view 中個別定義 width 和 height */
    private void resizeViews() {
        // A tag on replayText turns off all resizing; when replayText is null, the sizes are still
        // applied.
        if ( replayText == null || replayText.getTag() == null )
        {
            if ( adImage != null && adImage.getLayoutParams() != null )
            {
                // The ad image spans the whole layout width, while its height scales from 15.
                adImage.getLayoutParams().width = getAdWidthInPixel();
                adImage.getLayoutParams().height = getAdHeightInPixel();
                // Passing back the same mutated params object makes the view request a new layout
                // with the new size.
                adImage.setLayoutParams( adImage.getLayoutParams() );
            }

            if ( logoImage != null && logoImage.getLayoutParams() != null)
            {
                logoImage.getLayoutParams().width = getLogoWidthInPixel();
                logoImage.getLayoutParams().height = getLogoHeightInPixel();
                logoImage.setLayoutParams( logoImage.getLayoutParams() );
            }

            if ( restoreButton != null && restoreButton.getLayoutParams() != null )
            {
                restoreButton.getLayoutParams().width = getRestoreWidthInPixel();
                restoreButton.getLayoutParams().height = getRestoreHeightInPixel();
                restoreButton.setLayoutParams( restoreButton.getLayoutParams() );
            }

            if ( restoreCompleteButton != null && restoreCompleteButton.getLayoutParams() != null )
            {
                restoreCompleteButton.getLayoutParams().width = getRestoreWidthInPixel();
                restoreCompleteButton.getLayoutParams().height = getRestoreHeightInPixel();
                restoreCompleteButton.setLayoutParams( restoreCompleteButton.getLayoutParams() );
            }

            if ( audioSwitchButton != null && audioSwitchButton.getLayoutParams() != null ) {
                audioSwitchButton.getLayoutParams().width = getAudioSwitchWidthInPixel();
                audioSwitchButton.getLayoutParams().height = getAudioSwitchHeightInPixel();
                audioSwitchButton.setLayoutParams( audioSwitchButton.getLayoutParams() );
            }

            if ( moreButton != null && moreButton.getLayoutParams() != null )
            {
                moreButton.getLayoutParams().width = getMoreWidthInPixel();
                moreButton.getLayoutParams().height = getMoreHeightInPixel();
                moreButton.setLayoutParams( moreButton.getLayoutParams());

                // Here replayText's tag is already known to be null, so this only adds the
                // requirement that replayText exists; without it, the more button keeps its text
                // size.
                if ( widthRatio != 1 && replayText != null && replayText.getTag() == null )
                    moreButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, moreTextSize);
            }

            if ( replayImage != null && replayImage.getLayoutParams() != null )
            {
                replayImage.getLayoutParams().width = getReplayWidthInPixel();
                replayImage.getLayoutParams().height = getReplayHeightInPixel();
                replayImage.setLayoutParams( replayImage.getLayoutParams() );
            }

            if ( learnMoreImage != null && learnMoreImage.getLayoutParams() != null )
            {
                learnMoreImage.getLayoutParams().width = getLearnMoreWidthInPixel();
                learnMoreImage.getLayoutParams().height = getLearnMoreHeightInPixel();
                learnMoreImage.setLayoutParams( learnMoreImage.getLayoutParams() );
            }

            // Matches onLayout, which computes the text sizes only when the ratio differs from 1.
            if ( widthRatio != 1 )
            {
                if ( replayText != null )
                    replayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, replayTextSize);

                if ( learnMoreText != null )
                    learnMoreText.setTextSize(TypedValue.COMPLEX_UNIT_PX, learnMoreTextSize);
            }
        }
    }

    // Sizes are given for a 320 px wide layout and scaled to the actual width
    protected int getLearnMoreWidthInPixel() {
        // Example: at a 480 px layout the scale is 1.5, so 40 becomes 60; at exactly 320 the
        // constant is returned with no rounding.
        return (layoutWidth != 320 ) ? (int)Math.round(40 * layoutScale) : 40;
    }
    protected int getLearnMoreHeightInPixel() {
        return (layoutWidth != 320 ) ? (int)Math.round(40 * layoutScale) : 40;
    }
    protected int getReplayWidthInPixel() {
        return (layoutWidth != 320 ) ? (int)Math.round(40 * layoutScale) : 40;
    }
    protected int getReplayHeightInPixel() {
        return ( layoutWidth != 320 ) ? (int)Math.round(40 * layoutScale) : 40;
    }
    protected int getLogoHeightInPixel() {
        return ( layoutWidth != 320 ) ? (int)Math.round(15 * layoutScale) : 15;
    }
    protected int getLogoWidthInPixel() {
        // Math.round can go up: 19 at scale 1.5 is 28.5, which becomes 29 px.
        return ( layoutWidth != 320 ) ? (int)Math.round(19 * layoutScale) : 19;
    }
    protected int getMoreWidthInPixel() {
        return ( layoutWidth != 320 ) ? (int)Math.round(85 * layoutScale) : 85;
    }
    protected int getMoreHeightInPixel() {
        return ( layoutWidth != 320 ) ? (int)Math.round(20 * layoutScale) : 20;
    }
    protected int getRestoreWidthInPixel() {
        return ( layoutWidth != 320 ) ? (int)Math.round(20 * layoutScale) : 20;
    }
    protected int getRestoreHeightInPixel() {
        return ( layoutWidth != 320 ) ? (int)Math.round(20 * layoutScale) : 20;
    }
    protected int getAudioSwitchWidthInPixel() {
        return ( layoutWidth != 320 ) ? (int)Math.round(20 * layoutScale) : 20;
    }
    protected int getAudioSwitchHeightInPixel() {
        return ( layoutWidth != 320 ) ? (int)Math.round(20 * layoutScale) : 20;
    }
    /**
     * Unlike the other size getters this one is public; it scales 15 the same way.
     */
    public int getAdHeightInPixel() {
        return (layoutWidth != 320) ? (int)Math.round(15 * layoutScale) : 15;
    }
    protected int getAdWidthInPixel() {
        // Both branches yield layoutWidth, so the ad image width follows the layout width exactly.
        return (layoutWidth != 320) ? layoutWidth : 320;
    }

    // Orientation
    protected static boolean isPortrait = true;

    /**
     * Rotations 0 and 180 count as portrait and 90 and 270 as landscape; with no window service,
     * or any other value, it returns true and leaves the static flag unchanged.
     */
    private boolean updateOrientation() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if ( wm != null ) {
            switch ( wm.getDefaultDisplay().getRotation() ) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    isPortrait = true;
                    return true;

                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    isPortrait = false;
                    return false;
            }
        }

        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Only the static flag matters here; the returned value is ignored.
        updateOrientation();
        Context context = getContext();

        // Sizes are recomputed only on layouts the framework marks as changed.
        if ( changed ) {
            // A layout that stays at the 320 px design width keeps the design sizes.
            if (320 == ( right - left ) && layoutWidth == 320 )
                return;

            // An unchanged width skips everything, so resources are not read again and views are
            // not resized.
            if ( layoutWidth != ( right - left ) ) {
                layoutWidth = (right - left);
                // Example: a 360 px layout gives 1.125, so a 40 px icon becomes 45 px.
                layoutScale = (double)layoutWidth / 320.0;
                // Example: a 540 px overlay on a 1080 px wide display gives 0.5, which halves each
                // resource text size.
                widthRatio = layoutWidth / (float)displayMetrics.widthPixels;
                // At a ratio of 1 the text sizes keep their earlier values, but resizeViews does
                // not apply them in that case.
                if ( context != null && widthRatio != 1 ) {
                    // getDimension returns the dimension in pixels, so the scaled result is passed
                    // to setTextSize with COMPLEX_UNIT_PX.
                    int id = ResourceResolver.getIdentifier(context, "dimen", "size_complete_replay");
                    replayTextSize = context.getResources().getDimension(id) * widthRatio;
                    id = ResourceResolver.getIdentifier(context, "dimen", "size_complete_learn_more");
                    learnMoreTextSize = context.getResources().getDimension(id) * widthRatio;
                    id = ResourceResolver.getIdentifier(context, "dimen", "size_video_more");
                    moreTextSize = context.getResources().getDimension(id) * widthRatio;
                }

                // Runs only after layoutWidth, layoutScale and the text sizes are all updated,
                // because each getter reads them.
                resizeViews();
            }
        }
    }
}
