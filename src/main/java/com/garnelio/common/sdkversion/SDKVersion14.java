/*
 * Version-specific helpers for API level 14, which set backgrounds through
 * View.setBackgroundDrawable and leave intents without clip data.
 */
package com.garnelio.common.sdkversion;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

@TargetApi(14)
public class SDKVersion14 extends SDKVersionWrapper {

	@Override
	public void setBackgroundDrawable(View view, Drawable drawable) {
		view.setBackgroundDrawable(drawable);
	}

	@Override
	public void setClipData(Intent intent, ClipData clipdata) {
		// do nothing
	}

}
