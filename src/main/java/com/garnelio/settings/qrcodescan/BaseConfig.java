/*
 * Indexed apply forwards to plain apply, which returns false unless a subclass overrides it.
 */
package com.garnelio.settings.qrcodescan;

import android.content.Context;

public abstract class BaseConfig {
	
	public boolean apply(Context context, int accountId){
		return apply(context);
	}
	public boolean apply(Context context){
		return false;
	}
}
