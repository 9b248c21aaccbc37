package com.garnelio.settings.ui;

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
import android.preference.TwoStatePreference;
import android.telephony.TelephonyManager;

import com.garnelio.AppRun;
import com.garnelio.RealBack;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.host.Engine;
import com.garnelio.settings.preference.AppCheckBoxPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** The network types the engine may use, applied by NetWorkStatusHelper on each change. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealBack.class)
public class NetworkSettingsTest {

    /** The device joins a network; the system broadcasts the change. */
    private static void connect(int type, int subtype, String ssid) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID(ssid);
        shadowOf(wifi).setBSSID("02:00:00:00:00:01");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRun.idle(100);
    }

    private static void set(AdvanceSettingsFragment advanced, String... untick) {
        NetworkSettingsFragment types = SettingsScreens.open(advanced, "work_net", NetworkSettingsFragment.class);
        for (String key : untick) {
            SettingsScreens.tap(types, key);
        }
        SettingsScreens.ok(types);
    }

    @Test
    public void untickedTypesMakeTheNetworkUnreachable() throws Exception {
        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, "");
        AdvanceSettingsFragment advanced = SettingsScreens.open(SettingsScreens.settingsTab(), "advanced_settings", AdvanceSettingsFragment.class);
        Activity home = advanced.getActivity();
        assertTrue(advanced.findPreference("use_save_wifi_only").isEnabled());
        NetworkSettingsFragment types = SettingsScreens.open(advanced, "work_net", NetworkSettingsFragment.class);
        for (String key : new String[]{"g2_mode", "g3_mode", "g4_mode", "wifi_mode"}) {
            assertTrue(key, ((AppCheckBoxPreference) types.findPreference(key)).isChecked());
        }
        SettingsScreens.tap(types, "g4_mode");
        SettingsScreens.tap(types, "wifi_mode");
        SettingsScreens.ok(types);
        assertEquals("setNetworkReachable 0\n", Engine.told());
        assertFalse(SharePreferenceUtil.getBoolean(home, "g4_mode", true));
        assertFalse(SharePreferenceUtil.getBoolean(home, "wifi_mode", true));
        assertTrue(SharePreferenceUtil.getBoolean(home, "g3_mode", false));
        advanced = SettingsScreens.shown(home, AdvanceSettingsFragment.class);
        assertFalse(advanced.findPreference("use_save_wifi_only").isEnabled());

        types = SettingsScreens.open(advanced, "work_net", NetworkSettingsFragment.class);
        assertFalse(((AppCheckBoxPreference) types.findPreference("g4_mode")).isChecked());
        SettingsScreens.tap(types, "g4_mode");
        SettingsScreens.ok(types);
        assertEquals("setNetworkReachable 1\n", Engine.told());
    }

    @Test
    public void eachConnectionIsJudgedByItsType() throws Exception {
        AdvanceSettingsFragment advanced = SettingsScreens.open(SettingsScreens.settingsTab(), "advanced_settings", AdvanceSettingsFragment.class);
        set(advanced, "g2_mode");
        Engine.told();
        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, "");
        assertEquals("setNetworkReachable 0\n", Engine.told());
        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA, "");
        assertEquals("setNetworkReachable 1\n", Engine.told());

        connect(ConnectivityManager.TYPE_WIFI, 0, "Office");
        advanced = SettingsScreens.shown(advanced.getActivity(), AdvanceSettingsFragment.class);
        SettingsScreens.tap(advanced, "use_save_wifi_only");
        assertTrue(((TwoStatePreference) advanced.findPreference("use_save_wifi_only")).isChecked());
        Engine.told();
        connect(ConnectivityManager.TYPE_WIFI, 0, "Office");
        assertEquals("setNetworkReachable 1\n", Engine.told());
        connect(ConnectivityManager.TYPE_WIFI, 0, "Guest");
        assertEquals("setNetworkReachable 0\n", Engine.told());
    }
}
