/*
 * Static helpers that report device facts: locale language, SIM readiness, sensor and camera
 * presence, hardware acceleration, screen orientation and display metrics, plus device identifiers
 * such as the IMEI, Android ID and its hashes, a Wi-Fi MAC and the access point BSSID. Each
 * identifier getter checks FeatureFlags.googlePlayServiceEnabled first and returns null without
 * touching any system service when it is set. getWifiMac chains isNetworkConnected, the Wi-Fi IPv4
 * address and getMacAddresses, which may call formatMacAddress to pad fields. The two hash getters
 * and getOpenUdid build on getAndroidId, and most identifier reads catch exceptions and turn them
 * into null.
 */
package pelvarix;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class DeviceUtils {
    /**
     * Reads the default locale at call time, so a later change to the default locale shows up in
     * the next call.
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
    // 手機內的SIM卡狀態
    public static boolean isSimReady(final Context context) {
        // A missing telephony service and any SIM state other than ready, such as absent or
        // locked, both give false.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            return true;
        }
        return false;
    }
    // 手機是否有方向感測器
    public static boolean hasOrientationSensor(final Context context) {
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (manager != null) {
            // True only when at least one sensor of the orientation type is listed; a null or
            // empty list gives false.
            List<Sensor> sensors = manager.getSensorList(Sensor.TYPE_ORIENTATION);
            if (sensors != null && sensors.size() > 0) {
                return true;
            }
        }
        return false;
    }
    // 手機是否有鏡頭
    public static boolean hasCamera(final Context context) {
        PackageManager manager = context.getPackageManager();
        // A null package manager is treated the same as no camera feature.
        if (manager != null) {
            if (manager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                return true;
            }
        }
        return false;
    }
    // 檢測Hardware Accelerated
    @SuppressLint("NewApi")
    public static boolean isHardwareAccelerated(final Context context) {
        // Only an Activity has a window whose decor view can be queried, so any other Context,
        // such as an application context, reports false even if its window is accelerated.
        if (context instanceof Activity) {
            boolean accelerated = (((Activity) context).getWindow().getDecorView().isHardwareAccelerated());
            if (!accelerated) {
                // The warning only suggests how to enable acceleration in onCreate; the method
                // still returns false.
                Logger.warn("VponDevice", "Hardware Accelerated is disabled, " +
                        "Suggest to enable Hardware Accelerated Using " +
                        "Activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED," +
                        "WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) on onCreate of Activity method");
            }
            return accelerated;
        } else {
            Logger.debug("VponDevice", "context cannot cast to Activity, isEnableHardwareAccelerated return false");
            return false;
        }
    }
    // 取得手機Imei
    @SuppressLint("MissingPermission")
    public static String getImei(final Context context) {
        if (FeatureFlags.googlePlayServiceEnabled) {
            return null;
        }
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager == null) {
                return null;
            }
            // Exceptions from the telephony call, such as a SecurityException when phone-state
            // permission is missing, are caught and become null.
            return manager.getDeviceId();
        } catch (Exception e) {
            return null;
        }
    }
    @NonNull
    private static String formatMacAddress(String macAddress) {
        // Zero-pads each one-character field between colons, e.g. "a:1b:3" becomes "0a:1b:03";
        // two-character fields pass through, and an empty input gives an empty string.
        ArrayList<String> macs = new ArrayList<String>();
        int length = macAddress.split(":").length;
        if (length > 0) {
            for (String address : macAddress.split(":")) {
                if(address.length() == 1) {
                    address = "0" + address;
                }
                macs.add(address);
            }
        }
        return TextUtils.join(":", macs);
    }

    /**
     * Walks every network interface, and for each one carrying addr appends two entries: its
     * display name and then its MAC as colon-separated hex. Callers read index 1 for the MAC, so
     * this order must hold. Interfaces with no hardware address add nothing, and any exception
     * ends the scan and returns what was collected, possibly an empty list.
     */
    private static ArrayList<String> getMacAddresses(InetAddress addr) {
        ArrayList<String> macs = new ArrayList<String>();
        try {
            int length;
            List<NetworkInterface> networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : networkInterfaces) {
                List<InetAddress> listAddress = Collections.list(networkInterface.getInetAddresses());
                for (InetAddress address : listAddress) {
                    if (address.equals(addr)) {
                        byte[] macAddress = networkInterface.getHardwareAddress();
                        if (macAddress==null) {
                            continue;
                        }
                        StringBuilder macAddressSb = new StringBuilder();
                        for (byte aMacAddress : macAddress) {
                            // A byte below 10 gets a leading zero, e.g. 0x05 becomes "05"; a byte
                            // from 10 to 15 stays one hex digit here, e.g. 0x0c gives "c", and is
                            // padded later by formatMacAddress.
                            if (((aMacAddress & 0x000000ff) / 10) == 0) {
                                macAddressSb.append("0" + Integer.toHexString(aMacAddress & 0x000000ff) + ":");
                            } else {
                                macAddressSb.append(Integer.toHexString(aMacAddress & 0x000000ff) + ":");
                            }
                        }
                        // Removes the trailing colon left by the loop; an empty hardware address
                        // leaves nothing to remove.
                        if ((length = macAddressSb.length()) > 0) {
                            macAddressSb.deleteCharAt(length - 1);
                        }
                        macs.add(networkInterface.getDisplayName());
                        String mac = macAddressSb.toString();
                        // 長度不是 17 時補齊單一位數的欄位
                        if(mac.length()!=17){
                            // Six two-digit fields and five colons make 17 characters, so any
                            // other length means a field such as "c" still needs padding.
                            mac = formatMacAddress(mac);
                        }
                        macs.add(mac);
                        // Leaves this interface's remaining addresses once matched; the outer loop
                        // still visits the other interfaces.
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
        return macs;
    }
    @SuppressLint("MissingPermission")
    private static boolean isNetworkConnected(Context context, String networkType) {
        // Without ACCESS_NETWORK_STATE the method reports false before asking for any system
        // service.
        if (!NetworkInfo2.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            return false;
        }
        ConnectivityManager connectivityManager;
        WifiManager wifiManager;
        try {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(
                    Context.WIFI_SERVICE);
        } catch (Exception e) {
            return false;
        }
        // Only "wifi" has its own branch; any other type falls to default, which only checks that
        // some active network is connected.
        switch (networkType) {
            case "wifi": {
                if (NetworkInfo2.hasPermission(context,Manifest.permission.ACCESS_WIFI_STATE)) {
                    // With ACCESS_WIFI_STATE granted, the Wi-Fi radio must be enabled and some
                    // active network connected; the active network's type is not compared against
                    // Wi-Fi.
                    if (wifiManager != null && wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
                    } else {
                        return false;
                    }
                } else {
                    // Without ACCESS_WIFI_STATE the Wi-Fi state cannot be read, so this falls back
                    // to the same test as the default branch.
                    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
                }
            }
            default: {
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                return activeNetworkInfo != null && activeNetworkInfo.isConnected();
            }
        }
    }

    @SuppressLint("MissingPermission")
    public static String getWifiMac(Context context) {
        if (FeatureFlags.googlePlayServiceEnabled) {
            return null;
        }
        // The MAC lookup runs only when isNetworkConnected accepts the wifi case; otherwise the
        // method returns null.
        if (isNetworkConnected(context, "wifi")) {
            WifiManager wifiMan = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            try {
                WifiInfo wifiInfo = wifiMan.getConnectionInfo();
                int ipAddr = wifiInfo.getIpAddress();
                if (ByteOrder.nativeOrder().equals(
                        ByteOrder.LITTLE_ENDIAN)) {
                    ipAddr = Integer.reverseBytes(ipAddr);
                }
                // The int's big-endian bytes, first octet first, become an InetAddress that
                // getMacAddresses compares against each interface's addresses.
                byte[] ip = BigInteger.valueOf(ipAddr).toByteArray();
                InetAddress address = InetAddress.getByAddress(ip);
                ArrayList<String> macs = getMacAddresses(address);
                // Index 1 holds the MAC of the first matching interface; with no match the list is
                // empty and the exception is caught, giving null.
                return macs.get(1);
            } catch (Exception e) {
            }
        }
        return null;
    }
    @SuppressLint("MissingPermission")
    public static String getBssid(final Context context) {
        if (FeatureFlags.googlePlayServiceEnabled) {
            return null;
        }
        try {
            WifiManager wifiMan = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            // A returned BSSID may itself be null when there is no connection; exceptions such as
            // a null Wi-Fi manager are caught and end at the warning below.
            return wifiInfo.getBSSID();
        } catch (Exception e) {
        }
        // Reached only after an exception, since a successful try returns directly.
        Logger.warn("VponDevice", "getBSSID failed");
        return null;
    }
    public static String getAndroidIdSha1(final Context context) {
        if (FeatureFlags.googlePlayServiceEnabled) {
            return null;
        }
        try {
            // The ID is hashed only when non-null and accepted by StringHelper.isValid; otherwise
            // the raw value is returned unhashed.
            String androidId = getAndroidId(context);
            if (androidId != null) {
                if (StringHelper.isValid(androidId)) {
                    // 開始 SHA1 處理
                    MessageDigest md = MessageDigest.getInstance("SHA1");
                    md.update(androidId.getBytes());
                    byte[] digest = md.digest();
                    // The 20-byte SHA-1 digest becomes 40 lowercase hex characters.
                    androidId = bytesToHex(digest);
                }
            }
            return androidId;
        }
        catch (Exception e) {
        }
        Logger.warn("VponDevice", "getMacMD5 failed");
        return null;
    }

    public static String getAndroidIdMd5(final Context context) {
        if (FeatureFlags.googlePlayServiceEnabled) {
            return null;
        }
        try {
            String androidId = getAndroidId(context);
            if (androidId != null) {
                if (StringHelper.isValid(androidId)) {
                    // 開始 MD5 處理
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    md.update(androidId.getBytes());
                    byte[] digest = md.digest();
                    // Same flow as the SHA-1 variant; the 16-byte MD5 digest becomes 32 lowercase
                    // hex characters.
                    androidId = bytesToHex(digest);
                }
            }
            return androidId;
        }
        catch (Exception e) {
        }
        Logger.warn("VponDevice", "getMacMD5 failed");
        return null;
    }

    /**
     * Writes two lowercase hex digits per byte, and %02x on a negative byte gives its unsigned
     * form, e.g. {-1, 10} becomes "ff0a"; an empty array gives "".
     */
    static String bytesToHex(byte[] bytes) {
        StringBuffer hex = new StringBuffer();
        for (int index = 0; index < bytes.length; index++) {
            hex.append(String.format("%02x", bytes[index]));
        }
        return hex.toString();
    }
    public static String getSdkVersion(Context context) {
        // The API level as a decimal string, e.g. level 28 gives "28".
        return String.valueOf(Build.VERSION.SDK_INT);
    }
    // ANDROID ID
    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        if (FeatureFlags.googlePlayServiceEnabled) {
            return null;
        }
        String result = "";
        try {
            // A lookup failure returns the empty string, while the feature flag returns null, so
            // callers must handle both.
            result = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            Logger.warn("VponDevice", "getAndroidId failed");
            result = "";
        }
        return result;
    }
    public static String getOpenUdid(Context context) {
        if (FeatureFlags.googlePlayServiceEnabled) {
            return null;
        }
        try {
            // Initialisation runs on every call; if OpenUdid is not ready or throws, the Android
            // ID is returned instead.
            OpenUdid.init(context);
            if (OpenUdid.isReady()) {
                return OpenUdid.getOpenUdid();
            }
        } catch (Exception e) {
            Logger.warn("VponDevice", "getOpenUdid failed");
        }
        return getAndroidId(context);
    }
    public static int getOrientation(final Context context) {
        int currentOrientation = context.getResources().getConfiguration().orientation;
        // The square value is mapped to undefined, so callers only see portrait, landscape or
        // undefined.
        if (currentOrientation == Configuration.ORIENTATION_SQUARE) {
            currentOrientation = Configuration.ORIENTATION_UNDEFINED;
        }
        return currentOrientation;
    }
    public static DisplayMetrics getDisplayMetrics(final Context context) {
        // Without a window manager, a fresh DisplayMetrics with its default values is returned
        // rather than null.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(dm);
        }
        return dm;
    }
}
