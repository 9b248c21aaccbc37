/*
 * Checks the call log through the running app: each test makes calls through the Calls helpers or
 * writes rows directly, then reads calls.db with a raw query, the keypad tab's list through its
 * adapter, and the missed-call badge and notification. setUp opens HomeActivity before each test
 * and tearDown hangs up every line, so no call outlives its test. The first test depends on its
 * order of steps: a stored outgoing call, then a missed one that raises the badge, then the keypad
 * search, then the right tab, whose opening marks the rows read.
 */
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

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.HomeActivity;
import com.garnelio.callhistory.db.CallHistoryDBHelper;
import com.garnelio.callhistory.db.CallHistoryDao;
import com.garnelio.callhistory.entity.CallHistoryEntity;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.phone.ui.CallActivity;
import com.garnelio.phone.ui.Calls;
import com.garnelio.settings.CallSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The call history: calls.db rows of finished and missed calls, the keypad tab's lists, the missed-call badge. */
@RunWith(AppTestRunner.class)
public class CallHistoryTest {

    /**
     * The home screen every helper reads; it is set anew before each test.
     */
    private ActivityController<HomeActivity> home;

    @Before
    public void setUp() throws Exception {
        home = Calls.home(true);
    }

    @After
    public void tearDown() {
        Calls.hangUpAll();
    }

    /** calls.db as "number type read" rows, newest first. */
    private List<String> stored() {
        List<String> rows = new ArrayList<>();
        CallHistoryDBHelper helper = new CallHistoryDBHelper(home.get());
        // Ordered by _id descending, so the row inserted last comes first; the helper is closed in
        // finally even if the query throws.
        try (Cursor cursor = helper.open().rawQuery("SELECT number, call_type, is_read FROM calls ORDER BY _id DESC", null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + " " + cursor.getInt(1) + " " + cursor.getInt(2));
            }
        } finally {
            helper.close();
        }
        return rows;
    }

    /** What the keypad tab's rows show: a contact's name, else the number. */
    private List<String> shown() {
        ListView list = Calls.dialer(home.get()).findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built by the adapter for its position rather than read from laid-out
            // children, so rows off screen are counted too.
            View row = list.getAdapter().getView(i, null, list);
            String name = Calls.text(row, R.id.contact_name);
            // An empty contact_name means the number has no contact, so the number is used
            // instead; a row for 1002 with no name yields "1002".
            rows.add(name.isEmpty() ? Calls.text(row, R.id.contact_number) : name);
        }
        return rows;
    }

    private View badge() {
        return Calls.dialer(home.get()).findViewById(R.id.unread_tag);
    }

    private boolean missedCallNotified() {
        for (Notification n : shadowOf(home.get().getSystemService(NotificationManager.class)).getAllNotifications()) {
            // A notification counts when its EXTRA_TITLE equals the unread_misscall_status string;
            // its other fields are not looked at.
            if (home.get().getString(R.string.unread_misscall_status).equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void callsAreStoredListedSearchedAndMissedOnesFlaggedUntilSeen() throws Exception {
        Calls.contact("Dave", "1004");
        ActivityController<CallActivity> call = Calls.dial(home.get(), "1002");
        call.get().findViewById(R.id.endcall_btn).performClick();
        // Lets the end-of-call work run before calls.db is read; the row expected is 1002, type 2,
        // not read.
        Calls.idle(600);
        Calls.close(call);
        assertEquals("[1002 2 0]", stored().toString());
        assertFalse(badge().isShown());

        // The engine reports a call from 1003 named Carol; the two later signals end it
        // unanswered, which the test expects stored as type 3.
        Calls.engine("call", 2, 0, 0, 0, "1003", "Carol");
        call = Calls.screen(home.get());
        Calls.engine("call", 7, 0, 0, 0, "", "");
        Calls.engine("call", 0, 0, 0, 0, "", "");
        Calls.idle(600);
        Calls.close(call);
        // The badge and notification are only checked after the activity has gone through pause
        // and resume.
        home.pause().resume();
        assertEquals("[1003 3 0, 1002 2 0]", stored().toString());
        assertEquals("1", Calls.text(badge(), R.id.unread_tag));
        assertTrue(badge().isShown() && missedCallNotified());

        Calls.settle();
        // History rows come first, newest first, then Dave, a contact with no call; Carol shows by
        // the name the engine gave.
        assertEquals("[Carol, 1002, Dave]", shown().toString());
        Calls.type(home.get().findViewById(R.id.numpad), "3");
        Calls.settle();
        // Typing 3 drops 1002, which has no 3, while Carol and Dave stay.
        assertEquals("[Carol, Dave]", shown().toString());
        Calls.dialer(home.get()).findViewById(R.id.Erase).performClick();

        // Opening the right tab sets is_read to 1 on both rows, which takes away the badge and the
        // missed-call notification.
        AppRun.click(Calls.dialer(home.get()).findViewById(R.id.tab_right));
        Calls.settle();
        assertEquals("[Carol, Dave]", shown().toString());
        assertEquals("[1003 3 1, 1002 2 1]", stored().toString());
        assertFalse(badge().isShown() || missedCallNotified());
    }

    @Test
    public void aNumberIsListedOnceWithItsNewestCall() {
        long now = System.currentTimeMillis();
        for (int type : new int[] {CallHistoryDBHelper.CALLS_TYPE.OUTGOING_TYPE, CallHistoryDBHelper.CALLS_TYPE.MISSED_TYPE}) {
            CallHistoryEntity call = new CallHistoryEntity();
            call.setNumber("1002");
            call.setCalll_type(type);
            // The missed call is dated a minute after the outgoing one, so it is the newest call
            // for 1002.
            call.setDate(type == CallHistoryDBHelper.CALLS_TYPE.MISSED_TYPE ? now : now - 60000);
            CallHistoryDao.addNewHistory(home.get(), call);
        }
        CallHistoryDBHelper helper = new CallHistoryDBHelper(home.get());
        try {
            // With false the map is expected to hold one entry per number, here one for 1002
            // carrying the missed call's date.
            List<Map<String, Object>> listed = new CallHistoryDao(helper.open()).getCallHistoryMap(home.get(), false);
            assertEquals(1, listed.size());
            assertEquals(now, listed.get(0).get(CallHistoryDBHelper.DATE));
        } finally {
            helper.close();
        }
    }

    @Test
    public void aCallThatDoNotDisturbHeldBackIsStoredAsMissed() throws Exception {
        // The ringtone query gives 0 before do-not-disturb is set and 1 after, showing the setting
        // has taken hold before the held-back call arrives.
        assertEquals(0, Calls.engine("get_ringtone"));
        SharePreferenceUtil.setDNDMode(home.get(), CallSettings.DND_PREFERENCE_VALUE_MODE_1);
        CallSettings.instance().setDndEnabled(true);
        assertEquals(1, Calls.engine("get_ringtone"));
        // A call held back by do-not-disturb is expected in calls.db as an unread missed row, and
        // the badge reads 1.
        Calls.engine("missed_call_full", 0, "1005", "Eve");
        assertEquals("[1005 3 0]", stored().toString());
        assertEquals("1", Calls.text(badge(), R.id.unread_tag));
    }
}
