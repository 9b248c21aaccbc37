/*
 * Tests the contact detail screen: contacts and call-log rows are written before the contacts tab
 * opens, then open() taps a contact and returns its detail list. The first test follows each
 * number's buttons and checks that only calls to the contact's numbers appear, with their
 * durations; the second walks the top bar's menu through favourite, clearing the history, editing
 * and deleting. Each test starts the contacts host and hangs up every line at the end.
 */
package com.garnelio.contacts.ui;

import static com.garnelio.contacts.ContactsRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.CallLog;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.ListView;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.HomeActivity;
import com.garnelio.callhistory.db.CallHistoryDBHelper;
import com.garnelio.callhistory.db.CallHistoryDao;
import com.garnelio.RealBack;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.host.Hosts;
import com.garnelio.message.entity.MessagePair;
import com.garnelio.message.ui.NewMessageDetailActivity;
import com.garnelio.phone.ui.Calls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

@RunWith(AppTestRunner.class)
@Config(shadows = RealBack.class)
public class ContactDetailTest {

    /**
     * Type and number ids together, so a number row reads like "SIP 1003".
     */
    private static final int[] NUMBER = {R.id.number_type, R.id.number};

    @Before
    public void host() {
        Hosts.contacts();
    }

    @After
    public void hangUp() {
        Calls.hangUpAll();
    }

    @Test
    public void numbersCallVideoCallAndMessageWithTheirHistory() throws Exception {
        Calls.account();
        SharePreferenceUtil.getSettingsSharePreference(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putBoolean("dial_edit_settings", false).commit();
        add("Carl", "Ames", "1003", "555-0111");
        history("1003", CallLog.Calls.INCOMING_TYPE, 65, 0);
        history("5550111", CallLog.Calls.MISSED_TYPE, 0, 0);
        // A call to 1004, which is not Carl's number, so it must stay out of his detail.
        history("1004", CallLog.Calls.OUTGOING_TYPE, 5, 0);
        HomeActivity home = contactsTab();
        ListView detail = open(home, "Carl Ames");
        // Six rows: the header, two numbers, a row at 3 and Carl's two calls; the missed call is
        // matched to 555-0111 though the log holds it without dashes.
        waitFor("the history", () -> detail.getAdapter().getCount() == 6);
        assertEquals("Carl Ames", row(detail, 0, R.id.nameView));
        assertEquals(Arrays.asList("SIP 1003", "Mobile 555-0111"), Arrays.asList(row(detail, 1, NUMBER), row(detail, 2, NUMBER)));
        assertEquals("5550111 00:00", row(detail, 4, R.id.number, R.id.duration_time));
        // 65 seconds shows as 01:05.
        assertEquals("1003 01:05", row(detail, 5, R.id.number, R.id.duration_time));

        View phone = detail.getAdapter().getView(2, null, detail);
        // The phone-number row has no video call button, so the video call below is made from the
        // SIP row at position 1.
        assertEquals(View.GONE, phone.findViewById(R.id.videocallbtn).getVisibility());
        // Runs past the app's 500 ms double-click guard before the next tap.
        AppRun.idle(600);
        View sip = detail.getAdapter().getView(1, null, detail);
        sip.findViewById(R.id.messagebtn).performClick();
        Intent message = shadowOf(home).getNextStartedActivity();
        assertEquals(NewMessageDetailActivity.class.getName(), message.getComponent().getClassName());
        // The message screen gets a MessagePair whose group holds the SIP number alone.
        assertEquals(Collections.singletonList("1003"), ((MessagePair) message.getSerializableExtra("key_group")).mGroups);

        AppRun.idle(5100);
        detail.getAdapter().getView(1, null, detail).findViewById(R.id.videocallbtn).performClick();
        // A video call to the SIP number; the third field of the signal is true here and false for
        // the voice call below.
        assertTrue(Calls.signals().toString(), Calls.signals().contains("dial_full 0 1003 true false"));
        Calls.hangUpAll();
        AppRun.idle(5100);
        detail.getAdapter().getView(2, null, detail).findViewById(R.id.callbtn).performClick();
        // The phone number is dialled without its dashes.
        assertTrue(Calls.signals().toString(), Calls.signals().contains("dial_full 0 5550111 false false"));
    }

    @Test
    public void menuFavouritesDeletesHistoryEditsAndDeletes() throws Exception {
        long carl = add("Carl", "Ames", "1003", null);
        add("Bob", "Stone", "1002", null);
        history("1003", CallLog.Calls.INCOMING_TYPE, 65, 0);
        HomeActivity home = contactsTab();
        ListView detail = open(home, "Carl Ames");
        // Four rows: the header, the SIP number, one more row and the one call of 1003.
        waitFor("the history", () -> detail.getAdapter().getCount() == 4);
        View topbar = shown(home).getView().findViewById(R.id.topbar);

        // Entry 3 of the menu adds Carl to the favourites, shown by the toast and by STARRED
        // becoming 1.
        menu(topbar, 3);
        waitFor("the favourite", () -> "Added".equals(toast(home)));
        assertEquals(Collections.singletonList("1"),
                query(RawContacts.CONTENT_URI, new String[]{RawContacts.STARRED}, RawContacts.CONTACT_ID + "=?", "" + carl));

        // Entry 2, once confirmed, removes his calls from calls.db, leaving two rows in the
        // detail.
        menu(topbar, 2);
        yes();
        waitFor("the history deleted", () -> detail.getAdapter().getCount() == 2);
        assertTrue(new CallHistoryDao(new CallHistoryDBHelper(home).open()).queryList(home, new String[]{"1003"}).isEmpty());

        // Entry 0 opens the editor with Carl's contact id as its argument; back returns to the
        // detail.
        menu(topbar, 0);
        assertTrue(shown(home) instanceof ContactsEditFragment);
        assertEquals(carl, shown(home).getArguments().getLong("contactId"));
        home.onBackPressed();
        AppRun.idle(100);
        assertTrue(shown(home) instanceof ContactDetailFragment);

        // Entry 1, once confirmed, deletes Carl: the detail closes and only Bob's raw contact is
        // left.
        menu(topbar, 1);
        yes();
        waitFor("the contact deleted", () -> !(shown(home) instanceof ContactDetailFragment));
        assertEquals("Deleted", toast(home));
        assertEquals(1, query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID}, null).size());
        ListView list = home.findViewById(R.id.expandlist);
        waitFor("the list without Carl", () -> list.getAdapter().getCount() == 1);
    }
}
