package com.garnelio.phone.conference.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.contacts.ContactsRun;
import com.garnelio.host.Hosts;
import com.garnelio.phone.base.LineStatusBase;
import com.garnelio.phone.conference.Conferences;
import com.garnelio.phone.ui.CallActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The running conference on the call screen: seats from the engine's events, hold, mute, delete, redial, speaker, rename, end. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConferenceCallTest {

    /**
     * The call screen opened by the first line-0 event in setUp; every test reads its seats and
     * clicks its buttons.
     */
    private CallActivity call;

    @Before
    public void setUp() throws Exception {
        // Contacts are prepared before the contact is added, so seat 1 can show Ann Lee for 1002
        // while 1003 stays a bare number.
        Hosts.contacts();
        ContactsRun.add("Ann", "Lee", null, "1002");
        // Without account 0, start only shows the account toast, as ConferenceDetailTest checks.
        Conferences.account(0, "Office", "1001");
        ConferenceDetailActivity detail = Conferences.detail("1002", "1003");
        AppRun.click(detail.findViewById(R.id.start_conf));
        // Starting sends one conf_add_user per member; this call takes them off, so each test's
        // told assertions hold only its own signals.
        Conferences.told();
        // The call screen exists only after this line-0 event for 1002, so next must come after
        // it.
        AppRun.engine("call", 3, 0, 0, 0, "1002", "");
        call = AppRun.next(Conferences.home, CallActivity.class).get();
        AppRun.engine("call", 3, 1, 0, 0, "1003", "");
    }

    @After
    public void tearDown() {
        Conferences.hangUp();
    }

    private void talking() throws Exception {
        // Both lines get the same event; afterwards each seat reads the talking text, as the first
        // test checks.
        AppRun.engine("call", 4, 0, 0, 251, "0", "");
        AppRun.engine("call", 4, 1, 0, 251, "0", "");
    }

    /**
     * True when the seat's mute icon is visible; the mute test reads it after each tap.
     */
    private boolean muteBadge(int seat) {
        return call.findViewById(seat).findViewById(R.id.muteview).getVisibility() == View.VISIBLE;
    }

    @Test
    public void membersTalkAndAreHeldAndResumedTogether() throws Exception {
        // Hold before anyone talks only toasts conference_hold_tip and sends nothing, since the
        // next told expects a lone change_hold.
        AppRun.click(call.findViewById(R.id.hold_layout));
        assertEquals(call.getString(R.string.conference_hold_tip), ContactsRun.toast(call));
        talking();
        assertEquals("Ann Lee|" + call.getString(R.string.talking), Conferences.seat(call, R.id.memberView1));
        assertEquals("1003|" + call.getString(R.string.talking), Conferences.seat(call, R.id.memberView2));
        // The screenshot is taken with both seats talking; native graphics mode lets the views be
        // drawn.
        AppRun.shot(call, "conference");

        // Holding while talking sends one change_hold, but seat 2 turns to holding and the button
        // to cancel_hold only after the following line-1 event.
        AppRun.click(call.findViewById(R.id.hold_layout));
        assertEquals("change_hold\n", Conferences.told());
        AppRun.engine("call", 5, 1, 0, 0, "", "");
        assertEquals("1003|" + call.getString(R.string.holding), Conferences.seat(call, R.id.memberView2));
        assertEquals(call.getString(R.string.cancel_hold), Conferences.text(call.findViewById(R.id.hold_layout), R.id.hold_text));

        // Resuming sends one conf_add_line per member (two here), and once both lines talk again
        // the button reads hold.
        AppRun.click(call.findViewById(R.id.hold_layout));
        assertEquals("conf_add_line\nconf_add_line\n", Conferences.told());
        talking();
        assertEquals(call.getString(R.string.hold), Conferences.text(call.findViewById(R.id.hold_layout), R.id.hold_text));
    }

    @Test
    public void muteModeBlocksAMembersMicAndTheMonitorMutesOurs() throws Exception {
        talking();
        // In mute mode a tap on a member toggles its mic: each tap sends one mic_block, and the
        // badge shows after the first tap and hides after the second.
        AppRun.click(call.findViewById(R.id.mute_mode_layout));
        Conferences.operate(call, R.id.memberView1);
        assertEquals("mic_block\n", Conferences.told());
        assertTrue(muteBadge(R.id.memberView1));
        Conferences.operate(call, R.id.memberView1);
        assertEquals("mic_block\n", Conferences.told());
        assertTrue(!muteBadge(R.id.memberView1));

        // Seat 0, the monitor, differs: its badge shows and the signal is key, not mic_block.
        Conferences.operate(call, R.id.memberView0);
        assertTrue(muteBadge(R.id.memberView0));
        assertEquals("key\n", Conferences.told());
    }

    @Test
    public void deleteModeEndsAMember() throws Exception {
        talking();
        AppRun.click(call.findViewById(R.id.delete_mode_layout));
        Conferences.operate(call, R.id.memberView2);
        assertEquals("endcall\n", Conferences.told());
        assertEquals(LineStatusBase.STATUS_IDLE, LineStatusBase.instance().getLineObj(1).getState());
        assertEquals("|", Conferences.seat(call, R.id.memberView2));
        assertTrue(Conferences.seat(call, R.id.memberView1).startsWith("Ann Lee|"));
    }

    @Test
    public void failedOrEndedMemberIsRedialled() throws Exception {
        talking();
        // After this line-1 event, seat 2 shows busy_486, and a tap on a seat in that state sends
        // conf_redial.
        AppRun.engine("call", 8, 1, 0, 8, "", "");
        assertEquals("1003|" + call.getString(R.string.busy_486), Conferences.seat(call, R.id.memberView2));
        Conferences.operate(call, R.id.memberView2);
        assertEquals("conf_redial\n", Conferences.told());

        // These two line-0 events leave seat 1 at endcall; a tap on an ended seat sends
        // conf_add_user instead, and the next event for 1002 shows calling.
        AppRun.engine("call", 7, 0, 0, 0, "", "");
        AppRun.engine("call", 0, 0, 0, 0, "", "");
        assertEquals("Ann Lee|" + call.getString(R.string.endcall), Conferences.seat(call, R.id.memberView1));
        Conferences.operate(call, R.id.memberView1);
        assertEquals("conf_add_user\n", Conferences.told());
        AppRun.engine("call", 3, 0, 0, 0, "1002", "");
        assertEquals("Ann Lee|" + call.getString(R.string.calling), Conferences.seat(call, R.id.memberView1));
    }

    @Test
    public void speakerRenameAndEnd() throws Exception {
        talking();
        // The speaker button both marks its view selected and turns the system speakerphone on.
        AppRun.click(call.findViewById(R.id.speaker_layout));
        assertTrue(call.findViewById(R.id.speaker_view).isSelected());
        assertTrue(((AudioManager) call.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

        // A rename on the call screen is stored: the first stored row becomes "Board" with the
        // same two members.
        AppRun.click(call.findViewById(R.id.option_textview_title));
        android.app.AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.conference_name)).setText("Board");
        Conferences.press(rename, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Board 1002,1003 0,0", Conferences.stored().get(0));

        // The tab may still be loading, so the test waits for the Board row before clicking it.
        ListView list = Conferences.tabView().findViewById(android.R.id.list);
        ContactsRun.waitFor("the renamed row", () -> ContactsRun.rows(list, R.id.title).contains("Board"));
        // Opening the conference that is running only toasts conference_already_exit on home.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        assertEquals(call.getString(R.string.conference_already_exit), ContactsRun.toast(Conferences.home));

        // End sends endconf, but the screen finishes only after both lines get their two closing
        // events and 600 ms pass.
        AppRun.click(call.findViewById(R.id.endconf_btn));
        assertEquals("endconf\n", Conferences.told());
        for (int line = 0; line < 2; line++) {
            AppRun.engine("call", 7, line, 0, 0, "", "");
            AppRun.engine("call", 0, line, 0, 0, "", "");
        }
        AppRun.idle(600);
        assertTrue(call.isFinishing());
    }
}
