/*
 * Checks which network types let the engine reach the network. connect makes Robolectric's
 * ConnectivityManager and WifiManager report a connected network and broadcasts
 * CONNECTIVITY_ACTION, and toggle taps checkboxes on the Advanced → Network screen and saves. Each
 * verdict reaches the engine as a "setNetworkReachable 1" or "setNetworkReachable 0" line, and
 * Engine.told returns the commands recorded since it was last called.
 */
package com.garnelio.settings.ui;

import static com.garnelio.settings.ui.SettingsScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.RealBack;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.host.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** The network types the engine may use, applied by NetWorkStatusHelper on each change. */
@RunWith(AppTestRunner.class)
@Config(shadows = RealBack.class)
public class NetworkSettingsTest {

    /** The device joins a network, and the system broadcasts the change. */
    private static void connect(int type, int subtype, String ssid) {
        Context app = RuntimeEnvironment.getApplication();
        // The active network is reported as connected with the given type and subtype. The Wi-Fi
        // info is set on every call, including mobile ones, where the SSID is empty.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID(ssid);
        shadowOf(wifi).setBSSID("02:00:00:00:00:01");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // The broadcast is what makes the app judge the new state, and the idle lets its receivers
        // run on the main looper.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRun.idle(100);
    }

    /** Ticks or unticks those types in Advanced → Network and saves. */
    private static void toggle(AdvanceSettingsFragment advanced, String... types) {
        NetworkSettingsFragment screen = open(advanced, "work_net", NetworkSettingsFragment.class);
        for (String type : types) {
            tap(screen, type);
        }
        ok(screen);
    }

    @Test
    public void untickedTypesMakeTheNetworkUnreachable() throws Exception {
        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, "");
        AdvanceSettingsFragment advanced = advanced();
        Activity home = advanced.getActivity();
        assertTrue(advanced.findPreference("use_save_wifi_only").isEnabled());
        // The current network is LTE. Unticking 4G and Wi-Fi leaves it with no allowed type, so
        // the engine is told 0, while 3G stays ticked.
        toggle(advanced, "g4_mode", "wifi_mode");
        assertEquals("setNetworkReachable 0\n", Engine.told());
        // The defaults are chosen so that a missing preference would fail the check: true where
        // unticked is expected and false where ticked is expected.
        assertFalse(SharePreferenceUtil.getBoolean(home, "g4_mode", true) || SharePreferenceUtil.getBoolean(home, "wifi_mode", true));
        assertTrue(SharePreferenceUtil.getBoolean(home, "g3_mode", false));
        // With Wi-Fi unticked, the saved-Wi-Fi-only option on the Advanced screen is disabled.
        assertFalse(shown(home, AdvanceSettingsFragment.class).findPreference("use_save_wifi_only").isEnabled());

        // Ticking 4G again makes the LTE network reachable again.
        toggle(advanced, "g4_mode");
        assertEquals("setNetworkReachable 1\n", Engine.told());
    }

    @Test
    public void eachConnectionIsJudgedByItsTypeAndTheSavedWifi() throws Exception {
        AdvanceSettingsFragment advanced = advanced();
        // EDGE is judged by the 2G box. The first three verdicts are 1 for EDGE, 0 after unticking
        // 2G and 1 for HSPA; the final 0 comes from joining Guest while saved-Wi-Fi-only is on.
        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, "");
        toggle(advanced, "g2_mode");
        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA, "");
        connect(ConnectivityManager.TYPE_WIFI, 0, "Office");
        tap(advanced, "use_save_wifi_only");
        assertTrue(checked(advanced, "use_save_wifi_only"));
        connect(ConnectivityManager.TYPE_WIFI, 0, "Office");
        connect(ConnectivityManager.TYPE_WIFI, 0, "Guest");
        assertEquals("setNetworkReachable 1\nsetNetworkReachable 0\nsetNetworkReachable 1\nsetNetworkReachable 1\n"
                + "setNetworkReachable 1\nsetNetworkReachable 0\n", Engine.told());
    }
}
