/*
 * Root AccountConfig element: XStream maps its version attribute and every repeated Account child
 * onto these fields.
 */
package com.garnelio.settings.qrcodescan;

import android.content.Context;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

@XStreamAlias("AccountConfig")
public class AccountConfig extends BaseConfig {
	@XStreamAlias("version")
	@XStreamAsAttribute
	private String mVersion;

	@XStreamImplicit(itemFieldName = "Account")
	private List<AccountEntity> mAccounts;

	/**
	 * Applies every entity with the same index, even after one succeeds; true if any succeeded,
	 * false when there are no Account children.
	 */
	@Override
	public boolean apply(Context context, int index) {
		boolean hasApply = false;
		if (mAccounts != null) {
			for (AccountEntity entity : mAccounts) {
				if (entity.apply(context, index)) {
					if (hasApply == false) {
						hasApply = true;
					}
				}
			}
		}
		return hasApply;
	}
	
	public List<AccountEntity> getAccounts(){
		return mAccounts;
	}
}
