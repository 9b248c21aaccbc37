package com.garnelio.recorder.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter of a GuradListView. Each row is a GuardListItem built from the content view, the expand
 * view (asked for only while the row is expanded) and the swipe menu of its position. A click on an
 * expandable row expands it and collapses the one expanded before; onExpandModeChange reports both
 * (type 1 expanded, type 0 collapsed).
 */
public abstract class GuardAdapter extends BaseAdapter {
    private static final int TYPE_COLLAPSE = 0;
    private static final int TYPE_EXPAND = 1;

    private final Context mContext;
    private final GuradListView mListView;
    private int mExpandPosition = -1;
    private int mLastCount;

    public GuardAdapter(Context context, GuradListView listView) {
        mContext = context;
        mListView = listView;
    }

    public abstract View getContentView(int position, View convertView, ViewGroup parent);

    public abstract View getExpandView(int position, View convertView, ViewGroup parent);

    public abstract SwipeMenu getSwipeMenu(int position, SwipeMenu swipeMenu);

    public boolean isExpandable(int position) {
        return true;
    }

    public void onExpandModeChange(GuardListItem view, int type, int position) {
        view.setExpanded(type == TYPE_EXPAND);
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void notifyDataSetChanged() {
        // Rows added or removed shift the positions, so the expanded one is no longer known.
        if (getCount() != mLastCount) {
            mLastCount = getCount();
            mExpandPosition = -1;
        }
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GuardListItem item = convertView == null ? new GuardListItem(mContext) : (GuardListItem) convertView;
        item.setContentView(getContentView(position, item.getContentView(), parent));
        boolean expanded = position == mExpandPosition && isExpandable(position);
        if (expanded) {
            item.setExpandView(getExpandView(position, item.getExpandView(), parent));
        }
        item.setExpanded(expanded);
        item.setSwipeMenu(getSwipeMenu(position, item.getSwipeMenu(position)), position);
        return item;
    }

    void toggleExpand(int position) {
        int old = mExpandPosition;
        mExpandPosition = old == position ? -1 : position;
        if (old != -1) {
            changeMode(old, TYPE_COLLAPSE);
        }
        if (mExpandPosition != -1) {
            changeMode(mExpandPosition, TYPE_EXPAND);
        }
    }

    private void changeMode(int position, int type) {
        GuardListItem item = (GuardListItem) mListView.getChildAt(position - mListView.getFirstVisiblePosition());
        // A row scrolled out of sight is rebuilt in its new mode when it comes back.
        if (item == null) {
            return;
        }
        if (type == TYPE_EXPAND) {
            item.setExpandView(getExpandView(position, item.getExpandView(), mListView));
        }
        onExpandModeChange(item, type, position);
    }
}
