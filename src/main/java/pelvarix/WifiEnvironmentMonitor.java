package pelvarix;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The Wi-Fi surroundings of the device. Holds the connected network (SSID, BSSID, RSSI, signal
 * level) for ad requests and, while running, follows the system's Wi-Fi scans: the strongest
 * access points (scan top count) are sent to the scan URL whenever at least change-threshold of
 * them were not in the last set sent.
 */
public final class WifiEnvironmentMonitor {

    private static volatile String scanUrl;

    private static volatile int scanTopCount = 10;

    private static volatile int changeThreshold = 5;

    /** Number of signal levels reported (0 to 4). */
    private static final int SIGNAL_LEVELS = 5;

    private static WifiEnvironmentMonitor instance;

    private final Context context;

    private final WifiManager wifiManager;

    private String ssid;

    private String bssid;

    private int rssi;

    private int signalLevel;

    /** BSSIDs of the access points last sent to the scan URL. */
    private Set<String> reportedBssids = null;

    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            onScanResults();
        }
    };

    private boolean receiverRegistered = false;

    private WifiEnvironmentMonitor(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    /** Returns the running monitor, starting it on first use after a stop. */
    public static synchronized WifiEnvironmentMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new WifiEnvironmentMonitor(context);
            instance.start();
        }
        return instance;
    }

    public static void setScanUrl(String url) {
        scanUrl = url;
    }

    public static void setScanTopCount(int count) {
        scanTopCount = count;
    }

    public static void setChangeThreshold(int threshold) {
        changeThreshold = threshold;
    }

    private synchronized void start() {
        if (wifiManager == null || !NetworkInfo2.canReadWifiInfo(context)) {
            Logger.debug("WifiEnvironmentMonitor", "Wi-Fi state cannot be read, monitor not started");
            return;
        }
        context.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        receiverRegistered = true;
        onScanResults();
    }

    /** Stops following scans; the next getInstance starts again. */
    public void stop() {
        synchronized (WifiEnvironmentMonitor.class) {
            if (instance == this) {
                instance = null;
            }
        }
        synchronized (this) {
            if (receiverRegistered) {
                context.unregisterReceiver(scanReceiver);
                receiverRegistered = false;
            }
        }
    }

    /** Reads the connected network's SSID, BSSID, RSSI and signal level again. */
    @SuppressLint("MissingPermission")
    public synchronized void refreshConnectionInfo() {
        if (wifiManager == null || !NetworkInfo2.canReadWifiInfo(context)) {
            return;
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return;
        }
        String name = wifiInfo.getSSID();
        // The SSID comes quoted when it is valid UTF-8 text.
        if (name != null && name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
            name = name.substring(1, name.length() - 1);
        }
        ssid = name;
        bssid = wifiInfo.getBSSID();
        rssi = wifiInfo.getRssi();
        signalLevel = WifiManager.calculateSignalLevel(rssi, SIGNAL_LEVELS);
    }

    public synchronized String getSsid() {
        return ssid;
    }

    public synchronized String getBssid() {
        return bssid;
    }

    /** Signal level of the connected network, 0 (weakest) to 4. */
    public synchronized int getSignalLevel() {
        return signalLevel;
    }

    /** Raw signal strength of the connected network, in dBm. */
    public synchronized int getRssi() {
        return rssi;
    }

    @SuppressLint("MissingPermission")
    private void onScanResults() {
        List<ScanResult> results;
        try {
            results = wifiManager.getScanResults();
        } catch (SecurityException e) {
            Logger.debug("WifiEnvironmentMonitor", "scan results are not permitted", e);
            return;
        }
        if (results == null || results.isEmpty()) {
            return;
        }
        List<ScanResult> strongest = new ArrayList<>(results);
        Collections.sort(strongest, new Comparator<ScanResult>() {
            @Override
            public int compare(ScanResult a, ScanResult b) {
                return b.level - a.level;
            }
        });
        if (strongest.size() > scanTopCount) {
            strongest = strongest.subList(0, scanTopCount);
        }

        Set<String> bssids = new HashSet<>();
        StringBuilder bssidList = new StringBuilder();
        StringBuilder levelList = new StringBuilder();
        for (ScanResult result : strongest) {
            bssids.add(result.BSSID);
            if (bssidList.length() > 0) {
                bssidList.append('_');
                levelList.append('_');
            }
            bssidList.append(result.BSSID);
            levelList.append(result.level);
        }

        synchronized (this) {
            if (reportedBssids != null) {
                int changed = 0;
                for (String b : bssids) {
                    if (!reportedBssids.contains(b)) {
                        changed++;
                    }
                }
                if (changed < Math.min(changeThreshold, bssids.size())) {
                    Logger.verbose("WifiEnvironmentMonitor", "Wi-Fi environment changed by " + changed + ", not sent");
                    return;
                }
            }
            reportedBssids = bssids;
        }
        report(bssidList.toString(), levelList.toString());
    }

    /** Sends the access points to the scan URL in the background; the answer is only logged. */
    private void report(String bssidList, String levelList) {
        String url = scanUrl;
        if (StringHelper.isBlank(url)) {
            return;
        }
        String reportUrl = Uri.parse(url).buildUpon()
                .appendQueryParameter("appid", context.getPackageName())
                .appendQueryParameter("bssid", bssidList)
                .appendQueryParameter("level", levelList)
                .build().toString();
        try {
            new RestUtil().enqueueRequest(context, reportUrl, new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    Logger.verbose("WifiEnvironmentMonitor", "scan report : " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Logger.verbose("WifiEnvironmentMonitor", "scan report failed : " + t.getMessage());
                }
            });
        } catch (Exception e) {
            Logger.debug("WifiEnvironmentMonitor", "scan report failed", e);
        }
    }
}
