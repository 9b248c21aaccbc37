/*
 * Checks the conference detail screen that Conferences.detail opens for the given member numbers:
 * seat texts, renaming, removing a member, deleting the conference, and the guards on start. setUp
 * prepares contacts with Ann Lee at 1002 and takes off any signals already sent. Tests add account
 * 0 only when they need it, because without it start only toasts. Conferences.stored lists each
 * stored conference as name, comma-joined members and one 0 per member. Starting adds a row beside
 * the Weekly one the detail came from, so assertions show both.
 */
package com.garnelio.phone.conference.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.HomeActivity;
import com.garnelio.contacts.ContactsRun;
import com.garnelio.host.Hosts;
import com.garnelio.phone.conference.Conferences;
import com.garnelio.phone.ui.CallActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

/** A conference's detail: its seats, rename, delete the conference or a member, start it, the choice of members. */
@RunWith(AppTestRunner.class)
public class ConferenceDetailTest {

    @Before
    public void setUp() throws Exception {
        Hosts.contacts();
        ContactsRun.add("Ann", "Lee", null, "1002");
        // Taken off here so each test's told assertion covers only the signals that test causes.
        Conferences.told();
    }

    @After
    public void tearDown() {
        Conferences.hangUp();
    }

    @Test
    public void renamedConferenceStartsWithEachSeatDialed() throws Exception {
        Conferences.account(0, "Office", "1001");
        ConferenceDetailActivity detail = Conferences.detail("1002", "1003");
        // Seat 1 resolves 1002 to the contact's name, seat 2 keeps the bare 1003, and seat 3 is
        // empty ("|") because only two members were given.
        assertTrue(Conferences.seat(detail, R.id.memberView1).startsWith("Ann Lee|"));
        assertTrue(Conferences.seat(detail, R.id.memberView2).startsWith("1003|"));
        assertEquals("|", Conferences.seat(detail, R.id.memberView3));

        // Renaming changes the detail's title bar at once.
        AppRun.click(detail.findViewById(R.id.option_textview_title));
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.conference_name)).setText("Board");
        Conferences.press(rename, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Board", Conferences.text(detail.findViewById(R.id.simple_option), R.id.option_textview_title));

        // Start sends one conf_add_user per member and closes the detail; storage then holds Board
        // as a new row, and Weekly is left unchanged.
        AppRun.click(detail.findViewById(R.id.start_conf));
        assertEquals("conf_add_user\nconf_add_user\n", Conferences.told());
        assertTrue(detail.isFinishing());
        assertEquals("[Board 1002,1003 0,0, Weekly 1002,1003 0,0]", Conferences.stored().toString());

        // The call screen carries the name Board, but the seat's contact name can arrive later, so
        // the test waits before reading calling.
        AppRun.engine("call", 3, 0, 0, 0, "1002", "");
        CallActivity call = AppRun.next(Conferences.home, CallActivity.class).get();
        assertEquals("Board", Conferences.text(call.findViewById(R.id.simple_option), R.id.option_textview_title));
        com.garnelio.contacts.ContactsRun.waitFor("the caller's name", () -> Conferences.seat(call, R.id.memberView1).startsWith("Ann Lee"));
        assertEquals("Ann Lee|" + call.getString(R.string.calling), Conferences.seat(call, R.id.memberView1));
    }

    @Test
    public void deletedMemberIsLeftOutAndDeleteRemovesTheConference() throws Exception {
        Conferences.account(0, "Office", "1001");
        ConferenceDetailActivity detail = Conferences.detail("1002", "1003");
        // A tap on a seat's operator view removes that member, leaving "|"; start then sends a
        // single conf_add_user and stores a conference with only 1003.
        AppRun.click(detail.findViewById(R.id.memberView1).findViewById(R.id.operator_view));
        assertEquals("|", Conferences.seat(detail, R.id.memberView1));
        AppRun.click(detail.findViewById(R.id.start_conf));
        assertEquals("conf_add_user\n", Conferences.told());
        assertEquals("[Weekly 1003 0, Weekly 1002,1003 0,0]", Conferences.stored().toString());

        android.widget.ListView list = Conferences.tabView().findViewById(android.R.id.list);
        // Both rows must be loaded before clicking; row 1 is then the original two-member Weekly,
        // the one del_conf removes.
        ContactsRun.waitFor("the new row", () -> list.getAdapter().getCount() == 2);
        AppRun.idle(1000);
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        ConferenceDetailActivity again = AppRun.next(Conferences.home, ConferenceDetailActivity.class).get();
        AppRun.click(again.findViewById(R.id.del_conf));
        ContactsRun.waitFor("the delete", again::isFinishing);
        assertEquals("[Weekly 1003 0]", Conferences.stored().toString());
    }

    @Test
    public void startWithoutAccountOrMembersOnlySaysSo() throws Exception {
        ConferenceDetailActivity detail = Conferences.detail("1003");
        // Without account 0, start toasts check_account_toast; with the account but its only
        // member removed, it toasts conference_member_null_toast; neither sends a signal.
        AppRun.click(detail.findViewById(R.id.start_conf));
        assertEquals(detail.getString(R.string.check_account_toast), ContactsRun.toast(detail));
        Conferences.account(0, "Office", "1001");
        AppRun.click(detail.findViewById(R.id.memberView1).findViewById(R.id.operator_view));
        AppRun.click(detail.findViewById(R.id.start_conf));
        assertEquals(detail.getString(R.string.conference_member_null_toast), ContactsRun.toast(detail));
        assertEquals("", Conferences.told());
    }

    @Test
    public void moreThanFiveMembersAskWhichToTake() throws Exception {
        Conferences.account(0, "Office", "1001");
        // Seven members (1000 is the stored time) is more than five, so opening the row asks which
        // members to take instead of opening the detail.
        Conferences.store("Weekly", 1000, "1001", "1002", "1003", "1004", "1005", "1006", "1007");
        android.widget.ListView list = Conferences.tab(1);
        AppRun.idle(1000);
        HomeActivity home = Conferences.home;
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(7, choice.getListView().getAdapter().getCount());
        // Item 0 is 1001 and item 1 shows 1002 as Ann Lee, so the choice lists members in stored
        // order with contact names.
        assertEquals("Ann Lee", choice.getListView().getAdapter().getItem(1).toString());
        // Six ticked is too many: positive only toasts conf_top_text_tip_f and the dialog stays
        // open.
        for (int i = 0; i < 6; i++) {
            choice.getListView().performItemClick(null, i, i);
        }
        Conferences.press(choice, DialogInterface.BUTTON_POSITIVE);
        assertEquals(home.getString(R.string.conf_top_text_tip_f), ContactsRun.toast(home));
        assertTrue(choice.isShowing());
        // Clicking items 0 to 3 again unticks them, leaving items 4 and 5 (1005 and 1006) as the
        // detail's only two seats.
        for (int i = 0; i < 4; i++) {
            choice.getListView().performItemClick(null, i, i);
        }
        Conferences.press(choice, DialogInterface.BUTTON_POSITIVE);
        ConferenceDetailActivity detail = AppRun.next(Conferences.home, ConferenceDetailActivity.class).get();
        assertTrue(Conferences.seat(detail, R.id.memberView1).startsWith("1005|"));
        assertTrue(Conferences.seat(detail, R.id.memberView2).startsWith("1006|"));
        assertEquals("|", Conferences.seat(detail, R.id.memberView3));
    }
}
