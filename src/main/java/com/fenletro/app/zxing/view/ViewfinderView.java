/*
 * Redraws itself every 20 ms over the frame square, recomputing the square from the view size on
 * each draw, so it follows size changes without a layout hook. mLaserTop is the only state kept
 * from one draw to the next.
 */
package com.fenletro.app.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.cynonex.wave.R;

/**
 * Drawn over the camera preview: a dimmed mask around a centred square where the code should be,
 * the square's corners, and a line sweeping down it.
 */
public class ViewfinderView extends View {
    private static final long ANIMATION_DELAY = 20L;
    private static final int LASER_STEP = 6;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mMaskColor;
    private final Rect mFrame = new Rect();
    /**
     * -1 lies above any frame top, so the first draw starts the line at the top.
     */
    private int mLaserTop = -1;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaskColor = context.getResources().getColor(R.color.viewfinder_mask);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Example for a 1080 × 1920 view: side 648, left 216, top 636.
        int side = Math.min(width, height) * 3 / 5;
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        mFrame.set(left, top, left + side, top + side);

        mPaint.setColor(mMaskColor);
        // Top and bottom bands span the full width and two side strips fill between them, leaving
        // only the square undimmed.
        canvas.drawRect(0, 0, width, mFrame.top, mPaint);
        canvas.drawRect(0, mFrame.top, mFrame.left, mFrame.bottom, mPaint);
        canvas.drawRect(mFrame.right, mFrame.top, width, mFrame.bottom, mPaint);
        canvas.drawRect(0, mFrame.bottom, width, height, mPaint);

        // For side 648 the corner arms are 64 long and 8 thick; thickness never drops below 4.
        int corner = side / 10;
        int thick = Math.max(4, side / 80);
        mPaint.setColor(Color.WHITE);
        canvas.drawRect(mFrame.left, mFrame.top, mFrame.left + corner, mFrame.top + thick, mPaint);
        canvas.drawRect(mFrame.left, mFrame.top, mFrame.left + thick, mFrame.top + corner, mPaint);
        canvas.drawRect(mFrame.right - corner, mFrame.top, mFrame.right, mFrame.top + thick, mPaint);
        canvas.drawRect(mFrame.right - thick, mFrame.top, mFrame.right, mFrame.top + corner, mPaint);
        canvas.drawRect(mFrame.left, mFrame.bottom - thick, mFrame.left + corner, mFrame.bottom, mPaint);
        canvas.drawRect(mFrame.left, mFrame.bottom - corner, mFrame.left + thick, mFrame.bottom, mPaint);
        canvas.drawRect(mFrame.right - corner, mFrame.bottom - thick, mFrame.right, mFrame.bottom, mPaint);
        canvas.drawRect(mFrame.right - thick, mFrame.bottom - corner, mFrame.right, mFrame.bottom, mPaint);

        // Wraps to the top once the line no longer fits above the bottom edge.
        if (mLaserTop < mFrame.top || mLaserTop > mFrame.bottom - thick) {
            mLaserTop = mFrame.top;
        }
        mPaint.setColor(Color.GREEN);
        // Line height is thick / 2 + 1, 5 px when thick is 8, inset by thick at both sides.
        canvas.drawRect(mFrame.left + thick, mLaserTop, mFrame.right - thick, mLaserTop + thick / 2 + 1,
                mPaint);
        // At 6 px per 20 ms draw, a 648 px square takes about 108 draws, roughly 2.2 seconds.
        mLaserTop += LASER_STEP;

        // Only the square is invalidated, since nothing outside it moves.
        postInvalidateDelayed(ANIMATION_DELAY, mFrame.left, mFrame.top, mFrame.right, mFrame.bottom);
    }
}
