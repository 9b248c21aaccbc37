/*
 * Edits the SIP port of one account in the text field inherited from DialingPrefixFragment. The
 * field is filled from AccountManager when the view is created. On save the text must be an
 * integer from 5 to 65535; only when it differs from the stored port is NVRAM written and a
 * "cfupdated" event plus a "restart_stack" event for the account sent. After a valid save the
 * keyboard is hidden and the screen goes back.
 */
package com.garnelio.settings.ui;

import android.os.Bundle;
import android.view.View;

import com.cynonex.wave.R;
import com.garnelio.account.AccountManager;
import com.garnelio.account.AccountService;
import com.garnelio.common.Utils;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.settings.Settings;

public class SipPortFragment extends DialingPrefixFragment {

    /**
     * Returns the base type, but the instance is a SipPortFragment carrying the account id under
     * "accountId".
     */
    public static DialingPrefixFragment newInstantce(int accountId) {
        SipPortFragment fragmnet = new SipPortFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("accountId", accountId);
        fragmnet.setArguments(bundle);
        return fragmnet;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AccountManager am = AccountManager.instance();
        String sipPort = am.getValue("sip_port", getAccountId());
        mEditText.setHint(R.string.sip_port);
        mEditText.setText(sipPort);
    }

    @Override
    protected void doSaveAction() {
        String value = mEditText.getText().toString().trim();
        // Any text that is not an integer shows the error toast and keeps the screen open. So does
        // a number outside 5 to 65535: "80" is accepted, "3" is rejected.
        int port = 0;
        try {
            port = Integer.parseInt(value);
        } catch (Exception e) {
            Utils.showToast(getActivity(), getString(R.string.sip_port_error));
            return;
        }
        if (port < 5 || port > 65535) {
            Utils.showToast(getActivity(), getString(R.string.sip_port_error));
            return;
        }
        AccountManager am = AccountManager.instance();
        String nvram = AccountService.SIP_PORT_NVRAM[getAccountId()];
        String sipPort = am.getValue("sip_port", getAccountId());
        // Compares against the normalized number, so entering "0080" when "80" is stored counts as
        // unchanged and neither writes NVRAM nor restarts the stack.
        if (!sipPort.equals(String.valueOf(port))) {
            Settings.setNvram(nvram, String.valueOf(port));
            PhoneJNI.instance().handleGuiEvent("cfupdated");
            PhoneJNI.instance().handleGuiEvent("restart_stack", getAccountId());
        }
        hideInputMethod();
        getActivity().onBackPressed();
    }

    @Override
    protected String getTitleText() {
        return getResources().getString(R.string.sip_port);
    }
}
