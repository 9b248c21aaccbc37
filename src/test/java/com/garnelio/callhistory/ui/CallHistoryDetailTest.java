/*
 * Exercises the call-history detail screen opened from the keypad tab: calls are written into the
 * log with ContactsRun.history before HomeActivity starts, then detail() finds a number's row,
 * taps its arrow and returns the detail list. Before each test the contacts host and a calling
 * account are set up, and after each one the lines are hung up. The tests follow the detail
 * through calling, messaging, saving the number as a contact, deleting its history and the limits
 * on unknown numbers; the last checks that keypad search and a ringing call both resolve a number
 * to a contact's name.
 */
package com.garnelio.callhistory.ui;

import static com.garnelio.contacts.ContactsRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.CallLog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.HomeActivity;
import com.garnelio.RealBack;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.contacts.ui.ContactDetailFragment;
import com.garnelio.contacts.ui.ContactsEditFragment;
import com.garnelio.host.Hosts;
import com.garnelio.message.ui.NewMessageDetailActivity;
import com.garnelio.phone.base.LineStatusBase;
import com.garnelio.phone.ui.Calls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

@RunWith(AppTestRunner.class)
@Config(shadows = RealBack.class)
public class CallHistoryDetailTest {

    @Before
    public void host() {
        Hosts.contacts();
        Calls.account();
    }

    @After
    public void hangUp() {
        Calls.hangUpAll();
    }

    /** Taps the detail arrow of the keypad tab's history row for that number; returns the detail list. */
    private static ListView detail(HomeActivity home, String number) throws Exception {
        ListView calls = home.findViewById(R.id.listView);
        // The list fills on a worker, so the row is waited for before its position is taken.
        waitFor("the history of " + number, () -> rows(calls, R.id.contact_number).contains(number));
        int position = rows(calls, R.id.contact_number).indexOf(number);
        // The arrow is found in a row view the adapter builds fresh for that position, not in a
        // laid-out child.
        AppRun.click(calls.getAdapter().getView(position, null, calls).findViewById(R.id.history_detail_layout));
        ListView detail = shown(home).getView().findViewById(R.id.listview);
        // In the layout these tests expect, calls start at row 3, so more than three rows means at
        // least one call is listed.
        waitFor("the detail of " + number, () -> detail.getAdapter().getCount() > 3);
        return detail;
    }

    @Test
    public void entryDetailCallsMessagesAndTurnsIntoTheNewContact() throws Exception {
        // Committed before AppRun.home() so the app sees it when it starts.
        SharePreferenceUtil.getSettingsSharePreference(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("dial_edit_settings", false).commit();
        history("1008", CallLog.Calls.MISSED_TYPE, 0, 0);
        history("1008", CallLog.Calls.INCOMING_TYPE, 30, 0);
        history("1009", CallLog.Calls.OUTGOING_TYPE, 5, 0);
        HomeActivity home = AppRun.home().get();
        ListView detail = detail(home, "1008");
        assertTrue(shown(home) instanceof CallHistoryDetailFragment);
        // Five rows: the header at 0, the number at 1, a row at 2 and the two calls of 1008 at 3
        // and 4; the call of 1009 is left out.
        assertEquals(5, detail.getAdapter().getCount());
        assertEquals("1008", row(detail, 0, R.id.nameView));
        // The 30-second incoming call was written after the missed one, so it comes first, shown
        // as 00:30, then 00:00.
        assertEquals(Arrays.asList("1008 00:30", "1008 00:00"),
                Arrays.asList(row(detail, 3, R.id.number, R.id.duration_time), row(detail, 4, R.id.number, R.id.duration_time)));

        View number = detail.getAdapter().getView(1, null, detail);
        assertEquals("1008", row(detail, 1, R.id.number));
        // The message button opens NewMessageDetailActivity with the number as its key_title
        // extra.
        AppRun.click(number.findViewById(R.id.messagebtn));
        Intent message = shadowOf(home).getNextStartedActivity();
        assertEquals(NewMessageDetailActivity.class.getName(), message.getComponent().getClassName());
        assertEquals("1008", message.getStringExtra("key_title"));
        AppRun.click(detail.getAdapter().getView(1, null, detail).findViewById(R.id.callbtn));
        // The call button on the number row must have sent a dial_full signal for 1008.
        assertTrue(Calls.signals().toString(), Calls.signals().contains("dial_full 0 1008 false false"));
        // Ends the call just placed, so it joins the history the contact detail shows later.
        Calls.hangUpAll();

        View topbar = shown(home).getView().findViewById(R.id.topbar);
        // Entry 0 of the detail's menu opens the editor to turn the number into a new contact.
        menu(topbar, 0);
        assertTrue(shown(home) instanceof ContactsEditFragment);
        View editor = shown(home).getView();
        ((EditText) editor.findViewById(R.id.firstname)).setText("Gus");
        // Saving from the editor's top bar leads to the new contact's detail.
        AppRun.click(editor.findViewById(R.id.topbar).findViewById(R.id.right_parent));
        waitFor("the contact's detail", () -> shown(home) instanceof ContactDetailFragment);
        ListView contact = shown(home).getView().findViewById(R.id.listview);
        // Six rows: Gus with his number and the history of 1008, now including the call placed
        // above.
        waitFor("Gus with his history and the call just made", () -> contact.getAdapter().getCount() == 6);
        assertEquals("Gus", row(contact, 0, R.id.nameView));
        // The number is saved with the SIP type.
        assertEquals("SIP 1008", row(contact, 1, R.id.number_type, R.id.number));
    }

    @Test
    public void deletingTheHistoryClosesTheDetailAndUnknownNumbersCannotBeCalled() throws Exception {
        history("1008", CallLog.Calls.MISSED_TYPE, 0, 0);
        // A number of -1 is listed as the unknown_number string, which detail() searches for
        // below.
        history("-1", CallLog.Calls.MISSED_TYPE, 0, 0);
        HomeActivity home = AppRun.home().get();
        ListView detail = detail(home, "1008");
        // Entry 1 of the menu deletes the number's history once the dialog is confirmed.
        menu(shown(home).getView().findViewById(R.id.topbar), 1);
        yes();
        waitFor("the detail closed", () -> !(shown(home) instanceof CallHistoryDetailFragment));
        assertEquals("Deleted", toast(home));
        ListView calls = home.findViewById(R.id.listView);
        // The keypad list reloads on a worker, so the removal of 1008 is waited for.
        waitFor("the history without 1008", () -> !rows(calls, R.id.contact_number).contains("1008"));

        String unknown = home.getString(R.string.unknown_number);
        detail = detail(home, unknown);
        assertEquals(home.getString(R.string.unknown_caller), row(detail, 0, R.id.nameView));
        View number = detail.getAdapter().getView(1, null, detail);
        assertEquals(unknown, row(detail, 1, R.id.number));
        // An unknown number cannot be called or messaged: both buttons are gone.
        assertEquals(View.GONE, number.findViewById(R.id.callbtn).getVisibility());
        assertEquals(View.GONE, number.findViewById(R.id.messagebtn).getVisibility());
    }

    @Test
    public void aRingingNumberAndTheKeypadSearchFindTheContact() throws Exception {
        add("alice", "Ray", null, "555-0100");
        add("Bob", "Stone", null, "555-0200");
        HomeActivity home = AppRun.home().get();
        ListView matches = home.findViewById(R.id.listView);
        // The full number 5550100 matches alice Ray alone.
        Calls.type(home.findViewById(R.id.numpad), "5550100");
        settle();
        assertEquals(Collections.singletonList("alice Ray"), rows(matches, R.id.contact_name));
        // Seven taps of Erase clear the seven typed digits.
        for (int i = 0; i < 7; i++) {
            home.findViewById(R.id.Erase).performClick();
        }
        Calls.type(home.findViewById(R.id.numpad), "1");
        settle();
        // Bob's 555-0200 holds no 1, so typing 1 must not list him.
        assertFalse(rows(matches, R.id.contact_name).toString(), rows(matches, R.id.contact_name).contains("Bob Stone"));

        // An incoming call from 5550100 with no caller name of its own.
        AppRun.engine("call", 2, 0, 0, 0, "5550100", "");
        // Takes the activity the ringing call starts off the queue.
        shadowOf(home).getNextStartedActivity();
        // The line's caller name is filled in from the contact later, hence the wait.
        waitFor("the caller's name", () -> "alice Ray".equals(LineStatusBase.instance().getLineObj(0).getCallerName()));
        Calls.hangUpAll();
    }
}
