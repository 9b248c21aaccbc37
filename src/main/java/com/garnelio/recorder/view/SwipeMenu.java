/*
 * Holds a row's menu items in the order they are added, plus an optional listener for their
 * clicks; SwipeMenuView builds its buttons from the item list when it is constructed.
 */
package com.garnelio.recorder.view;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons a row shows when it is swiped to the left, and who hears their clicks.
 */
public class SwipeMenu {
    private final Context mContext;
    private final List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();
    /**
     * May be null, in which case a click only closes the row.
     */
    private OnSwipeItemClickListener mListener;

    public SwipeMenu(Context context) {
        mContext = context;
    }

    public void addMenuItem(SwipeMenuItem item) {
        mItems.add(item);
    }

    public void setOnSwipeItemClickListener(OnSwipeItemClickListener listener) {
        mListener = listener;
    }

    Context getContext() {
        return mContext;
    }

    List<SwipeMenuItem> getMenuItems() {
        return mItems;
    }

    OnSwipeItemClickListener getOnSwipeItemClickListener() {
        return mListener;
    }

    public interface OnSwipeItemClickListener {
        void onItemClick(SwipeMenuView view, SwipeMenu menu, int index);
    }
}
