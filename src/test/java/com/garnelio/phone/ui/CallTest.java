package com.garnelio.phone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/** Placing a call from the keypad tab: the dialed number reaches the engine and the call screen follows its events. */
@RunWith(AppTestRunner.class)
public class CallTest {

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

    private void dialButton() {
        home.findViewById(R.id.dial_btn_layout).performClick();
        AppRun.idle(100);
    }

    /** The user ends the call and comes back from the call screen to the keypad. */
    private void backHome(ActivityController<CallActivity> call) {
        call.get().findViewById(R.id.endcall_btn).performClick();
        Calls.idle(600);
        assertTrue(call.get().isFinishing());
        Calls.close(call);
        controller.pause().resume();
        AppRun.idle(600);
    }

    @Test
    public void keypadDialGoesThroughCallingToTalking() throws Exception {
        start(true);
        Calls.type(home.findViewById(R.id.numpad), "1002");
        assertEquals("1002", Calls.text(home, R.id.Adress));
        dialButton();
        assertTrue(Calls.signals().toString(), Calls.signals().contains("dial_full 0 1002 false false"));
        CallActivity call = Calls.screen(home).get();
        AppRun.idle(500);
        assertEquals(LineStatusBase.STATUS_CONNECTED, LineStatusBase.instance().getLineObj(0).getState());
        assertTrue(((android.view.ViewGroup) call.findViewById(R.id.mainview)).getChildAt(0) instanceof TalkingView);
        assertEquals("1002", Calls.text(call, R.id.number));
    }

    @Test
    public void pageCallIpCallRedialAndHistoryRow() throws Exception {
        start(true);
        Calls.type(home.findViewById(R.id.numpad), "1003");
        Calls.more(home, R.id.page_call);
        assertTrue(Calls.signals().toString(), Calls.signals().contains("page 0 1003 false false"));
        backHome(Calls.screen(home));

        Calls.type(home.findViewById(R.id.numpad), "192*168*0*9#5060");
        dialButton();
        assertTrue(Calls.signals().toString(), Calls.signals().contains("ipcall_full 0 192.168.0.9:5060 false"));
        ActivityController<CallActivity> call = Calls.screen(home);
        assertEquals("192.168.0.9:5060", Calls.text(call.get(), R.id.number));
        backHome(call);

        CallSettings.instance().setEnablePoundDial(0, true);
        Calls.type(home.findViewById(R.id.numpad), "#");
        AppRun.idle(1100);
        assertEquals(Calls.signals().toString(), 2, Calls.count("ipcall_full 0 192.168.0.9:5060"));
        backHome(Calls.screen(home));

        SharePreferenceUtil.getSettingsSharePreference(home).edit().putBoolean("dial_edit_settings", false).commit();
        Calls.settle();
        ListView list = Calls.dialer(home).findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        AppRun.idle(100);
        assertEquals(Calls.signals().toString(), 2, Calls.count("page 0 1003") + Calls.count("dial_full 0 1003"));
    }

    @Test
    public void dialPlanRefusesWhatItCannotMatchAndDialsAFullMatch() throws Exception {
        start(true);
        CallSettings.instance().setEnabledDialPlan(0, true);
        CallSettings.instance().setDialRule(0, "{ 1xxx }");
        Calls.type(home.findViewById(R.id.numpad), "2");
        dialButton();
        assertEquals(home.getString(R.string.dialplan_notmatch), Calls.toast(home));
        assertEquals(0, Calls.count("dial_full"));

        Calls.dialer(home).findViewById(R.id.Erase).performClick();
        Calls.type(home.findViewById(R.id.numpad), "100");
        AppRun.idle(400);
        assertEquals(0, Calls.count("dial_full"));
        Calls.type(home.findViewById(R.id.numpad), "2");
        AppRun.idle(400);
        assertTrue(Calls.signals().toString(), Calls.signals().contains("dial_full 0 1002 false false"));
    }

    @Test
    public void withoutAnAccountTheAccountToastShows() throws Exception {
        start(false);
        Calls.type(home.findViewById(R.id.numpad), "1002");
        dialButton();
        assertEquals(home.getString(R.string.check_account_toast), Calls.toast(home));
        assertFalse(Calls.signals().toString(), Calls.signals().toString().contains("dial_full"));
    }
}
