/*
 * Provides one lazily created facade that forwards account reads and updates to a single
 * AccountService. After most changes it sends "cfupdated" and, where needed, "restart_stack" GUI
 * events to PhoneJNI for the affected account. It keeps the default account ID in shared
 * preferences, tells the BLF manager and foreground service about it, and broadcasts the change.
 * It also maps per-account setting tags to arrays of NVRAM key names indexed by order ID, and
 * turns native register-status events into account-changed broadcasts.
 */
package com.garnelio.account;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.garnelio.blf.BLFManager;
import com.garnelio.common.Log;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.connect.NvramJNI;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.message.entity.VoiceMailEntity;
import com.garnelio.phone.manager.ForegroundService;

public class AccountManager {
	
	/**
	 * Created on the first call to instance() and reused after that.
	 */
	private static AccountManager mAccountManager=null;
	
	/**
	 * isAccountsFull compares the written-account count with this value for equality.
	 */
	public static final int ACCOUNTS_MAXIMUM= 6;
	public static final String ACCOUNT_CHANGED_ACTION= "com.garnelio.acccount_changed";
	public static final String ACCOUNT_ID= "account_id";
	public static final String REGISTER_STATUS= "status";
	/**
	 * Status codes arrive as objects[0] of the register-status event; any value other than
	 * REGISTERED is handled as not registered.
	 */
	public static final int REGISTERED = 2;
	public static final int UNREGISTERED= 3;
	/**
	 * Every account read and write in this class goes through this one service instance.
	 */
	private AccountService mService = new AccountService();
	public static final String PREFERENCE_DEFAULT_ACCOUNT= "default_account";
	public static final String SET_DEFAULT_ACCOUNT= "com.garnelio.set_defaultaccount";
	public static final String SIG_REGISTER_STATUS = "status";

	
	public static AccountManager instance()
	{
		if(mAccountManager == null)
			mAccountManager = new AccountManager();
		return mAccountManager;
	}
	
	private AccountManager()
	 {}
	
	/**
	 * Persists the order ID first, then updates the BLF manager and the foreground register
	 * indicator, and last broadcasts SET_DEFAULT_ACCOUNT with the ID in the ACCOUNT_ID extra.
	 */
	public void setDefaultAccount(Context context,int orderID)
	{
		SharePreferenceUtil.setInt(context, PREFERENCE_DEFAULT_ACCOUNT, orderID);
		BLFManager.instance(context).onDefaultAccountStatusChange(orderID);
		ForegroundService.showDefaultAccountRegisterState(orderID);
		Intent i =new Intent(AccountManager.SET_DEFAULT_ACCOUNT);
		i.putExtra(AccountManager.ACCOUNT_ID, orderID);
		context.sendBroadcast(i);
	}
	
	
	/**
	 * Returns the stored default account id, or defaultval when no account is active.
	 */
	public int getDefaultAccountID(Context context,int defaultval)
	{
		Account[] accounts = getActiveAccounts();
		if(accounts == null || accounts.length == 0)
		{
			return defaultval;
		}
		// The stored ID is not checked against the active accounts. For example, a stored 4 is
		// returned even when only account 0 is active.
		return SharePreferenceUtil.getInt(context, PREFERENCE_DEFAULT_ACCOUNT, defaultval);
	}
	
	/**
	 * Removes the account from the service and deletes its voicemail data, then sends "cfupdated"
	 * and "restart_stack" for the account ID to the native stack.
	 */
	public void removeAccount(Context context,int AccountID,Account account)
	{
		mService.removeAccount(context,AccountID,account);
		VoiceMailEntity.instance(context).deleteAccount(AccountID);
		PhoneJNI.instance().handleGuiEvent("cfupdated");
		PhoneJNI.instance().handleGuiEvent("restart_stack",AccountID);
	}

	/**
	 * Same removal and voicemail cleanup, but sends no native events.
	 */
	public void removeAccountWithoutCfup(Context context,int AccountID)
	{
		mService.removeAccount(context,AccountID);
		VoiceMailEntity.instance(context).deleteAccount(AccountID);
	}

	
	public Account[] getAccounts() {
		return mService.getAccounts();
	}
	
	public Account[] getRegAccounts() {
		return mService.getRegAccounts();
	}


	public Account[] getRegAccountsByOrder() {
		return mService.getRegAccounts();
	}

	public Account[] getWrittenAccounts()
	{
		return mService.getWrittenAccounts();		
	}

	public boolean isAccountsFull()
	{
		// True only when exactly ACCOUNTS_MAXIMUM (6) accounts are written.
		return mService.getWrittenAccounts().length == ACCOUNTS_MAXIMUM ;			
	}
	
	public Account[] getNotWrittenAccounts()
	{
		return mService.getNotWrittenAccounts();		
	}


	public Account[] getActiveAccounts() {
		return mService.getActiveAccounts();
	}
    
	
	public Account[] getActiveWithAccountWritten()
	{
		return mService.getActiveWithAccountWritten();
	}
	
	
	public Account getAccountByAccountID(int AccID) {
		return mService.getAccountByAccountID(AccID);
	}

    /**
     * Returns "" instead of null for an unknown ID, though a found account can still return a null
     * server.
     */
    public String getSipServerByAccountID(int AccID)
    {
        Account account =  mService.getAccountByAccountID(AccID);
        if(account == null)
        {
        	return "";
        }
        return account.getSipServer();
    }
    
    public String getAccountNameByAccountID(int AccID)
    {
        Account account =  mService.getAccountByAccountID(AccID);
        if(account == null)
        {
        	return "";
        }
        // getAccountName substitutes the SIP user ID when the name is empty.
        return account.getAccountName();
    }
	
	public Account getAccountByOrderID(int index) {
		return mService.getAccountByOrderID(index);
	}

	
	public void setRingtone(int idx,String ringtone)
	{
	    mService.setRingtone( idx, ringtone);
	}

	public void setOutboundProxy(int idx,String OutboundProxy)
	{
	    mService.setOutboundProxy(idx, OutboundProxy);
	}	
	
	public void setSedOutboundProxy(int idx,String OutboundProxy)
	{
	    mService.setSedOutboundProxy(idx, OutboundProxy);
	}	


	
	/**
	 * Stores the account, then sends "cfupdated" and restarts the stack for this order ID.
	 */
	public void updateAccount(int orderId, Account account ,Context context) {
		mService.updateAccount(orderId, account,context);
		PhoneJNI.instance().handleGuiEvent("cfupdated");
		PhoneJNI.instance().handleGuiEvent("restart_stack",orderId);
	}

	/**
	 * Changes only the active flag, then sends the same two native events as updateAccount.
	 */
	public void updateAccountActive(int orderId, boolean active) {
		mService.updateAccountActive(orderId, active);
		PhoneJNI.instance().handleGuiEvent("cfupdated");
		PhoneJNI.instance().handleGuiEvent("restart_stack",orderId);
	}
	
	/**
	 * With isRegister false the change is stored and "cfupdated" is sent, but the stack is not
	 * restarted.
	 */
	public void updateAccount(int orderId, Account account, boolean isRegister,Context context) {
		mService.updateAccount(orderId, account,context);
		PhoneJNI.instance().handleGuiEvent("cfupdated");
		if(isRegister)
			PhoneJNI.instance().handleGuiEvent("restart_stack",orderId);
	}

	
	public void updateAccount(Context context,int orderId, Account account) {
		updateAccount(orderId, account,context);
	}

	/**
	 * This and the other Context overloads ignore the context and delegate to the plain versions.
	 */
	public Account[] getAccounts(Context context) {
		return getAccounts();
	}

	public Account[] getRegAccounts(Context context) {
		return getRegAccounts();
	}

	public Account[] getRegAccountsByOrder(Context context) {
		return getRegAccountsByOrder();
	}

	public Account[] getActiveAccounts(Context context) {
		return getActiveAccounts();
	}

	public Account getAccountByAccountID(Context context, int AccID) {
		return getAccountByAccountID(AccID);
	}

	public Account getAccountByOrderID(Context context, int orderId) {
		return getAccountByOrderID(orderId);
	}

	
	//call center
	public void updateBsCallCenter(int orderId, BsCallCenter bsCallCenter) {
		// Sends only "cfupdated"; the stack is not restarted for call-center changes.
		mService.updateBsCallCenter(orderId ,bsCallCenter);
		PhoneJNI.instance().handleGuiEvent("cfupdated");
	}
	
	public BsCallCenter getBsCallCenter(int orderId) {
		return mService.getBsCallCenter(orderId);
	}
	
	/**
	 * Column names for the advanced account view; the last two entries come from
	 * AccountPreferenceColumn rather than AccountAdvanceColumn.
	 */
	public static String[] AccountAdvanceProperties = {
		AccountAdvanceColumn.ACTIVE, 
		AccountAdvanceColumn.ACCOUNT_NAME,
		AccountAdvanceColumn.SIP_SERVER,
	    AccountAdvanceColumn.OUTBOUND_PROXY,
	    AccountAdvanceColumn.SIP_USER_ID,
	    AccountAdvanceColumn.SIP_AUTH_ID, 
	    AccountAdvanceColumn.SIP_AUTH_PASSWORD,
		AccountAdvanceColumn.VOICE_MAIL_USER_ID,
        AccountAdvanceColumn.DISPLAY_NAME,
		AccountAdvanceColumn.SCA_ENABLE,
		AccountAdvanceColumn.BARGEIN_ENABLE,
		AccountAdvanceColumn.REGISTERED,
		AccountAdvanceColumn.ID,
		AccountPreferenceColumn.RINGTONE,
		AccountPreferenceColumn.CALL_FORWARD
	};
	
	public static String[] AccountPreferenceProperties = {
		AccountPreferenceColumn.RINGTONE, 
		AccountPreferenceColumn.AUTO_ANSWER,
		AccountPreferenceColumn.CALL_FORWARD,

		AccountPreferenceColumn.UNCONDITIONAL,
		AccountPreferenceColumn.UNCONDITIONAL_TO,

		AccountPreferenceColumn.BY_CONDITION,
		AccountPreferenceColumn.BUSY_TO,

		AccountPreferenceColumn.NO_ANSWER_TO,
		AccountPreferenceColumn.NO_ANSWER_TIMEOUT,

		AccountPreferenceColumn.BY_TIME,
		AccountPreferenceColumn.STARTING_TIME,
		AccountPreferenceColumn.ENDING_TIME,
		AccountPreferenceColumn.IN_TIME_TO,
		AccountPreferenceColumn.OUT_TIME_TO
	};
	
	public static 	String[] AccountBsCallCenterProperties = {
		AccountBsCallCenterColumn.AGENT_STATUS,
		AccountBsCallCenterColumn.AGENT_CODE,
		AccountBsCallCenterColumn.HOTEL_GUEST_ADDR,
		AccountBsCallCenterColumn.HOTEL_NONCE,
		AccountBsCallCenterColumn.HOTEL_RESULT,
		AccountBsCallCenterColumn.HOTEL_TIME,
		AccountBsCallCenterColumn.CALL_CENTER_NUMBER,
		AccountBsCallCenterColumn.CALL_CENTER_NAME,
		AccountBsCallCenterColumn.CALL_CENTER_STATUS,
		AccountBsCallCenterColumn.CALL_INFO_WAIT_TIME,
		AccountBsCallCenterColumn.CALL_INFO_USER_NAME, 
		AccountBsCallCenterColumn.CALL_INFO_CENTER_NAME,
		AccountBsCallCenterColumn.CALL_INFO_SESSION_NUMBER, 
		AccountBsCallCenterColumn.CALL_INFO_MAX_TIME
	};

	/**
	 * Zero-based order indices for the six account slots, 0 through 5.
	 */
	public interface AccountID {
		public static final int ACCOUNT_1= 0;
		public static final int ACCOUNT_2= 1;
		public static final int ACCOUNT_3= 2;
		public static final int ACCOUNT_4= 3;
		public static final int ACCOUNT_5= 4;
		public static final int ACCOUNT_6= 5;
	}
	
	
	/**
	 * Accepts order IDs 0 to 6 inclusive. It resolves the tag to a key array and returns the NVRAM
	 * key name at that index. For example, RINGTONE with order ID 1 gives RINGTONE_NVRAM[1]. A
	 * null key, out-of-range ID or unmapped tag gives "".
	 */
	public String getKey(String key, int orderID)
	{
		if(key != null && orderID >=0 && orderID <= 6)
		{
			String[] keys = getKeys(key);
			return keys != null ? getKey(keys, orderID) : "";
		}
		return "";		
	}
	
	private String getKey(String[] keys, int orderID)
	{
		// Returns "" when the array has no element at orderID, for example order ID 6 with a
		// six-key array.
		if(keys == null || keys.length <= orderID)
			return "";
		if(orderID < 0 || orderID > 6)
			return "";
		return keys[orderID];
	}

	/**
	 * Same tag and range checks as getKey, but returns the stored value that mService.getValue
	 * reads for that slot.
	 */
	public String getValue(String key, int orderID)
	{
		if(key != null && orderID >=0 && orderID <= 6)
		{
			String[] keys = getKeys(key);
			return keys != null ? getValue(keys, orderID) : "";
		}
		return "";
	}

	/**
	 * Same checks as getValue, but reads through mService.getSafeValue instead.
	 */
	public String getSafeValue(String key, int orderID)
	{
		if(key != null && orderID >=0 && orderID <= 6)
		{
			String[] keys = getKeys(key);
			return keys != null ? getSafeValue(keys, orderID) : "";
		}
		return "";
	}
	private String getValue(String[] keys, int orderID)
	{
		if(keys == null || keys.length < orderID)
			return "";
		if(orderID < 0 || orderID > 6)
			return "";
		return mService.getValue(keys, orderID);
	}
	
	/**
	 * Matches tag by string equality. DTMF_SETTINGS, VEDIO_SETTINGS and any unlisted tag give
	 * null, which the public callers turn into "". The tag must be non-null; the callers check
	 * that first.
	 */
	private String[] getKeys(String tag)
	{
		String[] strs = null;
		if(tag.equals(AccountSettingsName.RINGTONE))
			strs = getRingtoneNvramKeys();
		else if(tag.equals(AccountSettingsName.DIALING_PREFIX))
			strs = getDialingPrefixKeys();
		else if(tag.equals(AccountSettingsName.DIALPLAN))
			strs =  getDiaPlanKeys();
		else if(tag.equals(AccountSettingsName.DIALKEY))
			strs =  getDialKeyKeys();
		else if(tag.equals(AccountSettingsName.SIP_PORT))
			strs =  getSipPortKeys();
		else if(tag.equals(AccountSettingsName.TRANSPORT_PROTOCOL))
			strs = getTransportProtocolNvram();
		else if(tag.equals(AccountSettingsName.DTMF_SETTINGS_IN_AUDIO))
			strs = getDtmfSettingsInAudioNvram();
		else if(tag.equals(AccountSettingsName.DTMF_SETTINGS_RFC2833))
			strs = getDtmfSettingsRfc2833Nvram();
		else if(tag.equals(AccountSettingsName.DTMF_SETTINGS_SIP_INFO))
			strs = getDtmfSettingsSipInfoNvram();
		else if(tag.equals(AccountSettingsName.AUDIO_SETTINGS))
			strs = getAudioSettingsNvram();
		else if(tag.equals(AccountSettingsName.VEDIO_SETTINGS))
			strs = getVedioSettingsNvram();
		else if(tag.equals(AccountSettingsName.ENCRYPTION_SETTINGS))
			strs = getEncryptionSettingsNvram();
		return 	strs;
	}
	
	
	private String[] getDtmfSettingsSipInfoNvram() {
		return AccountService.DTMF_SETTINGS_SIP_INFO_NVRAM;
	}

	private String[] getDtmfSettingsRfc2833Nvram() {
		return AccountService.DTMF_SETTINGS_RFC2833_NVRAM;
	}

	private String[] getDtmfSettingsInAudioNvram() {
		return AccountService.DTMF_SETTINGS_IN_AUDIO_NVRAM;
	}
	
	private String[] getEncryptionSettingsNvram() {
		return AccountService.ENCRYPTION_SETTINGS_NVRAM;
	}
	
	private String[] getVedioSettingsNvram() {
		// Returns null, so the video-settings tag resolves to no keys and every lookup for it
		// returns "".
		return null;
	}

	private String[] getAudioSettingsNvram() {
		return AccountService.AUDIO_SETTINGS_NVRAM;
	}

	public String getSafeValue(String[] keys, int orderID)
	{
		// Checks only the array length before delegating; the tag-based overloads also bound
		// orderID to 0..6 first.
		if(keys == null || keys.length< orderID)
			return "";
		
		return mService.getSafeValue(keys, orderID);
	}

	public String[] getRingtoneNvramKeys() {
		return AccountService.RINGTONE_NVRAM;
	}
	
	public String[] getDialingPrefixKeys() {
		return AccountService.DIALING_PREFIX_NVRAM;
	}

	public String[] getDiaPlanKeys() {
		return AccountService.DIALPLAN_NVRAM;
	}
	public String[] getDialKeyKeys() {
		return AccountService.ENABLEPOUND_DIAL_NVRAM;
	}
	/**
	 * Reads NVRAM directly through NvramJNI instead of the service. An order ID outside the key
	 * array, such as -1, or a null NVRAM result gives "".
	 */
	public String getDialingPrefix(int orderID) {
		
		String returnValue = "";
		String[] items = getDialingPrefixKeys();
		
		if(orderID>=0 && orderID < items.length)
			returnValue = NvramJNI.nvramGet(items[orderID]);
		if(returnValue == null)returnValue = "";
		return returnValue;
	}
	
	public String[] getSipPortKeys() {
		return AccountService.SIP_PORT_NVRAM;
	}
	
	public String[] getTransportProtocolNvram() {
		return AccountService.TRANSPORT_PROTOCOL_NVRAM;
	}

	
	/**
	 * Looks up the account by account ID. Because getRingtone falls back to the system default URI
	 * when unset, the result is null only when the account is missing or its ringtone string is
	 * empty.
	 */
	public Uri getRintoneUri(Context context, int accountId)
	{
		Uri uri = null;
		Account account = getAccountByAccountID(context, accountId);
		if(account != null)
		{
			String ringtoneString = account.getRingtone();
			if(!TextUtils.isEmpty(ringtoneString))
			{
				Log.i("getRintoneUri:" + ringtoneString);
				uri = Uri.parse(ringtoneString);
			}
		}
		return uri;
	}

	/**
	 * Column names for the advanced account fields listed in AccountAdvanceProperties.
	 */
	public interface AccountAdvanceColumn{
 		public static final String ACTIVE = "active";
 		public static final String ACCOUNT_NAME = "Account_Name";

		public static final String SIP_SERVER = "SIP_Server";
		public static final String OUTBOUND_PROXY = "Outbound_Proxy";

		public static final String SIP_USER_ID = "SIP_User_ID";
		public static final String SIP_AUTH_ID = "SIP_Auth_ID";
		public static final String SIP_AUTH_PASSWORD = "SIP_Auth_Password";

		public static final String VOICE_MAIL_USER_ID = "Voice_Mail_User_ID";
		public static final String DISPLAY_NAME = "Display_Name";
		public static final String SCA_ENABLE = "sca_enable";
		public static final String BARGEIN_ENABLE = "bargein_enable";

		public static final String REGISTERED = "registered";
		public static final String ID = "id";
	}
	
	/**
	 * Tag strings that getKey, getValue and getSafeValue resolve to NVRAM key arrays through
	 * getKeys.
	 */
	public interface AccountSettingsName
	{
		public static final String RINGTONE = "ringtone";
		public static final String DTMF_SETTINGS = "dtmf_settings";
		public static final String AUDIO_SETTINGS ="audio_settings";
		public static final String VEDIO_SETTINGS ="vedio_settings";
		public static final String ENCRYPTION_SETTINGS ="encryptioin_settings";
		
		
		public static final String DTMF_SETTINGS_IN_AUDIO = "dtmf_settings_in_audio";
		public static final String DTMF_SETTINGS_RFC2833 = "dtmf_settings_rfc2833";
		public static final String DTMF_SETTINGS_SIP_INFO = "dtmf_settings_sip_info";
		public static final String DIALING_PREFIX = "dialing_prefix";
		public static final String DIALPLAN = "dialplan";
		public static final String DIALKEY = "dial_key";
		public static final String SIP_PORT = "sip_port";
		public static final String TRANSPORT_PROTOCOL = "transport_protocol";
	}
	
	/**
	 * Column names for per-account ringtone, auto-answer and call-forward preferences, used in
	 * AccountPreferenceProperties.
	 */
	public interface AccountPreferenceColumn
	{
		public static final String RINGTONE = "ringtone";
		public static final String AUTO_ANSWER = "auto_answer";
		public static final String CALL_FORWARD = "call_forward";
		
		public static final String UNCONDITIONAL = "unconditional";
		public static final String UNCONDITIONAL_TO = "allTo_";
		
		public static final String BY_CONDITION = "by_condition";
		public static final String BUSY_TO = "busyForward_";
		
		
		public static final String NO_ANSWER_TO = "delayedForward_";
		public static final String NO_ANSWER_TIMEOUT = "no_answer_timeout";
		
		
		public static final String BY_TIME = "by_time";
		public static final String STARTING_TIME = "starttime_";
		public static final String ENDING_TIME = "finishtime_";
		public static final String IN_TIME_TO = "inTimeForward_";
		public static final String OUT_TIME_TO = "outTimeForward_";
	}
	
	//call center
	public interface AccountBsCallCenterColumn
	{
		public static final String AGENT_STATUS = "agent_status";
		public static final String AGENT_CODE = "agent_code";
		public static final String HOTEL_GUEST_ADDR = "hotel_guest_addr";
		public static final String HOTEL_NONCE = "hotel_nonce";
		public static final String HOTEL_RESULT = "hotel_result";
		public static final String HOTEL_TIME = "hotel_time";
		
		public static final String CALL_CENTER_NUMBER = "call_center_number";
		public static final String CALL_CENTER_NAME= "call_center_name";
		public static final String CALL_CENTER_STATUS = "call_center_status";
		
		public static final String CALL_INFO_WAIT_TIME = "call_info_wait_time";
		public static final String CALL_INFO_USER_NAME = "call_info_user_name";
		public static final String CALL_INFO_CENTER_NAME = "call_info_center_name";
		public static final String CALL_INFO_SESSION_NUMBER = "call_info_session_number";
		public static final String CALL_INFO_MAX_TIME = "call_info_max_time";
	}

	/**
	 * Registers a non-blocking PhoneJNI listener that reacts only to the "status" signal. It
	 * expects objects[0] to be the status code and objects[1] to be the account ID, both as
	 * Integer. The callback returns null for every signal.
	 */
	public static void addAccountStatuslistner(final Context context)
	{
		PhoneJNI.instance().addPhoneEventListenerUnBlock(new  PhoneJNI.PhoneEventListener(){
			@Override
			public EventResult guiCallBack(String sigName, Object[] objects) {
				if (sigName.equals(SIG_REGISTER_STATUS)) 
				{
					Log.i("staus change");
					int id = (Integer)objects[1];
					Intent mi = new Intent();
					mi.setAction(ACCOUNT_CHANGED_ACTION);
					mi.putExtra(ACCOUNT_ID, id);
					int status = (Integer)objects[0];
					// Only REGISTERED counts as registered. Any other code also clears the BLF
					// manager's cached status for this account.
					if(status == REGISTERED)
					{
						mi.putExtra(REGISTER_STATUS, true);
					}
					else
					{
						mi.putExtra(REGISTER_STATUS, false);
						BLFManager.instance(context).clearCacheStatus(id);
					}
					// Gets -1 when no account is active or no default has been stored.
					int defaultID = AccountManager.instance().getDefaultAccountID(context,-1);
					boolean firstinit = SharePreferenceUtil.getBoolean(context,"firstInit",true);
					// on the first status event with no default yet, this account becomes the default
					if(firstinit &&  defaultID ==-1)
					{
						// The flag is cleared before the default is set, so automatic selection
						// happens at most once per stored preferences.
						SharePreferenceUtil.setBoolean(context,"firstInit",false);
						defaultID = id;
						AccountManager.instance().setDefaultAccount(context, defaultID);
					}
					// The foreground register indicator follows only the default account; events
					// for other accounts skip it.
					if(id == defaultID)
					{
						ForegroundService.showDefaultAccountRegisterState(id);
					}
					// The account-changed broadcast goes out for every status event, whether or
					// not the account is the default.
					context.sendBroadcast(mi);
					return null;
				}
				return null;
			}}
		
		);
	}
}
