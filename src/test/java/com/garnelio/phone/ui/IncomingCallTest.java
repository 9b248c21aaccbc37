package com.garnelio.phone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.HomeActivity;
import com.garnelio.phone.base.LineStatusBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** An incoming call played by the far end: the ringing screen, answering, rejecting, a second ringing line. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IncomingCallTest {

    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        home = Calls.home(true).get();
    }

    @After
    public void tearDown() {
        Calls.hangUpAll();
    }

    /**
     * Raises a ringing call from number and name and checks that the ringing view shows both. It
     * then presses accept and idles 100 ms so the answer goes through before the caller checks the
     * result.
     */
    private CallActivity answered(String number, String name) throws Exception {
        Calls.engine("call", 2, 0, 0, 0, number, name);
        CallActivity call = Calls.screen(home).get();
        assertTrue(Calls.shown(call) instanceof RingingView);
        assertEquals(name, Calls.text(call, R.id.name));
        assertEquals(number, Calls.text(call, R.id.number));
        call.findViewById(R.id.accept).performClick();
        Calls.idle(100);
        return call;
    }

    @Test
    public void ringingCallIsAnsweredAndTalks() throws Exception {
        CallActivity call = answered("1002", "Bob");
        Calls.sent("acpt 0 true 0");
        assertEquals(LineStatusBase.STATUS_CONNECTED, LineStatusBase.instance().getLineObj(0).getState());
        assertTrue(Calls.shown(call) instanceof TalkingView);
        assertEquals("1002", Calls.text(call, R.id.number));
    }

    @Test
    public void videoCallIsAnsweredWithVideoOrRejected() throws Exception {
        // This event differs from the audio one only in its fifth argument, and the ringing screen
        // then shows the video ringing layout.
        Calls.engine("call", 2, 0, 0, 1, "1002", "Bob");
        ActivityController<CallActivity> call = Calls.screen(home);
        assertTrue(call.get().findViewById(R.id.ringingvideo).isShown());
        call.get().findViewById(R.id.acceptvideo).performClick();
        Calls.idle(100);
        // Accepting with video sends false where the audio accept in the first test sends true.
        Calls.sent("acpt 0 false 0");
        assertTrue(Calls.shown(call.get()) instanceof NewVideoView);
        AppRun.click(call.get().findViewById(R.id.more_layout));
        AppRun.shot(call.get(), "video-more");
        Calls.hangUpAll();

        Calls.engine("call", 2, 0, 0, 0, "1003", "Carol");
        call = Calls.screen(home);
        AppRun.shot(call.get(), "ringing");
        call.get().findViewById(R.id.reject_ringingaudio).performClick();
        // The reject is given 600 ms before the test checks the engine command, the idle line
        // state and the finishing screen.
        Calls.idle(600);
        Calls.sent("endcall 0");
        assertEquals(LineStatusBase.STATUS_IDLE, LineStatusBase.instance().getLineObj(0).getState());
        assertTrue(call.get().isFinishing());
    }

    @Test
    public void secondRingingLineShowsTheRingingDialog() throws Exception {
        CallActivity call = answered("1002", "Bob");
        Calls.engine("call", 2, 1, 0, 0, "1003", "Carol");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RingingAlertDialog && dialog.isShowing());
        ListView list = dialog.findViewById(R.id.incomingcalllist);
        assertEquals(1, list.getAdapter().getCount());
        TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.name);
        // The row text is the incoming-call label followed by the caller's name in parentheses.
        assertEquals(call.getString(R.string.incomingcall) + "(Carol)", row.getText().toString());

        dialog.findViewById(R.id.accept_audio).performClick();
        Calls.idle(100);
        Calls.sent("change_hold 0", "acpt 1 true 0");
        assertEquals(LineStatusBase.STATUS_ONHOLD, LineStatusBase.instance().getLineObj(0).getState());
        assertFalse(dialog.isShowing());
        assertTrue(Calls.shown(call) instanceof TalkingView);
        assertEquals("1003", Calls.text(call, R.id.number));
    }
}
