package pelvarix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.security.SecureRandom;

/**
 * An open device id: made once per installation and kept in the application's preferences. It is
 * the Android ID when that is usable, otherwise 16 random hex digits.
 */
public final class OpenUdid {

    private static final String PREFS_NAME = "openudid_prefs";

    private static final String PREF_KEY = "openudid";

    /** The Android ID many devices of Android 2.2 share; it identifies nothing. */
    private static final String BUGGY_ANDROID_ID = "9774d56d682e549c";

    private static volatile String openUdid;

    private OpenUdid() {
    }

    /** Loads the id from the preferences, or makes and stores it on first use. */
    @SuppressLint("HardwareIds")
    public static synchronized void init(Context context) {
        if (openUdid != null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(PREF_KEY, null);
        if (id == null) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (!StringHelper.isValid(id) || BUGGY_ANDROID_ID.equals(id) || id.length() < 15) {
                byte[] random = new byte[8];
                new SecureRandom().nextBytes(random);
                id = DeviceUtils.bytesToHex(random);
            }
            prefs.edit().putString(PREF_KEY, id).apply();
            Logger.debug("OpenUdid", "new OpenUDID stored");
        }
        openUdid = id;
    }

    public static boolean isReady() {
        return openUdid != null;
    }

    /** The id made by init, or null before it. */
    public static String getOpenUdid() {
        return openUdid;
    }
}
