/*
 * Carries one stored account's identity and credentials plus the slot number it came from, and
 * lets Android move it between components as a Parcelable.
 */
package com.garnelio.gds;

import android.os.Parcel;
import android.os.Parcelable;

public class GDSEntity implements Parcelable {

	/**
	 * Stays -1 until a slot is assigned; GDSService sets it to the slot the entity was read from.
	 */
	private int mGDSIndex = -1;
	private String mAccountType;// 账户类型
	private int mAccountIndex;// 账户类型对应的Index
	private String mGDSName;
	private String mGDSUserID;
	private String mGDSPassword;

	/**
	 * Returns 0 because no field is a file descriptor, so no special contents need flagging.
	 */
	public int describeContents() {
		return 0;
	}

	public int getGDSIndex() {
		return mGDSIndex;
	}

	public void setGDSIndex(int mGDSIndex) {
		this.mGDSIndex = mGDSIndex;
	}

	public String getAccountType() {
		return mAccountType;
	}

	public void setAccountType(String mAccountType) {
		this.mAccountType = mAccountType;
	}

	public int getAccountIndex() {
		return mAccountIndex;
	}

	public void setAccountIndex(int mAccountIndex) {
		this.mAccountIndex = mAccountIndex;
	}

	public String getGDSName() {
		return mGDSName;
	}

	public void setGDSName(String mGDSName) {
		this.mGDSName = mGDSName;
	}

	public String getGDSUserID() {
		return mGDSUserID;
	}

	public void setGDSUserID(String mGDSUserID) {
		this.mGDSUserID = mGDSUserID;
	}

	public String getGDSPassword() {
		return mGDSPassword;
	}

	public void setGDSPassword(String mGDSPassword) {
		this.mGDSPassword = mGDSPassword;
	}

	/**
	 * Field order here is the wire format that CREATOR reads back: int, string, int, then three
	 * strings.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mGDSIndex);
		dest.writeString(mAccountType);
		dest.writeInt(mAccountIndex);
		dest.writeString(mGDSName);
		dest.writeString(mGDSUserID);
		dest.writeString(mGDSPassword);
	}

	/**
	 * Reads fields in exactly the order writeToParcel wrote them; changing the order on only one
	 * side shifts every later field into the wrong member.
	 */
	public static final Parcelable.Creator<GDSEntity> CREATOR = new Parcelable.Creator<GDSEntity>() {
		public GDSEntity createFromParcel(Parcel source) {
			GDSEntity entity = new GDSEntity();
			entity.mGDSIndex = source.readInt();
			entity.mAccountType = source.readString();
			entity.mAccountIndex = source.readInt();
			entity.mGDSName = source.readString();
			entity.mGDSUserID = source.readString();
			entity.mGDSPassword = source.readString();
			return entity;
		}

		public GDSEntity[] newArray(int size) {
			return new GDSEntity[size];
		}
	};

	@Override
	public String toString() {
		return "GDSEntity [mGDSIndex=" + mGDSIndex + ", mAccountType="
				+ mAccountType + ", mAccountIndex=" + mAccountIndex
				+ ", mGDSName=" + mGDSName + ", mGDSUserID=" + mGDSUserID
				+ ", mGDSPassword=" + mGDSPassword + "]";
	}

}
