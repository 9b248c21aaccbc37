/*
 * Follows video calls through the call screen's views, driven by engine events from Calls.engine
 * and by button presses. It checks which view Calls.shown reports and which command strings are
 * sent. The cases are a video call dialed from home, the ring-back views for a video and an audio
 * call, and a video invite during a talking call. Two more cover the same invite on a held line
 * and switching video on and off mid call. Each test starts from a fresh home screen and hangs up
 * all lines afterward.
 */
package com.garnelio.phone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.PopupWindow;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.HomeActivity;
import com.garnelio.host.Engine;
import com.garnelio.phone.base.LineStatusBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Video calls. There is no camera or codec here: the views are followed as far as they get without them. */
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

    @Test
    public void videoCallFromTheMorePopupTalksInTheVideoView() throws Exception {
        // The number is typed on the home numpad and the video call is started from the home more
        // popup.
        Calls.type(home.findViewById(R.id.numpad), "1002");
        Calls.more(home, R.id.video_call);
        Calls.sent("dial_full 0 1002 true false");
        CallActivity call = Calls.screen(home).get();
        Calls.idle(500);
        assertTrue(Calls.shown(call) instanceof NewVideoView);
        assertEquals(640, LineStatusBase.instance().getLineObj(0).mVideoWidth);
        assertTrue(call.findViewById(R.id.smaill_surface).isShown());
    }

    @Test
    public void ringBackViewsFollowTheEngine() throws Exception {
        Calls.engine("call", 3, 2, 0, 1, "1005", "");
        CallActivity call = Calls.screen(home).get();
        // The second event of each pair switches the screen to the ring-back view for that call.
        // The video pair uses fifth argument 1 and the audio pair uses 0.
        Calls.engine("call", 12, 2, 0, 1, "1005", "");
        assertTrue(Calls.shown(call) instanceof NewRingBackVideoView);
        assertTrue(call.findViewById(R.id.ring_back_main_surface).isShown());
        // This event moves the ring-back video on to the talking video view.
        Calls.engine("call", 4, 2, 0, 251, "16", "");
        assertTrue(Calls.shown(call) instanceof NewVideoView);
        Calls.hangUpAll();

        Calls.engine("call", 3, 3, 0, 0, "1006", "");
        call = Calls.screen(home).get();
        Calls.engine("call", 12, 3, 0, 0, "1006", "");
        assertTrue(Calls.shown(call) instanceof NewRingBackAudioView);
        assertEquals("1006", Calls.text(call, R.id.ringback_audio_number));
        call.findViewById(R.id.ring_back_codec_info).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The ring-back codec popup shows the same zero output band as the talking screen's popup.
        assertEquals("0 kbps", Calls.text(popup.getContentView(), R.id.output_band));
    }

    @Test
    public void videoInviteIsAcceptedRefusedOrTimesOut() throws Exception {
        CallActivity call = Calls.dial(home, "1002").get();
        Calls.engine("video_invite", 0);
        // One dialog instance serves all three invites: it is fetched once, and each new invite
        // event shows it again.
        VideoInviteDialog dialog = (VideoInviteDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.accept).performClick();
        // Accept answers the invite with 1; reject, below, answers with 0.
        Calls.sent("video_invite_res 0 1");
        assertFalse(dialog.isShowing());

        Calls.engine("video_invite", 0);
        dialog.findViewById(R.id.reject).performClick();
        Calls.sent("video_invite_res 0 0");
        assertFalse(dialog.isShowing());

        Calls.engine("video_invite", 0);
        assertTrue(dialog.isShowing());
        // The first Engine.told() result is discarded. The second, read after 10.1 s of idle time,
        // must be the bare "video_invite_res" line, and by then the dialog is gone.
        Engine.told();
        AppRun.idle(10100);
        assertFalse(dialog.isShowing());
        assertEquals("video_invite_res\n", Engine.told());
        assertTrue(Calls.shown(call) instanceof TalkingView);
    }

    @Test
    public void videoInviteOnAHeldLineIsRefusedWithoutTheDialog() throws Exception {
        CallActivity call = Calls.dial(home, "1002").get();
        AppRun.click(call.findViewById(R.id.hold_layout));
        assertEquals(LineStatusBase.STATUS_ONHOLD, LineStatusBase.instance().getLineObj(0).getState());
        // On a held line the invite is answered with 0 at once and no VideoInviteDialog appears.
        Calls.engine("video_invite", 0);
        Calls.sent("video_invite_res 0 0");
        assertFalse(ShadowDialog.getLatestDialog() instanceof VideoInviteDialog);
    }

    @Test
    public void videoOnAndOffDuringACall() throws Exception {
        CallActivity call = Calls.dial(home, "1002").get();
        AppRun.click(call.findViewById(R.id.more_layout));
        AppRun.click(call.findViewById(R.id.videoon_layout));
        Calls.sent("video_on 0");
        AppRun.click(call.findViewById(R.id.hold_layout));
        assertEquals(call.getString(R.string.hold_disabled_for_videoinvite), Calls.toast(call));
        assertEquals(LineStatusBase.STATUS_CONNECTED, LineStatusBase.instance().getLineObj(0).getState());

        // The invite ack and the following call event move the screen to the video view. The same
        // event with "0" in place of "16" returns it to the talking view.
        Calls.engine("video_invite_ack", 0, 1);
        Calls.engine("call", 4, 0, 0, 251, "16", "");
        assertTrue(Calls.shown(call) instanceof NewVideoView);
        AppRun.click(call.findViewById(R.id.more_layout));
        AppRun.click(call.findViewById(R.id.videooff_layout));
        Calls.sent("video_off 0");
        Calls.engine("call", 4, 0, 0, 251, "0", "");
        assertTrue(Calls.shown(call) instanceof TalkingView);
    }
}
