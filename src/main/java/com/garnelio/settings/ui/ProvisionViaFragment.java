/*
 * Lets the user choose how provisioning is done (TFTP, HTTP or HTTPS), stored as "0", "1" or "2"
 * under nvram key "212". onViewCreated reads the stored value with NvramJNI and checks the
 * matching radio. Every radio change calls saveData, which maps the checked radio back to its code
 * and writes and commits it only if it changed. getSummary turns the stored code into a display
 * string for ProvisionFragment.
 */
package com.garnelio.settings.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.cynonex.wave.R;
import com.garnelio.connect.NvramJNI;
import com.garnelio.settings.preference.RadioGroupPreference;
import com.garnelio.settings.preference.RadioPreference;

public class ProvisionViaFragment extends SaveActionFragment {
    public static final String KEY_TFTP = "0";
    private static final String PROVISON_VIA = "212";
    public static final String KEY_HTTP = "1";
    public static final String KEY_HTTPS = "2";
    private RadioGroupPreference mGroupPreference;
    private RadioPreference mLevel0;
    private RadioPreference mLevel1;
    private RadioPreference mLevel2;

    public static final String DEFAULT_LEVEL = KEY_HTTP;
    private String mCheckedValue;
    /**
     * Last value known to be in nvram, used by saveData to skip writes that would change nothing.
     */
    private String mOldState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.provision_via);
        mLevel0 = (RadioPreference) findPreference("provision_via_level_1");
        mLevel1 = (RadioPreference) findPreference("provision_via_level_2");
        mLevel2 = (RadioPreference) findPreference("provision_via_level_3");

        mGroupPreference = (RadioGroupPreference) findPreference("provision_via_radiogroup");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCheckedValue = NvramJNI.nvramGet(PROVISON_VIA);
        mOldState = mCheckedValue;
        // A null or unknown stored value checks no radio; mOldState then holds that value, so the
        // first save always writes.
        if (KEY_TFTP.equals(mCheckedValue)) {
            mLevel0.setChecked(true);
        } else if (KEY_HTTP.equals(mCheckedValue)) {
            mLevel1.setChecked(true);
        } else if (KEY_HTTPS.equals(mCheckedValue)) {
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
        // HTTP is the fallback when no radio is checked.
        mCheckedValue = KEY_HTTP;
        if (mLevel0.isChecked()) {
            mCheckedValue = KEY_TFTP;
        } else if (mLevel1.isChecked()) {
            mCheckedValue = KEY_HTTP;
        } else if (mLevel2.isChecked()) {
            mCheckedValue = KEY_HTTPS;
        }
        // Writes to nvram only when the chosen value differs from the one stored.
        if (!mCheckedValue.equals(mOldState)) {
            NvramJNI.nvramSet(PROVISON_VIA, mCheckedValue);
            // Each write is followed by nvramCommit, and mOldState then moves to the new code, so
            // choosing HTTPS twice when "1" is stored writes "2" only once.
            NvramJNI.nvramCommit();
            mOldState = mCheckedValue;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.provision_via);
    }

    public static String getSummary(Context context) {
        String s = "";
        if (context != null) {
            // Reads nvram on each call; a null context or an unknown code gives an empty string.
            String value = NvramJNI.nvramGet(PROVISON_VIA);
            if (KEY_TFTP.equals(value)) {
                s = context.getString(R.string.provision_tftp);
            } else if (KEY_HTTP.equals(value)) {
                s = context.getString(R.string.provision_http);
            } else if (KEY_HTTPS.equals(value)) {
                s = context.getString(R.string.provision_https);
            }
        }
        return s;
    }
}
