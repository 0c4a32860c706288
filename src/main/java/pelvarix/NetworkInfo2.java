package pelvarix;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

/**
 * Permission checks before the SDK touches the network, Wi-Fi or location, and small helpers
 * around requests.
 */
public final class NetworkInfo2 {

    private NetworkInfo2() {
    }

    /** True when the permission is granted to this application. */
    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The permissions an ad request needs: INTERNET and ACCESS_NETWORK_STATE. A missing one is
     * logged by name.
     */
    public static boolean hasRequiredPermissions(Context context) {
        if (context == null) {
            Logger.warn("NetworkInfo2", "context is null, cannot check permissions");
            return false;
        }
        boolean granted = true;
        String[] required = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE};
        for (String permission : required) {
            if (!hasPermission(context, permission)) {
                Logger.error("NetworkInfo2", "permission " + permission + " is required, add it to AndroidManifest.xml");
                granted = false;
            }
        }
        return granted;
    }

    /** Wi-Fi connection info can be read with ACCESS_WIFI_STATE. */
    public static boolean canReadWifiInfo(Context context) {
        return hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE);
    }

    public static boolean hasFineLocationPermission(Context context) {
        return hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean hasCoarseLocationPermission(Context context) {
        return hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Distance in whole metres between the ad's position (latitude, longitude) and the device's.
     */
    public static int getDistance(double adLatitude, double adLongitude, double latitude, double longitude) {
        float[] results = new float[1];
        Location.distanceBetween(adLatitude, adLongitude, latitude, longitude, results);
        return Math.round(results[0]);
    }

    /**
     * Called before a request is sent: connections are not reused across requests (the old
     * keep-alive pool of HttpURLConnection hands back broken sockets).
     */
    public static void prepareConnection() {
        System.setProperty("http.keepAlive", "false");
    }

    /** Traces a public API call ("loadAd invoked") under the caller's tag. */
    public static void recordCall(String tag, String method) {
        Logger.debug(tag, method + " invoked!!");
    }
}
