package pelvarix;

import android.app.Activity;
import android.content.Context;

/**
 * Supplies the current Activity and looked-up values by key.
 */
public interface ActivityProvider {

    Activity getActivity();

    /** The context that a bridge plug-in's requests run with. */
    Context getContext();

    /**
     * Returns defaultValue when no value is found.
     */
    Object getValue(String key, Object defaultValue);
}
