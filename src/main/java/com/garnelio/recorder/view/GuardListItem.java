/*
 * A row is laid out as a vertical body of content and expand frames, plus an optional
 * SwipeMenuView placed past the right edge, and both slide by one shared offset. The list drives
 * it with setOffset while dragging and smoothOpen on release. The adapter swaps in the content
 * view, the expand view and the menu through putChild and setSwipeMenu. applyOffset keeps the
 * offset between 0 and the menu's measured width.
 */
package com.garnelio.recorder.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * One row of a GuradListView: the content view, the expand view under it (shown while the row is
 * expanded) and, off the right edge, the swipe menu. Swiping moves the row left by the offset and
 * brings the menu into sight.
 */
public class GuardListItem extends ViewGroup {
    private static final int ANIMATION_DURATION = 200;

    private final LinearLayout mBody;
    private final FrameLayout mContentLayout;
    private final FrameLayout mExpandLayout;
    private SwipeMenuView mMenuView;
    /**
     * Position the current menu was made for; it starts at -1 so the first setSwipeMenu always
     * resets the offset.
     */
    private int mMenuPosition = -1;
    /**
     * How far, in pixels, the row is slid left.
     */
    private int mOffset;
    private ValueAnimator mAnimator;

    public GuardListItem(Context context) {
        super(context);
        // Buttons in the expand view must not keep the list from reporting row clicks.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        mContentLayout = new FrameLayout(context);
        mExpandLayout = new FrameLayout(context);
        mExpandLayout.setVisibility(GONE);
        mBody = new LinearLayout(context);
        mBody.setOrientation(LinearLayout.VERTICAL);
        mBody.addView(mContentLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mBody.addView(mExpandLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(mBody);
    }

    public View getContentLayout() {
        return mContentLayout;
    }

    public View getExpandLayout() {
        return mExpandLayout;
    }

    View getContentView() {
        // Each frame holds at most one child, because putChild clears it first.
        return mContentLayout.getChildCount() > 0 ? mContentLayout.getChildAt(0) : null;
    }

    void setContentView(View view) {
        putChild(mContentLayout, view);
    }

    View getExpandView() {
        return mExpandLayout.getChildCount() > 0 ? mExpandLayout.getChildAt(0) : null;
    }

    void setExpandView(View view) {
        putChild(mExpandLayout, view);
    }

    void setExpanded(boolean expanded) {
        mExpandLayout.setVisibility(expanded ? VISIBLE : GONE);
    }

    /**
     * The menu this row holds, when it was made for the same position.
     */
    SwipeMenu getSwipeMenu(int position) {
        return mMenuView != null && mMenuPosition == position ? mMenuView.getMenu() : null;
    }

    void setSwipeMenu(SwipeMenu menu, int position) {
        // A recycled row shown for a new position starts closed.
        if (position != mMenuPosition) {
            setOffset(0);
            mMenuPosition = position;
        }
        // The same menu object keeps its view, so it is not rebuilt on each getView.
        if (mMenuView != null && mMenuView.getMenu() == menu) {
            return;
        }
        if (mMenuView != null) {
            removeView(mMenuView);
            mMenuView = null;
        }
        if (menu != null) {
            mMenuView = new SwipeMenuView(menu);
            addView(mMenuView);
        }
    }

    int getMenuWidth() {
        // Zero without a menu, which clamps the offset to 0, so such a row cannot be swiped open.
        return mMenuView == null ? 0 : mMenuView.getMeasuredWidth();
    }

    int getOffset() {
        return mOffset;
    }

    void setOffset(int offset) {
        // A drag overrides a running slide; otherwise the animator would keep writing over it.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        applyOffset(offset);
    }

    /**
     * Slides the row open (menu fully shown) or closed.
     */
    void smoothOpen(boolean open) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // Starts from wherever the row is now, so a half-dragged row slides on from that point.
        mAnimator = ValueAnimator.ofInt(mOffset, open ? getMenuWidth() : 0);
        mAnimator.setDuration(ANIMATION_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                applyOffset((Integer) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }

    private void applyOffset(int offset) {
        // Example with a 320 px menu: 400 becomes 320 and -30 becomes 0.
        mOffset = Math.max(0, Math.min(offset, getMenuWidth()));
        mBody.setTranslationX(-mOffset);
        if (mMenuView != null) {
            // The menu moves with the body so its left edge stays against the body's right edge.
            mMenuView.setTranslationX(-mOffset);
        }
    }

    private static void putChild(FrameLayout layout, View view) {
        if (view.getParent() == layout) {
            return;
        }
        // A view may have only one parent, so it is taken from its old one first.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        layout.removeAllViews();
        layout.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // An unconstrained height lets the body wrap its content plus the expand view when it is
        // visible.
        mBody.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = mBody.getMeasuredHeight();
        if (mMenuView != null) {
            // The menu gets its natural width, the sum of its items, at the row's height; that
            // width is left out of the row's own width.
            mMenuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        mBody.layout(0, 0, width, b - t);
        if (mMenuView != null) {
            // Laid out past the right edge; the offset translates it into sight.
            mMenuView.layout(width, 0, width + mMenuView.getMeasuredWidth(), b - t);
        }
        // Reapplied after layout, since the menu width, and so the clamp, may have changed.
        applyOffset(mOffset);
    }
}
