/*
 * Base fragment for settings screens that have a SimpleOptionView title bar with the id
 * settings_option. The option setters record a value only while the bar exists and push it to the
 * bar at once. When a view is created, initTopLayout reapplies the recorded title, back option and
 * left and right buttons. onViewCreated then installs a tick button on the right that hides the
 * keyboard and calls doSaveAction, which subclasses override.
 */
package com.garnelio.settings.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.cynonex.wave.R;
import com.garnelio.common.Utils;
import com.garnelio.common.view.SimpleOptionView;

public abstract class MyFragment extends Fragment {

	private SimpleOptionView mSimpleOptionView;
	private String mTitleText;
	private boolean isSetBackOption = true;

	private int mLeftOptionRes, mRightOptionRes;
	private View.OnClickListener mLeftOnClickListener, mRightOnClickListener;

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initTopLayout(view);
		// initTopLayout must run first, because setRightOption does nothing while the bar is null;
		// double taps are filtered out before saving.
		setRightOption(R.drawable.tab_ok, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!Utils.isFastDoubleClick()) {
					hideSoft();
					doSaveAction();
				}
			}
		});
	}
	
	/**
	 * 隐藏软键盘
	 */
	protected void hideSoft() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		try {
			// getCurrentFocus can be null when nothing has focus, and the resulting exception is
			// caught and ignored.
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {
		}
	}

	protected void doSaveAction() {

	}

	/**
	 * Calls made before the bar exists are dropped, so initTopLayout does not replay them.
	 */
	public void setBackOption(boolean backOption) {
		if (mSimpleOptionView != null) {
			isSetBackOption = backOption;
			mSimpleOptionView.setBackOption(backOption);
		}
	}

	public void setRightOption(int resId, String description, View.OnClickListener listener) {
		if (mSimpleOptionView != null) {
			mRightOptionRes = resId;
			mRightOnClickListener = listener;
			mSimpleOptionView.setRightOption(resId, description, listener);
		}
	}

	public void setRightOption(int resId, View.OnClickListener listener) {
		setRightOption(resId, null, listener);
	}

	public void removeRightOption(){
        if(mSimpleOptionView != null){
            mSimpleOptionView.setRightOptionVisible(false);
        }
    }

	public void setLeftOption(int resId, View.OnClickListener listener) {
		if (mSimpleOptionView != null) {
			mLeftOptionRes = resId;
			mLeftOnClickListener = listener;
			mSimpleOptionView.setLeftOption(resId, listener);
		}
	}

	protected void setTitleText(String text) {
		if (mSimpleOptionView != null) {
			mTitleText = text;
			// A null or empty title falls back to the subclass's getTitleText.
			if (mTitleText == null || TextUtils.isEmpty(text)) {
				mSimpleOptionView.setTitle(getTitleText());
			} else {
				mSimpleOptionView.setTitle(text);
			}
		}
	}

	protected abstract String getTitleText();

	private void initTopLayout(View view) {
		mSimpleOptionView = (SimpleOptionView) view.findViewById(R.id.settings_option);
		if (mSimpleOptionView != null) {
			setTitleText(mTitleText);
			setBackOption(isSetBackOption);
			// Left and right buttons are reapplied only if a listener was recorded earlier.
			if (mLeftOnClickListener != null) {
				setLeftOption(mLeftOptionRes, mLeftOnClickListener);
			}
			if (mRightOnClickListener != null) {
				setRightOption(mRightOptionRes, mRightOnClickListener);
			}
		}
	}

	protected int getAccountId() {
		Bundle bundle = getArguments();
		// Returns -1 when there are no arguments or no accountId entry.
		return bundle != null ? bundle.getInt("accountId", -1) : -1;
	}

	protected void hideInputMethod() {
		try {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null && getActivity().getCurrentFocus() != null) {
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception e) {

		}
	}

	protected void sendBroadcast() {
		Intent intent = new Intent("com.garnelio.acccount_changed");
		// Receivers get the id from getAccountId, which is -1 when none was passed.
		intent.putExtra("account_id", getAccountId());
		getActivity().sendBroadcast(intent);
	}

	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden) {
			hideInputMethod();
		}
	}

}
