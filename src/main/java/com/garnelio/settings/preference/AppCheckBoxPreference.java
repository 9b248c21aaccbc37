/*
 * A preference row with a custom check box in its widget area, whose state lives in the check box
 * and is written to shared preferences when the preference is persistent. onBindView finds the
 * check box in the bound row, loads the stored value, then reapplies any state set earlier through
 * the setters. Clicks and setChecked both persist the new value and call the standard change
 * listener and the optional OnCheckedChangedListener. onClick and isChecked use the check box
 * directly, so they rely on onBindView having run first.
 */
package com.garnelio.settings.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.common.ColorDrawableUtils;
import com.garnelio.common.Log;
import com.garnelio.common.sdkversion.SDKVersionWrapper;
import com.garnelio.common.view.AppCheckBox;
import com.garnelio.settings.uicontroller.ColorsController;

public class AppCheckBoxPreference extends Preference {

	private AppCheckBox mAppCheckBox;
	/**
	 * Last state set through setChecked or setCheckedWithoutCallback, held as "true" or "false",
	 * and null until one of them runs; it lets a state set before the row is bound be applied once
	 * the view appears.
	 */
	private String tempCheck;
	public View mView;
	public OnCheckedChangedListener mOnChangedListener;

	public AppCheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public AppCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AppCheckBoxPreference(Context context) {
		super(context);
		init();
	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);
		int defaultColor = ColorsController.getDefaultColor(getContext());
		int normalColor = getContext().getResources().getColor(ColorDrawableUtils.getThemeAttrResourceId(getContext(), R.attr.list_item_bg));
		SDKVersionWrapper.instance().setBackgroundDrawable(view, ColorDrawableUtils.getPressedStateListColorDrawable(getContext(), defaultColor, normalColor));
		
		TextView titleView = (TextView) view.findViewById(android.R.id.title);
		if (titleView != null) {
			titleView.setSingleLine(false);
			titleView.setGravity(Gravity.LEFT);
		}

		mView = view;

		mAppCheckBox = (AppCheckBox) view.findViewById(R.id.app_checkbox);
		if (hasKey() && isPersistent()) {
			final boolean valueToSet = getPersistedBoolean(false);
			mAppCheckBox.setChecked(valueToSet);
		}
		// The pending value is applied after the persisted one, so it wins; because it goes
		// through setChecked, each rebind persists it again and calls the change listeners again.
		if (tempCheck != null) {
			boolean checked = Boolean.parseBoolean(tempCheck);
			setChecked(checked);
		}
	}

	private void init() {
		setWidgetLayoutResource(R.layout.checkbox_layout);
	}
	
	@Override
	protected void onClick() {
		super.onClick();

		// Toggles rather than sets, so each click flips the box; tempCheck is refreshed only if a
		// setter already filled it, so an unset value stays null.
		mAppCheckBox.setChecked(!mAppCheckBox.isChecked());
		if (tempCheck != null) {
			tempCheck = mAppCheckBox.isChecked() + "";
		}
		if (isPersistent()) {
			persistBoolean(mAppCheckBox.isChecked());
		}

		// The result of callChangeListener is ignored here, so the box stays toggled even if a
		// listener returns false.
		callChangeListener(mAppCheckBox.isChecked());
		if (mOnChangedListener != null) {
			mOnChangedListener.onCheckedChange(AppCheckBoxPreference.this, mAppCheckBox.isChecked());
		}
	}

	public void setChecked(boolean isChecked) {

		if (mAppCheckBox != null) {
			mAppCheckBox.setChecked(isChecked);
			if (isPersistent()) {
				persistBoolean(mAppCheckBox.isChecked());
			}
			callChangeListener(mAppCheckBox.isChecked());

			// Only a change to checked reaches mOnChangedListener; unchecking calls just the
			// standard listener. Before binding, only tempCheck is recorded, with nothing
			// persisted or notified.
			if (isChecked && mOnChangedListener != null) {
				mOnChangedListener.onCheckedChange(AppCheckBoxPreference.this, mAppCheckBox.isChecked());
			}
		}
		tempCheck = isChecked + "";
	}

	/**
	 * Same as setChecked except that mOnChangedListener is never called, even when checking.
	 */
	public void setCheckedWithoutCallback(boolean isChecked) {
		Log.i("setCheckedWithoutCallback " + isChecked);
		if (mAppCheckBox != null) {
			mAppCheckBox.setChecked(isChecked);
			if (isPersistent()) {
				persistBoolean(mAppCheckBox.isChecked());
			}
			callChangeListener(mAppCheckBox.isChecked());
		}
		tempCheck = isChecked + "";
	}

	/**
	 * Reads only the bound check box; tempCheck and the persisted value are not consulted.
	 */
	public boolean isChecked() {
		return mAppCheckBox.isChecked();
	}

	public interface OnCheckedChangedListener {
		public void onCheckedChange(AppCheckBoxPreference preference, boolean newState);
	}

	public void setOnCheckedChangedListener(OnCheckedChangedListener listener) {
		mOnChangedListener = listener;
	}

}
