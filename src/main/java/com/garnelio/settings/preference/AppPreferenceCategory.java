/*
 * A category header whose title is a TextView inflated from an app layout and tinted with the
 * app's current default color. onCreateView keeps the inflated view, onBindView sets its height
 * from a dimension resource and colors it, and onSettingsColorChanged recolors the same view when
 * the settings color changes.
 */
package com.garnelio.settings.preference;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.settings.uicontroller.ColorsController;
import com.garnelio.settings.uicontroller.ISettingsUiObserver;

public class AppPreferenceCategory extends PreferenceCategory implements ISettingsUiObserver {

	private TextView mView;

	public AppPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AppPreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AppPreferenceCategory(Context context) {
		super(context);
	}

	@Override
	public View onCreateView(ViewGroup parent) {
		// Gets the inflater by casting the context, so this preference must be created with an
		// Activity context, and the layout's root must be a TextView.
		mView = (TextView) ((Activity) getContext()).getLayoutInflater().inflate(R.layout.preference_category_holo, null);
		return mView;
	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);
		TextView textView = (TextView) view;
		int height = getContext().getResources().getDimensionPixelSize(R.dimen.preference_category_height);
		textView.setHeight(height);
		initTextColor();
	}

	private void initTextColor() {
		// mView is null until onCreateView has run, so a color change before then has no effect.
		if (mView != null) {
			int defaultColor = ColorsController.getDefaultColor(getContext());
			mView.setTextColor(defaultColor);
		}

	}

	@Override
	public void onSettingsColorChanged(int changeType) {
		// Only TYPE_DEFAULT_COLOR (0) triggers a recolor. Other types are ignored.
		if (changeType == 0) {
			initTextColor();
		}
	}

}
