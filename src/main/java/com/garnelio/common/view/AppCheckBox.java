/*
 * A check box whose button image is a state-list drawable built from selected and normal drawable
 * resources. The view registers with SettingUiObserverController when attached to a window and
 * unregisters on detach. While registered, a default-color settings change makes it rebuild the
 * drawable.
 */
package com.garnelio.common.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.cynonex.wave.R;
import com.garnelio.common.ColorHelper;
import com.garnelio.settings.uicontroller.ISettingsUiObserver;
import com.garnelio.settings.uicontroller.SettingUiObserverController;

public class AppCheckBox extends CheckBox implements ISettingsUiObserver {

	public AppCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public AppCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AppCheckBox(Context context) {
		super(context);
		init();
	}

	/**
	 * Called from every constructor and again on a color change; each call builds a new drawable
	 * and replaces the current button image.
	 */
	private void init() {
		Drawable drawable = ColorHelper
				.getDefaultStateListDrawableByRes(getContext(), R.drawable.check_box_selected, R.drawable.check_box_normal,
						true);
		this.setButtonDrawable(drawable);
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		// Mirrors the checked state into the selected state, so anything keyed on the selected
		// state follows the check mark.
		setSelected(checked);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		SettingUiObserverController.detachObserver(this);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		SettingUiObserverController.attachObserver(this);
	}

	@Override
	public void onSettingsColorChanged(int changeType) {
		// Only TYPE_DEFAULT_COLOR (0) rebuilds the drawable; other values keep the current one.
		if (changeType == 0) {
			init();
		}
	}

}
