/*
 * Edits one account's outbound proxy, reusing the text field and save flow of
 * DialingPrefixFragment. The factory stores the account id in the arguments, and that id indexes
 * AccountService.OUTBOUND_PROXY to pick the nvram key. Saving writes the trimmed text, sends
 * "cfupdated" and "restart_stack" for that account to the phone layer, hides the keyboard and goes
 * back.
 */
package com.garnelio.settings.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.cynonex.wave.R;
import com.garnelio.account.AccountService;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.settings.Settings;

public class OutBoundProxyFragment extends DialingPrefixFragment {
    /**
     * Returns the same instance newInstantce_2 builds, typed as the parent class.
     */
    public static DialingPrefixFragment newInstantce(final int id) {
        return newInstantce_2(id);
    }

    public static OutBoundProxyFragment newInstantce_2(final int accountId) {
        final OutBoundProxyFragment spf = new OutBoundProxyFragment();
        Bundle args = new Bundle();
        args.putInt("accountId", accountId);
        spf.setArguments(args);
        return spf;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final String outBoundProxy = Settings.getNvram(AccountService.OUTBOUND_PROXY[getAccountId()]);
        mEditText.setHint(R.string.outbound_proxy);
        // A missing nvram value shows an empty field instead of null.
        if (outBoundProxy != null) {
            mEditText.setText(outBoundProxy.trim());
        } else {
            mEditText.setText("");
        }
    }

    @Override
    protected void doSaveAction() {
        String outBoundProxy = mEditText.getText().toString().trim();
        outBoundProxy = TextUtils.isEmpty(outBoundProxy) ? "" : outBoundProxy;
        final String key = AccountService.OUTBOUND_PROXY[getAccountId()];
        Settings.setNvram(key, outBoundProxy);
        PhoneJNI.instance().handleGuiEvent("cfupdated");
        PhoneJNI.instance().handleGuiEvent("restart_stack", getAccountId());
        hideInputMethod();
        getActivity().onBackPressed();
    }

    @Override
    protected String getTitleText() {
        return getResources().getString(R.string.outbound_proxy);
    }

}
