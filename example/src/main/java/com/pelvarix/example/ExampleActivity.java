package com.pelvarix.example;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvarix.ads.PelvarixAd;
import com.pelvarix.ads.PelvarixAdListener;
import com.pelvarix.ads.PelvarixAdRequest;
import com.pelvarix.ads.PelvarixAdSize;
import com.pelvarix.ads.PelvarixAdSplashListener;
import com.pelvarix.ads.PelvarixInReadAd;
import com.pelvarix.ads.PelvarixMediaView;
import com.pelvarix.ads.PelvarixNativeAd;
import com.pelvarix.ads.PelvarixSplashAd;

/**
 * An app's screen using the SDK: a native ad laid out by the app, an in-read video ad in a plain
 * container between two paragraphs, and a splash ad in its own container. Each listener callback
 * is logged under "PelvarixExample" with the ad's fields.
 */
public class ExampleActivity extends Activity {

    static final String TAG = "PelvarixExample";

    // The ids the ad network gives the app
    static final String NATIVE_AD_ID = "example-native";
    static final String IN_READ_PLACEMENT_ID = "example-inread";
    static final String SPLASH_AD_ID = "example-splash";

    private PelvarixNativeAd nativeAd;
    private PelvarixInReadAd inReadAd;
    private PelvarixSplashAd splashAd;

    private LinearLayout nativeAdView;
    private ImageView nativeIcon;
    private TextView nativeTitle;
    private TextView nativeSocial;
    private TextView nativeBody;
    private PelvarixMediaView nativeCover;
    private TextView nativeRating;
    private Button nativeAction;
    private FrameLayout inReadContainer;
    private FrameLayout splashContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Pelvarix SDK example");
        setContentView(buildLayout());

        // buildLayout has already run, so the container and view fields that the requests and
        // listeners use are set before any ad is created or loaded.
        nativeAd = new PelvarixNativeAd(this, NATIVE_AD_ID);
        nativeAd.setAdListener(new PelvarixAdListener() {
            @Override
            public void onPelvarixReceiveAd(PelvarixAd ad) {
                // The fields are read from the nativeAd field, not from the ad passed in. The star
                // rating may be null, and the log then prints "none".
                PelvarixNativeAd.Image cover = nativeAd.getAdCoverImage();
                PelvarixNativeAd.Image icon = nativeAd.getAdIcon();
                PelvarixNativeAd.Rating rating = nativeAd.getAdStarRating();
                Log.i(TAG, "native onPelvarixReceiveAd: title=\"" + nativeAd.getAdTitle() + "\", body=\"" + nativeAd.getAdBody()
                        + "\", callToAction=\"" + nativeAd.getAdCallToAction() + "\", socialContext=\"" + nativeAd.getAdSocialContext()
                        + "\", cover=" + cover.getUrl() + " (" + cover.getWidth() + "x" + cover.getHeight() + ")"
                        + ", icon=" + icon.getUrl() + " (" + icon.getWidth() + "x" + icon.getHeight() + ")"
                        + ", rating=" + (rating == null ? "none" : rating.getValue() + "/" + rating.getScale()));
                // The app's views are filled only once the ad has arrived, because its fields have
                // no values before that.
                showNativeAd();
            }

            @Override
            public void onPelvarixFailedToReceiveAd(PelvarixAd ad, PelvarixAdRequest.PelvarixErrorCode errorCode) {
                Log.i(TAG, "native onPelvarixFailedToReceiveAd: " + errorCode);
            }

            @Override
            public void onPelvarixPresentScreen(PelvarixAd ad) {
                Log.i(TAG, "native onPelvarixPresentScreen");
            }

            @Override
            public void onPelvarixDismissScreen(PelvarixAd ad) {
                Log.i(TAG, "native onPelvarixDismissScreen");
            }

            @Override
            public void onPelvarixLeaveApplication(PelvarixAd ad) {
                Log.i(TAG, "native onPelvarixLeaveApplication");
            }
        });
        nativeAd.loadAd(new PelvarixAdRequest());

        inReadAd = new PelvarixInReadAd(this, IN_READ_PLACEMENT_ID);
        inReadAd.setAdListener(new PelvarixAdListener() {
            @Override
            public void onPelvarixReceiveAd(PelvarixAd ad) {
                // Child 0 is the video view that the SDK placed in the container given with the
                // request.
                Log.i(TAG, "in-read onPelvarixReceiveAd: placement=" + IN_READ_PLACEMENT_ID + ", video view in the container: "
                        + inReadContainer.getChildAt(0).getClass().getSimpleName());
            }

            @Override
            public void onPelvarixFailedToReceiveAd(PelvarixAd ad, PelvarixAdRequest.PelvarixErrorCode errorCode) {
                Log.i(TAG, "in-read onPelvarixFailedToReceiveAd: " + errorCode);
            }

            @Override
            public void onPelvarixPresentScreen(PelvarixAd ad) {
                Log.i(TAG, "in-read onPelvarixPresentScreen");
            }

            @Override
            public void onPelvarixDismissScreen(PelvarixAd ad) {
                Log.i(TAG, "in-read onPelvarixDismissScreen");
            }

            @Override
            public void onPelvarixLeaveApplication(PelvarixAd ad) {
                Log.i(TAG, "in-read onPelvarixLeaveApplication");
            }
        });
        PelvarixAdRequest inReadRequest = new PelvarixAdRequest();
        // The in-read ad has no view of its own. The request carries the container that the SDK
        // fills.
        inReadRequest.setContainer(inReadContainer);
        inReadRequest.addKeyword("travel");
        inReadAd.loadAd(inReadRequest);

        // The splash ad takes its container when it is built, while the in-read ad takes its
        // container with the request.
        splashAd = new PelvarixSplashAd(this, SPLASH_AD_ID, splashContainer);
        splashAd.setAdListener(new PelvarixAdSplashListener() {
            @Override
            public void onPelvarixReceiveAd(PelvarixAd ad) {
                Log.i(TAG, "splash onPelvarixReceiveAd: ready=" + ad.isReady() + ", shown for "
                        + splashAd.getExhibitionSecond() + " s");
            }

            @Override
            public void onPelvarixFailedToReceiveAd(PelvarixAd ad, PelvarixAdRequest.PelvarixErrorCode errorCode) {
                Log.i(TAG, "splash onPelvarixFailedToReceiveAd: " + errorCode);
            }

            @Override
            public void onPelvarixClickAd(PelvarixAd ad) {
                Log.i(TAG, "splash onPelvarixClickAd");
            }

            @Override
            public void onPelvarixLeaveApplication(PelvarixAd ad) {
                Log.i(TAG, "splash onPelvarixLeaveApplication");
            }

            @Override
            public void onPelvarixAllowToDismissAd(PelvarixAd ad) {
                Log.i(TAG, "splash onPelvarixAllowToDismissAd");
                // GONE takes the container's 200 dp out of the page layout, not just out of sight.
                splashContainer.setVisibility(View.GONE);
            }
        });
        splashAd.loadAd(new PelvarixAdRequest());
    }

    private void showNativeAd() {
        nativeTitle.setText(nativeAd.getAdTitle());
        nativeBody.setText(nativeAd.getAdBody());
        nativeSocial.setText(nativeAd.getAdSocialContext());
        nativeAction.setText(nativeAd.getAdCallToAction());
        // With no rating the text is empty. For example, a value of 4.5 on a scale of 5 shows
        // "Rating 4.5 / 5".
        nativeRating.setText(nativeAd.getAdStarRating() == null ? "" : "Rating " + nativeAd.getAdStarRating().getValue()
                + " / " + nativeAd.getAdStarRating().getScale());
        PelvarixNativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), nativeIcon);
        nativeCover.setNativedAd(nativeAd);
        // Registration comes after the views are filled, and it covers the whole ad view: header,
        // body, cover and footer.
        nativeAd.registerViewForInteraction(nativeAdView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The in-read ad resumes after the Activity does and pauses before it, so the ad is active
        // only while the Activity is resumed.
        inReadAd.resume();
    }

    @Override
    protected void onPause() {
        inReadAd.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // All three ads are released before super.onDestroy, while their views and context still
        // exist.
        nativeAd.destroy();
        inReadAd.destroy();
        splashAd.destroy();
        super.onDestroy();
    }

    private int dp(int dp) {
        // The SDK's float result is cut down to whole pixels.
        return (int) PelvarixAdSize.convertDpToPixel(dp, this);
    }

    private TextView text(String s, int sp, int style) {
        TextView view = new TextView(this);
        view.setText(s);
        // The int size is applied as sp, so text scales with the user's font setting.
        view.setTextSize(sp);
        view.setTextColor(Color.DKGRAY);
        view.setTypeface(Typeface.DEFAULT, style);
        return view;
    }

    private LinearLayout buildLayout() {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Color.WHITE);
        page.setPadding(dp(12), dp(12), dp(12), dp(12));
        page.addView(text("Travel notes", 22, Typeface.BOLD));

        // The native ad, laid out by the app
        nativeAdView = new LinearLayout(this);
        nativeAdView.setOrientation(LinearLayout.VERTICAL);
        nativeAdView.setBackgroundColor(Color.rgb(240, 240, 240));
        nativeAdView.setPadding(dp(8), dp(8), dp(8), dp(8));
        LinearLayout header = new LinearLayout(this);
        nativeIcon = new ImageView(this);
        header.addView(nativeIcon, new LinearLayout.LayoutParams(dp(40), dp(40)));
        LinearLayout titles = new LinearLayout(this);
        titles.setOrientation(LinearLayout.VERTICAL);
        titles.setPadding(dp(8), 0, 0, 0);
        nativeTitle = text("", 16, Typeface.BOLD);
        nativeSocial = text("", 12, Typeface.NORMAL);
        titles.addView(nativeTitle);
        titles.addView(nativeSocial);
        header.addView(titles);
        nativeAdView.addView(header);
        nativeBody = text("", 14, Typeface.NORMAL);
        nativeAdView.addView(nativeBody);
        nativeCover = new PelvarixMediaView(this);
        nativeAdView.addView(nativeCover, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(180)));
        LinearLayout footer = new LinearLayout(this);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        nativeRating = text("", 12, Typeface.NORMAL);
        // With width 0 and weight 1, the rating takes whatever width the button leaves, and the
        // button stays at the right.
        footer.addView(nativeRating, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        nativeAction = new Button(this);
        footer.addView(nativeAction);
        nativeAdView.addView(footer);
        page.addView(nativeAdView);

        page.addView(text("The old town is best seen on foot: start early at the harbour and follow the"
                + " river up to the market.", 14, Typeface.NORMAL));

        // The in-read ad's plain container: the SDK puts its video view in it
        inReadContainer = new FrameLayout(this);
        inReadContainer.setBackgroundColor(Color.BLACK);
        // With WRAP_CONTENT the container has no height until the SDK adds its video view.
        page.addView(inReadContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        page.addView(text("In the afternoon, take the ferry across the bay.", 14, Typeface.NORMAL));

        // The splash ad's container
        splashContainer = new FrameLayout(this);
        splashContainer.setBackgroundColor(Color.BLACK);
        // The height is fixed at 200 dp, whatever the splash image's size.
        page.addView(splashContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(200)));
        return page;
    }
}
