/*
 * Lets the user pick a colour in a dialog. The picker view reports every drag to this dialog's
 * onColorChanged, which updates the new swatch and the hex field. Typing a hex value sets the
 * picker in the same way. The outside listener hears of a colour only when the new swatch is
 * tapped, and either swatch closes the dialog.
 */
package com.garnelio.settings.ui.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.cynonex.wave.R;

/**
 * The picker, the colour in hex, and two swatches: the old colour (a tap leaves it unchanged) and
 * the new one (a tap takes it).
 */
public class ColorPickerDialog extends Dialog implements ColorPickerView.OnColorChangedListener, View.OnClickListener {

    private final ColorPickerView.OnColorChangedListener mListener;
    private final ColorPickerView mPickerView;
    private final ColorPickerPanelView mOldColor;
    private final ColorPickerPanelView mNewColor;
    private final EditText mHexVal;

    public ColorPickerDialog(Context context, int initialColor, ColorPickerView.OnColorChangedListener listener) {
        super(context);
        mListener = listener;
        setTitle(R.string.dialog_color_picker);
        setContentView(R.layout.dialog_color_picker);
        mPickerView = (ColorPickerView) findViewById(R.id.color_picker_view);
        mOldColor = (ColorPickerPanelView) findViewById(R.id.old_color_panel);
        mNewColor = (ColorPickerPanelView) findViewById(R.id.new_color_panel);
        mHexVal = (EditText) findViewById(R.id.hex_val);

        mPickerView.setColor(initialColor);
        mPickerView.setOnColorChangedListener(this);
        mOldColor.setColor(initialColor);
        mOldColor.setOnClickListener(this);
        mNewColor.setOnClickListener(this);
        // Fills the new swatch and the hex field with the starting colour, since setColor on the
        // picker does not notify.
        onColorChanged(initialColor);

        mHexVal.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A non-null event is a hardware key such as Enter, which also applies the text.
                if (actionId == EditorInfo.IME_ACTION_DONE || event != null) {
                    String hex = v.getText().toString().trim();
                    try {
                        int color = Color.parseColor(hex.startsWith("#") ? hex : "#" + hex);
                        mPickerView.setColor(color);
                        onColorChanged(color);
                    } catch (IllegalArgumentException e) {
                        // Unparsable text is replaced by the picker's current colour.
                        onColorChanged(mPickerView.getColor());
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onColorChanged(int color) {
        mNewColor.setColor(color);
        // Opaque colours show six digits, 0xFF336699 as #336699; others keep their alpha,
        // 0x80336699 as #80336699.
        String hex = Color.alpha(color) == 0xFF ? String.format("#%06X", color & 0xFFFFFF)
                : String.format("#%08X", color);
        mHexVal.setText(hex);
    }

    @Override
    public void onClick(View v) {
        if (v == mNewColor) {
            mListener.onColorChanged(mNewColor.getColor());
        }
        dismiss();
    }
}
