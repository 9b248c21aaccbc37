/*
 * An image view that tracks the AnimationDrawable set as its background or image and runs it only
 * while the view is attached to a window. Each setter stops and drops the previously tracked
 * animation before picking up the new drawable. It starts the new one at once only when already
 * attached; otherwise onAttachedToWindow starts it. Detaching stops the animation and forgets it.
 */
package com.garnelio.common.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FrameImageView extends ImageView {
	private AnimationDrawable	mAnimation;
	/**
	 * True from onAttachedToWindow until onDetachedFromWindow; the setters read it to decide
	 * whether to start a new animation immediately.
	 */
	private boolean				mIsAttachToWindow	= false;

	public FrameImageView(Context context) {
		super(context);
	}

	public FrameImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getBackground() instanceof AnimationDrawable) {
			mAnimation = (AnimationDrawable) getBackground();
		}
	}

	public FrameImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (getBackground() instanceof AnimationDrawable) {
			mAnimation = (AnimationDrawable) getBackground();
		}
	}

	@Override
	public void setBackgroundDrawable(Drawable background) {
		super.setBackgroundDrawable(background);
		// Stop the old animation first so a replaced drawable does not keep running unseen.
		if (mAnimation != null) {
			if (mAnimation.isRunning()) {
				mAnimation.stop();
			}
			mAnimation = null;
		}
		if (background instanceof AnimationDrawable) {
			mAnimation = (AnimationDrawable) background;
			if (mIsAttachToWindow) mAnimation.start();
		}
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		if (mAnimation != null) {
			if (mAnimation.isRunning()) {
				mAnimation.stop();
			}
			mAnimation = null;
		}
		// Here the image drawable, not the background, is checked, so animated image resources are
		// tracked as well.
		if (getDrawable() instanceof AnimationDrawable) {
			mAnimation = (AnimationDrawable) getDrawable();
			if (mIsAttachToWindow) mAnimation.start();
		}
	}

	@Override
	public void setBackgroundResource(int resid) {
		super.setBackgroundResource(resid);
		if (mAnimation != null) {
			if (mAnimation.isRunning()) {
				mAnimation.stop();
			}
			mAnimation = null;
		}
		if (getBackground() instanceof AnimationDrawable) {
			mAnimation = (AnimationDrawable) getBackground();
			if (mIsAttachToWindow) mAnimation.start();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The isVisible check keeps a hidden drawable from being started; the flag is set only
		// afterwards.
		if (mAnimation != null && !mAnimation.isRunning() && mAnimation.isVisible()) {
			mAnimation.start();
		}
		mIsAttachToWindow = true;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mAnimation != null && mAnimation.isRunning()) {
			mAnimation.stop();
		}
		// Dropping the reference means a later attach starts nothing until a drawable is set
		// again.
		mAnimation = null;
		mIsAttachToWindow = false;
	}
}
