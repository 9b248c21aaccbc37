/*
 * Lets the user pick one of five NAT traversal modes for one account, stored as the codes "0" to
 * "4" in an nvram key chosen by account index. onCreate inflates the radio items and initChecked
 * marks the stored mode. onDestroy reads back the checked item and compares it with the value
 * loaded at start. The static getSummary maps the same stored code to a label without needing an
 * instance.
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

public class NATTraversalFragment extends SaveActionFragment
{
    /**
     * Codes written to nvram; each maps to one radio item and one summary string.
     */
    static final String NAT_NO = "0";
    static final String STUN = "1";
    static final String KEEP_ALIVE = "2";
    static final String UPNP = "3";
    static final String AUTO = "4";
    public String mCheckedNvramValue;
    RadioPreference mNatNoPreference;
    RadioPreference mStunPreference;
    RadioPreference mKeepAlivePreference;
    RadioPreference mUPnPPreference;
    RadioPreference mAutoPreference;
    /**
     * Value captured in initChecked, compared in onDestroy to decide whether anything must be
     * written.
     */
    private String mOldState;

    /**
     * Puts the account index in the fragment arguments under "accountId", where it survives
     * fragment recreation.
     */
    public static NATTraversalFragment newInstantce(int accountId)
    {
        NATTraversalFragment fragment = new NATTraversalFragment();
        Bundle args = new Bundle();
        args.putInt("accountId", accountId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The save option is hidden because this screen persists its choice in onDestroy instead.
        setRightOptionVisible(false);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Persist the selection and restart the account's stack only when it changed
        mCheckedNvramValue = getCurrentCheckedValue();
        // Sends "cfupdated" first, then asks the stack to restart for this account only. Example:
        // loaded "2", user picks STUN, so "1" is written and both events fire.
        if (!mCheckedNvramValue.equals(mOldState))
        {
            String key = AccountService.NAT_TRAVERSAL[getAccountId()];
            Settings.setNvram(key, mCheckedNvramValue);
            PhoneJNI.instance().handleGuiEvent("cfupdated");
            PhoneJNI.instance().handleGuiEvent("restart_stack", getAccountId());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_nat_travesal);
        
        mNatNoPreference = (RadioPreference)findPreference("nat_no");
        mStunPreference = (RadioPreference)findPreference("stun");
        mKeepAlivePreference = (RadioPreference)findPreference("keep_alive");
        mUPnPPreference = (RadioPreference)findPreference("upnp");
        mAutoPreference = (RadioPreference)findPreference("auto");
        
        initChecked();
    }
    
    /**
     * Must run after the findPreference calls in onCreate, since it dereferences the radio fields.
     */
    private void initChecked()
    {
        String key = AccountService.NAT_TRAVERSAL[getAccountId()];
        mCheckedNvramValue = Settings.getSafeNvram(key);
        if (mCheckedNvramValue == null || mCheckedNvramValue.equals(""))
        {
            // Null or empty stored values count as keep-alive, so both are treated as an unchanged
            // "2" on exit.
            mCheckedNvramValue = KEEP_ALIVE;
        }
        mOldState = mCheckedNvramValue;
        if (mCheckedNvramValue.equals(NAT_NO))
        {
            mNatNoPreference.setChecked(true);
        }
        else if (mCheckedNvramValue.equals(STUN))
        {
            mStunPreference.setChecked(true);
        }
        else if (mCheckedNvramValue.equals(KEEP_ALIVE))
        {
            mKeepAlivePreference.setChecked(true);
        }
        else if (mCheckedNvramValue.equals(UPNP))
        {
            mUPnPPreference.setChecked(true);
        }
        else if (mCheckedNvramValue.equals(AUTO))
        {
            mAutoPreference.setChecked(true);
        }
        else
        {
            // An unrecognized stored value such as "7" shows keep-alive while mOldState stays "7",
            // so leaving the screen writes the shown mode back.
            mKeepAlivePreference.setChecked(true);
        }
    }
    
    private String getCurrentCheckedValue()
    {
        // Checks items in code order and returns the first checked one; if none is checked the
        // result is AUTO.
        return mNatNoPreference.isChecked() ? NAT_NO : mStunPreference.isChecked() ? STUN : mKeepAlivePreference
            .isChecked() ? KEEP_ALIVE : mUPnPPreference.isChecked() ? UPNP : mAutoPreference.isChecked() ? AUTO : AUTO;
    }

    @Override
    protected String getTitleText()
    {
        return getResources().getString(R.string.nat_traversal);
    }

    /**
     * Returns an empty string for a null context or for a stored code outside 0 to 4.
     * Whitespace-only values count as keep-alive here because they are trimmed before the empty
     * check.
     */
    public static String getSummary(Context context, int accountId)
    {
        String summary = "";
        if (context != null)
        {
            String value = Settings.getSafeNvram(AccountService.NAT_TRAVERSAL[accountId]);
            if (value == null || TextUtils.isEmpty(value.trim()))
            {
                value = NATTraversalFragment.KEEP_ALIVE;
            }
            if (NATTraversalFragment.NAT_NO.equals(value))
            {
                summary = context.getString(R.string.nat_no);
            }
            else if (NATTraversalFragment.STUN.equals(value))
            {
                summary = context.getString(R.string.stun);
            }
            else if (NATTraversalFragment.KEEP_ALIVE.equals(value))
            {
                summary = context.getString(R.string.keep_alive);
            }
            else if (NATTraversalFragment.UPNP.equals(value))
            {
                summary = context.getString(R.string.upnp);
            }
            else if (NATTraversalFragment.AUTO.equals(value))
            {
                summary = context.getString(R.string.auto);
            }
        }
        return summary;
    }
}
