/*
 * Relays line-state callbacks from LineStatusBase to the call screen. init registers the singleton
 * as the listener. Each callback updates the LineObj, adjusts audio mode and focus, and may write
 * call history. It then either forwards a Message to every registered
 * CallActivity.CallEventListener or launches CallActivity. While no listener is registered and a
 * launch is under way, events are queued in mMessages, and postMessage must be called once a
 * listener is added to replay them and clear isStarting. Caller details are looked up on a
 * background thread and announced by broadcast, and the call notification title is recomputed
 * after each event.
 */
package com.garnelio.phone.event;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.cynonex.wave.R;
import com.garnelio.PhonePowerManager;
import com.garnelio.callhistory.db.CallHistoryDao;
import com.garnelio.callhistory.entity.CallHistoryEntity;
import com.garnelio.common.Log;
import com.garnelio.common.ThreadManager;
import com.garnelio.common.Utils;
import com.garnelio.common.view.TabView;
import com.garnelio.contacts.db.ContactsDao;
import com.garnelio.ldap.LDAPContact;
import com.garnelio.ldap.LDAPManager;
import com.garnelio.ldap.LDAPSearchUtil;
import com.garnelio.phone.base.LineObj;
import com.garnelio.phone.base.LineStatusBase;
import com.garnelio.phone.conference.ConferenceManager;
import com.garnelio.phone.manager.PhoneService;
import com.garnelio.phone.manager.StateCache;
import com.garnelio.phone.manager.SystemManager;
import com.garnelio.phone.ui.CallActivity;
import com.garnelio.recorder.RecorderManager;
import com.garnelio.settings.CallSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 
 * Brief:绑定lineStatus到UI
 */
public class LineStatusBinder implements LineStatusBase.LineStatusListener {
	public final static String ACTION_LINESTATUS_CHANGE = "action_linestatus_change";
	public final static String ACTION_REFRESH_CALLVIEW_INFO = "com.garnelio.refresh_callview_info";
	private static final String TAG = "LineStatusBinder";
	/**
	 * Single shared instance, created on the first instance() call.
	 */
	private static LineStatusBinder mShare = null;
	private Context mContext;
	private String mCurrentTitle;
	/**
	 * Per-line flag set by setGuiIsAcceptCall. handle reads it for state 4 to skip the automatic
	 * speaker switch. handle resets it after every event on a line that has a LineObj, so it only
	 * affects the next event.
	 */
	private boolean mIsAcceptCall[] = new boolean[LineStatusBase.MAX_LINE_COUNT];
	/**
	 * switchAudioMode posts message 0 1500 ms after no line is busy, and this releases audio
	 * focus. The message is removed again as soon as any line becomes busy, so a short idle gap
	 * between calls keeps focus.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Log.i(TAG, "abandonAudioFocus");
				PhoneAudioManager.instance().abandonAudioFocus(null);
				break;
			}
		}
	};
	/**
	 * Every event is delivered to all entries. An empty list switches handle and handleVideoInvite
	 * into queue-or-launch mode.
	 */
	private List<CallActivity.CallEventListener> mHandlerList = null;
	/** 积攒界面还未启动接受到的消息 */
	private ArrayList<Message> mMessages = new ArrayList<Message>();
	/** 是否正在启动Activity */
	private boolean isStarting = false;

	private LineStatusBinder() {
		mHandlerList = new ArrayList<CallActivity.CallEventListener>();
	}

	/**
	 * Out-of-range line ids are ignored instead of throwing.
	 */
	public void setGuiIsAcceptCall(int lineId, boolean isAccept) {
		if (lineId >= 0 && lineId < mIsAcceptCall.length) {
			mIsAcceptCall[lineId] = isAccept;
		}
	}

	public static LineStatusBinder instance() {
		if (mShare == null) {
			mShare = new LineStatusBinder();
		}
		return mShare;
	}

	/**
	 * Must run before any callback arrives, because the callbacks use mContext for broadcasts,
	 * toasts and activity starts.
	 */
	public void init(Context context) {
		mContext = context;
		LineStatusBase.instance().setLineStatusListener(this);
	}

	public void addEventHandler(CallActivity.CallEventListener listener) {
		mHandlerList.add(listener);
		Log.d(TAG, "addEventHandler=================");
	}

	public void removeEventHandler(CallActivity.CallEventListener listener) {
		mHandlerList.remove(listener);
		Log.d(TAG, "removeEventHandler=================");
	}

	@Override
	public void handleVideoInvite(int line) {
		// A conference line, or a line not in state 4, gets event 112 at once and nothing else.
		LineObj lineObj = LineStatusBase.instance().getLineObj(line);
		if (lineObj != null) {
			// 会议用户或者通话状态非connected
			if (lineObj.mIsInConference
					|| lineObj.getState() != 4) {
				PhoneEventHandler.handleEvent(
						112,
						lineObj.mLineId, 0);
				return;
			}

			// Each listener gets message 18808 with arg2 = line.
			if (mHandlerList != null && !mHandlerList.isEmpty()) {
				for (CallActivity.CallEventListener listener : mHandlerList) {
					Message msg = Message.obtain();
					msg.what = 18808;
					msg.arg1 = -1;
					msg.arg2 = line;
					listener.sendMessage(msg);
				}
			} else {
				// If a launch is already in progress, the invite is dropped rather than queued.
				// Otherwise it is queued for postMessage and CallActivity is started.
				if (!isStarting) {
					if (lineObj.getState() == 4) {
						Message msg = Message.obtain();
						msg.what = 18808;
						msg.arg1 = -1;
						msg.arg2 = line;
						mMessages.add(msg);
						Intent intent = new Intent(mContext, CallActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("line", line);
						intent.putExtra("state",lineObj.getState());
						mContext.startActivity(intent);
						isStarting = true;
					}else{
						PhoneEventHandler.handleEvent(
								112,
								lineObj.mLineId, 0);
					}
				}
			}
		}
	}

	@Override
	public void handleVideoSize(int line, int videoWidth, int videoHeight) {
		// The size is stored before notifying, so listeners reading the LineObj on message 18810
		// see the new values. With no listener the size is only stored.
		LineObj lineObj = LineStatusBase.instance().getLineObj(line);
		lineObj.mVideoWidth = videoWidth;
		lineObj.mVideoHeight = videoHeight;

		if (mHandlerList != null && !mHandlerList.isEmpty()) {
			for (CallActivity.CallEventListener listener : mHandlerList) {
				Message msg = Message.obtain();
				msg.what = 18810;
				msg.arg1 = -1;
				msg.arg2 = line;
				listener.sendMessage(msg);
			}
		}
	}

	@Override
	public void handleGDSResult(int line, int result, int errorCode) {
		// Same pattern as handleVideoSize: the result is stored first, then message 18811 goes to
		// listeners only.
		LineObj lineObj = LineStatusBase.instance().getLineObj(line);
		lineObj.mGDSResult = result;
		lineObj.mGDSErrorCode = errorCode;

		if (mHandlerList != null && !mHandlerList.isEmpty()) {
			for (CallActivity.CallEventListener listener : mHandlerList) {
				Message msg = Message.obtain();
				msg.what = 18811;
				msg.arg1 = -1;
				msg.arg2 = line;
				listener.sendMessage(msg);
			}
		}
	}

	@Override
	public void handleVideoInviteReturn(int line, int result) {
		// Video invites are re-enabled on the line whatever the result. Only result 0 shows the
		// failure toast.
		LineStatusBase.instance().getLineObj(line).mIsAllowInviteVideo = true;
		if (result == 0) {
			Utils.showToast(mContext, R.string.video_invite_fail);
		} 
	}

	@Override
	public void handle(int state, int line, int account, int msg, String msgContain,
			String name) {
		LineObj obj = LineStatusBase.instance().getLineObj(line);
		if (obj == null) {
			return;
		}
		// The order is: audio mode, state-change broadcast, waiting tone, per-state work, then
		// routing to the UI.
		switchAudioMode();

		Intent lineChangeIntent = new Intent(ACTION_LINESTATUS_CHANGE);
		mContext.sendBroadcast(lineChangeIntent);
		Log.i(TAG, "line:" + line + "state:" + state + " number:" + obj.getCallerNumber());
		checkPlayCallWaitingTone();
		switch (state) {
		case 0:
			// msg 255 skips the history entry. For start type 3, the video flag comes from
			// isVideoComming instead of isVideoBefore.
			if (msg != 255) {
				boolean isVideo = obj.isVideoBefore();
				if (3==obj.getCallStartType()) {
					isVideo = obj.isVideoComming();
				}
				checkSetCallHistroyData(state, obj.getCallStartType(), isVideo, obj.getAccountNumber(), obj.getCallLogName(),
						obj.getCallLogNumber(), obj.getStartTimestamp(), obj.getConnectingTimeCount(), obj.isReject());
			}
			break;
		case 2:
			// Focus is requested first. If the phone is already in use, event 2 is sent for this
			// line and handle returns, so the flag reset, UI routing, recorder stop and panel
			// update below are all skipped.
			PhoneAudioManager.instance().requestAudioFocus(null);
			if (PhoneAudioManager.instance().phoneIsInUse()) {
				PhoneEventHandler.handleEvent(2, line);
				return;
			}
			PhonePowerManager.instance(mContext).brightScreen();			
			changedLineObjInfo(line, 2);
			break;
		case 3:
			changedLineObjInfo(line, 3);
			Log.i("caller number:" + obj.getCallerNumber());
			break;
		case 4:
			// Audio goes to the speaker only when the previous state was 2, the GUI did not accept
			// the call, and neither a Bluetooth device nor a wired headset is connected.
			if (obj.getPreState() == 2 && (!mIsAcceptCall[line]) && (! PhoneAudioManager.instance().isBluetoothConnected()) && (!PhoneAudioManager.instance().isWiredHeadsetOn())) {
				Log.i("pagiing mode auto to speaker=============================================");
			    PhoneAudioManager.instance().routeAudioToSpeakerOn();
			}
			Log.i("msg:",msg);
			// msg 254 reruns the caller lookup even if the line is already flagged as checked.
			if(msg==254){
				Log.i("msg--:",msg);
				changedLineObjInfo(line, 4,true);
			}
			break;
		case 7:
			checkSetCallHistroyData(state, obj.getCallStartType(), obj.isVideoBefore(), obj.getAccountNumber(), obj.getCallLogName(),
					obj.getCallLogNumber(), obj.getStartTimestamp(), obj.getConnectingTimeCount(), obj.isReject());
			break;
		case 8:
			// State 8 gets the same caller lookup as state 3.
			changedLineObjInfo(line, 3);
			Log.i("caller -number:" + obj.getCallerNumber());
			break;
		}
		mIsAcceptCall[line] = false;
		if (SystemManager.instance().isExitSystem()) {
			Log.i(TAG, "system exit");
		} else {
			if (mHandlerList != null && !mHandlerList.isEmpty()) {
				Log.d(TAG, "mHandlerList is not null =================");
				Log.d(TAG, "mHandlerList size =" + mHandlerList.size() + "===========================");
				for (CallActivity.CallEventListener listener : mHandlerList) {
					Log.d(TAG, "state = " + state + ",StateCache.ISTRANSFER =" + StateCache.ISTRANSFER
							+ ", StateCache.ISCALLSHOW =" + StateCache.ISCALLSHOW
							);

					LineObj current = listener.getCurrentLine();
					boolean isCurrentEmpty = current == null ? true : false;

					Log.d(TAG, "isCurrentEmpty : " + isCurrentEmpty);

					if (current != null) {
						Log.d(TAG, "is : " + (listener.getCurrentLine().getLineId() == line));
					}

					Log.d(TAG, "handler.isActivityFinshing : " + listener.isActivityFinshing());
					Log.d(TAG, "StateCache.IS_INCALL_TEMP_ACTIVITY_SHOW = " + StateCache.IS_INCALL_TEMP_ACTIVITY_SHOW);

					if (((3 == state && !StateCache.ISTRANSFER) || 2 == state)
							&& !StateCache.ISCALLSHOW
							&& (listener.getCurrentLine() == null
									|| (listener.getCurrentLine().getLineId() != line)
									|| (listener.getCurrentLine().getLineId() == line && (3 == state || listener.isActivityFinshing())) 
									)
							&& ! StateCache.IS_INCALL_TEMP_ACTIVITY_SHOW
						) {
						Intent intent = new Intent(mContext, CallActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("line", line);
						intent.putExtra("state", state);
						mContext.startActivity(intent);
						Log.d(TAG, "startActivity CallActivity========================");
						
					} else {
						Message m = Message.obtain();
						m.what = state;
						m.arg1 = msg;
						m.arg2 = line;
						listener.sendMessage(m);
						Log.d(TAG, "not  startActivity CallActivity========================");
					}
				}
			} else {
				Log.d(TAG, "mHandlerList is null =================");
				// A launch is in progress, so the event is queued for postMessage to replay in
				// arrival order.
				if (isStarting) {
					Message m = Message.obtain();
					m.what = state;
					m.arg1 = msg;
					m.arg2 = line;
					mMessages.add(m);
				} else {
					// With no screen, only states 2 and 3 start CallActivity, or state 4 on a
					// conference line while START_CONFERENCE is set. Other events keep only the
					// side effects above.
					if (3 == state
							|| 2 == state
							|| (StateCache.START_CONFERENCE
									&& (4 == state)
									&& obj.isInConference())) {
						Intent intent = new Intent(mContext, CallActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("line", line);
						intent.putExtra("state", state);
						mContext.startActivity(intent);
						isStarting = true;
					}
				}
			}
			// Recording stops for the line in states 0, 5 and 7.
			if(state == 0 || state == 7 ||
					state == 5){
				RecorderManager.getInstance().stopRecord(mContext, line);
			}
			updatePanelCallStatus();
		}
	}

	/**
	 * Call after addEventHandler. It clears isStarting and replays queued messages oldest first,
	 * sending the same Message object to every listener. If the list is still empty, the queued
	 * messages are removed and lost.
	 */
	public void postMessage() {
		isStarting = false;
		while (mMessages.size() > 0) {
			Message msg = mMessages.remove(0);
			for (CallActivity.CallEventListener listener : mHandlerList) {
				listener.sendMessage(msg);
			}
		}
	}

	/** hold除当前线路外的第一条connected线路 */
	public void holdOtherLine(int currentLine) {
		// Slots are scanned in index order. Only the first line in state 4, other than
		// currentLine, gets event 43.
		for (int i = 0; i < LineStatusBase.MAX_LINE_COUNT; i++) {
			if (i == currentLine) {
				continue;
			}

			LineObj obj = LineStatusBase.instance().getLineObj(i);
			if (obj.getState() == 4) {
				PhoneEventHandler.handleEvent(43, i);
				break;
			}
		}
	}

	/** 挂断正在通话线路 */
	public void endActiveLine() {
		// endConf makes sure event 5 is sent at most once, even when several conference lines are
		// active.
		boolean endConf = false;
		for (int i = 0; i < LineStatusBase.MAX_LINE_COUNT; i++) {
			LineObj obj = LineStatusBase.instance().getLineObj(i);
			// The first active conference line sends event 5, which ends the whole conference;
			// other conference lines send nothing more, and other lines are ended with event 2.
			if (obj.isActive()) {
				if(obj.isInConference()){
					if (!endConf) {
						PhoneEventHandler.handleEvent(5);
						endConf = true;
					}
				} else {
					PhoneEventHandler.handleEvent(2,
							i);
				}
			}
		}
	}

	/**
	 * hold第一条通话中的线路，若该线路未加入会议则返回该线路
	 */
	public LineObj holdConnectedLine() {
		// The result is null both when no line is in state 4 and when the first such line is in a
		// conference, so the return value alone cannot tell these cases apart.
		LineObj result = null;
		for (int i = 0; i < LineStatusBase.MAX_LINE_COUNT; i++) {
			LineObj activeLineObj = LineStatusBase.instance().getLineObj(i);
			if (activeLineObj.getState() == 4) {
				PhoneEventHandler.handleEvent(43, i);
				if (!activeLineObj.isInConference()) {
					result = activeLineObj;
				}
				break;
			}
		}
		return result;
	}

	/** hold第一条正在通话的、未加入会议的线路 */
	public void holdNotInConferenceConnectedLine() {
		for (int i = 0; i < LineStatusBase.MAX_LINE_COUNT; i++) {
			LineObj activeLineObj = LineStatusBase.instance().getLineObj(i);
			// Unlike holdConnectedLine, conference lines in state 4 are passed over, and the scan
			// continues to a later slot.
			if (activeLineObj.getState() == 4 && !activeLineObj.isInConference()) {
				PhoneEventHandler.handleEvent(43, i);
				break;
			}
		}
	}

	/** 对所有处于Hold状态、且加入会议的线路发送事件，排除该线路 */
	public void cofAddInConferenceOnHoldLine(LineObj exceptLine) {
		// Only members in state 5 and in the conference get event 52. exceptLine is compared by
		// reference, and null excludes nothing.
		for (LineObj conf_line : ConferenceManager.instance().getMemberLines()) {
			if (conf_line.getState() == 5 && conf_line.isInConference()) {
				if (conf_line != exceptLine) {
					PhoneEventHandler.handleEvent(52, conf_line.getLineId());
				}
			}
		}
	}

	/** hold当前通话线路 */
	public void holdCurrentLine(LineObj currentLineObj) {
		// A null line, or one not in state 4, is ignored.
		if (currentLineObj != null && currentLineObj.getState() == 4) {
			PhoneEventHandler.handleEvent(43, currentLineObj.getLineId());
		}
	}

	/** 取消hold当前通话线路 */
	public void unholdCurrentLine(LineObj currentLineObj) {
		// Sends the same event 43 as holdCurrentLine; only the required state differs (5 here).
		if (currentLineObj != null && currentLineObj.getState() == 5) {
			PhoneEventHandler.handleEvent(43, currentLineObj.getLineId());
		}
	}
	
	/**改变来电号码数据*/
	private void changedLineObjInfo(int line,int type) {
		changedLineObjInfo(line, type, false);
	}
	
	/**改变来电号码数据*/
	private void changedLineObjInfo(final int line,final int type, final boolean reCheckInfo) {
		// Lines with an empty caller number are skipped. A line already flagged by a running
		// lookup is skipped too, unless reCheckInfo is true.
		final LineObj obj = LineStatusBase.instance().getLineObj(line);
		if ((obj == null) || TextUtils.isEmpty(obj.getCallerNumber())) {
			return;
		}
		if ((obj.isCheckLineinfo()) && (!reCheckInfo)) {
			Log.i(TAG, "already check Contact info return");
			return;
		}
		if (reCheckInfo) {
			Log.i(TAG, "reCheckInfo:" + reCheckInfo);
		}
		ThreadManager.execute(new Runnable() {
			boolean notifyChange = true;

			@Override
			public void run() {
				// Locking on the LineObj serializes lookups for the same line. The flag is set
				// inside the lock and cleared in finally, so the guard above only sees it during a
				// lookup.
				synchronized (obj) {
					obj.setCheckLineinfo(true);
					try {
						String number = obj.getCallerNumber();

						Map<String, Object> contactsMap = ContactsDao.getContactsPhoneMap(mContext, number);
						// The contacts query may be slow and the line may get a new number
						// meanwhile. In that case nothing is written, and notifyChange is cleared
						// so no refresh broadcast goes out.
						if (!TextUtils.equals(number, obj.getCallerNumber())) {
							notifyChange = false;
							Log.i(TAG, " check number changed return");
							return;
						}

						// 联系人信息
						String name = (String) contactsMap.get("contacts_name");
						String photoUri = (String) contactsMap.get("photo_uri");

						Long photoId = (Long) contactsMap.get("photo_id");
						// A missing photo_id becomes -1 before the bitmap is fetched.
						photoId = photoId == null ? -1 : photoId;
						// 获取联系人头像
						Bitmap photoBm = ContactsDao.getRoundBitmpIfnull(mContext, photoUri, photoId);
						if (photoBm != null) {
							Log.i(TAG, "line "+line+" photo size:" + photoBm.getByteCount());
						}

						// 联系人铃声
						String contactRingtone = (String) contactsMap.get("contacts_ringtone");

						// Photo and ringtone are written only while the number still matches. A
						// null ringtone is stored as an empty string.
						if (TextUtils.equals(number, obj.getCallerNumber())) {
							obj.setCallerPhotoUri(photoUri);

							obj.setCallerPhotoId(photoId);

							obj.setCallerPhoto(photoBm);

							obj.setContactRingtone(contactRingtone == null ? "" : contactRingtone);
						}

						// On GDS lines the name is never replaced. A contact name wins. LDAP is
						// used only when there is no contact name and lookup is enabled for the
						// direction: types 3, 4 and 8 use the dialing setting, type 2 the incoming
						// one. For example, type 2 with incoming lookup off does no search.
						if (!obj.mIsGDS) {
							if (!TextUtils.isEmpty(name)) {
								if (TextUtils.equals(number, obj.getCallerNumber())) {
									obj.setCallerName(name);
								}
							} else {
								if ((((type == 3) || (type == 8) || (type == 4))
										&& LDAPManager.instance(mContext).isLookupDialing())
										|| (((type == 2) && LDAPManager.instance(mContext).isLookupIncoming()))) {

									if (TextUtils.equals(number, obj.getCallerNumber())) {
										List<LDAPContact> ldapContactList = LDAPSearchUtil.searchByNumberAccurate(mContext, number, 1);

										if ((ldapContactList != null) && (ldapContactList.size() > 0)) {
											boolean isSet = false;
											for (LDAPContact ldapContact : ldapContactList) {
												// An LDAP name is applied only if its number equals
												// the current caller number and the line is still
												// active. It is also locked in as the call log name.
												if (obj.getCallerNumber().equals(ldapContact.getContactNumber()) && obj.isActive()) {
													Log.i(TAG, "ldap search result name :" + ldapContact.getContactName());
													obj.setCallerName(ldapContact.getContactName());
													obj.setLockCallLogName(ldapContact.getContactName());
													isSet = true;
													break;
												} else {
													Log.i(TAG, "ldap not match name:" + ldapContact.getContactName() + "   number:"
															+ ldapContact.getContactNumber());
												}
											}
											if (!isSet) {
												Log.i(TAG, "not set ldap name for  number change or line end");
											}
										}
									} else {
										Log.i(TAG, "not search ldap contact for number change");
									}
								}

							}
						}

					} finally {
						// Runs on success and on exceptions alike, clearing the flag and, unless
						// the number changed, telling the call view to refresh this lineId.
						obj.setCheckLineinfo(false);
						if (notifyChange) {
							Log.i(TAG, "sendBroadcast:" + ACTION_REFRESH_CALLVIEW_INFO);
							Intent intent = new Intent(ACTION_REFRESH_CALLVIEW_INFO);
							intent.putExtra("lineId", line);
							mContext.sendBroadcast(intent);
						}
					}
				}
			}
		});
	}
	
	/******** 添加通话记录数据入库 ************************************************/
	public void checkSetCallHistroyData(int state,int callType,boolean isVideo,int account,String name,String number,long createTime,int connectTime, boolean isReject) {
		// Nothing is stored for an account outside 0..5, an empty number, or a zero createTime.
		if ((account < 0) || (account >= 6) || TextUtils.isEmpty(number) || (createTime == 0L)) {
			return;
		}
		CallHistoryEntity ce = new CallHistoryEntity();
		ce.setAccount_index(account);
		ce.setNumber(number);
		ce.setCalll_type(callType);
		ce.setDisplayName(name);
		ce.setDate(createTime);
		ce.setDuration(connectTime);
		// Media type is 1 for video and 0 otherwise, and the read flag is set from isReject.
		if (isVideo) {
			ce.setMedia_type(1);
		}else {
			ce.setMedia_type(0);
		}
		ce.setRead(isReject);
		CallHistoryDao.addNewHistory(mContext, ce);
		// Only a non-rejected entry of callType 3, while the system is not exiting, raises the
		// missed-call unread notification and tab badge. For example, account 2, callType 3,
		// isReject false stores the row and updates both.
		if ((!isReject) && (3 == callType) && (!SystemManager.instance().isExitSystem())) {
			if (PhoneService.isReady()) {
				PhoneService.instance().showMisscallUnreadNotification();
			}
			TabView.notifyMisscallUnread(mContext);
		}
	}	
	
	private void switchAudioMode() {
		Log.i(TAG, "Build MODEL:" + Build.MODEL);
		
		boolean isOnePlus = "ONEPLUS A5000".equals(Build.MODEL);
	    // One device model is checked with isAudioAnyLineSpeaking. All others use
	    // isAnyLineSpeaking.
	    boolean isAnyLineTalking = isOnePlus ? LineStatusBase.instance().isAudioAnyLineSpeaking() : LineStatusBase.instance().isAnyLineSpeaking();
		if (isAnyLineTalking) {
			PhoneAudioManager.instance().setModeInCommunication();
		} else {
			PhoneAudioManager.instance().setModeInNormal();
		}
		
		if (LineStatusBase.instance().isAnyLineBusy()) {
			mHandler.removeMessages(0);
		}else {
			mHandler.sendEmptyMessageDelayed(0, 1500);
		}
	}
	
	private void updatePanelCallStatus() {
		int talkingCount = 0, status = 0;
		// Lines counted are those not in state 0 or 7. status ends as the state of the last
		// counted slot.
		for (int i = 0; i < LineStatusBase.MAX_LINE_COUNT; i++) {
			LineObj obj = LineStatusBase.instance().getLineObj(i);
			if ((obj.getState() != 0) && (obj.getState() != 7)) {
				talkingCount++;
				status = obj.getState();
			}
		}
		String title = "";
		// With no counted line, the title is reset and the line notification and window entry are
		// removed.
		if (talkingCount < 1) {
			mCurrentTitle = "";
			if (PhoneService.isReady()) {
				PhoneService.instance().cancelCallLineNotifcation();
				PhoneService.instance().removeCallLineFromWindow();
			}
		}else {
			if (talkingCount > 1) {
				// With two or more lines, for example states 4 and 2, the title is "2 " followed
				// by lines_busy. With one line, the title comes from its state, and unlisted
				// states give an empty title.
				title = talkingCount+ " "+ mContext.getString(R.string.lines_busy);
			}else {
				switch (status) {
				case 2:
					title = mContext.getString(R.string.line_ringing);
					break;
				case 3:
				case 8:
				case 12:
					title = mContext.getString(R.string.line_calling);
					break;
				case 4:
				case 5:
					title = mContext.getString(R.string.line_talking);
					break;
				default:
					break;
				}
			}
			// The notification is reposted only when the title changes. If the service is not
			// ready, mCurrentTitle stays unchanged, so the next update tries again.
			if (!title.equals(mCurrentTitle)&& (PhoneService.isReady()))
			{
				 PhoneService.instance().showCallLineNotification(title);
				 mCurrentTitle = title;
			}
		}
	}		

	public void checkPlayCallWaitingTone(){
		// When a waiting tone is needed but disabled in settings, the tone is neither started nor
		// stopped.
		if(LineStatusBase.instance().isNeedShowCallWaiting()){
			if(!CallSettings.instance().isCallWaitingToneDisabled()){
				PhoneAudioManager.instance().startCallWaitingTone();
			}
		}else {
			PhoneAudioManager.instance().stopCallWaitingTone();
		}
	}
}
