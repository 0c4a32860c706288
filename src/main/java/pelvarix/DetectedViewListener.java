package pelvarix;

/**
 * Told when a {@link DetectedView} becomes visible or invisible; the argument is the uuid the
 * view was made for.
 */
public interface DetectedViewListener {

    /**
     * Called with the uuid given to the view's constructor.
     */
    void onDetectedViewVisible(Object uuid);

    void onDetectedViewInvisible(Object uuid);
}
