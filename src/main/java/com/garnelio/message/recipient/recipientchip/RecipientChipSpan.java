package com.garnelio.message.recipient.recipientchip;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.style.ReplacementSpan;

import com.garnelio.message.recipient.RecipientEntry;

/**
 * A recipient drawn as a chip in place of its text: the name (or number) on the chip background;
 * a selected chip takes the pressed background and shows the delete icon at its right end.
 */
public class RecipientChipSpan extends ReplacementSpan implements DrawableRecipientChip {

    /**
     * The look shared by all chips of one field.
     */
    public static class Style {
        public Drawable background;
        public Drawable selectedBackground;
        public Drawable deleteIcon;
        public TextPaint textPaint;
        public int textColor;
        public int selectedTextColor;
        public int height;
        public int padding;
    }

    private final RecipientEntry mEntry;
    private final Style mStyle;
    private final Rect mBounds = new Rect();
    private CharSequence mOriginalText;
    private boolean mSelected;

    /**
     * shownText is the entry's name as it fits the field (ellipsized by the field).
     */
    public RecipientChipSpan(RecipientEntry entry, CharSequence shownText, Style style) {
        mEntry = entry;
        mOriginalText = shownText;
        mStyle = style;
    }

    @Override
    public boolean isGalContact() {
        return false;
    }

    @Override
    public CharSequence getDisplay() {
        return mEntry.getDisplayName();
    }

    @Override
    public CharSequence getValue() {
        return mEntry.getDestination();
    }

    @Override
    public long getContactId() {
        return mEntry.getContactId();
    }

    @Override
    public long getDataId() {
        return mEntry.getDataId();
    }

    @Override
    public RecipientEntry getEntry() {
        return mEntry;
    }

    @Override
    public CharSequence getOriginalText() {
        return mOriginalText;
    }

    @Override
    public void setOriginalText(String text) {
        mOriginalText = text;
    }

    @Override
    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    @Override
    public boolean isSelected() {
        return mSelected;
    }

    @Override
    public Rect getBounds() {
        return mBounds;
    }

    private int chipWidth() {
        int width = (int) Math.ceil(mStyle.textPaint.measureText(mOriginalText, 0, mOriginalText.length()))
                + 2 * mStyle.padding;
        return mSelected ? width + mStyle.height : width;
    }

    /**
     * Top of the chip relative to the baseline: the chip is centred on the line's text.
     */
    private int chipTop(Paint paint) {
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        return (fm.ascent + fm.descent - mStyle.height) / 2;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            Paint.FontMetricsInt textFm = paint.getFontMetricsInt();
            int top = chipTop(paint);
            fm.ascent = Math.min(textFm.ascent, top);
            fm.descent = Math.max(textFm.descent, top + mStyle.height);
            fm.top = fm.ascent;
            fm.bottom = fm.descent;
        }
        // A little room after the chip keeps it apart from the next one.
        return chipWidth() + mStyle.padding / 2;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
            int bottom, Paint paint) {
        int chipTop = y + chipTop(paint);
        mBounds.set((int) x, chipTop, (int) x + chipWidth(), chipTop + mStyle.height);
        draw(canvas);
    }

    @Override
    public void draw(Canvas canvas) {
        Drawable background = mSelected ? mStyle.selectedBackground : mStyle.background;
        background.setBounds(mBounds);
        background.draw(canvas);
        TextPaint paint = mStyle.textPaint;
        paint.setColor(mSelected ? mStyle.selectedTextColor : mStyle.textColor);
        float baseline = mBounds.exactCenterY() - (paint.descent() + paint.ascent()) / 2;
        canvas.drawText(mOriginalText, 0, mOriginalText.length(), mBounds.left + mStyle.padding, baseline, paint);
        if (mSelected) {
            mStyle.deleteIcon.setBounds(mBounds.right - mStyle.height, mBounds.top, mBounds.right, mBounds.bottom);
            mStyle.deleteIcon.draw(canvas);
        }
    }
}
