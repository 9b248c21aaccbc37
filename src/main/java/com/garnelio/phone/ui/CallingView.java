/*
 * Shows the calling status for a line and plays busy or ringback tones as the line's state and
 * message type change. Tones start on attach, unless the line is in state 12, and on state 3
 * updates. Both tones are stopped on detach, so tones this view starts do not outlive its time in
 * the window. State 3 refreshes the status with the account name and chooses the middle-button
 * layout. State 8 shows an error message in red and disables the buttons.
 */
package com.garnelio.phone.ui;

import android.content.Context;
import android.graphics.Color;

import com.cynonex.wave.R;
import com.garnelio.account.AccountManager;
import com.garnelio.account.AccountService;
import com.garnelio.common.Log;
import com.garnelio.connect.NvramJNI;
import com.garnelio.phone.base.LineObj;
import com.garnelio.phone.base.LineStatusBase;
import com.garnelio.phone.event.PhoneAudioManager;
import com.garnelio.phone.manager.LanguageUtil;
import com.garnelio.settings.SpecialFeatureEnum;

public class CallingView extends CallView {

	private boolean mOnAttachedToWindow = false;
	/**
	 * Refers to this view while it is attached; onDetachedFromWindow checks it before stopping the
	 * tones.
	 */
	private CallingView mCallingView = null;

	public CallingView(Context context, LineObj lineObj) {
		super(context, lineObj);
		Log.i("CallingView creat");
		mCallingView = this;
	}

	/**
	 * Plays the busy tone for message types 3 to 9, and ringback only for types 0 and 1 when
	 * ringback is allowed. For example, type 1 with isCanStartRingback false plays nothing, and
	 * type 2 never plays a tone.
	 */
	private void setCurrentTone(int msgType, boolean isCanStartRingback) {
		switch (msgType) {
		// failure messages play the busy tone
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			PhoneAudioManager.instance().startBusyTone();
			break;
		default:
			break;
		}

		if ((msgType == 0 || msgType == 1) && isCanStartRingback) {
			PhoneAudioManager.instance().startRingbackTone();
			Log.i("CallingView startRingbackTone");
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mOnAttachedToWindow = false;
		Log.i("CallingView onDetachedFromWindow");
		// mCallingView is cleared here and set again on attach, so the tones are stopped on
		// every detach.
		if (mCallingView == this) {
			Log.i("CallingView onDetachedFromWindow  stop ringback");
			mCallingView = null;
			PhoneAudioManager.instance().stopBusyTone();
			PhoneAudioManager.instance().stopRingbackTone();

		}
	}

	@Override
	public void onOrientationChange(int orientation) {
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mOnAttachedToWindow = true;
		mCallingView = this;
		Log.i("CallingView onAttachedToWindow");
		// State 12 skips the tone check; handleMessage stops all tones in that state.
		if (mCurrentLine.getState() != 12)
			setCurrentTone(mCurrentLine.mMsg, mCurrentLine.isCanStartRingback());

		// State 8 keeps its status text, so an error message shown for that state is not replaced
		// with the calling text.
		if (mCurrentLine.getState() != 8) {
			mCallStatus.setText(new StringBuilder(String.valueOf(mContext.getString(R.string.calling))).append("(")
					.append(AccountManager.instance().getAccountNameByAccountID(mCurrentLine.getAccountNumber()))
					.append(")").toString());
		}

	}

	@Override
	public void handleMessage(int state, int msgType, LineObj line) {
		super.handleMessage(state, msgType, line);
		switch (state) {
		case 3:
			mCallStatus.setText(new StringBuilder(String.valueOf(mContext.getString(R.string.calling))).append("(")
					.append(AccountManager.instance().getAccountNameByAccountID(mCurrentLine.getAccountNumber()))
					.append(")").toString());
			// Tones start only while attached, so an update for a detached view does not start
			// audio that no later detach would stop.
			if (mOnAttachedToWindow)
				setCurrentTone(msgType, line.isCanStartRingback());
			setButtonGroupEnable(false);
			// Reads the special-feature setting for this line's account from NVRAM. The BroadSoft
			// middle controls are used only when it equals the BroadSoft value and no conference
			// exists; otherwise the middle is turned off.
			if (!SpecialFeatureEnum.FEATURE_BROADSOFT.getValue().equals(
					NvramJNI.nvramGet(AccountService.SPECIAL_FEATURE[mCurrentLine.mAccount]))
					|| LineStatusBase.instance().hasConfrence()) {
				setMiddle(false);
			} else {
				setMiddle(true);
				setBroadSoft();
			}
			break;
		case 12:
			PhoneAudioManager.instance().stopTone();
			setKeyPadEnable(true);
			break;
		case 8:
			// Ringback is disabled here, so only the busy tone for types 3 to 9 can start.
			setCurrentTone(msgType, false);
			String errorStr = LanguageUtil.getErrorMessage(mContext, msgType);
			if (errorStr != null) {
				mCallStatus.setText(errorStr);
				mCallStatus.setTextColor(Color.parseColor("#d73a29"));
			}
			setButtonGroupEnable(false);
			setMiddle(false);
			break;
		}
	}

	@Override
	public CallBaseViewInterface.ViewType getViewType() {
		return CallBaseViewInterface.ViewType.CALLING_VIEW;
	}

}
