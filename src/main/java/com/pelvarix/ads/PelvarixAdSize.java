package com.pelvarix.ads;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The unit conversion of ad sizes.
 */
public class PelvarixAdSize {

    /**
     * Example: 50 dp at density 2.0 gives 100.0 px. The result is not rounded.
     */
    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return dp * metrics.density;
    }
}
