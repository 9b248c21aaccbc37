/*
 * Shows three per-account DTMF options (in-audio, RFC 2833 and SIP INFO) as checkboxes and saves
 * them. onCreate sets the checkboxes from the account's stored values. Confirming writes all three
 * to nvram, sends "cfupdated" to the native layer and closes the screen. Each option is stored as
 * "1" for on and "0" for off.
 */
package com.garnelio.settings.ui;

import android.os.Bundle;

import com.cynonex.wave.R;
import com.garnelio.account.AccountManager;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.settings.Settings;
import com.garnelio.settings.preference.AppCheckBoxPreference;

public class DtmfSettingsFragment	extends SaveActionFragment {
    public final static String ENABLE_VALUE = "1";
    public final static String DISABLE_VALUE = "0";

    AppCheckBoxPreference mDtmfInAuidoPreference;
    AppCheckBoxPreference mDtmfRfc2833Preference;
    AppCheckBoxPreference mDtmfSipInfoPreference;

    /**
     * Packs the account id into the arguments under "accountId".
     */
    public static DtmfSettingsFragment newInstantce(int accountId) {

        DtmfSettingsFragment dsf = new DtmfSettingsFragment();

        Bundle args = new Bundle();
        args.putInt("accountId", accountId);
        dsf.setArguments(args);

        return dsf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        addPreferencesFromResource(R.xml.settings_dtmf_settings);

        mDtmfInAuidoPreference = (AppCheckBoxPreference) findPreference("in_audio");
        mDtmfRfc2833Preference = (AppCheckBoxPreference) findPreference("rfc2833");
        mDtmfSipInfoPreference = (AppCheckBoxPreference) findPreference("sip_info");


        // Must run after the preferences are inflated and found above, because it sets those three
        // checkboxes.
        checkDtmfSettings();

    }

    @Override
    protected void doSaveAction() {
        // All three nvram writes finish before the "cfupdated" event is sent.
        enableDtmfSettings();
        PhoneJNI.instance().handleGuiEvent("cfupdated");
        getActivity().onBackPressed();
    }

    @Override
    protected String getTitleText() {
        return getResources().getString(R.string.dtmf_settings);
    }


    /**
     * Writes every option, changed or not, to the per-account key that AccountManager builds from
     * its base name: a checked box stores "1" and an unchecked one "0".
     */
    private void enableDtmfSettings() {

	    String key = AccountManager.instance().getKey("dtmf_settings_in_audio", getAccountId());
	    if (mDtmfInAuidoPreference.isChecked()) {
		    Settings.setNvram(key, ENABLE_VALUE);
	    } else {
		    Settings.setNvram(key, DISABLE_VALUE);
	    }

	    key = AccountManager.instance().getKey("dtmf_settings_rfc2833", getAccountId());
	    if (mDtmfRfc2833Preference.isChecked()) {
		    Settings.setNvram(key, ENABLE_VALUE);
	    } else {
		    Settings.setNvram(key, DISABLE_VALUE);
	    }

	    key = AccountManager.instance().getKey("dtmf_settings_sip_info", getAccountId());
	    if (mDtmfSipInfoPreference.isChecked()) {
		    Settings.setNvram(key, ENABLE_VALUE);
	    } else {
		    Settings.setNvram(key, DISABLE_VALUE);
	    }
    }

    /**
     * Only a stored value of exactly "1" checks a box. Null, "0" or anything else leaves it
     * unchecked, so an option that was never stored shows off.
     */
    private void checkDtmfSettings() {

		String value = AccountManager.instance().getValue("dtmf_settings_in_audio", getAccountId());
		if (value != null && value.equals(ENABLE_VALUE)) {
			mDtmfInAuidoPreference.setChecked(true);
		} else {
			mDtmfInAuidoPreference.setChecked(false);
		}

	    value = AccountManager.instance().getValue("dtmf_settings_rfc2833", getAccountId());
	    if (value != null && value.equals(ENABLE_VALUE)) {
		    mDtmfRfc2833Preference.setChecked(true);
	    } else {
		    mDtmfRfc2833Preference.setChecked(false);
	    }

	    value = AccountManager.instance().getValue("dtmf_settings_sip_info", getAccountId());
	    if (value != null && value.equals(ENABLE_VALUE)) {
		    mDtmfSipInfoPreference.setChecked(true);
	    } else {
		    mDtmfSipInfoPreference.setChecked(false);
	    }
    }

}
