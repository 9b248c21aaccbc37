/*
 * Menu screen that opens either the image-size screen or the bit-rate screen for the Wi-Fi or 3G
 * mode of one account. The isVideoSize flag chosen at creation sets both the title and which child
 * fragment a tap opens. onPreferenceTreeClick builds the child with a mode string and hands it to
 * HomeActivity.startFragment.
 */
package com.garnelio.settings.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.cynonex.wave.R;
import com.garnelio.HomeActivity;

public class VideoSettingsFragment extends MyPreferenceFragment {

	Preference mWifiMode;
	Preference m3GMode;
	/**
	 * Kept in the arguments, so a rebuilt instance keeps the value passed to newInstantce.
	 * It picks the title and which child screen opens.
	 */
	private boolean mISVideoSize = false;

	@Override
	protected String getTitleText() {
		return getResources().getString(
				mISVideoSize ? R.string.video_image_size
						: R.string.video_bit_rate);
	}

	public static VideoSettingsFragment newInstantce(int accountId,
			boolean isVideoSize) {
		VideoSettingsFragment fragment = new VideoSettingsFragment();
		fragment.mISVideoSize = isVideoSize;
		Bundle args = new Bundle();
		args.putInt("accountId", accountId);
		args.putBoolean("isVideoSize", isVideoSize);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The flag is restored before super.onCreate, so a recreated instance, whose field starts
		// as false, gets back the value it was created with.
		Bundle args = getArguments();
		if (args != null)
			mISVideoSize = args.getBoolean("isVideoSize", false);
		super.onCreate(savedInstanceState);
		// Only the "wifi_mode" and "3g_mode" entries of this layout are handled here.
		addPreferencesFromResource(R.xml.settings_audio_settings);
		mWifiMode = findPreference("wifi_mode");
		m3GMode = findPreference("3g_mode");
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		Fragment fragment = null;
		if (preference == mWifiMode) {
			if (mISVideoSize)
				fragment = VideoSettingsImageSize.newInstantce(getAccountId(),
						"wifi_video_size_codec");
			else
				fragment = VideoSettingsBitRate.newInstantce(getAccountId(),
						"wifi_video_bite_codec");
		}
		// This is a separate if rather than an else-if; since a preference matches at most one
		// field, the result is the same.
		if (preference == m3GMode) {
			if (mISVideoSize)
				fragment = VideoSettingsImageSize.newInstantce(getAccountId(),
						"3g_video_size_codec");
			else
				fragment = VideoSettingsBitRate.newInstantce(getAccountId(),
						"3g_video_bite_codec");
		}
		// The host activity must be a HomeActivity. Returning true marks the click as handled, and
		// any other preference falls through to false.
		if (fragment != null) {
			((HomeActivity) getActivity()).startFragment(fragment, true);
			return true;
		}
		return false;
	}

}
