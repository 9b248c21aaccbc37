/*
 * Translates GUI phone actions, identified by the integer codes in EventType, into named signals
 * handed to PhoneJNI. handleEvent logs the code and its arguments and picks the signal name for
 * that code. Depending on the code, it forwards the caller's arguments unchanged, sends a fixed
 * key name, or sends no arguments. sendSignal logs the outgoing signal and does the handover. The
 * only state kept between calls is the last DTMF key and whether it was pressed, which keeps press
 * and release signals paired when keys overlap.
 */
package com.garnelio.phone.event;

import android.util.Log;

import com.garnelio.connect.PhoneJNI;
import com.garnelio.phone.base.LineObj;
import com.garnelio.phone.base.LineStatusBase;

public class PhoneEventHandler {

    /**
     * Last DTMF key passed through SEND_DTMF; while it is empty, the first key always goes
     * straight through.
     */
    private static String mOldDtmfKey = "";
    /**
     * Press state of mOldDtmfKey as last forwarded: true after a press, false after a release.
     */
    private static Boolean mOldDtmfKeyPress = false;

    /**
     * Codes accepted by handleEvent; a code with no case in its switch sends nothing.
     */
    public static class EventType {

        public static final int SELECT_LINE = 1;

        public static final int END_LINE = 2;

        public static final int END_CALL = 3;

        public static final int MUTE = 4;

        public static final int END_CONFERENCE = 5;

        public static final int DIRECT_CALL = 11;

        public static final int PAGE_CALL = 12;

        public static final int IPCALL = 13;

        public static final int REJECT_RINGING = 21;

        public static final int TRANSFER_LINE_TO_LINE = 31;

        public static final int TRANSFER_LINE_TO_NUMBER = 32;

        public static final int AUTO_ATTENDED_LINE_TO_NUMBER = 33;

        public static final int TRNAFER_SPLIT = 34;

        public static final int HOLD_CALL = 41;
    	public static final int SEND_DTMF =42;	//1.send dtmf code	 

        public static final int HOLD_LINE = 43;

        public static final int CONFERENCE_ADD_USER = 51;

        public static final int CONFERENCE_ADD_LINE = 52;

        public static final int CFG_UPDATED = 61;

        public static final int ACPT_AUDIO = 71;

        public static final int ACPT = 72;

        public static final int ACPT_CALL = 73;

        public static final int SCA_ACTION = 74;

        public static final int CONFERENCE_URI = 80;

        public static final int START_RECORDER = 81;
        public static final int STOP_RECORDER = 82;

        public static final int CALLCENTER_DISPCODE = 90;
        public static final int CALLCENTER_EMERGESCL = 91;
        public static final int CALLCENTER_CUSTOMERTRACE = 92;
        public static final int CALLCENTER_HOTELING_GUEST = 93;
        public static final int CALLCENTER_AGENT_STATUS = 94;

        public static final int IPCAMERA_CONTROL_ACTION = 100;

        public static final int VIDEO_ON = 110;
        public static final int VIDEO_OFF = 111;
        public static final int VIDEO_ACPT = 112;
        public static final int MIC_BLOCK = 113;
        
        public static final int AVS_API = 120;
        public static final int AVS_CALL_MODE = 121;
        public static final int SOUNT_CHANNEL_CHANGED = 122;
        public static final int EXTERNAL_SERVICE_CONTROL = 123;
        public static final int PREVIEW = 124;

        public static final int OPEN_DOOR = 1001;
    }

    /**
     * Returns null for every code. Each case casts args itself, so each code expects its own
     * argument types; for example, SEND_DTMF needs a String key followed by a Boolean pressed
     * flag.
     */
    public static Object handleEvent(int eventType, Object... args) {
                
        	Log.d("phone_event", "handleEvent eventType :" +eventType);
                // Joins every argument with a trailing slash for the log, so (2, "101") logs as
                // "2/101/".
                String s = "";
                for(int i=0;i<args.length;i++) {
                	s+=(args[i])+"/";
                }
                Log.d("phone_event", "handleEvent args:" +s);
        	
			switch (eventType) {
			case EventType.SELECT_LINE:
				// Passing args as the varargs array forwards the caller's elements as they are,
				// not wrapped in another array.
				sendSignal("line", args);
				break;
			case EventType.END_LINE:
				sendSignal("endcall", args);
				break;
			case EventType.END_CALL:
				// Key-style events ignore the caller's args and send the fixed key name as the
				// single argument.
				sendSignal("key", "END");
				break;
			case EventType.MUTE:
				sendSignal("key", "MUTE");
				break;
			case EventType.END_CONFERENCE:
				// Signals like this one carry no arguments, so any args passed in are dropped.
				sendSignal("endconf");
				break;
			case EventType.DIRECT_CALL:
				sendSignal("dial_full", args);
				break;
			case EventType.PAGE_CALL:
				sendSignal("page", args);
				break;
			case EventType.IPCALL:
				sendSignal("ipcall_full", args);
				break;
			case EventType.REJECT_RINGING:
				sendSignal("reject_ringing", args);
				break;
			case EventType.TRANSFER_LINE_TO_LINE:
				sendSignal("transferline2", args);
				break;
			case EventType.TRANSFER_LINE_TO_NUMBER:
				sendSignal("transferline", args);
				break;
			case EventType.AUTO_ATTENDED_LINE_TO_NUMBER:
				sendSignal("auto_attended_trnf", args);
				break;
			case EventType.TRNAFER_SPLIT:
				sendSignal("trnf_split");
				break;
			case EventType.HOLD_CALL:
				sendSignal("key", "HOLD");
				break;
			// When a different key is pressed while the previous one is still recorded as pressed,
			// a release for the previous key is sent first. Trace: after ("5", true), the event
			// ("6", true) sends dtmf("5", false) and then dtmf("6", true). A later ("5", false) is
			// dropped because it no longer matches the recorded key.
			case EventType.SEND_DTMF:		//1.send dtmf code case
				///判断 mOldDtmfKey
				if (!mOldDtmfKey.equals("") && !((String)args[0]).equals(mOldDtmfKey)) {
					//如果不相同，还要判断上一个键是不是松开了，如果没松开，手动发出松开一次
					// a release of a key other than the last one is ignored
					if (!(Boolean)args[1]) {
						// Leaves the switch without updating the recorded key or sending anything.
						break;
					}
					if (mOldDtmfKeyPress) {
						sendSignal("dtmf", mOldDtmfKey, false);
					}
				}
				// Recorded only after any synthetic release, so the check above still saw the
				// previous key's state.
				mOldDtmfKey = (String)args[0];
				mOldDtmfKeyPress = (Boolean)args[1];
				sendSignal("dtmf", args);
				break;
			case EventType.CFG_UPDATED:
				sendSignal("cfupdated");
				break;
			case EventType.ACPT_AUDIO:
				sendSignal("key", "ACPT_AUDIO");
				break;
			case EventType.ACPT:
				sendSignal("key", "ACPT");
				break;
			case EventType.ACPT_CALL:
				// Marks the line given by args[0], an Integer, as accepted from the GUI before the
				// acpt signal is sent.
				LineStatusBinder.instance().setGuiIsAcceptCall((Integer) args[0],
						true);
				sendSignal("acpt", args);
				break;
			case EventType.HOLD_LINE:
				sendSignal("change_hold", args);
				break;
			case EventType.CONFERENCE_ADD_USER:

				sendSignal("conf_add_user", args);
				break;
			case EventType.CONFERENCE_URI:
				sendSignal("conf_uri_trnf");
				break;
			case EventType.CONFERENCE_ADD_LINE:

				sendSignal("conf_add_line", args);
				break;
			case EventType.START_RECORDER:
				sendSignal("record_start");
				break;

			case EventType.STOP_RECORDER:
				sendSignal("record_stop");
				break;
			case EventType.SCA_ACTION:
				sendSignal("sca_action", args);
				break;
			case EventType.CALLCENTER_DISPCODE:
				sendSignal("bs_call_center_dispcode", args);
				break;
			case EventType.CALLCENTER_EMERGESCL:
				sendSignal("bs_call_center_emergescl", args);
				break;
			case EventType.CALLCENTER_CUSTOMERTRACE:
				sendSignal("bs_call_center_customertrace", args);
				break;
			case EventType.CALLCENTER_HOTELING_GUEST:
				sendSignal("bs_call_center_hoteling_guest", args);
				break;
			case EventType.CALLCENTER_AGENT_STATUS:
				sendSignal("bs_call_center_agent_status", args);
				break;
			case EventType.IPCAMERA_CONTROL_ACTION:
				sendSignal("ipc_control_action", args);
				break;
			case EventType.VIDEO_ON:
				sendSignal("video_on", args);
				// After video_on is sent, clears mIsAllowInviteVideo on the LineObj that
				// LineStatusBase holds for args[0].
				int lineId = (Integer) args[0];
				LineObj lineInfo = LineStatusBase.instance().getLineObj(lineId);
				lineInfo.mIsAllowInviteVideo = false;
				break;
			case EventType.VIDEO_OFF:
				sendSignal("video_off", args);
				break;
			case EventType.VIDEO_ACPT:
				sendSignal("video_invite_res", args);
				break;
				
			case EventType.MIC_BLOCK:
				sendSignal("mic_block", args);
				break;
			case EventType.OPEN_DOOR:
				sendSignal("vanke_open_door", args);
				break;
			case EventType.AVS_API:
				sendSignal("avsapi", args);
				break;
			case EventType.AVS_CALL_MODE:
				sendSignal("avs_mode", args);
				break;
			case EventType.SOUNT_CHANNEL_CHANGED:
				sendSignal("sound_channel_changed", args);
				break;
			case EventType.EXTERNAL_SERVICE_CONTROL:
				sendSignal("external_service_control", args);
				break;
			case EventType.PREVIEW:
				sendSignal("preview", args);
				break;
			}
        return null;
    }

    private static void sendSignal(String sigName, Object... args) {
        // A null name sends and logs nothing.
        if (sigName != null) {
            int size = args.length;
            StringBuffer sb = new StringBuffer();
            sb.append("{   ");
            for (int i = 0; i < size; i++) {
                // Log format example: sigName "key" with args {"END"} logs signal[key] followed by
                // { args[0]=END }.
                sb.append("args[" + i + "]=" + args[i] + "   ");
            }
            sb.append("}");
            Log.i("PhoneJNI", "----SEND Event ---" + "signal[" + sigName + "]---------"
                    + sb.toString());

            // PhoneJNI receives the same args array this method was given.
            PhoneJNI.instance().handleGuiEvent(sigName, args);
        }
    }

}
