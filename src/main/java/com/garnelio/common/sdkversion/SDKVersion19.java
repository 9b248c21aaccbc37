/*
 * Attaches clip data to intents, keeping the level-16 background handling it inherits.
 */
package com.garnelio.common.sdkversion;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Intent;

@TargetApi(19)
public class SDKVersion19 extends SDKVersion16 {
	@Override
	public void setClipData(Intent intent, ClipData clipdata) {
		intent.setClipData(clipdata);
	}
}
