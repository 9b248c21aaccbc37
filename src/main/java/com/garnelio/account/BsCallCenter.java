package com.garnelio.account;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable holder of agent, hotel and call-center fields; the parcel layout is the exact field
 * order used by writeToParcel and the Parcel constructor.
 */
public class BsCallCenter implements Parcelable {
    
    // Agent Status
    private int            agentStatus             = -1;
    private String         agentCode;
    private String         hotelGuestAddr;
    private String         hotelNonce;
    private String         hotelResult;
    private int            hotelTime               = -1;
    private int            ccenterNumber           = -1;
    private String[]       ccenterName;
    private int            ccenterNameLength       = 0;
    private String[]       ccenterStatus;
    private int            ccenterStatusLength     = 0;
    private String         cInfoWaitTime;
    private String         cInfoUsrName;
    private String         cInfoCenterName;
    private String         cInfoSessionNum;
    private String         cInfoMaxTime;

    public BsCallCenter() {

    }

    /**
     * Reads fields in the same order writeToParcel writes them; adding, removing or reordering a
     * field on one side only shifts every later read.
     */
    public BsCallCenter(Parcel pl) {
        // Agent Status
        this.agentStatus = pl.readInt();
        this.agentCode = pl.readString();
        this.hotelGuestAddr = pl.readString();
        this.hotelNonce = pl.readString();
        this.hotelResult = pl.readString();
        this.hotelTime = pl.readInt();
        this.ccenterNumber = pl.readInt();
        // array lengths are written ahead of the optional arrays
        this.ccenterNameLength = pl.readInt();
        // An array is read only when its length written before it is positive, so an empty array
        // is not sent and comes back as null.
        if(ccenterNameLength > 0) {
            this.ccenterName = pl.createStringArray();
        }
        this.ccenterStatusLength = pl.readInt();
        // Same rule as the name list: no status array is read unless its length is positive.
        if(ccenterStatusLength > 0) {
            this.ccenterStatus = pl.createStringArray();
        }
        // _BsCallCenterInfo
        this.cInfoWaitTime = pl.readString();
        this.cInfoUsrName = pl.readString();
        this.cInfoCenterName = pl.readString();
        this.cInfoSessionNum = pl.readString();
        this.cInfoMaxTime = pl.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Each array is written only when its stored length is positive, matching the conditional
     * reads in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Agent Status
        dest.writeInt(this.agentStatus);
        dest.writeString(this.agentCode);
        dest.writeString(this.hotelGuestAddr);
        dest.writeString(this.hotelNonce);
        dest.writeString(this.hotelResult);
        dest.writeInt(this.hotelTime);
        dest.writeInt(this.ccenterNumber);
        dest.writeInt(this.ccenterNameLength);
        // The length field, not the array, decides whether the array is written, so the two must
        // agree before parceling.
        if(ccenterNameLength > 0) {
            dest.writeStringArray(this.ccenterName);
        }
        dest.writeInt(this.ccenterStatusLength);
        if(ccenterStatusLength > 0) {
            dest.writeStringArray(this.ccenterStatus);
        }
        // _BsCallCenterInfo
        dest.writeString(this.cInfoWaitTime);
        dest.writeString(this.cInfoUsrName);
        dest.writeString(this.cInfoCenterName);
        dest.writeString(this.cInfoSessionNum);
        dest.writeString(this.cInfoMaxTime);
    }

    /**
     * Agent Status
     * @param status
     */
    public void setAgentStatus(int status) {
        this.agentStatus = status;
    }
    /**
     * Agent Status
     * @return agentStatus
     */
    public int getAgentStatus() {
        return this.agentStatus;
    }
    /**
     * Agent Code: call-center agent code
     * @param code
     */
    public void setAgentCode(String code) {
        this.agentCode = code;
    }
    /**
     * Agent Code: call-center agent code
     * @return agentCode
     */
    public String getAgentCode() {
        return this.agentCode;
    }
    /**
     * Hotel Guest Address: guest address
     * @param address
     */
    public void setHotelGuestAddr(String address) {
        this.hotelGuestAddr = address;
    }
    /**
     * Hotel Guest Address: guest address
     * @return hotelGuestAddr
     */
    public String getHotelGuestAddr() {
        return this.hotelGuestAddr;
    }
    /**
     * Hotel Nonce
     * @param nonce
     */
    public void setHotelNonce(String nonce) {
        this.hotelNonce = nonce;
    }
    /**
     * Hotel Nonce
     * @return hotelNonce
     */
    public String getHotelNonce() {
        return this.hotelNonce;
    }
    /**
     * Hotel Result
     * @param result
     */
    public void setHotelResult(String result) {
        this.hotelResult = result;
    }
    /**
     * Hotel Result
     * @return hotelResult
     */
    public String getHotelResult() {
        return this.hotelResult;
    }
    /**
     * Hotel Time
     * @param time
     */
    public void setHotelTime(int time) {
        this.hotelTime = time;
    }
    /**
     * Hotel Time
     * @return hotelTime
     */
    public int getHotelTime() {
        return this.hotelTime;
    }
    /**
     * Call Center Number
     * @param number
     */
    public void setCCenterNumber(int number) {
        this.ccenterNumber = number;
    }
    /**
     * Call Center Number
     * @return ccenterNumber
     */
    public int getCCenterNumber() {
        return this.ccenterNumber;
    }
    /**
     * Call Center Name: name list
     * @param name
     */
    public void setCCenterName(String[] name) {
        // Only a non-null array updates the stored length that writeToParcel checks; e.g. three
        // names give ccenterNameLength 3.
        this.ccenterName = name;
        if(name!=null){ccenterNameLength=name.length;}
    }
    /**
     * Call Center Name: name list
     * @return ccenterName
     */
    public String[] getCCenterName() {
        return this.ccenterName;
    }
    /**
     * Call Center Status: status list
     * @param status
     */
    public void setCCenterStatus(String[] status) {
        // As with the name list, the stored length follows a non-null array and decides whether
        // the array is parceled.
        this.ccenterStatus = status;
        if(status!=null){ccenterStatusLength = status.length;}
    }
    /**
     * Call Center Status: status list
     * @return ccenterStatus
     */
    public String[] getCCtenterStatus() {
        return this.ccenterStatus;
    }
    /**
     * Call Center Info: waiting time
     * @param time
     */
    public void setCInfoWaitTime(String time) {
        this.cInfoWaitTime = time;
    }
    /**
     * Call Center Info: waiting time
     * @return cInfoWaitTime
     */
    public String getCInfoWaitTime() {
        return this.cInfoWaitTime;
    }
    /**
     * Call Center Info: user name
     * @param name
     */
    public void setCInfoUsrName(String name) {
        this.cInfoUsrName = name;
    }
    /**
     * Call Center Info: user name
     * @return cInfoUsrName
     */
    public String getCInfoUsrName() {
        return this.cInfoUsrName;
    }
    /**
     * Call Center Info: center name
     * @param name
     */
    public void setCInfoCenterName(String name) {
        this.cInfoCenterName = name;
    }
    /**
     * Call Center Info: center name
     * @return cInfoCenterName
     */
    public String getCInfoCenterName() {
        return this.cInfoCenterName;
    }
    /**
     * Call Center Info: Session Number
     * @param number
     */
    public void setCInfoSessionNumber(String number) {
        this.cInfoSessionNum = number;
    }
    /**
     * Call Center Info: Session Number
     * @return cInfoSessionNum
     */
    public String getCInfoSessionNumber() {
        return this.cInfoSessionNum;
    }
    /**
     * Call Center Info: Max Time
     * @param time
     */
    public void setCInfoMaxTime(String time) {
        this.cInfoMaxTime = time;
    }
    /**
     * Call Center Info: Max time
     * @return cInfoMaxTime
     */
    public String getCInfoMaxTime() {
        return this.cInfoMaxTime;
    }
    
    /**
     * Android finds this creator by the static field name CREATOR when it unparcels the object.
     */
    public static final Parcelable.Creator<BsCallCenter> CREATOR = new Parcelable.Creator<BsCallCenter>() {

        @Override
        public BsCallCenter createFromParcel(Parcel pl) {
            return new BsCallCenter(pl);
        }

        @Override
        public BsCallCenter[] newArray(int size) {
            return new BsCallCenter[size];
        }
    };
}
