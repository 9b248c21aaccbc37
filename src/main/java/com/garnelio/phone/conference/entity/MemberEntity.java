/*
 * One conference participant, identified by a phone number and an account id, optionally tied to a
 * LineObj from which the name, number and account can be taken. equals and hashCode use only the
 * account id and number, so ConferenceEntity's member set treats two entries with the same pair as
 * one member, whatever their name, id or line.
 */
package com.garnelio.phone.conference.entity;

import android.text.TextUtils;

import com.garnelio.phone.base.LineObj;

import java.io.Serializable;

public class MemberEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Stays -1 unless the four-argument constructor or setId sets it.
     */
    private long mId = -1;
    private String mName;
    private String mNumber;
    private int mAccountId;
    private LineObj mLineObj;

    public MemberEntity(long _id, String _name, String _number, int _accountId) {
        mId = _id;
        mName = _name;
        mNumber = _number;
        mAccountId = _accountId;
    }

    public MemberEntity(String _name, String _number, int _accountId) {
        mName = _name;
        mNumber = _number;
        mAccountId = _accountId;
    }

    public MemberEntity(LineObj line) {
        mLineObj = line;
        mName = line.getCallerName();
        mNumber = line.getCallerNumber();
        mAccountId = line.mAccount;
    }

    /**
     * Uses the given string as both the name and the number.
     */
    public MemberEntity(String name, int _accountId) {
        mName = name;
        mNumber = name;
        mAccountId = _accountId;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    /**
     * Prefers the stored name, then the line's caller name, then the number. A member loaded from
     * the database has an empty name, so it shows the caller name if a line is attached and the
     * number otherwise.
     */
    public String getName() {
        if (!TextUtils.isEmpty(mName)) {
            return mName;
        }
        String lineName = mLineObj != null ? mLineObj.getCallerName() : null;
        return TextUtils.isEmpty(lineName) ? mNumber : lineName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String number) {
        this.mNumber = number;
    }

    public LineObj getLineObj() {
        return mLineObj;
    }

    public void setLineObj(LineObj lineObj) {
        this.mLineObj = lineObj;
    }

    public int getAccountId() {
        return mAccountId;
    }

    public void setAccountId(int accountId) {
        this.mAccountId = accountId;
    }
    @Override
    public boolean equals(Object o) {
        if(o instanceof MemberEntity){
            MemberEntity me  = (MemberEntity) o;
            if(me.mAccountId == mAccountId && TextUtils.equals(me.mNumber, mNumber))
                return true;
        }
        return false;
    }
    @Override
    public int hashCode() {
        // Matches equals by using the same two fields. It throws NullPointerException when the
        // number is null.
        return mAccountId + mNumber.hashCode();
    }
}
