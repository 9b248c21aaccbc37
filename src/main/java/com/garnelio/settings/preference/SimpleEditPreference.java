/*
 * A dialog preference that shows a number field with a contact-pick button, keeps the last
 * accepted text in mStoreStr and uses it as the summary. The row bind and the dialog bind both
 * prefer mStoreStr and otherwise read the stored string, turning persistence on for a moment when
 * it is off so that the value can still be read. The button's listener can be supplied before or
 * after the dialog view exists. Binding the dialog asks for the soft keyboard after 500 ms, and
 * closing it hides the keyboard after 300 ms. A positive close trims the text into mStoreStr and
 * stores it only when the preference is persistent; persist() writes mStoreStr on demand.
 */
package com.garnelio.settings.preference;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.common.ColorDrawableUtils;
import com.garnelio.common.ColorHelper;
import com.garnelio.common.sdkversion.SDKVersionWrapper;
import com.garnelio.settings.uicontroller.ColorsController;

public class SimpleEditPreference  extends DialogPreference {
    private EditText mEditText;
    private ImageButton mImageButton;
    /**
     * Kept so that each later dialog bind can attach it to the new button.
     */
    private View.OnClickListener mListener;
    /**
     * Last accepted or loaded text; null until a bind reads storage or a positive close sets it.
     */
    String mStoreStr;
    private Handler mHandler;
    public SimpleEditPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mHandler = new Handler();
        init();
    }

    public SimpleEditPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHandler = new Handler();
        init();
    }

    private void init() {
        // onBindDialogView looks up R.id.number and R.id.contacts_pick in this layout.
        setDialogLayoutResource(R.layout.call_forward_dialog);
    }

    @Override
    protected void onBindView(View view) {
        // bind summary view
        if (mStoreStr != null) {
            setSummary(mStoreStr);
        }else if (hasKey()){

            if (isPersistent()) {
                mStoreStr = getPersistedString("");
                setSummary(mStoreStr);
            } else {
                // Persistence is turned on only for the read and then restored, so the
                // preference's setting is left as it was.
                setPersistent(true);
                mStoreStr = getPersistedString("");
                setSummary(mStoreStr);
                setPersistent(false);
            }
        }

        // The summary is set before super.onBindView, so the row shows the current value.
        super.onBindView(view);

        int themeColor = ColorsController.getDefaultColor(getContext());
        int bgResourceId = ColorDrawableUtils.getThemeAttrResourceId(getContext(),R.attr.list_item_bg);
        int defaultColor = getContext().getResources().getColor(bgResourceId);

        SDKVersionWrapper.instance().setBackgroundDrawable(view, ColorDrawableUtils.getPressedStateListColorDrawable(getContext(), themeColor, defaultColor));
        TextView listItemTv = (TextView) view.findViewById(android.R.id.title);
        if (listItemTv != null) {
            // Lets a long title wrap.
            listItemTv.setSingleLine(false);
        }


    }

    @Override
    protected void onBindDialogView(View view) {
        // bind dialog view
        super.onBindDialogView(view);
        mEditText = (EditText)view.findViewById(R.id.number);
        mImageButton = (ImageButton)view.findViewById(R.id.contacts_pick);
        mImageButton.setImageDrawable(ColorHelper.getIconDrawable(getContext(), R.drawable.tab_contact));
        // set callback of images button
        if (mListener != null) {
            mImageButton.setOnClickListener(mListener);
        }

        // Text held in memory wins over storage; the cursor is placed at the end of the text.
        if (mStoreStr != null) {
            mEditText.setText(mStoreStr);
            mEditText.setSelection(mEditText.getText().length());
            setSummary(mStoreStr);
        }else if (hasKey()){

            if (isPersistent()) {
                mEditText.setText(getPersistedString(""));
                setSummary(getPersistedString(""));
            } else {
                setPersistent(true);
                mEditText.setText(getPersistedString(""));
                setSummary(getPersistedString(""));
                setPersistent(false);
            }

        }

        // The keyboard is requested on the handler 500 ms after the bind.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                showSoft(mEditText);
            }
        }, 500);

    }


    /**
     * Set the callback of ImageButton
     */
    public void setImageButtonClick(View.OnClickListener l) {
        // Attaches the listener now if the dialog has been bound; either way it is kept for later
        // binds.
        if (mImageButton != null) {
            mListener = l;
            mImageButton.setOnClickListener(l);
        }else {
            mListener = l;
        }
    }


    /**
     * Usable only after a dialog bind, because mEditText is assigned there.
     */
    public void setEditText(String str) {
        mEditText.setText(str);
        mEditText.setSelection(mEditText.getText().length());
    }

    /**
     * Writes only when mStoreStr is set and a key exists; when persistence is off it is switched
     * on just for the write.
     */
    public void persist() {
        if (mStoreStr != null && hasKey()) {
            if (isPersistent()) {
                persistString(mStoreStr);
            } else {
                setPersistent(true);
                persistString(mStoreStr);
                Log.d("sss", getPersistedString(null)+"");
                setPersistent(false);
            }
        }

    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // The text is trimmed, so "  123 " becomes "123".
            mStoreStr = mEditText.getText().toString().trim();
            // persist the entered text
            if (hasKey()) {
                // When the preference is not persistent, only mStoreStr and the summary change;
                // persist() can write the value later.
                if (isPersistent()) {
                    persistString(mEditText.getText().toString().trim());
                }
            }
            setSummary(mStoreStr);
        }
        // Runs for both results, hiding the keyboard 300 ms after the dialog closes.
        this.mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                hideInputMethod();
            }
        }, 300);


    }
    private void showSoft(EditText editText) {
        InputMethodManager imm =
            (InputMethodManager) getContext().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            // Any exception from the input manager is ignored.
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }catch (Exception e) {}

    }

    protected void hideInputMethod() {
        try {
            Activity activity = ((Activity) getContext());
            InputMethodManager imm = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard only while some view in the activity has focus, since its window
            // token is needed.
            if (imm != null && activity.getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }catch (Exception e) {}
    }

}
