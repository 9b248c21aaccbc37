package com.garnelio.phone.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * Shows the far end's video at its own aspect ratio inside the space it is given: fitted whole in
 * a call, filling the space (the overflow cut off) for early media. The size given is the
 * picture's width and height as seen on screen; when the view is turned a quarter (setRotation 90
 * or 270) its own width and height are swapped so that, turned, it covers the same box. The
 * layout should centre the view in its parent. A custom layout puts it at a fixed box instead.
 */
public class CustomeTextureView extends TextureView {

    private boolean mEarlyMedia;
    private int mVideoWidth;
    private int mVideoHeight;

    private boolean mCustomLayout;
    private int mCustomLeft;
    private int mCustomTop;
    private int mCustomRight;
    private int mCustomBottom;

    public CustomeTextureView(Context context) {
        super(context);
    }

    public CustomeTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEarlyMeida(boolean earlyMedia) {
        mEarlyMedia = earlyMedia;
        requestLayout();
    }

    /**
     * Called from the decoder's thread as well, so the new layout is posted to the view's thread.
     * The orientation the caller used to turn width and height into screen terms is not needed
     * here: the view's own rotation tells whether to swap.
     */
    public void changeSurfaceSize(int orientation, int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    /**
     * With custom true the view takes the box left, top, right, bottom in its parent; false goes
     * back to the aspect-ratio layout.
     */
    public void setCustomeLayout(boolean custom, int left, int top, int right, int bottom) {
        mCustomLayout = custom;
        mCustomLeft = left;
        mCustomTop = top;
        mCustomRight = right;
        mCustomBottom = bottom;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mCustomLayout) {
            setMeasuredDimension(mCustomRight - mCustomLeft, mCustomBottom - mCustomTop);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (mVideoWidth <= 0 || mVideoHeight <= 0 || width == 0 || height == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        boolean wider = (long) width * mVideoHeight > (long) height * mVideoWidth;
        int boxWidth;
        int boxHeight;
        if (wider != mEarlyMedia) {
            boxHeight = height;
            boxWidth = (int) ((long) height * mVideoWidth / mVideoHeight);
        } else {
            boxWidth = width;
            boxHeight = (int) ((long) width * mVideoHeight / mVideoWidth);
        }
        if (Math.round(getRotation()) % 180 != 0) {
            setMeasuredDimension(boxHeight, boxWidth);
        } else {
            setMeasuredDimension(boxWidth, boxHeight);
        }
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        if (mCustomLayout) {
            super.layout(mCustomLeft, mCustomTop, mCustomRight, mCustomBottom);
        } else {
            super.layout(l, t, r, b);
        }
    }
}
