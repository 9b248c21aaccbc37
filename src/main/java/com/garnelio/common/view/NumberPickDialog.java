/*
 * An alert dialog that hosts a NumberPicker inflated from a layout and limited to the given
 * bounds, with OK and Cancel buttons. Both default listeners are empty, so those buttons only
 * dismiss the dialog. Callers can replace either button through the setters and read or set the
 * picked value. The constructors take the maximum before the minimum.
 */
package com.garnelio.common.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.cynonex.wave.R;

public class NumberPickDialog extends AlertDialog {
	private NumberPicker mNumberPicker;

	public NumberPickDialog(Context context, int maxv, int minv, String title) {
		// Theme 0 lets AlertDialog use the default alert dialog theme.
		this(context, 0, maxv, minv, title);
	}

	public NumberPickDialog(Context context, int theme, int maxv, int minv, String title) {
		super(context, theme);

		// Resource id 0 means no icon is shown.
		setIcon(0);
		setTitle(title);

		Context mContext = getContext();

		setButton(BUTTON_POSITIVE, context.getResources().getText(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		setButton(BUTTON_NEGATIVE, context.getResources().getText(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		// Inflate the layout
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated without a parent; setView attaches it to the dialog.
		View dialogView = inflater.inflate(R.layout.number_pick_dialog, null);

		setView(dialogView);

		mNumberPicker = (NumberPicker) dialogView.findViewById(R.id.numberpick);

		// The picker's range comes straight from the constructor arguments.
		mNumberPicker.setMinValue(minv);
		mNumberPicker.setMaxValue(maxv);

		/* Hide the soft keyboard and prevent it from showing up */
		mNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
	}

	public void setPositiveButton(String title, OnClickListener listener) {
		// Replaces the OK button set in the constructor.
		setButton(BUTTON_POSITIVE, title, listener);
	}

	/**
	 * Replaces the Cancel button set in the constructor.
	 */
	public void setNagativeButton(String title, OnClickListener listener) {
		setButton(BUTTON_NEGATIVE, title, listener);
	}

	public int getNumber() {
		// The picker is created in the constructor, so this is always available.
		return mNumberPicker.getValue();
	}

	public void setNumber(int num) {
		mNumberPicker.setValue(num);
	}

}
