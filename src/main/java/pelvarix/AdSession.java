package pelvarix;

/**
 * The video an ad page asks to play in the native player, and the orientation it wants.
 */
public class AdSession {

    private final String videoUrl;
    /**
     * Whether the player must keep one orientation; landscape then says which.
     */
    private final boolean forceOrientation;
    private final boolean landscape;

    public AdSession(String videoUrl, boolean forceOrientation, boolean landscape) {
        this.videoUrl = videoUrl;
        this.forceOrientation = forceOrientation;
        this.landscape = landscape;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public boolean isForceOrientation() {
        return forceOrientation;
    }

    public boolean isLandscape() {
        return landscape;
    }
}
