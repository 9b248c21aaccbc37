package com.garnelio.recorder.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * List of GuardListItem rows (adapter: a GuardAdapter). A row swiped left shows its swipe menu; a
 * touch anywhere else while a menu is open only closes it. A click on a row expands or collapses
 * it when the adapter allows, before the item click listener hears of it.
 */
public class GuradListView extends ListView {
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private GuardListItem mTouchItem;
    private int mStartOffset;
    private boolean mSwiping;
    private boolean mScrolling;
    private boolean mBlocked;

    public GuradListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        GuardAdapter adapter = (GuardAdapter) getAdapter();
        if (adapter.isExpandable(position)) {
            adapter.toggleExpand(position);
        }
        return super.performItemClick(view, position, id);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            mSwiping = false;
            mScrolling = false;
            mBlocked = false;
            View child = getChildAt(pointToPosition((int) mDownX, (int) mDownY) - getFirstVisiblePosition());
            GuardListItem item = child instanceof GuardListItem ? (GuardListItem) child : null;
            GuardListItem open = findOpenItem();
            if (open != null && !(open == item && mDownX >= open.getWidth() - open.getOffset())) {
                open.smoothOpen(false);
                mBlocked = true;
                return true;
            }
            // Swipes start on the content part only: sideways moves on the expand view are its
            // own (the seek bar).
            mTouchItem = item != null && mDownY - item.getTop() < item.getContentLayout().getHeight() ? item : null;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && startSwipe(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mBlocked) {
            return true;
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE && !mSwiping && startSwipe(ev)) {
            // The list drops the press, long press and scroll it may have begun.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        if (mSwiping) {
            if (action == MotionEvent.ACTION_MOVE) {
                mTouchItem.setOffset(mStartOffset + (int) (mDownX - ev.getX()));
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mTouchItem.smoothOpen(mTouchItem.getOffset() > mTouchItem.getMenuWidth() / 2);
                mSwiping = false;
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Decides on the first clear move whether the gesture swipes the row or scrolls the list.
     */
    private boolean startSwipe(MotionEvent ev) {
        if (mSwiping || mScrolling || mTouchItem == null) {
            return mSwiping;
        }
        float dx = Math.abs(ev.getX() - mDownX);
        float dy = Math.abs(ev.getY() - mDownY);
        if (dx > mTouchSlop && dx > dy) {
            mSwiping = true;
            mStartOffset = mTouchItem.getOffset();
            getParent().requestDisallowInterceptTouchEvent(true);
        } else if (dy > mTouchSlop) {
            mScrolling = true;
        }
        return mSwiping;
    }

    private GuardListItem findOpenItem() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof GuardListItem && ((GuardListItem) child).getOffset() > 0) {
                return (GuardListItem) child;
            }
        }
        return null;
    }
}
