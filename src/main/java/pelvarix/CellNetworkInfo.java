package pelvarix;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The active connection and the mobile network (operator, MCC/MNC, radio type) for ad requests.
 */
public final class CellNetworkInfo {

    /** No connected network, or ACCESS_NETWORK_STATE is not granted. */
    private static final int CONNECTION_NONE = -1;
    static final int CONNECTION_WIFI = 0;
    private static final int CONNECTION_MOBILE = 1;
    private static final int CONNECTION_ETHERNET = 2;
    private static final int CONNECTION_OTHER = 3;

    private CellNetworkInfo() {
    }

    /** Kind of the active connection: one of the CONNECTION_* codes. */
    @SuppressLint("MissingPermission")
    public static int getConnectionCode(Context context) {
        // Without the permission the connection is reported as none rather than throwing.
        if (!NetworkInfo2.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            return CONNECTION_NONE;
        }
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return CONNECTION_NONE;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
            return CONNECTION_NONE;
        }
        // Any type other than these three maps to CONNECTION_OTHER.
        switch (activeNetworkInfo.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return CONNECTION_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return CONNECTION_MOBILE;
            case ConnectivityManager.TYPE_ETHERNET:
                return CONNECTION_ETHERNET;
            default:
                return CONNECTION_OTHER;
        }
    }

    /** Name of the active connection: "wifi", "mobile", "ethernet", "other" or "none". */
    public static String getConnectionName(Context context) {
        // Any other code, including CONNECTION_NONE, gives "none".
        switch (getConnectionCode(context)) {
            case CONNECTION_WIFI:
                return "wifi";
            case CONNECTION_MOBILE:
                return "mobile";
            case CONNECTION_ETHERNET:
                return "ethernet";
            case CONNECTION_OTHER:
                return "other";
            default:
                return "none";
        }
    }

    /**
     * The radio technology of the mobile network (TelephonyManager.NETWORK_TYPE_*); 0 (unknown) when
     * there is no telephony or reading it is not permitted.
     */
    @SuppressLint("MissingPermission")
    public static int getRadioNetworkType(Context context) {
        TelephonyManager telephonyManager = getTelephonyManager(context);
        if (telephonyManager == null) {
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
        // getNetworkType can throw SecurityException when the phone-state permission is missing.
        try {
            return telephonyManager.getNetworkType();
        } catch (SecurityException e) {
            Logger.debug("CellNetworkInfo", "getNetworkType is not permitted", e);
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
    }

    /** Mobile country code: the first three digits of the network operator, or null. */
    public static String getNetworkMcc(Context context) {
        String operator = getNetworkOperator(context);
        // getNetworkOperator returns only values of five or more characters, so this stays in
        // range; "310260" gives "310".
        return operator != null ? operator.substring(0, 3) : null;
    }

    /** Mobile network code: the digits after the MCC, or null. */
    public static String getNetworkMnc(Context context) {
        String operator = getNetworkOperator(context);
        // An MNC has two or three digits, so everything after the third is taken: "310260" gives
        // "260", "46692" gives "92".
        return operator != null ? operator.substring(3) : null;
    }

    /** Name of the registered network operator (carrier), or null. */
    public static String getNetworkOperatorName(Context context) {
        TelephonyManager telephonyManager = getTelephonyManager(context);
        if (telephonyManager == null) {
            return null;
        }
        String name = telephonyManager.getNetworkOperatorName();
        // An empty name is reported as null.
        return StringHelper.isEmpty(name) ? null : name;
    }

    /** MCC+MNC of the registered network, only when it has at least the 3 + 2 digits. */
    private static String getNetworkOperator(Context context) {
        TelephonyManager telephonyManager = getTelephonyManager(context);
        if (telephonyManager == null) {
            return null;
        }
        String operator = telephonyManager.getNetworkOperator();
        // Shorter values cannot hold an MCC and an MNC and are treated as unknown.
        if (operator == null || operator.length() < 5) {
            return null;
        }
        return operator;
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        // May be null; every caller checks.
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
