/*
 * Holds the colour as HSV floats plus a separate alpha. setColor splits a colour into them,
 * touches change saturation and value in the square or hue in the bar, and getColor rebuilds the
 * ARGB int. onSizeChanged lays out the square and the bar and builds the hue gradient. onDraw
 * paints them with markers at the current values, and each touch step redraws and reports the new
 * colour to the listener.
 */
package com.garnelio.settings.ui.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Picks a colour by hue, saturation and value: a square for saturation (left to right) and value
 * (top to bottom) beside a bar of hues. The colour's alpha is kept as it was set.
 */
public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private static final int SQUARE_DP = 220;
    private static final int HUE_BAR_DP = 30;
    private static final int SPACING_DP = 10;

    private final float mDensity;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mSquare = new RectF();
    private final RectF mHueBar = new RectF();
    private Shader mHueShader;
    private OnColorChangedListener mListener;

    /**
     * Hue in degrees from 0 to 360, saturation and value from 0 to 1; starts as white.
     */
    private final float[] mHsv = {0f, 0f, 1f};
    private int mAlpha = 0xFF;
    /** Which part the finger went down on: 1 the square, 2 the hue bar. */
    private int mTracking;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mListener = listener;
    }

    public void setColor(int color) {
        mAlpha = Color.alpha(color);
        Color.colorToHSV(color, mHsv);
        invalidate();
    }

    public int getColor() {
        return Color.HSVToColor(mAlpha, mHsv);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example at density 2: bar plus spacing is 80 px and the square 440 px, so 520 px is
        // asked for; a narrower width shrinks the square to what is left.
        int bar = (int) ((HUE_BAR_DP + SPACING_DP) * mDensity);
        int square = (int) (SQUARE_DP * mDensity);
        int width = resolveSize(square + bar + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        square = Math.min(square, width - bar - getPaddingLeft() - getPaddingRight());
        int height = resolveSize(square + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float bar = HUE_BAR_DP * mDensity;
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float bottom = h - getPaddingBottom();
        float right = w - getPaddingRight();
        mHueBar.set(right - bar, top, right, bottom);
        // The square keeps the full height and takes the width left of the bar and spacing, so it
        // is square only when the measured size allows.
        mSquare.set(left, top, right - bar - SPACING_DP * mDensity, bottom);
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            // Seven stops from hue 360 at the top down to 0 at the bottom, every 60 degrees; both
            // ends are red.
            hues[i] = Color.HSVToColor(new float[] {360f - i * 60f, 1f, 1f});
        }
        mHueShader = new LinearGradient(0, mHueBar.top, 0, mHueBar.bottom, hues, null, Shader.TileMode.CLAMP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int pureHue = Color.HSVToColor(new float[] {mHsv[0], 1f, 1f});
        mPaint.setStyle(Paint.Style.FILL);
        // White to the pure hue across gives saturation; the second pass, clear to black downward,
        // darkens it for value.
        mPaint.setShader(new LinearGradient(mSquare.left, 0, mSquare.right, 0, Color.WHITE, pureHue,
                Shader.TileMode.CLAMP));
        canvas.drawRect(mSquare, mPaint);
        mPaint.setShader(new LinearGradient(0, mSquare.top, 0, mSquare.bottom, Color.TRANSPARENT, Color.BLACK,
                Shader.TileMode.CLAMP));
        canvas.drawRect(mSquare, mPaint);
        mPaint.setShader(mHueShader);
        canvas.drawRect(mHueBar, mPaint);
        // Cleared so the markers below use plain colours, not a gradient.
        mPaint.setShader(null);

        float x = mSquare.left + mHsv[1] * mSquare.width();
        float y = mSquare.top + (1f - mHsv[2]) * mSquare.height();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2 * mDensity);
        // Black on light colours and white on dark ones so the marker stays visible.
        mPaint.setColor(mHsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(x, y, 6 * mDensity, mPaint);
        // Matches the bar: hue 360 at the top, 0 at the bottom.
        float hueY = mHueBar.top + (1f - mHsv[0] / 360f) * mHueBar.height();
        mPaint.setColor(Color.BLACK);
        canvas.drawRect(mHueBar.left - mDensity, hueY - 2 * mDensity, mHueBar.right + mDensity, hueY + 2 * mDensity,
                mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTracking = mSquare.contains(x, y) ? 1 : mHueBar.contains(x, y) ? 2 : 0;
                if (mTracking == 0) {
                    // A down event outside both parts is not taken, so the event can go elsewhere.
                    return false;
                }
                // Stops a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                break;
            default:
                // Cancel and other actions end tracking without changing the colour.
                mTracking = 0;
                return true;
        }
        if (mTracking == 1) {
            mHsv[1] = clamp((x - mSquare.left) / mSquare.width());
            mHsv[2] = 1f - clamp((y - mSquare.top) / mSquare.height());
        } else if (mTracking == 2) {
            // Hue is 360 at the top; a touch at or above the top gives 360, held to 359.99 so it
            // stays below 360.
            mHsv[0] = Math.min(359.99f, 360f * (1f - clamp((y - mHueBar.top) / mHueBar.height())));
        }
        invalidate();
        if (mListener != null) {
            mListener.onColorChanged(getColor());
        }
        return true;
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
