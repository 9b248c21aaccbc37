/*
 * Edits the configuration server path kept in the NVRAM entry "237". The value is read when the
 * view is created and shown if it is non-empty. On save, the trimmed text is written back only if
 * it differs from that value, followed by a provisioning config check download. The screen closes
 * whether or not anything changed.
 */
package com.garnelio.settings.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cynonex.wave.R;
import com.garnelio.settings.Settings;
import com.garnelio.settings.provision.ProvisionHelper;

public class ConfigServerPathFragment extends MyFragment {
    private static final String NVRAM_CONFIG_SERVER_PATH = "237";
    private EditText mConfigServerPath;
    private String mOldState;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_config_server_path, container, false);
        mConfigServerPath = (EditText) view.findViewById(R.id.config_server_path);
        // Kept for comparison at save time; an empty value leaves the field blank.
        mOldState = Settings.getNvram(NVRAM_CONFIG_SERVER_PATH);
        if (!TextUtils.isEmpty(mOldState)) {
            mConfigServerPath.setText(mOldState);
        }
        return view;
    }    

    @Override
    protected void doSaveAction() {
        String configServerPath = mConfigServerPath.getText().toString().trim();
        // A null old value always writes. For example, an old value "a" and field text " a " trim
        // to "a", so nothing is written and no download starts.
        if (mOldState == null || !mOldState.equals(configServerPath)) {
            configServerPath = configServerPath.trim();
            Settings.setNvram(NVRAM_CONFIG_SERVER_PATH, configServerPath);
            ProvisionHelper.doConfigCheckDownload(getActivity());
        }
        getActivity().onBackPressed();
    }

    @Override
    protected String getTitleText() {
        return getResources().getString(R.string.config_server_path);
    }
}
