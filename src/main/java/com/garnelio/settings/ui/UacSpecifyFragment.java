/*
 * Edits a three-way per-account setting (omit, UAC, UAS) stored as "0", "1" or "2" under the
 * account's SIP_UAC_SPECIFY NVRAM key. The radios are looked up in onCreate and checked from NVRAM
 * in onViewCreated, which also saves the raw stored value in mOldState. onDestroy writes the
 * checked choice and sends "cfupdated" only when it differs from that value. SessionTimerFragment
 * opens this screen and shows getSummary, which it re-reads when it becomes visible again.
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

public class UacSpecifyFragment extends SaveActionFragment {

    private RadioPreference mOmit;
    private RadioPreference mUAC;
    private RadioPreference mUAS;

    public static UacSpecifyFragment newInstantce(int accountId) {
        UacSpecifyFragment fragment = new UacSpecifyFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("accountId", accountId);
        fragment.setArguments(bundle);
        return fragment;
    }

    private String mOldState;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setRightOptionVisible(false);
        // onCreate has already looked up the radios, so they exist here.
        mOldState = NvramJNI.nvramGet(AccountService.SIP_UAC_SPECIFY[getAccountId()]);
        if ("0".equals(mOldState)) {
            mOmit.setChecked(true);
        } else if ("1".equals(mOldState)) {
            mUAC.setChecked(true);
        } else if ("2".equals(mOldState)) {
            mUAS.setChecked(true);
        } else {
            // A null or unknown stored value shows Omit, while mOldState keeps the raw value.
            // Leaving without a change therefore writes "0"; for example, a null stored value
            // becomes "0".
            mOmit.setChecked(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.uac_specify_settings);
        mOmit = (RadioPreference) findPreference("omit");
        mUAC = (RadioPreference) findPreference("uac");
        mUAS = (RadioPreference) findPreference("uas");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Defaults to "0" when no radio is checked.
        String value = "0";
        if (mOmit.isChecked()) {
            value = "0";
        } else if (mUAC.isChecked()) {
            value = "1";
        } else if (mUAS.isChecked()) {
            value = "2";
        }
        if (!value.equals(mOldState)) {
            NvramJNI.nvramSet(AccountService.SIP_UAC_SPECIFY[getAccountId()], value);
            PhoneJNI.instance().handleGuiEvent("cfupdated");
        }
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.uac_specify);
    }

    public static String getSummary(Context context, int accountId) {
        // A null context gives "". A blank stored value reads as "0" (omit). Any other unknown
        // value gives "".
        String summary = "";
        if (context != null) {
            String value = Settings.getSafeNvram(AccountService.SIP_UAC_SPECIFY[accountId]);
            if (value == null || TextUtils.isEmpty(value.trim())) {
                value = "0";
            }
            if ("0".equals(value)) {
                summary = context.getString(R.string.omit);
            } else if ("1".equals(value)) {
                summary = context.getString(R.string.uac);
            } else if ("2".equals(value)) {
                summary = context.getString(R.string.uas);
            }
        }
        return summary;
    }
}
