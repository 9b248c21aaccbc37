package com.garnelio.phone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.HomeActivity;
import com.garnelio.phone.base.LineObj;
import com.garnelio.phone.base.LineStatusBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The controls of the talking screen, each reaching the engine or the audio route. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InCallTest {

    /**
     * Kept as the controller rather than the activity, because addCallThenSwitchLines hands it a
     * new intent and then pauses and resumes it.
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

    /**
     * Clicks through AppRun.click on the view with that id inside the call screen.
     */
    private static void click(CallActivity call, int id) {
        AppRun.click(call.findViewById(id));
    }

    @Test
    public void holdMuteDtmfAndEnd() throws Exception {
        CallActivity call = Calls.dial(home.get(), "1002").get();
        LineObj line = LineStatusBase.instance().getLineObj(0);
        // The call-status view shows the holding label wrapped in parentheses, built the same way
        // here.
        String holding = "(" + call.getString(R.string.holding) + ")";

        click(call, R.id.hold_layout);
        assertEquals(LineStatusBase.STATUS_ONHOLD, line.getState());
        assertEquals(call.getString(R.string.cancel_hold), Calls.text(call, R.id.hold_text));
        assertEquals(holding, Calls.text(call, R.id.callstatus));
        // The second press takes the line off hold. Both presses go out as the same "change_hold
        // 0" string, so it is counted twice.
        click(call, R.id.hold_layout);
        assertEquals(2, Calls.count("change_hold 0"));
        assertEquals(LineStatusBase.STATUS_CONNECTED, line.getState());
        assertEquals(call.getString(R.string.hold), Calls.text(call, R.id.hold_text));

        // The mute control is pressed only after the more bar has been opened.
        click(call, R.id.more_layout);
        click(call, R.id.mute_layout);
        assertTrue(line.isOnMute() && call.findViewById(R.id.mute_view).isSelected());

        click(call, R.id.keypad_layout);
        // Each typed key gives two dtmf strings, one with true and then one with false, so "5#"
        // gives four in that order.
        Calls.type(call.findViewById(R.id.keypad), "5#");
        Calls.sent("dtmf 5 true false", "dtmf 5 false false", "dtmf # true false", "dtmf # false false");
        assertEquals("5#", Calls.text(call, R.id.name));
        Calls.settle();
        AppRun.shot(call, "incall-keypad");

        // The screen does not close at once after end call. The test idles, checks the "endcall 0"
        // string, then waits for isFinishing.
        click(call, R.id.endcall_btn);
        Calls.idle(500);
        Calls.sent("endcall 0");
        com.garnelio.contacts.ContactsRun.waitFor("the call screen to close", call::isFinishing);
        assertTrue(call.isFinishing());
    }

    @Test
    public void codecPopupAndAudioChannels() throws Exception {
        // A headset connection is set on the shadow Bluetooth adapter before dialing, so the call
        // screen starts with it already in place.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        CallActivity call = Calls.dial(home.get(), "1002").get();
        Calls.idle(1000);
        // read before the first bandwidth poll: the popup is filled as it shows
        call.findViewById(R.id.codec_info).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals("PCMU", Calls.text(popup.getContentView(), R.id.codec));
        assertEquals("0 kbps", Calls.text(popup.getContentView(), R.id.output_band));
        assertEquals("0 kbps", Calls.text(popup.getContentView(), R.id.input_band));
        popup.dismiss();

        assertEquals(call.getString(R.string.channel), Calls.text(call, R.id.speaker_text));
        click(call, R.id.speaker_layout);
        ListView channels = call.findViewById(R.id.soundchannel_list);
        assertTrue(channels.isShown());
        // Row 1 of the channel list carries the earpiece label. Row 2 is the one whose click turns
        // on the speakerphone checked next.
        assertEquals(call.getString(R.string.earpiece), Calls.text(channels.getAdapter().getView(1, null, channels), R.id.channel_text));
        channels.performItemClick(null, 2, 2);
        assertTrue(call.getSystemService(AudioManager.class).isSpeakerphoneOn());
    }

    @Test
    public void addCallThenSwitchLines() throws Exception {
        // The first call screen is kept as a controller so Calls.close can close it once it
        // finishes.
        ActivityController<CallActivity> first = Calls.dial(home.get(), "1002");
        ListView lines = first.get().findViewById(R.id.linesview);
        // With one line in use, row 1 of the lines list is the add-new-call entry.
        View addCall = lines.getAdapter().getView(1, null, lines);
        assertEquals(first.get().getString(R.string.addnewcall), Calls.text(addCall, R.id.linecaller));
        AppRun.idle(600);
        lines.performItemClick(addCall, 1, 1);
        // Choosing that entry starts HomeActivity and finishes the call screen. The started intent
        // is then given to the existing home controller instead of starting a second home screen.
        Intent keypad = shadowOf(first.get()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), keypad.getComponent().getClassName());
        assertTrue(first.get().isFinishing());
        Calls.close(first);
        home.newIntent(keypad).pause().resume();
        AppRun.idle(600);

        CallActivity call = Calls.dial(home.get(), "1003").get();
        assertEquals(LineStatusBase.STATUS_ONHOLD, LineStatusBase.instance().getLineObj(0).getState());
        lines = call.findViewById(R.id.linesview);
        assertEquals(3, lines.getAdapter().getCount());
        View held = lines.getAdapter().getView(1, null, lines);
        // Each line row carries its line index as its tag, here 0 for the held first call.
        assertEquals(0, held.getTag());
        AppRun.idle(600);
        lines.performItemClick(held, 1, 1);
        AppRun.idle(100);
        // After the held row is clicked, the screen shows 1002 with the holding status.
        assertEquals("1002", Calls.text(call, R.id.number));
        assertEquals("(" + call.getString(R.string.holding) + ")", Calls.text(call, R.id.callstatus));
    }
}
