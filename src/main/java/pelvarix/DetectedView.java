package pelvarix;

import android.content.Context;
import android.view.View;

/**
 * A 1dp x 1dp view placed inside a registered native ad view. Its window's visibility changes
 * are reported to the listener with the uuid it was made for.
 */
public class DetectedView extends View {

    private String uuid;
    private DetectedViewListener listener;

    public DetectedView(Context context, String uuid, DetectedViewListener listener) {
        super(context);
        this.uuid = uuid;
        this.listener = listener;
    }

    /**
     * Replaces the listener; null stops the reports.
     */
    public void setDetectedViewNotificationListener(DetectedViewListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // The superclass is called first, as View requires.
        super.onWindowVisibilityChanged(visibility);
        if (listener != null) {
            // Any other visibility, INVISIBLE or GONE, counts as invisible.
            if (visibility == View.VISIBLE) {
                listener.onDetectedViewVisible(uuid);
            } else {
                listener.onDetectedViewInvisible(uuid);
            }
        }
    }
}
