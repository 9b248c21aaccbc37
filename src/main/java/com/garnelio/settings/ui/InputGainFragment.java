/*
 * Offers three gain levels, stored as 6, 0 or -6 under the "output_gain" setting, and applies each
 * choice at once. onViewCreated ticks the option that matches the stored value and registers a
 * radio-change listener. Every change runs saveData, which writes the new level and passes it to
 * PhoneJNI.setGain with 0 as the first argument. getSummary reads the same setting to label the
 * entry elsewhere.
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

public class InputGainFragment extends SaveActionFragment {
	private static final int DEFAULT_LEVEL = 0;
	private static final int KEY_LEVEL_0 = 6;
	private static final int KEY_LEVEL_1 = 0;
	private static final int KEY_LEVEL_2 = -6;

	private RadioPreference mLevel0, mLevel1, mLevel2;
	private RadioGroupPreference mGroupPreference;
	private int mOldState;
	private int mCheckedValue;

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
		// A missing setting reads as 0 and ticks the middle option; a stored value other than 6, 0
		// or -6 leaves every option unticked.
		mCheckedValue = SharePreferenceUtil.getSettingInt(getActivity(), "output_gain", 0);
        mOldState = mCheckedValue;
		if (KEY_LEVEL_0 == mCheckedValue) {
			mLevel0.setChecked(true);
		} else if (mCheckedValue == KEY_LEVEL_1) {
			mLevel1.setChecked(true);
		} else if (KEY_LEVEL_2 == mCheckedValue) {
			mLevel2.setChecked(true);
		}
		setRightOptionVisible(false);
		mGroupPreference.setOnRadioChangeListener(new RadioGroupPreference.OnRadioChangeListener() {
			
			@Override
			public void onRadioChange() {
				saveData();
			}
		});
	}

	private void saveData() {
		// Falls back to DEFAULT_LEVEL, which is 0, when no option is ticked.
		mCheckedValue = DEFAULT_LEVEL;
		if (mLevel0.isChecked()) {
			mCheckedValue = KEY_LEVEL_0;
		} else if (mLevel1.isChecked()) {
			mCheckedValue = KEY_LEVEL_1;
		} else if (mLevel2.isChecked()) {
			mCheckedValue = KEY_LEVEL_2;
		}
		SharePreferenceUtil.setSettingInt(getActivity(), "output_gain", mCheckedValue);
		PhoneJNI.instance().setGain(0, mCheckedValue);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.input_gain);
	}

	public static String getSummary(Context context) {
		String result = "";
		if (context != null) {
			// Uses the same default as onViewCreated, so an unset value is summarised as the
			// second level and an unrecognised one as an empty string.
			int key = SharePreferenceUtil.getSettingInt(context, "output_gain", 0);
			if (KEY_LEVEL_0 == key) {
				result = context.getString(R.string.gain_level_1);
			} else if (key == KEY_LEVEL_1) {
				result = context.getString(R.string.gain_level_2);
			} else if (KEY_LEVEL_2 == key) {
				result = context.getString(R.string.gain_level_3);
			}
		}
		return result;
	}

}
