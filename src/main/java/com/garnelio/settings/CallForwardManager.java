/*
 * Keeps one call forwarding manager per account index and turns the mode and numbers that the
 * settings screen saved in shared preferences into per-account NVRAM entries. The public entry
 * points (switchCallForward, changeMode, restoreDefault) first stop any running timers, then
 * reload the saved values, write the NVRAM keys for the chosen mode, and finally fire the
 * "cfupdated" GUI event and the call_forward_changed broadcast. In the time-rule mode, two daily
 * timers keep rewriting the active forward target when the window opens and closes. Each NVRAM key
 * is a prefix followed by the account index, for example "forward_" + 2 gives "forward_2".
 */
package com.garnelio.settings;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.connect.NvramJNI;
import com.garnelio.connect.PhoneJNI;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CallForwardManager {
	public static final String CALL_FORWARD_TYPE = "display_";
	public static final String UNCONDITIONAL_TO = "allTo_";
	public static final String FORWARD = "forward_";
	public static final String NO_ANSWER_TO = "delayedForward_";
	public static final String BUSY_TO = "busyForward_";
	public static final String STARTING_TIME = "starttime_";
	public static final String ENDING_TIME = "finishtime_";
	public static final String IN_TIME_TO = "inTimeForward_";
	public static final String OUT_TIME_TO = "outTimeForward_";
	/**
	 * One timeout key per account index from 0 to 5, so this array must stay as long as
	 * mCallForwardManagers.
	 */
	public static final String[] NOANSWER_TIMEOUT_NVRAM = { "139",// 0
			"470", // 1
			"570", // 2
			"670", 	// 3
			"1770", // 4
			"1870" };// 5

	public static final String DEFAULT_STARTTIME = "09:00";
	public static final String DEFAULT_ENDTIME = "21:00";
	public static final String DEFALUT_TIMEOUT = "30";
	/**
	 * 24 * 60 * 60 * 1000 milliseconds, the repeat period of both daily timers.
	 */
	private static final long TIMETASK_PERIOD = 86400000;// 24HR

	private String mStartTime;
	private String mEndTime;
	private String mCurrentMode;
	/**
	 * The mode picked from the saved preference flags in initValue, which becomes mCurrentMode
	 * once forwarding is switched on or the mode is changed.
	 */
	private String mTempMode;
	private String mAllTo;
	private String mInTimeTo;
	private String mOutTimeTo;
	private String mBusyTo;
	private String mNoAnswerTo;
	private String mNoAnswerTimeout;
	private Timer mStartTimer;
	private Timer mEndTimer;
	/**
	 * Shared by every account's manager and set only when a manager is first created, so each new
	 * account replaces the context that all instances use.
	 */
	private static Context mContext;
	private int mAccountid;
	private static final String[] FORWARD_TYPE_ENTRYVALUES = { "None",// 0
			"allTo", // 1
			"TimeRule", // 2
			"WorkRule"// 3
	};
	/**
	 * Cache indexed by account id, so ids outside 0 to 5 throw ArrayIndexOutOfBoundsException in
	 * instance().
	 */
	private static CallForwardManager[] mCallForwardManagers = new CallForwardManager[6];

	public static CallForwardManager instance(Context context, int accountid) {
		if (mCallForwardManagers[accountid] == null) {
			mContext = context;
			mCallForwardManagers[accountid] = new CallForwardManager(accountid);
		}
		return mCallForwardManagers[accountid];
	}

	/**
	 * Clears the fields, the account's preference keys and its NVRAM keys, and stops the timers,
	 * so the account ends up in mode "None" with nothing to forward to.
	 */
	public void restoreDefault() {
		// "Call Forward" UI reverts to the initial state
		mCurrentMode = FORWARD_TYPE_ENTRYVALUES[0];
		mAllTo = "";
		mInTimeTo = "";
		mOutTimeTo = "";
		mBusyTo = "";
		mNoAnswerTo = "";
		mNoAnswerTimeout = "";
		mStartTime = "";
		mEndTime = "";
		// clear share preference
		List<String> keys = new ArrayList<String>();
		keys.add("call_forward_switch_" + mAccountid);
		keys.add("all_to_" + mAccountid);
		keys.add("in_time_forward_" + mAccountid);
		keys.add("out_time_forward_" + mAccountid);
		keys.add("busy_to_" + mAccountid);
		keys.add("noanswer_to_" + mAccountid);
		keys.add("noanswer_timeout_" + mAccountid);
		keys.add("start_time_" + mAccountid);
		keys.add("end_time_" + mAccountid);
		keys.add("unconditional_" + mAccountid);
		keys.add("time_base_" + mAccountid);
		keys.add("others_" + mAccountid);
		SharePreferenceUtil.removeSetting(mContext, keys);

		NvramJNI.nvramSet(CALL_FORWARD_TYPE + mAccountid, "");
		NvramJNI.nvramSet(UNCONDITIONAL_TO + mAccountid, "");
		NvramJNI.nvramSet(FORWARD + mAccountid, "");
		NvramJNI.nvramSet(BUSY_TO + mAccountid, "");
		NvramJNI.nvramSet(NO_ANSWER_TO + mAccountid, "");
		NvramJNI.nvramSet(IN_TIME_TO + mAccountid, "");
		NvramJNI.nvramSet(OUT_TIME_TO + mAccountid, "");
		NvramJNI.nvramSet(STARTING_TIME + mAccountid, "");
		NvramJNI.nvramSet(ENDING_TIME + mAccountid, "");
		cancelTimer();
		NvramJNI.nvramSet(NOANSWER_TIMEOUT_NVRAM[mAccountid], "");
		PhoneJNI.instance().handleGuiEvent("cfupdated");
		mContext.sendBroadcast(new Intent("com.garnelio.call_forward_changed"));
	}

	/**
	 * The mode comes from NVRAM, and a null or empty value becomes "None", while the numbers and
	 * times come from preferences through initValue.
	 */
	private CallForwardManager(int accountid) {
		mAccountid = accountid;
		mCurrentMode = NvramJNI.nvramGet(CALL_FORWARD_TYPE + mAccountid);
		if (mCurrentMode == null
				|| TextUtils.isEmpty(mCurrentMode)) {
			mCurrentMode = FORWARD_TYPE_ENTRYVALUES[0];
		}
		initValue();
	}

	/**
	 * Rereads every preference, so calling this again picks up edits made since the last call. The
	 * times fall back to 09:00 and 21:00 and the timeout to 30 when they are not stored.
	 */
	private void initValue() {
		mAllTo = SharePreferenceUtil.getSettingString(mContext, "all_to_"
				+ mAccountid, "");
		mInTimeTo = SharePreferenceUtil.getSettingString(mContext, "in_time_forward_"
				+ mAccountid, "");
		mOutTimeTo = SharePreferenceUtil.getSettingString(mContext, "out_time_forward_"
				+ mAccountid, "");
		mBusyTo = SharePreferenceUtil.getSettingString(mContext, "busy_to_" + mAccountid,
				"");
		mNoAnswerTo = SharePreferenceUtil.getSettingString(mContext, "noanswer_to_"
				+ mAccountid, "");
		mNoAnswerTimeout = SharePreferenceUtil.getSettingString(mContext, "noanswer_timeout_"
				+ mAccountid, DEFALUT_TIMEOUT);
		mStartTime = SharePreferenceUtil.getSettingString(mContext, "start_time_"
				+ mAccountid, DEFAULT_STARTTIME);
		mEndTime = SharePreferenceUtil.getSettingString(mContext, "end_time_" + mAccountid,
				DEFAULT_ENDTIME);
		boolean isUncondition = SharePreferenceUtil.getSettingBoolean(mContext,
				"unconditional_" + mAccountid, true);
		boolean isTimeBase = SharePreferenceUtil.getSettingBoolean(mContext, "time_base_"
				+ mAccountid, false);
		boolean isOthers = SharePreferenceUtil.getSettingBoolean(mContext, "others_"
				+ mAccountid, false);
		// The checks run in order and a later true flag wins, so "others" beats "time base", which
		// beats "unconditional". If all three are false, mTempMode keeps its earlier value.
		if (isUncondition) {
			mTempMode = FORWARD_TYPE_ENTRYVALUES[1];
		}
		if (isTimeBase) {
			mTempMode = FORWARD_TYPE_ENTRYVALUES[2];
		}
		if (isOthers) {
			mTempMode = FORWARD_TYPE_ENTRYVALUES[3];
		}
	}

	public String getMode() {
		return mCurrentMode;
	}

	// used in Setting call forward
	// true is "enable"
	// false is "disable"
	public void switchCallForward(boolean enable) {
		// Timers are cancelled before the mode changes, so an old time-rule task cannot overwrite
		// the forward target after this call.
		cancelTimer();
		initValue();
		if (!enable) {
			NvramJNI.nvramSet(CALL_FORWARD_TYPE + mAccountid, FORWARD_TYPE_ENTRYVALUES[0]);
			mCurrentMode = FORWARD_TYPE_ENTRYVALUES[0];
			closeCallForward();
		} else {
			NvramJNI.nvramSet(CALL_FORWARD_TYPE + mAccountid, mTempMode);
			mCurrentMode = mTempMode;
			if (mTempMode.equals(FORWARD_TYPE_ENTRYVALUES[1])) {
				setUncondition();
			} else if (mTempMode.equals(FORWARD_TYPE_ENTRYVALUES[2])) {
				setTimeBase();
			} else if (mTempMode.equals(FORWARD_TYPE_ENTRYVALUES[3])) {
				setOther();
			}
		}
		PhoneJNI.instance().handleGuiEvent("cfupdated");
		mContext.sendBroadcast(new Intent("com.garnelio.call_forward_changed"));
	}

	/**
	 * The unconditional number fills both the dedicated key and the general forward key, and the
	 * busy and no-answer keys are cleared so that only one rule stays active.
	 */
	private void setUncondition() {
		NvramJNI.nvramSet(UNCONDITIONAL_TO + mAccountid, mAllTo);
		NvramJNI.nvramSet(FORWARD + mAccountid, mAllTo);
		NvramJNI.nvramSet(BUSY_TO + mAccountid, "");
		NvramJNI.nvramSet(NO_ANSWER_TO + mAccountid, "");
		NvramJNI.nvramCommit();
	}

	/**
	 * The time-rule values are stored in NVRAM here because writeForwardByTime reads them from
	 * NVRAM, not from the fields. The commit happens inside startForward through
	 * writeForwardByTime.
	 */
	private void setTimeBase() {
		// clear
		NvramJNI.nvramSet(FORWARD + mAccountid, "");
		NvramJNI.nvramSet(BUSY_TO + mAccountid, "");
		NvramJNI.nvramSet(NO_ANSWER_TO + mAccountid, "");
		NvramJNI.nvramSet(IN_TIME_TO + mAccountid, mInTimeTo);
		NvramJNI.nvramSet(OUT_TIME_TO + mAccountid, mOutTimeTo);
		NvramJNI.nvramSet(STARTING_TIME + mAccountid, mStartTime);
		NvramJNI.nvramSet(ENDING_TIME + mAccountid, mEndTime);
		startForward();
	}

	/**
	 * Does something only when mCurrentMode is "TimeRule". Callers must set mCurrentMode before
	 * this call, as switchCallForward and changeMode do. The times must look like "HH:mm", or
	 * parseInt throws.
	 */
	public void startForward() {
		cancelTimer();
		if (mCurrentMode.equals(FORWARD_TYPE_ENTRYVALUES[2])) {
			Log.d("sss", "startForward");
			int starttime_hour = Integer.parseInt(mStartTime.split(":")[0]);
			int starttime_min = Integer.parseInt(mStartTime.split(":")[1]);
			int endtime_hour = Integer.parseInt(mEndTime.split(":")[0]);
			int endtime_min = Integer.parseInt(mEndTime.split(":")[1]);
			Calendar calendar_start = Calendar.getInstance();
			calendar_start.set(Calendar.HOUR_OF_DAY, starttime_hour);
			calendar_start.set(Calendar.MINUTE, starttime_min);
			calendar_start.set(Calendar.SECOND, 0);
			long start = calendar_start.getTimeInMillis();
			Calendar calendar_end = Calendar.getInstance();
			calendar_end.set(Calendar.HOUR_OF_DAY, endtime_hour);
			calendar_end.set(Calendar.MINUTE, endtime_min);
			calendar_end.set(Calendar.SECOND, 0);
			long end = calendar_end.getTimeInMillis();
			long now = System.currentTimeMillis();
			// judge inTime or outTime
			if (end >= start) {
				if (now > start && now < end) {
					writeForwardByTime(true);
				} else {
					writeForwardByTime(false);
				}
			} else {
				if (now >= end && now <= start) {
					writeForwardByTime(false);
				} else {
					writeForwardByTime(true);
				}
			}
			// After the current target is set, one timer switches to the in-window number at every
			// start time and the other switches to the out-of-window number at every end time.
			mStartTimer = new Timer();
			TimerTask mTask1 = new TimerTask() {
				@Override
				public void run() {
					writeForwardByTime(true);
				}
			};
			Date startDate = getNextDate(0);
			mStartTimer.scheduleAtFixedRate(mTask1, startDate, TIMETASK_PERIOD);// Every 24 hours
			mEndTimer = new Timer();
			TimerTask mTask2 = new TimerTask() {
				@Override
				public void run() {
					Log.d("sss", "mEndTimer");
					writeForwardByTime(false);
				}
			};
			Date endDate = getNextDate(1);
			Log.d("sss", (endDate.getTime() - System.currentTimeMillis())/1000 + "");
			mEndTimer.scheduleAtFixedRate(mTask2, endDate, TIMETASK_PERIOD);// Every 24 hours
		}
	}

	/**
	 * Type 0 uses the start time and type 1 the end time. Any other type falls through to 00:00.
	 */
	private Date getNextDate(int type) {
		int hour = 0;
		int minute = 0;
		switch (type) {
		case 0:
			hour = Integer.parseInt(mStartTime.split(":")[0]);
			minute = Integer.parseInt(mStartTime.split(":")[1]);
			break;
		case 1:
			hour = Integer.parseInt(mEndTime.split(":")[0]);
			minute = Integer.parseInt(mEndTime.split(":")[1]);
			Log.d("sss", hour + " " + minute);
			break;
		default:
			break;
		}
		return useNextDate(hour, minute);
	}

	/**
	 * Gives today's hour and minute, or the same time tomorrow if that moment has passed. At 10:00
	 * with a 09:00 start, this returns 09:00 the next day. The lenient Calendar carries the day
	 * count over a year end.
	 */
	private Date useNextDate(int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		long time = calendar.getTimeInMillis();
		long now = System.currentTimeMillis();
		if (time < now) {
			int date = calendar.get(Calendar.DAY_OF_YEAR);
			calendar.set(Calendar.DAY_OF_YEAR, (date + 1));
		}
		return calendar.getTime();
	}

	/**
	 * Each timer is cancelled, purged and set to null, so calling this repeatedly or with no
	 * timers running does nothing.
	 */
	private void cancelTimer() {
		if (mStartTimer != null) {
			mStartTimer.cancel();
			mStartTimer.purge();
			mStartTimer = null;
		}
		if (mEndTimer != null) {
			mEndTimer.cancel();
			mEndTimer.purge();
			mEndTimer = null;
		}
	}

	/**
	 * Runs on the calling thread or on a timer thread. It copies the in-window or out-of-window
	 * number into the general forward key, with a missing value becoming empty, then commits and
	 * notifies listeners.
	 */
	private void writeForwardByTime(boolean inTime) {
		String forward = null;
		if (inTime) {
			forward = NvramJNI.nvramGet(IN_TIME_TO + mAccountid);
		} else {
			forward = NvramJNI.nvramGet(OUT_TIME_TO + mAccountid);
		}
		if (forward == null) {
			forward = "";
		}
		NvramJNI.nvramSet(FORWARD + mAccountid, forward);
		NvramJNI.nvramCommit();
		PhoneJNI.instance().handleGuiEvent("cfupdated");
		mContext.sendBroadcast(new Intent("com.garnelio.call_forward_changed"));
	}

	private void setOther() {
		NvramJNI.nvramSet(FORWARD + mAccountid, "");
		NvramJNI.nvramSet(BUSY_TO + mAccountid, mBusyTo);
		NvramJNI.nvramSet(NO_ANSWER_TO + mAccountid, mNoAnswerTo);
		// The no-answer timeout goes to the account's own key from NOANSWER_TIMEOUT_NVRAM rather
		// than to a prefix-plus-id key.
		NvramJNI.nvramSet(NOANSWER_TIMEOUT_NVRAM[mAccountid], mNoAnswerTimeout);
		NvramJNI.nvramCommit();
	}

	/**
	 * Clears the forward target keys and resets mTempMode to "None", but keeps the start and end
	 * times and the no-answer timeout in NVRAM.
	 */
	private void closeCallForward() {
		mTempMode = FORWARD_TYPE_ENTRYVALUES[0];
		NvramJNI.nvramSet(FORWARD + mAccountid, "");
		NvramJNI.nvramSet(BUSY_TO + mAccountid, "");
		NvramJNI.nvramSet(NO_ANSWER_TO + mAccountid, "");
		NvramJNI.nvramSet(UNCONDITIONAL_TO + mAccountid, "");
		NvramJNI.nvramSet(IN_TIME_TO + mAccountid, "");
		NvramJNI.nvramSet(OUT_TIME_TO + mAccountid, "");
		NvramJNI.nvramCommit();
	}

	/**
	 * Follows the same steps as switchCallForward(true): it rereads the preferences and applies
	 * the mode they select, without a separate on or off flag.
	 */
	public void changeMode() {
		cancelTimer();
		initValue();
		NvramJNI.nvramSet(CALL_FORWARD_TYPE + mAccountid, mTempMode);
		mCurrentMode = mTempMode;
		if (mTempMode.equals(FORWARD_TYPE_ENTRYVALUES[1])) {
			setUncondition();
		} else if (mTempMode.equals(FORWARD_TYPE_ENTRYVALUES[2])) {
			setTimeBase();
		} else if (mTempMode.equals(FORWARD_TYPE_ENTRYVALUES[3])) {
			setOther();
		}
		PhoneJNI.instance().handleGuiEvent("cfupdated");
		mContext.sendBroadcast(new Intent("com.garnelio.call_forward_changed"));
	}
}
