/*
 * Edits the global STUN server address, stored under NVRAM key "76", in a single text field. The
 * field is filled from NVRAM when the view is built. On save, a trimmed value that differs from
 * the loaded one is written, then a "cfupdated" event is sent and the phone service is restarted.
 * The screen goes back in every case.
 */
package com.garnelio.settings.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cynonex.wave.R;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.settings.Settings;

public class StunServerFragment extends MyFragment {
    public static final String NVRAM_STUNSERVER = "76";
    private EditText mStunServer;
    private String mOldState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_stun_server, container, false);
        mStunServer = (EditText) view.findViewById(R.id.stun_server);
        // If nothing is stored the field stays empty, and mOldState being null makes any save
        // count as a change.
        mOldState = Settings.getNvram(NVRAM_STUNSERVER);
        if (mOldState != null) {
            mStunServer.setText(mOldState);
        }
        return view;
    }

    @Override
    protected void doSaveAction() {
        String value = mStunServer.getText().toString().trim();
        // Compares the trimmed text with the loaded value. Clearing the field when a server was
        // stored writes "" and still triggers the restart; an unchanged value skips both the write
        // and the restart.
        if (mOldState == null || !mOldState.equals(value)) {
            value = value.trim();
            Settings.setNvram(NVRAM_STUNSERVER, value);
            PhoneJNI.instance().handleGuiEvent("cfupdated");
            PhoneJNI.instance().restartPhoneService();
        }
        getActivity().onBackPressed();
    }


    @Override
    protected String getTitleText() {
        return getResources().getString(R.string.stun_server);
    }
}
