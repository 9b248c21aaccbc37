/*
 * Offers two ways to reach the LDAP setup screen through QRCodeActivity: a live camera scan,
 * launched with "direct_scan" true, and a picture-based option launched with it false. The camera
 * path first asks for camera permission with request code 1000102. Once permission is granted,
 * onRequestPermissionsResult opens the scanner. Both paths share QR_CODE_SCAN_REQUEST_CODE, and a
 * successful result opens NewLDAPSettingFragment in the hosting HomeActivity. The returned intent
 * is not read here.
 */
package com.garnelio.settings.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.cynonex.wave.R;
import com.fenletro.app.zxing.decoding.DecodeFormatManager;
import com.fenletro.app.zxing.ui.QRCodeActivity;
import com.garnelio.HomeActivity;
import com.garnelio.common.PermissionUtil;

import java.util.Hashtable;
import java.util.Vector;

public class LDAPFragment extends MyPreferenceFragment {
	private Preference mQRcodeScanPreference;
	private Preference mQRcodePicturePreference;
	/**
	 * Shared by both launch paths, so onActivityResult cannot tell which path produced a result.
	 */
	private static final int QR_CODE_SCAN_REQUEST_CODE = 10213;
	private MultiFormatReader mMultiFormatReader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.ldap_fragment);
		mQRcodeScanPreference = findPreference("qr_code_scan");
		// 扫描二维码
		mQRcodeScanPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@SuppressLint("NewApi")
			@Override
			public boolean onPreferenceClick(Preference preference) {
				boolean result = true;
				if (!PermissionUtil.hasCameraPermission(getActivity())) {//没有权限
					// Returning false reports the click as not handled; the scanner opens later
					// from onRequestPermissionsResult.
					requestPermissions(PermissionUtil.PERMISSION_CAMERA, 1000102);
					result = false;
				} else {
					toCodeActivity();
				}
				return result;
			}

		});

		// 图片二维码转换
		mQRcodePicturePreference = findPreference("qr_code_picture");
		mQRcodePicturePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// This path opens QRCodeActivity without checking camera permission first.
				Intent intent = new Intent(getActivity(), QRCodeActivity.class);
				intent.putExtra("direct_scan", false);
				startActivityForResult(intent, QR_CODE_SCAN_REQUEST_CODE);
				return true;
			}
		});
		mMultiFormatReader = new MultiFormatReader();
		// Limits decoding to the one-dimensional, QR and Data Matrix format groups listed in
		// DecodeFormatManager.
		Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>(3);
		Vector<BarcodeFormat> decodeFormats = new Vector<BarcodeFormat>();
		decodeFormats.addAll(DecodeFormatManager.ONE_D_FORMATS);
		decodeFormats.addAll(DecodeFormatManager.QR_CODE_FORMATS);
		decodeFormats.addAll(DecodeFormatManager.DATA_MATRIX_FORMATS);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		mMultiFormatReader.setHints(hints);
	}
	
	/**
	 * 相机权限被授予，打开二维码扫描页面
	 * */
	@Override
	@SuppressLint("NewApi")
	public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults) { 
		super.onRequestPermissionsResult(requestCode, permissions, grantResults); 
		// Returns without opening the scanner unless PermissionUtil.checkSelfPermission accepts
		// the reported permissions.
		if (!PermissionUtil.checkSelfPermission(permissions, getActivity())) {
			return;
		}
		if (requestCode == 1000102) {//相机权限
			toCodeActivity();
		}			
	}

	private void toCodeActivity() {
		Intent intent = new Intent(getActivity(), QRCodeActivity.class);
		intent.putExtra("direct_scan", true);
		startActivityForResult(intent, QR_CODE_SCAN_REQUEST_CODE);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or unsuccessful result leaves this screen as it is.
        if (QR_CODE_SCAN_REQUEST_CODE == requestCode && resultCode == Activity.RESULT_OK) {
            Fragment f = new NewLDAPSettingFragment();
            if (f != null) {
                ((HomeActivity)getActivity()).startFragment(f, true);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setBackOption(true);
	}

	@Override
	protected String getTitleText() {
		return getResources().getString(R.string.ldap_settings);
	}
}
