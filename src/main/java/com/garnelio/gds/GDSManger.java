/*
 * Gives callers one shared entry point to the stored GDS account slots, forwarding each call to a
 * single GDSService created along with the instance.
 */
package com.garnelio.gds;

import android.content.Context;

import java.util.List;

public class GDSManger {
	private GDSService mService;
	private static GDSManger mGDSManger = null;

	/**
	 * Creates the instance lazily on first call; later calls return the same object and therefore
	 * the same GDSService.
	 */
	public static GDSManger instance() {
		if (mGDSManger == null) {
			mGDSManger = new GDSManger();
		}
		return mGDSManger;
	}

	private GDSManger() {
		mService = new GDSService();
	}
	
	public void removeAccount(Context context, int account) {
		mService.removeAccount(context, account);
	}

	public List<GDSEntity> getAccounts(){
		return mService.getAccounts();
	}
	
	public void saveAccount(int accountID, GDSEntity accountEntity) {
		mService.updateAccount(accountID, accountEntity);
	}

	public GDSEntity getAcount(int accountID){
		return mService.getAccount(accountID);
	}
	
}
