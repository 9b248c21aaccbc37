/*
 * Edits one account's dialing prefix. The field is filled from AccountManager's "dialing_prefix"
 * value when the view is created, and the title bar's confirm option saves it through CallSettings
 * and closes the screen.
 */
package com.garnelio.settings.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cynonex.wave.R;
import com.garnelio.account.AccountManager;
import com.garnelio.settings.CallSettings;

public class DialingPrefixFragment extends MyFragment {
	EditText mEditText;

	/**
	 * Packs the account id into the arguments under "accountId".
	 */
	public static DialingPrefixFragment newInstantce(int accountId) {

		DialingPrefixFragment dpf = new DialingPrefixFragment();

		Bundle args = new Bundle();
		args.putInt("accountId", accountId);
		dpf.setArguments(args);

		return dpf;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.settings_dialing_prefix, null,
				false);

		mEditText = (EditText) view.findViewById(R.id.dialing_prefix);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		AccountManager am = AccountManager.instance();
		String dialingPrefix = am.getValue("dialing_prefix", getAccountId());
		mEditText.setText(dialingPrefix);

		setRightOption(R.drawable.tab_ok, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doSaveAction();
			}
		});
	}

	@Override
	protected void doSaveAction() {
		// The trimmed text is saved even when empty, so clearing the field stores an empty prefix.
		// The keyboard is hidden before back is pressed.
		String dialingPrefix = mEditText.getText().toString().trim();
		CallSettings.instance()
				.setDialplanPrefix(getAccountId(), dialingPrefix);
		hideInputMethod();
		getActivity().onBackPressed();
	}

	@Override
	protected String getTitleText() {
		return getResources().getString(R.string.dialing_prefix);
	}
}
