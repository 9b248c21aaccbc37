package com.garnelio.common.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Watches the touches of a view for vertical drags and reports them; the touches still go on to
 * the view (onTouch returns false), so a list keeps scrolling.
 */
public abstract class MoveListerner implements View.OnTouchListener {

    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private float mLastY;
    private boolean mMoving;
    private int mDirection;

    public MoveListerner(Context context) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Called for each move of a vertical drag.
     *
     * @param distance  the distance in pixels from where the finger went down
     * @param distanceY the vertical part of it, negative upwards
     */
    public abstract void moveUpAndDownDistance(MotionEvent event, int distance, int distanceY);

    /** Called when the finger that dragged is lifted. */
    public abstract void moveOver();

    /** Called when a drag starts or turns: direction is View.FOCUS_UP or View.FOCUS_DOWN. */
    public abstract void moveDirection(View v, int direction);

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mLastY = mDownY;
                mMoving = false;
                mDirection = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - mDownX;
                float dy = event.getY() - mDownY;
                if (!mMoving && Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(dx)) {
                    mMoving = true;
                }
                if (mMoving) {
                    float step = event.getY() - mLastY;
                    int direction = step < 0 ? View.FOCUS_UP : View.FOCUS_DOWN;
                    if (step != 0 && direction != mDirection) {
                        mDirection = direction;
                        moveDirection(v, direction);
                    }
                    moveUpAndDownDistance(event, (int) Math.hypot(dx, dy), (int) dy);
                }
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mMoving) {
                    mMoving = false;
                    moveOver();
                }
                break;
        }
        return false;
    }
}
