/*
 * A preference group that makes its RadioPreference children behave as one radio group and shows
 * an empty view for itself. As each child is added, onPrepareAddPreference gives it a listener
 * that, when that child becomes checked, unchecks every other RadioPreference in the group and
 * then calls the group's OnRadioChangeListener.
 */
package com.garnelio.settings.preference;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class RadioGroupPreference extends PreferenceGroup {

	private OnRadioChangeListener mOnRadioChangeListener;
	
	public RadioGroupPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RadioGroupPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		View view = new View(getContext());
		return view;
	}

	@Override
	protected boolean onPrepareAddPreference(Preference preference) {
		// Replaces any listener the child already had, so radios added here report only to this
		// group.
		if (preference instanceof RadioPreference) {
			((RadioPreference) preference).mOnChangedListener = new RadioPreference.OnCheckedChangedListener() {

				@Override
				public void onCheckedChange(RadioPreference preference, boolean newState) {
					// Only a child becoming checked gets here; RadioPreference.setChecked never
					// calls this listener, so unchecking the siblings does not start it again.
					if (newState) {
						
						// Uncheck every other radio in the group
						int count = getPreferenceCount();
						for(int i = 0; i < count; i++) {
							Preference pre = getPreference(i);
							if(pre instanceof RadioPreference && pre != preference) {
								((RadioPreference)pre).setChecked(false);
							}
						}
						
						if(mOnRadioChangeListener != null) {
							mOnRadioChangeListener.onRadioChange();
						}
					}
				}
			};
		}
		return super.onPrepareAddPreference(preference);
	}
	
	public void setOnRadioChangeListener(OnRadioChangeListener listener) {
		mOnRadioChangeListener = listener;
	}
	
	public interface OnRadioChangeListener {
		public void onRadioChange();
	}
}
