/*
 * Drives the account editor through its preferences and sub-screens and checks the nvram keys,
 * engine messages, toasts and summaries each change leaves. Each test starts from fresh nvram,
 * saves one or two accounts, then open taps a row of the account list, expects the editor to be
 * shown and drains Engine's record. Plain fields write as soon as they are typed or tapped; the
 * radio sub-screens write only when left with back, and only if the choice changed. The type
 * helper checks the stored value and the exact engine text together after every single entry.
 */
package com.garnelio.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.RealBack;
import com.garnelio.account.AccountManager;
import com.garnelio.account.AccountService;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.connect.NvramJNI;
import com.garnelio.host.Engine;
import com.garnelio.settings.AudioCodecManager;
import com.garnelio.settings.CallSettings;
import com.garnelio.settings.SpecialFeatureEnum;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The account editor: its fields with their limits, switches, default, active, ringtone, remove and sub-screens. */
@RunWith(AppTestRunner.class)
@Config(shadows = RealBack.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountEditTest {

    /**
     * Set by open; every test calls open before using the editor.
     */
    private AccountEditFragment mEditor;
    private Activity mHome;

    /**
     * Runs before each test so values left by an earlier test do not change the expected results.
     */
    @Before
    public void setUp() throws Exception {
        AccountRun.freshNvram();
    }

    /** Account list → the row of the first of the saved accounts. */
    private void open(int row) throws Exception {
        AccountFragment list = AccountRun.accountList();
        mHome = list.getActivity();
        AccountRun.tap(list, row);
        mEditor = SettingsScreens.shown(mHome, AccountEditFragment.class);
        // Reading Engine's record drops messages from saving and opening, so the first check sees
        // only the edit.
        Engine.told();
    }

    /**
     * The key and text are used as the assert message so a failing step names itself; stored is
     * the expected nvram value (null means nothing written) and told the exact engine text.
     */
    private void type(String key, String text, String nvramKey, String stored, String told) {
        SettingsScreens.type(mEditor, key, text);
        assertEquals(key + " " + text, stored, NvramJNI.nvramGet(nvramKey));
        assertEquals(key + " " + text, told, Engine.told());
    }

    @Test
    public void fieldsWriteTheirKeysWithinTheLimits() throws Exception {
        AccountRun.saved(0, "Office", true, true);
        open(0);
        String restart = "cfupdated\nrestart_stack\n";
        // Out-of-range ports are clamped rather than refused: 3 is stored as 5 and 99999 as 65535,
        // and each write still asks for a stack restart.
        type("sip_port", "3", "40", "5", restart);
        type("sip_port", "99999", "40", "65535", restart);
        type("sip_port", "5062", "40", "5062", restart);
        assertEquals("5062", mEditor.findPreference("sip_port").getSummary());
        // 97 gives the conflict toast and 90 the payload error toast; both leave key 293 unset and
        // tell the engine nothing, while 100 is stored.
        type("video_payload_type", "97", "293", null, "");
        assertEquals(mHome.getString(R.string.video_payload_type_conflict), SettingsScreens.toast(mHome));
        type("video_payload_type", "90", "293", null, "");
        assertEquals(mHome.getString(R.string.video_payload_error), SettingsScreens.toast(mHome));
        type("video_payload_type", "100", "293", "100", restart);
        // Expiration is clamped too, 0 to 1 and 99999 to 64800, and sends cfupdated with no
        // restart.
        type("register_expitation", "0", "32", "1", "cfupdated\n");
        type("register_expitation", "99999", "32", "64800", "cfupdated\n");
        type("outbound_proxy", "proxy.lan", "48", "proxy.lan", restart);
        // The prefix and dial plan are stored without any engine message.
        type("dialing_prefix", "9", "66", "9", "");
        type("dialplan_rule", "{ 9x+ }", "290", "{ 9x+ }", "");
        // A blank rule puts back the default plan, which CallSettings then reports for account 0.
        type("dialplan_rule", " ", "290", "{ x+ | \\+x+ | *x+ | *xx*x+ }", "");
        assertEquals("{ x+ | \\+x+ | *x+ | *xx*x+ }", CallSettings.instance().getDialRule(0));

        // Pairs of preference key and nvram key; before counts as "0" unless the key holds exactly
        // "1", so an unset key is treated as off.
        String[][] switches = {{"srtp_life_time", "2363"}, {"enable_rfc_support", "1331"}, {"enable_100rel", "272"},
                {"sip_only_accept_known_server", "2347"}, {"check_sip_incoming", "258"}};
        for (String[] sw : switches) {
            String before = "1".equals(NvramJNI.nvramGet(sw[1])) ? "1" : "0";
            SettingsScreens.tap(mEditor, sw[0]);
            assertEquals(sw[0], "1".equals(before) ? "0" : "1", NvramJNI.nvramGet(sw[1]));
            assertEquals(sw[0], "cfupdated\n", Engine.told());
        }
        // Each tap moves special_feature on one value: first BroadSoft, then standard.
        for (SpecialFeatureEnum feature : new SpecialFeatureEnum[] {SpecialFeatureEnum.FEATURE_BROADSOFT, SpecialFeatureEnum.FEATURE_STANDARD}) {
            SettingsScreens.tap(mEditor, "special_feature");
            assertEquals(feature.getValue(), NvramJNI.nvramGet(AccountService.SPECIAL_FEATURE[0]));
        }
        boolean pound = CallSettings.instance().isEnablePoundDial(0);
        SettingsScreens.tap(mEditor, "dial_key");
        assertEquals(!pound, CallSettings.instance().isEnablePoundDial(0));
        // The session timer switch writes "0" when turned off and "180" when turned back on.
        SettingsScreens.tap(mEditor, "sip_session_timer");
        assertEquals("0", NvramJNI.nvramGet("260"));
        SettingsScreens.tap(mEditor, "sip_session_timer");
        assertEquals("180", NvramJNI.nvramGet("260"));
    }

    @Test
    public void defaultActiveRingtoneAndRemove() throws Exception {
        AccountRun.saved(0, "Office", true, true);
        AccountRun.saved(1, "Home", true, true);
        // Account 0 is made default before row 1 is opened, so tapping default_account on row 1
        // moves the default and then disables that preference.
        AccountManager.instance().setDefaultAccount(RuntimeEnvironment.getApplication(), 0);
        open(1);
        assertEquals("Home", SettingsScreens.title(mEditor));
        SettingsScreens.tap(mEditor, "default_account");
        assertEquals(1, AccountManager.instance().getDefaultAccountID(mHome, -1));
        assertFalse(mEditor.findPreference("default_account").isEnabled());

        SettingsScreens.tap(mEditor, "softphone_ringtone_1");
        Intent picker = shadowOf(mHome).getNextStartedActivityForResult().intent;
        assertEquals(android.media.RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // Simulates the picker returning the default ringtone; its URI text is stored in the
        // second RINGTONE_NVRAM key.
        shadowOf(mHome).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI,
                android.provider.Settings.System.DEFAULT_RINGTONE_URI));
        AppRun.idle(100);
        assertEquals(android.provider.Settings.System.DEFAULT_RINGTONE_URI.toString(), NvramJNI.nvramGet(AccountService.RINGTONE_NVRAM[1]));

        // Deactivating writes "0" to key 401, restarts the stack and removes the default_account
        // preference from the screen.
        SettingsScreens.tap(mEditor, "account_active_s");
        assertEquals("0", NvramJNI.nvramGet("401"));
        assertEquals("cfupdated\nrestart_stack\n", Engine.told());
        assertNull(mEditor.findPreference("default_account"));

        SettingsScreens.tap(mEditor, "remove_account");
        // Confirming removal marks account 1 as not written and returns to a list with one row.
        AppRun.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(AccountManager.instance().getAccountByAccountID(1).getAccountWritten());
        AccountFragment list = SettingsScreens.shown(mHome, AccountFragment.class);
        assertEquals(1, list.getPreferenceScreen().getPreferenceCount());
    }

    @Test
    public void radioScreensSaveTheChoiceOnLeaving() throws Exception {
        AccountRun.saved(0, "Office", true, true);
        open(0);
        // Each row holds the preference key, sub-screen class, choice to tap, nvram key, expected
        // value, expected summary string and expected engine text.
        Object[][] screens = {
                {"transport_protocol", TransportProtocolFragment.class, "tcp", "130", "1", R.string.tcp, "cfupdated\nrestart_stack\n"},
                {"encryption_settings", EncryptionSettingsFragment.class, "srtp_force", "183", "2", R.string.srtp_force, "cfupdated\n"},
                {"nat_traversal", NATTraversalFragment.class, "stun", "52", "1", R.string.stun, "cfupdated\nrestart_stack\n"},
                {"dns_mode", DNSModeSettingsFragment.class, "dns_mode_3", "103", "2", R.string.dns_mode_3, "cfupdated\nrestart_stack\n"},
                {"unregister", UnregisterFragment.class, "mode_2", "81", "1", R.string.unregister_all, "cfupdated\n"},
                {"auto_answer_settings", AutoAnswerFragment.class, "mode1", "90", "1", R.string.yes, "cfupdated\n"}};
        for (Object[] s : screens) {
            Fragment screen = SettingsScreens.open(mEditor, (String) s[0], ((Class<?>) s[1]).asSubclass(Fragment.class));
            SettingsScreens.tap((android.preference.PreferenceFragment) screen, (String) s[2]);
            // Nothing is told while the sub-screen is open; back stores the choice, sends the
            // message and updates the editor's summary.
            assertEquals(s[0] + " kept until leaving", "", Engine.told());
            SettingsScreens.back(mHome);
            assertEquals((String) s[0], s[4], NvramJNI.nvramGet((String) s[3]));
            assertEquals((String) s[0], s[6], Engine.told());
            assertEquals((String) s[0], mHome.getString((Integer) s[5]), mEditor.findPreference((String) s[0]).getSummary());
        }
        // Changing auto answer also sends a broadcast with this action.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.garnelio.auto_answer_changed".equals(i.getAction())));

        // Reopening a sub-screen and leaving without a new choice writes and tells nothing.
        SettingsScreens.open(mEditor, "nat_traversal", NATTraversalFragment.class);
        SettingsScreens.back(mHome);
        assertEquals("unchanged choice is not sent again", "", Engine.told());
    }

    @Test
    public void dtmfAndSessionTimerWithItsChoices() throws Exception {
        AccountRun.saved(0, "Office", true, true);
        // DTMF starts as 0 1 0; tapping in_audio and rfc2833 flips both, and OK writes 1 0 0 and
        // returns to the editor.
        NvramJNI.nvramSet("2301", "0");
        NvramJNI.nvramSet("2302", "1");
        NvramJNI.nvramSet("2303", "0");
        open(0);
        DtmfSettingsFragment dtmf = SettingsScreens.open(mEditor, "dtmf_settings", DtmfSettingsFragment.class);
        com.garnelio.AppRun.shot(mHome, "dtmf-checkboxes");
        SettingsScreens.tap(dtmf, "in_audio");
        SettingsScreens.tap(dtmf, "rfc2833");
        SettingsScreens.ok(dtmf);
        assertEquals("1 0 0", AccountRun.nv("2301", "2302", "2303"));
        assertEquals("cfupdated\n", Engine.told());
        assertTrue(mEditor.isVisible());

        // With 261 at 90, an expiration of 80 is refused with a toast and 1800 is stored in 260; a
        // min_se of 2000, above that 1800, is refused and 261 keeps 90.
        NvramJNI.nvramSet("261", "90");
        SessionTimerFragment timer = SettingsScreens.open(mEditor, "sip_session_timer_settings", SessionTimerFragment.class);
        SettingsScreens.type(timer, "session_expiration", "80");
        assertEquals(mHome.getString(R.string.expiration_limit), SettingsScreens.toast(mHome));
        SettingsScreens.type(timer, "session_expiration", "1800");
        assertEquals("1800", NvramJNI.nvramGet("260"));
        SettingsScreens.type(timer, "min_se", "2000");
        assertEquals(mHome.getString(R.string.min_expiration_limit), SettingsScreens.toast(mHome));
        assertEquals("90", NvramJNI.nvramGet("261"));
        SettingsScreens.tap(timer, "force_invite");
        assertEquals("1", NvramJNI.nvramGet("265"));

        // The UAC and UAS choices write "2" to 266 and 267 on leaving; the record is then drained
        // so only leaving the timer screen is checked.
        SettingsScreens.tap(SettingsScreens.open(timer, "uac_specify", UacSpecifyFragment.class), "uas");
        SettingsScreens.back(mHome);
        assertEquals("2", NvramJNI.nvramGet("266"));
        assertEquals(mHome.getString(R.string.uas), timer.findPreference("uac_specify").getSummary());
        SettingsScreens.tap(SettingsScreens.open(timer, "uas_specify", UasSpecifyFragment.class), "uas");
        SettingsScreens.back(mHome);
        assertEquals("2", NvramJNI.nvramGet("267"));
        Engine.told();
        SettingsScreens.back(mHome);
        assertEquals("cfupdated\n", Engine.told());
    }

    @Test
    public void codecOrderAndVideoSettings() throws Exception {
        AccountRun.saved(0, "Office", true, true);
        // Codec slots 57 to 64 start as 0, 8 and six empty values, with key 2315 preset to 256.
        for (int i = 0; i < 8; i++) {
            NvramJNI.nvramSet(String.valueOf(57 + i), i == 0 ? "0" : i == 1 ? "8" : "");
        }
        NvramJNI.nvramSet("2315", "256");
        open(0);
        SettingsScreens.open(mEditor, "audio_codec_settings", AudioSettingsFragment.class);
        SettingsScreens.tap(SettingsScreens.shown(mHome, AudioSettingsFragment.class), "3g_mode");
        AudioSortSettingsFragment codecs = SettingsScreens.shown(mHome, AudioSortSettingsFragment.class);
        ListView rows = codecs.getListView();
        AccountRun.tap(codecs, 2);
        // Tapping row 2 and dragging row 0 to row 2 leaves PCMA, G722 and PCMU; OK writes 8 9 0 to
        // slots 57 to 59, empty slots as -1, and keeps 9 as the second 3G codec in shared
        // preferences.
        AccountRun.drag(rows, 0, 2);
        assertEquals("PCMA G722 PCMU", codecs.getShowValue(0) + " " + codecs.getShowValue(1) + " " + codecs.getShowValue(2));
        SettingsScreens.ok(codecs);
        assertEquals("8 9 0 -1 -1", AccountRun.nv("57", "58", "59", "60", "61"));
        assertEquals("9", SharePreferenceUtil.getString(mHome, AudioCodecManager.getKeys("3g_audio_codec", 0)[1], null));
        assertEquals("cfupdated\n", Engine.told());
        SettingsScreens.back(mHome);

        SettingsScreens.open(mEditor, "video_image_size", VideoSettingsFragment.class);
        SettingsScreens.tap(SettingsScreens.shown(mHome, VideoSettingsFragment.class), "3g_mode");
        // The first image size row in 3G mode is stored as 9 in key 2307.
        AccountRun.tap(SettingsScreens.shown(mHome, VideoSettingsImageSize.class), 0);
        SettingsScreens.back(mHome);
        assertEquals("9", NvramJNI.nvramGet("2307"));
        SettingsScreens.back(mHome);

        // Two visits check that the preset 256 rate shows as checked and that leaving without a
        // change keeps 2315 at 256.
        for (int visit = 0; visit < 2; visit++) {
            SettingsScreens.open(mEditor, "video_bit_rate", VideoSettingsFragment.class);
            SettingsScreens.tap(SettingsScreens.shown(mHome, VideoSettingsFragment.class), "3g_mode");
            View rate = AccountRun.row(SettingsScreens.shown(mHome, VideoSettingsBitRate.class), mHome.getString(R.string.video_bit_rate256));
            assertTrue("visit " + visit, ((android.widget.Checkable) rate.findViewById(R.id.app_radio_button)).isChecked());
            SettingsScreens.back(mHome);
            SettingsScreens.back(mHome);
            assertEquals("visit " + visit, "256", NvramJNI.nvramGet("2315"));
        }
        SettingsScreens.open(mEditor, "video_bit_rate", VideoSettingsFragment.class);
        SettingsScreens.tap(SettingsScreens.shown(mHome, VideoSettingsFragment.class), "wifi_mode");
        // Picking a rate under Wi-Fi mode leaves 2315 alone; per the message, that key follows
        // only the mode in use.
        AccountRun.tap(SettingsScreens.shown(mHome, VideoSettingsBitRate.class), 12);
        SettingsScreens.back(mHome);
        assertEquals("a mode not in use keeps nvram", "256", NvramJNI.nvramGet("2315"));
        SettingsScreens.back(mHome);

        SettingsScreens.open(mEditor, "video_sdp_bandwidth_attribute", VideoSettingsSDPBandWidthAttribute.class);
        // The bandwidth row index is stored as is: row 3 writes "3", and the summary is entry 3 of
        // the same string array.
        AccountRun.tap(SettingsScreens.shown(mHome, VideoSettingsSDPBandWidthAttribute.class), 3);
        Engine.told();
        SettingsScreens.back(mHome);
        assertEquals("3", NvramJNI.nvramGet("2360"));
        assertEquals("cfupdated\n", Engine.told());
        assertEquals(mHome.getResources().getStringArray(R.array.video_sdp_bandwidth_attribute)[3],
                mEditor.findPreference("video_sdp_bandwidth_attribute").getSummary());
    }
}
