/*
 * Lets the user pick one of three output gain levels with radio buttons and applies the choice at
 * once. onViewCreated reads the stored level from shared preferences and checks the matching
 * radio. A radio change listener then calls saveData, which maps the checked radio back to a
 * level, stores it and passes it to PhoneJNI.setGain. getSummary reads the same stored setting, so
 * other screens can show the current level without opening this fragment.
 */
package com.garnelio.settings.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.cynonex.wave.R;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.settings.preference.RadioGroupPreference;
import com.garnelio.settings.preference.RadioPreference;

public class OutputGainFragment extends SaveActionFragment {
	/**
	 * Gain values stored under "re_output_gain": KEY_LEVEL_0 (6) pairs with the first radio and
	 * the gain_level_1 text, KEY_LEVEL_1 (0) with the second, and KEY_LEVEL_2 (-6) with the third.
	 */
	private static final int KEY_LEVEL_2 = -6;
	private static final int DEFAULT_LEVEL = 0;
	private static final int KEY_LEVEL_1 = DEFAULT_LEVEL;

	private static final int KEY_LEVEL_0 = 6;

	private RadioGroupPreference mGroupPreference;
	private RadioPreference mLevel0;
	private RadioPreference mLevel1;
	private RadioPreference mLevel2;
	private int mCheckedValue;
	private int mOldState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.output_gain);
		mLevel0 = (RadioPreference) findPreference("output_gain_level_1");
		mLevel1 = (RadioPreference) findPreference("output_gain_level_2");
		mLevel2 = (RadioPreference) findPreference("output_gain_level_3");
		mGroupPreference = (RadioGroupPreference) findPreference("output_gain_radiogroup");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mCheckedValue = SharePreferenceUtil.getSettingInt(getActivity(), "re_output_gain", DEFAULT_LEVEL);
		mOldState = mCheckedValue;
		// A stored value other than 6, 0 or -6, say 3, leaves every radio unchecked.
		if (KEY_LEVEL_0 == mCheckedValue) {
			mLevel0.setChecked(true);
		} else if (mCheckedValue == KEY_LEVEL_1) {
			mLevel1.setChecked(true);
		} else if (KEY_LEVEL_2 == mCheckedValue) {
			mLevel2.setChecked(true);
		}
		// Hiding the OK button lets SaveActionFragment hook the radio group; the listener below is
		// set after that, so radio changes go to saveData.
		setRightOptionVisible(false);
		mGroupPreference.setOnRadioChangeListener(new RadioGroupPreference.OnRadioChangeListener() {

			@Override
			public void onRadioChange() {
				saveData();
			}
		});
	}

	private void saveData() {
		// Falls back to 0 when no radio is checked.
		mCheckedValue = KEY_LEVEL_1;
		if (mLevel0.isChecked()) {
			mCheckedValue = KEY_LEVEL_0;
		} else if (mLevel1.isChecked()) {
			mCheckedValue = KEY_LEVEL_1;
		} else if (mLevel2.isChecked()) {
			mCheckedValue = KEY_LEVEL_2;
		}
		SharePreferenceUtil.setSettingInt(getActivity(), "re_output_gain", mCheckedValue);
		PhoneJNI.instance().setGain(1, mCheckedValue);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.output_gain);
	}

	public static String getSummary(Context context) {
		String s = "";
		if (context != null) {
			// Example: a stored -6 gives the gain_level_3 text, while any other unknown value, or
			// a null context, gives "".
			int value = SharePreferenceUtil.getSettingInt(context, "re_output_gain", DEFAULT_LEVEL);
			if (KEY_LEVEL_0 == value) {
				s = context.getString(R.string.gain_level_1);
			} else if (value == KEY_LEVEL_1) {
				s = context.getString(R.string.gain_level_2);
			} else if (KEY_LEVEL_2 == value) {
				s = context.getString(R.string.gain_level_3);
			}
		}
		return s;
	}
}
