/*
 * Picks the SIP transport of one account from UDP, TCP and TLS, stored as "0", "1" and "2".
 * onCreate looks up the account's NVRAM key through AccountManager and checks the matching radio.
 * onDestroy reads the checked radio, compares it with a fresh NVRAM read, and on a difference
 * writes the value and sends "cfupdated" plus "restart_stack" for the account. The static
 * getSummary turns the stored value into a label for other screens.
 */
package com.garnelio.settings.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.cynonex.wave.R;
import com.garnelio.account.AccountManager;
import com.garnelio.account.AccountService;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.settings.Settings;
import com.garnelio.settings.preference.RadioPreference;

public class TransportProtocolFragment extends SaveActionFragment {

    public static final String TRANS_UDP = "0";
    public static final String TRANS_TCP = "1";
    public static final String TRANS_TLS = "2";
    private RadioPreference mTransUdpPreference;
    private RadioPreference mTransTcpPreference;
    private RadioPreference mTransTlsPreference;
    public String mCheckedNvramValue;

    public static TransportProtocolFragment newInstantce(int mAccountId) {
        TransportProtocolFragment fragment = new TransportProtocolFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("accountId", mAccountId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // There is no save button; the choice is committed in onDestroy.
        setRightOptionVisible(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The comparison uses a fresh NVRAM read, not the value loaded in onCreate.
        mCheckedNvramValue = getCurrentCheckedValue();
        AccountManager am = AccountManager.instance();
        String nvram = am.getKey("transport_protocol", getAccountId());
        String oldState = Settings.getSafeNvram(nvram);
        if (!oldState.equals(mCheckedNvramValue)) {
            Settings.setNvram(nvram, mCheckedNvramValue);
            PhoneJNI.instance().handleGuiEvent("cfupdated");
            PhoneJNI.instance().handleGuiEvent("restart_stack", getAccountId());
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_transport_protocol);
        mTransUdpPreference = (RadioPreference) findPreference("udp");
        mTransTcpPreference = (RadioPreference) findPreference("tcp");
        mTransTlsPreference = (RadioPreference) findPreference("tls");
        initChecked();
    }

    private void initChecked() {
        AccountManager am = AccountManager.instance();
        String nvram = am.getKey("transport_protocol", getAccountId());
        mCheckedNvramValue = Settings.getSafeNvram(nvram);
        if (mCheckedNvramValue.equals(TRANS_UDP)) {
            mTransUdpPreference.setChecked(true);
        } else if (mCheckedNvramValue.equals(TRANS_TCP)) {
            mTransTcpPreference.setChecked(true);
        } else if (mCheckedNvramValue.equals(TRANS_TLS)) {
            mTransTlsPreference.setChecked(true);
        } else {
            mTransUdpPreference.setChecked(true);
        }
    }

    private String getCurrentCheckedValue() {
        // TCP is tested first. If no radio is checked the result is UDP.
        String value = TRANS_UDP;
        if (mTransTcpPreference.isChecked()) {
            value = TRANS_TCP;
        } else if (mTransUdpPreference.isChecked()) {
            value = TRANS_UDP;
        } else if (mTransTlsPreference.isChecked()) {
            value = TRANS_TLS;
        }
        return value;
    }



    @Override
    protected String getTitleText () {
            return getString(R.string.transport_protocol);
    }

    public static String getSummary(Context context, int accountId) {
       // A null context gives "". A blank stored value reads as UDP. Any other unknown value gives
       // an empty summary.
       String summary = "";
        if (context != null){
            String value = Settings.getSafeNvram(AccountService.TRANSPORT_PROTOCOL_NVRAM[accountId]);
            if (value == null || TextUtils.isEmpty(value.trim())) {
                value = TRANS_UDP;
            }
            if (TRANS_UDP.equals(value)){
                summary = context.getString(R.string.udp);
            } else if (TRANS_TCP.equals(value)){
                summary = context.getString(R.string.tcp);
            }else if (TRANS_TLS.equals(value)){
                summary = context.getString(R.string.tls);
            }
        }
        return summary;

    }
}
