/*
 * Holds one SIP account's settings and status flags as a Parcelable value object. writeToParcel
 * and the Account(Parcel) constructor use one shared field order, and CREATOR calls that
 * constructor to rebuild instances. Some getters fill in fallbacks: the account name and auth ID
 * fall back to the SIP user ID, and the ringtone falls back to the system default ringtone URI.
 * The call-center object and the written flag are held in memory only and are not part of the
 * parcel.
 */
package com.garnelio.account;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;

public class Account  implements Parcelable{
	
	//call center
	private BsCallCenter mBsCallCenter;
	
	private int mAccountID;
	private String mAccountName;
	private String mSipServer;
	private String mSecSipServer;
	private String mSipUserID;
	private String mSipAuthID;
	private String mSipAuthPassword;
	private String mVoiceMailUserID;
	private String mDisplayName;
	private boolean mActive;
	private boolean mRegistered;
	private boolean mScaEnable;
	private boolean mBargeInEnable;
	private String mRingtone;
	private boolean mCallForward;

	public static final int ACCOUNT_INDEX = 301;
	
	public Account() {
		
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Writes fields in the exact order the Account(Parcel) constructor reads them, with each
	 * boolean as a single byte 1 or 0. Adding or reordering a field here without matching that
	 * constructor shifts every later read.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mAccountID);
		dest.writeString(mAccountName);
		dest.writeString(mSipServer);
		dest.writeString(mSecSipServer);
		dest.writeString(mSipUserID);
		dest.writeString(mSipAuthID);
		dest.writeString(mSipAuthPassword);
		dest.writeString(mVoiceMailUserID);
		dest.writeString(mDisplayName);
		dest.writeByte((byte)(mActive ? 1 : 0));
		dest.writeByte((byte)(mRegistered ? 1 : 0));
		dest.writeByte((byte)(mScaEnable ? 1 : 0));
		dest.writeByte((byte)(mBargeInEnable ? 1 : 0));
		dest.writeString(mRingtone);
		dest.writeByte((byte)(mCallForward ? 1 : 0));
	}
	
	public Account(int accountID,String accountName)
	{
		mAccountID =accountID;
		mAccountName = accountName;
	}

	
    public int getAccountID() {
		return mAccountID;
	}

	public void setAccountID(int accountID) {
		mAccountID = accountID;
	}

	/**
	 * When the stored name is null or empty, this copies mSipUserID into mAccountName and returns
	 * it. For example, name "" and user ID "1001" returns "1001", and afterwards
	 * getRealAccountName also returns "1001".
	 */
	public String getAccountName() {
		if(TextUtils.isEmpty(mAccountName))
		{
			mAccountName =mSipUserID;
		}
		return mAccountName;
	}

	/**
	 * Returns the raw field with no fallback, so it can be null or empty unless getAccountName has
	 * already filled it.
	 */
	public String getRealAccountName()
	{
		return mAccountName;
	}
	public void setAccountName(String accountName) {
		mAccountName = accountName;
	}
	
	public String getSipServer() {
		return mSipServer;
	}
	
	public void setSipServer(String sipServer) {
		mSipServer = sipServer;
	}
	
	public void setSecSipServer(String setSecSipServer) {
		mSecSipServer = setSecSipServer;
	}
	
	public String getSecSipServer() {
		return mSecSipServer;
	}

	public String getSipUserID() {
		return mSipUserID;
	}

	public void setSipUserID(String sipUserID) {
		mSipUserID = sipUserID;
	}

	public String getSipAuthID() {
		// An empty or null auth ID reads back as the SIP user ID.
		return TextUtils.isEmpty(mSipAuthID)?mSipUserID:mSipAuthID;
	}

	public void setSipAuthID(String sipAuthID) {
		// An empty argument takes the current mSipUserID at call time. Call setSipUserID first, or
		// an empty auth ID captures the older (possibly null) user ID.
		mSipAuthID = TextUtils.isEmpty(sipAuthID)?mSipUserID:sipAuthID;
	}

	public String getSipAuthPassword() {
		return mSipAuthPassword;
	}

	public void setSipAuthPassword(String sipAuthPassword) {
		mSipAuthPassword = sipAuthPassword;
	}

	public String getVoiceMailUserID() {
		return mVoiceMailUserID;
	}

	public void setVoiceMailUserID(String mVoiceMailUserID) {
		this.mVoiceMailUserID = mVoiceMailUserID;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}

	public boolean getActive() {
		return mActive;
	}

	public void setActive(boolean active) {
		mActive = active;
	}

	public boolean getRegistered() {
		return mRegistered;
	}

	public void setRegistered(boolean registered) {
		mRegistered = registered;
	}
	
	public boolean getScaEnable() {
		return mScaEnable;
	}

	public void setScaEnable(boolean scaEnable) {
		mScaEnable = scaEnable;
	}
	
	public boolean getBargeInEnable() {
		return mBargeInEnable;
	}
	public void setBargeInEnable(boolean BargeInEnable) {
		mBargeInEnable = BargeInEnable;
	}
	
	public void setRingtone(String ring)
	{
		mRingtone = ring ;
	}	
	public String getRingtone()
	{
		// Lazily stores the system default ringtone URI string, but only when the field is null;
		// an empty string is returned unchanged.
		if(mRingtone == null)mRingtone = Settings.System.DEFAULT_RINGTONE_URI.toString();
		return mRingtone;
	}
	
	public void setCallForward(boolean callForward)
	{
		mCallForward = callForward;
	}	
	
	public boolean isCallForward()
	{
		return mCallForward;
	}
	
	@Override
	public String toString() {
		// Uses getAccountName, so list displays show the user-ID fallback, and calling toString
		// can also fill mAccountName as a side effect.
		return getAccountName();
	}
	
	
    public static final Parcelable.Creator<Account> CREATOR = new Parcelable.Creator<Account>() {
        public Account createFromParcel(Parcel in) {
            return new Account(in);
        }

        public Account[] newArray(int size) {
            return new Account[size];
        }
    };
    
	/**
	 * Reads back in the same order writeToParcel wrote; mBsCallCenter and mAccountWritten are not
	 * read, so a copy made through CREATOR has a null call center and false written flag.
	 */
	public Account(Parcel in)
	{
		mAccountID = in.readInt();
	    mAccountName = in.readString();
	    mSipServer = in.readString();
	    mSecSipServer = in.readString();
	    mSipUserID = in.readString();
	    mSipAuthID = in.readString();
	    mSipAuthPassword = in.readString();
	    mVoiceMailUserID = in.readString();
	    mDisplayName = in.readString();
	    // Only a byte equal to 1 becomes true; any other value reads as false.
	    mActive = in.readByte() == 1;
	    mRegistered = in.readByte() == 1;
	    mScaEnable = in.readByte() == 1;
	    mBargeInEnable = in.readByte() == 1;
	    mRingtone = in.readString();
	    mCallForward = in.readByte() == 1;
	}

	/**
	 * Kept only in memory; this object is not written to the parcel.
	 */
	public void setBsCallCenter(BsCallCenter bsCallCenter) {
		mBsCallCenter = bsCallCenter ;
	}

	public BsCallCenter getBsCallCenter() {
		return mBsCallCenter;
	}

	//for account write
	private boolean mAccountWritten ;
	
	/**
	 * Held only in memory; not written to the parcel, so parceled copies start with false.
	 */
	public void setAccountWritten(boolean value )
	{
		mAccountWritten =value;
	}
	
	public boolean getAccountWritten()
	{
		return mAccountWritten;
	}
}
