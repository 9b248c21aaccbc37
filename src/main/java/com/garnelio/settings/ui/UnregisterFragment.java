/*
 * Edits an account's unregister mode, which is one of three radio options stored as "0", "1" or
 * "2" under AccountService.UNREGISTER_MODE. onCreate inflates the options, and initChecked loads
 * the stored value, remembers it in mOldState and checks the matching radio. onDestroy reads the
 * checked radio through getCurrentCheckedValue. Only when that value changes does it write it with
 * Settings.setNvram and send "cfupdated". getSummary maps the same stored values to labels
 * statically.
 */
package com.garnelio.settings.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.cynonex.wave.R;
import com.garnelio.account.AccountService;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.settings.Settings;
import com.garnelio.settings.preference.RadioPreference;

public class UnregisterFragment extends SaveActionFragment {
	/**
	 * These constants are the stored values, not list indexes: mode 1 is stored as "0", mode 2 as
	 * "1" and mode 3 as "2".
	 */
	static final String UNREGISTER_MODE1 = "0";
	static final String UNREGISTER_MODE2 = "1";
	static final String UNREGISTER_MODE3 = "2";

	private RadioPreference mUnregisterMode1;

	private RadioPreference mUnregisterMode2;
	private RadioPreference mUnregisterMode3;
	private String mCheckedNvramValue;
	private String mOldState;

	public static UnregisterFragment newInstantce(int accountId) {
		UnregisterFragment tpf = new UnregisterFragment();
		Bundle args = new Bundle();
		args.putInt("accountId", accountId);
		tpf.setArguments(args);
		return tpf;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mCheckedNvramValue = getCurrentCheckedValue();
		// mOldState is not null here, because initChecked replaces a blank or missing stored value
		// with "0".
		if (!mCheckedNvramValue.equals(mOldState)) {
			Settings.setNvram(
					AccountService.UNREGISTER_MODE[getAccountId()],
					mCheckedNvramValue);

			PhoneJNI.instance().handleGuiEvent("cfupdated");
		}
	}

	private String getCurrentCheckedValue() {
		// Mode 3 is the fallback when neither of the first two radios is checked, so with no radio
		// checked at all, "2" would be saved.
		return mUnregisterMode1.isChecked() ? UNREGISTER_MODE1
				: mUnregisterMode2.isChecked() ? UNREGISTER_MODE2
						: UNREGISTER_MODE3;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setRightOptionVisible(false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_unreigester);
		mUnregisterMode1 = (RadioPreference) findPreference("mode_1");
		mUnregisterMode2 = (RadioPreference) findPreference("mode_2");
		mUnregisterMode3 = (RadioPreference) findPreference("mode_3");

		// This must run after the three findPreference calls, because it calls setChecked on those
		// preferences.
		initChecked();
	}

	private void initChecked() {
		String key = AccountService.UNREGISTER_MODE[getAccountId()];
		mCheckedNvramValue = Settings.getSafeNvram(key);
		// A blank or missing stored value becomes "0", and mOldState takes "0" as well. Opening
		// and leaving without a change therefore writes nothing, even though storage was blank.
		if (mCheckedNvramValue == null
				|| TextUtils.isEmpty(mCheckedNvramValue.trim()))
			mCheckedNvramValue = UNREGISTER_MODE1;

		mOldState = mCheckedNvramValue;
		if (UNREGISTER_MODE1.equals(mCheckedNvramValue)) {
			mUnregisterMode1.setChecked(true);
		} else if (UNREGISTER_MODE2.equals(mCheckedNvramValue)) {
			mUnregisterMode2.setChecked(true);
		} else if (UNREGISTER_MODE3.equals(mCheckedNvramValue)) {
			mUnregisterMode3.setChecked(true);
		} else {
			mUnregisterMode1.setChecked(true);
		}
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.unregister_before_new);
	}

	public static String getSummary(Context context, int accountId) {
		String str = "";
		if (context == null) {
			return str;
		}
		String UnregisterModeStr = Settings
				.getSafeNvram(AccountService.UNREGISTER_MODE[accountId]);
		if (UnregisterModeStr == null
				|| TextUtils.isEmpty(UnregisterModeStr.trim()))
			UnregisterModeStr = UNREGISTER_MODE1;
		// An unknown non-blank value gives an empty summary.
		if (UNREGISTER_MODE1.equals(UnregisterModeStr)) {
			str = context.getString(R.string.not_unregister);
		} else if (UNREGISTER_MODE2.equals(UnregisterModeStr)) {
			str = context.getString(R.string.unregister_all);
		} else if (UNREGISTER_MODE3.equals(UnregisterModeStr)) {
			str = context.getString(R.string.unregister_single);
		}
		return str;
	}
}
