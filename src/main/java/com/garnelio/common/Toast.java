/*
 * Shows a short message either as an overlay inflated into the current activity's content view or,
 * for a non-activity context, as a system toast. Activity messages share one instance through the
 * static mToast and mActivity. That instance is replaced when a different activity asks, and
 * cleared when its message hides or is cancelled. show fades the overlay in and posts
 * mHideRunnable after mHideDelay; calling show again while the overlay is visible only restarts
 * that timer. Calls touch views, so they must run on the activity's UI thread.
 */
package com.garnelio.common;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynonex.wave.R;

import java.lang.ref.WeakReference;

/**
 * Message drawn inside the activity's own content view, with one shared instance kept while it
 * shows. Any other context gets a system toast.
 */
public class Toast {

    public static final int LENGTH_SHORT = 0;
    public static final int LENGTH_LONG = 1;
    private static Activity mActivity = null;
    private static Toast mToast = null;
    /**
     * Length of the fade-in and fade-out animations, in milliseconds.
     */
    private final int ANIMATION_DURATION = 600;

    private WeakReference<Activity> mReference;
    private View mView;
    private LinearLayout mLayout;
    private TextView mTextView;
    private AlphaAnimation mFadeInAnimation;
    private AlphaAnimation mFadeOutAnimation;

    /**
     * makeText always overwrites this for activity messages: 2500 ms for LENGTH_LONG, 1500 ms
     * otherwise.
     */
    private int mHideDelay = 2000;
    private boolean isShow = false;

    private android.widget.Toast mSystemToast;

    /**
     * Used as a view tag to find an overlay that an earlier instance already inflated into this
     * activity.
     */
    private String TAG = "EToast";

    private Toast(android.widget.Toast systemToast) {
        mSystemToast = systemToast;
    }

    /**
     * inflate with a root attaches the layout and returns that root, so mView is the content
     * container itself and the tag is set on it. findViewWithTag also matches the container
     * itself, so a later instance reuses the overlay instead of adding a second one.
     */
    private Toast(Activity activity) {
        mReference = new WeakReference<Activity>(activity);
        ViewGroup container = (ViewGroup) activity.findViewById(android.R.id.content);
        View viewWithTag = container.findViewWithTag(TAG);
        if (viewWithTag == null) {
            mView = activity.getLayoutInflater().inflate(R.layout.etoast, container);
            mView.setTag(TAG);
        } else {
            mView = viewWithTag;
        }
        mLayout = (LinearLayout) mView.findViewById(R.id.mbContainer);
        mLayout.setVisibility(View.GONE);
        mTextView = (TextView) mView.findViewById(R.id.mbMessage);
    }

    private static Toast getInstance(Activity activity) {
        if (mToast == null) {
            mToast = new Toast(activity);
        }
        return mToast;
    }

    /**
     * For a non-activity context, any duration other than LENGTH_LONG becomes the system short
     * length. A different activity drops the shared instance, so the overlay is placed in the new
     * activity's view. The soft keyboard is also hidden before the text is set.
     */
    public static Toast makeText(Context context, CharSequence text, int duration) {
        if (!(context instanceof Activity)) {
            return new Toast(android.widget.Toast.makeText(context, text,
                    duration == LENGTH_LONG ? android.widget.Toast.LENGTH_LONG
                            : android.widget.Toast.LENGTH_SHORT));
        }
        Activity activity = (Activity) context;
        if (activity != mActivity) {
            mToast = null;
        }
        mActivity = activity;
        Toast eToast = getInstance(activity);
        hideSoft(activity);
        if (duration == LENGTH_LONG) {
            eToast.mHideDelay = 2500;
        } else {
            eToast.mHideDelay = 1500;
        }
        eToast.setText(text);
        return eToast;
    }

    public static Toast makeText(Context context, int id, int duration) {
        return makeText(context, context.getText(id), duration);
    }

    /**
     * When no view has focus, getCurrentFocus returns null; the resulting exception is swallowed
     * and nothing is hidden.
     */
    public static void hideSoft(Activity context) {
        // hide soft input method
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            imm.hideSoftInputFromWindow(context.getCurrentFocus()
                    .getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    public void show() {
        if (mSystemToast != null) {
            mSystemToast.show();
            return;
        }
        // While the message is visible, only the hide timer restarts, with the current delay.
        if (isShow) {
            mLayout.removeCallbacks(mHideRunnable);
            mLayout.postDelayed(mHideRunnable, mHideDelay);
        } else {
            isShow = true;
            // fade-in and fade-out
            mFadeInAnimation = new AlphaAnimation(0, 1);
            mFadeOutAnimation = new AlphaAnimation(1, 0);
            mFadeOutAnimation.setDuration(ANIMATION_DURATION);
            mFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The layout is left alone when the activity is finishing.
                    if (!mReference.get().isFinishing()) {
                        mLayout.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mLayout.setVisibility(View.VISIBLE);
            mFadeInAnimation.setDuration(ANIMATION_DURATION);
            mLayout.startAnimation(mFadeInAnimation);
            mLayout.postDelayed(mHideRunnable, mHideDelay);
        }
    }

    /**
     * With window focus the overlay fades out, and the fade-out listener hides the layout at the
     * end. Without focus it is hidden at once. The shared reference is cleared only if it still
     * points to this instance, so a newer message's instance survives.
     */
    private final Runnable mHideRunnable = new Runnable() {
        public void run() {
            if (mReference.get().hasWindowFocus()) {
                mLayout.startAnimation(mFadeOutAnimation);
            } else {
                // Don't animate the etoast if we no longer have window focus,
                // just remove it immediately
                if (!mReference.get().isFinishing()) {
                    mLayout.setVisibility(View.GONE);
                }
            }
            isShow = false;
            if (mToast == Toast.this) {
                mToast = null;
                mActivity = null;
            }
        }
    };

    /**
     * Hides the overlay at once, with no fade, and stops the pending hide. Does nothing if the
     * message is not showing.
     */
    public void cancel() {
        if (mSystemToast != null) {
            mSystemToast.cancel();
            return;
        }
        if (isShow) {
            isShow = false;
            mLayout.setVisibility(View.GONE);
            mLayout.removeCallbacks(mHideRunnable);
            if (mToast == this) {
                mToast = null;
                mActivity = null;
            }
        }
    }

    public void setText(CharSequence s) {
        if (mSystemToast != null) {
            mSystemToast.setText(s);
            return;
        }
        if (mView == null) {
            throw new RuntimeException(
                    "This Toast was not created with Toast.makeText()");
        }
        mTextView.setText(s);
    }

    /**
     * For activity messages, the resource id is resolved through the referenced activity.
     */
    public void setText(int resId) {
        if (mSystemToast != null) {
            mSystemToast.setText(resId);
            return;
        }
        setText(mReference.get().getText(resId));
    }
}
