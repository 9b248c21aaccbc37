/*
 * Selects one of three DNS modes for one account, stored as "0", "1" or "2" in NVRAM under
 * AccountService.DNS_MODE for that account. initChecked loads the stored value, treats null or
 * empty as mode "0", and remembers it as mOldState. There is no save button; onDestroy compares
 * the checked radio with mOldState and, on a difference, writes NVRAM and sends "cfupdated" and
 * "restart_stack" for the account. getSummary gives other screens the label for the stored mode.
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

public class DNSModeSettingsFragment extends SaveActionFragment {
    public static final String DNS_MODE1 = "0";
    public static final String DNS_MODE2 = "1";
    public static final String DNS_MODE3 = "2";
    
    private RadioPreference mDNSMode1;
    private RadioPreference mDNSMode2;
    private RadioPreference mDNSMode3;
    private String mCheckedNvramValue;//待选中的值
    private String mOldState;

    /**
     * Puts the account id into the arguments under "accountId" before the fragment is attached.
     */
    public static DNSModeSettingsFragment newInstantce(int accountId) {
        DNSModeSettingsFragment fragment = new DNSModeSettingsFragment();
        Bundle args = new Bundle();
        args.putInt("accountId", accountId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The radios are read when the fragment is destroyed. A value equal to mOldState does
        // nothing; any other value is written and restarts the stack.
        mCheckedNvramValue = getCurrentCheckedValue();
        if(!mCheckedNvramValue.equals(mOldState)){
            String key = AccountService.DNS_MODE[getAccountId()];
            Settings.setNvram(key, mCheckedNvramValue);
            PhoneJNI.instance().handleGuiEvent("cfupdated");
            PhoneJNI.instance().handleGuiEvent("restart_stack",getAccountId());                
        }
    }

    private String getCurrentCheckedValue() {
        // Mode 1 takes precedence over mode 2, and when neither is checked the result is mode 3.
        return mDNSMode1.isChecked()?DNS_MODE1:(mDNSMode2.isChecked()?DNS_MODE2:DNS_MODE3);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setRightOptionVisible(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_dns_mode);
        mDNSMode1 = (RadioPreference)findPreference("dns_mode_1");
        mDNSMode2 = (RadioPreference)findPreference("dns_mode_2");
        mDNSMode3 = (RadioPreference)findPreference("dns_mode_3");
        initChecked();
    }

    private void initChecked() {
        String key = AccountService.DNS_MODE[getAccountId()];
        mCheckedNvramValue = Settings.getSafeNvram(key);
        // mOldState is set after this default, so an empty stored value with mode 1 still checked
        // counts as unchanged and nothing is written.
        if(mCheckedNvramValue == null || mCheckedNvramValue.equals("")){
            mCheckedNvramValue = DNS_MODE1;//默认值
        }
        mOldState = mCheckedNvramValue;
        if(mCheckedNvramValue.equals(DNS_MODE1)){
            mDNSMode1.setChecked(true);          
        } else if(mCheckedNvramValue.equals(DNS_MODE2)){
            mDNSMode2.setChecked(true);
        } else if(mCheckedNvramValue.equals(DNS_MODE3)) {
            mDNSMode3.setChecked(true);
        } else {
            mDNSMode1.setChecked(true);
        }
    }
    
    @Override
    protected String getTitleText() {
        return getString(R.string.dns_mode);
    }

    public static String getSummary(Context context,int accountId){
        String summary = "";
        if(context != null){
            String value = Settings.getSafeNvram(AccountService.DNS_MODE[accountId]);
            // Unlike initChecked, a whitespace-only value also falls back to mode 1 here. A null
            // context or an unrecognized value returns "".
            if (value == null||TextUtils.isEmpty(value.trim())){
                value = DNS_MODE1;
            }   
            if (DNS_MODE1.equals(value)){
                summary = context.getString(R.string.dns_mode_1);
            }
            else if (DNS_MODE2.equals(value)){
                summary = context.getString(R.string.dns_mode_2);
            }
            else if (DNS_MODE3.equals(value)){
                summary = context.getString(R.string.dns_mode_3);
            }
        }
        return summary;
    }
}
