package com.garnelio.common.sdkversion;

import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Instantiate only on API 16 or later, because setBackground does not exist earlier.
 */
@TargetApi(16)
public class SDKVersion16 extends SDKVersion14 {

	//Starting with Android Jelly Bean, the traditional method View#setBackgroundDrawable(drawable) has been deprecated and replaced by View#setBackground(drawable).
	@Override
	public void setBackgroundDrawable(View view, Drawable drawable) {
		view.setBackground(drawable);
	}
}
