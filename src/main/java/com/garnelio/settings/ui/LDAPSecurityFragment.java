/*
 * Shows two radio choices for the LDAP security mode, none ("0") or SSL ("1"), and saves the
 * chosen code to shared preferences under ldap_security as soon as the selection changes. onCreate
 * loads the preference XML and finds the two radio rows and their group. onViewCreated needs those
 * rows, because it reads the stored code, ticks the matching row and installs the change listener
 * on the group. getSummary turns a stored code into its display string for other screens.
 */
package com.garnelio.settings.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.cynonex.wave.R;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.settings.preference.RadioGroupPreference;
import com.garnelio.settings.preference.RadioPreference;

public class LDAPSecurityFragment extends SaveActionFragment {
	public static final String KEY_LDAP_SECURITY = "ldap_security";
	private static final String LDAP_NONE = "0";
	private static final String LDAP_SSL = "1";
	private RadioPreference mLDAPNonePreference, mLDAPSSLPreference;
	private RadioGroupPreference mGroupPreference;
	private String mCheckedNvramValue;
	private String mOldState;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setRightOptionVisible(false);
		mCheckedNvramValue = SharePreferenceUtil.getString(getActivity(), KEY_LDAP_SECURITY, LDAP_NONE);
		// A missing or blank stored value is treated as none, so only a real code reaches the
		// equality checks below.
		if (mCheckedNvramValue == null || TextUtils.isEmpty(mCheckedNvramValue.trim())) {
			mCheckedNvramValue = LDAP_NONE;
		}
		// The value stored last. The listener only writes when the current selection differs from it.
		mOldState = mCheckedNvramValue;
		if (LDAP_NONE.equals(mCheckedNvramValue)) {
			mLDAPNonePreference.setChecked(true);
		} else if (LDAP_SSL.equals(mCheckedNvramValue)) {
			mLDAPSSLPreference.setChecked(true);
		} else {
			mLDAPNonePreference.setChecked(true);
		}
		mGroupPreference.setOnRadioChangeListener(new RadioGroupPreference.OnRadioChangeListener() {

			@Override
			public void onRadioChange() {
				mCheckedNvramValue = getCurrentCheckedValue();
				if (!mCheckedNvramValue.equals(mOldState)) {
					SharePreferenceUtil.setString(getActivity(), KEY_LDAP_SECURITY, getCurrentCheckedValue());
					mOldState = mCheckedNvramValue;
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_ldap_security);
		mLDAPNonePreference = (RadioPreference) findPreference("none");
		mLDAPSSLPreference = (RadioPreference) findPreference("ssl");

		mGroupPreference = (RadioGroupPreference) findPreference("settings_ldap_security_radiogroup");

	}

	private String getCurrentCheckedValue() {
		// SSL is returned only when the none row is unchecked and the SSL row is checked; with
		// neither row checked the result is "0".
		return mLDAPNonePreference.isChecked() ? LDAP_NONE : (mLDAPSSLPreference.isChecked() ? LDAP_SSL : LDAP_NONE);
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.communication_security_type);
	}

	/**
	 * value must be non-null; "1" maps to the SSL string and every other code, including "", maps
	 * to the none string.
	 */
	public static String getSummary(Context context, String value) {
		return value.equals(LDAP_NONE)?context.getString(R.string.ldap_none):value.equals(LDAP_SSL)?context.getString(R.string.ldap_ssl):context.getString(R.string.ldap_none);
	}
}
