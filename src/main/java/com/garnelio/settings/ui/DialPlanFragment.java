/*
 * Edits the dial rule of one account in a single text field, reusing the dialing-prefix layout
 * with its own hint and plain-text input. The field is filled from CallSettings when the view is
 * created, and the title bar's confirm option saves it back and closes the screen.
 */
package com.garnelio.settings.ui;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cynonex.wave.R;
import com.garnelio.settings.CallSettings;

public class DialPlanFragment extends MyFragment {
	private EditText mEditText;
	
	/**
	 * The account id goes into the arguments under "accountId".
	 */
	public static DialPlanFragment newInstantce(int accountId) {
		DialPlanFragment dpf = new DialPlanFragment();
		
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
		mEditText.setHint(R.string.dialplan);

		mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		String dialplan = CallSettings.instance().getDialRule(getAccountId());
		mEditText.setText(dialplan);

		setRightOption(R.drawable.tab_ok, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doSaveAction();
			}
		});
	}

	@Override
	protected void doSaveAction() {
		String dialRule = mEditText.getText().toString().trim();

		// A blank or whitespace-only rule is not saved and the screen stays open. A non-empty rule
		// is stored, the keyboard is hidden, and then back is pressed.
		if (!dialRule.equals("")) {
			CallSettings.instance().setDialRule(getAccountId(), dialRule);

			hideInputMethod();
			getActivity().onBackPressed();
		}

	}

	@Override
	protected String getTitleText() {
		return getResources().getString(R.string.dialplan);
	}
}
