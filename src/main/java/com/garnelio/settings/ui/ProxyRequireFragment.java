/*
 * Edits the proxy-require value of one account in a single text field inherited from
 * DialingPrefixFragment. onViewCreated loads the value from nvram under the account's key in
 * AccountService.PROXY_REQUIRE. doSaveAction writes the trimmed text back under that key, sends
 * the "cfupdated" GUI event, hides the keyboard and leaves the screen.
 */
package com.garnelio.settings.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.cynonex.wave.R;
import com.garnelio.account.AccountService;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.settings.Settings;

public class ProxyRequireFragment extends DialingPrefixFragment {

    /**
     * Returns the instance typed as the base class; the account id goes into the arguments under
     * "accountId".
     */
    public static DialingPrefixFragment newInstantce(int id) {
        return newInstantce_2(id);
    }

    public static ProxyRequireFragment newInstantce_2(int id) {
        final ProxyRequireFragment spf = new ProxyRequireFragment();
        Bundle args = new Bundle();
        args.putInt("accountId", id);
        spf.setArguments(args);
        return spf;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The account id indexes AccountService.PROXY_REQUIRE, so an id outside that array throws.
        String outBoundProxy = Settings.getNvram(AccountService.PROXY_REQUIRE[getAccountId()]);
        mEditText.setHint(R.string.proxy_require);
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
        Settings.setNvram(AccountService.PROXY_REQUIRE[getAccountId()], outBoundProxy);
        // Notifies the phone side with "cfupdated" only after the new value is in nvram.
        PhoneJNI.instance().handleGuiEvent("cfupdated");
        hideInputMethod();
        getActivity().onBackPressed();
    }

    @Override
    protected String getTitleText() {
        return getResources().getString(R.string.proxy_require);
    }

}
