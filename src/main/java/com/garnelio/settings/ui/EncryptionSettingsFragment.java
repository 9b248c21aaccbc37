/*
 * Lets the user pick one of three call-encryption modes for one account, stored as the strings
 * "0", "1" or "2" in that account's entry of AccountService.ENCRYPTION_SETTINGS_NVRAM. onCreate
 * inflates the three radio options, and initChecked ticks the one that matches the stored value
 * and keeps that value in mOldState. Nothing is written while the screen is open. onDestroy reads
 * the ticked option back through getCurrentCheckedValue and, only if it differs from mOldState,
 * writes it and raises the "cfupdated" GUI event. getSummary reads the same entry on its own to
 * label the setting elsewhere.
 */
package com.garnelio.settings.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.cynonex.wave.R;
import com.garnelio.account.AccountService;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.settings.Settings;
import com.garnelio.settings.preference.RadioPreference;

public class EncryptionSettingsFragment extends SaveActionFragment {
    // 是否开启加密的值
    public static final String ENCRYPTION_DISABLED = "0";
    public static final String ENCRYPTION_SRTP_NOT_FORCE = "1";
    public static final String ENCRYPTION_SRTP_FORCE = "2";


    private RadioPreference mEncryptionDisablePreference;       // 不加密
    private RadioPreference mEncryptionSrtpForcePreference;     // 强制加密
    private RadioPreference mEncryptionSrtpNotForcePreference;  // 不强制加密

    private String mCheckedNvramValue;

    private String mOldState;

    /**
     * Builds the fragment with the account index stored under "accountId" in its arguments; the
     * account index used here picks the entry in ENCRYPTION_SETTINGS_NVRAM, so it must lie within
     * that array.
     */
    public static EncryptionSettingsFragment newInstantce(int mAccountId) {
        EncryptionSettingsFragment encryptionSettingsFragment = new EncryptionSettingsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("accountId", mAccountId);
        encryptionSettingsFragment.setArguments(bundle);
        return encryptionSettingsFragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 设置右侧确定按钮不可见
        setRightOptionVisible(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Compared with the value seen at load time, not with the normalised choice. A stored
        // value outside "0" to "2" (say "3") is shown as disabled, and on leaving it is replaced
        // by "0" with an update event even if the user touched nothing.
        mCheckedNvramValue = getCurrentCheckedValue();
        if (!mCheckedNvramValue.equals(mOldState)) {
            Settings.setNvram(AccountService.ENCRYPTION_SETTINGS_NVRAM[getAccountId()], mCheckedNvramValue);
            // 通知配置更新
            PhoneJNI.instance().handleGuiEvent("cfupdated");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_encryption_settings);
        // 初始化所有Preference对象
        mEncryptionDisablePreference = (RadioPreference) findPreference("encryption_disable");
        mEncryptionSrtpForcePreference = (RadioPreference) findPreference("srtp_force");
        mEncryptionSrtpNotForcePreference = (RadioPreference) findPreference("srtp_not_force");
        // 初始化checked对象
        initChecked();
    }

    private void initChecked() {
        mCheckedNvramValue = Settings.getSafeNvram(AccountService.ENCRYPTION_SETTINGS_NVRAM[getAccountId()]);
        // A missing or empty entry counts as disabled; unlike getSummary, whitespace is not
        // trimmed here, so " " goes to the final else branch.
        if (mCheckedNvramValue == null || mCheckedNvramValue.equals("")) {
            mCheckedNvramValue = ENCRYPTION_DISABLED;
        }
        // Keeps the raw stored value as the baseline that onDestroy compares against.
        mOldState = mCheckedNvramValue;
        if (mCheckedNvramValue.equals(ENCRYPTION_DISABLED)) {
            mEncryptionDisablePreference.setChecked(true);
        } else if (mCheckedNvramValue.equals(ENCRYPTION_SRTP_FORCE)) {
            mEncryptionSrtpForcePreference.setChecked(true);
        } else if (mCheckedNvramValue.equals(ENCRYPTION_SRTP_NOT_FORCE)) {
            mEncryptionSrtpNotForcePreference.setChecked(true);
        } else {
            mEncryptionDisablePreference.setChecked(true);
        }
    }

    private String getCurrentCheckedValue() {
        // Options are checked in a fixed order, and if none is ticked the result stays "0".
        String result = ENCRYPTION_DISABLED;
        if (mEncryptionDisablePreference.isChecked()) {
            result = ENCRYPTION_DISABLED;
        } else if (mEncryptionSrtpForcePreference.isChecked()) {
            result = ENCRYPTION_SRTP_FORCE;
        } else if (mEncryptionSrtpNotForcePreference.isChecked()) {
            result = ENCRYPTION_SRTP_NOT_FORCE;
        }
        return result;
    }

    @Override
    protected String getTitleText() {
        return getResources().getString(R.string.encryption_settings);
    }

    public static String getSummary(Context context, int ACCOUNTID) {
        String result = "";
        if (context != null) {
            String CHECKED_NVRAM_VALUE = Settings.getSafeNvram(AccountService.ENCRYPTION_SETTINGS_NVRAM[ACCOUNTID]);
            // Null, empty or whitespace-only values map to disabled; any other unrecognised value
            // falls through every branch and yields an empty summary.
            if (CHECKED_NVRAM_VALUE == null || TextUtils.isEmpty(CHECKED_NVRAM_VALUE.trim())) {
                CHECKED_NVRAM_VALUE = ENCRYPTION_DISABLED;
            }
            if (ENCRYPTION_DISABLED.equals(CHECKED_NVRAM_VALUE)) {
                result = context.getString(R.string.encryption_disable);
            } else if (ENCRYPTION_SRTP_FORCE.equals(CHECKED_NVRAM_VALUE)) {
                result = context.getString(R.string.srtp_force);
            } else if (ENCRYPTION_SRTP_NOT_FORCE.equals(CHECKED_NVRAM_VALUE)) {
                result = context.getString(R.string.srtp_not_force);
            }
        }
        return result;
    }

}
