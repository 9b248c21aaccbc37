/*
 * Hands out one shared object for platform-dependent view and intent calls. instance() builds it
 * on its first call, choosing by SDK_INT the level-19, level-16 or level-14 subclass, and every
 * later call returns that same object. Callers use the two abstract methods without checking the
 * level themselves.
 */
package com.garnelio.common.sdkversion;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

/**
 * Calls whose form depends on the platform level; instance() picks the newest implementation the
 * device supports.
 */
public abstract class SDKVersionWrapper {

    private static SDKVersionWrapper mInstance;

    public static SDKVersionWrapper instance() {
        if (mInstance == null) {
            if (Build.VERSION.SDK_INT >= 19) {
                mInstance = new SDKVersion19();
            } else if (Build.VERSION.SDK_INT >= 16) {
                mInstance = new SDKVersion16();
            } else {
                mInstance = new SDKVersion14();
            }
        }
        return mInstance;
    }

    public abstract void setBackgroundDrawable(View view, Drawable drawable);

    public abstract void setClipData(Intent intent, ClipData clipdata);
}
