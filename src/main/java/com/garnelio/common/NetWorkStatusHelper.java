/*
 * Works out whether the active connection may be used and passes that yes/no to
 * PhoneJNI.setNetworkReachable. init registers a connectivity receiver on the application context
 * and evaluates once straight away. After that, every broadcast re-runs initNetWorkStatus with the
 * saved-SSID rule on. isNetAllowed reads the active NetworkInfo, then the Wi-Fi switch or the
 * per-generation mobile switch from SharePreferenceUtil, and each switch counts as allowed when
 * never saved. The other public helpers read the same system services for callers elsewhere.
 */
package com.garnelio.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.garnelio.account.Account;
import com.garnelio.account.AccountManager;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.settings.ui.NetworkSettingsFragment;

/**
 * Watches the connection and tells the engine whether it may use it: the network type must be
 * allowed in the network settings, and on Wi-Fi the saved SSID must match when "use saved Wi-Fi
 * only" is on.
 */
public class NetWorkStatusHelper {

    private static final String TAG = "NetWorkStatusHelper";

    /**
     * Goes through the one-argument overload, so each connectivity broadcast re-evaluates with the
     * saved-SSID rule applied.
     */
    private static final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            initNetWorkStatus(context);
        }
    };

    public static void init(Context context) {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The flags overload of registerReceiver exists from API 33. RECEIVER_NOT_EXPORTED lets
        // only the system and this app deliver to the receiver. Registering on the application
        // context ties the receiver to the process rather than to the caller.
        if (Build.VERSION.SDK_INT >= 33) {
            context.getApplicationContext().registerReceiver(mReceiver, filter,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.getApplicationContext().registerReceiver(mReceiver, filter);
        }
        // Evaluates at once so the engine has a value before the first broadcast arrives.
        initNetWorkStatus(context);
    }

    public static void initNetWorkStatus(Context context) {
        initNetWorkStatus(context, true);
    }

    /**
     * @param checkSavedWifi false leaves the saved-SSID rule out, e.g. while location access,
     *            needed to read the SSID, is denied
     */
    public static void initNetWorkStatus(Context context, boolean checkSavedWifi) {
        boolean reachable = isNetAllowed(context, checkSavedWifi);
        Log.i(TAG, "setNetworkReachable:" + reachable);
        PhoneJNI.instance().setNetworkReachable(reachable);
    }

    private static boolean isNetAllowed(Context context, boolean checkSavedWifi) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // No active network, or one not yet connected, is never reachable, whatever the settings
        // say.
        if (info == null || !info.isConnected()) {
            return false;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            if (!SharePreferenceUtil.getBoolean(context, NetworkSettingsFragment.WIFI_MODE_KEY, true)) {
                return false;
            }
            String savedSSID = SharePreferenceUtil.getSaveWifiSSID(context);
            // The SSID rule applies only when checkSavedWifi is true, the option is on and an SSID
            // is saved, so an empty saved SSID lets any Wi-Fi through. WifiInfo.getSSID normally
            // returns the name wrapped in double quotes, and equals compares against exactly that
            // form.
            if (checkSavedWifi && SharePreferenceUtil.isUseSaveWifiOnly(context)
                    && !TextUtils.isEmpty(savedSSID)) {
                WifiInfo wifiInfo = getWifiInfo(context);
                // A null WifiInfo fails the match and blocks Wi-Fi. So does the placeholder SSID
                // the system reports without location access.
                return wifiInfo != null && savedSSID.equals(wifiInfo.getSSID());
            }
            return true;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            // The subtype picks the 2G, 3G or 4G key; e.g. NETWORK_TYPE_HSPA gives G3_MODE_KEY,
            // and a key never saved counts as allowed.
            return SharePreferenceUtil.getBoolean(context, getMobileModeKey(info.getSubtype()), true);
        }
        // Any other connected type, such as Ethernet, is allowed with no setting consulted.
        return true;
    }

    private static String getMobileModeKey(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NetworkSettingsFragment.G2_MODE_KEY;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return NetworkSettingsFragment.G3_MODE_KEY;
            // Every subtype not listed above, including LTE, NR and NETWORK_TYPE_UNKNOWN (0),
            // falls to the 4G key.
            default:
                return NetworkSettingsFragment.G4_MODE_KEY;
        }
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no default network, which every caller here treats as not connected.
        return cm.getActiveNetworkInfo();
    }

    public static boolean isNetAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiNetWork(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected()
                && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static WifiInfo getWifiInfo(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        return wm.getConnectionInfo();
    }

    /**
     * The Wi-Fi MAC as lowercase hex without colons, as in cfg&lt;mac&gt;.xml; "" when unknown.
     */
    public static String getWifiMac(Context context) {
        WifiInfo wifiInfo = getWifiInfo(context);
        String mac = wifiInfo == null ? null : wifiInfo.getMacAddress();
        // A null WifiInfo or a null MAC gives ""; otherwise e.g. "AA:BB:CC:00:11:22" becomes
        // "aabbcc001122".
        return mac == null ? "" : mac.replace(":", "").toLowerCase();
    }

    /**
     * Removes the account in slot accountId, as the IPVideoTalk account is replaced, and forgets it
     * as the IPVideoTalk account.
     */
    public static void removeAccount(Context context, int accountId) {
        AccountManager am = AccountManager.instance();
        // accountId indexes the accounts array directly, so it has to lie within the array's
        // length. An empty slot skips the removal, but the IPVideoTalk account is still reset to
        // -1.
        Account account = am.getAccounts()[accountId];
        if (account != null) {
            am.removeAccount(context, accountId, account);
        }
        SharePreferenceUtil.setIPTalkAccount(context, -1);
    }
}
