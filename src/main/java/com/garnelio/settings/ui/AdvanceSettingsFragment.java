/*
 * Builds the advanced-settings screen and keeps each control in step with the store it writes to.
 * The boot receiver's component state backs auto start. Shared preferences back the Wi-Fi,
 * encoder, certificate and dial-edit switches. NVRAM keys back random port, STUN server, filter
 * characters and local RTP port, and CallSettings backs DND. Switch listeners are attached inline
 * in onCreate, while the three text fields and the export item go through this fragment's own
 * onPreferenceChange and onPreferenceClick. Location and storage permission requests resume in
 * onRequestPermissionsResult. The BLF switch is acted on only when the fragment is hidden, by
 * comparing it with the state captured when it was last shown.
 */
package com.garnelio.settings.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.cynonex.wave.R;
import com.garnelio.BootReceiver;
import com.garnelio.blf.BLFManager;
import com.garnelio.common.CommonUtils;
import com.garnelio.common.Log;
import com.garnelio.common.NetWorkStatusHelper;
import com.garnelio.common.PermissionUtil;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.common.ThreadManager;
import com.garnelio.common.Toast;
import com.garnelio.connect.NvramJNI;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.phone.manager.ForegroundService;
import com.garnelio.settings.CallSettings;
import com.garnelio.settings.Settings;
import com.garnelio.settings.preference.AppSwitchPreference;
import com.garnelio.settings.preference.SimpleEditTextPreference;

import java.io.File;

public class AdvanceSettingsFragment extends MyPreferenceFragment implements
		OnPreferenceChangeListener, OnPreferenceClickListener {
	private static final String TAG = "AdvanceSettingsFragment";
	public static final String USE_WIFI_SSID_KEY = "wifi_ssid";
	public static final String VAILDATE_SERVER_CERTIFICATE="vaildate_server_certificate";
	public static final String SHOW_BANDTH_KEY = "show_bandwidth_info";
	/**
	 * NVRAM key read both in onCreate and in isRandomPortOpen; a stored "1" means on, and any
	 * other value or null means off.
	 */
	public static final String KEY_RANDOMPORT = "78";
	private static final String NVRAM_STUNSERVER = "76"; 
	/**
	 * The msg.what tag the export worker posts to mHandler; arg1 carries 1 for success and 0 for
	 * failure.
	 */
	private static final int EXPORT_CONFIG_FILE_COMPLETELY = 321;
	private static final String NVRAM_FILTER_CHAR = "22012";
	private static final String NVRAM_LOCAL_RTP_PORT="39";
	private static final String NVRAM_CONFIG_USERNAME="1360";
	private static final String NVRAM_CONFIG_PASSWORD="1361";
	private static final String NVRAM_CONFIG_SERVER_PATH="237";
	/**
	 * Request codes that onRequestPermissionsResult matches to resume either saving the Wi-Fi SSID
	 * or running the export.
	 */
	private static final int REQUEST_LOCATION_PERMISSION = 1000300;
	private static final int REQUEST_EXTERNAL_PERMISSION = 1000400;

	private AppSwitchPreference mAutoStart;
	private AppSwitchPreference mUseThisWifiOnly;
	private AppSwitchPreference mBLFSwitch;
	private AppSwitchPreference mRandomPort;
	private AppSwitchPreference mDND;
	private AppSwitchPreference mNotificationAlways;
	private AppSwitchPreference mEncoderModeSwitch;
	private AppSwitchPreference mDielEdit;
	private AppSwitchPreference mVaildCer;
	private SimpleEditTextPreference mStunServerPreference;
	private SimpleEditTextPreference mFilterChar;
	private SimpleEditTextPreference mLocalRTPPort;
	private Preference mExportConfigPreference;
	private Preference mDenoisePreference;
	private Preference mKeypadPreference;
	private Preference mOutputGainPreference;
	private Preference mInputGainPreference;
	private Preference mDNDSettings;

	private Context mContext;
	/**
	 * The directory the native export writes into, created on demand by exportConfigFile;
	 * CONFIG_FILE_PATH_SHOW is only the text shown in the export summary.
	 */
	private static final String NVRAM_CONFIG_PATH = Environment
			.getExternalStorageDirectory() + "/GSWave/";
	private static final String CONFIG_FILE_PATH_SHOW = "/sdcard/GSWave/config";
	private static final String RANDOMPORT_OPEN="1";
	private static final String RANDOMPORT_CLOSE="0";
	/**
	 * Snapshot of the BLF switch, taken on create and each time the fragment is shown, so
	 * onHiddenEvent calls BLFManager only when the user actually changed it.
	 */
	private boolean mBLFActive;
	private static final String EXPORT_CONFIG_FILE_NAME = "config";
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Toast.makeText(getActivity(),R.string.server_unvalidate, 0).show();
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.advance_settings);
		mContext = getActivity();
		mAutoStart = (AppSwitchPreference) findPreference("auto_start");
		final ComponentName bootReceiverCm = new ComponentName(getActivity(),
				BootReceiver.class);
		final PackageManager pm = getActivity().getPackageManager();
		int state = pm.getComponentEnabledSetting(bootReceiverCm);
		// Only the disabled and disabled-by-user states show the switch off; the enabled and
		// default states both show it on.
		if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
				|| state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
			mAutoStart.setChecked(false);
		} else {
			mAutoStart.setChecked(true);
		}
		mAutoStart.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						boolean b = (Boolean) newValue;
						// Turning the switch on or off enables or disables the BootReceiver
						// component; DONT_KILL_APP keeps the app process alive while the setting
						// changes.
						int i = b?PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
							PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
						pm.setComponentEnabledSetting(
								bootReceiverCm,
								i,
								PackageManager.DONT_KILL_APP);
						return true;
					}
				});

		mNotificationAlways = (AppSwitchPreference)findPreference("notification_always");
		mNotificationAlways.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean b = (Boolean) newValue;
				// Turning the switch on starts the foreground service first; both on and off are
				// then passed to showDefaultAccountRegisterState.
				if(b){
					ForegroundService.initStart(getActivity().getApplicationContext(),false);
				}
				ForegroundService.showDefaultAccountRegisterState(getActivity(), b);
				return true;
			}
		});
		mUseThisWifiOnly = (AppSwitchPreference) findPreference("use_save_wifi_only");
		mUseThisWifiOnly.setSwitchClickable(false);
		// Enabled only while the "wifi_mode" preference is true, which defaults to true when
		// unset; onHiddenEvent refreshes this each time the screen is shown.
		mUseThisWifiOnly.setEnabled(SharePreferenceUtil.getBoolean(getActivity(), "wifi_mode", true));
		final String wifiSSID = SharePreferenceUtil.getSaveWifiSSID(getActivity());
		// The checked state comes from whether an SSID is saved, not from the switch's own stored
		// value.
		if (!TextUtils.isEmpty(wifiSSID)) {
			mUseThisWifiOnly.setChecked(true);
			mUseThisWifiOnly.setSummary("Wi-Fi:" + wifiSSID);
		} else {
			mUseThisWifiOnly.setChecked(false);
		}
		
		mUseThisWifiOnly.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@SuppressLint("NewApi")
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						Boolean b = (Boolean) newValue;
						// The return value decides whether the toggle is accepted. Turning on
						// succeeds only on Wi-Fi with a readable network. When location permission
						// is missing on API 27+, it returns false and onRequestPermissionsResult
						// later checks the switch itself. Turning off always succeeds.
						boolean isSave = false;
						if (b) {
							if(NetWorkStatusHelper.isWifiNetWork(getActivity())){
								if(Build.VERSION.SDK_INT>=27){
									if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) 
											!= PackageManager.PERMISSION_GRANTED
											|| getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
											!= PackageManager.PERMISSION_GRANTED) {
										requestPermissions(PermissionUtil.PERMISSION_LACTION, REQUEST_LOCATION_PERMISSION);
									}else {
										isSave = setWifiSSID();
									}
								}else{
									isSave = setWifiSSID();
								}
							}else {
								showToast(R.string.wifiinfofail);
							}
						} else {
							SharePreferenceUtil.removeString(getActivity(), USE_WIFI_SSID_KEY);
							mUseThisWifiOnly.setSummary("");
							NetWorkStatusHelper.initNetWorkStatus(getActivity(), false);
							isSave = true;
						}
						return isSave;
					}
				});
				
		mEncoderModeSwitch = (AppSwitchPreference) findPreference("encoder_mode");
		int encodeMode = SharePreferenceUtil.getEncoderMode(getActivity());
		// The encoder mode is stored as an int. Only 1 shows as checked, and the listener writes
		// back 1 or 0.
		if (encodeMode == 1){
			mEncoderModeSwitch.setChecked(true);
		}else{
			mEncoderModeSwitch.setChecked(false);
		}
		mEncoderModeSwitch.setOnPreferenceChangeListener(
				new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						boolean b = (Boolean) newValue;
						if (b){
							SharePreferenceUtil.setEncoderMode(getActivity(), 1);
						}else{
							SharePreferenceUtil.setEncoderMode(getActivity(), 0);
						}
						return true;
					}
				});
		mVaildCer = (AppSwitchPreference) findPreference(VAILDATE_SERVER_CERTIFICATE);
		boolean isVail = SharePreferenceUtil.getBoolean(getActivity(), VAILDATE_SERVER_CERTIFICATE, false);
		mVaildCer.setChecked(isVail);
		mVaildCer.setOnPreferenceChangeListener(
				new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						boolean b = (Boolean) newValue;
						SharePreferenceUtil.setBoolean(getActivity(), VAILDATE_SERVER_CERTIFICATE, b);
						return true;
					}
				});
			
		mBLFSwitch = (AppSwitchPreference) findPreference("blf_switch");
		mBLFActive = mBLFSwitch.isChecked();
		
		mRandomPort = (AppSwitchPreference) findPreference("use_random_port");			
		String isopenstr = NvramJNI.nvramGet(KEY_RANDOMPORT);
		boolean isopen = false;
		// Only an exact "1" counts as on, matching isRandomPortOpen.
		if(isopenstr!=null && isopenstr.equals(RANDOMPORT_OPEN)){
			isopen = true;
		}
		mRandomPort.setChecked(isopen);
		mRandomPort.setOnPreferenceChangeListener(
				new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						Boolean b = (Boolean) newValue;
						Log.d("mRandomPort :" + b);
						if(b){
							NvramJNI.nvramSet(KEY_RANDOMPORT,RANDOMPORT_OPEN);
						}else{
							NvramJNI.nvramSet(KEY_RANDOMPORT,RANDOMPORT_CLOSE);
						}
						// After the NVRAM write, a "cfupdated" event is sent and the phone service
						// is restarted, the same sequence used for the STUN server and the RTP
						// port.
						PhoneJNI.instance().handleGuiEvent("cfupdated");
						PhoneJNI.instance().restartPhoneService();
						return true;
					}
		});

		mDND = (AppSwitchPreference) findPreference("dnd");
		mDNDSettings = findPreference("dnd_setting");
        mDND.setChecked(CallSettings.instance().isDndNvram());
        // The DND settings entry is enabled only while DND is on, and the listener keeps the two
        // in step.
        if(mDND.isChecked()){
        	mDNDSettings.setEnabled(true);
        }else {
			mDNDSettings.setEnabled(false);
		}
		mDND.setOnPreferenceChangeListener(
			new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					Boolean b = (Boolean) newValue;
					CallSettings.instance().setDndEnabled(b);
					mDNDSettings.setEnabled(b);
					return true;
				}
			});
			
		mStunServerPreference = (SimpleEditTextPreference) findPreference("stun_server");
		// The text and summary start from the NVRAM value, and edits are handled by this
		// fragment's onPreferenceChange.
		String stunServer = Settings.getNvram(NVRAM_STUNSERVER);
		mStunServerPreference.setText(stunServer);
		mStunServerPreference.setSummary(stunServer);
		mStunServerPreference.setOnPreferenceChangeListener(this);
		
		mExportConfigPreference = findPreference("export_current_config");
		// The summary shows a fixed display path, while the export itself writes under the
		// external storage directory.
		mExportConfigPreference.setSummary(getString(R.string.export_path)+":"+CONFIG_FILE_PATH_SHOW);
		mExportConfigPreference.setOnPreferenceClickListener(this);
		
		mKeypadPreference = findPreference("keypad_settings");
		mKeypadPreference.setSummary(KeypadSettingsFragment.getSummary(getActivity()));

		mDenoisePreference = findPreference("denoise");
		mDenoisePreference.setSummary(DenoiseFragment.getSummary(getActivity()));

		mOutputGainPreference = findPreference("output_gain");
		mOutputGainPreference.setSummary(OutputGainFragment.getSummary(getActivity()));

		mInputGainPreference = findPreference("input_gain");
		mInputGainPreference.setSummary(InputGainFragment.getSummary(getActivity()));
		
		mDielEdit = (AppSwitchPreference)findPreference("dial_edit_settings");
		mDielEdit.setChecked(SharePreferenceUtil.isDialEdit(getActivity()));

		mFilterChar = (SimpleEditTextPreference) findPreference("filter_char");
		String filterChar = Settings.getNvram(NVRAM_FILTER_CHAR);
		Log.d(TAG, " filterChar :" + filterChar);
		mFilterChar.setText(filterChar);
		mFilterChar.setSummary(filterChar);
		mFilterChar.setOnPreferenceChangeListener(this);

		mLocalRTPPort = (SimpleEditTextPreference) findPreference("local_rtp_port");
		// The hint matches the range checked in onPreferenceChange, and the number input type
		// limits the keyboard to digits.
		mLocalRTPPort.setHint("1024~65400");
		String rtpPort = Settings.getNvram(NVRAM_LOCAL_RTP_PORT);
		mLocalRTPPort.setText(rtpPort);
		mLocalRTPPort.setSummary(rtpPort);
		mLocalRTPPort.setOnPreferenceChangeListener(this);
		mLocalRTPPort.getEditText().setInputType(EditorInfo.TYPE_CLASS_NUMBER);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case REQUEST_LOCATION_PERMISSION:
				// Granted only if there is at least one result and every result is granted, so an
				// empty array from a cancelled request counts as denied.
				boolean isLocation = grantResults.length > 0;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						isLocation = false;
					}
				}
				if (isLocation) {
					if(NetWorkStatusHelper.isWifiNetWork(getActivity())){
						boolean b=setWifiSSID();
						if(b){
							// The switch is checked here by hand because the original toggle
							// returned false while the permission was pending.
							mUseThisWifiOnly.setChecked(true);
						}
					}else {
						showToast(R.string.wifiinfofail);
					}
				}
				break;
			case REQUEST_EXTERNAL_PERMISSION:
				boolean isWriteExternal = grantResults.length > 0;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						isWriteExternal = false;
					}
				}
				if (isWriteExternal) {
					// On denial nothing happens and no toast is shown.
					doExport();
				}
				break;
			default:
				break;
		} 
	}

	/**
	 * set use wifi ssid
	 */
	private boolean setWifiSSID(){
		WifiInfo wifiInfo = NetWorkStatusHelper.getWifiInfo(getActivity());
		// A null WifiInfo gives an empty BSSID, so both cases fall to the failure toast.
		String wifiBSSID = wifiInfo==null?"":wifiInfo.getBSSID();
		boolean isSave = false;
		// The SSID is saved only when a non-empty BSSID is present. The true or false result
		// becomes the preference-change result in the Wi-Fi listener.
		if(wifiInfo != null && !TextUtils.isEmpty(wifiBSSID)){
			String wifiSSID = wifiInfo.getSSID();
			SharePreferenceUtil.setString(getActivity(), USE_WIFI_SSID_KEY, wifiSSID);
			mUseThisWifiOnly.setSummary("Wi-Fi:" + wifiSSID);
			isSave = true;
		}else {
			showToast(R.string.wifiinfofail);
		}
		return isSave;
	}

	private void showToast(int resid) {
		Toast.makeText(getActivity(), resid, 0).show();
	}
	/**
	 * Applies the same rule as onCreate without needing a fragment instance: only "1" is on.
	 */
	public static boolean isRandomPortOpen(){
		String isopenstr = NvramJNI.nvramGet(KEY_RANDOMPORT);
		boolean isopen = false;
		if(isopenstr!=null && isopenstr.equals(RANDOMPORT_OPEN)){
			isopen = true;
		}
		return isopen;
	}
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		final boolean hiddens = CommonUtils.isHiddenFragment(this, hidden);
		// Posting defers onHiddenEvent until after the current message. The new Handler binds to
		// the calling thread's looper.
		new Handler().post(new Runnable() {
			public void run() {
				onHiddenEvent(hiddens);
			}
		});
	}

	private void onHiddenEvent(boolean hidden) {
		if(hidden) {
			// When hiding, BLF is touched only if the switch differs from the snapshot. For
			// example, if it was shown on and turned off, disableBLF runs. If it was turned off
			// and back on before hiding, no call is made.
			if(mBLFSwitch != null  && mBLFActive!=mBLFSwitch.isChecked()) {
				if (!mBLFSwitch.isChecked()) {
					Log.i("disableBLF", "");
					BLFManager.instance(mContext).disableBLF();
				} else {
					Log.i("enableBLFNumberFromSharePreference", "");
					BLFManager.instance(getActivity()).enableBLFNumberFromSharePreference();
				}
			}
		}else {
			// When shown, the snapshot is retaken and the summaries that sub-screens may have
			// changed are refreshed, along with the Wi-Fi switch's enabled state.
			mBLFActive = mBLFSwitch.isChecked();
			mKeypadPreference.setSummary(KeypadSettingsFragment.getSummary(getActivity()));
			mDenoisePreference.setSummary(DenoiseFragment.getSummary(getActivity()));
			mOutputGainPreference.setSummary(OutputGainFragment.getSummary(getActivity()));
			mInputGainPreference.setSummary(InputGainFragment.getSummary(getActivity()));
			mUseThisWifiOnly.setEnabled(SharePreferenceUtil.getBoolean(getActivity(), "wifi_mode", true));
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setBackOption(true);
	}

	@Override
	protected String getTitleText() {
		return getResources().getString(R.string.advanced_settings);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object value) {
		// The trimmed value is used for the STUN server and the RTP port. The filter-character
		// branch reads the raw value, so its spaces are kept.
		String newValue = String.valueOf(value).trim();
		if (mStunServerPreference == preference) {
			Settings.setNvram(NVRAM_STUNSERVER, newValue);
			mStunServerPreference.setSummary(newValue);
			PhoneJNI.instance().handleGuiEvent("cfupdated");
			PhoneJNI.instance().restartPhoneService();
			return true;
		} else if(mLocalRTPPort == preference) {
 			// Non-numeric input leaves num at 0, which fails the range check. For example, "abc"
 			// gives 0 and shows the out-of-range toast.
 			int num = 0;
			    try {
			      num = Integer.parseInt(newValue);
			    } catch (NumberFormatException e) {
			     
			    }
			    if (num < 1024 || num > 65400) {
			      Toast.makeText(getActivity(), R.string.local_rtp_error, 0).show();
			      return false;
			    }
			    // The range check has already made num positive, so this catches odd ports. For
			    // example, 5061 is rejected with local_rtp_even and 5060 is accepted.
			    if(num%2 == 1) {
			      Toast.makeText(getActivity(), R.string.local_rtp_even, 0).show();
			      return false;
			    }
			 // After these steps the branch falls through to the final return true.
			 mLocalRTPPort.setSummary(newValue);  
			 mLocalRTPPort.setText(newValue);
			 Settings.setNvram(NVRAM_LOCAL_RTP_PORT, newValue);
			 PhoneJNI.instance().handleGuiEvent("cfupdated");
			 PhoneJNI.instance().restartPhoneService();
			 
		}else if (mFilterChar == preference) { 
			// Unlike the other two fields, this change only writes NVRAM and does not notify or
			// restart the phone service.
			String key = String.valueOf(value);
			mFilterChar.setSummary(key);
			mFilterChar.setText(key);
			Settings.setNvram(NVRAM_FILTER_CHAR, key);
		}else {
            // Any other preference wired to this listener is rejected.
            return false;
        }
		return true;
	}
	private void doExport() {
		// The export runs on a ThreadManager worker, and its result is posted to mHandler so the
		// toast is raised on the handler's thread.
		ThreadManager.execute(new Runnable() {
			public void run() {
				Message msg = new Message();
				msg.what = EXPORT_CONFIG_FILE_COMPLETELY;
				msg.arg1 = exportConfigFile()?1:0;
				mHandler.sendMessage(msg);
		}
	});

	}

	/**
	 * Created when the fragment is constructed, so it is bound to that thread's looper. It only
	 * reacts to EXPORT_CONFIG_FILE_COMPLETELY.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case EXPORT_CONFIG_FILE_COMPLETELY:
				if (msg.arg1==1) {
					showToast(R.string.export_successfully);
				} else {
					showToast(R.string.export_fail);
				}

				break;
			default:
				break;
			}
		}
	};

	@SuppressLint("NewApi")
	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (mExportConfigPreference == preference) {
			// If storage permission is already held, the export starts now. Otherwise it is
			// requested and the export resumes in onRequestPermissionsResult.
			if (PermissionUtil.hasWriteExternalPermission(getActivity())) {
				doExport();
			} else {
				requestPermissions(PermissionUtil.PERMISSION_WRITE_EXTERNAL, REQUEST_EXTERNAL_PERMISSION);
			}
		}
		// Returns false for every click, including export.
		return false;
	}

	private boolean exportConfigFile() {
		boolean bExport = false;
		Log.i("EXPORT_CONFIG_DIR:" + NVRAM_CONFIG_PATH);
		final File configDir = new File(NVRAM_CONFIG_PATH);
		if (!configDir.exists()) {
			configDir.mkdirs();
		}
		// Success depends only on the native export returning 0, and any other code counts as
		// failure.
		int expFlag = NvramJNI.nvramExportConfigFile(NVRAM_CONFIG_PATH);
		if(expFlag==0){
		   bExport = true;
		}
		return bExport;

	}

}
