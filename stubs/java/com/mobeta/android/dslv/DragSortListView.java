// Stands in for the drag-sort-listview library (com.mobeta.android.dslv), which we cannot get.
package com.mobeta.android.dslv;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.cynonex.wave.R;

/**
 * A ListView whose rows can be dragged to a new place (reported to the DropListener) and slid
 * sideways to be removed (the OnPrepareRemoveListener is asked first, then the RemoveListener
 * hears of it). Touches are read by a DragSortController set as the list's OnTouchListener; while a
 * row is dragged, a picture of it follows the finger, the rows between its old and new place step
 * aside, and the list scrolls when the finger nears its top or bottom.
 */
public class DragSortListView extends ListView {
    private DragSortController mFloatViewManager;
    private DropListener mDropListener;
    private RemoveListener mRemoveListener;
    private OnPrepareRemoveListener mOnPrepareRemoveListener;
    private boolean mDragEnabled;
    private final float mFloatAlpha;
    private final int mRemoveAnimationDuration;
    private final float mDragScrollStart;
    private final float mMaxDragScrollSpeed;

    private View mFloatView;
    private int mSrcPos;
    private int mDstPos;
    private int mFloatTop;
    private int mTouchOffset;
    private int mLastY;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DragSortListView);
        mDragEnabled = a.getBoolean(R.styleable.DragSortListView_drag_enabled, true);
        mFloatAlpha = a.getFloat(R.styleable.DragSortListView_float_alpha, 1f);
        mRemoveAnimationDuration = a.getInt(R.styleable.DragSortListView_remove_animation_duration, 150);
        // Share of the list's height, at the top and at the bottom, where a dragged row scrolls it.
        mDragScrollStart = a.getFloat(R.styleable.DragSortListView_drag_scroll_start, 0.3f);
        // Pixels per millisecond at the very edge.
        mMaxDragScrollSpeed = a.getFloat(R.styleable.DragSortListView_max_drag_scroll_speed, 0.5f);
        a.recycle();
    }

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    public interface OnPrepareRemoveListener {
        /**
         * Asked before a row slid sideways is removed, with its position and how far the finger
         * went across (x) and down (y), in pixels; false keeps the row.
         */
        boolean isRemove(int position, int x, int y);
    }

    public void setFloatViewManager(DragSortController manager) {
        mFloatViewManager = manager;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    boolean isDragEnabled() {
        return mDragEnabled;
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        mRemoveListener = listener;
    }

    public void setOnPrepareRemoveListener(OnPrepareRemoveListener listener) {
        mOnPrepareRemoveListener = listener;
    }

    /**
     * Moves the check mark of `from` to `to` and shifts the ones between by one place, as a drop of
     * `from` on `to` moves the rows.
     */
    public void moveCheckState(int from, int to) {
        boolean checked = isItemChecked(from);
        int step = from < to ? 1 : -1;
        for (int i = from; i != to; i += step) {
            setItemChecked(i, isItemChecked(i + step));
        }
        setItemChecked(to, checked);
    }

    int getRemoveAnimationDuration() {
        return mRemoveAnimationDuration;
    }

    boolean isRemove(int position, int x, int y) {
        return mOnPrepareRemoveListener == null || mOnPrepareRemoveListener.isRemove(position, x, y);
    }

    void remove(int position) {
        if (mRemoveListener != null) {
            mRemoveListener.remove(position);
        }
    }

    void startDrag(int position, int y) {
        View row = getChildAt(position - getFirstVisiblePosition());
        mFloatView = mFloatViewManager.onCreateFloatView(position);
        mFloatView.measure(MeasureSpec.makeMeasureSpec(row.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(row.getHeight(), MeasureSpec.EXACTLY));
        mFloatView.layout(0, 0, row.getWidth(), row.getHeight());
        mSrcPos = position;
        mDstPos = position;
        mTouchOffset = y - row.getTop();
        mFloatTop = row.getTop();
        mLastY = y;
        invalidate();
    }

    void dragTo(int y) {
        mLastY = y;
        mFloatTop = Math.max(0, Math.min(getHeight() - mFloatView.getHeight(), y - mTouchOffset));
        updateDstPos();
        removeCallbacks(mDragScroller);
        postOnAnimation(mDragScroller);
        invalidate();
    }

    void stopDrag(boolean drop) {
        removeCallbacks(mDragScroller);
        mFloatViewManager.onDestroyFloatView(mFloatView);
        mFloatView = null;
        invalidate();
        if (drop && mDropListener != null) {
            mDropListener.drop(mSrcPos, mDstPos);
        }
    }

    /**
     * The new place is the farthest row, from the old place on, whose middle the floating row's
     * middle has passed.
     */
    private void updateDstPos() {
        int center = mFloatTop + mFloatView.getHeight() / 2;
        int first = getFirstVisiblePosition();
        int dst = mSrcPos;
        for (int i = 0; i < getChildCount(); i++) {
            int position = first + i;
            View child = getChildAt(i);
            int middle = (child.getTop() + child.getBottom()) / 2;
            if (position < mSrcPos && center < middle) {
                dst = Math.min(dst, position);
            } else if (position > mSrcPos && center > middle) {
                dst = Math.max(dst, position);
            }
        }
        mDstPos = dst;
    }

    private final Runnable mDragScroller = new Runnable() {
        @Override
        public void run() {
            int edge = (int) (getHeight() * mDragScrollStart);
            float depth;
            if (mLastY < edge) {
                depth = -(edge - mLastY) / (float) edge;
            } else if (mLastY > getHeight() - edge) {
                depth = (mLastY - getHeight() + edge) / (float) edge;
            } else {
                return;
            }
            // About one frame's worth of scrolling at the speed for this depth.
            scrollListBy((int) (depth * mMaxDragScrollSpeed * 16));
            updateDstPos();
            invalidate();
            postOnAnimation(this);
        }
    };

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (mFloatView == null) {
            return super.drawChild(canvas, child, drawingTime);
        }
        int position = getFirstVisiblePosition() + indexOfChild(child);
        if (position == mSrcPos) {
            return false;
        }
        int shift = 0;
        if (position > mSrcPos && position <= mDstPos) {
            shift = -mFloatView.getHeight();
        } else if (position < mSrcPos && position >= mDstPos) {
            shift = mFloatView.getHeight();
        }
        int count = canvas.save();
        canvas.translate(0, shift);
        boolean more = super.drawChild(canvas, child, drawingTime);
        canvas.restoreToCount(count);
        return more;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mFloatView != null) {
            int count = canvas.save();
            canvas.translate(0, mFloatTop);
            canvas.saveLayerAlpha(0, 0, mFloatView.getWidth(), mFloatView.getHeight(), (int) (255 * mFloatAlpha));
            mFloatView.draw(canvas);
            canvas.restoreToCount(count);
        }
    }
}
