package com.garnelio.message.recipient;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

/**
 * A MultiAutoCompleteTextView that tells its OnEmptyListener whenever its text turns empty or
 * holds something.
 */
public class MyAutoCompleteTextView extends MultiAutoCompleteTextView {
    private OnEmptyListener mOnEmptyListener;

    public MyAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnEmptyListener(OnEmptyListener listener) {
        mOnEmptyListener = listener;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (mOnEmptyListener != null) {
            if (text.length() == 0) {
                mOnEmptyListener.onEmpty();
            } else {
                mOnEmptyListener.onNotEmpty(text.toString());
            }
        }
    }

    public interface OnEmptyListener {
        /**
         * filter is the whole text of the field.
         */
        void onNotEmpty(String filter);

        void onEmpty();
    }
}
