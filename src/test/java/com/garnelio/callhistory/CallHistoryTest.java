package com.garnelio.callhistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.HomeActivity;
import com.garnelio.callhistory.db.CallHistoryDBHelper;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.phone.ui.CallActivity;
import com.garnelio.phone.ui.Calls;
import com.garnelio.settings.CallSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The call history: calls.db rows for finished and missed calls, the dialer's lists, the missed-call badge. */
@RunWith(AppTestRunner.class)
public class CallHistoryTest {

    private ActivityController<HomeActivity> home;

    @Before
    public void setUp() throws Exception {
        home = Calls.home(true);
    }

    @After
    public void tearDown() {
        Calls.hangUpAll();
    }

    /** Rows of calls.db as "number type read", newest first. */
    private static List<String> rows() {
        CallHistoryDBHelper helper = new CallHistoryDBHelper(RuntimeEnvironment.getApplication());
        List<String> rows = new ArrayList<String>();
        try (Cursor cursor = helper.open().rawQuery("SELECT number, call_type, is_read FROM calls ORDER BY _id DESC", null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + " " + cursor.getInt(1) + " " + cursor.getInt(2));
            }
        } finally {
            helper.close();
        }
        return rows;
    }

    private void outgoing(String number) throws Exception {
        ActivityController<CallActivity> call = Calls.dial(home.get(), number);
        call.get().findViewById(R.id.endcall_btn).performClick();
        Calls.idle(600);
        Calls.close(call);
        home.pause().resume();
    }

    private void missed(String number, String name) throws Exception {
        Calls.engine("call", 2, 0, 0, 0, number, name);
        ActivityController<CallActivity> call = Calls.screen(home.get());
        Calls.engine("call", 7, 0, 0, 0, "", "");
        Calls.engine("call", 0, 0, 0, 0, "", "");
        Calls.idle(600);
        Calls.close(call);
        home.pause().resume();
    }

    private View badge() {
        return Calls.dialer(home.get()).findViewById(R.id.unread_tag);
    }

    private boolean missedCallNotified() {
        for (Notification n : shadowOf(home.get().getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (home.get().getString(R.string.unread_misscall_status).equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void finishedAndMissedCallsAreWrittenAndTheMissedOneIsFlagged() throws Exception {
        outgoing("1002");
        assertEquals("[1002 2 0]", rows().toString());
        assertFalse(badge().isShown());

        missed("1003", "Carol");
        assertEquals("[1003 3 0, 1002 2 0]", rows().toString());
        assertTrue(badge().isShown());
        assertEquals("1", ((TextView) badge()).getText().toString());
        assertTrue(missedCallNotified());
    }

    @Test
    public void dialerListsAllOrMissedAndSearchesHistoryWithContacts() throws Exception {
        Calls.contact("Dave", "1004");
        outgoing("1002");
        missed("1003", "Carol");
        Calls.settle();
        ListView list = Calls.dialer(home.get()).findViewById(R.id.listView);
        assertEquals("[Carol, 1002, Dave]", rows(list).toString());

        Calls.type(home.get().findViewById(R.id.numpad), "3");
        Calls.settle();
        assertEquals("[Carol, Dave]", rows(list).toString());
        Calls.dialer(home.get()).findViewById(R.id.Erase).performClick();

        AppRun.click(Calls.dialer(home.get()).findViewById(R.id.tab_right));
        Calls.settle();
        assertEquals("[Carol, Dave]", rows(list).toString());
        assertEquals("[1003 3 1, 1002 2 0]", rows().toString());
        assertFalse(badge().isShown());
        assertFalse(missedCallNotified());
    }

    @Test
    public void aCallThatDoNotDisturbHeldBackIsStoredAsMissed() throws Exception {
        SharePreferenceUtil.setDNDMode(home.get(), CallSettings.DND_PREFERENCE_VALUE_MODE_1);
        CallSettings.instance().setDndEnabled(true);
        assertEquals(1, Calls.engine("get_ringtone"));
        Calls.engine("missed_call_full", 0, "1005", "Eve");
        assertEquals("[1005 3 0]", rows().toString());
        assertEquals("1", ((TextView) badge()).getText().toString());
    }

    /** What the dialer's rows show: the contact's name, or the number of a call from no contact. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = row.findViewById(R.id.contact_name);
            rows.add(name.getText().length() > 0 ? name.getText().toString() : ((TextView) row.findViewById(R.id.contact_number)).getText().toString());
        }
        return rows;
    }
}
