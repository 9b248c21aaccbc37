/*
 * Drives the BLF members screen of Advanced settings through Robolectric. Members come either from
 * the contact picker, which runs with an account choice, or from a number list written straight
 * into shared preferences. Each test then checks places that must agree: the rows the list draws,
 * the blf_numbers preference string and the nvram slots read back through AccountRun.nv. A bare
 * Engine.told() call discards what the engine was told so far, so a later assertion sees only
 * messages from the steps in between. Presence is pushed with AppRun.engine and read back from the
 * member list and the contacts tab.
 */
package com.garnelio.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.HomeActivity;
import com.garnelio.RealBack;
import com.garnelio.blf.BLFNvram;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.connect.NvramJNI;
import com.garnelio.contacts.ContactsRun;
import com.garnelio.contacts.ui.ContactsSelectActivity;
import com.garnelio.host.Engine;
import com.garnelio.host.Hosts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** BLF members: picked from the contacts with an account, kept in the preferences and the engine's nvram slots, and their presence. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RealBack.class)
public class BLFTest {

    /**
     * View ids read from each row, in this order, to build the strings compared in shown(): name,
     * snippet, account and status give "Bob Stone 1002 Lab Offline".
     */
    private static final int[] ROW = {R.id.name, R.id.snippet, R.id.account_show, R.id.status};

    @Before
    public void setUp() throws Exception {
        Hosts.contacts();
        AccountRun.freshNvram();
        // Two saved accounts are needed: the account dialogs pick item 1, "Lab", while members
        // written by members() start on the first account, "Office".
        AccountRun.saved(0, "Office", true, true);
        AccountRun.saved(1, "Lab", true, true);
    }

    /** Settings → Advanced settings → BLF members. */
    private static BLFFragment blf() throws Exception {
        return SettingsScreens.open(SettingsScreens.advanced(), "blf_member", BLFFragment.class);
    }

    private static ListView list(BLFFragment screen) {
        return screen.getView().findViewById(android.R.id.list);
    }

    /** The rows as the list shows them on screen. */
    private static List<String> shown(BLFFragment screen) {
        // Lets the adapter lay its rows out before reading them; only children attached to the
        // ListView are read, so rows scrolled off screen are not included.
        AppRun.idle(100);
        ListView list = list(screen);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            for (int id : ROW) {
                // Every id in ROW must exist in every row, since the cast and getText run with no
                // null check.
                row.append(row.length() > 0 ? " " : "").append(((TextView) list.getChildAt(i).findViewById(id)).getText());
            }
            rows.add(row.toString());
        }
        return rows;
    }

    /** The nvram values of the BLF slot: mode, account, name and number. */
    private static String slot(String mode, String acct, String name, String id) {
        // AccountRun.nv joins the values with single spaces, so an empty name gives the double
        // space in "1 1  1002".
        return AccountRun.nv(mode, acct, name, id);
    }

    /**
     * Writes blf_numbers in the screen's own format: entries joined by "@#$%", each number
     * followed by "@#&$%" and a digit that later asserts show as 0 for the first account and 1 for
     * the second. For example, members("1002", "1003") stores "1002@#&$%0@#$%1003@#&$%0".
     */
    private static void members(String... numbers) {
        StringBuilder stored = new StringBuilder();
        for (String number : numbers) {
            stored.append(stored.length() > 0 ? "@#$%" : "").append(number).append("@#&$%0");
        }
        SharePreferenceUtil.setString(org.robolectric.RuntimeEnvironment.getApplication(), "blf_numbers", stored.toString());
    }

    @Test
    public void contactsPickedWithAnAccountBecomeMembersTheEngineWatches() throws Exception {
        ContactsRun.add("Bob", "Stone", "1002", null);
        ContactsRun.add("Carl", "Ames", "1003", null);
        BLFFragment screen = blf();
        Activity home = screen.getActivity();
        // OK on the members screen starts the picker for a result; the same request intent is kept
        // so the picker's result can be fed back to the home activity later.
        SettingsScreens.ok(screen);
        ContactsSelectActivity picker = AppRun.next(home, ContactsSelectActivity.class).get();
        IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        // The picker is started in BLF mode with a limit of 24 selections.
        assertTrue(asked.intent.getBooleanExtra("add_blf", false));
        assertEquals(24, asked.intent.getIntExtra("selected_limit", 0));

        // Tapping the parent row of the account name opens the account dialog; item 1 is the
        // second saved account, Lab.
        AppRun.click((View) picker.findViewById(R.id.defaultaccountname).getParent());
        ListView accounts = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        accounts.performItemClick(null, 1, 1);
        assertEquals("Lab", ((TextView) picker.findViewById(R.id.defaultaccountname)).getText().toString());
        ExpandableListView groups = picker.findViewById(R.id.expandlist);
        // Contacts load asynchronously, so the single group must exist before it is expanded.
        ContactsRun.waitFor("the contacts", () -> groups.getExpandableListAdapter().getGroupCount() == 1);
        groups.expandGroup(0);
        AppRun.idle(100);
        // Flat position 0 is the group header and 1 and 2 are its two contacts; getChildAt counts
        // only attached views, hence the subtraction of the first visible position.
        for (int flat = 1; flat <= 2; flat++) {
            groups.performItemClick(groups.getChildAt(flat - groups.getFirstVisiblePosition()), flat, groups.getItemIdAtPosition(flat));
        }
        Engine.told();
        AppRun.click(picker.findViewById(R.id.done));
        // Robolectric does not hand the picker's result back on its own, so it is delivered to the
        // home activity against the original request.
        shadowOf(home).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The save reaches nvram asynchronously, so the checks wait until the second member's
        // number is stored.
        SettingsScreens.waitFor(() -> "1003".equals(NvramJNI.nvramGet(BLFNvram.P_VALUE_MULTI_KEY_2_ID)));

        assertEquals(Arrays.asList("Bob Stone 1002 Lab Offline", "Carl Ames 1003 Lab Offline"), shown(screen));
        assertEquals("1002@#&$%1@#$%1003@#&$%1", SharePreferenceUtil.getString(home, "blf_numbers", ""));
        // Mode 1, account 1 for Lab, an empty name and the number.
        assertEquals("1 1  1002", slot(BLFNvram.P_VALUE_MULTI_KEY_1_MODE, BLFNvram.P_VALUE_MULTI_KEY_1_ACCT,
                BLFNvram.P_VALUE_MULTI_KEY_1_NAME, BLFNvram.P_VALUE_MULTI_KEY_1_ID));
        assertEquals("1 1  1003", slot(BLFNvram.P_VALUE_MULTI_KEY_2_MODE, BLFNvram.P_VALUE_MULTI_KEY_2_ACCT,
                BLFNvram.P_VALUE_MULTI_KEY_2_NAME, BLFNvram.P_VALUE_MULTI_KEY_2_ID));
        // Exactly two blfupdated messages and nothing else reach the engine between the drain and
        // here.
        assertEquals("blfupdated\nblfupdated\n", Engine.told());
    }

    @Test
    public void membersPastTheEighteenthUseTheExtraSlotsAndLeaveThemWhenRemoved() throws Exception {
        // Twenty members, 2000 to 2019, are two more than the eighteen numbered slot constants, so
        // the last two land in slots read by raw keys.
        String[] numbers = new String[20];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = String.valueOf(2000 + i);
        }
        members(numbers);
        BLFFragment screen = blf();
        Activity home = screen.getActivity();
        // Leaving the screen with back writes the members into nvram; the wait is on the twentieth
        // member's number.
        SettingsScreens.back(home);
        SettingsScreens.waitFor(() -> "2019".equals(NvramJNI.nvramGet("6602")));
        // Members written through the preference keep account 0, the first account.
        assertEquals("1 0  2017", slot(BLFNvram.P_VALUE_MULTI_KEY_18_MODE, BLFNvram.P_VALUE_MULTI_KEY_18_ACCT,
                BLFNvram.P_VALUE_MULTI_KEY_18_NAME, BLFNvram.P_VALUE_MULTI_KEY_18_ID));
        assertEquals("1 0  2018", slot("6001", "6201", "6401", "6601"));
        assertEquals("1 0  2019", slot("6002", "6202", "6402", "6602"));

        screen = SettingsScreens.open(SettingsScreens.shown(home, AdvanceSettingsFragment.class), "blf_member", BLFFragment.class);
        ListView list = list(screen);
        Engine.told();
        // Member 2018 is at index 18; setSelection scrolls it into view so its context menu can be
        // opened.
        list.setSelection(18);
        AppRun.idle(100);
        ContactsRun.contextMenu(list, 18, R.string.delete);
        ContactsRun.yes();
        SettingsScreens.waitFor(() -> "".equals(NvramJNI.nvramGet("6601")));
        // All four values of the freed slot are empty, so nv returns three spaces.
        assertEquals("   ", slot("6001", "6201", "6401", "6601"));
        assertTrue(Engine.told().startsWith("blfupdated\n"));
        // Twenty members minus the one deleted.
        assertEquals(19, list.getAdapter().getCount());

        list.setSelection(0);
        AppRun.idle(100);
        // Item 1 of the account dialog is Lab, so the first slot's account becomes 1.
        ContactsRun.contextMenu(list, 0, R.string.select_account);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        SettingsScreens.waitFor(() -> "1".equals(NvramJNI.nvramGet(BLFNvram.P_VALUE_MULTI_KEY_1_ACCT)));
        assertEquals("1 1  2000", slot(BLFNvram.P_VALUE_MULTI_KEY_1_MODE, BLFNvram.P_VALUE_MULTI_KEY_1_ACCT,
                BLFNvram.P_VALUE_MULTI_KEY_1_NAME, BLFNvram.P_VALUE_MULTI_KEY_1_ID));

        // Swiping row 1 removes 2001; the preference string now runs from 2000, on account 1,
        // straight to 2002, on account 0.
        AccountRun.swipe(list, 1);
        assertEquals(18, list.getAdapter().getCount());
        assertTrue(SharePreferenceUtil.getString(home, "blf_numbers", "").startsWith("2000@#&$%1@#$%2002@#&$%0@#$%"));
        SettingsScreens.back(home);
        // Removing 2001 empties its slot, the second, and does not move later members up: 2002
        // stays in the third slot and 2019 in its extra slot.
        SettingsScreens.waitFor(() -> "".equals(NvramJNI.nvramGet(BLFNvram.P_VALUE_MULTI_KEY_2_ID)));
        assertEquals("2002", NvramJNI.nvramGet(BLFNvram.P_VALUE_MULTI_KEY_3_ID));
        assertEquals("2019", NvramJNI.nvramGet("6602"));
    }

    @Test
    public void engineReportsPresenceShownOnTheMemberListAndInTheContacts() throws Exception {
        ContactsRun.add("Bob", "Stone", "1002", null);
        // Only 1002 has a contact, so the row for 1003 shows the number where a name would be.
        members("1002", "1003");
        AdvanceSettingsFragment advanced = SettingsScreens.advanced();
        SettingsScreens.tap(advanced, "blf_switch");
        BLFFragment screen = SettingsScreens.open(advanced, "blf_member", BLFFragment.class);
        HomeActivity home = (HomeActivity) screen.getActivity();
        assertEquals(Arrays.asList("Bob Stone 1002 Office Offline", "1003 1003 Office Offline"), shown(screen));
        AppRun.shot(home, "blf-offline");

        // Presence arrives as engine events with slot index, number, name and a status code;
        // traced through the asserts, 2 shows as Online, 4 as Busy and 0 as Offline.
        AppRun.engine("blf", 0, "1002", "Bob", 2);
        AppRun.engine("blf", 1, "1003", "", 4);
        List<String> presence = Arrays.asList("Bob Stone 1002 Office Online", "1003 1003 Office Busy");
        // The list refreshes asynchronously, so it is polled until both rows show the new
        // presence.
        SettingsScreens.waitFor(() -> shown(screen).equals(presence));
        assertEquals(presence, shown(screen));
        AppRun.shot(home, "blf-online-busy");

        // Two backs return to the home screen; the contacts entry and its middle tab show the SIP
        // contacts, where the same presence appears per contact.
        SettingsScreens.back(home);
        SettingsScreens.back(home);
        AppRun.click(home.findViewById(R.id.contacts_layout));
        home.findViewById(R.id.tab_middle).performClick();
        ListView contacts = home.findViewById(R.id.expandlist);
        ContactsRun.waitFor("SIP contacts", () -> contacts.getAdapter().getCount() == 1);
        assertEquals("Bob Stone Office Online", ContactsRun.row(contacts, 0, R.id.name, R.id.account_show, R.id.status));
        // A status of 0 for slot 0 turns Bob's contact row back to Offline.
        AppRun.engine("blf", 0, "1002", "Bob", 0);
        ContactsRun.waitFor("Bob offline", () -> ContactsRun.row(contacts, 0, R.id.name, R.id.account_show, R.id.status).endsWith("Offline"));
        assertEquals("Bob Stone Office Offline", ContactsRun.row(contacts, 0, R.id.name, R.id.account_show, R.id.status));
    }
}
