package pelvarix;

import org.json.JSONObject;

/**
 * The answer to an action that an ad page asked for through the bridge: its script's success or
 * failure callback receives the JSON.
 */
public interface AdListener {

    /**
     * Receives the JSON that the ad page's success callback is given.
     */
    void onSuccess(JSONObject result);

    /**
     * Receives the JSON that the ad page's failure callback is given.
     */
    void onFailure(JSONObject result);

    /** The controller's word for a failure: the same answer as onFailure. */
    default void error(JSONObject result) {
        onFailure(result);
    }
}
