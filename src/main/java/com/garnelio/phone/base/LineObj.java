/*
 * Holds the state of one call line as public fields, with getters and setters that add fallbacks
 * and derived values. The connect and ring-back timestamps are set once, from
 * SystemClock.elapsedRealtime, by the start...Check methods. getConnectingTimeCount and
 * getCallStartType read mConnectingTimestamp, so their results depend on whether
 * startCallingTimeCheck has run. Display getters fall back from name to number, and from the
 * locked call-log values to the caller number. The fields are public, so they can change without
 * going through the setters.
 */
package com.garnelio.phone.base;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;

public class LineObj {
    public boolean mIsNeedShowIPCBoard = false;
    public boolean mIsVideoBefore = false,
            mIsVideoComming = false, mIsVideo = false,
            mIsMute = false, mIsRemoteMute = false,
            mIsSrtp = false, mIsInConference = false,
            mIsReject = false, mTransfer = false,
            mIsHold = false;

    /**
     * Counter read only by isCanStartRingback, which needs a value of at least 2; nothing in this
     * class changes it.
     */
    public int mIsCallingCount = 0;
    /**
     * -1 until a seat is set; ConferenceManager.autoAddSeat hands out seat ids from 1 to 5.
     */
    public int mConferenceSeatID = -1;
    /**
     * The starting state 0 is one that isActive treats as not active; mMsg starts at
     * PhoneMessageType.MESSAGE_DEFAULT.
     */
    public int mState = 0,
            mPreState = 0,
            mAccount = 0,
            mMsg = PhoneMessageType.MESSAGE_DEFAULT;

    /**
     * All four stamps are SystemClock.elapsedRealtime milliseconds, and 0 means not yet set; the
     * check methods below rely on that 0 to set each stamp only once.
     */
    public long mConnectingTimestamp = 0, mStartTimestamp = 0, mRingBackConnectTimestamp = 0, mRingBackStartTimestamp = 0;
    public int mLightIndex = 0;
    /**
     * Strings start empty rather than null, so the empty checks and equals calls on them work on a
     * fresh object. mCallLogNumber and mCallLogName take precedence over the caller values in the
     * call-log getters.
     */
    public String mCallLogNumber = "", mCallLogName = "", mCallerNumber = "", mCallerName = "", mDtmfStr = "", mUseRingtone = "", mContactRingtone = "";
    public String mCallerPhotoUri;
    public long mCallerPhotoId;
    public Bitmap mCallerPhoto;
    public int mCallStartType = 0;
    public String mCodec, mVideoCodec;
    public int mLineId = -1;
    public boolean mHasWriteIcon = false, mFailInRinging = false, mCheckLineinfo = false;
    public boolean mIsAllowInviteVideo = true, mIsBinderTransfer = false;
    public boolean mIsAccept = false;
    /**
     * the time from where need record
     */
    public long mRecordFromTime = 0;

    public int getState() {
        return mState;
    }

    public int getPreState() {
        return mPreState;
    }

    public boolean isSrtp() {
        return mIsSrtp;
    }

    public int getAccountNumber() {
        return mAccount;
    }

    public int getMessageType() {
        return mMsg;
    }

    // seconds since the call connected, rounded to the nearest second
    public int getConnectingTimeCount() {
        // Returns 0 when no connect stamp is set or the elapsed time is not positive. A remainder
        // above 500 ms rounds up, so 2501 ms gives 3, while exactly 2500 ms gives 2.
        int mills = 0;
        if (mConnectingTimestamp != 0) {
            long spend =  SystemClock.elapsedRealtime() - mConnectingTimestamp;
            if (spend > 0){
                mills = (int) (spend / 1000);
                if((int)(spend % 1000) > 500){
                    mills ++;
                }
            }
        }
        return mills;
    }

    public long getRingBackStartTimestamp(){
        return this.mRingBackStartTimestamp;
    }

    public long getRingBackConnectingTimestamp() {
        return mRingBackConnectTimestamp;
    }

    public long getStartTimestamp() {
        return mStartTimestamp;
    }

    public long getConnectingTimestamp(){
        return mConnectingTimestamp;
    }

    public String getCallLogNumber() {
        // Only the empty string falls back to the caller number; a null stored through
        // setLockCallLogNumber is returned as null.
        return !"".equals(mCallLogNumber) ? mCallLogNumber : getCallerNumber();
    }

    public String getCallLogName() {
        // TextUtils.isEmpty treats null and empty alike, and the fallback is the caller number,
        // not the caller name.
        return !TextUtils.isEmpty(mCallLogName) ? mCallLogName : getCallerNumber();
    }

    /**
     * 锁定呼出通话记录的号码
     * @param str
     */
    public void setLockCallLogNumber(String str){
        // Overrides the value getCallLogNumber returns; storing an empty string brings back the
        // fallback to the caller number.
        mCallLogNumber = str;
    }

    /**
     * 锁定通话记录的名字
     * @param str
     */
    public void setLockCallLogName(String str){
        // Storing null or an empty string brings back the fallback in getCallLogName.
        mCallLogName = str;
    }

    public String getCallerNumber() {
        return mCallerNumber;
    }

    public String getCallerName() {
        // Falls back to the number when the name is null or empty.
        return !TextUtils.isEmpty(mCallerName) ? mCallerName : mCallerNumber;
    }

    public void setCallerName(String name) {
        // Html.fromHtml parses the name as HTML, so tags are dropped and entities such as &amp;
        // become plain characters before the name is stored.
        mCallerName = Html.fromHtml(name).toString();
    }

    public void setCallerNumber(String callerNumber) {
        this.mCallerNumber = callerNumber;
    }

    public void restetCallStartType() {
        // Also undoes the change from 1 to 3 that getCallStartType can make.
        mCallStartType = 0;
    }

    public String getCallerPhotoUri() {
        return mCallerPhotoUri;
    }

    public void setCallerPhotoUri(String callerPhotoUri) {
        this.mCallerPhotoUri = callerPhotoUri;
    }

    public long getCallerPhotoId() {
        return mCallerPhotoId;
    }

    public void setCallerPhotoId(long callerPhotoId) {
        this.mCallerPhotoId = callerPhotoId;
    }

    public void setCallerPhoto(Bitmap bm) {
        this.mCallerPhoto = bm;
    }

    public Bitmap getCallerPhoto() {
        return mCallerPhoto;
    }

    public int getCallStartType() {
        // an outgoing call that never connected
        if (mCallStartType == 1 && mConnectingTimestamp == 0) {
            mCallStartType = 3;
        }
        return mCallStartType;
    }

    public void setLineId(int lineidBase) {
        this.mLineId = lineidBase;
    }

    public int getLineId() {
        return mLineId;
    }

    public boolean isInConference() {
        return mIsInConference;
    }

    public void setInConference(boolean inConference) {
        this.mIsInConference = inConference;
    }

    public int getConferenceSeatID() {
        return mConferenceSeatID;
    }

    public void setConferenceSeatID(int seatID) {
        this.mConferenceSeatID = seatID;
    }

    public String getDtmfStr() {
        return mDtmfStr;
    }

    public void setDtmfStr(String dtmfStr) {
        this.mDtmfStr = dtmfStr;
    }

    public boolean isOnMute() {
        return mIsMute;
    }

    public void setOnMute(boolean mute) {
        this.mIsMute = mute;
    }

    public boolean isRemoteOnMute() {
        return mIsRemoteMute;
    }

    public void setRemoteOnMute(boolean mute) {
        this.mIsRemoteMute = mute;
    }

    public boolean isReject() {
        return this.mIsReject;
    }

    public void setReject(boolean isReject) {
        this.mIsReject = isReject;
    }

    public boolean isCanStartRingback(){
        // Needs a count of at least 2; 0 and 1 both return false.
        return this.mIsCallingCount > 1;
    }

    public boolean isVideo(){
        return mIsVideo;
    }

    public boolean isVideoBefore(){
        return mIsVideoBefore;
    }

    public boolean isVideoComming() {
        return mIsVideoComming;
    }

    public boolean isNeedShowIPCBoard(){
        return mIsNeedShowIPCBoard;
    }

    public String getUseRingtone(){
        return mUseRingtone;
    }

    public String getCodec(){
        // Maps a null codec to an empty string, so callers can use the result without a null
        // check.
        return mCodec == null ? "" : mCodec;
    }

    public void setCodec(String codec) {
        mCodec = codec;
    }

    public void startLight(int lightTime) {

    }

    public void closeLight() {

    }

    public void startCallingTimeCheck() {
        // Keeps the first stamp, so repeated calls do not restart the count in
        // getConnectingTimeCount or undo the check in getCallStartType.
        if (mConnectingTimestamp == 0) {
            this.mConnectingTimestamp = SystemClock.elapsedRealtime();
        }
    }

    public void startRingCallingTimeCheck(){
        // Same set-once rule for the ring-back connect stamp.
        if (mRingBackConnectTimestamp == 0) {
            this.mRingBackConnectTimestamp = SystemClock.elapsedRealtime();
        }
    }

    public boolean isActive(){
        // Every state other than 0 and 7 counts as active, so a new object is inactive until
        // mState changes.
        return mState != 7 && mState != 0;
    }

    public boolean isRinging(){
        // Exactly two state values count as ringing.
        return mState == 2
                || mState == 14;
    }

    public void setFailInRinging(boolean fail) {
        mFailInRinging = fail;
    }

    public boolean isFialInRinging() {
        return mFailInRinging;
    }

    public void setTansfer(boolean isTansfer){
        this.mTransfer = isTansfer;
    }

    public boolean isTansfer(){
        return mTransfer;
    }

    public void setContactRingtone(String contactRingtoneUri) {
        mContactRingtone = contactRingtoneUri;
    }

    public String getContactRingtone() {
        return mContactRingtone;
    }

    public boolean isCheckLineinfo(){
        return mCheckLineinfo;
    }

    public void setCheckLineinfo(boolean checkLine){
        mCheckLineinfo = checkLine;
    }

    /**
     * The camera face starts at 1, and the video width and height stay at -1 until a size is
     * stored.
     */
    public int mCurrentCameraFace = 1;
    public int mVideoWidth = -1, mVideoHeight = -1;

    /*GDS*/
    public boolean mIsGDS = false;
    public String mGDSPassword = "";
    public int mGDSResult = 0, mGDSErrorCode = -1;

    public void setRecordFromTime(long recordFromTime) {
        this.mRecordFromTime = recordFromTime;
    }

    public long getRecordFromTime(){
        return mRecordFromTime;
    }

    @Override
    public String toString() {
        // Builds one line naming each field with its current value; null fields print as "null",
        // and the bitmap prints through its own toString.
        return "LineObj [mIsNeedShowIPCBoard=" + mIsNeedShowIPCBoard + ", mIsVideoBefore="
               + mIsVideoBefore + ", mIsVideoComming=" + mIsVideoComming + ", mIsVideo=" + mIsVideo
               + ", mIsMute=" + mIsMute + ", mIsRemoteMute=" + mIsRemoteMute + ", mIsSrtp=" + mIsSrtp
               + ", mIsInConference=" + mIsInConference + ", mIsReject=" + mIsReject + ", mTransfer="
               + mTransfer + ", mIsHold=" + mIsHold + ", mIsCallingCount=" + mIsCallingCount
               + ", mConferenceSeatID=" + mConferenceSeatID + ", mState=" + mState + ", mPreState="
               + mPreState + ", mAccount=" + mAccount + ", mMsg=" + mMsg + ", mConnectingTimestamp="
               + mConnectingTimestamp + ", mStartTimestamp=" + mStartTimestamp
               + ", mRingBackConnectTimestamp=" + mRingBackConnectTimestamp
               + ", mRingBackStartTimestamp=" + mRingBackStartTimestamp + ", mLightIndex="
               + mLightIndex + ", mCallLogNumber=" + mCallLogNumber + ", mCallLogName="
               + mCallLogName + ", mCallerNumber=" + mCallerNumber + ", mCallerName=" + mCallerName
               + ", mDtmfStr=" + mDtmfStr + ", mUseRingtone=" + mUseRingtone + ", mContactRingtone="
               + mContactRingtone + ", mCallerPhotoUri=" + mCallerPhotoUri + ", mCallerPhotoId="
               + mCallerPhotoId + ", mCallerPhoto=" + mCallerPhoto + ", mCallStartType="
               + mCallStartType + ", mCodec=" + mCodec + ", mVideoCodec=" + mVideoCodec
               + ", mLineId=" + mLineId + ", mHasWriteIcon=" + mHasWriteIcon + ", mFailInRinging="
               + mFailInRinging + ", mCheckLineinfo=" + mCheckLineinfo + ", mIsAllowVitateVideo="
               + mIsAllowInviteVideo + ", mIsBinderTransfer=" + mIsBinderTransfer + ", mIsAccept="
               + mIsAccept + ", mRecordFromTime=" + mRecordFromTime + ", mCurrentCameraFace="
               + mCurrentCameraFace + ", mVideoWidth=" + mVideoWidth + ", mVideoHeight="
               + mVideoHeight + ", mIsGDS=" + mIsGDS + ", mGDSPassword=" + mGDSPassword
               + ", mGDSResult=" + mGDSResult + ", mGDSErrorCode=" + mGDSErrorCode + "]";
    }
}
