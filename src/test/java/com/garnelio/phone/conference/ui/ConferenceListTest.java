/*
 * Checks the home screen's conference tab against conferences put into storage with
 * Conferences.store, which takes a name, a time in milliseconds and member numbers. openTab passes
 * the expected row count to Conferences.tab and keeps the tab's list and the home activity. The
 * tests cover the row format, the empty tab and its "+", deleting selected rows, and reloading
 * when storage or contacts change.
 */
package com.garnelio.phone.conference.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.HomeActivity;
import com.garnelio.contacts.ContactsRun;
import com.garnelio.host.Hosts;
import com.garnelio.phone.conference.Conferences;
import com.garnelio.phone.ui.CallActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** The conference tab: the stored conferences, "+", multi-select delete, the reloads. */
@RunWith(AppTestRunner.class)
public class ConferenceListTest {

    /**
     * Both fields are set by openTab and stay null until a test calls it.
     */
    private HomeActivity home;
    private ListView list;

    @Before
    public void setUp() {
        Hosts.contacts();
    }

    private void openTab(int rows) throws Exception {
        list = Conferences.tab(rows);
        home = Conferences.home;
    }

    @Test
    public void tabListsStoredConferencesWithMembersAndDates() throws Exception {
        ContactsRun.add("Ann", "Lee", null, "1002");
        Conferences.store("Weekly", new GregorianCalendar(2023, Calendar.NOVEMBER, 14, 22, 13).getTimeInMillis(), "1002", "1003");
        // Daily is stored second but listed first: rows come in the order of latest time first, as
        // the delete test's rows also show.
        Conferences.store("Daily", new GregorianCalendar(2024, Calendar.MARCH, 9, 16, 5).getTimeInMillis(), "1004");
        openTab(2);
        // The members' names come from the contacts, which a load may still be reading.
        ContactsRun.waitFor("the members' names", () -> ContactsRun.rows(list, R.id.members).contains("Ann Lee,1003"));
        // Each row joins title, time, members, day and month; 16:05 shows as "4:05 PM" and the
        // member 1002 as Ann Lee.
        assertEquals(Arrays.asList("Daily 4:05 PM 1004 9 Mar", "Weekly 10:13 PM Ann Lee,1003 14 Nov"),
                ContactsRun.rows(list, R.id.title, R.id.time, R.id.members, R.id.date, R.id.month));
    }

    @Test
    public void plusStartsAnEmptyConferenceOnTheCallScreen() throws Exception {
        openTab(0);
        // With no rows the tab shows no_conference_show, and "+" opens a call screen titled
        // new_conf with only the monitor in seat 0 and seats 1 to 5 empty.
        assertEquals(home.getString(R.string.no_conference_show), Conferences.text(Conferences.tabView(), R.id.empty));
        AppRun.click(Conferences.tabView().findViewById(R.id.right_parent));
        CallActivity call = AppRun.next(home, CallActivity.class).get();
        assertEquals(home.getString(R.string.new_conf), Conferences.text(call.findViewById(R.id.simple_option), R.id.option_textview_title));
        assertEquals(home.getString(R.string.monitor) + "|", Conferences.seat(call, R.id.memberView0));
        for (int seat : new int[] {R.id.memberView1, R.id.memberView2, R.id.memberView3, R.id.memberView4, R.id.memberView5}) {
            assertEquals("|", Conferences.seat(call, seat));
        }
        // Ending a conference with no members finishes the screen within 600 ms.
        AppRun.click(call.findViewById(R.id.endconf_btn));
        AppRun.idle(600);
        assertTrue(call.isFinishing());
    }

    @Test
    public void selectedConferencesAreDeleted() throws Exception {
        Conferences.store("One", 3000, "1001");
        Conferences.store("Two", 2000, "1002");
        Conferences.store("Three", 1000, "1003");
        openTab(3);
        // The long press enters select mode and ticks row 0, and the click adds row 2, so the bar
        // reads 2 selected.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getAdapter().getItemId(0));
        list.performItemClick(null, 2, list.getAdapter().getItemId(2));
        View bar = Conferences.tabView().findViewById(R.id.simple_option);
        assertEquals("2 " + home.getString(R.string.selected), Conferences.text(bar, R.id.select_text));
        // Delete asks to confirm; positive removes One and Three, toasts delete_successfully and
        // hides the select bar.
        AppRun.click(bar.findViewById(R.id.right_select_parent));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.delete_conferences_message), shadowOf(confirm).getMessage().toString());
        Conferences.press(confirm, DialogInterface.BUTTON_POSITIVE);
        ContactsRun.waitFor("the delete", () -> list.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Two 1002 0"), Conferences.stored());
        assertEquals(home.getString(R.string.delete_successfully), ContactsRun.toast(home));
        assertEquals(View.GONE, bar.findViewById(R.id.select_mode).getVisibility());
    }

    @Test
    public void deleteWithNothingSelectedOnlySaysSo() throws Exception {
        Conferences.store("One", 3000, "1001");
        openTab(1);
        // The long press ticks row 0 and the click unticks it, so delete finds nothing: it toasts
        // noitem_selected and storage keeps One.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getAdapter().getItemId(0));
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        AppRun.click(Conferences.tabView().findViewById(R.id.right_select_parent));
        assertEquals(home.getString(R.string.noitem_selected), ContactsRun.toast(home));
        assertEquals(Arrays.asList("One 1001 0"), Conferences.stored());
    }

    @Test
    public void listReloadsWhenConferencesOrContactsChange() throws Exception {
        Conferences.store("One", 1000, "1002");
        openTab(1);
        // Storing while the tab is open reloads the list, and a later contact for 1002 reloads it
        // again with the name Ann Lee.
        Conferences.store("Two", 2000, "1003");
        ContactsRun.waitFor("the new conference", () -> list.getAdapter().getCount() == 2);
        ContactsRun.add("Ann", "Lee", null, "1002");
        ContactsRun.waitFor("the contact's name", () -> ContactsRun.rows(list, R.id.members).contains("Ann Lee"));
    }

}
