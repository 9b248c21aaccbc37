/*
 * A switch preference that uses the app's own switch widget and styles the row background and
 * title like the other app preferences. onBindView loads the persisted value into the switch and
 * installs a listener that sends user toggles through the change listener, setting the switch back
 * if the value is rejected. Clickability is kept in a field and reapplied on every bind;
 * setEnabled also forwards to the switch from the latest bind.
 */
package com.garnelio.settings.preference;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.common.ColorDrawableUtils;
import com.garnelio.common.sdkversion.SDKVersionWrapper;
import com.garnelio.common.view.AppSwitch;
import com.garnelio.settings.uicontroller.ColorsController;

public class AppSwitchPreference extends SwitchPreference {

	private AppSwitch mSwitch;
	private boolean mSwitchClickable = true;

	public AppSwitchPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWidgetLayoutResource(R.layout.app_switch);
	}
	
	public AppSwitchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWidgetLayoutResource(R.layout.app_switch);
	}

	public AppSwitchPreference(Context context) {
		super(context);
		setWidgetLayoutResource(R.layout.app_switch);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		int defaultColor = ColorsController.getDefaultColor(getContext());
		int normalColor = getContext().getResources().getColor(ColorDrawableUtils.getThemeAttrResourceId(getContext(), R.attr.list_item_bg));
		SDKVersionWrapper.instance().setBackgroundDrawable(view, ColorDrawableUtils.getPressedStateListColorDrawable(getContext(), defaultColor, normalColor));

		TextView titleView = (TextView) view.findViewById(android.R.id.title);
		if (titleView != null) {
			titleView.setSingleLine(false);
			titleView.setGravity(Gravity.LEFT);
		}

		mSwitch = (AppSwitch) view.findViewById(R.id.switchWidget);
		if (mSwitch != null) {
			mSwitch.setClickable(mSwitchClickable);

			// The listener is removed before loading the persisted value, so filling in state on
			// bind is not taken for a user toggle and offered to callChangeListener.
			mSwitch.setOnCheckedChangeListener(null);
			mSwitch.setChecked(getPersistedBoolean(false));

			mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// A false result from the change listener puts the switch back to its previous
					// state; otherwise SwitchPreference.setChecked records the accepted value.
					if (!callChangeListener(isChecked)) {
						buttonView.setChecked(!isChecked);
					} else {
						setChecked(isChecked);
					}
				}
			});
		}
	}

	/**
	 * Stored so that each later bind applies it to the newly found switch.
	 */
	public void setSwitchClickable(boolean b) {
		mSwitchClickable = b;
		if (mSwitch != null) {
			mSwitch.setClickable(b);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (mSwitch != null) {
			mSwitch.setEnabled(enabled);
		}
	}

}
