/*
 * Offers two QR-based ways to add an account: scanning with the camera or reading a picture. Both
 * start QRCodeActivity with scan_account true, differ only in the direct_scan extra, and use the
 * same request code. When that request returns RESULT_OK, onActivityResult pops this fragment off
 * the back stack at once, so the user leaves the chooser.
 */
package com.garnelio.settings.ui;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;

import com.cynonex.wave.R;
import com.fenletro.app.zxing.ui.QRCodeActivity;

public class AddAccountTypeFragment extends MyPreferenceFragment {

	/**
	 * Shared by both preferences so onActivityResult can match either result.
	 */
	private static final int QRCODE_REQUESTCODE = 101235;

	private Preference mQRcodeScanPreference;

	private Preference mQRcodePicturePreference;

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.add_account_type);

		mQRcodeScanPreference = findPreference("qr_code_scan");
		mQRcodeScanPreference
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(getActivity(),
								QRCodeActivity.class);
						intent.putExtra("direct_scan", true);
						intent.putExtra("scan_account", true);
						startActivityForResult(intent, QRCODE_REQUESTCODE);
						return true;
					}
				});
		mQRcodePicturePreference = findPreference("qr_code_picture");
		mQRcodePicturePreference
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(getActivity(),
								QRCodeActivity.class);
						intent.putExtra("direct_scan", false);
						intent.putExtra("scan_account", true);
						startActivityForResult(intent, QRCODE_REQUESTCODE);
						return true;
					}
				});

	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results from other requests, or cancelled scans, leave the chooser open.
		if (QRCODE_REQUESTCODE == requestCode
				&& Activity.RESULT_OK == resultCode) {
			FragmentManager fragmentManager = getFragmentManager();
			try {
				// Any exception from popBackStackImmediate, for example after the fragment state
				// has been saved, is caught and printed instead of crashing.
				fragmentManager.popBackStackImmediate();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setBackOption(true);
	}

	@Override
	protected String getTitleText() {
		return getResources().getString(R.string.add_account);
	}

}
