package pelvarix;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.lang.reflect.Method;
import java.security.MessageDigest;

/**
 * The advertising id (through Google Play services' AdvertisingIdClient, when the application
 * ships it) and the application id, kept for requests and tracking macros.
 */
public final class DeviceInfo {

    /**
     * Named by string and reached by reflection, so the SDK runs without Play services on the
     * classpath.
     */
    private static final String ADVERTISING_ID_CLIENT =
            "com.google.android.gms.ads.identifier.AdvertisingIdClient";

    private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private static final DeviceInfo instance = new DeviceInfo();

    /** Last advertising id read by getAdvertisingId(Context); null until then or when unavailable. */
    private volatile String advertisingId;

    /** Package name of the application, taken from the context given to getAdvertisingId. */
    private volatile String appId;

    private DeviceInfo() {
    }

    public static DeviceInfo getInstance() {
        return instance;
    }

    /** True when the application ships Google Play services' AdvertisingIdClient. */
    public boolean isExistGooglePlayServiceClass() {
        try {
            Class.forName(ADVERTISING_ID_CLIENT);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** True when Google Play services is installed and enabled on the device. */
    public boolean isRunningGooglePlayService(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            // Installed but disabled counts as not running.
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Reads the advertising id from Google Play services and keeps it. This blocks on Play
     * services, so it must not run on the main thread. Returns the id, or null when it cannot be
     * had (the last known id is then kept).
     */
    public String getAdvertisingId(Context context) throws Exception {
        // Recorded before any early return, so getAppId works even without Play services.
        appId = context.getPackageName();
        if (!isExistGooglePlayServiceClass()) {
            Logger.debug("DeviceInfo", "AdvertisingIdClient is not available");
            return null;
        }
        Class<?> clientClass = Class.forName(ADVERTISING_ID_CLIENT);
        Method getInfo = clientClass.getMethod("getAdvertisingIdInfo", Context.class);
        // getAdvertisingIdInfo is static, hence the null receiver; it gets the application
        // context.
        Object info = getInfo.invoke(null, context.getApplicationContext());
        if (info == null) {
            return null;
        }
        // A null id leaves the last known one in place.
        String id = (String) info.getClass().getMethod("getId").invoke(info);
        if (id != null) {
            advertisingId = id;
            Logger.verbose("DeviceInfo", "advertising id: " + id);
        }
        return id;
    }

    /** The advertising id last read by getAdvertisingId(Context), or null. */
    public String getAdvertisingId() {
        return advertisingId;
    }

    /** Lowercase hex MD5 of the advertising id, or null when there is none. */
    public String getAdvertisingIdMd5() {
        // Read once into a local so a concurrent update cannot change it between the check and the
        // hash.
        String id = advertisingId;
        if (id == null) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return DeviceUtils.bytesToHex(md.digest(id.getBytes("UTF-8")));
        } catch (Exception e) {
            Logger.warn("DeviceInfo", "md5 of advertising id failed: " + e.getMessage());
            return null;
        }
    }

    /** The application's package name, known once getAdvertisingId(Context) has run. */
    public String getAppId() {
        return appId;
    }
}
