/*
 * Maps flat list positions onto partitions by walking the partitions in order and summing their
 * row counts, so every lookup costs one pass over the partitions. getView resolves a position to a
 * partition and an offset, then hands header rows to newHeaderView and bindHeaderView and object
 * rows to newView and bindView, which subclasses supply. Each change to the partitions or their
 * lists calls notifyDataSetChanged so the list rereads the counts. Header rows are disabled and
 * yield no item.
 */
package com.garnelio.settings.headerlist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter made of partitions laid one after another, each a list of objects, optionally led by
 * a header row. Positions are flat list positions; a header row has the offset -1 in its
 * partition.
 */
public abstract class CompositeBaseAdapter extends BaseAdapter {

    public static class Partition {
        boolean mShowIfEmpty;
        boolean mHasHeader;
        List<Object> mObjects;

        public Partition(boolean showIfEmpty, boolean hasHeader) {
            mShowIfEmpty = showIfEmpty;
            mHasHeader = hasHeader;
        }

        /**
         * Rows in this partition: one per object, plus the header when there are objects or
         * mShowIfEmpty is set; an empty partition without a shown header takes no rows at all.
         */
        int getCount() {
            int count = mObjects == null ? 0 : mObjects.size();
            if (mHasHeader && (count != 0 || mShowIfEmpty)) {
                count++;
            }
            return count;
        }
    }

    private final Context mContext;
    private final ArrayList<Partition> mPartitions;

    public CompositeBaseAdapter(Context context) {
        this(context, 2);
    }

    public CompositeBaseAdapter(Context context, int initialCapacity) {
        mContext = context;
        mPartitions = new ArrayList<Partition>(initialCapacity);
    }

    public Context getContext() {
        return mContext;
    }

    public void addPartition(Partition partition) {
        mPartitions.add(partition);
        notifyDataSetChanged();
    }

    public void removeAllPartitions() {
        mPartitions.clear();
        notifyDataSetChanged();
    }

    /**
     * Keeps the given list itself rather than a copy; a null list counts as empty everywhere.
     */
    public void changeObject(int partition, List<Object> objects) {
        mPartitions.get(partition).mObjects = objects;
        notifyDataSetChanged();
    }

    public List<Object> getObject(int partition) {
        return mPartitions.get(partition).mObjects;
    }

    public int getPartitionCount() {
        return mPartitions.size();
    }

    public boolean hasHeader(int partition) {
        return mPartitions.get(partition).mHasHeader;
    }

    public boolean isPartitionEmpty(int partition) {
        List<Object> objects = mPartitions.get(partition).mObjects;
        return objects == null || objects.isEmpty();
    }

    /** The partition holding the position, or -1 past the end. */
    public int getPartitionForPosition(int position) {
        // Example: partitions of 4 rows (header and 3 objects), 0 rows (empty, header hidden) and
        // 2 rows (no header); position 4 is past 0..3, matches no range in the empty partition,
        // and lands in partition 2.
        int start = 0;
        for (int i = 0; i < mPartitions.size(); i++) {
            int end = start + mPartitions.get(i).getCount();
            if (position >= start && position < end) {
                return i;
            }
            start = end;
        }
        return -1;
    }

    /** The offset of the position in its partition; -1 for a header row. */
    public int getOffsetInPartition(int position) {
        int start = 0;
        for (Partition partition : mPartitions) {
            int end = start + partition.getCount();
            if (position >= start && position < end) {
                int offset = position - start;
                // With a header the first row is the header: in a partition starting at 0,
                // position 0 gives -1 and position 1 gives object 0.
                return partition.mHasHeader ? offset - 1 : offset;
            }
            start = end;
        }
        return -1;
    }

    /** The flat position of the first row (the header, if any) of the partition. */
    public int getPositionForPartition(int partition) {
        int position = 0;
        for (int i = 0; i < partition; i++) {
            position += mPartitions.get(i).getCount();
        }
        return position;
    }

    @Override
    public int getCount() {
        // The start of the partition one past the last is the total number of rows.
        return getPositionForPartition(mPartitions.size());
    }

    @Override
    public Object getItem(int position) {
        int offset = getOffsetInPartition(position);
        // Header rows have no item and give null.
        return offset < 0 ? null : getObject(getPartitionForPosition(position)).get(offset);
    }

    @Override
    public long getItemId(int position) {
        // The id is the flat position, so it follows the row's place and not its object.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Header views are not recycled as rows.
        return getOffsetInPartition(position) < 0 ? IGNORE_ITEM_VIEW_TYPE : 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False makes the list ask isEnabled for each row, which is how header rows become
        // unclickable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getOffsetInPartition(position) >= 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int partition = getPartitionForPosition(position);
        int offset = getOffsetInPartition(position);
        List<Object> objects = getObject(partition);
        if (offset < 0) {
            View view = convertView != null ? convertView : newHeaderView(mContext, partition, objects, parent);
            bindHeaderView(view, partition, objects);
            return view;
        }
        return getView(partition, objects, offset, convertView, parent);
    }

    /**
     * Here position is the offset in the partition, not the flat list position.
     */
    protected View getView(int partition, List<Object> objects, int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : newView(mContext, partition, objects, position, parent);
        bindView(view, partition, objects, position);
        return view;
    }

    protected abstract View newView(Context context, int partition, List<Object> objects, int position,
            ViewGroup parent);

    protected abstract void bindView(View v, int partition, List<Object> objects, int position);

    protected abstract View newHeaderView(Context context, int partition, List<Object> objects, ViewGroup parent);

    protected abstract void bindHeaderView(View view, int partition, List<Object> objects);
}
