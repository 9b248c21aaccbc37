package com.garnelio.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.app.Notification;
import android.preference.TwoStatePreference;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.BootReceiver;
import com.garnelio.RealBack;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.connect.NvramJNI;
import com.garnelio.host.Engine;
import com.garnelio.phone.manager.ForegroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowWifiInfo;


/** Advanced settings: its switches and fields, Wi-Fi only, BLF, the keypad mode and the notification. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealBack.class)
public class AdvanceSettingsTest {

    private static AdvanceSettingsFragment advanced() throws Exception {
        return SettingsScreens.open(SettingsScreens.settingsTab(), "advanced_settings", AdvanceSettingsFragment.class);
    }

    private static boolean on(AdvanceSettingsFragment advanced, String key) {
        return ((TwoStatePreference) advanced.findPreference(key)).isChecked();
    }

    @Test
    public void switchesAndFieldsKeepTheirSettings() throws Exception {
        AdvanceSettingsFragment advanced = advanced();
        Activity home = advanced.getActivity();
        ComponentName boot = new ComponentName(home, BootReceiver.class);
        assertTrue(on(advanced, "auto_start"));
        SettingsScreens.tap(advanced, "auto_start");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, home.getPackageManager().getComponentEnabledSetting(boot));
        SettingsScreens.tap(advanced, "auto_start");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, home.getPackageManager().getComponentEnabledSetting(boot));

        SettingsScreens.tap(advanced, "vaildate_server_certificate");
        assertTrue(SharePreferenceUtil.getBoolean(home, "vaildate_server_certificate", false));

        NvramJNI.nvramSet("78", "0");
        SettingsScreens.tap(advanced, "use_random_port");
        assertEquals("1", NvramJNI.nvramGet("78"));
        assertEquals("cfupdated\nrestartPhoneService\n", Engine.told());

        SettingsScreens.type(advanced, "stun_server", " stun.lan:3478 ");
        assertEquals("stun.lan:3478", NvramJNI.nvramGet("76"));
        assertEquals("stun.lan:3478", advanced.findPreference("stun_server").getSummary());
        assertEquals("cfupdated\nrestartPhoneService\n", Engine.told());

        SettingsScreens.type(advanced, "local_rtp_port", "5004");
        assertEquals("5004", NvramJNI.nvramGet("39"));
        assertEquals("cfupdated\nrestartPhoneService\n", Engine.told());

        SettingsScreens.type(advanced, "filter_char", "-()");
        assertEquals("-()", NvramJNI.nvramGet("22012"));
        assertEquals("", Engine.told());

        KeypadSettingsFragment keypad = SettingsScreens.open(advanced, "keypad_settings", KeypadSettingsFragment.class);
        SettingsScreens.tap(keypad, "mode2");
        assertEquals(2, SharePreferenceUtil.getkeypadMode(home));
        SettingsScreens.back(home);
        keypad = SettingsScreens.open(SettingsScreens.shown(home, AdvanceSettingsFragment.class), "keypad_settings", KeypadSettingsFragment.class);
        assertTrue(((com.garnelio.settings.preference.RadioPreference) keypad.findPreference("mode2")).isChecked());
        assertFalse(((com.garnelio.settings.preference.RadioPreference) keypad.findPreference("mode0")).isChecked());
    }

    @Test
    public void localRtpPortMustBeEvenAndInRange() throws Exception {
        AdvanceSettingsFragment advanced = advanced();
        Activity home = advanced.getActivity();
        NvramJNI.nvramSet("39", "5004");
        String[] typed = {"5005", "1022", "65402", "port"};
        int[] toasts = {R.string.local_rtp_even, R.string.local_rtp_error, R.string.local_rtp_error, R.string.local_rtp_error};
        for (int i = 0; i < typed.length; i++) {
            SettingsScreens.type(advanced, "local_rtp_port", typed[i]);
            assertEquals(typed[i], home.getString(toasts[i]), SettingsScreens.toast(home));
            assertEquals("5004", NvramJNI.nvramGet("39"));
        }
        SettingsScreens.type(advanced, "local_rtp_port", "65400");
        assertEquals("65400", NvramJNI.nvramGet("39"));
    }

    @Test
    public void wifiOnlySavesTheConnectedNetwork() throws Exception {
        AdvanceSettingsFragment advanced = advanced();
        Activity home = advanced.getActivity();
        SettingsScreens.tap(advanced, "use_save_wifi_only");
        assertEquals(home.getString(R.string.wifiinfofail), SettingsScreens.toast(home));
        assertFalse(on(advanced, "use_save_wifi_only"));

        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Office");
        shadowOf(wifi).setBSSID("02:00:00:00:00:01");
        shadowOf((WifiManager) home.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        SettingsScreens.tap(advanced, "use_save_wifi_only");
        assertTrue(on(advanced, "use_save_wifi_only"));
        assertEquals(wifi.getSSID(), SharePreferenceUtil.getSaveWifiSSID(home));
        assertEquals("Wi-Fi:" + wifi.getSSID(), advanced.findPreference("use_save_wifi_only").getSummary());

        SettingsScreens.tap(advanced, "use_save_wifi_only");
        assertFalse(on(advanced, "use_save_wifi_only"));
        assertEquals("", SharePreferenceUtil.getSaveWifiSSID(home));
        assertEquals("setNetworkReachable 1\n", Engine.told());
    }

    @Test
    public void alwaysOnNotificationFollowsItsSwitch() throws Exception {
        AdvanceSettingsFragment advanced = advanced();
        Activity home = advanced.getActivity();
        ShadowService service = shadowOf(Robolectric.buildService(ForegroundService.class).create().get());
        assertEquals(home.getString(R.string.no_active_account),
                service.getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        SettingsScreens.tap(advanced, "notification_always");
        assertTrue(service.isForegroundStopped());
        assertFalse(SharePreferenceUtil.getSettingBoolean(home, "notification_always", true));
        SettingsScreens.tap(advanced, "notification_always");
        assertFalse(service.isForegroundStopped());
        assertTrue(SharePreferenceUtil.getSettingBoolean(home, "notification_always", false));
    }
}
