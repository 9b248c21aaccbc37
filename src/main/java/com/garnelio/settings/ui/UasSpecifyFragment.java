/*
 * Lets the user choose one of two radio options, uac or uas, for an account's UAS-specify setting,
 * which is stored in nvram as "1" or "2". onCreate reads the stored value into mOldState, and
 * onViewCreated checks the matching radio. onDestroy writes the chosen value back and sends
 * "cfupdated", but only when the value has changed. getSummary is a static helper that maps the
 * stored value to a label without creating the fragment.
 */
package com.garnelio.settings.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.cynonex.wave.R;
import com.garnelio.account.AccountService;
import com.garnelio.connect.NvramJNI;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.settings.Settings;
import com.garnelio.settings.preference.RadioPreference;

public class UasSpecifyFragment extends SaveActionFragment {

	private RadioPreference mUAC;
	private RadioPreference mUAS;
	String mOldState;

	public static UasSpecifyFragment newInstantce(int accountId) {
		UasSpecifyFragment fragment = new UasSpecifyFragment();
		Bundle args = new Bundle();
		args.putInt("accountId", accountId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setRightOptionVisible(false);
		// Any value other than "1" or "2", including null, falls back to checking mUAC, which
		// matches the "1" default used on save.
		if ("1".equals(mOldState))
			mUAC.setChecked(true);
		else if ("2".equals(mOldState))
			mUAS.setChecked(true);
		else
			mUAC.setChecked(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.uas_specify_settings);

		mUAC = (RadioPreference) findPreference("uac");
		mUAS = (RadioPreference) findPreference("uas");

		// The value is read raw through NvramJNI, not Settings.getSafeNvram, and is not
		// normalised, so onDestroy compares against exactly what was stored.
		mOldState = NvramJNI
				.nvramGet(AccountService.SIP_UAS_SPECIFY[getAccountId()]);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// "1" is also the result when neither radio is checked. If the stored value was null and
		// mUAC is checked, "1" differs from null, so it is written.
		String checkValue = "1";
		if (mUAC.isChecked())
			checkValue = "1";
		else if (mUAS.isChecked())
			checkValue = "2";
		if (!checkValue.equals(mOldState)) {
			NvramJNI.nvramSet(AccountService.SIP_UAS_SPECIFY[getAccountId()],
					checkValue);
			PhoneJNI.instance().handleGuiEvent("cfupdated");
		}

	}

	@Override
	protected String getTitleText() {
		return getString(R.string.uas_specify);
	}

	public static String getSummary(Context context, int accountId) {
		String str = "";
		if (context == null) {
			return str;
		}
		String UasSpecifyStr = Settings
				.getSafeNvram(AccountService.SIP_UAS_SPECIFY[accountId]);
		if (UasSpecifyStr == null || TextUtils.isEmpty(UasSpecifyStr.trim()))
			UasSpecifyStr = "1";
		// Any non-blank value other than "1" or "2" leaves the summary empty.
		if ("1".equals(UasSpecifyStr))
			str = context.getString(R.string.uac);
		else if ("2".equals(UasSpecifyStr))
			str = context.getString(R.string.uas);

		return str;
	}
}
