/*
 * Draws header views supplied by a PinnedHeaderAdapter on top of the list rows. On every scroll
 * and layout, configureHeaders resizes the header array, rebinds and measures each view at the
 * list's inner width, hides them all, and then lets the adapter's configurePinnedHeaders decide
 * which to show through setHeaderPinnedAtTop and setHeaderInvisible, using getPinnedHeaderHeight
 * and getPositionAt. dispatchDraw paints the visible ones after the rows. A down event on a
 * visible header takes the whole gesture away from the rows, and the up event scrolls.
 */
package com.garnelio.settings.headerlist;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that draws its adapter's partition headers over the top of the list: the header of
 * the partition at the top stays pinned until the next partition's header pushes it up. A tap on a
 * pinned header scrolls to the start of its partition.
 */
public class PinnedHeaderListView extends ListView {

    public interface PinnedHeaderAdapter {
        int getPinnedHeaderCount();

        View getPinnedHeaderView(int viewIndex, View convertView, ViewGroup parent);

        void configurePinnedHeaders(PinnedHeaderListView listView);

        int getScrollPositionForHeader(int viewIndex);
    }

    private static final class PinnedHeader {
        View mView;
        boolean mVisible;
        int mY;
        int mHeight;
    }

    private PinnedHeaderAdapter mAdapter;
    /**
     * One entry per pinned header the adapter reports, resized by configureHeaders; index i
     * matches the adapter's viewIndex i.
     */
    private PinnedHeader[] mHeaders = new PinnedHeader[0];
    /**
     * Index of the header under the current gesture's down event, or -1 when the gesture belongs
     * to the list.
     */
    private int mTouchedHeader = -1;

    public PinnedHeaderListView(Context context) {
        this(context, null);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Headers are reconfigured on every scroll as well as on every layout, so their positions
        // follow the rows.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                configureHeaders();
            }
        });
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // An adapter without PinnedHeaderAdapter leaves mAdapter null, and configureHeaders then
        // sees zero headers.
        mAdapter = adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter) adapter : null;
        super.setAdapter(adapter);
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        configureHeaders();
    }

    private void configureHeaders() {
        int count = mAdapter == null ? 0 : mAdapter.getPinnedHeaderCount();
        if (mHeaders.length != count) {
            PinnedHeader[] headers = new PinnedHeader[count];
            for (int i = 0; i < count; i++) {
                // Existing entries keep their views, which go back to the adapter as convertView.
                headers[i] = i < mHeaders.length ? mHeaders[i] : new PinnedHeader();
            }
            mHeaders = headers;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < count; i++) {
            PinnedHeader header = mHeaders[i];
            header.mView = mAdapter.getPinnedHeaderView(i, header.mView, this);
            // Every header starts hidden on each pass; only those the adapter pins during
            // configurePinnedHeaders below are drawn.
            header.mVisible = false;
            header.mHeight = 0;
            if (header.mView != null) {
                // A TextView that has been laid out wants layout params when its text is set again.
                if (header.mView.getLayoutParams() == null) {
                    header.mView.setLayoutParams(generateDefaultLayoutParams());
                }
                // Exact inner width, free height; laid out at the origin because dispatchDraw
                // translates to the pinned place.
                header.mView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                header.mHeight = header.mView.getMeasuredHeight();
                header.mView.layout(0, 0, width, header.mHeight);
            }
        }
        // The adapter reads the rows on screen, so there is nothing to pin before there are rows.
        if (count > 0 && getChildCount() > 0) {
            mAdapter.configurePinnedHeaders(this);
        }
        invalidate();
    }

    public void setHeaderPinnedAtTop(int viewIndex, int y, boolean animate) {
        PinnedHeader header = mHeaders[viewIndex];
        // A header with no view stays hidden, so dispatchDraw never draws a null view; y is
        // measured from the top padding.
        header.mVisible = header.mView != null;
        header.mY = y;
    }

    public void setHeaderInvisible(int viewIndex, boolean animate) {
        mHeaders[viewIndex].mVisible = false;
    }

    public int getPinnedHeaderHeight(int viewIndex) {
        return mHeaders[viewIndex].mHeight;
    }

    /** The list position of the row at y, or of the nearest row above it; 0 when there is none. */
    public int getPositionAt(int y) {
        // Walks up one pixel at a time, so a y inside a divider or gap gives the row above it.
        for (; y >= 0; y--) {
            int position = pointToPosition(getPaddingLeft() + 1, y);
            if (position != INVALID_POSITION) {
                return position;
            }
        }
        return 0;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        for (PinnedHeader header : mHeaders) {
            if (header.mVisible) {
                canvas.save();
                // The clip starts at the top padding, so a header pushed above it by the next one
                // is cut off there.
                canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight());
                canvas.translate(getPaddingLeft(), getPaddingTop() + header.mY);
                header.mView.draw(canvas);
                canvas.restore();
            }
        }
    }

    private int getHeaderAt(float y) {
        // Searched from the last index because later headers are drawn later, on top, where they
        // overlap.
        for (int i = mHeaders.length - 1; i >= 0; i--) {
            PinnedHeader header = mHeaders[i];
            int top = getPaddingTop() + header.mY;
            if (header.mVisible && y >= top && y < top + header.mHeight) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mTouchedHeader = getHeaderAt(ev.getY());
            if (mTouchedHeader >= 0) {
                // Intercepting the down sends it and the rest of the gesture to onTouchEvent
                // instead of the row below.
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mTouchedHeader < 0) {
            return super.onTouchEvent(ev);
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP) {
            // The adapter's position excludes the list's own header views, so they are added: with
            // 2 list headers, adapter position 5 selects list position 7.
            setSelection(mAdapter.getScrollPositionForHeader(mTouchedHeader) + getHeaderViewsCount());
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mTouchedHeader = -1;
        }
        // All events of a header gesture are consumed, so the list neither scrolls nor clicks a
        // row.
        return true;
    }
}
