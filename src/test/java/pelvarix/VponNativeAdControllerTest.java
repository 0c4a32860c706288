package pelvarix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelvarix.ads.PelvarixAdRequest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules setNativeAdData applies to the data an ad page hands over. */
@RunWith(RobolectricTestRunner.class)
public class VponNativeAdControllerTest {

    /**
     * Events in order: title at 0, cover at 1, icon at 2, then the rating or "received" at 3.
     */
    private final List<String> got = new ArrayList<>();

    private void deliver(String title, int coverW, int coverH, int iconW, int iconH, double ratingScale, double ratingValue) {
        got.clear();
        NativeDataRecorder recorder = new NativeDataRecorder();
        // The recorder is both the ad event and the native data listener, so failures and data
        // land in one list.
        VponNativeAdController controller = new VponNativeAdController(RuntimeEnvironment.getApplication(), recorder, recorder, "uuid");
        controller.setNativeAdData("uuid", title, "body", "Install", "cover", coverW, coverH, "icon", iconW, iconH, "vpsdk.click();",
                ratingScale, ratingValue, "social", null);
    }

    @Test
    public void missingCoverOrIconSizeFallsBackToTheDefaults() {
        // A zero in either dimension replaces the pair with the default: 1200x627 for the cover,
        // 128x128 for the icon.
        deliver("t", 1200, 0, 0, 64, 5, 5);
        assertEquals("cover 1200x627", got.get(1));
        assertEquals("icon 128x128", got.get(2));
        deliver("t", 600, 314, 64, 64, 5, 5);
        assertEquals("cover 600x314", got.get(1));
        assertEquals("icon 64x64", got.get(2));
    }

    @Test
    public void ratingIsDeliveredOnlyWhenItsScaleIsNonZeroAndNotBelowItsValue() {
        // A scale of 5 at value 5 is delivered. A scale of 4.5 below the value of 5, or a scale of
        // 0, is dropped, so "received" follows the icon.
        deliver("t", 1, 1, 1, 1, 5, 5);
        assertEquals("rating 5.0/5.0", got.get(3));
        deliver("t", 1, 1, 1, 1, 4.5, 5);
        assertEquals("received", got.get(3));
        deliver("t", 1, 1, 1, 1, 0, 0);
        assertEquals("received", got.get(3));
    }

    @Test
    public void missingTitleFailsTheAdWithoutData() {
        // A null title fails the ad before any data, including the title, is delivered.
        deliver(null, 1, 1, 1, 1, 5, 5);
        assertEquals("[failed:INTERNAL_ERROR]", got.toString());
    }

    @Test
    public void pageErrorIsReportedOnTheMainThreadWithAnApplicationContext() {
        NativeDataRecorder recorder = new NativeDataRecorder();
        // Error code -2 with a host lookup description maps to INVALID_REQUEST.
        new VponNativeAdController(RuntimeEnvironment.getApplication(), recorder, recorder, "uuid")
                .onWebViewReceivedError(null, -2, "host lookup", "https://m.adnetwork.example/", "uuid");
        // The failure is posted to the main looper, so it shows only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[failed:INVALID_REQUEST]", got.toString());
    }

    private class NativeDataRecorder implements AdEventListener, NativeDataListener {
        public void onReceivedTitle(String title) { got.add("title " + title); }
        public void onReceivedBody(String body) { }
        public void onReceivedActionName(String action) { }
        public void onReceivedCoverImageUrl(String url, int w, int h) { got.add("cover " + w + "x" + h); }
        public void onReceivedIconUrl(String url, int w, int h) { got.add("icon " + w + "x" + h); }
        public void onReceivedRating(double scale, double value) { got.add("rating " + scale + "/" + value); }
        public void onReceivedSocialContext(String socialContext) { }
        public void onVponAdReceived() { got.add("received"); }
        public void onVponAdFailed(PelvarixAdRequest.PelvarixErrorCode code) { got.add("failed:" + code); }
        public void onVponPresent() { }
        public void onVponDismiss() { }
        public void onVponLeaveApplication() { }
        public void onControllerWebViewReady(int w, int h) { }
        public void onPrepareExpandMode() { }
        public void onLeaveExpandMode() { }
    }
}
