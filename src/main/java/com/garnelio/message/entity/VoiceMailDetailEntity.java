/*
 * Holds one account's voicemail counts (new and total, plus new and total urgent), set by the
 * constructor in argument order and read through public fields.
 */
package com.garnelio.message.entity;

public class VoiceMailDetailEntity {

    public int mAccountId; //账户id
    public int mNewVMail; //新语音信箱
    public int mTotalVMail; //总语音信箱
    public int mNewUrgentVMail;
    public int mTotalUrgentVMail;

    public VoiceMailDetailEntity(int accountID,int newVMail, int totalVMail, int newUrgentVMail, int totalUrgentVMail) {
        mAccountId = accountID;
        mNewVMail = newVMail;
        mTotalVMail = totalVMail;
        mNewUrgentVMail = newUrgentVMail;
        mTotalUrgentVMail = totalUrgentVMail;
    }
}
