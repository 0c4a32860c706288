package pelvarix;

/**
 * Told of a VAST error; the error URLs of the ad are requested with the code's number.
 */
public interface AdErrorListener {

    /**
     * Takes the code itself; its number is read when the error URLs are requested.
     */
    void onError(VastAd.VastErrorCode code);
}
