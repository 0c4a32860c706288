/*
 * VideoView subclass that adds nothing beyond a constructor taking only a context.
 */
package pelvarix;

import android.content.Context;
import android.widget.VideoView;

/**
 * 封装其VideoView.
 *
 */
public class VponVideoView extends VideoView {


    public VponVideoView(Context context) {
        super(context);
    }

}
