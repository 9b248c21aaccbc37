package com.garnelio.recorder.view;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a row's swipe menu: a title over an icon.
 */
public class SwipeMenuItem {
    private final Context mContext;
    private String mTitle;
    private int mIcon;

    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setIcon(int resId) {
        mIcon = resId;
    }

    String getTitle() {
        return mTitle;
    }

    Drawable getIcon() {
        return mIcon == 0 ? null : mContext.getDrawable(mIcon);
    }
}
