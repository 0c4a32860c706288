package pelvarix;

import com.pelvarix.ads.PelvarixAdRequest;

public class SdkConstants {

    /**
     * Build tag taken from PelvarixAdRequest.LAST_BUILD_DATE_REVERSE.
     */
    public static final String LAST_BUILD_TAG = PelvarixAdRequest.LAST_BUILD_DATE_REVERSE;

}
