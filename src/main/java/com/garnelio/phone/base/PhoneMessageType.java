package com.garnelio.phone.base;

/**
 * Integer codes kept in LineObj.mMsg and passed to ConferenceView.handleMessage. They are compared
 * as plain ints, so each value must stay distinct.
 */
public class PhoneMessageType {

    public static final int MESSAGE_DEFAULT = 0;
    public static final int MESSAGE_TRANSFER_SUCCESSFUL = 1; //转接成功
    public static final int MESSAGE_TRANSFER_FAILED = 2; //转接失败
    public static final int MESSAGE_SRTP_ENFORE_FAILED = 3;//被加密失败
    public static final int MESSAGE_NO_RESPONSE = 4;//No Response
    public static final int MESSAGE_403_FORBIDDEN = 5; //403 Forbidden Reject
    public static final int MESSAGE_404_NOTFOUND = 6; //Not Found Error
    public static final int MESSAGE_TIMEOUT = 7; //Request Timeout
    public static final int MESSAGE_486_BUSY = 8; //486 Busy
    public static final int MESSAGE_488_NOT_ACCEPTABLE = 9; //488 Not Acceptable
    public static final int MESSAGE_DIAL_OR_SELECT_LINE = 10; //Please select line or Input a number
    public static final int MESSAGE_SELECT_LINE = 11;
    public static final int MESSAGE_TRANSFERRING = 12; //For transfer
    public static final int MESSAGE_SELECT_LINE_CONFERENCE = 13;
    public static final int MESSAGE_NOT_MATCH_DIAL_PLAN = 14; //number does not match dialplan
    
}
