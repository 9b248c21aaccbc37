/*
 * Edits one account slot or fills a new one. newInstantce puts the slot under the accountId
 * argument, and -1 selects add mode, which also drives the title. In edit mode, initAccountData
 * fills the fields and keeps the pre* snapshot. doSaveAction validates the input and picks a slot,
 * either the given one or the first unwritten one. It then builds an Account, calls updateAccount
 * with a flag that is false only when nothing but voicemail changed, gives new accounts the
 * default ringtone, broadcasts and closes the screen. mLock keeps a repeated save from running
 * twice.
 */
package com.garnelio.settings.ui;

import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.cynonex.wave.R;
import com.garnelio.account.Account;
import com.garnelio.account.AccountManager;
import com.garnelio.common.Toast;
import com.garnelio.common.view.AppSwitch;

public class AddAccountFragment extends MyFragment {

	private EditText mAccountName, mSipUserId, mSipAuthId, mPassword,
			mSipServer, mVmailId, mDisplayName;

	private AppSwitch mSwitch,mShowPassword;
	
	private RelativeLayout mAccountActiveLayout;

	/**
	 * Set at the start of a save; only the two validation failures clear it. After a successful
	 * save or a no-free-slot exit, further save calls return at once.
	 */
	private boolean mLock;

	/**
	 * The pre* fields hold the account's values at load time for isOnlyVmailChanged; in add mode
	 * they stay null.
	 */
	private String preAccountName;

	private String preSipUserId;

	private String preSipServer;

	private String preSipAuthId;

	private String prePassword;

	private boolean preActive;

	private String preDisplayName;

	public static AddAccountFragment newInstantce(int accountId) {

		AddAccountFragment aaf = new AddAccountFragment();
		Bundle b = new Bundle();
		b.putInt("accountId", accountId);
		aaf.setArguments(b);
		return aaf;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.settings_add_account, container,
				false);
		mAccountName = (EditText) view.findViewById(R.id.account_name);
		mSipUserId = (EditText) view.findViewById(R.id.sip_user_id);
		mSipAuthId = (EditText) view.findViewById(R.id.sip_auth_id);
		mPassword = (EditText) view.findViewById(R.id.password);
		mSipServer = (EditText) view.findViewById(R.id.sip_server);
		mVmailId = (EditText) view.findViewById(R.id.vmail_id);
		mDisplayName = (EditText) view.findViewById(R.id.displayname);
		mSwitch = (AppSwitch) view.findViewById(R.id.active_switch);
		mShowPassword = (AppSwitch) view.findViewById(R.id.show_password);
		// New accounts start active; in edit mode initAccountData overwrites this with the stored
		// state.
		mSwitch.setChecked(true);
		mAccountActiveLayout = (RelativeLayout) view.findViewById(R.id.account_activity_layout);
		// Tapping anywhere on the row flips the switch, not just on the switch itself.
		mAccountActiveLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mSwitch.setChecked(!mSwitch.isChecked());
			}
		});
		
		RelativeLayout PasswordLayout = (RelativeLayout )view.findViewById(R.id.password_layout);
		PasswordLayout .setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mShowPassword.setChecked(!mShowPassword.isChecked());
			}
		});
		
		mShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				// Switches between a visible-password and a masked-password input type on the same
				// field, then redraws it.
				if(arg1){
					mPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					mPassword.invalidate();
				}else {
					mPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
					mPassword.invalidate();
				}
				
			}
		});

		// Filled once per view, so edits survive the screen going to the background.
		initAccountData(getAccountId());

		return view;
	}

	private void initAccountData(int accountId) {

		// Add mode: the fields stay empty and the pre* snapshot stays null.
		if (accountId == -1) {
			return;
		}

		Account[] accounts = AccountManager.instance().getAccounts();
		Account account = accounts[accountId];

		preAccountName = account.getAccountName();
		preSipUserId = account.getSipUserID();
		preSipServer = account.getSipServer();
		preSipAuthId = account.getSipAuthID();
		prePassword = account.getSipAuthPassword();
		preActive = account.getActive();
		preDisplayName = account.getDisplayName();

		mAccountName.setText(account.getAccountName());
		mSipUserId.setText(account.getSipUserID());
		mSipAuthId.setText(account.getSipAuthID());
		mSipServer.setText(account.getSipServer());
		mPassword.setText(account.getSipAuthPassword());
		mSwitch.setChecked(account.getActive());
		mVmailId.setText(account.getVoiceMailUserID());
		mDisplayName.setText(account.getDisplayName());

	}

	@Override
	protected void doSaveAction() {

		if (mLock) {
			return;
		}

		mLock = true;

		// All text values are trimmed, so a field holding only spaces counts as empty below.
		final String accountName = mAccountName.getText().toString().trim();
		final String sipUserId = mSipUserId.getText().toString().trim();
		final String sipAuthId = mSipAuthId.getText().toString().trim();
		final String password = mPassword.getText().toString().trim();
		final String sipServer = mSipServer.getText().toString().trim();
		final String vmail = mVmailId.getText().toString().trim();
		final String displayName = mDisplayName.getText().toString().trim();
		final boolean checked = mSwitch.isChecked();

		final AccountManager am = AccountManager.instance();
		Account[] accounts = am.getAccounts();

		// In add mode the first unwritten slot is used. Example: slots 0 and 1 written, slot 2
		// not, so activeIndex becomes 2; if all are written it stays -1.
		int activeIndex = getAccountId();

		if (activeIndex == -1) {

			// found first unactive index
			for (int i = 0; i < accounts.length; ++i) {

				if (!accounts[i].getAccountWritten()) {
					activeIndex = i;
					break;
				}

			}

		}

		// Checks run in order: user id, then server, then a free slot. The first two clear mLock
		// so the user can fix the field and save again; having no free slot closes the screen
		// instead.
		if (TextUtils.isEmpty(sipUserId)) {

			Toast.makeText(getActivity(), R.string.add_account_null,
					0).show();
			mLock=false;

		} else if (TextUtils.isEmpty(sipServer)) {

			Toast.makeText(getActivity(), R.string.sip_server_null,
					0).show();
			mLock=false;

		} else if (activeIndex == -1) {

			Toast.makeText(getActivity(), R.string.no_more_account,
					0).show();
			getActivity().onBackPressed();
		} else {

			final Account newAccount = new Account(activeIndex, accountName);
			newAccount.setSipUserID(sipUserId);
			newAccount.setSipAuthID(sipAuthId);
			newAccount.setSipServer(sipServer);
			newAccount.setSipAuthPassword(password);
			newAccount.setActive(checked);
			newAccount.setVoiceMailUserID(vmail);
			newAccount.setDisplayName(displayName);

			// In add mode preAccountName is null, so this is false and updateAccount receives
			// true. In edit mode, changing only the voicemail id makes it true.
			final boolean onlyVmailChanged = isOnlyVmailChanged(accountName,
					sipUserId, sipAuthId, sipServer, password, displayName,
					checked);

			am.updateAccount(activeIndex, newAccount, !onlyVmailChanged,
					getActivity());
			// exiting account, mAccountChangedReceiver is register in
			// AccountFragment to deal with..

			if (getAccountId() == -1) {
				am.setRingtone(activeIndex,
						Settings.System.DEFAULT_RINGTONE_URI.toString());
			}

			sendBroadcast();
			hideInputMethod();
			getActivity().onBackPressed();
		}

	}

	private boolean isOnlyVmailChanged(String accountName, String sipUserId,
			String sipAuthId, String sipServer, String password,
			String displayName, boolean checked) {

		// The null check on preAccountName short-circuits in add mode, so the other pre* fields
		// are never read while null. The voicemail id is deliberately not compared.
		return (preAccountName != null && preAccountName.equals(accountName))
				&& preSipUserId.equals(sipUserId)
				&& preSipServer.equals(sipServer)
				&& preSipAuthId.equals(sipAuthId)
				&& prePassword.equals(password)
				&& preDisplayName.equals(displayName) && preActive == checked;
	}

	@Override
	protected String getTitleText() {
		return getAccountId() != -1 ? getResources()
				.getString(R.string.edit_account) : getResources().getString(
				R.string.add_account);
	}

}
