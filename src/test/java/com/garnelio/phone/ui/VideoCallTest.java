package com.garnelio.phone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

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
import org.robolectric.shadows.ShadowDialog;

/** Video calls: no camera or codec here, so the views are followed as far as they get without them. */
@RunWith(AppTestRunner.class)
public class VideoCallTest {

    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        home = Calls.home(true).get();
    }

    @After
    public void tearDown() {
        Calls.hangUpAll();
    }

    private static View shown(CallActivity call) {
        return ((ViewGroup) call.findViewById(R.id.mainview)).getChildAt(0);
    }

    private static void click(CallActivity call, int id) {
        AppRun.idle(1100);
        call.findViewById(id).performClick();
        Calls.idle(100);
    }

    @Test
    public void videoCallFromTheMorePopupTalksInTheVideoView() throws Exception {
        Calls.type(home.findViewById(R.id.numpad), "1002");
        Calls.more(home, R.id.video_call);
        assertTrue(Calls.signals().toString(), Calls.signals().contains("dial_full 0 1002 true false"));
        CallActivity call = Calls.screen(home).get();
        Calls.idle(500);
        assertTrue(shown(call) instanceof NewVideoView);
        assertEquals(640, LineStatusBase.instance().getLineObj(0).mVideoWidth);
        assertTrue(call.findViewById(R.id.smaill_surface).isShown());
    }

    @Test
    public void ringBackViewsFollowTheEngine() throws Exception {
        Calls.engine("call", 3, 2, 0, 1, "1005", "");
        CallActivity call = Calls.screen(home).get();
        Calls.engine("call", 3, 2, 0, 1, "1005", "");
        Calls.engine("call", 12, 2, 0, 1, "1005", "");
        assertTrue(shown(call) instanceof NewRingBackVideoView);
        assertTrue(call.findViewById(R.id.ring_back_main_surface).isShown());
        Calls.engine("call", 4, 2, 0, 251, "16", "");
        assertTrue(shown(call) instanceof NewVideoView);
        Calls.hangUpAll();

        Calls.engine("call", 3, 3, 0, 0, "1006", "");
        call = Calls.screen(home).get();
        Calls.engine("call", 12, 3, 0, 0, "1006", "");
        assertTrue(shown(call) instanceof NewRingBackAudioView);
        assertEquals("1006", Calls.text(call, R.id.ringback_audio_number));
    }

    @Test
    public void videoInviteIsAcceptedRefusedOrTimesOut() throws Exception {
        CallActivity call = Calls.dial(home, "1002").get();
        Calls.engine("video_invite", 0);
        VideoInviteDialog dialog = (VideoInviteDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.accept).performClick();
        assertTrue(Calls.signals().toString(), Calls.signals().contains("video_invite_res 0 1"));
        assertFalse(dialog.isShowing());

        Calls.engine("video_invite", 0);
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.reject).performClick();
        assertTrue(Calls.signals().toString(), Calls.signals().contains("video_invite_res 0 0"));
        assertFalse(dialog.isShowing());

        Calls.engine("video_invite", 0);
        assertTrue(dialog.isShowing());
        AppRun.idle(10100);
        assertFalse(dialog.isShowing());
        assertTrue(shown(call) instanceof TalkingView);
    }

    @Test
    public void videoOnAndOffDuringACall() throws Exception {
        CallActivity call = Calls.dial(home, "1002").get();
        LineObj line = LineStatusBase.instance().getLineObj(0);
        click(call, R.id.more_layout);
        click(call, R.id.videoon_layout);
        assertTrue(Calls.signals().toString(), Calls.signals().contains("video_on 0"));
        click(call, R.id.hold_layout);
        assertEquals(call.getString(R.string.hold_disabled_for_videoinvite), Calls.toast(call));
        assertEquals(LineStatusBase.STATUS_CONNECTED, line.getState());

        Calls.engine("video_invite_ack", 0, 1);
        Calls.engine("call", 4, 0, 0, 251, "16", "");
        Calls.engine("video_info", 0, 640, 480);
        assertTrue(shown(call) instanceof NewVideoView);
        click(call, R.id.more_layout);
        click(call, R.id.videooff_layout);
        assertTrue(Calls.signals().toString(), Calls.signals().contains("video_off 0"));
        Calls.engine("call", 4, 0, 0, 251, "0", "");
        assertTrue(shown(call) instanceof TalkingView);
    }
}
