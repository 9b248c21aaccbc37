/*
 * Shows four checkboxes for allowing 2G, 3G, 4G and Wi-Fi connections, backed by boolean shared
 * preferences under the same keys as the preference items. onCreate loads each box, with any key
 * never saved counting as enabled. doSaveAction writes all four values in one call, reinitializes
 * the network status helper, then closes the screen.
 */
package com.garnelio.settings.ui;

import android.os.Bundle;

import com.cynonex.wave.R;
import com.garnelio.common.NetWorkStatusHelper;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.settings.preference.AppCheckBoxPreference;

import java.util.HashMap;
import java.util.Map;

public class NetworkSettingsFragment extends SaveActionFragment
{
    /**
     * These strings serve both as preference item keys in the XML and as shared-preference keys,
     * so renaming one side breaks the link.
     */
    public final static String G2_MODE_KEY = "g2_mode";

    public final static String G3_MODE_KEY = "g3_mode";

    public final static String G4_MODE_KEY = "g4_mode";

    public final static String WIFI_MODE_KEY = "wifi_mode";

    private AppCheckBoxPreference mG2ModePreference;

    private AppCheckBoxPreference mG3ModePreference;

    private AppCheckBoxPreference mG4ModePreference;

    private AppCheckBoxPreference mWifiModePreference;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_networktype);

        mG2ModePreference = (AppCheckBoxPreference)findPreference(G2_MODE_KEY);
        mG3ModePreference = (AppCheckBoxPreference)findPreference(G3_MODE_KEY);
        mG4ModePreference = (AppCheckBoxPreference)findPreference(G4_MODE_KEY);
        mWifiModePreference = (AppCheckBoxPreference)findPreference(WIFI_MODE_KEY);

        // The default true means a fresh install starts with every network type allowed.
        mG2ModePreference.setChecked(SharePreferenceUtil.getBoolean(getActivity(), G2_MODE_KEY, true));
        mG3ModePreference.setChecked(SharePreferenceUtil.getBoolean(getActivity(), G3_MODE_KEY, true));
        mG4ModePreference.setChecked(SharePreferenceUtil.getBoolean(getActivity(), G4_MODE_KEY, true));
        mWifiModePreference.setChecked(SharePreferenceUtil.getBoolean(getActivity(), WIFI_MODE_KEY, true));
    }

    @Override
    protected void doSaveAction()
    {
        super.doSaveAction();
        // All four values are saved together, so unchanged boxes are rewritten with their current
        // state.
        Map<String, Boolean> map = new HashMap<String, Boolean>();
        map.put(G2_MODE_KEY, mG2ModePreference.isChecked());
        map.put(G3_MODE_KEY, mG3ModePreference.isChecked());
        map.put(G4_MODE_KEY, mG4ModePreference.isChecked());
        map.put(WIFI_MODE_KEY, mWifiModePreference.isChecked());
        SharePreferenceUtil.setBoolean(getActivity(), map);

        // Reinitialization runs after the write, and the screen closes last; the null check skips
        // the back press when the fragment has no activity.
        NetWorkStatusHelper.initNetWorkStatus(getActivity());

        if (getActivity() != null) getActivity().onBackPressed();
    }

    @Override
    protected String getTitleText()
    {
        return getString(R.string.work_net);
    }

}
