/*
 * Holds shared static screen state and broadcast constants for messaging. The flags say whether
 * the message list or a conversation detail is on screen, and which group number and account that
 * detail shows.
 */
package com.garnelio.message;

public class MessageModule {

	public static boolean isMessageShowing = false;
	public static boolean isDetailShowing = false;
	/**
	 * MessageService.showNotification reads these two, only while isDetailShowing is true, to hold
	 * back a notification for the conversation already open.
	 */
	public static String mDetailGroupNumber = "";
	public static String mDetailGroupAccount = "";
	
	
	public static final String ACTION_MESSAGEDETAIL_CHANGE = "action.messagedetail.change";
	public static final String MESSAGE_UNREADCOUNT_CHANGE = "message.unreadcount.change";
	
	public static final String KEY_CHANGE_TYPE = "key_change_type";
	public static final String KEY_DELETE = "key_delete";
	public static final String KEY_INSERT = "key_insert";
	public static final String KEY_UPDATE = "key_update";
	public static final String KEY_DATA_ITEM = "key_data_item";
	public static final String KEY_POSITION = "key_postion";
	public static final String KEY_GROUP = "key_group";
	public static final String KEY_TITLE = "key_title";
	public static final String KEY_NOTIFICATION = "key_notification";
}
