/*
 * Lets the user choose keypad mode 0, 1 or 2, kept as an int under KEYPAD_SETTINGS_KEY through
 * SharePreferenceUtil. onViewCreated ticks the stored mode, radioChange writes the newly ticked
 * mode straight away, and getSummary maps the stored mode to a label.
 */
package com.garnelio.settings.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.cynonex.wave.R;
import com.garnelio.common.Log;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.settings.preference.RadioPreference;

public class KeypadSettingsFragment extends SaveActionFragment {
	public static final String KEYPAD_SETTINGS_KEY = "keypad_settings";

	private RadioPreference mMode0Preference;
	private RadioPreference mMode1Preference;
	private RadioPreference mMode2Preference;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_keypad);
		// 初始化所有Preference对象
		mMode0Preference = (RadioPreference) findPreference("mode0");
		mMode1Preference = (RadioPreference) findPreference("mode1");
		mMode2Preference = (RadioPreference) findPreference("mode2");

	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// An unset value reads as mode 0, while a value outside 0 to 2 leaves no option ticked.
		int mode = SharePreferenceUtil.getInt(getActivity(), KEYPAD_SETTINGS_KEY, 0);
		if (mode == 0) {
			mMode0Preference.setChecked(true);
		} else if (mode == 1) {
			mMode1Preference.setChecked(true);
		} else if (mode == 2) {
			mMode2Preference.setChecked(true);
		}
		setRightOptionVisible(false);
	}

	@Override
	public void radioChange() {
		super.radioChange();
		// Options are checked in order; if none is ticked, mode 0 is saved.
		int mode = 0;
		if (mMode0Preference.isChecked()) {
			mode = 0;
		} else if (mMode1Preference.isChecked()) {
			mode = 1;
		} else if (mMode2Preference.isChecked()) {
			mode = 2;
		}
		Log.i("keypad mode:" + mode);
		SharePreferenceUtil.setInt(getActivity(), KEYPAD_SETTINGS_KEY, mode);
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.keypad_settings);
	}

	public static String getSummary(Context context) {
		String result = "";
		if (context != null) {
			// Any stored mode other than 0, 1 or 2 gives an empty summary.
			int mode = SharePreferenceUtil.getInt(context, KEYPAD_SETTINGS_KEY, 0);
			if (mode == 0) {
				result = context.getString(R.string.keypad_settings_0);
			} else if (mode == 1) {
				result = context.getString(R.string.keypad_settings_1);
			} else if (mode == 2) {
				result = context.getString(R.string.keypad_settings_2);
			}
		}
		return result;
	}

}
