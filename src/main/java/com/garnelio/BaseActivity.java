/*
 * Base for the app's activities: applies the saved theme and language, wires entry and exit slide
 * animations, and hides the soft keyboard on finish and stop. A receiver registered in onCreate
 * and removed in onDestroy finishes the activity on a locale change or on the app's own exit
 * broadcast, so closeActivity closes every live subclass at once. Rotation proposals from a sensor
 * listener are debounced through a Handler and mapped to screen-orientation constants for the
 * onOrientationChange hook. Analytics activity reporting is started in onStart only when the
 * bug-report preference is on, and stopped in onStop only if it was started.
 */
package com.garnelio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.cynonex.wave.R;
import com.garnelio.account.AccountManager;
import com.garnelio.common.CommonUtils;
import com.garnelio.common.Log;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.common.WindowOrientationListener;
import com.garnelio.phone.manager.ForegroundService;

public abstract class BaseActivity extends Activity {
	public static final int RESULT_NO_RESULT = 100010;
	private static final String TAG = "BaseActivity";
	private static final int THEME_DEFAULT = 0;
	private static final int THEME_WHITE = 0;
	private static final int THEME_BLACK = 1;
	private static final int THEME_BLUE = 2;
	private static final String SYSTEM_EXIT_ACTION = "com.garnelio.system_exit";
	private static final String THEME_SHAREDPREFERENCE_KEY = "app_theme";
	private static int mDialogEditTextColor = android.R.color.primary_text_light;
	/**
	 * Both the locale action and the exit action lead to the same end; HomeActivity is closed
	 * through its own finishDirect instead of finish.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String currentAction = intent.getAction();
			if (Intent.ACTION_LOCALE_CHANGED.equals(currentAction)
					|| SYSTEM_EXIT_ACTION.equals(currentAction)) {
				if (BaseActivity.this instanceof HomeActivity) {
					((HomeActivity) BaseActivity.this).finishDirect();
				} else {
					finish();
				}
			}

		}
	};

	/**
	 * Every activity that registered mBroadcastReceiver with this action, which is each created
	 * BaseActivity not yet destroyed, receives it and finishes.
	 */
	public static void closeActivity(Context context) {
		context.sendBroadcast(new Intent(SYSTEM_EXIT_ACTION));
	}

	public static int getDialogTextColor() {
		return mDialogEditTextColor;
	}

	/**
	 * Receives the debounced rotation in arg1; message.what is always 0 so removeMessages(0) can
	 * cancel a pending one.
	 */
	private Handler mDelayHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			judgeOrientation(msg.arg1);
		}
	};
	/**
	 * Records whether reportActivityStart ran in onStart, so onStop pairs it even if the
	 * preference changes in between.
	 */
	private boolean mReportActivityStart;
	private WindowOrientationListener mWindowOrientationListener;
	private int mCurrentTheme;;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is chosen before super.onCreate so the window and any later layout use it;
		// unknown stored values fall back to the white theme.
		mCurrentTheme = SharePreferenceUtil.getInt(this,
				THEME_SHAREDPREFERENCE_KEY, THEME_DEFAULT);
		switch (mCurrentTheme) {
		case THEME_WHITE:
			setTheme(R.style.Theme_White);

			break;
		case THEME_BLACK:
			setTheme(R.style.Theme_Black);

			break;
		case THEME_BLUE:
			setTheme(R.style.Theme_Blue);

			break;
		default:
			setTheme(R.style.Theme_White);
			break;
		}
		CommonUtils.updateLanguage(this);

		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_LOCALE_CHANGED);
		intentFilter.addAction(SYSTEM_EXIT_ACTION);
		// Registered here and unregistered in onDestroy; moving either side would leak the
		// receiver or make the unregister call fail.
		registerReceiver(mBroadcastReceiver, intentFilter);
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		// An activity started with the changelanguage extra refreshes the registration-state
		// display of the default account, using -1 when none is set.
		if (getIntent().getBooleanExtra("changelanguage", false)) {
			Log.i(TAG, "changelanguage");
			int accountId = AccountManager.instance().getDefaultAccountID(
					this, -1);
			ForegroundService.showDefaultAccountRegisterState(accountId, true);
		}

		// Obtain the shared Tracker instance.
		PhoneApplication application = (PhoneApplication) getApplication();
		application.getTracker(PhoneApplication.TrackerName.APP_TRACKER);
		mWindowOrientationListener = new WindowOrientationListener(this) {

			@Override
			public void onProposedRotationChanged(int rotation) {

				// Debounce: each new proposal cancels the pending one, so only a rotation held for
				// 1000 ms reaches judgeOrientation. Proposals 1 then 0 at 500 ms apart deliver
				// only 0, one second after the second.
				mDelayHandler.removeMessages(0);
				Message message = Message.obtain();
				message.what = 0;
				message.arg1 = rotation;
				mDelayHandler.sendMessageDelayed(message, 1000);
			}
		};
		// The listener starts off; subclasses opt in through setOrientationEnable and must pair it
		// with setOrientationDisable.
		mWindowOrientationListener.disable();
	}

	/**
	 * Maps rotation 0, 1, 2 and 3 to portrait, landscape, reverse portrait and reverse landscape;
	 * the landscape cases also need a defined configuration orientation, and any other value is
	 * ignored.
	 */
	private void judgeOrientation(int rotation) {
		// Can-be-detected ROTATION_0
		if (rotation == 0) {
			onOrientationChange(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (rotation == 1
				&& getResources().getConfiguration().orientation != Configuration.ORIENTATION_UNDEFINED) {
			// Can-be-detected ROTATION_90
			onOrientationChange(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (rotation == 2) {
			// Can-be-detected ROTATION_180
			onOrientationChange(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
		} else if (rotation == 3
				&& getResources().getConfiguration().orientation != Configuration.ORIENTATION_UNDEFINED) {

			// Can-be-detected ROTATION_270
			onOrientationChange(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		}
	}

	/**
	 * Empty hook; subclasses override it to apply the orientation chosen by judgeOrientation.
	 */
	public void onOrientationChange(int requestedOrientation) {

	}

	public void setOrientationEnable() {
		mWindowOrientationListener.enable();

	}

	public void setOrientationDisable() {
		mWindowOrientationListener.disable();
	}

	@Override
	public void finish() {
		// Runs before super.finish while the focused view and its window token still exist.
		hideInputMethod();
		super.finish();
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);

	}

	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
	};

	protected void onStart() {
		super.onStart();
		CommonUtils.updateLanguage(this);
		// The preference is read on each start, so toggling it takes effect the next time an
		// activity starts.
		boolean isReport = SharePreferenceUtil.isReportBugs(this);
		if (isReport) {
			Log.i(TAG, "reportActivityStart");
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
			mReportActivityStart = true;

		} else {
			mReportActivityStart = false;
		}
	};

	protected void onStop() {
		super.onStop();
		if (mReportActivityStart) {
			Log.i(TAG, "reportActivityStop");
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
		hideInputMethod();
	};

	/* 退出软键盘 */
	protected void hideInputMethod() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Without a focused view there is no window token to hide the keyboard from; any
			// exception is swallowed so closing paths never fail here.
			if (imm != null && getCurrentFocus() != null) {

				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Shows the soft keyboard for the given field.
	 */
	public void showSoft(EditText view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		try {
			// Flag 0 requests the keyboard explicitly; failures are swallowed.
			imm.showSoftInput(view, 0);
		} catch (Exception e) {
		}
	}
}
