/*
 * Lays out two children and slides the second across the first. onLayout places the slider at
 * mSlideOffset of mSlideRange; moveSliderTo shifts it there directly and reports each step to the
 * listener. settleTo makes the final jump and animates the picture, and it reports opened or
 * closed only on a change. The intercept and touch handlers share the down point and dragging
 * flag. Once a drag starts, it moves the slider with the finger, and a fling or the nearer half
 * picks the end on release. While drawing, the first pane is clipped to the slider's shown edge,
 * and both are tinted by how open the pane is.
 */
package com.garnelio.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Two panes: the first child stays in place, the second lies over it and slides to the right to
 * reveal it (open) or back to cover it (closed), by a horizontal drag or by openPane/closePane.
 * The first child's width is how far the second slides, less a strip that stays on screen.
 */
public class SimpleSlidingPaneLayout extends ViewGroup {

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelOpened(View panel);

        void onPanelClosed(View panel);
    }

    /**
     * Slider width left on screen when open, in dp; e.g. density 2 gives 64 px.
     */
    private static final int OVERHANG_DP = 32;
    /**
     * Fling threshold in dp per second; with density 2 a release must pass 800 px/s to count.
     */
    private static final int MIN_FLING_DP = 400;
    private static final int SETTLE_DURATION = 250;

    private final int mOverhang;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;

    private int mSliderFadeColor;
    private int mCoveredFadeColor;
    private PanelSlideListener mPanelSlideListener;
    /**
     * When false, touch dragging and openPane are off; closePane still works.
     */
    private boolean mSlideable = true;
    /** The state last announced to the listener. */
    private boolean mOpen;

    /** 0 closed (the second pane covers the first), 1 open. */
    private float mSlideOffset;
    /**
     * Set in onLayout; 0 before layout or with no children, and touch is ignored while it is 0.
     */
    private int mSlideRange;

    private float mDownX;
    private float mDownY;
    /**
     * The slider's left at the start of a drag, the base for later moves.
     */
    private int mDownLeft;
    private boolean mDragging;
    private VelocityTracker mVelocityTracker;

    public SimpleSlidingPaneLayout(Context context) {
        this(context, null);
    }

    public SimpleSlidingPaneLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleSlidingPaneLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = context.getResources().getDisplayMetrics().density;
        mOverhang = (int) (OVERHANG_DP * density + 0.5f);
        mMinFlingVelocity = (int) (MIN_FLING_DP * density);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSliderFadeColor(int color) {
        mSliderFadeColor = color;
        invalidate();
    }

    public void setCoveredFadeColor(int color) {
        mCoveredFadeColor = color;
        invalidate();
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        mPanelSlideListener = listener;
    }

    public void setSlideable(boolean slideable) {
        mSlideable = slideable;
    }

    public boolean openPane() {
        if (!mSlideable) {
            return false;
        }
        settleTo(1f);
        return true;
    }

    public boolean closePane() {
        settleTo(0f);
        return true;
    }

    public boolean isOpen() {
        // The exact compare holds because settleTo passes exactly 1f and the drag clamps to
        // exactly 1f.
        return mSlideOffset == 1f;
    }

    private View getSlider() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Every child gets the full height inside the padding.
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(),
                MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            // The first child keeps its own layout width; the slider always matches the parent, so
            // closed it covers the first completely.
            int childWidthSpec = getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight(),
                    i == 0 ? lp.width : LayoutParams.MATCH_PARENT);
            child.measure(childWidthSpec, childHeightSpec);
        }
        // Takes the sizes the specs give, whatever their mode.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l - getPaddingLeft() - getPaddingRight();
        int top = getPaddingTop();
        View fixed = getChildCount() > 0 ? getChildAt(0) : null;
        // Example: inner width 400, overhang 64, first child 300 gives min(300, 336) = 300; a
        // first child of 380 is capped to 336.
        mSlideRange = fixed == null ? 0 : Math.min(fixed.getMeasuredWidth(), width - mOverhang);
        if (fixed != null) {
            fixed.layout(getPaddingLeft(), top, getPaddingLeft() + fixed.getMeasuredWidth(),
                    top + fixed.getMeasuredHeight());
        }
        View slider = getSlider();
        if (slider != null) {
            // A new layout keeps the current offset.
            int left = getPaddingLeft() + (int) (mSlideOffset * mSlideRange);
            slider.layout(left, top, left + slider.getMeasuredWidth(), top + slider.getMeasuredHeight());
        }
    }

    /**
     * Puts the slider at its final place at once, so isOpen and the listener are right without a
     * frame; the picture catches up through a translation that animates back to zero.
     */
    private void settleTo(float offset) {
        View slider = getSlider();
        if (slider == null) {
            return;
        }
        // Where the slider appears now, including any unfinished settle, read before it moves.
        float shownLeft = slider.getLeft() + slider.getTranslationX();
        if (offset != mSlideOffset) {
            moveSliderTo(offset);
        }
        slider.animate().cancel();
        // Example: shown at 100, moved to 300, the translation starts at -200 and animates to 0,
        // so it glides instead of jumping.
        float gap = shownLeft - slider.getLeft();
        // A slider not yet laid out has no picture to carry over, so it is placed without
        // animation.
        if (gap != 0 && slider.isLaidOut()) {
            slider.setTranslationX(gap);
            slider.animate().translationX(0).setDuration(SETTLE_DURATION).start();
        } else {
            slider.setTranslationX(0);
        }
        if (mOpen != (offset == 1f)) {
            mOpen = offset == 1f;
            if (mPanelSlideListener != null) {
                if (mOpen) {
                    mPanelSlideListener.onPanelOpened(slider);
                } else {
                    mPanelSlideListener.onPanelClosed(slider);
                }
            }
        }
    }

    private void moveSliderTo(float offset) {
        View slider = getSlider();
        mSlideOffset = offset;
        int left = getPaddingLeft() + (int) (offset * mSlideRange);
        // Moves the slider without a layout pass; a later onLayout puts it at the same place from
        // mSlideOffset.
        slider.offsetLeftAndRight(left - slider.getLeft());
        invalidate();
        if (mPanelSlideListener != null) {
            mPanelSlideListener.onPanelSlide(slider, offset);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View slider = getSlider();
        // No slider, no range or slideable off: children get every touch.
        if (!mSlideable || slider == null || mSlideRange <= 0) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                // A tap on the strip of the open slider closes it, so the strip takes the touch.
                return isOpen() && mDownX >= slider.getLeft();
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                float dy = ev.getY() - mDownY;
                // Horizontal past the slop, started on the slider, and in a direction it can move.
                // Closed with dx negative, it is not taken, so children keep the touch.
                if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)
                        && mDownX >= slider.getLeft() && (dx > 0 ? mSlideOffset < 1f : mSlideOffset > 0f)) {
                    // Returning true sends the rest of the gesture to onTouchEvent.
                    startDrag(ev);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private void startDrag(MotionEvent ev) {
        mDragging = true;
        // The drag starts from the current point, so the slider does not jump by the slop.
        mDownX = ev.getX();
        mDownLeft = getSlider().getLeft();
        getSlider().animate().cancel();
        // The drag uses the real left, so any running settle translation is dropped.
        getSlider().setTranslationX(0);
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View slider = getSlider();
        if (!mSlideable || slider == null || mSlideRange <= 0) {
            return false;
        }
        // Created on first use, and released by endTouch on UP or CANCEL.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                // A touch that starts left of the slider, on the uncovered pane, is not taken and
                // gets no more events here.
                return mDownX >= slider.getLeft();
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                if (!mDragging && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                    startDrag(ev);
                }
                if (mDragging) {
                    // Example: range 300, drag started at the closed position, moved 150 px: left
                    // 150, offset 0.5.
                    int left = mDownLeft + (int) (ev.getX() - mDownX) - getPaddingLeft();
                    float offset = Math.max(0f, Math.min(1f, left / (float) mSlideRange));
                    moveSliderTo(offset);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocity = mVelocityTracker.getXVelocity();
                    // A fling decides by its direction; otherwise the nearer half wins.
                    boolean open = Math.abs(velocity) > mMinFlingVelocity ? velocity > 0 : mSlideOffset > 0.5f;
                    settleTo(open ? 1f : 0f);
                } else if (isOpen()) {
                    // A tap on the open slider's strip closes it.
                    closePane();
                }
                endTouch();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    // A cancel has no fling, so only the nearer half decides.
                    settleTo(mSlideOffset > 0.5f ? 1f : 0f);
                }
                endTouch();
                return true;
            default:
                return true;
        }
    }

    private void endTouch() {
        mDragging = false;
        mVelocityTracker.recycle();
        mVelocityTracker = null;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        View slider = getSlider();
        if (slider == null || child == slider) {
            boolean result = super.drawChild(canvas, child, drawingTime);
            if (slider != null) {
                // The slider's tint grows with the offset: none closed, full open.
                fade(canvas, slider, mSliderFadeColor, mSlideOffset);
            }
            return result;
        }
        // The first pane is drawn only left of the slider's shown edge, including its settle
        // translation.
        int sliderLeft = (int) (slider.getLeft() + slider.getTranslationX());
        canvas.save();
        canvas.clipRect(0, 0, sliderLeft, getHeight());
        boolean result = super.drawChild(canvas, child, drawingTime);
        // The covered pane's tint is full when closed and gone when open.
        fade(canvas, child, mCoveredFadeColor, 1f - mSlideOffset);
        canvas.restore();
        return result;
    }

    private void fade(Canvas canvas, View child, int color, float amount) {
        // Example: a color with alpha 200 at amount 0.5 draws at alpha 100; 0 draws nothing.
        int alpha = (int) (Color.alpha(color) * amount);
        if (alpha == 0) {
            return;
        }
        int left = (int) (child.getLeft() + child.getTranslationX());
        canvas.save();
        canvas.clipRect(left, child.getTop(), left + child.getWidth(), child.getBottom());
        // Keeps the color's RGB and replaces only its alpha.
        canvas.drawColor((alpha << 24) | (color & 0xFFFFFF));
        canvas.restore();
    }
}
