package com.garnelio.phone.conference;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.HomeActivity;
import com.garnelio.account.Account;
import com.garnelio.account.AccountManager;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.contacts.ContactsRun;
import com.garnelio.host.Engine;
import com.garnelio.phone.base.LineStatusBase;
import com.garnelio.phone.conference.db.ConferenceDao;
import com.garnelio.phone.conference.entity.ConferenceEntity;
import com.garnelio.phone.conference.entity.MemberEntity;
import com.garnelio.phone.conference.ui.ConferenceDetailActivity;
import com.garnelio.phone.conference.ui.MemberView;
import com.garnelio.phone.conference.ui.NewAddMemberActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** What the conference tests share: a registered account, stored conferences, the screens as the user opens them. */
public final class Conferences {

    public static HomeActivity home;
    private static ShadowActivity.IntentForResult asked;
    private static ActivityController<ConferenceDetailActivity> detail;

    private Conferences() {
    }

    /** Saves an account as the account screen does; the engine stand-in registers it (restart_stack → status 2). */
    public static void account(int id, String name, String user) {
        Account account = AccountManager.instance().getAccountByAccountID(id);
        account.setActive(true);
        account.setAccountName(name);
        account.setSipServer("sip.example.test");
        account.setSipUserID(user);
        account.setSipAuthID(user);
        AccountManager.instance().updateAccount(id, account, RuntimeEnvironment.getApplication());
        AppRun.idle(100);
    }

    /** A conference as the app stores it when one is started: name, start time, numbers on account 0. */
    public static void store(String name, long startTime, String... numbers) {
        ConferenceEntity conference = new ConferenceEntity();
        conference.setConferenceName(name);
        conference.setStartTime(startTime);
        for (String number : numbers) {
            conference.addMember(new MemberEntity("", number, 0));
        }
        ConferenceDao.insertConference(RuntimeEnvironment.getApplication(), conference);
    }

    /** The stored conferences, newest first, as "name numbers accounts". */
    public static List<String> stored() {
        List<String> rows = new ArrayList<>();
        for (ConferenceEntity conference : ConferenceDao.queryConference(RuntimeEnvironment.getApplication())) {
            rows.add(conference.getConferenceName() + " " + conference.getGroup() + " " + conference.getAccounts());
        }
        return rows;
    }

    /** Starts the app and opens the conference tab once it lists that many conferences. */
    public static ListView tab(int rows) throws Exception {
        home = AppRun.home().get();
        AppRun.click(home.findViewById(R.id.conference_layout));
        ListView list = tabView().findViewById(android.R.id.list);
        ContactsRun.waitFor(rows + " rows", () -> list.getAdapter().getCount() == rows);
        return list;
    }

    /** The conference tab's own view (the contacts tab holds another android:id/list). */
    public static View tabView() {
        return home.getFragmentManager().findFragmentByTag("confernces").getView();
    }

    /** Stores "Weekly" with these numbers, starts the app and opens its detail from the conference tab. */
    public static ConferenceDetailActivity detail(String... numbers) throws Exception {
        store("Weekly", 1000, numbers);
        ListView list = tab(1);
        AppRun.idle(1000);
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        AppRun.idle(100);
        detail = AppRun.next(home, ConferenceDetailActivity.class);
        return detail.get();
    }

    /** The add screen the detail started for its result, built as the system would (the detail pauses). */
    public static NewAddMemberActivity addScreen() {
        asked = shadowOf(detail.get()).getNextStartedActivityForResult();
        detail.pause();
        return Robolectric.buildActivity(NewAddMemberActivity.class, asked.intent).setup().get();
    }

    /** Hands the finished add screen's result back to the detail, which resumes. */
    public static void returnFrom(Activity add) {
        shadowOf(detail.get()).receiveResult(asked.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        detail.resume();
        AppRun.idle(100);
    }

    /** Presses and releases each key on the keypad that holds the Digit views. */
    public static void type(View keypad, String digits) {
        int[] ids = {R.id.Digit0, R.id.Digit1, R.id.Digit2, R.id.Digit3, R.id.Digit4, R.id.Digit5, R.id.Digit6,
                R.id.Digit7, R.id.Digit8, R.id.Digit9};
        for (char c : digits.toCharArray()) {
            View key = keypad.findViewById(ids[c - '0']);
            key.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
            key.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        }
    }

    /** The conference signals the app sent the engine since the last look, one a line. */
    public static String told() {
        return Engine.told().replaceAll("(?m)^(?!conf_|mic_block|endconf|endcall|change_hold|key).*\\n", "");
    }

    /** Presses a button of the dialog on screen; its buttons act through a posted message. */
    public static void press(Dialog dialog, int button) {
        ((android.app.AlertDialog) dialog).getButton(button).performClick();
        AppRun.idle(100);
    }

    /** Ends every line still up (the engine stand-in's lines outlive a test of the class). */
    public static void hangUp() {
        for (int line = 0; line < LineStatusBase.MAX_LINE_COUNT; line++) {
            if (LineStatusBase.instance().getLineObj(line).getState() != LineStatusBase.STATUS_IDLE) {
                PhoneJNI.instance().handleGuiEvent("endcall", line);
            }
        }
        AppRun.idle(700);
    }

    /** What a seat shows: its name and its status. */
    public static String seat(Activity screen, int id) {
        MemberView seat = screen.findViewById(id);
        return text(seat, R.id.nameview) + "|" + text(seat, R.id.statusview);
    }

    /** Taps the seat's operator button (delete, mute or redial, as the mode has it). */
    public static void operate(Activity screen, int seat) {
        AppRun.click(screen.findViewById(seat).findViewById(R.id.operator_view));
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
