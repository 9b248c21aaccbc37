/*
 * Builds one vertical button per SwipeMenuItem, laid left to right in list order, each with an
 * icon and a title when they are set. Its parent is the GuardListItem that added it, and a click
 * resets that row's offset.
 */
package com.garnelio.recorder.view;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The strip of menu buttons that sits right of a row and slides in when the row is swiped left.
 * A click closes the row and reports the button's index.
 */
public class SwipeMenuView extends LinearLayout {
    private static final int ITEM_WIDTH_DP = 80;
    private static final int BACKGROUND_COLOR = 0xFFE5484D;

    private final SwipeMenu mMenu;

    SwipeMenuView(SwipeMenu menu) {
        super(menu.getContext());
        mMenu = menu;
        setOrientation(HORIZONTAL);
        setBackgroundColor(BACKGROUND_COLOR);
        List<SwipeMenuItem> items = menu.getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            // The index passed is the item's place in the menu list, which is what the listener
            // receives.
            addItem(items.get(i), i);
        }
    }

    SwipeMenu getMenu() {
        return mMenu;
    }

    private void addItem(SwipeMenuItem item, final int index) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // A missing icon or title simply leaves that view out of the button.
        if (item.getIcon() != null) {
            ImageView icon = new ImageView(getContext());
            icon.setImageDrawable(item.getIcon());
            layout.addView(icon);
        }
        if (item.getTitle() != null) {
            TextView title = new TextView(getContext());
            title.setText(item.getTitle());
            title.setTextColor(Color.WHITE);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            title.setGravity(Gravity.CENTER);
            layout.addView(title);
        }
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GuardListItem) getParent()).setOffset(0);
                // The row has already closed at once, without animation, before the listener runs.
                SwipeMenu.OnSwipeItemClickListener listener = mMenu.getOnSwipeItemClickListener();
                if (listener != null) {
                    listener.onItemClick(SwipeMenuView.this, mMenu, index);
                }
            }
        });
        // Example: at density 2.0 each button is 160 px wide, so three items give the 480 px menu
        // width the row opens to.
        int width = (int) (ITEM_WIDTH_DP * getResources().getDisplayMetrics().density);
        addView(layout, new LayoutParams(width, LayoutParams.MATCH_PARENT));
    }
}
