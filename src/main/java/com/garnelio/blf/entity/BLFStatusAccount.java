/*
 * Pairs a presence status with the account id it was reported for, passing priority and status
 * value through from the status.
 */
package com.garnelio.blf.entity;

public class BLFStatusAccount {
	private BLFStatus mBLFStatus;  // 帐号对应的状态
	private int mAccountId;       // 对应的帐号id
	
	public BLFStatusAccount(BLFStatus status, int id) {
		// A null status becomes OFFLINE so getPriority and getStatusValue always have a status to
		// read; setBLFStatus applies no such default.
		mBLFStatus = status==null?BLFStatus.OFFLINE:status;
		mAccountId	   = id;
	}
	
	public void setBLFStatus(BLFStatus status) {
		mBLFStatus = status;
	}
	
	public BLFStatus getBLFStatus() {
		return this.mBLFStatus;
	}
	
	public void setAccountId(int accountid) {
		mAccountId = accountid;
	}
	
	public int getAccountId() {
		return mAccountId;
	}
	
	public int getPriority() {
		return mBLFStatus.getPriority();
	}
	
	public int getStatusValue() {
		return mBLFStatus.getStatusValue();
	}
}
