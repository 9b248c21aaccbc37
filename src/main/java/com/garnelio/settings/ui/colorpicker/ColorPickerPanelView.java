/*
 * Draws a swatch of one colour for the picker dialog and the colour preference. Grey fills the
 * whole view, then the colour fills it inset by the border.
 */
package com.garnelio.settings.ui.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A swatch: the colour inside a thin grey frame.
 */
public class ColorPickerPanelView extends View {

    private final Paint mPaint = new Paint();
    private final float mBorder;
    private int mColor = Color.BLACK;

    public ColorPickerPanelView(Context context) {
        this(context, null);
    }

    public ColorPickerPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // One dp in pixels, the frame's width.
        mBorder = context.getResources().getDisplayMetrics().density;
    }

    public void setColor(int color) {
        mColor = color;
        invalidate();
    }

    public int getColor() {
        return mColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setColor(Color.GRAY);
        canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
        mPaint.setColor(mColor);
        // A translucent colour blends with the grey beneath it.
        canvas.drawRect(mBorder, mBorder, getWidth() - mBorder, getHeight() - mBorder, mPaint);
    }
}
