/*
 * Draws a two-state switch and turns touches into state changes. The checked state lives in
 * CompoundButton; mThumbPosition is what onDraw shows, and setChecked snaps it to an end. While a
 * drag is under way, only the position follows the finger, and setChecked on release commits the
 * nearer end. Touches are handled here only when the view is enabled and clickable; otherwise
 * CompoundButton handles them.
 */
package com.garnelio.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.CompoundButton;

import com.cynonex.wave.R;

/**
 * On/off switch: a thumb drawable over a track drawable, both from the appSwitch styleable. A click
 * toggles it; the thumb can also be dragged, and lands on the side it is let go nearer to.
 */
public class AppSwitch extends CompoundButton {

    private Drawable mThumb;
    private Drawable mTrack;
    private final int mTouchSlop;

    /** 0 thumb at the left (off), 1 at the right (on). */
    private float mThumbPosition;
    private float mDownX;
    private boolean mDragging;

    public AppSwitch(Context context) {
        this(context, null);
    }

    public AppSwitch(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.appSwitch);
    }

    public AppSwitch(Context context, AttributeSet attrs, int defStyle) {
        // SwitchStyle is the default style used when neither the layout nor the theme attribute
        // sets a value.
        super(context, attrs, defStyle, R.style.SwitchStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.appSwitch, defStyle, R.style.SwitchStyle);
        mThumb = a.getDrawable(R.styleable.appSwitch_thumb);
        mTrack = a.getDrawable(R.styleable.appSwitch_track);
        a.recycle();
        // Clickable unless the layout or the style says otherwise, as a framework switch.
        a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.clickable}, defStyle, R.style.SwitchStyle);
        setClickable(a.getBoolean(0, true));
        a.recycle();
        // Both drawables must be set by the style or layout: a missing one is null here.
        // setCallback lets them ask this view to redraw, which verifyDrawable accepts.
        mThumb.setCallback(this);
        mTrack.setCallback(this);
        // Gives the drawables the current state now that they exist, since the earlier call from
        // the superclass constructor skipped them.
        refreshDrawableState();
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mThumbPosition = isChecked() ? 1f : 0f;
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // Clicks toggle through here too, so any change snaps the thumb to its end.
        mThumbPosition = checked ? 1f : 0f;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A missing intrinsic width (negative) counts as 0. The width fits two thumbs side by
        // side; e.g. track 40 and thumb 24 give 48.
        int thumbWidth = Math.max(0, mThumb.getIntrinsicWidth());
        int width = Math.max(mTrack.getIntrinsicWidth(), thumbWidth * 2);
        int height = Math.max(mTrack.getIntrinsicHeight(), mThumb.getIntrinsicHeight());
        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    private int getThumbWidth() {
        int trackWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int thumbWidth = mThumb.getIntrinsicWidth();
        // With no intrinsic width, the thumb is half the track; a wider one is cut to the track.
        return thumbWidth > 0 ? Math.min(thumbWidth, trackWidth) : trackWidth / 2;
    }

    private int getThumbRange() {
        // How far the thumb's left edge can travel; mThumbPosition scales it, e.g. 0.5 of a 30 px
        // range draws it 15 px in, after the + 0.5f rounding.
        return getWidth() - getPaddingLeft() - getPaddingRight() - getThumbWidth();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        mTrack.setBounds(left, top, getWidth() - getPaddingRight(), bottom);
        mTrack.draw(canvas);
        int thumbLeft = left + (int) (mThumbPosition * getThumbRange() + 0.5f);
        mThumb.setBounds(thumbLeft, top, thumbLeft + getThumbWidth(), bottom);
        mThumb.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || !isClickable()) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Falls through to super at the end, so the press and a plain click still work.
                mDownX = ev.getX();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                // Past the touch slop, a move becomes a drag and the parent, e.g. a scrolling
                // list, stops taking the touch.
                if (!mDragging && Math.abs(dx) > mTouchSlop) {
                    mDragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // The drag restarts from here, so the thumb does not jump by the slop
                    // distance.
                    mDownX = ev.getX();
                    dx = 0;
                    // The press ends here, so lifting the finger does not also count as a click.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mDragging) {
                    // The offset is measured from the current end: unchecked, with a 40 px range
                    // and dx 30, the position is 0.75.
                    float start = isChecked() ? 1f : 0f;
                    // At least 1, so a view too narrow for any travel does not divide by zero.
                    float range = Math.max(1, getThumbRange());
                    mThumbPosition = Math.max(0f, Math.min(1f, start + dx / range));
                    invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    // On release the nearer half wins, so 0.75 means checked; a cancel keeps the
                    // old state, and setChecked snaps the thumb either way.
                    boolean checked = ev.getActionMasked() == MotionEvent.ACTION_UP ? mThumbPosition > 0.5f : isChecked();
                    setChecked(checked);
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // CompoundButton's constructor already gets here, before the drawables are read.
        if (mThumb != null) {
            int[] state = getDrawableState();
            mThumb.setState(state);
            mTrack.setState(state);
            invalidate();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without this, invalidations from the thumb or track would not redraw this view.
        return super.verifyDrawable(who) || who == mThumb || who == mTrack;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (mThumb != null) {
            mThumb.jumpToCurrentState();
            mTrack.jumpToCurrentState();
        }
    }
}
