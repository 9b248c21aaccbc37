/*
 * A preference row with an app radio button whose state can be set before or after the row is
 * bound. Once bound the state lives in the button; before that it lives in tempCheck, and
 * onBindView loads the persisted value and then lets tempCheck override it. A click always checks
 * the button, persists it and notifies both the change listener and mOnChangedListener, which
 * RadioGroupPreference sets to uncheck the siblings.
 */
package com.garnelio.settings.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.common.ColorDrawableUtils;
import com.garnelio.common.sdkversion.SDKVersionWrapper;
import com.garnelio.common.view.AppRadioButton;
import com.garnelio.settings.uicontroller.ColorsController;

public class RadioPreference extends Preference{

	private AppRadioButton mAppRadioButton;
	public OnCheckedChangedListener mOnChangedListener;
	public View mView;
	/**
	 * Pending state as "true" or "false", null until set; on bind it takes precedence over the
	 * persisted value.
	 */
	private String tempCheck = null;

	public RadioPreference(Context context) {
		super(context);
		init();
	}

	public RadioPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RadioPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	@Override
	public View onCreateView(ViewGroup parent) {
		return super.onCreateView(parent);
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
		
		mAppRadioButton = (AppRadioButton) view.findViewById(R.id.app_radio_button);
		if (hasKey() && isPersistent()) {
			final boolean valueToSet = getPersistedBoolean(false);
			mAppRadioButton.setChecked(valueToSet);
		}
		if(tempCheck != null) {
			boolean checked = Boolean.parseBoolean(tempCheck);
			mAppRadioButton.setChecked(checked);
		}
	}

	private void init() {
		setWidgetLayoutResource(R.layout.radio_layout);
	}

	@Override
	protected void onClick() {
		super.onClick();
		
		// A click never unchecks; a radio is cleared only through setChecked, for example by its
		// group.
		mAppRadioButton.setChecked(true);
		tempCheck = "true";
		if (isPersistent()) {
			persistBoolean(mAppRadioButton.isChecked());
		}
		
		callChangeListener(mAppRadioButton.isChecked());
		if(mOnChangedListener != null) {
			mOnChangedListener.onCheckedChange(RadioPreference.this, mAppRadioButton.isChecked());
		}
	}

	/**
	 * Unlike onClick, never calls mOnChangedListener, which lets the group uncheck siblings
	 * without a loop. When unbound the value is still persisted and recorded, but
	 * callChangeListener is skipped.
	 */
	public void setChecked(boolean isChecked) {
		if (mAppRadioButton != null) {
			tempCheck = isChecked + "";
			mAppRadioButton.setChecked(isChecked);
			if (isPersistent()) {
				persistBoolean(mAppRadioButton.isChecked());
			}
			callChangeListener(mAppRadioButton.isChecked());
		}else {
			tempCheck = isChecked + "";
			if (isPersistent()) {
				persistBoolean(isChecked);
			}
		}
	}
	
	/**
	 * Unbound, it uses the persisted value only when nothing is pending; otherwise
	 * Boolean.parseBoolean reads tempCheck, and a null tempCheck gives false, e.g. with no key and
	 * no setChecked call the result is false.
	 */
	public boolean isChecked() {
		if(mAppRadioButton == null){
			if (tempCheck == null && hasKey() && isPersistent()) {
				return getPersistedBoolean(false);
			} else {
				return Boolean.parseBoolean(tempCheck);
			}
		} else {
			return mAppRadioButton.isChecked();
		}
		
	}

	public interface OnCheckedChangedListener {
		public void onCheckedChange(RadioPreference preference, boolean newState);
	}

}
