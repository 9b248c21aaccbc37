/*
 * Shows the audio codec screen with a Wi-Fi entry and a 3G entry. Tapping one opens
 * AudioSortSettingsFragment through HomeActivity, passing the account id and that entry's codec
 * list key.
 */
package com.garnelio.settings.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.cynonex.wave.R;
import com.garnelio.HomeActivity;

public class AudioSettingsFragment extends MyPreferenceFragment{
	Preference mWifiMode;
	Preference m3GMode;

	@Override
	protected String getTitleText() {
		return getResources().getString(R.string.audio_codec_settings);
	}
	/**
	 * Stores the given account id in the arguments bundle under "accountId".
	 */
	public static AudioSettingsFragment newInstantce(int accountId) {
		AudioSettingsFragment audioSettingsFragment = new AudioSettingsFragment();
		final Bundle args = new Bundle();
		args.putInt("accountId", accountId);
		audioSettingsFragment.setArguments(args);
		return audioSettingsFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_audio_settings);
		mWifiMode = findPreference("wifi_mode");
		m3GMode = findPreference("3g_mode");
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {

		Fragment selectedFragment = null;
		// The two entries map to "wifi_audio_codec" and "3g_audio_codec". Any other preference
		// falls through to return false.
		if(preference == mWifiMode) {
			selectedFragment = AudioSortSettingsFragment.newInstantce(getAccountId(), "wifi_audio_codec");
		}
		if(preference == m3GMode) {
			selectedFragment = AudioSortSettingsFragment.newInstantce(getAccountId(), "3g_audio_codec");
		}

		if (selectedFragment != null) {
			((HomeActivity)getActivity()).startFragment(selectedFragment, true);
			return true;
		}

		return false;
	}

}
