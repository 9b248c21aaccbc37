/*
 * One Account element from the scanned XML: XStream fills its annotated fields, and apply writes
 * them into a SIP account slot through AccountManager. apply either takes the first slot not yet
 * written or, given a slot, clears that slot first. It then builds a new Account, sets proxies,
 * ringtone and dial rule for the slot, and stores it with updateAccount. The accessors let other
 * code read or edit the fields before apply runs.
 */
package com.garnelio.settings.qrcodescan;

import android.content.Context;
import android.provider.Settings;

import com.garnelio.account.Account;
import com.garnelio.account.AccountManager;
import com.garnelio.common.Log;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.settings.CallSettings;
import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("Account")
public class AccountEntity extends BaseConfig {
	@XStreamAlias("AccountName")
	private String accountName;

	@XStreamAlias("DisplayName")
	private String displayName;

	@XStreamAlias("RegisterServer")
	private String registerServer;

	@XStreamAlias("OutboundServer")
	private String outboundServer;

	@XStreamAlias("SecOutboundServer")
	private String secOutboundServer;

	@XStreamAlias("UserID")
	private String userId;

	@XStreamAlias("AuthID")
	private String authId;

	@XStreamAlias("AuthPass")
	private String authPass;

	@XStreamAlias("Voicemail")
	private String voicemail;

	@XStreamAlias("Dialplan")
	private String dialplan;

	/**
	 * -1 asks apply to choose the first free slot; apply overwrites this with its index argument
	 * on every call.
	 */
	private int accountIndex = -1;

	public int getAccountIndex() {
		return accountIndex;
	}

	public void setAccountIndex(int accountIndex) {
		this.accountIndex = accountIndex;
	}

	public String getRegisterServer() {
		return registerServer;
	}

	public void setRegisterServer(String server) {
		registerServer = server;
	}

	public String getOutboundServer() {
		return outboundServer;
	}

	public void setOutboundServer(String outboundServer) {
		this.outboundServer = outboundServer;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getAuthId() {
		return authId;
	}

	public void setAuthId(String authId) {
		this.authId = authId;
	}

	public String getAuthPass() {
		return authPass;
	}

	public void setAuthPass(String authPass) {
		this.authPass = authPass;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDialplan() {
		return dialplan;
	}

	public void setDialplan(String dialplan) {
		this.dialplan = dialplan;
	}

	public String getSecOutboundServer() {
		return secOutboundServer;
	}

	public void setSecOutboundServer(String secOutboundServer) {
		this.secOutboundServer = secOutboundServer;
	}

	public String getVoicemail() {
		return voicemail;
	}

	public void setVoicemail(String voicemail) {
		this.voicemail = voicemail;
	}

	@Override
	public boolean apply(Context context, int index) {
		boolean isSetSuccess = false;

		setAccountIndex(index);

		AccountManager am = AccountManager.instance();
		Account[] accounts = am.getAccounts();

		// Auto mode: with slot 0 written and slot 1 not, the slot becomes 1; if every slot is
		// written it stays -1 and apply returns false.
		if (accountIndex == -1) {
			for (int i = 0; i < accounts.length; i++) {
				if (accounts[i].getAccountWritten() == false) {
					accountIndex = i;
					break;
				}
			}
		} else {
			// An explicit slot is cleared only when the entry carries both a user ID and a
			// register server, so an incomplete entry leaves the existing account untouched.
			if (userId == null || "".equals(userId.trim())
					|| registerServer == null || "".equals(registerServer.trim())) {
				return false;
			}
			am.removeAccountWithoutCfup(context, accountIndex);
			// If the cleared slot was the one stored as the IPTalk account, those preferences are
			// reset to no account, empty email and name, and the switch on.
			if (accountIndex == SharePreferenceUtil
					.getIPTalkAccount(context)) {
				SharePreferenceUtil.setIPTalkAccount(context, -1);
				SharePreferenceUtil.setIPTalkEmail(context, "");
				SharePreferenceUtil.setIPTalkName(context, "");
				SharePreferenceUtil
						.setIPTalkSwitch(context, true);
			}
		}
		Log.i("AccountEntity", "apply accountIndex = " + accountIndex);
		if (accountIndex != -1) {
			Account newAccount = new Account();
			newAccount.setAccountID(accountIndex);

			if (accountName != null) {
				newAccount.setAccountName(accountName);
			}
			// A blank user ID skips the whole write and returns false; in auto mode a blank
			// register server also returns false, before any per-slot setting is changed.
			if (userId != null && !"".equals(userId.trim())) {
				newAccount.setSipUserID(userId);
				if (authId != null) {
					newAccount.setSipAuthID(authId);
				}
				if (registerServer != null
						&& !"".equals(registerServer.trim())) {
					newAccount.setSipServer(registerServer);
				} else {
					return false;
				}
				if (authPass != null) {
					newAccount.setSipAuthPassword(authPass);
				}
				if (voicemail != null) {
					newAccount.setVoiceMailUserID(voicemail);
				}
				if (displayName != null) {
					newAccount.setDisplayName(displayName);
				}
				if (outboundServer != null) {
					am.setOutboundProxy(accountIndex, outboundServer);
				}
				if (secOutboundServer != null) {
					am.setSedOutboundProxy(accountIndex, secOutboundServer);
				}
				// Default ring
				am.setRingtone(accountIndex,
						Settings.System.DEFAULT_RINGTONE_URI
								.toString());
				newAccount.setActive(true);
				if (dialplan != null) {
					CallSettings.instance().setDialRule(accountIndex, dialplan);
				}
				// Only non-null fields were copied onto newAccount, which is stored for the slot
				// as an active account.
				am.updateAccount(accountIndex, newAccount, context);

				isSetSuccess = true;
			}
		}
		return isSetSuccess;
	}
}
