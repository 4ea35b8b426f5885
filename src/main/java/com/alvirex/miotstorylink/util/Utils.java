/*
 * Shared helpers for the screens: joining and leaving the plug's Wi-Fi networks, the current
 * connection, ping, messages, firmware version checks, the phone MAC, the language setting and
 * the MQTT broker settings.
 */
package com.alvirex.miotstorylink.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Utils {
    private static final String TAG = "Utils";

    public static int TYPE_NOT_CONNECTED = 0;
    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;

    // Written by BroadcastService on every Wi-Fi state change.
    public static int g_WIFIStatus = TYPE_NOT_CONNECTED;

    // Newest Wi-Fi plug firmware, and the plug firmware the schedule (TimeR) and timer (TimeT)
    // screens need. TimeT names RTime_VERSION in its message, so the two stay equal.
    public static String SPLUG_VERSION = "1.1.0";
    public static String RTime_VERSION = "1.1.0";
    public static String TTime_VERSION = "1.1.0";
    // Newest Bluetooth plug firmware (5 characters, as S3PlugFWUpdate reads it).
    public static String SAPS3_VERSION = "1.0.3";
    // Newest switch firmware (5 characters, as dfu/SW3DfuActivity reads it).
    public static String SW3_VERSION = "1.0.3";

    // MQTT broker URI, user and password; empty user and password are left unset by the screens.
    public static String g_mqttip = System.getProperty("miot.mqttip", "tcp://127.0.0.1:1883");
    public static String g_mqttuid = System.getProperty("miot.mqttuid", "");
    public static String g_mqttupw = System.getProperty("miot.mqttupw", "");

    // The Wi-Fi plug's own address on its access point (setup, local registration, local upload).
    public static String g_setupip = System.getProperty("miot.setupip", "10.10.10.1");

    // The phone MAC, set by get_macaddress.
    public static String strMAC = "";

    private static final String DEFAULT_MAC = "02:00:00:00:00:00";
    private static final int DO_DISCONNECT = 0;
    private static final int PING_TIMEOUT = 2000;

    // Time-zone ids offered by SAP_S1/TimeZ. A zone whose display name is contained in an earlier
    // entry is skipped there, so the American zones come before the Australian ones.
    public static String[] stringTimeZone = {
            "Pacific/Pago_Pago",
            "Pacific/Honolulu",
            "America/Anchorage",
            "America/Los_Angeles",
            "America/Denver",
            "America/Chicago",
            "America/New_York",
            "America/Halifax",
            "America/St_Johns",
            "America/Sao_Paulo",
            "Atlantic/South_Georgia",
            "Atlantic/Azores",
            "Europe/London",
            "Europe/Paris",
            "Europe/Athens",
            "Africa/Johannesburg",
            "Europe/Moscow",
            "Asia/Riyadh",
            "Asia/Tehran",
            "Asia/Dubai",
            "Asia/Kabul",
            "Asia/Karachi",
            "Asia/Kolkata",
            "Asia/Kathmandu",
            "Asia/Dhaka",
            "Asia/Yangon",
            "Asia/Bangkok",
            "Asia/Jakarta",
            "Asia/Shanghai",
            "Asia/Hong_Kong",
            "Asia/Taipei",
            "Asia/Singapore",
            "Asia/Manila",
            "Asia/Seoul",
            "Asia/Tokyo",
            "Australia/Adelaide",
            "Australia/Sydney",
            "Pacific/Guam",
            "Pacific/Noumea",
            "Pacific/Auckland",
            "Pacific/Fiji",
            "Pacific/Tongatapu",
            "Pacific/Kiritimati"
    };

    /**
     * Joins (iMode 1) or leaves (iMode 0) the network sPrefix + sSSID. sSSID may already be quoted
     * as WifiInfo gives it (the earlier network passed with bRestore true). Returns 1 when the
     * phone is on the network or the join was requested, -1 when Wi-Fi is off, -2 when the network
     * is unknown and cannot be added, -3 when the join request is refused. Leaving returns 0.
     */
    public static int uSplugConnectWiFi(Context context, String sPrefix, String sSSID, boolean bRestore, int iMode) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null || !wifiManager.isWifiEnabled()) {
            return -1;
        }

        String sName = (sPrefix == null ? "" : sPrefix) + (sSSID == null ? "" : sSSID);
        String sTarget = sName;
        if (!(sName.length() >= 2 && sName.startsWith("\"") && sName.endsWith("\""))) {
            sTarget = "\"" + sName + "\"";
        }

        int iNetId = -1;
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (sTarget.equals(config.SSID)) {
                    iNetId = config.networkId;
                    break;
                }
            }
        }

        WifiInfo info = wifiManager.getConnectionInfo();
        boolean bCurrent = (info != null && sTarget.equals(info.getSSID()));

        if (iMode == DO_DISCONNECT) {
            if (bCurrent) {
                wifiManager.disconnect();
            }
            if (iNetId >= 0) {
                wifiManager.disableNetwork(iNetId);
            }
            return 0;
        }

        if (bCurrent) {
            return 1;
        }

        if (iNetId < 0) {
            // The earlier network can only be rejoined from the saved ones; the plug's own
            // access point is open and is added here.
            if (bRestore || sTarget.equals("\"\"")) {
                return -2;
            }
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = sTarget;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            iNetId = wifiManager.addNetwork(config);
            if (iNetId < 0) {
                Log.e(TAG, "addNetwork failed: " + sTarget);
                return -2;
            }
        }

        if (!wifiManager.enableNetwork(iNetId, true)) {
            Log.e(TAG, "enableNetwork failed: " + sTarget);
            return -3;
        }
        wifiManager.reconnect();
        return 1;
    }

    /**
     * The current SSID as WifiInfo gives it (quoted), or "CHECKING" while it is not known yet.
     */
    public static String getCSSID(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return "CHECKING";
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        String sSSID = (info == null) ? null : info.getSSID();
        if (sSSID == null || sSSID.length() == 0 || sSSID.equals("<unknown ssid>") || sSSID.equals("0x")) {
            return "CHECKING";
        }
        return sSSID;
    }

    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return TYPE_NOT_CONNECTED;
        }
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return TYPE_WIFI;
            }
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return TYPE_MOBILE;
            }
        }
        return TYPE_NOT_CONNECTED;
    }

    /**
     * 0 when the host answers within PING_TIMEOUT ms, 1 when it does not, -1 on an error.
     */
    public static int PingCheck(String sHost) {
        try {
            InetAddress address = InetAddress.getByName(sHost);
            return address.isReachable(PING_TIMEOUT) ? 0 : 1;
        } catch (Exception e) {
            Log.e(TAG, "PingCheck " + sHost + ": " + e);
            return -1;
        }
    }

    /**
     * bSleeped true: the bar hides itself after iDuration ms. false: it stays until dismissed.
     */
    public static void uShowSnackBarMSG(View view, String sMSG, int iDuration, boolean bSleeped) {
        final Snackbar snackbar = Snackbar.make(view, sMSG, Snackbar.LENGTH_LONG);
        if (bSleeped) {
            snackbar.setDuration(iDuration);
        } else {
            snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snackbar.dismiss();
                }
            });
        }
        snackbar.show();
    }

    public static void uShowRetMSG(Context context, String sMSG) {
        Toast.makeText(context, sMSG, Toast.LENGTH_SHORT).show();
    }

    /**
     * Compares dotted versions number by number ("1.0.3" against "1.1.0"). 0 when sDevice is the
     * same or newer than sRequire, 1 when it is older (upgrade needed), -1 when it cannot be read.
     */
    public static int VserionCheck(String sDevice, String sRequire) {
        List<Long> device = versionNumbers(sDevice);
        List<Long> require = versionNumbers(sRequire);
        if (device == null || require == null) {
            return -1;
        }
        int n = Math.max(device.size(), require.size());
        for (int i = 0; i < n; i++) {
            long d = (i < device.size()) ? device.get(i) : 0;
            long r = (i < require.size()) ? require.get(i) : 0;
            if (d < r) {
                return 1;
            }
            if (d > r) {
                return 0;
            }
        }
        return 0;
    }

    private static List<Long> versionNumbers(String sVersion) {
        if (sVersion == null) {
            return null;
        }
        List<Long> numbers = new ArrayList<Long>();
        for (String part : sVersion.trim().split("\\D+")) {
            if (part.length() == 0) continue;
            try {
                numbers.add(Long.parseLong(part));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return numbers.isEmpty() ? null : numbers;
    }

    /**
     * Sets strMAC from WifiInfo, or from wlan0 when WifiInfo hides it; DEFAULT_MAC otherwise.
     */
    public static void get_macaddress(Context context) {
        String sMac = null;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null) {
                sMac = info.getMacAddress();
            }
        }
        if (sMac == null || sMac.equals(DEFAULT_MAC)) {
            try {
                NetworkInterface wlan = NetworkInterface.getByName("wlan0");
                byte[] hw = (wlan == null) ? null : wlan.getHardwareAddress();
                if (hw != null && hw.length > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : hw) {
                        if (sb.length() > 0) sb.append(':');
                        sb.append(String.format(Locale.US, "%02x", b & 0xff));
                    }
                    sMac = sb.toString();
                }
            } catch (Exception e) {
                Log.e(TAG, "wlan0: " + e);
            }
        }
        strMAC = (sMac == null) ? DEFAULT_MAC : sMac;
    }

    /**
     * Applies the saved "language" preference (a tag such as "en" or "ko"); empty keeps the
     * system language.
     */
    public static void changeLanguage(Activity activity) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        String sLang = pref.getString("language", "");
        if (sLang == null || sLang.length() == 0) {
            return;
        }
        Locale locale = Locale.forLanguageTag(sLang.replace('_', '-'));
        Locale.setDefault(locale);
        Resources res = activity.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * Six digits that change every millisecond; with the 17-character MAC the MQTT client id
     * stays within the 23 characters MQTT 3.1 allows.
     */
    public static String getTime() {
        return String.format(Locale.US, "%06d", System.currentTimeMillis() % 1000000L);
    }
}
