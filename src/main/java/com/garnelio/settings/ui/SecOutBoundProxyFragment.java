/*
 * Edits the secondary outbound proxy of one account in the text field inherited from
 * DialingPrefixFragment. The value is read from and written to nvram under the account's key in
 * AccountService.SED_OUTBOUND_PROXY. Saving trims the text, stores it, sends "cfupdated" and then
 * "restart_stack" with the account id, and goes back.
 */
package com.garnelio.settings.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.cynonex.wave.R;
import com.garnelio.account.AccountService;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.settings.Settings;

public class SecOutBoundProxyFragment extends DialingPrefixFragment {
	
	/**
	 * Returns the instance typed as the base class; the account id goes into the arguments under
	 * "accountId".
	 */
	public static DialingPrefixFragment newInstantce(int id) {
		return newInstantce_2(id);
	}

	public static SecOutBoundProxyFragment newInstantce_2(int id) {
		final SecOutBoundProxyFragment spf = new SecOutBoundProxyFragment();
		Bundle args = new Bundle();
		args.putInt("accountId", id);
		spf.setArguments(args);
		return spf;
	}
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // An account id outside SED_OUTBOUND_PROXY throws when the key is looked up.
        String outBoundProxy = Settings.getNvram(AccountService.SED_OUTBOUND_PROXY[getAccountId()]);
        mEditText.setHint(R.string.sec_outbound_proxy);
        // A missing value shows an empty field.
        if (outBoundProxy != null) {
        	mEditText.setText(outBoundProxy.trim());
        } else {
        	mEditText.setText("");
        }
    }
    @Override
    protected void doSaveAction() {
        String outBoundProxy = mEditText.getText().toString().trim();
        if (TextUtils.isEmpty(outBoundProxy)) {
        	outBoundProxy = "";
        }
        String key = AccountService.SED_OUTBOUND_PROXY[getAccountId()];
        Settings.setNvram(key, outBoundProxy);        	
        PhoneJNI.instance().handleGuiEvent("cfupdated");
        // The stack restart names the same account whose key was just written.
        PhoneJNI.instance().handleGuiEvent("restart_stack", getAccountId());
        getActivity().onBackPressed();
    }


	@Override
	protected String getTitleText() {
		return getResources().getString(R.string.sec_outbound_proxy);
	}
	
}
