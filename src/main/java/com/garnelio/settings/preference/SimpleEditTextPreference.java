/*
 * An EditTextPreference with a themed row background and dialog text color, plus helpers that
 * stage a string and then write or read it under the preference key even when the preference is
 * not persistent. storeString keeps a value in memory only. persist() writes that value, turning
 * persistence on for a moment if needed, and getStoredString reads the stored value the same way.
 * Closing the dialog hides the soft keyboard after 300 ms.
 */
package com.garnelio.settings.preference;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.common.ColorDrawableUtils;
import com.garnelio.common.sdkversion.SDKVersionWrapper;
import com.garnelio.settings.uicontroller.ColorsController;

public class SimpleEditTextPreference extends EditTextPreference {
    /**
     * Read once in init; it stays 0 if the theme lookup throws.
     */
    private int mDialogEditTextColor;
    private String mStoreStr;
    private Handler mHandler;
    public SimpleEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mHandler = new Handler();
        init();
    }

    public SimpleEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHandler = new Handler();
        init();
    }
    public SimpleEditTextPreference(Context context) {
        super(context);
        mHandler = new Handler();
        init();
    }
    private void init() {
        try {
            // The color comes from the theme attribute dialog_edittext_color.
            mDialogEditTextColor = getContext().getResources().getColor(ColorDrawableUtils.getThemeAttrResourceId(getContext(),R.attr.dialog_edittext_color));
        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        // set the pressed color drawable to the view

        int themeColor = ColorsController.getDefaultColor(getContext());
        int bgResourceId = ColorDrawableUtils.getThemeAttrResourceId(getContext(),R.attr.list_item_bg);
        int defaultColor = getContext().getResources().getColor(bgResourceId);
        SDKVersionWrapper.instance().setBackgroundDrawable(view, ColorDrawableUtils.getPressedStateListColorDrawable(getContext(), themeColor, defaultColor));
        TextView listItemTv = (TextView) view.findViewById(android.R.id.title);

        if (listItemTv != null) {
            listItemTv.setSingleLine(false);
            // Lets a long title wrap and keeps it left-aligned.
            listItemTv.setGravity(Gravity.LEFT);
        }
    }

    public void setHint(String str) {
        // The EditText belongs to EditTextPreference, so a hint can be set before the dialog
        // opens.
        getEditText().setHint(str);
    }

    @Override
    public View onCreateView(ViewGroup parent) {
        return super.onCreateView(parent);
    }

    /**
     * Store String temporary
     */
    public void storeString(String str) {
        // Held only in memory until persist() is called.
        mStoreStr = str;
    }
    public void persist() {
        // Nothing is written when no string is staged or the preference has no key.
        if (mStoreStr != null && hasKey()) {
            if (isPersistent()) {
                persistString(mStoreStr);
            } else {
                setPersistent(true);
                persistString(mStoreStr);
                setPersistent(false);
            }
        }
    }

    /**
     * Returns the given default when there is no key or nothing is stored; the read works even
     * when persistence is off.
     */
    public String getStoredString(String defalut) {
        String result = defalut;
        if (hasKey()) {
            if (isPersistent()) {
                result = getPersistedString(defalut);
            } else {
                setPersistent(true);
                result = getPersistedString(defalut);
                setPersistent(false);
            }
        }
        return result;
    }

    @Override
    protected void onAddEditTextToDialogView(View dialogView, EditText editText) {
        super.onAddEditTextToDialogView(dialogView, editText);
        try {
            editText.setTextColor(mDialogEditTextColor);
            // Places the cursor after any existing text.
            editText.setSelection(editText.getText().length());
        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // The keyboard is hidden 300 ms after the dialog closes, whatever the result.
        this.mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                hideInputMethod();
            }
        }, 300);
    }

    protected void hideInputMethod() {
        try {
            Activity activity = ((Activity) getContext());
            InputMethodManager imm = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard only when a view has focus, since its window token is needed.
            if (imm != null && activity.getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }catch (Exception e) {}
    }

}
