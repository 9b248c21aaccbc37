/*
 * Exercises call forwarding on the first saved account, Office. setUp opens the account list, taps
 * the account and keeps its editor fragment and the home activity. rules() opens the forwarding
 * screen and taps a rule's row; number() and time() fill that rule's dialogs, and
 * SettingsScreens.ok saves. Each check reads the account's nvram keys through AccountRun.nv, which
 * joins values with single spaces, and looks at the forward icon on the left account panel and in
 * the account list.
 */
package com.garnelio.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.preference.DialogPreference;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.RealBack;
import com.garnelio.host.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** Call forwarding of an account: always, work rules and time rule, saved into nvram, with the forward icons. */
@RunWith(AppTestRunner.class)
@Config(shadows = RealBack.class)
public class CallForwardTest {

    /**
     * Editor of account 0, shown by setUp; every rules screen is opened from it.
     */
    private AccountEditFragment mEditor;
    private Activity mHome;

    @Before
    public void setUp() throws Exception {
        AccountRun.freshNvram();
        AccountRun.saved(0, "Office", true, true);
        AccountFragment list = AccountRun.accountList();
        mHome = list.getActivity();
        AccountRun.tap(list, 0);
        mEditor = SettingsScreens.shown(mHome, AccountEditFragment.class);
    }

    private CallForwardSettings rules(String rule) {
        CallForwardSettings rules = SettingsScreens.open(mEditor, "call_forward", CallForwardSettings.class);
        // Keys carry the account suffix "_0"; with a null rule the screen is opened without
        // tapping any rule row.
        if (rule != null) {
            SettingsScreens.tap(rules, rule + "_0");
        }
        return rules;
    }

    /** Types a number into the row's dialog and presses OK. */
    private static void number(CallForwardSettings rules, String key, String text) {
        SettingsScreens.tap(rules, key + "_0");
        // The preference's own dialog is fetched, not the latest one, so the text goes into that
        // row's number field.
        AlertDialog dialog = (AlertDialog) ((DialogPreference) rules.findPreference(key + "_0")).getDialog();
        ((EditText) dialog.findViewById(R.id.number)).setText(text);
        AppRun.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    private static void time(CallForwardSettings rules, String key, int hour) {
        SettingsScreens.tap(rules, key + "_0");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Minutes are always 0, so saved times read "HH:00".
        picker.updateTime(hour, 0);
        AppRun.click(picker.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    private static String nv(String... keys) {
        return AccountRun.nv(keys);
    }

    private int panelForwardIcon() {
        LinearLayout panel = mHome.findViewById(R.id.left_account_linearlayout_container);
        // The forward icon on the first account in the left panel.
        return panel.getChildAt(0).findViewById(R.id.account_trac).getVisibility();
    }

    @Test
    public void alwaysAndWorkRulesKeepEachOthersNumbers() throws Exception {
        // Turning the switch on selects the always rule, stored as display value "allTo".
        SettingsScreens.tap(mEditor, "call_forward_switch_0");
        assertEquals("allTo", nv("display_0"));
        CallForwardSettings rules = rules("unconditional");
        // The always rule shows no busy row, and the work rule shows no all_to row.
        assertTrue(rules.findPreference("busy_to_0") == null);
        // The surrounding spaces are trimmed on save: both allTo_0 and forward_0 read "1005".
        number(rules, "all_to", " 1005 ");
        Engine.told();
        SettingsScreens.ok(rules);
        assertEquals("1005 1005", nv("allTo_0", "forward_0"));
        assertEquals("cfupdated\n", Engine.told());
        assertEquals(View.VISIBLE, panelForwardIcon());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.garnelio.call_forward_changed".equals(i.getAction())));

        rules = rules("others");
        assertTrue(rules.findPreference("all_to_0") == null);
        number(rules, "busy_to", "1006");
        number(rules, "noanswer_to", "1007");
        SettingsScreens.ok(rules);
        assertEquals("WorkRule", nv("display_0"));
        // Under the work rule forward_0 is empty, which gives the leading space.
        assertEquals(" 1006 1007 30", nv("forward_0", "busyForward_0", "delayedForward_0", "139"));

        SettingsScreens.ok(rules("unconditional"));
        // Reselecting the always rule brings 1005 back into forward_0 and leaves busyForward_0
        // empty.
        assertEquals("1005 ", nv("forward_0", "busyForward_0"));
        SettingsScreens.ok(rules(null));
        SettingsScreens.ok(rules("others"));
        assertEquals("numbers of a rule not shown are kept", "1006 1007", nv("busyForward_0", "delayedForward_0"));

        SettingsScreens.tap(mEditor, "call_forward_switch_0");
        assertEquals("None", nv("display_0"));
        // Switching off clears both forward_0 and allTo_0, so together they read "".
        assertEquals("", nv("forward_0") + nv("allTo_0"));
        assertFalse(mEditor.findPreference("call_forward").isEnabled());
        assertEquals(View.GONE, panelForwardIcon());
        SettingsScreens.back(mHome);
        AccountFragment list = SettingsScreens.shown(mHome, AccountFragment.class);
        // The forward icon on the account's row in the account list is hidden as well.
        assertEquals(View.GONE, AccountRun.row(list, list.getPreferenceScreen().getPreference(0)).findViewById(R.id.account_item_trac).getVisibility());
    }

    @Test
    public void timeRuleForwardsToTheNumberOfTheHourItIs() throws Exception {
        // The window is built around the current hour with modulo 24 so it wraps past midnight: at
        // 23 the start is (23+23)%24 = 22:00 and the end (23+2)%24 = 01:00, so now lies inside it.
        int now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        SettingsScreens.tap(mEditor, "call_forward_switch_0");
        CallForwardSettings rules = rules("time_base");
        number(rules, "in_time_forward", "2001");
        number(rules, "out_time_forward", "2002");
        time(rules, "start_time", (now + 23) % 24);
        time(rules, "end_time", (now + 2) % 24);
        SettingsScreens.ok(rules);
        assertEquals("TimeRule", nv("display_0"));
        assertEquals(String.format("%02d:00", (now + 23) % 24), nv("starttime_0"));
        assertEquals(String.format("%02d:00", (now + 2) % 24), nv("finishtime_0"));
        // Inside the window forward_0 takes the in-time number 2001.
        assertEquals("2001 2002 2001", nv("inTimeForward_0", "outTimeForward_0", "forward_0"));

        rules = rules("time_base");
        // The window moves to two to four hours ahead, so now lies outside it and forward_0 takes
        // the out-of-time number.
        time(rules, "start_time", (now + 2) % 24);
        time(rules, "end_time", (now + 4) % 24);
        SettingsScreens.ok(rules);
        assertEquals("2002", nv("forward_0"));
    }
}
