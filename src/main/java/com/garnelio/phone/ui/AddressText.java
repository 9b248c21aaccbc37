package com.garnelio.phone.ui;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Dial field that carries a display name and picture URI alongside the typed text. Editing the
 * text does not clear the name.
 */
public class AddressText extends EditText implements AddressAware {

    private Uri mPictureUri;
    private String mDisplayedName;

    /**
     * to set the photo for this number
     * @param uri the photo uri,null if no photo
     */
    public void setPictureUri(Uri uri) {
        mPictureUri = uri;
    }

    public Uri getPictureUri() {
        return mPictureUri;
    }

    public AddressText(Context c, AttributeSet attrs) {
        super(c, attrs);
        // Any editor action hides the soft keyboard. Returning false lets the default action
        // handling still run.
        setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView view, int action, KeyEvent keyEvent) {
                hideSoft();
                return false;
            }
        });
    }

    /**
     * A simple way to close the keyboard.
     */
    private void hideSoft() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Failures while hiding the keyboard are ignored.
        try {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    /**
     * Clear the name
     */
    public void clearDisplayedName() {
        mDisplayedName = null;
    }

    /**
     * @return name displayed for this number
     */
    public String getDisplayedName() {
        return mDisplayedName;
    }

    /**
     * Set the address and name for this view
     * @param address the string address
     * @param name the contact name
     */
    public void setContactAddress(String address, String name) {
        setText(address);
        mDisplayedName = name;
    }

    /**
     * Set the name for this address
     * @param name the contact name
     */
    public void setDisplayedName(String name) {
        mDisplayedName = name;
    }

    @Override
    protected void onTextChanged (CharSequence text, int start, int lengthBefore, int lengthAfter){

        // Runs on every change, so clearing the field returns to 20dip and any text switches to
        // 27dip.
        if (TextUtils.isEmpty(text)){
            setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
        } else{
            setTextSize(TypedValue.COMPLEX_UNIT_DIP,27);
        }
        super.onTextChanged(text,start,lengthBefore,lengthAfter);
    }


	@Override
	public void setAddressWidget(AddressText address) {
//		nothing to do		
	}

    public void setDialerFragment(DialerFragment dialerFragment) {
    }

}
