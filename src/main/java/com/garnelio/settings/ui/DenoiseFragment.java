/*
 * Lets the user pick one of three denoise levels, stored as "0", "1" or "2" under an nvram key.
 * The stored level is read when the view is created; a blank value is replaced by the default "1"
 * and written back. The matching radio is checked and the save button is hidden. The choice is
 * written only in onDestroy, and only when it differs from the value read, after which the native
 * layer gets "cfupdated"; getSummary gives the label for the stored level.
 */
package com.garnelio.settings.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.cynonex.wave.R;
import com.garnelio.common.Log;
import com.garnelio.connect.NvramJNI;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.settings.preference.RadioPreference;

public class DenoiseFragment extends SaveActionFragment {

	private static final String TAG = "DenoiseFragment";
	private RadioPreference mLevel0;
	private RadioPreference mLevel1;
	private RadioPreference mLevel2;
	private static final String KEY_DENOISE = "2358";
	private static final String KEY_LEVEL_0 = "0";
	private static final String KEY_LEVEL_1 = "1";
	private static final String KEY_LEVEL_2 = "2";
	private static final String DEFAULT_LEVEL = KEY_LEVEL_1;
	private String mCheckedNvramValue;
	private String mOldState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_denoise);

		mLevel0 = (RadioPreference) findPreference("denoise_level_0");
		mLevel1 = (RadioPreference) findPreference("denoise_level_1");
		mLevel2 = (RadioPreference) findPreference("denoise_level_2");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		mCheckedNvramValue = NvramJNI.nvramGet(KEY_DENOISE);
		if (mCheckedNvramValue == null || TextUtils.isEmpty(mCheckedNvramValue.trim())) {
			mCheckedNvramValue = DEFAULT_LEVEL;
			NvramJNI.nvramSet(KEY_DENOISE, mCheckedNvramValue);
			PhoneJNI.instance().handleGuiEvent("cfupdated");
		}
		
		mOldState = mCheckedNvramValue;
		
		// A value other than "0", "1" or "2" leaves every radio unchecked.
		if (KEY_LEVEL_0.equals(mCheckedNvramValue)) {
			mLevel0.setChecked(true);
		} else if (KEY_LEVEL_1.equals(mCheckedNvramValue)) {
			mLevel1.setChecked(true);
		} else if (KEY_LEVEL_2.equals(mCheckedNvramValue)) {
			mLevel2.setChecked(true);
		}
		
		setRightOptionVisible(false);
	}
	
	/**
	 * Falls back to the default when no radio is checked; if several are, the lowest level wins.
	 * Example: "1" was read and the user picks level 2, so "2" differs and is written. Picking
	 * level 1 again writes nothing.
	 */
	private void saveData () {
		mCheckedNvramValue = DEFAULT_LEVEL;			
		if (mLevel0.isChecked()) {
			mCheckedNvramValue = KEY_LEVEL_0;
		} else if (mLevel1.isChecked()) {
			mCheckedNvramValue = KEY_LEVEL_1;
		} else if (mLevel2.isChecked()) {
			mCheckedNvramValue = KEY_LEVEL_2;
		}		
		Log.i(TAG,"level:"+mCheckedNvramValue);
		if(!mCheckedNvramValue.equals(mOldState)) {
			NvramJNI.nvramSet(KEY_DENOISE, mCheckedNvramValue);
			PhoneJNI.instance().handleGuiEvent("cfupdated");
		}
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.denoise);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		saveData();
	}

	public static String getSummary(Context context) {
		String level = "";
		// A null context, or a stored value other than "0", "1" or "2", gives an empty string; a
		// blank value maps to the default level's label.
		if (context != null) {
			String levelValue = NvramJNI.nvramGet(KEY_DENOISE);
			if (levelValue == null || TextUtils.isEmpty(levelValue.trim())) {
				levelValue = DEFAULT_LEVEL;
			}
			if (KEY_LEVEL_0.equals(levelValue)) {
				level = context.getString(R.string.denoise_level_0);
			} else if (KEY_LEVEL_1.equals(levelValue)) {
				level = context.getString(R.string.denoise_level_1);
			} else if (KEY_LEVEL_2.equals(levelValue)) {
				level = context.getString(R.string.denoise_level_2);
			}
		}
		return level;
	}
}
