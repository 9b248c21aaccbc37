package com.garnelio.settings.ui.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A colour setting: the row shows a swatch of the colour, a click opens the picker dialog. The
 * chosen colour is stored as an int under the key before the change listener hears of it. Until a
 * colour is stored the default value shows; it is not stored by itself, so a theme's default can
 * change.
 */
public class ColorPickerPreference extends Preference implements ColorPickerView.OnColorChangedListener {

    private static final int SWATCH_DP = 31;

    private int mValue = Color.BLACK;
    private ColorPickerDialog mDialog;

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private int getValue() {
        return getPersistedInt(mValue);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, Color.BLACK);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (!restorePersistedValue) {
            mValue = (Integer) defaultValue;
        }
    }

    @Override
    public void setDefaultValue(Object defaultValue) {
        super.setDefaultValue(defaultValue);
        mValue = (Integer) defaultValue;
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ViewGroup widgetFrame = (ViewGroup) view.findViewById(android.R.id.widget_frame);
        widgetFrame.removeAllViews();
        widgetFrame.setVisibility(View.VISIBLE);
        ColorPickerPanelView swatch = new ColorPickerPanelView(getContext());
        swatch.setColor(getValue());
        int size = (int) (SWATCH_DP * getContext().getResources().getDisplayMetrics().density);
        widgetFrame.addView(swatch, size, size);
    }

    @Override
    protected void onClick() {
        mDialog = new ColorPickerDialog(getContext(), getValue(), this);
        mDialog.show();
    }

    @Override
    public void onColorChanged(int color) {
        mValue = color;
        persistInt(color);
        notifyChanged();
        callChangeListener(color);
    }

    public void hideDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = null;
    }
}
