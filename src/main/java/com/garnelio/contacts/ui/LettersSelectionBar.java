/*
 * Draws 27 labels in equal vertical cells and maps touches to a cell index. onDraw and
 * onTouchEvent both divide the padded height by LETTERS.length, so the drawn cell and the reported
 * index agree. mCurrent, set through setCurrentSectionHeader, picks the highlighted label.
 * mTouched stops repeat callbacks while the finger stays in one cell and is cleared on up or
 * cancel.
 */
package com.garnelio.contacts.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.cynonex.wave.R;

/**
 * The "#", A-Z bar beside the contacts list. Touching or sliding over it reports the letter under
 * the finger; the letter of the current section is drawn on the theme's highlight.
 */
public class LettersSelectionBar extends View {

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterEnd();

        void onTouchingLetterChanged(int choose, float densityDpi, float scaledDensity);
    }

    /**
     * Index 0 is "#" and 1 to 26 are A to Z; listeners receive this index as choose.
     */
    private static final String[] LETTERS = {"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
            "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    /** Sorted by id, as obtainStyledAttributes wants. */
    private static final int[] THEME_ATTRS = {R.attr.list_item_secondly_text_color,
            R.attr.contactslist_right_letterselectbg, R.attr.contactslist_right_letterselecttextcolor};

    private OnTouchingLetterChangedListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mTextColor;
    private final Drawable mSelectBg;
    private final int mSelectTextColor;
    /**
     * Becomes -1 when a header matches no label, and then nothing is highlighted.
     */
    private int mCurrent = 0;
    private int mTouched = -1;

    public LettersSelectionBar(Context context) {
        this(context, null);
    }

    public LettersSelectionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(THEME_ATTRS);
        // Falls back to gray text and white highlight text when the theme lacks a color; the
        // highlight drawable may be null.
        mTextColor = a.getColor(0, Color.GRAY);
        mSelectBg = a.getDrawable(1);
        mSelectTextColor = a.getColor(2, Color.WHITE);
        a.recycle();
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * choose must be 0 to 26; any other value throws ArrayIndexOutOfBoundsException.
     */
    public static String getLetterBychoose(int choose) {
        return LETTERS[choose];
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        mListener = listener;
    }

    /**
     * The match is exact and case-sensitive, so "c" gives -1.
     */
    public void setCurrentSectionHeader(String header) {
        int index = -1;
        for (int i = 0; i < LETTERS.length; i++) {
            if (LETTERS[i].equals(header)) {
                index = i;
                break;
            }
        }
        setCurrentSectionHeader(index);
    }

    public void setCurrentSectionHeader(int choose) {
        // Redraws only when the index actually changes.
        if (mCurrent != choose) {
            mCurrent = choose;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // For example, a height of 540 with no padding gives 20 px cells, and the text size is the
        // smaller of 14 and 0.7 of the width.
        float cell = (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) LETTERS.length;
        float centerX = getPaddingLeft() + width / 2f;
        mPaint.setTextSize(Math.min(cell * 0.7f, width * 0.7f));
        for (int i = 0; i < LETTERS.length; i++) {
            float centerY = getPaddingTop() + cell * (i + 0.5f);
            // Without the drawable, the current letter is still drawn in the highlight text color.
            if (i == mCurrent && mSelectBg != null) {
                // A square the size of the smaller of cell height and width, centred on the
                // letter.
                int half = (int) (Math.min(cell, width) / 2);
                mSelectBg.setBounds((int) centerX - half, (int) centerY - half, (int) centerX + half,
                        (int) centerY + half);
                mSelectBg.draw(canvas);
            }
            mPaint.setColor(i == mCurrent ? mSelectTextColor : mTextColor);
            // ascent is negative, so subtracting half of ascent plus descent centres the glyph
            // vertically on centerY.
            canvas.drawText(LETTERS[i], centerX, centerY - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                float cell = (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) LETTERS.length;
                // For example, with 20 px cells a y of 105 gives 5, "E". Touches above or below
                // the bar clamp to "#" or "Z".
                int choose = (int) ((event.getY() - getPaddingTop()) / cell);
                choose = Math.max(0, Math.min(LETTERS.length - 1, choose));
                // Reports only when the finger enters a new cell, passing the display's densityDpi
                // and scaledDensity.
                if (choose != mTouched) {
                    mTouched = choose;
                    if (mListener != null) {
                        DisplayMetrics dm = getResources().getDisplayMetrics();
                        mListener.onTouchingLetterChanged(choose, dm.densityDpi, dm.scaledDensity);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing mTouched makes the next down report its cell even if it is the same
                // one.
                mTouched = -1;
                if (mListener != null) {
                    mListener.onTouchingLetterEnd();
                }
                return true;
            default:
                // Every event is consumed, so the bar keeps receiving the rest of the gesture.
                return true;
        }
    }
}
