/*
 * Keeps a singleton table of phone lines, each a LineObj indexed by its line ID, whose state is
 * driven by signals from the native phone layer. The constructor registers a PhoneJNI listener;
 * each well-formed "call" signal goes through changedLineStatus, which saves the previous state,
 * updates caller, timing, codec, GDS and conference data for the new state, notifies the one
 * LineStatusListener, and then resets the line if it went idle or ending. Video and
 * external-service signals skip the table and go straight to the listener. The public query
 * methods scan the same array with differing sets of states to answer questions such as which line
 * rings, how many lines are free, or who is in the conference.
 */
package com.garnelio.phone.base;

import android.hardware.Camera;
import android.text.TextUtils;

import com.garnelio.account.AccountManager;
import com.garnelio.account.AccountService;
import com.garnelio.common.Log;
import com.garnelio.common.Utils;
import com.garnelio.connect.NvramJNI;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.gds.GDSEntity;
import com.garnelio.gds.GDSManger;
import com.garnelio.phone.conference.ConferenceManager;
import com.garnelio.phone.conference.entity.MemberEntity;
import com.garnelio.phone.conference.ui.MemberView;
import com.garnelio.phone.event.LineStatusBinder;
import com.garnelio.phone.event.PhoneAudioManager;
import com.garnelio.phone.event.PhoneEventHandler;
import com.garnelio.phone.manager.StateCache;
import com.garnelio.settings.Settings;
import com.garnelio.settings.SpecialFeatureEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * Detail information of every Line.
 * Can show information of every line.
 *
 */
public class LineStatusBase {
	//region 属性值
	public static int MAX_LINE_COUNT = 6;
	/**
	 * The line array is sized from MAX_LINE_COUNT once, in the constructor, while every loop reads
	 * the field again, so its value must not change after instance() has run.
	 */
	public static int MAX_CONFRANCE_LINE_COUNT = 5;

	//region Line Status
	public static final int STATUS_IDLE = 0;
	/**
	 * These codes are compared with the first integer of each native call signal, which
	 * changedLineStatus stores unchanged in LineObj.mState. IDLE and ENDING are the two states
	 * treated as free by getIdleLine, isAnyLineBusy and isNobodyInConference.
	 */
	public static final int STATUS_DIALING = 1;
	public static final int STATUS_RINGING = 2;
	public static final int STATUS_CALLING = 3;
	public static final int STATUS_CONNECTED = 4;
	public static final int STATUS_ONHOLD = 5;
	public static final int STATUS_TRANSFERED = 6;
	public static final int STATUS_ENDING = 7;
	public static final int STATUS_FAILED = 8;
	public static final int STATUS_TRANSFER = 9;
	public static final int STATUS_CONFERENCE = 10;
	public static final int STATUS_PAGING = 11;
	public static final int STATUS_RINGBACK = 12;
	public static final int STATUS_IPCALL = 13;
	public static final int STATUS_PREVIEW = 14;

	//endregion

	public static final int EVENT_VIDEO_INVITE=18808;
	public static final int EVENT_VIDEO_INVITE_RESP=18809;
	public static final int EVENT_VIDEO_SIZE=18810;
	public static final  int EVENT_GDS_RESULT=18811;


	/**
	 * Created lazily by instance(); creating it also registers the native callback.
	 */
	private static LineStatusBase mInstance = null;
	/**
	 * Indexed by line ID; each LineObj keeps the index it was created at as its line ID, because
	 * resetLineStatus never touches that field.
	 */
	private LineObj[] mLine;
	/**
	 * Stays -1 until the first line joins a conference, and it is never set back to -1.
	 * getConferenceTimeString therefore also checks isNobodyInConference, so an old start time is
	 * not shown once the conference is empty.
	 */
	private long mConfTimeStamp = -1L;
	/**
	 * Only one listener is held; when it is null, signals still update the table but nobody is
	 * told.
	 */
	private LineStatusListener mLineStatusListener = null;
	private final String TAG = "LineStatusBase";
	/**
	 * Result pair of getCodec; an empty string means no name was found for that part.
	 */
	private class Codec{
		private String mVideoCodec = "";
		private String mAudioCodec = "";
	}
	/**
	 * handle receives the same arguments as changedLineStatus after the line has been updated but
	 * before it is reset, so on IDLE or ENDING the listener can still read the ending call's data.
	 */
	public interface LineStatusListener {
		void handle(int state, int line, int account, int msg, String msgcontain, String callername);
		void handleVideoInvite(int line);
		void handleVideoInviteReturn(int line,int result);
		void handleVideoSize(int line,int width,int height);
		void handleGDSResult(int line,int result,int errcode);
	}
	//endregion

	//region 公开方法

	public static LineStatusBase instance() {
		// The first call builds the line table and starts native event delivery through
		// initCallBack.
		if (null == mInstance) {
			mInstance = new LineStatusBase();
		}
		return mInstance;
	}

	/**
	 * Replaces any earlier listener; passing null stops the notifications.
	 */
	public void setLineStatusListener(LineStatusListener listener) {
		mLineStatusListener = listener;
	}


	/**
	 * 会议置静音状态
	 */
	public void setConferenceOnMute(boolean mute) {
		// Only the conference flag is checked, so flagged lines are changed whatever their call
		// state.
		for (int idx = 0; idx < LineStatusBase.MAX_LINE_COUNT; idx++) {
			if (mLine[idx].isInConference()) {
				mLine[idx].setOnMute(mute);
			}
		}
	}

	/**
	 * Whether any line in the conference is muted
	 */
	public boolean isConferenceOnMute() {
		for (int idx = 0; idx < LineStatusBase.MAX_LINE_COUNT; idx++) {
			if (mLine[idx].isInConference() && mLine[idx].isOnMute()) {
				return true;
			}
		}
		return false;
	}

	public void setInConference(int lineID) {
		if (isNobodyInConference()) {
			mConfTimeStamp = System.currentTimeMillis();
		}
		// A joining line takes the conference's mute state: it is muted if any current member is
		// muted.
		mLine[lineID].mIsMute = isConferenceOnMute();
	}

	/**
	 * Whether no conference line is still in use
	 */
	public boolean isNobodyInConference() {
		for (int idx = 0; idx < LineStatusBase.MAX_LINE_COUNT; idx++) {
			if (mLine[idx].isInConference()) {
				// Flagged lines that are IDLE or ENDING do not count, since their flag is cleared
				// only when resetLineStatus runs after the listener.
				if (mLine[idx].mState != STATUS_IDLE && mLine[idx].mState != STATUS_ENDING) {
					return false;
				}
			}
		}
		return true;
	}

	public int getIdleLine() {
		for (int idx = 0; idx < LineStatusBase.MAX_LINE_COUNT; idx++) {
			// Returns the lowest free index, or -1 when all lines are busy. ENDING counts as free
			// because changedLineStatus resets such a line to IDLE right after recording it.
			if (mLine[idx].mState == STATUS_IDLE || mLine[idx].mState == STATUS_ENDING) {
				return idx;
			}
		}
		return -1;
	}
	/**
	 * Uses the same free test as getIdleLine but counts the matches instead of stopping at the
	 * first.
	 */
	public int getIdleLineCount(){
		int j =0;
		for (int idx = 0; idx < LineStatusBase.MAX_LINE_COUNT; idx++) {
			if (mLine[idx].mState == STATUS_IDLE || mLine[idx].mState == STATUS_ENDING) {
				j++;
			}
		}
		return j;
	}

	/**
	 * Whether a line is ringing while another line is in use
	 */
	public boolean isNeedShowCallWaiting() {
		boolean busyFlag = false;
		boolean ringFlag = false;
		for (int idx = 0; idx < LineStatusBase.MAX_LINE_COUNT; idx++) {
			if (mLine[idx].mState == LineStatusBase.STATUS_CONNECTED ||
					mLine[idx].mState == LineStatusBase.STATUS_ONHOLD ||
					mLine[idx].mState == LineStatusBase.STATUS_RINGBACK ||
					mLine[idx].mState == LineStatusBase.STATUS_CALLING ||
					mLine[idx].mState == LineStatusBase.STATUS_FAILED
				) {
				busyFlag = true;
			} else if (mLine[idx].mState == LineStatusBase.STATUS_RINGING) {
				ringFlag = true;
			}
		}
		return busyFlag & ringFlag;
	}

	/**
	 * Uses the same busy set as isNeedShowCallWaiting and returns the lowest-indexed match other
	 * than the given line, or null.
	 */
	public LineObj getOtherActiveLine(int currentLineID) {
		for (int idx = 0; idx < LineStatusBase.MAX_LINE_COUNT; idx++) {
			if (currentLineID != idx) {
				if (mLine[idx].mState == LineStatusBase.STATUS_CONNECTED ||
						mLine[idx].mState == LineStatusBase.STATUS_ONHOLD ||
						mLine[idx].mState == LineStatusBase.STATUS_RINGBACK ||
						mLine[idx].mState == LineStatusBase.STATUS_CALLING ||
						mLine[idx].mState == LineStatusBase.STATUS_FAILED) {
					return mLine[idx];
				}
			}
		}

		return null;
	}

	/**
	 * Candidates are connected or held lines outside the conference. A line on the same account
	 * always qualifies. Otherwise the SIP server strings of both accounts must be non-empty and
	 * equal after trimming, so two accounts set to the same host with different spacing still
	 * match.
	 */
	public List<LineObj> getOtherActiveLinesWithSameServer(LineObj currentLineObj) {
		List<LineObj> lineObjs = new ArrayList<LineObj>();
		for (int idx = 0; idx < LineStatusBase.MAX_LINE_COUNT; idx++) {
			if (currentLineObj.getLineId() != idx) {
				if ((mLine[idx].mState == LineStatusBase.STATUS_CONNECTED || mLine[idx].mState == LineStatusBase.STATUS_ONHOLD)
						&& !mLine[idx].mIsInConference) {

					int currentAccount = currentLineObj.getAccountNumber();
					int otherAccount = mLine[idx].getAccountNumber();
					if (currentAccount == otherAccount) {
						lineObjs.add(mLine[idx]);
					} else {
						String regServer1 = AccountManager.instance().getSipServerByAccountID(currentLineObj.getAccountNumber());
						String regServer2 = AccountManager.instance().getSipServerByAccountID(mLine[idx].getAccountNumber());
						if (!TextUtils.isEmpty(regServer1) && !TextUtils.isEmpty(regServer2)) {
							if (regServer1.trim().equals(regServer2.trim())) {
								lineObjs.add(mLine[idx]);
							}
						}
					}
				}
			}
		}
		return lineObjs;
	}

	/**
	 * Returns the first line in the busy set that is also flagged as a conference member, or null.
	 */
	public LineObj getActiveLineInConfrence() {
		for (int idx = 0; idx < LineStatusBase.MAX_LINE_COUNT; idx++) {
			if (mLine[idx].mState == LineStatusBase.STATUS_CONNECTED ||
					mLine[idx].mState == LineStatusBase.STATUS_ONHOLD ||
					mLine[idx].mState == LineStatusBase.STATUS_RINGBACK ||
					mLine[idx].mState == LineStatusBase.STATUS_CALLING ||
					mLine[idx].mState == LineStatusBase.STATUS_FAILED) {
				if (mLine[idx].mIsInConference) {
					return mLine[idx];
				}
			}
		}

		return null;
	}

	/**
	 * Narrower than the busy set: only CONNECTED or ONHOLD lines outside the conference are
	 * listed; the list is empty, never null, when none match.
	 */
	public List<LineObj> getActiveLineNotInConfrence() {
		List<LineObj> activeList = new ArrayList<LineObj>();
		for (int idx = 0; idx < LineStatusBase.MAX_LINE_COUNT; idx++) {
			if (mLine[idx].mState == LineStatusBase.STATUS_CONNECTED ||
					mLine[idx].mState == LineStatusBase.STATUS_ONHOLD) {
				if (!mLine[idx].mIsInConference) {
					activeList.add(mLine[idx]);
				}
			}
		}

		return activeList;
	}

	/**
	 * Checks the flag alone, so a member whose line is ending still counts until its reset.
	 */
	public boolean hasConfrence() {
		for (int idx = 0; idx < LineStatusBase.MAX_LINE_COUNT; idx++) {
			if (mLine[idx].mIsInConference) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The busy set widened with RINGING and PREVIEW; getActiveLine uses the same set.
	 */
	public int getActiveLineCount() {
		int count = 0;
		for (int idx = 0; idx < LineStatusBase.MAX_LINE_COUNT; idx++) {
			if (mLine[idx].mState == LineStatusBase.STATUS_CONNECTED ||
					mLine[idx].mState == LineStatusBase.STATUS_ONHOLD ||
					mLine[idx].mState == LineStatusBase.STATUS_RINGBACK ||
					mLine[idx].mState == LineStatusBase.STATUS_CALLING ||
					mLine[idx].mState == LineStatusBase.STATUS_FAILED ||
					mLine[idx].mState == LineStatusBase.STATUS_RINGING ||
					mLine[idx].mState == LineStatusBase.STATUS_PREVIEW
				) {
				count += 1;
			}
		}
		return count;
	}

	/**
	 * Returns the lowest-indexed line in that set, or null.
	 */
	public LineObj getActiveLine() {
		for (int idx = 0; idx < LineStatusBase.MAX_LINE_COUNT; idx++) {
			if (mLine[idx].mState == LineStatusBase.STATUS_CONNECTED ||
					mLine[idx].mState == LineStatusBase.STATUS_ONHOLD ||
					mLine[idx].mState == LineStatusBase.STATUS_RINGBACK ||
					mLine[idx].mState == LineStatusBase.STATUS_CALLING ||
					mLine[idx].mState == LineStatusBase.STATUS_FAILED ||
					mLine[idx].mState == LineStatusBase.STATUS_RINGING ||
					mLine[idx].mState == LineStatusBase.STATUS_PREVIEW) {
				return mLine[idx];
			}
		}

		return null;
	}

	/**
	 * Only CONNECTED and RINGBACK count here, unlike the wider sets above.
	 */
	public boolean isAnyLineActive() {
		for (int idx = 0; idx < LineStatusBase.MAX_LINE_COUNT; idx++) {
			if (mLine[idx].mState == LineStatusBase.STATUS_CONNECTED || mLine[idx].mState == LineStatusBase.STATUS_RINGBACK) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Relies on LineObj.isActive; mLineId equals the array index, so ignoreLineID excludes exactly
	 * one slot.
	 */
	public boolean isNoLineActive(int ignoreLineID) {
		for (int idx = 0; idx < LineStatusBase.MAX_LINE_COUNT; idx++) {
			if (mLine[idx].mLineId != ignoreLineID && mLine[idx].isActive()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The talking set also covers held, transfer and preview lines. isAnyLineSpeaking drops ONHOLD
	 * and PREVIEW, and isAudioAnyLineSpeaking drops CALLING as well.
	 */
	public boolean isAnyLineTalking() {
		for (int idx = 0; idx < LineStatusBase.MAX_LINE_COUNT; idx++) {
			if (mLine[idx].mState == LineStatusBase.STATUS_CONNECTED ||
					mLine[idx].mState == LineStatusBase.STATUS_RINGBACK ||
					mLine[idx].mState == STATUS_CALLING ||
					mLine[idx].mState == STATUS_FAILED ||
					mLine[idx].mState == LineStatusBase.STATUS_ONHOLD ||
					mLine[idx].mState == LineStatusBase.STATUS_TRANSFERED ||
					mLine[idx].mState == LineStatusBase.STATUS_TRANSFER ||
					mLine[idx].mState == STATUS_PREVIEW
				) {
				return true;
			}
		}
		return false;
	}

	public boolean isAnyLineHold() {
		for (int idx = 0; idx < LineStatusBase.MAX_LINE_COUNT; idx++) {
			if (mLine[idx].mState == LineStatusBase.STATUS_ONHOLD) {
				return true;
			}
		}
		return false;
	}

	public boolean isAnyLineConnect() {
		for (int idx = 0; idx < LineStatusBase.MAX_LINE_COUNT; idx++) {
			if (mLine[idx].mState == LineStatusBase.STATUS_CONNECTED) {
				return true;
			}
		}
		return false;
	}

	public boolean isAnyLineSpeaking() {
		for (int idx = 0; idx < LineStatusBase.MAX_LINE_COUNT; idx++) {
			if (mLine[idx].mState == LineStatusBase.STATUS_CONNECTED ||
					mLine[idx].mState == LineStatusBase.STATUS_RINGBACK ||
					mLine[idx].mState == STATUS_CALLING ||
					mLine[idx].mState == STATUS_FAILED ||
					mLine[idx].mState == LineStatusBase.STATUS_TRANSFERED ||
					mLine[idx].mState == LineStatusBase.STATUS_TRANSFER) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isAudioAnyLineSpeaking() {
		for (int idx = 0; idx < LineStatusBase.MAX_LINE_COUNT; idx++) {
			if (mLine[idx].mState == LineStatusBase.STATUS_CONNECTED ||
					mLine[idx].mState == LineStatusBase.STATUS_RINGBACK || 
					mLine[idx].mState == STATUS_FAILED ||
					mLine[idx].mState == LineStatusBase.STATUS_TRANSFERED ||
					mLine[idx].mState == LineStatusBase.STATUS_TRANSFER) {
				return true;
			}
		}
		return false;
	}

	public boolean isAnyLineCalling() {
		for (int idx = 0; idx < LineStatusBase.MAX_LINE_COUNT; idx++) {
			if (mLine[idx].mState == STATUS_CALLING ||
					mLine[idx].mState == STATUS_FAILED) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when any line is neither IDLE nor ENDING.
	 */
	public boolean isAnyLineBusy() {
		for (int i = 0; i < MAX_LINE_COUNT; i++) {
			if (mLine[i].mState != STATUS_IDLE && mLine[i].mState != STATUS_ENDING) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Like isAnyLineBusy, but lines that only ring are ignored, so a phone with nothing but
	 * incoming calls returns false.
	 */
	public boolean isAnyLineBusyExceptRing() {
		for (int i = 0; i < MAX_LINE_COUNT; i++) {
			if (mLine[i].mState != STATUS_IDLE && mLine[i].mState != STATUS_ENDING && mLine[i].mState != STATUS_RINGING) {
				return true;
			}
		}
		return false;
	}

	public boolean isAnyLineRinging() {
		for (int i = 0; i < MAX_LINE_COUNT; i++) {
			if (mLine[i].mState == STATUS_RINGING) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends event 2 to PhoneEventHandler for every CALLING or FAILED line. Lines marked mTransfer
	 * are skipped unless the argument is true.
	 */
	public void endCallingLine(boolean isIncluedTransferCalling) {
		for (int idx = 0; idx < LineStatusBase.MAX_LINE_COUNT; idx++) {
			if (mLine[idx].mState == STATUS_CALLING ||
					mLine[idx].mState == STATUS_FAILED) {
				if (!mLine[idx].mTransfer || isIncluedTransferCalling) {
					PhoneEventHandler.handleEvent(2, mLine[idx].getLineId());
				}
			}
		}
	}

	/**
	 * PREVIEW counts as ringing here; the lowest-indexed match is returned, or null.
	 */
	public LineObj getRingingLine() {
		for (int idx = 0; idx < LineStatusBase.MAX_LINE_COUNT; idx++) {
			if (mLine[idx].mState == STATUS_RINGING||mLine[idx].mState==STATUS_PREVIEW) {
				return mLine[idx];
			}
		}

		return null;
	}

	public LineObj getOtherRingingLine(LineObj currentLineObj) {
		for (int idx = 0; idx < LineStatusBase.MAX_LINE_COUNT; idx++) {
			// With a null current line the condition fails for every index, so the method returns
			// null.
			if (currentLineObj != null && (mLine[idx].mState == STATUS_RINGING ||mLine[idx].mState==STATUS_PREVIEW)
					&& mLine[idx].getLineId() != currentLineObj.getLineId()) {
				return mLine[idx];
			}
		}

		return null;
	}

	/**
	 * Matches outgoing attempts (CALLING, FAILED, RINGBACK) that have the same number and account.
	 * A null number or a negative account returns false at once.
	 */
	public boolean isProcessCalling(String callerNumber, int accountID) {
		if (callerNumber != null && accountID >= 0) {
			for (int idx = 0; idx < LineStatusBase.MAX_LINE_COUNT; idx++) {
				if ((mLine[idx].mState == STATUS_CALLING ||
						mLine[idx].mState == STATUS_FAILED ||
						mLine[idx].mState == STATUS_RINGBACK) &&
						mLine[idx].mCallerNumber != null &&
						mLine[idx].mCallerNumber.equals(callerNumber) &&
						accountID == mLine[idx].mAccount) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns null for an out-of-range ID instead of throwing.
	 */
	public LineObj getLineObj(int lineID) {
		if (lineID < LineStatusBase.MAX_LINE_COUNT && lineID >= 0) {
			return mLine[lineID];
		}
		return null;
	}

	/**
	 * Update the caller name of lines with the given caller number
	 */
	public int updateLineStatus(String callerNumber, String callerName) {
		if (callerNumber == null || callerName == null) {
			return -1;
		}
		int lineID = -1;
		for (int idx = 0; idx < LineStatusBase.MAX_LINE_COUNT; idx++) {
			if (mLine[idx].mCallerNumber != null && mLine[idx].mCallerNumber.equals(callerNumber)) {
				mLine[idx].mCallerName = callerName;
				lineID = idx;
			}
		}
		return lineID;
	}

	/**
	 * Example: 3 725 000 ms since the start gives 3725 s, which is shown as "01:02:05"; no
	 * conference gives "".
	 */
	public String getConferenceTimeString() {
		String time_str = "";
		if (mConfTimeStamp != -1L && !isNobodyInConference()) {
			int time_count = (int) ((System.currentTimeMillis() - mConfTimeStamp) / 1000);
			time_str = convertTimeFormat(time_count);
		}
		return time_str;
	}

	/**
	 * A negative count from getConnectingTimeCount, like an invalid ID, yields "".
	 */
	public String getLineCallingTimeString(int lineID) {
		String time_str = "";
		if (lineID < LineStatusBase.MAX_LINE_COUNT && lineID >= 0) {
			int time_count = mLine[lineID].getConnectingTimeCount();
			if (time_count >= 0) {
				time_str = convertTimeFormat(time_count);
			}
		}
		return time_str;
	}
	//endregion

	//region 内部方法
	private boolean resetLineStatus(int lineID) {
		// Puts every per-call field back to its default and clears the shared PhoneAudioManager
		// entry for this index. The line ID is left alone, so the slot keeps its identity.
		if (lineID >= LineStatusBase.MAX_LINE_COUNT || lineID < 0) {
			return false;
		}
		PhoneAudioManager.CLOSE_STATE[lineID] = false;
		mLine[lineID].mIsNeedShowIPCBoard = false;
		mLine[lineID].mIsVideoBefore = false;
		mLine[lineID].mIsVideoComming = false;
		mLine[lineID].mIsVideo = false;
		mLine[lineID].mIsCallingCount = 0;
		mLine[lineID].mIsMute = false;
		mLine[lineID].mIsRemoteMute = false;
		mLine[lineID].mIsSrtp = false;
		mLine[lineID].mIsInConference = false;
		mLine[lineID].mIsReject = false;
		mLine[lineID].mConferenceSeatID = -1;
		mLine[lineID].mCallStartType = 0;
		mLine[lineID].mStartTimestamp = 0;
		mLine[lineID].mState = STATUS_IDLE;
		mLine[lineID].mAccount = 0;
		mLine[lineID].mMsg = 0;
		mLine[lineID].mCallLogNumber = "";
		mLine[lineID].mCallLogName = "";
		mLine[lineID].mCallerNumber = "";
		mLine[lineID].mCallerName = "";
		mLine[lineID].mDtmfStr = "";
		mLine[lineID].mUseRingtone = "";
		mLine[lineID].mConnectingTimestamp = 0L;
		mLine[lineID].mRingBackConnectTimestamp = 0L;
		mLine[lineID].closeLight();
		mLine[lineID].mIsHold = false;
		mLine[lineID].mCodec = "";
		mLine[lineID].mFailInRinging = false;
		mLine[lineID].mTransfer = false;
		mLine[lineID].mCallerPhotoUri = null;
		mLine[lineID].mCallerPhotoId = -1L;
		mLine[lineID].setCallerPhoto(null);
		mLine[lineID].setContactRingtone(null);
		mLine[lineID].mCheckLineinfo = false;
		mLine[lineID].mIsAllowInviteVideo=true;
		mLine[lineID].mIsBinderTransfer=false;
		mLine[lineID].mIsAccept=false;
		mLine[lineID].mIsGDS=false;
		mLine[lineID].mGDSPassword="";
		// A new call starts on the front camera.
		mLine[lineID].mCurrentCameraFace= Camera.CameraInfo.CAMERA_FACING_FRONT;
		mLine[lineID].mVideoHeight=-1;
		mLine[lineID].mVideoWidth=-1;
		mLine[lineID].mGDSResult=0;
		mLine[lineID].mGDSErrorCode=-1;
		return true;
	}

	private LineStatusBase() {
		// Each slot gets a LineObj whose ID is set once, here, to its index.
		mLine = new LineObj[LineStatusBase.MAX_LINE_COUNT];
		for (int idx = 0; idx < LineStatusBase.MAX_LINE_COUNT; idx++) {
			mLine[idx] = new LineObj();
			mLine[idx].setLineId(idx);//第一次初始化时，设置LineId
		}

		// The callback is registered only after the array is filled, because incoming signals
		// index into it.
		initCallBack();
	}

	/**
	 * Reset lines hold seat -1, so only seats given out from 1 to 4 by changedLineStatus can be
	 * found here.
	 */
	private boolean conferenceSeatIsUsed(int seatID) {
		boolean exisit = false;
		for (int idx = 0; idx < LineStatusBase.MAX_LINE_COUNT; idx++) {
			if (mLine[idx].getConferenceSeatID() == seatID) {
				exisit = true;
				break;
			}
		}
		return exisit;
	}

	/**
	 * These forwarders drop the signal silently when no listener is set.
	 */
	private void videoInvite(int line){
		if(mLineStatusListener!=null){
			mLineStatusListener.handleVideoInvite(line);
		}
	}
	private void videoInviteResp(int line,int result){
		if(mLineStatusListener!=null){
			mLineStatusListener.handleVideoInviteReturn(line,result);
		}
	}
	private void videoSize(int line,int width,int height){
		if(mLineStatusListener!=null){
			mLineStatusListener.handleVideoSize(line, width, height);
		}
	}
	private void gdsResult(int line,int result,int errcode){
		if(mLineStatusListener!=null){
			mLineStatusListener.handleGDSResult(line,result,errcode);
		}
	}
	private boolean changedLineStatus(int state, int line, int account, int msg, String msgcontain, String callername) {
		// An out-of-range line returns false before any state is touched.
		if (line >= LineStatusBase.MAX_LINE_COUNT || line < 0) {
			return false;
		}

		// A failed line that starts ringing is first taken through a full IDLE transition: the
		// listener is told, the conference entry is dropped and the fields are reset, so the new
		// call starts from defaults. The recursion is only one level deep, since IDLE is not
		// RINGING.
		if (state == STATUS_RINGING && mLine[line].mState == STATUS_FAILED) {
			changedLineStatus(STATUS_IDLE, line, account, 0, "", "");
		}

		// The previous state is saved before it is overwritten; the CALLING branch depends on it.
		mLine[line].mPreState = mLine[line].mState;
		mLine[line].mState = state;
		mLine[line].mAccount = account;
		mLine[line].mMsg = msg;
		Log.i(TAG, "Line[" + line + "]===>>>state[" + state + "]");
		switch (state) {
			case STATUS_DIALING:
				break;
			case STATUS_RINGING:

				// With msg 255 or an empty payload the caller number is kept; "Anonymous" is
				// stored in lower case.
				if (msg != 255 && !msgcontain.equals("")) {
					if (msgcontain.equals("Anonymous")) {
						mLine[line].mCallerNumber = "anonymous";
					} else {
						mLine[line].mCallerNumber = msgcontain;
					}
				}
				if (!callername.equals("")) {
					mLine[line].mCallerName = callername;
					mLine[line].mCallLogName = callername;
				}
				// msg 1 marks the incoming call as video.
				mLine[line].mIsVideoComming = msg == 1;
				mLine[line].mStartTimestamp = System.currentTimeMillis();
				mLine[line].mCallStartType = 1;

				//GDS 免提接听
				boolean isIPNumber=Utils.isIP(msgcontain);
				List<GDSEntity> list=GDSManger.instance().getAccounts();
				for (GDSEntity gdsEntity : list) {
					String temp = gdsEntity.getGDSUserID();
					if (!TextUtils.isEmpty(temp) && (temp.equals(msgcontain)||(isIPNumber&&(msgcontain.split(":")[0].equals(temp))))) {
						android.util.Log.d("hhp", "GDS onclick PREVIEW !");
						mLine[line].mIsGDS=true;
						mLine[line].setCallerName(gdsEntity.getGDSName());
						mLine[line].mGDSPassword=gdsEntity.getGDSPassword();
						// mAccount indexes the auto-answer setting array; the callback clamps
						// negative accounts to 0 before they get here.
						String autoAnswer= Settings.getSafeNvram(AccountService.AUTO_ANSWER_MODE[mLine[line].mAccount]);
						if (!"1".equals(autoAnswer)){
							PhoneEventHandler.handleEvent(124,line);
						}
						break;
					}
				}
				break;
			case STATUS_CALLING:
				// When the line was already CALLING, the part from "@" on is stripped before the
				// comparison. Example: the stored number is "100@host" and the payload is "100",
				// so the two match and nothing is logged.
				String tempNumber = mLine[line].mCallerNumber;
				if ((mLine[line].mPreState == STATUS_CALLING)
						&& tempNumber.contains("@")) {// strip the host part of the caller number
					tempNumber = tempNumber.substring(0, tempNumber.indexOf("@"));
				}
				// A new non-empty number on a connected or calling line ends the old leg: it is
				// written to call history, the timers restart, the conference member is replaced,
				// and the number and name are taken from the payload.
				if ((mLine[line].mPreState == STATUS_CONNECTED || mLine[line].mPreState == STATUS_CALLING)
						&& (!msgcontain.equals("")) && (!tempNumber.equals(msgcontain))) {
					boolean isvideo = mLine[line].isVideoBefore();
					// Calls of start type 3 take the incoming-video flag; all other types use the
					// video-before flag.
					if (mLine[line].getCallStartType() == 3) {
						isvideo = mLine[line].isVideoComming();
					}
					LineStatusBinder.instance().checkSetCallHistroyData(state, mLine[line].mCallStartType,
							isvideo, mLine[line].getAccountNumber(), mLine[line].getCallLogName(),
							mLine[line].getCallLogNumber(), mLine[line].getStartTimestamp(),
							mLine[line].getConnectingTimeCount(), mLine[line].isReject());
					mLine[line].mStartTimestamp = System.currentTimeMillis();
					mLine[line].mConnectingTimestamp = 0;
					mLine[line].mRingBackConnectTimestamp = 0;
					if (mLine[line].isInConference()) {
						ConferenceManager.instance().checkUpdatebase(new MemberEntity(msgcontain, mLine[line].mAccount), new MemberEntity(mLine[line].mCallerNumber, mLine[line].mAccount));
					}
					mLine[line].mCallerNumber = msgcontain;
					mLine[line].mCallerName = "";
					if (!callername.equals("")) {
						mLine[line].mCallerName = callername;
					}
				}
				if (msg == 1) {
					mLine[line].mIsVideoBefore = true;
				}
				// Counts CALLING signals in a row; RINGBACK sets the count back to 0.
				mLine[line].mIsCallingCount++;

				// On first entering CALLING the line takes a differing payload number and drops
				// the old name.
				if (mLine[line].mPreState != STATUS_CALLING) {
					if (!msgcontain.equals("") && !mLine[line].mCallerNumber.equals(msgcontain)) {
						mLine[line].mCallerNumber = msgcontain;
						mLine[line].mCallerName = "";
					}
					if (!callername.equals("")) {
						mLine[line].mCallerName = callername;
					}
				}

				// Every CALLING signal restarts the start time, sets start type 2 and clears the
				// codec.
				mLine[line].mStartTimestamp = System.currentTimeMillis();
				mLine[line].mCallStartType = 2;
				mLine[line].mCodec = "";
				if (!callername.equals("")) {
					mLine[line].mCallerName = callername;
					mLine[line].mCallLogName = callername;
				}
				// mark the line as GDS when the number belongs to a GDS account
				List<GDSEntity> gdsAccounts = GDSManger.instance().getAccounts();
				boolean single=Utils.isIP(msgcontain);
				for (GDSEntity gdsEntity : gdsAccounts) {
					String temp = gdsEntity.getGDSUserID();
					if (!TextUtils.isEmpty(temp) && (temp.equals(msgcontain)||(single&&(msgcontain.split(":")[0].equals(temp))))) {
						Log.d("gds 1=========================================================================");
						mLine[line].mIsGDS=true;
						mLine[line].setCallerName(gdsEntity.getGDSName());
						mLine[line].mGDSPassword=gdsEntity.getGDSPassword();
						break;
					}
				}
				break;	
			case STATUS_RINGBACK:
				if (!msgcontain.equals("")) {
					mLine[line].mCallerNumber = msgcontain;
				}
				if (!callername.equals("")) {
					mLine[line].mCallerName = callername;
				}
				mLine[line].mIsCallingCount = 0;
				// RINGBACK clears the calling count and starts the ring timer in LineObj.
				mLine[line].startRingCallingTimeCheck();
				break;
			case STATUS_CONNECTED:
				// msg 254 swaps the remote party much like CALLING does, comparing the payload
				// with the full stored number and without resetting the ringback timestamp.
				if (msg == 254) {
					if (!msgcontain.equals("") && !mLine[line].mCallerNumber.equals(msgcontain)) {
						boolean isvideo = mLine[line].isVideoBefore();
						if (mLine[line].getCallStartType() == 3) {
							isvideo = mLine[line].isVideoComming();
						}
						LineStatusBinder.instance().checkSetCallHistroyData(state, mLine[line].mCallStartType,
								isvideo, mLine[line].getAccountNumber(), mLine[line].getCallLogName(),
								mLine[line].getCallLogNumber(), mLine[line].getStartTimestamp(),
								mLine[line].getConnectingTimeCount(), mLine[line].isReject());
						mLine[line].mStartTimestamp = System.currentTimeMillis();
						mLine[line].mConnectingTimestamp = 0;
						if (mLine[line].isInConference()) {
							ConferenceManager.instance().checkUpdatebase(new MemberEntity(msgcontain, mLine[line].mAccount), new MemberEntity(mLine[line].mCallerNumber, mLine[line].mAccount));
						}
						mLine[line].mCallerNumber = msgcontain;
						mLine[line].mCallerName = "";
					}
					if (!callername.equals("")) {
						mLine[line].mCallerName = callername;
						mLine[line].mCallLogName = callername;
					}
				} else if (msg == 253) {
					// A payload of "s" turns SRTP on; any other payload turns it off.
					if (msgcontain.equals("s")) {
						mLine[line].mIsSrtp = true;
					} else {
						mLine[line].mIsSrtp = false;
					}
				} else if (msg == 251) {
					// Only H264, H263 and H263_PLUS mark the call as video, and never for a
					// conference member; any other video name clears both video flags, even in a
					// conference.
					Codec codecResult = getCodec(msgcontain);
					mLine[line].mCodec = codecResult.mAudioCodec;
					mLine[line].mVideoCodec = codecResult.mVideoCodec;
					if (!TextUtils.isEmpty(mLine[line].mVideoCodec) && ("H264".equals(mLine[line].mVideoCodec)
							|| "H263".equals(mLine[line].mVideoCodec)
							|| "H263_PLUS".equals(mLine[line].mVideoCodec))) {
						if (!mLine[line].mIsInConference) {
							mLine[line].mIsVideo = true;
							mLine[line].mIsVideoBefore = true;
						}
					} else {
						mLine[line].mIsVideo = false;
						mLine[line].mIsVideoBefore = false;
					}
				} else if (msg == 255) {
					// On "conference-uri" the line joins the conference and takes the lowest free
					// seat from 1 to 4. If all four are taken, it keeps its current seat. A member
					// that still has no seat gets one the same way.
					if ("conference-uri".equals(msgcontain)) {
						if (!mLine[line].isInConference()) {
							setInConference(line);
							mLine[line].setInConference(true);
							for (int i = 1; i < 5; i++) {
								if (conferenceSeatIsUsed(i)) {
									continue;
								} else {
									mLine[line].setConferenceSeatID(i);
									break;
								}
							}
						} else {
							if (mLine[line].getConferenceSeatID() < 0) {
								for (int i = 1; i < 5; i++) {
									if (conferenceSeatIsUsed(i)) {
										continue;
									} else {
										mLine[line].setConferenceSeatID(i);
										break;
									}
								}
							}
						}
					}
				} else {
					mLine[line].mIsVideo = false;
				}
				// Every CONNECTED signal, whatever its msg, restarts the connected timer in
				// LineObj.
				mLine[line].startCallingTimeCheck();
				break;
			case STATUS_ONHOLD:
				mLine[line].mIsVideo = false;
				mLine[line].startCallingTimeCheck();
				break;
			case STATUS_TRANSFERED:
				mLine[line].mIsBinderTransfer=false;
				break;
			case STATUS_TRANSFER:
				break;
			case STATUS_FAILED:
				mLine[line].mCodec = "";
				break;
			case STATUS_ENDING:
				mLine[line].closeLight();
				break;
			case STATUS_IDLE:
				break;
			case STATUS_PAGING:
				break;
			default:
				break;
		}

		// A member leaving is removed from ConferenceManager. If lines remain, or
		// StateCache.ISCONFERENCEATTACH is set, a redial tag is built from the line's data, which
		// must happen before resetLineStatus erases it.
		if ((state == STATUS_IDLE || state == STATUS_ENDING) && mLine[line].isInConference()) {
			ConferenceManager.instance().removeMember(mLine[line]);

			if (!ConferenceManager.instance().isNoLine() || StateCache.ISCONFERENCEATTACH) {
				MemberView.MemberViewTag memberViewTag = new MemberView.MemberViewTag();
				memberViewTag.mName = mLine[line].getCallerName();
				memberViewTag.mNumber = mLine[line].getCallerNumber();
				memberViewTag.mAccount = mLine[line].getAccountNumber();
				memberViewTag.memberEntity = new MemberEntity(memberViewTag.mName, memberViewTag.mNumber, memberViewTag.mAccount);
				memberViewTag.mPhotoId = mLine[line].getCallerPhotoId();
				memberViewTag.mPhotoUri = mLine[line].getCallerPhotoUri();
				memberViewTag.seatId = mLine[line].getConferenceSeatID();
				memberViewTag.isShowRedail = true;
				ConferenceManager.instance().addEndMemberList(memberViewTag);
			}
		}

		// Runs after each connect or hold signal for a conference member.
		if (mLine[line].mIsInConference && (state == STATUS_CONNECTED || state == STATUS_ONHOLD)) {
			ConferenceManager.instance().checkHoldLock();
		}

		// The listener is called before the reset below, so it sees the final state and the caller
		// data.
		if (mLineStatusListener != null) {
			mLineStatusListener.handle(state, line, account, msg, msgcontain, callername);
		}
		// After the reset the line reads as IDLE, even if ENDING was reported.
		if (state == STATUS_IDLE || state == STATUS_ENDING) {
			resetLineStatus(line);
		}

		return true;
	}

	/**
	 * Maps a decimal code string to codec names. Codes 0 to 11 are audio only. Larger numbers are
	 * bit-tested: 0x30 gives H263_PLUS, else 0x10 gives H264 and 0x20 gives H263, and the low four bits are looked up again
	 * as the audio code. Example: "17" = 0x11 gives H264 and PCMA; "35" = 0x23 gives H263 and
	 * G729. A string that is not a number leaves both names empty.
	 */
	private Codec getCodec( String code){
		// Recursive calls pass only the low four bits, so they always take the audio-only branch
		// or fall through with empty names.
		Codec result=new Codec();
		String codec = "";
		String videoCodec="";
		if ("0".equals(code)) {
			codec = "PCMU";
		} else if ("1".equals(code)) {
			codec = "PCMA";
		} else if ("2".equals(code)) {
			codec = "G723";
		} else if ("3".equals(code)) {
			codec = "G729";
		} else if ("4".equals(code)) {
			codec = "G726_32";
		} else if ("5".equals(code)) {
			codec = "GSM";
		} else if ("6".equals(code)) {
			codec = "G722";
		} else if ("7".equals(code)) {
			codec = "L16_256";
		} else if ("8".equals(code)) {
			codec = "ILBC";
		} else if ("9".equals(code)) {
			codec = "AMR";
		} else if ("10".equals(code)) {
			codec = "SPEEX";
		} else if ("11".equals(code)) {
			codec = "OPUS";
		}else{
			try{
				int code_int=Integer.parseInt(code);
				// 0x30 is tested first because it holds both bits the later tests check alone.
				// Example: "49" is 0x31, which gives H263_PLUS and PCMA. A number with neither
				// bit, such as "12", leaves both names empty, and "28" (0x1C) gives H264 with an
				// empty audio name.
				if((code_int&0x30)==0x30){
					videoCodec="H263_PLUS";
					codec = getCodec(String.valueOf(code_int&0x0f)).mAudioCodec;
				}else if((code_int&0x10)!=0){
					videoCodec="H264";
					codec = getCodec(String.valueOf(code_int&0x0f)).mAudioCodec;
				}else if((code_int&0x20)!=0){
					videoCodec="H263";
					codec = getCodec(String.valueOf(code_int&0x0f)).mAudioCodec;
				}
			}catch(NumberFormatException e){
				e.printStackTrace();
			}
		}
		result.mAudioCodec=codec;
		result.mVideoCodec=videoCodec;
		return result;
	}
	/**
	 * Starts the conference ringback when any line on an account whose special-feature setting
	 * equals the enum's feature value is a conference member in CALLING; otherwise it stops it.
	 * The callback runs this after every call signal, so the ringback follows the current table.
	 */
	private void setBroadSoftRingback() {
		String mBroadSoftValue = SpecialFeatureEnum.FEATURE_BROADSOFT.getValue();
		boolean isRingBack = false;
		for (int i = 0; i < MAX_LINE_COUNT; i++) {
			LineObj lineObj = mLine[i];
			boolean isBroadSoftAccount = (mBroadSoftValue.equals(NvramJNI.nvramGet(AccountService.SPECIAL_FEATURE[lineObj.mAccount])));
			if (isBroadSoftAccount) {
				if (lineObj.mIsInConference && lineObj.mState == STATUS_CALLING) {
					isRingBack = true;
					break;
				}
			}
		}
		if (isRingBack) {
			android.util.Log.d("hhp", "startConferenceRingBack===============");
			PhoneJNI.instance().startConferenceRingBack();
		} else {
			android.util.Log.d("hhp", "stopConferenceRingBack===============");
			PhoneJNI.instance().stopConferenceRingBack();
		}
	}

	private void initCallBack() {
		PhoneJNI.instance().addPhoneEventListenerUnBlock(new PhoneJNI.PhoneEventListener() {
			@Override
			public EventResult guiCallBack(String sigName, Object[] results) {
				// Every argument is joined with "//" for the debug log, whatever its type.
				int len = results.length;
				String ss = "";
				for (int i = 0; i < results.length; i++) {
					Object object = results[i];
					ss = ss + object + "//";
				}
				android.util.Log.d("hhp", "sigName :" + sigName + ", results :" + ss);
				if (sigName.equals("call")) {
					// A call signal is handled only with exactly six arguments of the expected
					// types; anything else is ignored. A negative account is clamped to 0 because
					// mAccount indexes per-account arrays.
					if (len == 6 && results[0] instanceof Integer && results[1] instanceof Integer && results[2] instanceof Integer
							&& results[3] instanceof Integer && results[4] instanceof String && results[5] instanceof String) {
						int state = (Integer) results[0];
						int line = (Integer) results[1];
						int account = (Integer) results[2];
						if (account < 0) {
							account = 0;
						}
						int msg = (Integer) results[3];
						String msgcontain = (String) results[4];
						String callername = (String) results[5];

						Log.d("sss", "debus: state=" + state + " line=" + line + " account=" + account + " msg=" + msg + " msgcontain=" + msgcontain + " callername=" + callername);
						changedLineStatus(state, line, account, msg, String.valueOf(msgcontain), String.valueOf(callername));
						setBroadSoftRingback();
					}
				}else if(sigName.equals("video_invite")){
					if(len==1&&results[0] instanceof Integer){
						int line=(Integer)results[0];
						videoInvite(line);
					}
				}else if(sigName.equals("video_invite_ack")){
					if(len==2&&results[0] instanceof Integer&&results[1] instanceof Integer){
						int line=(Integer)results[0];
						int result=(Integer)results[1];
						videoInviteResp(line,result);
					}
				}else if(sigName.equals("video_info")){
					if(len==3&&results[0] instanceof Integer&&results[1] instanceof Integer&&results[2] instanceof Integer){
						int line=(Integer)results[0];
						int width=(Integer)results[1];
						int height=(Integer)results[2];
						videoSize(line,width,height);
					}
				}else if(sigName.equals("external_service_notify")){
					// Only positions 0, 2 and 4 are read and type-checked; positions 1 and 3 may
					// hold anything.
					if(len==5&&results[0] instanceof Integer&&results[2] instanceof Integer&&results[4] instanceof Integer){
						int line=(Integer)results[0];
						int result=(Integer)results[2];
						int errcode=(Integer)results[4];
						gdsResult(line, result, errcode);
					}
				}

				// Every signal returns null, whether it was handled or not.
				return null;
			}
		});
	}

	/**
	 * Hours are not capped at 24: 90 000 s gives "25:00:00".
	 */
	private String convertTimeFormat(int time_count) {
		int hour = time_count / 3600;
		int minute = time_count / 60 % 60;
		int second = time_count % 60;
		String time_str = getBasicTimeFormat(hour) + ":" + getBasicTimeFormat(minute) + ":" + getBasicTimeFormat(second);
		return time_str;
	}

	/**
	 * Pads single digits with one zero; larger values are shown as they are, so 100 hours prints
	 * "100".
	 */
	private String getBasicTimeFormat(int time) {
		String result = "" + (time < 10 ? ("0" + time) : time);
		return result;
	}
	//endregion
}
