package pelvarix;

import java.io.Serializable;
import java.util.List;

/**
 * Splash advertising data model.
 */
public class SplashAdData implements Serializable {

    /** {@code String}, Ad image url. */
    private String url = "";

    /** {@code String}, Landing page url. */
    private String clickUrl;

    /** {@code String}, Clickable area. */
    private String clickArea = "0";

    /** {@code Long}, Ad expire time. */
    private Long expireTime = Long.MAX_VALUE;

    /** {@code int}, Splash ad close delay time. */
    private int closeDelay = 3;

    /** {@code boolean}, Is close button showed. */
    private boolean closeable = true;

    /** {@code String}, It's impression tracking url. */
    private String impressionUrl;

    /** {@code String}, It's click tracking url. */
    private String clickTrackingUrl;

    /** {@code List&lt;String&gt;}, Third party impression tracking URLs. */
    private List<String> trackers;

    /** Default constructor. */
    public SplashAdData() {
        super();
    }

    /** Getter for the image url. */
    public String getUrl() {
        // Defaults to an empty string rather than null.
        return url;
    }

    /** Setter for the image url. */
    public void setUrl(String url) {
        this.url = url;
    }

    /** Getter for the landing page url. */
    public String getClickUrl() {
        return clickUrl;
    }

    /** Setter for the landing page url. */
    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    /** Getter for the "clickable area" flag. */
    public String getClickArea() {
        return clickArea;
    }

    /** Setter for the "clickable area" flag. */
    public void setClickArea(String clickArea) {
        this.clickArea = clickArea;
    }

    /** Getter for the ad expiration time. */
    public Long getExpireTime() {
        // Long.MAX_VALUE means the ad never expires.
        return expireTime;
    }

    /** Setter for the ad expiration time; 0 is stored as no expiry. */
    public void setExpireTime(Long expireTime) {
        // Comparing with 0 unboxes the argument, so it must not be null.
        if (expireTime == 0) {
            this.expireTime = Long.MAX_VALUE;
        } else {
            this.expireTime = expireTime;
        }
    }

    /** Getter for the close delay. */
    public int getCloseDelay() {
        return closeDelay;
    }

    /** Setter for the close delay. */
    public void setCloseDelay(int closeDelay) {
        this.closeDelay = closeDelay;
    }

    /** Getter for the close button visibility. */
    public boolean isCloseable() {
        return closeable;
    }

    /** Setter for the close button visibility. */
    public void setCloseable(boolean closeable) {
        this.closeable = closeable;
    }

    /** Getter for the impression tracking url. */
    public String getImpressionUrl() {
        return impressionUrl;
    }

    /** Setter for the impression tracking url. */
    public void setImpressionUrl(String impressionUrl) {
        this.impressionUrl = impressionUrl;
    }

    /** Getter for click tracking url. */
    public String getClickTrackingUrl() {
        return clickTrackingUrl;
    }

    /** Setter for click tracking url. */
    public void setClickTrackingUrl(String clickTrackingUrl) {
        this.clickTrackingUrl = clickTrackingUrl;
    }

    /** Getter for the list of impression tracking urls from third party services. */
    public List<String> getTrackers() {
        return trackers;
    }

    /** Setter for the list of impression tracking urls from third party services. */
    public void setTrackers(List<String> trackers) {
        this.trackers = trackers;
    }

    @Override
    public String toString() {
        // Trackers are left out of this summary.
        return "PelvarixSplashAdData@[u: " + url + ", clk_u: " + clickUrl +
                ", clk_a: " + clickArea + ", ex: " + expireTime +
                ", cd: " + closeDelay + ", ca: " + closeable +
                ", Imp_u: " + impressionUrl + ", Clk_u: " + clickTrackingUrl + "]";
    }
}
