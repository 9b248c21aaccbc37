/*
 * Shows and edits the provisioning settings: config server path, user name and password, the
 * provisioning method summary, and a start action. onCreate reads each text value from nvram
 * through Settings.getNvram, puts it into its edit preference and registers this fragment as the
 * change listener. onPreferenceChange writes the trimmed new value back under the same key and
 * refreshes the summary. The method summary comes from ProvisionViaFragment.getSummary and is
 * reloaded in onHiddenChanged. Clicking the start preference opens a confirmation dialog whose yes
 * button calls ProvisionHelper.doConfigCheckDownload and leaves the screen.
 */
package com.garnelio.settings.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.View;

import com.cynonex.wave.R;
import com.garnelio.settings.Settings;
import com.garnelio.settings.preference.SimpleEditTextPreference;
import com.garnelio.settings.provision.ProvisionHelper;

public class ProvisionFragment extends MyPreferenceFragment implements Preference.OnPreferenceChangeListener {
    /**
     * Nvram keys for the password, the user name and (below) the server path; the same constants
     * are used for reading in onCreate and for writing in onPreferenceChange.
     */
    private static final String NVRAM_CONFIG_PASSWORD = "1361";
    private static final String NVRAM_CONFIG_USERNAME = "1360";
    private SimpleEditTextPreference mConfigServerPreference;
    private SimpleEditTextPreference mConfigPassword;
    private SimpleEditTextPreference mConfigUserName;
    private Preference mProvisonViaPreference;
    private Preference mStartProvisionPreference;
    private String mProvisionVia;
    private String mProvisonPath;
    private String mProvisonName;
    private String mProvisonPass;
    /**
     * Activity captured in onCreate; the dialog's yes handler passes it to the download call.
     */
    private Context mContext;
    private static final String NVRAM_CONFIG_SERVER_PATH = "237";
    private AlertDialog mStartProvisionDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.provision);
        mContext = getActivity();
        mConfigServerPreference = (SimpleEditTextPreference) findPreference("config_server_path");
        mProvisonPath = Settings.getNvram(NVRAM_CONFIG_SERVER_PATH);
        mConfigServerPreference.setText(mProvisonPath);
        mConfigServerPreference.setSummary(mProvisonPath);
        mConfigServerPreference.setOnPreferenceChangeListener(this);

        mStartProvisionPreference = findPreference("start_provision");

        mProvisonViaPreference = findPreference("provision_via");
        // The method itself is edited in ProvisionViaFragment; only its text label is shown here.
        mProvisionVia = ProvisionViaFragment.getSummary(getActivity());
        mProvisonViaPreference.setSummary(mProvisionVia);
        mConfigUserName = (SimpleEditTextPreference) findPreference("provision_name");
        mProvisonName = Settings.getNvram(NVRAM_CONFIG_USERNAME);
        mConfigUserName.setText(mProvisonName);
        mConfigUserName.setSummary(mProvisonName);
        mConfigUserName.setOnPreferenceChangeListener(this);
        mConfigPassword = (SimpleEditTextPreference) findPreference("provision_password");
        mConfigPassword.getEditText().setInputType(129);
        mProvisonPass = Settings.getNvram(NVRAM_CONFIG_PASSWORD);
        mConfigPassword.setText(mProvisonPass);
        // The summary shows one asterisk per password character, so "abcd" shows "****"; an empty
        // password leaves the summary from the resource untouched.
        if (!TextUtils.isEmpty(mProvisonPass)) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < mProvisonPass.length(); i++) {
                sb = sb.append("*");
            }
            mConfigPassword.setSummary(sb);
        }
        mConfigPassword.setOnPreferenceChangeListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.provision_settings);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reloads the method summary when the fragment becomes visible again, since the value may
        // have changed in ProvisionViaFragment while this one was hidden.
        if (!hidden) {
            mProvisonViaPreference.setSummary(ProvisionViaFragment.getSummary(getActivity()));
        }
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        boolean bl = true;
        // Every edit is trimmed before it is stored and shown, so "  host  " is saved as "host".
        String value = String.valueOf(newValue).trim();
        if (mConfigServerPreference == pref) {
            Settings.setNvram(NVRAM_CONFIG_SERVER_PATH, value);
            mConfigServerPreference.setSummary(value);
        }else if (mConfigUserName == pref) {
            Settings.setNvram(NVRAM_CONFIG_USERNAME, value);
            mConfigUserName.setSummary(value);
        }else if (mConfigPassword == pref) {
            Settings.setNvram(NVRAM_CONFIG_PASSWORD, value);
            // An empty password clears the summary instead of showing asterisks.
            if (!TextUtils.isEmpty(value)) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < value.length(); i++) {
                    sb = sb.append("*");
                }
                mConfigPassword.setSummary(sb);
            }else {
                mConfigPassword.setSummary("");
            }
            
        }
        // Returning true tells the preference framework to accept the new value.
        return bl;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (mStartProvisionPreference == preference) {
            showRemoveDialog();
        }
        // The click is still passed on to the framework after the dialog is shown.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    private void showRemoveDialog() {
        mStartProvisionDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.start_provisioning)
                .setMessage(R.string.start_provisioning_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						ProvisionHelper.doConfigCheckDownload(mContext);
						// The activity can be gone by the time the button is pressed, so the
						// screen backs out only while the fragment is still attached.
						if(getActivity()!=null){
                          getActivity().onBackPressed();
						}
					}
				})
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    // The no button only closes the dialog.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();
        mStartProvisionDialog.show();
    }
}
