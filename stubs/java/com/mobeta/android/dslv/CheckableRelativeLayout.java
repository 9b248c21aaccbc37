// Stands in for the drag-sort-listview library (com.mobeta.android.dslv), which we cannot get.
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A list row that can be checked; it passes its check state on to the Checkable views inside it,
 * which initCheckable collects once the row's children are in place.
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private final List<Checkable> mCheckables = new ArrayList<Checkable>();
    private boolean mChecked;

    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initCheckable() {
        mCheckables.clear();
        collectCheckables(this);
        setChecked(mChecked);
    }

    private void collectCheckables(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Checkable) {
                mCheckables.add((Checkable) child);
            }
            if (child instanceof ViewGroup) {
                collectCheckables((ViewGroup) child);
            }
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        mChecked = checked;
        for (Checkable checkable : mCheckables) {
            checkable.setChecked(checked);
        }
        refreshDrawableState();
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked) {
            mergeDrawableStates(state, CHECKED_STATE_SET);
        }
        return state;
    }
}
