/*
 * Edits or removes one stored GDS account, chosen by its position in GDSManger's account list and
 * passed in as the "position" argument. initRes fills the name, number and password fields from
 * the entry at that position. A slot with an empty name is treated as new, so the delete button is
 * hidden and mNumberBundle stays null. doSaveAction checks the fields, rejects a number already
 * used by another account, saves the entry back at the same position and goes back. The delete
 * dialog removes the entry and also goes back.
 */
package com.garnelio.settings.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.common.Toast;
import com.garnelio.gds.GDSEntity;
import com.garnelio.gds.GDSManger;

import java.util.List;
import java.util.regex.Pattern;

public class GDSDetailFragment extends MyFragment {
	private View mView;
	private TextView mDeleteBtn;
	private EditText mName, mNumber, mPassword;
	/**
	 * Index into GDSManger's account list; it stays 0 when there are no arguments or no "position"
	 * key.
	 */
	private int mPostion = 0;
	private AlertDialog mRemoveDialog;
	/**
	 * Accepts one or more letters, digits or the characters - _ . ! ~ * ' ( ) + $ and nothing
	 * else; an empty string does not match.
	 */
	private static final Pattern PATTERN_USER_NUMBER = Pattern.compile("^[A-Za-z0-9-_.!~*'()+$]+$");
	/**
	 * User ID the entry had when opened, so that saving it with the same number is not flagged as
	 * a duplicate.
	 */
	private String mNumberBundle;
	
	public static boolean matchGDSNumber(String name) {
		return PATTERN_USER_NUMBER.matcher(name).matches();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mPostion = getArguments().getInt("position", 0);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.gds_detail, null);
		initRes();
		return mView;
	}

	private void initRes() {
		mDeleteBtn = (TextView) mView.findViewById(R.id.gds_detail_delete);
		mName = (EditText) mView.findViewById(R.id.gds_detail_name);
		mNumber = (EditText) mView.findViewById(R.id.gds_detail_number);
		mPassword = (EditText) mView.findViewById(R.id.gds_detail_password);
		GDSEntity entity = GDSManger.instance().getAcount(mPostion);
		boolean isDeleteShow = !TextUtils.isEmpty(entity.getGDSName());
		mDeleteBtn.setVisibility(isDeleteShow ? View.VISIBLE:View.GONE);
		if (isDeleteShow) {
			mNumberBundle = entity.getGDSUserID();
			mName.setText(entity.getGDSName());
			mNumber.setText(entity.getGDSUserID());
			mPassword.setText(entity.getGDSPassword());
		}
		mDeleteBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showRemoveDialog();
			}
		});
	}

	private void showRemoveDialog() {
		mRemoveDialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.remove_gds_account)
				.setMessage(R.string.remove_gds_account_message)
				.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
						   GDSManger.instance().removeAccount(getActivity(), mPostion);
						   if (getActivity() != null) {
							getActivity().onBackPressed();
						   }
					}
				}).setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
					}
				}).create();
		mRemoveDialog.show();
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.gds_settings);
	}
	

	@Override
	protected void doSaveAction() {
		super.doSaveAction();
		String accountName = mName.getText().toString().trim();
		String number = mNumber.getText().toString().trim();
		// Unlike name and number, the password is not trimmed, so a password of only spaces passes
		// the empty check below.
		String password = mPassword.getText().toString();
		if (TextUtils.isEmpty(accountName)) {
			showToast(getString(R.string.gds_name_empty));
		} else if (TextUtils.isEmpty(number)) {
			showToast(getString(R.string.gds_number_empty));
		} else if (TextUtils.isEmpty(password)) {
			showToast(getString(R.string.gds_password_empty));
		} else if (!matchGDSNumber(number)) {
			showToast(getString(R.string.gds_name_error));
		} else {
			List<GDSEntity> lists = GDSManger.instance().getAccounts();
			boolean isExistGDS = false;
			if (lists != null && lists.size() != 0) {
				for (GDSEntity account : lists) {
					// Scans every account, including the one being edited; that one is excused
					// below only when its number is unchanged.
					if (number.equals(account.getGDSUserID())) {
						isExistGDS = true;
					}
				}
			}
			// For example, editing an account whose number is 100 and saving 100 again clears the
			// flag. Changing it to 200 while another account already has 200 keeps the flag set.
			if (!TextUtils.isEmpty(mNumberBundle) && mNumberBundle.equals(number)) {
				isExistGDS = false;
			}
			if (isExistGDS) {
				showToast(getString(R.string.gds_exist));
			} else {
				GDSEntity entity = new GDSEntity();
				entity.setGDSName(accountName);
				entity.setGDSUserID(number);
				entity.setGDSPassword(password);
				// Overwrites the slot at mPostion rather than appending a new entry.
				GDSManger.instance().saveAccount(mPostion, entity);
				getActivity().onBackPressed();
			}
		}
	}
	
	private void showToast(String str) {
		Toast.makeText(getActivity(), str, 0).show();
	}

}
