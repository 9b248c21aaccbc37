/*
 * Schedules do-not-disturb start and end broadcasts with AlarmManager and answers phone-stack
 * queries that depend on DND. instance(Context) must run before instance(), which otherwise
 * throws. Construction registers the broadcast receiver and two PhoneJNI listeners.
 * setAlarmManager rebuilds the schedule from stored settings and runs again when the system time
 * changes. The start and end broadcasts it schedules or sends come back to the same receiver,
 * which refreshes the default account's register-state display.
 */
package com.garnelio.phone.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garnelio.account.AccountManager;
import com.garnelio.common.Log;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.phone.event.LineStatusBinder;
import com.garnelio.settings.CallSettings;

import java.util.Calendar;

public class DNDManager {

	private static final String TAG = "DNDManager";

	public static final String ACTION_DND_STATE_START_CHANGE = "com.garnelio.dnd_start_state_change";

	public static final String ACTION_DND_STATE_END_CHANGE = "com.garnelio.dnd_end_state_change";

	private static DNDManager mInstance;

	private Context mContext;

	private AlarmManager mAlarmManager;

	/**
	 * Handles the three actions registered in registerDndReciever: a time change reschedules, and
	 * a DND start or end refreshes the displayed state.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "recieve :" + intent.getAction());
			if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction())) {
				setAlarmManager();
			} else {
				ForegroundService.showDefaultAccountRegisterState(
						AccountManager.instance().getDefaultAccountID(context, -1));
			}
		};
	};

	/**
	 * The first call fixes the Context; later calls return the existing instance and ignore their
	 * argument.
	 */
	public static DNDManager instance(Context application) {
		if (mInstance == null) {
			mInstance = new DNDManager(application);
		}
		return mInstance;
	}

	public static DNDManager instance() {
		if (mInstance == null) {
			throw new RuntimeException("DNDManager not init");
		}

		return mInstance;
	}

	private DNDManager(Context context) {
		mContext = context;
		mAlarmManager = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		registerDndReciever();
		PhoneJNI.instance().addPhoneEventListenerBlock(new PhoneJNI.PhoneEventListener() {

			@Override
			public EventResult guiCallBack(String sigName, Object[] objArray) {
				EventResult eventResult = new EventResult();
				// Blocking query answered with 1 when DND is enabled and 0 otherwise; any other
				// signal gets an EventResult this listener never marks as handled.
				if (sigName.equals("get_ringtone")) {
					Log.i(TAG, "get_ringtone");
					eventResult.setIsHandle(true);
					if (CallSettings.instance().isDndEnabled(mContext)) {
						eventResult.setResult(1);
					} else {
						eventResult.setResult(0);
					}
				}
				return eventResult;
			}
		});
		PhoneJNI.instance().addPhoneEventListenerUnBlock(new PhoneJNI.PhoneEventListener() {

			@Override
			public EventResult guiCallBack(String sigName, Object[] objArray) {
				EventResult eventResult = new EventResult();
				if (("missed_call_full").equals(sigName)) {
					Log.i(TAG, "missed_call_full---");
					// Missed calls are written to call history only when exactly three arguments
					// arrive (line, full name, display name), stamped with the current time; any
					// other count is still marked handled.
					if (objArray.length == 3) {
						Log.i("missed_call_full");
						int fromLine = (Integer) objArray[0];
						String account_full_name = (String) objArray[1];
						String account_display_name = (String) objArray[2];
						LineStatusBinder.instance().checkSetCallHistroyData(0,
								3, false, fromLine, account_display_name,
								account_full_name, System.currentTimeMillis(), 0, false);
					}
					eventResult.setIsHandle(true);
				}
				return eventResult;
			}
		});
	}

	private void registerDndReciever() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_DND_STATE_START_CHANGE);
		intentFilter.addAction(ACTION_DND_STATE_END_CHANGE);
		intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
		mContext.registerReceiver(mBroadcastReceiver, intentFilter);
	}

	public void setAlarmManager() {
		// Request codes 0 and 1 keep the two PendingIntents distinct, and FLAG_UPDATE_CURRENT
		// yields matching ones on every call, so the cancels below remove alarms set by an earlier
		// call.
		PendingIntent p_start = PendingIntent.getBroadcast(mContext, 0,
				new Intent(ACTION_DND_STATE_START_CHANGE),
				PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent p_end = PendingIntent.getBroadcast(mContext, 1, new Intent(ACTION_DND_STATE_END_CHANGE),
				PendingIntent.FLAG_UPDATE_CURRENT);
		mAlarmManager.cancel(p_start);
		mAlarmManager.cancel(p_end);
		
		boolean isDndEnable = CallSettings.instance().isDndNvram();
		if (isDndEnable) {
			int mode = SharePreferenceUtil.getDNDMode(mContext);
			// Mode 1 enters DND at once by broadcasting the start action and schedules nothing;
			// any other mode uses the daily time window.
			if (mode == 1) {
				mContext.sendBroadcast(new Intent(ACTION_DND_STATE_START_CHANGE));
			} else {
				String start_time = SharePreferenceUtil.getDNDStartTime(mContext);
				String end_time = SharePreferenceUtil.getDNDEndTime(mContext);
				Log.i(TAG, "start time:" + start_time);
				Log.i(TAG, "end time:" + end_time);
				Calendar now_calendar = Calendar.getInstance();
				Calendar calendar = Calendar.getInstance();
				// Times are read as "hour:minute" strings; a value without a colon or with
				// non-numeric parts throws here.
				calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(start_time.split(":")[0]));
				calendar.set(Calendar.MINUTE, Integer.parseInt(start_time.split(":")[1]));
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);

				long triggerAtMillis_start = calendar.getTimeInMillis();
				// A time already past today moves to tomorrow. Example at 22:30: start "22:00"
				// fires tomorrow at 22:00, and end "07:00" likewise moves to tomorrow at 07:00.
				if (calendar.getTimeInMillis() < now_calendar.getTimeInMillis()) {
					triggerAtMillis_start = triggerAtMillis_start + 24 * 60 * 60 * 1000;
				}
				Log.i(TAG, "triggerAtMillis_start:" + triggerAtMillis_start);
				mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtMillis_start,
						24 * 60 * 60 * 1000, p_start);// 一天执行一次

				// Reuses the calendar, so seconds and milliseconds stay zero from the start-time
				// setup.
				calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(end_time.split(":")[0]));
				calendar.set(Calendar.MINUTE, Integer.parseInt(end_time.split(":")[1]));
				long triggerAtMillis_end = calendar.getTimeInMillis();
				if (triggerAtMillis_end < now_calendar.getTimeInMillis()) {
					triggerAtMillis_end = triggerAtMillis_end + 24 * 60 * 60 * 1000;
				}
				Log.i(TAG, "triggerAtMillis_end:" + triggerAtMillis_end);
				mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtMillis_end,
						24 * 60 * 60 * 1000, p_end);// 一天执行一次
				ForegroundService.showDefaultAccountRegisterState(
						AccountManager.instance().getDefaultAccountID(mContext, -1));
			}
		} else {
			// With DND off, the end broadcast goes out at once and no alarms remain, since both
			// were cancelled above.
			mContext.sendBroadcast(new Intent(ACTION_DND_STATE_END_CHANGE));
		}
	}
}
