/*
 * Places calls from the home screen's keypad tab and checks both the signals the app sends to the
 * engine, read back from the log through Calls.sent and Calls.count, and the call screen that
 * follows. start boots home through Calls.home, with or without account 0, and keeps its
 * controller. backHome ends the call, closes the finished screen, then pauses and resumes home so
 * the keypad is in front again. tearDown ends all six engine lines and closes any screens left,
 * because lines outlive a test.
 */
package com.garnelio.phone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.HomeActivity;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.phone.base.LineStatusBase;
import com.garnelio.settings.CallSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

/** Placing a call from the keypad tab: the number reaches the engine and the call screen follows its events. */
@RunWith(AppTestRunner.class)
public class CallTest {

    /**
     * Kept so backHome can pause and resume home after a call screen closes.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    private void start(boolean withAccount) throws Exception {
        controller = Calls.home(withAccount);
        home = controller.get();
    }

    @After
    public void tearDown() {
        Calls.hangUpAll();
    }

    private void type(String keys) throws Exception {
        Calls.type(home.findViewById(R.id.numpad), keys);
    }

    private void dialButton() {
        // Clicks dial, then lets 100 ms pass so the app acts on the click before the test reads
        // the signals or the next screen.
        home.findViewById(R.id.dial_btn_layout).performClick();
        AppRun.idle(100);
    }

    /** The user ends the call and is back on the keypad. */
    private void backHome(ActivityController<CallActivity> call) {
        call.get().findViewById(R.id.endcall_btn).performClick();
        Calls.idle(600);
        assertTrue(call.get().isFinishing());
        // Calls.close plays the system's part for the finished screen, and the pause and resume
        // bring home back to the foreground.
        Calls.close(call);
        controller.pause().resume();
        AppRun.idle(600);
    }

    @Test
    public void keypadDialGoesThroughCallingToTalking() throws Exception {
        start(true);
        type("1002");
        assertEquals("1002", Calls.text(home, R.id.Adress));
        dialButton();
        Calls.sent("dial_full 0 1002 false false");
        CallActivity call = Calls.screen(home).get();
        Calls.idle(500);
        assertEquals(LineStatusBase.STATUS_CONNECTED, LineStatusBase.instance().getLineObj(0).getState());
        assertTrue(Calls.shown(call) instanceof TalkingView);
        assertEquals("1002", Calls.text(call, R.id.number));
    }

    @Test
    public void pageCallIpCallRedialAndHistoryRow() throws Exception {
        start(true);
        type("1003");
        // A page call from the "more" popup sends page rather than dial_full.
        Calls.more(home, R.id.page_call);
        Calls.sent("page 0 1003 false false");
        backHome(Calls.screen(home));

        type("192*168*0*9#5060");
        dialButton();
        Calls.sent("ipcall_full 0 192.168.0.9:5060 false");
        ActivityController<CallActivity> call = Calls.screen(home);
        assertEquals("192.168.0.9:5060", Calls.text(call.get(), R.id.number));
        backHome(call);

        // With pound dial on, a lone # repeats the last call, so ipcall_full is now counted twice.
        CallSettings.instance().setEnablePoundDial(0, true);
        type("#");
        AppRun.idle(1100);
        assertEquals(2, Calls.count("ipcall_full 0 192.168.0.9:5060"));
        backHome(Calls.screen(home));

        // With dial_edit_settings off, the keypad tab's list holds two rows; row 1 is the 1003
        // call, which this time goes out as dial_full rather than page.
        SharePreferenceUtil.getSettingsSharePreference(home).edit().putBoolean("dial_edit_settings", false).commit();
        Calls.settle();
        ListView list = Calls.dialer(home).findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        AppRun.idle(100);
        Calls.sent("dial_full 0 1003 false false");
    }

    @Test
    public void dialPlanRefusesWhatItCannotMatchAndDialsAFullMatch() throws Exception {
        start(true);
        // With the rule { 1xxx }, dialling a lone 2 does not match, so the app only toasts
        // dialplan_notmatch.
        CallSettings.instance().setEnabledDialPlan(0, true);
        CallSettings.instance().setDialRule(0, "{ 1xxx }");
        type("2");
        dialButton();
        assertEquals(home.getString(R.string.dialplan_notmatch), Calls.toast(home));
        Calls.dialer(home).findViewById(R.id.Erase).performClick();
        // 100 only begins a match, so nothing is dialled yet; the fourth digit completes one, and
        // dial_full for 1002 goes out without the dial button.
        type("100");
        AppRun.idle(400);
        assertEquals(0, Calls.count("dial_full"));
        type("2");
        AppRun.idle(400);
        Calls.sent("dial_full 0 1002 false false");
    }

    @Test
    public void aContactRowDialsTheNumberTheDialPlanMakesOfIt() throws Exception {
        start(true);
        Calls.contact("Dave", "1004");
        CallSettings.instance().setEnabledDialPlan(0, true);
        CallSettings.instance().setDialRule(0, "{ 1xxx }");
        // The contact's 1004 matches { 1xxx } and gets the prefix 9, so its row dials 91004.
        CallSettings.instance().setDialplanPrefix(0, "9");
        SharePreferenceUtil.getSettingsSharePreference(home).edit().putBoolean("dial_edit_settings", false).commit();
        Calls.settle();
        ((ListView) Calls.dialer(home).findViewById(R.id.listView)).performItemClick(null, 0, 0);
        AppRun.idle(100);
        Calls.sent("dial_full 0 91004 false false");
    }

    @Test
    public void withoutAnAccountTheAccountToastShows() throws Exception {
        start(false);
        type("1002");
        // Without an account, dial only toasts check_account_toast and no dial_full is sent.
        dialButton();
        assertEquals(home.getString(R.string.check_account_toast), Calls.toast(home));
        assertEquals(0, Calls.count("dial_full"));
    }
}
