/*
 * Shows the preferences from the customer_settings XML under the custom settings title, and
 * enables the top-left back button once the base view exists.
 */
package com.garnelio.settings.ui;

import android.os.Bundle;
import android.view.View;

import com.cynonex.wave.R;

public class CustomerSettingsFragment extends MyPreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.customer_settings);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setBackOption(true);  //左上角返回按钮
    }

    @Override
    protected String getTitleText() {
        return getResources().getString(R.string.custom_settings);
    }
}
