package pelvarix;

/**
 * Told how the click and impression requests that an ad page started through the bridge ended.
 */
public interface AdActionCallback {

    /**
     * Click and impression outcomes are reported separately, as Ok or Failed.
     */
    void notifyClickOk();

    void notifyClickFailed();

    void notifyImpressionOk();

    void notifyImpressionFailed();
}
