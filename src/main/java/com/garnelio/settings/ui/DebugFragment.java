/*
 * Builds the debug settings screen from XML and ties each switch to its own store. The bug-report
 * switch turns on only after the user confirms a dialog, which enables analytics reporting through
 * the PhoneApplication. The SIP-log switch is kept in nvram and announced to the native phone
 * layer, while the syslog switch is kept in shared preferences. The log-period row shows a summary
 * from SiplogPeriodFragment, which is recomputed whenever the fragment is shown again.
 */
package com.garnelio.settings.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.Preference;

import com.cynonex.wave.R;
import com.garnelio.PhoneApplication;
import com.garnelio.common.CommonUtils;
import com.garnelio.common.Log;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.connect.NvramJNI;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.settings.preference.AppSwitchPreference;

public class DebugFragment extends MyPreferenceFragment {
	private static final String TAG = "DebugFragment";

	private static final String KEY_REPORT_BUGS = "report_bugs";
	private static final String KEY_SIP_LOG = "sip_log";
	private static final String KEY_SYS_LOG = "sys_log";
	private static final String KEY_SIP_LOG_SAVE_PERIOD = "sip_log_save_period";
	private static final String SIP_LOG_NVRAM = "1387";

	/**
	 * Resolved once from external storage when the class loads, and shown as the SIP-log switch
	 * summary.
	 */
	public static final String SIP_LOG_SAVE_PATH = Environment
			.getExternalStorageDirectory() + "/GSWave/sip_message/";
	private AppSwitchPreference mReportBugsPreference;
	private AlertDialog mReportBugAlertDialog;
	private AppSwitchPreference mSipLogPreference;
	private AppSwitchPreference mSysLogPreference;
	private Preference mSavePeriodPreference;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_debug);

		mReportBugsPreference = (AppSwitchPreference) findPreference(KEY_REPORT_BUGS);
		mReportBugsPreference.setSwitchClickable(false);
		mReportBugsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// A null value counts as off.
				boolean value = newValue==null?false:(Boolean)newValue;
				Log.i(TAG, "ReportBug onPreferenceChange : " + value);
				
				// Returning false rejects the change, so the switch stays off while the dialog is
				// up. Only the positive button turns it on, by calling setChecked(true) after
				// analytics is enabled; a failure there leaves it off. The negative button does
				// nothing, so the switch stays off.
				if (value) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
					.setTitle(mReportBugsPreference.getTitle())
					.setMessage(R.string.report_bugs_description)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										((PhoneApplication) getActivity()
												.getApplication())
												.enabledReportGoogleAnalytics();					
										mReportBugsPreference.setChecked(true);
									} catch (Exception e) {
										e.printStackTrace();
										Log.i(TAG, "open report bugs failed");
									}
								}
							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					
					mReportBugAlertDialog = builder.create();
					mReportBugAlertDialog.show();
					
					return false;
				}
				
				// Turning the switch off disables reporting first; if that throws, returning false
				// keeps the switch on.
				try {
					((PhoneApplication) getActivity()
							.getApplication())
							.disabledReportGoogleAnalytics();
				} catch (Exception e) {
					e.printStackTrace();
					Log.i(TAG, "close report bugs failed");
					return false;
				}
				
				return true;
			}
		});

		mSipLogPreference = (AppSwitchPreference) findPreference(KEY_SIP_LOG);
		mSipLogPreference.setSwitchClickable(false);
		mSipLogPreference.setSummary(SIP_LOG_SAVE_PATH);
		String sipLogNvram = NvramJNI.nvramGet(SIP_LOG_NVRAM);
		// Only the stored value "1" shows the switch on; null or any other value shows it off.
		if ("1".equals(sipLogNvram)) {
			mSipLogPreference.setChecked(true);
		} else {
			mSipLogPreference.setChecked(false);
		}
		mSipLogPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				boolean value = newValue==null?false:(Boolean)newValue;
				
				Log.i(TAG, "SipLog switch onPreferenceChange : " + value);

				// Writes "1" or "0" to nvram, and only after that write sends the "cfupdated"
				// event to the native layer.
				NvramJNI.nvramSet(SIP_LOG_NVRAM,
						value ? "1" : "0");
				PhoneJNI.instance().handleGuiEvent("cfupdated");				
				return true;
			}
		});
		mSysLogPreference = (AppSwitchPreference) findPreference(KEY_SYS_LOG);
		mSysLogPreference.setSwitchClickable(false);
		// Shows off when "enable_syslog" has never been stored.
		mSysLogPreference.setChecked(SharePreferenceUtil.getBoolean(getActivity(), 
				"enable_syslog",false));
		mSysLogPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				boolean value = newValue==null?false:(Boolean)newValue;
				
				Log.i(TAG, "SysLog switch onPreferenceChange : " + value);
				SharePreferenceUtil.setBoolean(getActivity(), 
						"enable_syslog", value);
				return true;
			}
		});
		mSavePeriodPreference = findPreference(KEY_SIP_LOG_SAVE_PERIOD);
		mSavePeriodPreference.setSummary(SiplogPeriodFragment.getPeriodString(getActivity()));

	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		final boolean newHidden = CommonUtils.isHiddenFragment(this,hidden);
		// The work is posted to the handler and runs after the current message. When hidden, an
		// open bug-report dialog is dismissed. When shown again, the period summary is recomputed
		// so it matches the period stored now.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (newHidden) {
					if(mReportBugAlertDialog!=null && mReportBugAlertDialog.isShowing()) {
						mReportBugAlertDialog.dismiss();
					}					
				} else {
					mSavePeriodPreference.setSummary(SiplogPeriodFragment.getPeriodString(getActivity()));
				}
			}
		});
	}

	@Override
	protected String getTitleText() {
		return getResources().getString(R.string.debug); 
	}
}
