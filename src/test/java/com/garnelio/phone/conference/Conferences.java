package com.garnelio.phone.conference;

import android.app.Activity;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.HomeActivity;
import com.garnelio.account.Account;
import com.garnelio.account.AccountManager;
import com.garnelio.phone.conference.db.ConferenceDao;
import com.garnelio.phone.conference.entity.ConferenceEntity;
import com.garnelio.phone.conference.entity.MemberEntity;
import com.garnelio.phone.conference.ui.MemberView;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.phone.base.LineStatusBase;
import android.widget.ListView;
import org.robolectric.android.controller.ActivityController;

import org.robolectric.RuntimeEnvironment;

/** What the conference tests share: a registered account, stored conferences, the conference tab, the seats. */
public final class Conferences {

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
    public static ConferenceEntity store(String name, long startTime, String... numbers) {
        ConferenceEntity conference = new ConferenceEntity();
        conference.setConferenceName(name);
        conference.setStartTime(startTime);
        for (String number : numbers) {
            conference.addMember(new MemberEntity("", number, 0));
        }
        ConferenceDao.insertConference(RuntimeEnvironment.getApplication(), conference);
        return conference;
    }

    /** Starts the app and opens the conference tab. */
    public static HomeActivity tab() throws Exception {
        HomeActivity home = AppRun.home().get();
        AppRun.click(home.findViewById(R.id.conference_layout));
        return home;
    }

    /** The conference tab's own view (the contacts tab holds another android:id/list). */
    public static android.view.View tabView(HomeActivity home) {
        return home.getFragmentManager().findFragmentByTag("confernces").getView();
    }

    /** Taps the row of the conference tab, as the user does, and builds the screen it starts. */
    public static <T extends Activity> ActivityController<T> tap(HomeActivity home, int position, Class<T> started) {
        ListView list = tabView(home).findViewById(android.R.id.list);
        AppRun.idle(1000);
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        AppRun.idle(100);
        return AppRun.next(home, started);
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

    /** What a seat shows: its name and its status, "" for an empty seat. */
    public static String seat(Activity screen, int id) {
        MemberView seat = screen.findViewById(id);
        return text(seat, R.id.nameview) + "|" + text(seat, R.id.statusview);
    }

    public static String text(android.view.View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
