// Stands in for the drag-sort-listview library (com.mobeta.android.dslv), which we cannot get.
package com.mobeta.android.dslv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * Touch handler of a DragSortListView (set as its OnTouchListener) and maker of the floating row
 * (set as its float view manager). A vertical move that starts on the drag handle drags the row to
 * a new place; a sideways move anywhere on a row slides it, and a fling or a slide past half the
 * width removes it once the list's prepare-remove listener agrees.
 */
public class DragSortController implements View.OnTouchListener {
    public static final int ON_DRAG = 1;
    public static final int FLING_REMOVE = 1;

    private static final int STATE_NONE = 0;
    private static final int STATE_DRAG = 1;
    private static final int STATE_SLIDE = 2;

    private final DragSortListView mList;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private int mDragHandleId;
    private boolean mRemoveEnabled;
    private boolean mSortEnabled = true;
    private int mDragInitMode = ON_DRAG;
    private int mRemoveMode = FLING_REMOVE;
    private int mBackgroundColor;

    private int mState;
    private int mPosition;
    private float mDownX;
    private float mDownY;
    private boolean mOnHandle;
    private View mSlideRow;
    private VelocityTracker mVelocityTracker;
    private Bitmap mFloatBitmap;

    public DragSortController(DragSortListView list) {
        mList = list;
        ViewConfiguration configuration = ViewConfiguration.get(list.getContext());
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
    }

    public void setDragHandleId(int id) {
        mDragHandleId = id;
    }

    public void setRemoveEnabled(boolean enabled) {
        mRemoveEnabled = enabled;
    }

    public void setSortEnabled(boolean enabled) {
        mSortEnabled = enabled;
    }

    /**
     * Only ON_DRAG starts a drag in this stub: any other mode leaves checkStart with no drag at
     * all, whereas the library's controller also starts drags in its ON_DOWN and ON_LONG_PRESS
     * modes, which this stub does not define.
     */
    public void setDragInitMode(int mode) {
        mDragInitMode = mode;
    }

    /**
     * Only FLING_REMOVE lets a sideways slide remove a row in this stub, and any other mode
     * removes nothing; the library also has a CLICK_REMOVE mode that removes a row when a chosen
     * view in it is tapped, which this stub neither defines nor offers a setter for.
     */
    public void setRemoveMode(int mode) {
        mRemoveMode = mode;
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    /**
     * A picture of the row at the position, on the background color, for the list to draw under the
     * finger while it is dragged.
     */
    View onCreateFloatView(int position) {
        View row = mList.getChildAt(position - mList.getFirstVisiblePosition());
        row.setPressed(false);
        mFloatBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(mFloatBitmap));
        ImageView image = new ImageView(mList.getContext());
        image.setBackgroundColor(mBackgroundColor);
        image.setImageBitmap(mFloatBitmap);
        return image;
    }

    void onDestroyFloatView(View floatView) {
        ((ImageView) floatView).setImageDrawable(null);
        mFloatBitmap.recycle();
        mFloatBitmap = null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mState = STATE_NONE;
            mDownX = ev.getX();
            mDownY = ev.getY();
            mPosition = mList.pointToPosition((int) mDownX, (int) mDownY);
            mOnHandle = mPosition != AdapterView.INVALID_POSITION && isOnHandle((int) mDownX, (int) mDownY);
            mVelocityTracker = VelocityTracker.obtain();
            mVelocityTracker.addMovement(ev);
            return false;
        case MotionEvent.ACTION_MOVE:
            if (mVelocityTracker != null) {
                mVelocityTracker.addMovement(ev);
            }
            if (mState == STATE_NONE && mPosition != AdapterView.INVALID_POSITION) {
                checkStart(ev);
            }
            if (mState == STATE_DRAG) {
                mList.dragTo((int) ev.getY());
            } else if (mState == STATE_SLIDE) {
                float dx = ev.getX() - mDownX;
                mSlideRow.setTranslationX(dx);
                mSlideRow.setAlpha(1f - Math.min(1f, Math.abs(dx) / mSlideRow.getWidth()));
            }
            return mState != STATE_NONE;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            boolean handled = mState != STATE_NONE;
            boolean up = ev.getActionMasked() == MotionEvent.ACTION_UP;
            if (mState == STATE_DRAG) {
                mList.stopDrag(up);
            } else if (mState == STATE_SLIDE) {
                finishSlide(ev, up);
            }
            mState = STATE_NONE;
            if (mVelocityTracker != null) {
                mVelocityTracker.recycle();
                mVelocityTracker = null;
            }
            return handled;
        }
        return false;
    }

    private void checkStart(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mDownX);
        float dy = Math.abs(ev.getY() - mDownY);
        if (mSortEnabled && mDragInitMode == ON_DRAG && mOnHandle && mList.isDragEnabled()
                && dy > mTouchSlop && dy >= dx) {
            mState = STATE_DRAG;
            mList.startDrag(mPosition, (int) mDownY);
        } else if (mRemoveEnabled && mRemoveMode == FLING_REMOVE && dx > mTouchSlop && dx > dy) {
            mState = STATE_SLIDE;
            mSlideRow = mList.getChildAt(mPosition - mList.getFirstVisiblePosition());
        } else {
            return;
        }
        // The list forgets the press and long press the gesture began with.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        mList.onTouchEvent(cancel);
        cancel.recycle();
        mList.getParent().requestDisallowInterceptTouchEvent(true);
    }

    private void finishSlide(MotionEvent ev, boolean up) {
        final View row = mSlideRow;
        final int position = mPosition;
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        mVelocityTracker.computeCurrentVelocity(1000);
        float velocity = mVelocityTracker.getXVelocity();
        boolean fling = Math.abs(velocity) > mMinFlingVelocity && velocity * dx > 0;
        if (up && (fling || Math.abs(dx) > row.getWidth() / 2)
                && mList.isRemove(position, (int) Math.abs(dx), (int) Math.abs(dy))) {
            row.animate().translationX(dx > 0 ? row.getWidth() : -row.getWidth()).alpha(0f)
                    .setDuration(mList.getRemoveAnimationDuration()).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            row.setTranslationX(0f);
                            row.setAlpha(1f);
                            mList.remove(position);
                        }
                    });
        } else {
            row.animate().translationX(0f).alpha(1f).setDuration(mList.getRemoveAnimationDuration());
        }
    }

    private boolean isOnHandle(int x, int y) {
        View row = mList.getChildAt(mPosition - mList.getFirstVisiblePosition());
        View handle = row.findViewById(mDragHandleId);
        if (handle == null || handle.getVisibility() != View.VISIBLE) {
            return false;
        }
        Rect rect = new Rect();
        handle.getDrawingRect(rect);
        mList.offsetDescendantRectToMyCoords(handle, rect);
        return rect.contains(x, y);
    }
}
