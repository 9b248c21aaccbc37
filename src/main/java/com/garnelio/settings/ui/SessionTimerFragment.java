/*
 * Shows and edits the SIP session-timer settings of one account, all stored in NVRAM under keys
 * picked by indexing AccountService arrays with getAccountId(). Two numeric fields, session
 * expiration and minimum SE, are loaded from NVRAM. Each field's change listener checks the range
 * 90 to 64800 and checks the value against the other field before it writes NVRAM and updates its
 * own text and summary. Four switches map their checked state to "1" or "0" through initSwitch.
 * The UAC and UAS entries open sub-fragments, and their summaries are re-read when this fragment
 * is shown again. Every pause sends a "cfupdated" GUI event.
 */
package com.garnelio.settings.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.widget.EditText;

import com.cynonex.wave.R;
import com.garnelio.HomeActivity;
import com.garnelio.account.AccountService;
import com.garnelio.common.CommonUtils;
import com.garnelio.common.Toast;
import com.garnelio.connect.NvramJNI;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.settings.preference.AppSwitchPreference;
import com.garnelio.settings.preference.SimpleEditTextPreference;

public class SessionTimerFragment extends MyPreferenceFragment {

    private AppSwitchPreference mForceInvite;
    private AppSwitchPreference mCallerRequestTimer;
    private AppSwitchPreference mCalleeRequestTimer;
    private AppSwitchPreference mForceTimer;
    private Preference mUacPreference;
    private Preference mUasPreference;
    private SimpleEditTextPreference mSessionExpriation;
    private SimpleEditTextPreference mMinSE;

    /**
     * Packs the account id into the arguments bundle under "accountId", so the fragment can be
     * rebuilt with the same account.
     */
    public static SessionTimerFragment newInstantce(int accountId) {
        SessionTimerFragment fragment = new SessionTimerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("accountId", accountId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.sesstion_timer_settings);
        mUacPreference = findPreference("uac_specify");
        mUasPreference = findPreference("uas_specify");
        mSessionExpriation = (SimpleEditTextPreference) findPreference("session_expiration");
        // The stored value is used as both the summary and the edit text, so the dialog opens with
        // what is currently saved.
        String nvramExpiration = NvramJNI.nvramGet(AccountService.SIP_SESSION_EXPIRATION[getAccountId()]);
        EditText ed = mSessionExpriation.getEditText();
        ed.setInputType(InputType.TYPE_CLASS_NUMBER);
        mSessionExpriation.setSummary(nvramExpiration);
        mSessionExpriation.setText(nvramExpiration);
        mSessionExpriation.setHint("90~64800");
        mSessionExpriation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String s = (String) newValue;
                int value = 0;
                // If the text does not parse, value stays 0 and fails the lower bound, so input
                // such as "" or "abc" gets the range toast. A null s also lands here, since
                // parseInt throws NumberFormatException on null.
                try {
                    value = Integer.parseInt(s);
                } catch (NumberFormatException e) {
                }
                if (s == null || value < 90 || value > 64800) {
                    Toast.makeText(getActivity(), R.string.expiration_limit, 0).show();
                } else {
                    // mMinSE is assigned later in onCreate, but this listener only runs on user
                    // edits after onCreate has finished. If the min SE text is not a number, min
                    // stays 0 and any in-range expiration passes.
                    int min = 0;
                    try {
                        min = Integer.parseInt(mMinSE.getText());
                    } catch (NumberFormatException e) {
                    }
                    // The expiration may not be lower than min SE. For example, with min SE 120,
                    // an entry of 100 is rejected even though it is within 90 to 64800.
                    if (value < min) {
                        Toast.makeText(getActivity(), R.string.min_expiration_limit, 0).show();
                    } else {
                        NvramJNI.nvramSet(AccountService.SIP_SESSION_EXPIRATION[getAccountId()], s);
                        mSessionExpriation.setSummary(s);
                        mSessionExpriation.setText(s);
                    }
                }
                // Returning false stops the preference framework from storing the value itself. On
                // success the text and summary were already set by hand and NVRAM holds the value,
                // so a rejected entry leaves the old text shown.
                return false;
            }
        });
        mMinSE = (SimpleEditTextPreference) findPreference("min_se");
        String min_se = NvramJNI.nvramGet(AccountService.SIP_MIN_SESSION_EXPIRATION[getAccountId()]);
        EditText edText = mMinSE.getEditText();
        edText.setInputType(InputType.TYPE_CLASS_NUMBER);
        mMinSE.setSummary(min_se);
        mMinSE.setText(min_se);
        mMinSE.setHint("90~64800");
        mMinSE.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String s = (String) newValue;
                int value = 0;
                try {
                    value = Integer.parseInt(s);
                } catch (NumberFormatException e) {
                }
                if (s == null || value < 90 || value > 64800) {
                    Toast.makeText(getActivity(), R.string.expiration_limit, 0).show();
                } else {
                    // If the expiration text is not a number, expiration stays 0. Any in-range min
                    // SE (at least 90) then exceeds it and is rejected.
                    int expiration = 0;
                    try {
                        expiration = Integer.parseInt(mSessionExpriation.getText());
                    } catch (NumberFormatException e) {
                    }
                    // Min SE may not exceed the expiration. For example, with expiration 1800, a
                    // min SE of 2000 is rejected and 1800 is accepted.
                    if (value > expiration) {
                        Toast.makeText(getActivity(), R.string.min_expiration_limit, 0).show();
                    } else {
                        NvramJNI.nvramSet(AccountService.SIP_MIN_SESSION_EXPIRATION[getAccountId()], s);
                        mMinSE.setSummary(s);
                        mMinSE.setText(s);
                    }
                }
                return false;
            }
        });
        // Each switch is bound to its own per-account NVRAM key and writes that key as soon as it
        // is toggled.
        mForceInvite = (AppSwitchPreference) findPreference("force_invite");
        initSwitch(mForceInvite, AccountService.SIP_FORCE_INVITE[getAccountId()]);
        mCallerRequestTimer = (AppSwitchPreference) findPreference("caller_request_timer");
        initSwitch(mCallerRequestTimer, AccountService.SIP_CALLER_REQUEST[getAccountId()]);
        mCalleeRequestTimer = (AppSwitchPreference) findPreference("callee_request_timer");
        initSwitch(mCalleeRequestTimer, AccountService.SIP_CALLEE_REQUEST[getAccountId()]);
        mForceTimer = (AppSwitchPreference) findPreference("force_timer");
        initSwitch(mForceTimer, AccountService.SIP_FORCE_TIMER[getAccountId()]);
        mUacPreference.setSummary(UacSpecifyFragment.getSummary(getActivity(), getAccountId()));
        mUasPreference.setSummary(UasSpecifyFragment.getSummary(getActivity(), getAccountId()));
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        Fragment fragment = null;
        if (preference == mUacPreference) {
            fragment = UacSpecifyFragment.newInstantce(getAccountId());
        } else if (preference == mUasPreference) {
            fragment = UasSpecifyFragment.newInstantce(getAccountId());
        }
        if (fragment != null) {
            ((HomeActivity) getActivity()).startFragment(fragment, true);
            return true;
        } else {
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Sent on every pause, whether or not anything changed, so the phone side re-reads the
        // NVRAM values written by the listeners.
        PhoneJNI.instance().handleGuiEvent("cfupdated");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        final boolean newHidden = CommonUtils.isHiddenFragment(this, hidden);
        Handler mHandler = new Handler();
        // The posted Runnable runs on a later pass of this thread's looper. When the fragment is
        // visible it re-reads both summaries, because the UAC and UAS sub-fragments write NVRAM in
        // their own onDestroy.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!newHidden) {
                    mUacPreference.setSummary(UacSpecifyFragment.getSummary(getActivity(), getAccountId()));
                    mUasPreference.setSummary(UasSpecifyFragment.getSummary(getActivity(), getAccountId()));
                }
            }
        });

    }

    /**
     * Only the exact stored string "1" shows the switch as on; null, empty or any other value
     * shows it off. The listener writes "1" or "0" and returns true so the switch keeps its new
     * state.
     */
    public void initSwitch(
            AppSwitchPreference preference, final String key) {
        String value = NvramJNI.nvramGet(key);
        if ("1".equals(value)) {
            preference.setChecked(true);
        } else {
            preference.setChecked(false);
        }
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean checked = (Boolean) newValue;
                if (checked) {
                    NvramJNI.nvramSet(key, "1");
                } else {
                    NvramJNI.nvramSet(key, "0");
                }
                return true;
            }
        });
    }


    @Override
    protected String getTitleText() {
        return getString(R.string.session_timer_settings);
    }
}
