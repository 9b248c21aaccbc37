/*
 * A ringtone picker preference whose current choice is read from the account manager for one
 * account id, with the row background styled like the other app preferences. setAccountId should
 * be called before the picker opens, since onRestoreRingtone looks the ringtone up by mAccountId,
 * which stays -1 until then.
 */
package com.garnelio.settings.preference;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.RingtonePreference;
import android.util.AttributeSet;
import android.view.View;

import com.cynonex.wave.R;
import com.garnelio.account.AccountManager;
import com.garnelio.common.ColorDrawableUtils;
import com.garnelio.common.sdkversion.SDKVersionWrapper;
import com.garnelio.settings.uicontroller.ColorsController;

public class DefaultRingtonePreference extends RingtonePreference {

	private int mAccountId = -1;
	
	public DefaultRingtonePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setAccountId(int accountId) {
		mAccountId = accountId;
	}

	@Override
	protected void onPrepareRingtonePickerIntent(Intent ringtonePickerIntent) {
		super.onPrepareRingtonePickerIntent(ringtonePickerIntent);
	}

	/**
	 * Replaces the usual lookup from this preference's own persisted value with the ringtone
	 * stored for the account.
	 */
	@Override
	protected Uri onRestoreRingtone() {
		return AccountManager.instance().getRintoneUri(getContext(), mAccountId);
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		int defaultColor = ColorsController.getDefaultColor(getContext());
		int normalColor = getContext().getResources().getColor(ColorDrawableUtils.getThemeAttrResourceId(getContext(), R.attr.list_item_bg));
		SDKVersionWrapper.instance().setBackgroundDrawable(view, ColorDrawableUtils.getPressedStateListColorDrawable(getContext(), defaultColor, normalColor));
	}

}
