/*
 * Edits the LDAP directory settings held by LDAPManager. onCreate remembers the current security
 * mode, onCreateView builds the form and fills each field from the manager, and doSaveAction
 * checks the fields and writes them back. After saving it closes the manager's connection on a
 * worker thread and leaves the screen. The security row opens LDAPSecurityFragment on top of this
 * screen. If the screen is destroyed without a save that passed the max-hits check, onDestroy puts
 * the remembered security mode back into the manager.
 */
package com.garnelio.settings.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cynonex.wave.R;
import com.garnelio.HomeActivity;
import com.garnelio.common.ThreadManager;
import com.garnelio.common.Toast;
import com.garnelio.common.Utils;
import com.garnelio.common.view.AppSwitch;
import com.garnelio.ldap.LDAPManager;

public class LDAPSettingFragment extends MyFragment {

	private EditText mServerAddress, mPort, mBaseDN, mBindDN, mPassword, mNameAttr, mNumberAttr, mNameFilter,
			mNumberFilter, mDisplayNameAttr, mMaxHit, mTimeout;
	private AppSwitch mDialingSwitch, mIncomingSwitch;

	/**
	 * Security mode read in onCreate; onDestroy restores it unless a save went ahead.
	 */
	private String oldSecurity;
	/**
	 * Set as soon as max hits passes its range check, before port and timeout are checked, so a
	 * save that later stops on a bad port still keeps the new security mode.
	 */
	private boolean isDoSaveAction = false;

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (!isDoSaveAction) {
			LDAPManager.instance(getActivity()).setSecurity(oldSecurity);
		}
	}

	@Override
	protected void doSaveAction() {
		super.doSaveAction();
		int maxhit;
		try {
			// The "0" prefix makes an empty field parse as 0, which the range check rejects; "50"
			// gives "050", which is 50, while "-5" becomes "0-5" and throws.
			maxhit = Integer.parseInt("0"+mMaxHit.getText().toString().trim());
		} catch (NumberFormatException e) {
			Toast.makeText(getActivity(), R.string.max_hit_toast, 0).show();
			return;
		}
		if (maxhit <= 100 && maxhit > 0) {
			isDoSaveAction = true;
			LDAPManager mLdapManager = LDAPManager.instance(getActivity());
			// Fields are written one at a time, so values set before a later early return stay set
			// in the manager.
			mLdapManager.setLDAPHost(mServerAddress.getText().toString().trim());
			if (!mPort.getText().toString().trim().equals("")) {
				try {
					// The same prefix is used here: "389" passes, while "4" or "70000" is rejected
					// by the 5 to 65535 range.
					int port = Integer.parseInt("0"+mPort.getText().toString().trim());
					if(port<5||port>65535){
						Toast.makeText(getActivity(), R.string.sip_port_error, 0).show();
						return;
					}
				} catch (NumberFormatException e) {
					Toast.makeText(getActivity(), R.string.sip_port_error, 0).show();
					return;
				}
				mLdapManager.setLDAPPort(Integer.parseInt(mPort.getText().toString().trim()));
			}
			mLdapManager.setLDAPBaseDN(mBaseDN.getText().toString().trim());
			mLdapManager.setLDAPBindDN(mBindDN.getText().toString().trim());
			mLdapManager.setLDAPPassword(mPassword.getText().toString().trim());
			mLdapManager.setNameAttr(mNameAttr.getText().toString().trim());
			mLdapManager.setNumberAttr(mNumberAttr.getText().toString().trim());
			mLdapManager.setDisplayName(mDisplayNameAttr.getText().toString().trim());
			mLdapManager.setLookupDialing(mDialingSwitch.isChecked());
			mLdapManager.setLookupIncoming(mIncomingSwitch.isChecked());
			// Blank filters are skipped, so clearing a filter field keeps the filter that is
			// already stored.
			if (!mNameFilter.getText().toString().trim().equals("")) {
				mLdapManager.setNameFilter(mNameFilter.getText().toString().trim());
			}

			if (!mNumberFilter.getText().toString().trim().equals("")) {
				mLdapManager.setNumberFilter(mNumberFilter.getText().toString().trim());
			}

			if (!mMaxHit.getText().toString().trim().equals("")) {
				mLdapManager.setMaxHit(Integer.parseInt(mMaxHit.getText().toString().trim()));
			}

			if (!mTimeout.getText().toString().trim().equals("")) {
				try {
					// Timeout is parsed without the prefix, and a non-numeric timeout stops the
					// save only after every other field has been written.
					mLdapManager.setTimeout(Integer.parseInt(mTimeout.getText().toString().trim()));
				} catch (NumberFormatException e) {
					Toast.makeText(getActivity(), R.string.timeout_exception, 0).show();
					return;
				}
			}
			// Closing runs on a ThreadManager worker rather than the UI thread, and the screen is
			// left at once without waiting for it to finish.
			final LDAPManager manager = LDAPManager.instance(getActivity().getApplicationContext());
			ThreadManager.execute(new Runnable() {
				public void run() {
					manager.closeConnection();
				}
			});
			getActivity().onBackPressed();
		} else {
			Toast.makeText(getActivity(), R.string.max_hit_toast, 0).show();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Utils.resetLastTime();
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.ldap_settings, null);
		mDialingSwitch = (AppSwitch) layout.findViewById(R.id.dialing_switch);
		// initRes replaces these defaults with the manager's stored lookup flags.
		mDialingSwitch.setChecked(true);
		RelativeLayout lookupDialingLayout = (RelativeLayout) layout.findViewById(R.id.lookup_when_dialing);
		// Tapping anywhere on the row flips the switch.
		lookupDialingLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mDialingSwitch.setChecked(!mDialingSwitch.isChecked());
			}
		});
		mIncomingSwitch = (AppSwitch) layout.findViewById(R.id.incoming_switch);
		mIncomingSwitch.setChecked(true);
		RelativeLayout lookupIncomingLayout = (RelativeLayout) layout.findViewById(R.id.lookup_when_incoming);
		lookupIncomingLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mIncomingSwitch.setChecked(!mIncomingSwitch.isChecked());
			}
		});
		RelativeLayout security_settings = (RelativeLayout) layout.findViewById(R.id.security_setting);
		security_settings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The host activity must be a HomeActivity, or this cast throws.
				LDAPSecurityFragment fragment = new LDAPSecurityFragment();
				((HomeActivity) getActivity()).startFragment(fragment, true);
			}
		});
		initRes(layout);
		return layout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Captured once per fragment instance, before the security screen can change the mode.
		LDAPManager mLdapManager = LDAPManager.instance(getActivity());
		oldSecurity = mLdapManager.getSecurity();
	}

	/**
	 * Called from onCreateView after both switches exist; numeric getters are turned into text by
	 * appending an empty string.
	 */
	private void initRes(LinearLayout layout) {
		LDAPManager mLdapManager = LDAPManager.instance(getActivity());
		mServerAddress = (EditText) layout.findViewById(R.id.server_address);
		mServerAddress.setText(mLdapManager.getLDAPHost());
		mPort = (EditText) layout.findViewById(R.id.port);
		mPort.setText(mLdapManager.getLDAPPort() + "");
		mBaseDN = (EditText) layout.findViewById(R.id.base_dn);
		mBaseDN.setText(mLdapManager.getLDAPBaseDN());
		mBindDN = (EditText) layout.findViewById(R.id.binding_dn);
		mBindDN.setText(mLdapManager.getLDAPBindDN());
		mPassword = (EditText) layout.findViewById(R.id.password);
		mPassword.setText(mLdapManager.getLDAPPassword());
		mNameAttr = (EditText) layout.findViewById(R.id.name_attributes);
		mNameAttr.setText(mLdapManager.getNameAttr());
		mNumberAttr = (EditText) layout.findViewById(R.id.number_attributes);
		mNumberAttr.setText(mLdapManager.getNumberAttr());
		mNameFilter = (EditText) layout.findViewById(R.id.name_filter);
		mNameFilter.setText(mLdapManager.getNameFilter());
		mNumberFilter = (EditText) layout.findViewById(R.id.number_filter);
		mNumberFilter.setText(mLdapManager.getNumberFilter());
		mDisplayNameAttr = (EditText) layout.findViewById(R.id.display_name_attributes);
		mDisplayNameAttr.setText(mLdapManager.getDisplayName());
		mMaxHit = (EditText) layout.findViewById(R.id.max_hits);
		mMaxHit.setText(mLdapManager.getMaxHit() + "");
		mTimeout = (EditText) layout.findViewById(R.id.search_timeout);
		mTimeout.setText(mLdapManager.getTimeout() + "");
		mDialingSwitch.setChecked(mLdapManager.isLookupDialing());
		mIncomingSwitch.setChecked(mLdapManager.isLookupIncoming());
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.ldap_settings);
	}

}
