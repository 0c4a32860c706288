package pelvarix;

import android.app.Activity;

/**
 * Supplies the current Activity and looked-up values by key.
 */
public interface ActivityProvider {

    Activity getActivity();

    /**
     * Returns defaultValue when no value is found.
     */
    Object getValue(String key, Object defaultValue);
}
