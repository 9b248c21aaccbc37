/*
 * Exercises the advanced settings screen through the SettingsScreens helpers: each test opens the
 * screen, taps or types into preferences, and checks the result in nvram, shared preferences,
 * Robolectric-shadowed system services, and the text sent to the engine. Several checks compare
 * Engine.told() exactly, so a test may call it first to drop earlier output. The expected strings
 * show which settings send cfupdated, restartPhoneService or nothing at all. Some settings act
 * only when the screen is left, so those tests go back before asserting and wait for the work that
 * follows.
 */
package com.garnelio.settings.ui;

import static com.garnelio.settings.ui.SettingsScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.cynonex.wave.R;
import com.garnelio.AppTestRunner;
import com.garnelio.BootReceiver;
import com.garnelio.RealBack;
import com.garnelio.blf.BLFNvram;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.connect.NvramJNI;
import com.garnelio.host.Engine;
import com.garnelio.phone.event.PhoneAudioManager;
import com.garnelio.phone.manager.ForegroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowWifiInfo;

/** Advanced settings: switches, fields and their checks, Wi-Fi only, BLF, keypad, notification, gains. */
@RunWith(AppTestRunner.class)
@Config(shadows = RealBack.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdvanceSettingsTest {

    @Test
    public void switchesAndFieldsKeepTheirSettings() throws Exception {
        AdvanceSettingsFragment advanced = advanced();
        Activity home = advanced.getActivity();
        ComponentName boot = new ComponentName(home, BootReceiver.class);
        // Auto start is on by default; each tap flips the boot receiver's enabled state in the
        // package manager, first to DISABLED and then back to ENABLED.
        assertTrue(checked(advanced, "auto_start"));
        tap(advanced, "auto_start");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, home.getPackageManager().getComponentEnabledSetting(boot));
        tap(advanced, "auto_start");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, home.getPackageManager().getComponentEnabledSetting(boot));

        // This switch goes to shared preferences only, not to nvram.
        tap(advanced, "vaildate_server_certificate");
        assertTrue(SharePreferenceUtil.getBoolean(home, "vaildate_server_certificate", false));
        // Random port writes "1" to nvram key 78 and sends the engine cfupdated then
        // restartPhoneService.
        tap(advanced, "use_random_port");
        assertEquals("1", NvramJNI.nvramGet("78"));
        assertEquals("cfupdated\nrestartPhoneService\n", Engine.told());
        // The surrounding spaces are trimmed before the value is saved to key 76 and shown as the
        // summary.
        type(advanced, "stun_server", " stun.lan:3478 ");
        assertEquals("stun.lan:3478", NvramJNI.nvramGet("76"));
        assertEquals("stun.lan:3478", advanced.findPreference("stun_server").getSummary());
        assertEquals("cfupdated\nrestartPhoneService\n", Engine.told());
        // The filter characters go to key 22012 and nothing is sent to the engine.
        type(advanced, "filter_char", "-()");
        assertEquals("-()", NvramJNI.nvramGet("22012"));
        assertEquals("", Engine.told());

        // DTMF tones are turned on in system settings first, so the test can see keypad mode 2
        // turn them off.
        android.provider.Settings.System.putInt(home.getContentResolver(), android.provider.Settings.System.DTMF_TONE_WHEN_DIALING, 1);
        KeypadSettingsFragment keypad = open(advanced, "keypad_settings", KeypadSettingsFragment.class);
        com.garnelio.AppRun.shot(home, "keypad-tone");
        tap(keypad, "mode2");
        assertEquals(2, SharePreferenceUtil.getkeypadMode(home));
        assertFalse(PhoneAudioManager.instance().isDtmfToneDialingEnabled());
        back(home);
        assertEquals("Off", shown(home, AdvanceSettingsFragment.class).findPreference("keypad_settings").getSummary());
    }

    @Test
    public void localRtpPortMustBeEvenAndInRange() throws Exception {
        AdvanceSettingsFragment advanced = advanced();
        Activity home = advanced.getActivity();
        // 5004 is accepted and saved, with the usual cfupdated and restartPhoneService.
        type(advanced, "local_rtp_port", "5004");
        assertEquals("cfupdated\nrestartPhoneService\n", Engine.told());
        // 5005 fails as odd. 1022, 65402 and a non-number all get the same error toast, while 5004
        // and 65400 pass.
        String[] typed = {"5005", "1022", "65402", "port"};
        int[] toasts = {R.string.local_rtp_even, R.string.local_rtp_error, R.string.local_rtp_error, R.string.local_rtp_error};
        for (int i = 0; i < typed.length; i++) {
            type(advanced, "local_rtp_port", typed[i]);
            assertEquals(typed[i], home.getString(toasts[i]), toast(home));
        }
        // Joined with the engine output, key 39 must still read exactly 5004, so none of the
        // rejected inputs was saved and nothing was sent to the engine.
        assertEquals("5004", NvramJNI.nvramGet("39") + Engine.told());
        type(advanced, "local_rtp_port", "65400");
        assertEquals("65400", NvramJNI.nvramGet("39"));
    }

    @Test
    public void wifiOnlySavesTheConnectedNetwork() throws Exception {
        AdvanceSettingsFragment advanced = advanced();
        Activity home = advanced.getActivity();
        // With no Wi-Fi connection the switch shows wifiinfofail and stays off.
        tap(advanced, "use_save_wifi_only");
        assertEquals(home.getString(R.string.wifiinfofail), toast(home));
        assertFalse(checked(advanced, "use_save_wifi_only"));

        // Shadows a connected Wi-Fi network and its connection info so the app can read an SSID.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Office");
        shadowOf(wifi).setBSSID("02:00:00:00:00:01");
        shadowOf((WifiManager) home.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        tap(advanced, "use_save_wifi_only");
        assertTrue(checked(advanced, "use_save_wifi_only"));
        assertEquals(wifi.getSSID(), SharePreferenceUtil.getSaveWifiSSID(home));
        // The summary is "Wi-Fi:" followed by the SSID exactly as WifiInfo returns it, so the test
        // compares against getSSID() rather than a literal.
        assertEquals("Wi-Fi:" + wifi.getSSID(), advanced.findPreference("use_save_wifi_only").getSummary());

        tap(advanced, "use_save_wifi_only");
        assertFalse(checked(advanced, "use_save_wifi_only"));
        assertEquals("", SharePreferenceUtil.getSaveWifiSSID(home));
        // Turning the switch off clears the saved SSID; over the whole test the engine only
        // receives setNetworkReachable 1.
        assertEquals("setNetworkReachable 1\n", Engine.told());
    }

    @Test
    public void blfSwitchAppliesTheMembersOnLeaving() throws Exception {
        AdvanceSettingsFragment advanced = advanced();
        Activity home = advanced.getActivity();
        String slot1 = String.valueOf(BLFNvram.P_VALUE_MULTI_KEY_1_ID);
        String slot2 = String.valueOf(BLFNvram.P_VALUE_MULTI_KEY_2_ID);
        // A member list in the app's stored format that names 1002 and 1003.
        SharePreferenceUtil.setString(home, "blf_numbers", "1002@#&$%0@#$%1003@#&$%1");
        // Turning BLF on sends nothing to the engine by itself.
        tap(advanced, "blf_switch");
        assertEquals("", Engine.told());
        back(home);
        // Leaving the screen writes the members into the two key slots in the background, hence
        // the wait; the engine output then starts with blfupdated twice.
        waitFor(() -> "1003".equals(NvramJNI.nvramGet(slot2)));
        assertEquals("1002", NvramJNI.nvramGet(slot1));
        assertTrue(Engine.told().startsWith("blfupdated\nblfupdated\n"));

        // Reopens advanced settings from the settings list and turns BLF off; leaving again
        // empties both slots.
        tap(open(shown(home, NewSettingsFragment.class), "advanced_settings", AdvanceSettingsFragment.class), "blf_switch");
        back(home);
        waitFor(() -> "".equals(NvramJNI.nvramGet(slot1)) && "".equals(NvramJNI.nvramGet(slot2)));
        assertEquals("", NvramJNI.nvramGet(slot1) + NvramJNI.nvramGet(slot2));
    }

    @Test
    public void alwaysOnNotificationFollowsItsSwitch() throws Exception {
        AdvanceSettingsFragment advanced = advanced();
        Activity home = advanced.getActivity();
        // Creating the service posts its foreground notification, whose text says no account is
        // active because none was saved.
        ShadowService service = shadowOf(Robolectric.buildService(ForegroundService.class).create().get());
        assertEquals(home.getString(R.string.no_active_account),
                service.getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Each toggle stops or restores the foreground state. The defaults passed to
        // getSettingBoolean are the opposite of the expected value, so a missing key cannot pass
        // the check.
        tap(advanced, "notification_always");
        assertTrue(service.isForegroundStopped());
        assertFalse(SharePreferenceUtil.getSettingBoolean(home, "notification_always", true));
        tap(advanced, "notification_always");
        assertFalse(service.isForegroundStopped());
        assertTrue(SharePreferenceUtil.getSettingBoolean(home, "notification_always", false));
    }

    @Test
    public void gainsAndDenoiseReachTheEngine() throws Exception {
        AdvanceSettingsFragment advanced = advanced();
        Activity home = advanced.getActivity();
        InputGainFragment input = open(advanced, "input_gain", InputGainFragment.class);
        assertEquals("Input gain", title(input));
        // Input level_1 sends setOutputGain with first argument 0 and value 6, and stores 6.
        tap(input, "output_gain_level_1");
        assertEquals("setOutputGain 0 6\n", Engine.told());
        assertEquals(6, SharePreferenceUtil.getSettingInt(home, SharePreferenceUtil.PREFERENCE_KEY_INPUT_GAIN, 0));
        back(home);
        OutputGainFragment output = open(shown(home, AdvanceSettingsFragment.class), "output_gain", OutputGainFragment.class);
        assertEquals("Output gain", title(output));
        // Output level_3 sends first argument 1 and value -6, and stores -6.
        tap(output, "output_gain_level_3");
        assertEquals("setOutputGain 1 -6\n", Engine.told());
        assertEquals(-6, SharePreferenceUtil.getSettingInt(home, SharePreferenceUtil.PREFERENCE_KEY_OUTPUT_GAIN, 0));
        back(home);
        advanced = shown(home, AdvanceSettingsFragment.class);
        // Both summaries show the stored value with a sign and "dB".
        assertEquals("+6 dB", advanced.findPreference("input_gain").getSummary());
        assertEquals("-6 dB", advanced.findPreference("output_gain").getSummary());

        DenoiseFragment denoise = open(advanced, "denoise", DenoiseFragment.class);
        // level_1 is checked at first. Choosing level_2 sends nothing until the screen is left;
        // then key 2358 becomes "2", the engine gets cfupdated, and the summary reads High.
        assertTrue(checked(denoise, "denoise_level_1"));
        Engine.told();
        tap(denoise, "denoise_level_2");
        assertEquals("", Engine.told());
        back(home);
        assertEquals("2", NvramJNI.nvramGet("2358"));
        assertEquals("cfupdated\n", Engine.told());
        assertEquals("High", shown(home, AdvanceSettingsFragment.class).findPreference("denoise").getSummary());
    }
}
