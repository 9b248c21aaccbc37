/*
 * Builds the per-account settings screen for the account whose id `newInstantce` stores in the
 * fragment arguments. `onCreate` inflates the preference XML, then `getXmlPreference` binds every
 * preference. It loads each current value from nvram, `CallSettings` or `AccountManager`, and
 * attaches listeners that write changes back. Most nvram writes then fire the "cfupdated" GUI
 * event through `PhoneJNI`. Text-entry preferences share this class's `onPreferenceChange`, which
 * clamps or rejects out-of-range input; some of them also ask for "restart_stack". Taps on
 * sub-entries push child fragments through `HomeActivity`. The default-account checkbox is
 * re-evaluated by `checkAccountActive` on create, on start, when the active switch flips and when
 * a "com.garnelio.set_defaultaccount" broadcast arrives.
 */
package com.garnelio.settings.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import com.cynonex.wave.R;
import com.garnelio.HomeActivity;
import com.garnelio.account.Account;
import com.garnelio.account.AccountManager;
import com.garnelio.account.AccountService;
import com.garnelio.common.CommonUtils;
import com.garnelio.common.Log;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.common.Toast;
import com.garnelio.common.Utils;
import com.garnelio.connect.NvramJNI;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.contacts.RingtoneUtils;
import com.garnelio.settings.CallForwardManager;
import com.garnelio.settings.CallSettings;
import com.garnelio.settings.Settings;
import com.garnelio.settings.SpecialFeatureEnum;
import com.garnelio.settings.preference.AppCheckBoxPreference;
import com.garnelio.settings.preference.AppSwitchPreference;
import com.garnelio.settings.preference.DefaultRingtonePreference;
import com.garnelio.settings.preference.SimpleEditTextPreference;

public class AccountEditFragment extends MyPreferenceFragment implements
		OnPreferenceChangeListener {
	public static final String CALL_FORWARD_TYPE = "display_";
	/**
	 * Values written to nvram for the on and off states of switches. When read back, a switch
	 * shows on only for an exact "1". Null, empty or any other value shows off; for the SRTP, RFC
	 * and 100rel keys the value is trimmed first.
	 */
	private static final String SWITCH_OPEN = "1";
	private static final String SWITCH_CLOSE = "0";
	/**
	 * Only index 0, "None", is used here: a call-forward mode equal to it means forwarding is off.
	 */
	private static final String[] FORWARD_TYPE_ENTRYVALUES = new String[] {
			"None", "allTo", "TimeRule", "WorkRule" };

	/**
	 * The id goes into the arguments bundle under "accountId", so the platform keeps it when it
	 * recreates the fragment.
	 */
	public static AccountEditFragment newInstantce(int accountId) {
		AccountEditFragment aef = new AccountEditFragment();

		Bundle args = new Bundle();
		args.putInt("accountId", accountId);
		aef.setArguments(args);

		return aef;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflation must come first, because `findPreference` in `getXmlPreference` finds nothing
		// before it. `checkAccountActive` must come after, since it uses `mRootPreferenceCategory`
		// and `mDefaultPreference`, which that call assigns.
		addPreferencesFromResource(R.xml.settings_account_edit);
		getXmlPreference();
		checkAccountActive();
	}

	@Override
	public void onDestroy() {
		// Registration in `getXmlPreference` can fail and is caught there. Unregistering a
		// receiver that was never registered throws, so this call is guarded as well.
		try {
			getActivity().unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	private void getXmlPreference() {
		mRootPreferenceCategory = (PreferenceCategory) findPreference("general_settings");
		mEditPreference = findPreference("edit_account");
		mDefaultPreference = (AppCheckBoxPreference) findPreference("default_account");
		mActiveAccountPreference=(AppSwitchPreference)findPreference("account_active_s");
		mSipOnlyAcceptKnownServer = (AppSwitchPreference) findPreference("sip_only_accept_known_server");
		mCheckSIPIncomming = (AppSwitchPreference) findPreference("check_sip_incoming");
		mRingtongPreference=(DefaultRingtonePreference)findPreference("softphone_ringtone");
		// Suffixing the key with the account id gives each account its own SharedPreferences
		// entry. For example, "softphone_ringtone" becomes "softphone_ringtone_2" for account 2.
		// The ringtone code further down reads and writes the entry through `getKey()`, so it must
		// run after this line.
		mRingtongPreference.setKey(mRingtongPreference.getKey()+"_"+getAccountId());
		mRingtongPreference.setAccountId(getAccountId());
		mDilaPlanEnableSwitch = (AppSwitchPreference) findPreference("dial_plan_enable");
		mDialingPrefixPreference = (SimpleEditTextPreference) findPreference("dialing_prefix");
		mDialPlanPreference = (SimpleEditTextPreference) findPreference("dialplan_rule");
		mSipPortPreference = (SimpleEditTextPreference) findPreference("sip_port");
		mAutoAnswerPreference=findPreference("auto_answer_settings");
		mUnregisterPreference = findPreference("unregister");
		mRegisterExpitationPreference = (SimpleEditTextPreference) findPreference("register_expitation");
		mRemovePreference = findPreference("remove_account");
		mTransportProtocolPreference = findPreference("transport_protocol");
		mDtmfSettingsPreference = findPreference("dtmf_settings");
		mEncryptionSettingsPreference = findPreference("encryption_settings");
		mAudioSettingsPreference = findPreference("audio_codec_settings");
		mH264ImageSize = findPreference("video_image_size");
		mVideoBitRate = findPreference("video_bit_rate");
		mSDPBandWidthAttribute=findPreference("video_sdp_bandwidth_attribute");
		mPayLoadType = (SimpleEditTextPreference) findPreference("video_payload_type");
		// The hint shows the range that `onPreferenceChange` enforces for the payload type.
		mPayLoadType.setHint("96~127");
		mOutboundProxy = (SimpleEditTextPreference) findPreference("outbound_proxy");
		mSecOutboundProxy = (SimpleEditTextPreference) findPreference("sec_outbound_proxy");
		mNatTraversal = findPreference("nat_traversal");
		mProxyRequire = (SimpleEditTextPreference) findPreference("proxy_require");
		mUsePound = (AppSwitchPreference) findPreference("dial_key");
		mCallForwardSwitch = (AppSwitchPreference) findPreference("call_forward_switch");
		mCallForwardSwitch.setKey(mCallForwardSwitch.getKey() + "_"
				+ getAccountId());// 多账号设置防止被覆盖
		mCallForwardSettings = findPreference("call_forward");
		mDNSMode = findPreference("dns_mode");
		mSrtpLifeTimeSwitch = (AppSwitchPreference) findPreference("srtp_life_time");
		mRFCSupport = (AppSwitchPreference) findPreference("enable_rfc_support");
		mEnable100Rel = (AppSwitchPreference) findPreference("enable_100rel");
		mSipSessionTimerSwitch = (AppSwitchPreference) findPreference("sip_session_timer");
		mSipSessionTimerSettings = findPreference("sip_session_timer_settings");
		mSpecialFeature = (AppSwitchPreference) findPreference("special_feature");
		// All the per-account nvram key arrays in `AccountService` are indexed by
		// `getAccountId()`, so the id must lie within each array. The switch is checked only when
		// the stored value equals `FEATURE_BROADSOFT`. Turning it off writes the
		// `FEATURE_STANDARD` value instead.
		String specialFeature=NvramJNI.nvramGet(AccountService.SPECIAL_FEATURE[getAccountId()]);
		boolean isFeatureBroadSoftChecked=SpecialFeatureEnum.FEATURE_BROADSOFT.getValue().equals(specialFeature);
		mSpecialFeature.setChecked(isFeatureBroadSoftChecked);
		mSpecialFeature.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean isOpen=(Boolean)newValue;
				String specialFeatureValue=isOpen?SpecialFeatureEnum.FEATURE_BROADSOFT.getValue():SpecialFeatureEnum.FEATURE_STANDARD.getValue();
				NvramJNI.nvramSet(AccountService.SPECIAL_FEATURE[getAccountId()], specialFeatureValue);
				PhoneJNI.instance().handleGuiEvent("cfupdated");
				// Returning true lets the switch take the checked state that nvram has just been
				// written with.
				return true;
			}
		});
		// An empty stored expiration is seeded with "180" in nvram. The local variable still holds
		// the empty value, which is not "0", so the switch starts out checked.
		String sipSessionTimer=NvramJNI.nvramGet(AccountService.SIP_SESSION_EXPIRATION[getAccountId()]);
		Log.d("sss","tht nvram = "+NvramJNI.nvramGet(AccountService.SIP_SESSION_EXPIRATION[getAccountId()]));
		if(TextUtils.isEmpty(sipSessionTimer)){
			NvramJNI.nvramSet(AccountService.SIP_SESSION_EXPIRATION[getAccountId()], "180");
		}
		
		if("0".equals(sipSessionTimer)){
			mSipSessionTimerSwitch.setChecked(false);
		}else{
			mSipSessionTimerSwitch.setChecked(true);
		}
		
		// Turning the timer off stashes the current nvram value in SharedPreferences under
		// "SipSessionTimer" plus the id, then writes "0". Turning it back on restores the stash,
		// or "180" if nothing was stashed. Example: 300 → off stores "300" and nvram becomes "0" →
		// on writes "300" back.
		mSipSessionTimerSwitch.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean isOpen=(Boolean)newValue;
				String value=NvramJNI.nvramGet(AccountService.SIP_SESSION_EXPIRATION[getAccountId()]);
				if(!isOpen){
					SharePreferenceUtil.setString(getActivity(), "SipSessionTimer"+getAccountId(), value);
					value="0";
				}else{
					value=SharePreferenceUtil.getString(getActivity(), "SipSessionTimer"+getAccountId(), "180");
				}
				NvramJNI.nvramSet(AccountService.SIP_SESSION_EXPIRATION[getAccountId()], value);
				PhoneJNI.instance().handleGuiEvent("cfupdated");
				return true;
			}
		});
		
		// A missing account shows as inactive.
		Account account=AccountManager.instance().getAccountByAccountID(getAccountId());
		if(account!=null&&account.getActive()){
			mActiveAccountPreference.setChecked(true);
		}else{
			mActiveAccountPreference.setChecked(false);
		}
		// The manager is updated before `checkAccountActive` runs, because that method reads the
		// active flag back from the manager to decide whether the default checkbox stays. The
		// broadcast carries the account id under "account_id".
		mActiveAccountPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean newState=(Boolean)newValue;
				AccountManager.instance().updateAccountActive(getAccountId(), newState);
				Intent intent=new Intent("com.garnelio.acccount_changed");
				intent.putExtra("account_id", getAccountId());
				getActivity().sendBroadcast(intent);
				checkAccountActive();
				return true;
			}
		});
		// The receiver is registered on the current activity, and `onDestroy` unregisters it from
		// `getActivity()`. Both calls must see the same activity for the unregister to succeed.
		IntentFilter filter;
		try {
			filter = new IntentFilter("com.garnelio.set_defaultaccount");
			getActivity().registerReceiver(mBroadcastReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The result of `getMode()` is dereferenced, so it must not be null. Any mode other than
		// "None" shows forwarding as on and enables the settings entry.
		if (CallForwardManager.instance(getActivity(), getAccountId()).getMode()
				.equals(FORWARD_TYPE_ENTRYVALUES[0])) {
			mCallForwardSwitch.setChecked(false);
			mCallForwardSettings.setEnabled(false);
		} else {
			mCallForwardSwitch.setChecked(true);
			mCallForwardSettings.setEnabled(true);
		}
		// The settings entry's enabled state follows the switch.
		// `CallForwardManager.switchCallForward` does the storing; no GUI event is fired from
		// here.
		mCallForwardSwitch
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						boolean b = (Boolean) newValue;
						mCallForwardSettings.setEnabled(b);
						CallForwardManager callForwardManager = CallForwardManager
								.instance(getActivity(), getAccountId());
						callForwardManager.switchCallForward(b);
						return true;
					}
				});

		// Pound dialing and the dial plan switch go through `CallSettings` only. Unlike the
		// nvram-backed switches, no "cfupdated" event is sent here.
		boolean isUsePound = CallSettings.instance().isEnablePoundDial(
				getAccountId());
		mUsePound.setChecked(isUsePound);
		mUsePound.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				boolean b = (Boolean) newValue;
				CallSettings.instance().setEnablePoundDial(getAccountId(), b);

				return true;
			}
		});

		boolean isDialPlanEnable = CallSettings.instance().isEnableDialPlan(
				getAccountId());
		mDilaPlanEnableSwitch.setChecked(isDialPlanEnable);
		mDilaPlanEnableSwitch
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						boolean b = (Boolean) newValue;
						CallSettings.instance().setEnabledDialPlan(
								getAccountId(), b);

						return true;
					}
				});
		// These two switches read through `Settings.getSafeNvram` and write through
		// `Settings.setNvram`, comparing the value against "1" without trimming.
		String sipOnlyAcceptKnownServerValue = Settings
				.getSafeNvram(AccountService.SIP_ONLY_ACCEPT_KNOWN_SERVER[getAccountId()]);
		boolean isSipOnlyAcceptKnownServer = SWITCH_OPEN
				.equals(sipOnlyAcceptKnownServerValue);
		mSipOnlyAcceptKnownServer.setChecked(isSipOnlyAcceptKnownServer);
		mSipOnlyAcceptKnownServer
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						boolean b = (Boolean) newValue;
						Settings.setNvram(
								AccountService.SIP_ONLY_ACCEPT_KNOWN_SERVER[getAccountId()],
								b ? SWITCH_OPEN : SWITCH_CLOSE);
						PhoneJNI.instance().handleGuiEvent(
								"cfupdated");
						return true;
					}
				});
		String checkSIPIncoming = Settings
				.getSafeNvram(AccountService.CHECK_SIP_INCOMING[getAccountId()]);
		boolean isCheckSIPIncoming = SWITCH_OPEN.equals(checkSIPIncoming);
		mCheckSIPIncomming.setChecked(isCheckSIPIncoming);
		mCheckSIPIncomming
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						boolean b = (Boolean) newValue;
						Settings.setNvram(
								AccountService.CHECK_SIP_INCOMING[getAccountId()],
								b ? SWITCH_OPEN : SWITCH_CLOSE);
						PhoneJNI.instance().handleGuiEvent(
								"cfupdated");

						return true;
					}
				});
		
		// Before the picker can be used, the preference's SharedPreferences entry is brought in
		// line with the account's stored ringtone. A null uri removes the entry. The summary is
		// computed from the same uri, passing null when there is none.
		Uri ringtoneUri=AccountManager.instance().getRintoneUri(getActivity(), getAccountId());
		if(ringtoneUri!=null){
			Log.i("ringtoneUri:"+ringtoneUri);
			mRingtongPreference.getSharedPreferences().edit().putString(mRingtongPreference.getKey(),ringtoneUri.toString()).commit();
		}else{
			mRingtongPreference.getSharedPreferences().edit().remove(mRingtongPreference.getKey()).commit();
		}
		mRingtongPreference.setSummary(RingtoneUtils.getRingtoneTitleWithSilent(getActivity(), ringtoneUri==null?null:ringtoneUri.toString()));
		// An empty value means silent and shows the silence label. Otherwise the title comes from
		// `RingtoneManager`, or the summary is blank when the uri resolves to no ringtone. The raw
		// value, even an empty one, is written to nvram in every case.
		mRingtongPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object object) {
				String ringtoneUri=(String)object;
				Log.i("contentUriToPath:"+ringtoneUri);
				if(!TextUtils.isEmpty(ringtoneUri)){
					Ringtone ringtone=RingtoneManager.getRingtone(getActivity(), Uri.parse(ringtoneUri));
					if(ringtone!=null){
						mRingtongPreference.setSummary(ringtone.getTitle(getActivity()));
					}else{
						mRingtongPreference.setSummary("");
					}
				}else{
					mRingtongPreference.setSummary(R.string.silence_ringtone);
				}
				writeRingtoneNvram(ringtoneUri);
				return true;
			}
		});
		
		
		// The SRTP lifetime, RFC support and 100rel switches share one pattern. Each reads raw
		// nvram, tolerates null, trims, and treats only "1" as on. Each writes "1" or "0" and then
		// fires "cfupdated".
		String srtpLifeTime = NvramJNI
				.nvramGet(AccountService.SRTP_LIFE_TIME[getAccountId()]);
		if (srtpLifeTime != null && SWITCH_OPEN.equals(srtpLifeTime.trim())) {
			mSrtpLifeTimeSwitch.setChecked(true);
		} else {
			mSrtpLifeTimeSwitch.setChecked(false);
		}
		mSrtpLifeTimeSwitch
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						boolean value = (Boolean) newValue;
						NvramJNI.nvramSet(
								AccountService.SRTP_LIFE_TIME[getAccountId()],
								value ? SWITCH_OPEN : SWITCH_CLOSE);
						PhoneJNI.instance().handleGuiEvent(
								"cfupdated");
						return true;
					}
				});

		String enableRFCSupport = NvramJNI
				.nvramGet(AccountService.RFC_SUPPORT[getAccountId()]);
		if (enableRFCSupport != null
				&& SWITCH_OPEN.equals(enableRFCSupport.trim())) {
			mRFCSupport.setChecked(true);
		} else {
			mRFCSupport.setChecked(false);
		}
		mRFCSupport
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						boolean value = (Boolean) newValue;
						NvramJNI.nvramSet(
								AccountService.RFC_SUPPORT[getAccountId()],
								value ? SWITCH_OPEN : SWITCH_CLOSE);
						PhoneJNI.instance().handleGuiEvent(
								"cfupdated");

						return true;
					}
				});

		String enable100Rel = NvramJNI
				.nvramGet(AccountService.ENABLE_100REL[getAccountId()]);
		if (enable100Rel != null
				&& SWITCH_OPEN.equals(enable100Rel.trim())) {
			mEnable100Rel.setChecked(true);
		} else {
			mEnable100Rel.setChecked(false);
		}
		mEnable100Rel
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						boolean value = (Boolean) newValue;
						NvramJNI.nvramSet(
								AccountService.ENABLE_100REL[getAccountId()],
								value ? SWITCH_OPEN : SWITCH_CLOSE);
						PhoneJNI.instance().handleGuiEvent(
								"cfupdated");

						return true;
					}
				});

		// Each text preference below is primed with its stored value as both text and summary. Its
		// edits are routed to this fragment's `onPreferenceChange`.
		String dialingPrefix = CallSettings.instance().getDialplanPrefix(
				getAccountId());
		mDialingPrefixPreference.setText(dialingPrefix);
		mDialingPrefixPreference.setSummary(dialingPrefix);
		mDialingPrefixPreference.setOnPreferenceChangeListener(this);

		String dialplan = CallSettings.instance().getDialRule(getAccountId());
		mDialPlanPreference.setText(dialplan);
		mDialPlanPreference.setSummary(dialplan);
		mDialPlanPreference.setOnPreferenceChangeListener(this);

		String sipPort = AccountManager.instance().getValue("sip_port",
				getAccountId());
		mSipPortPreference.setText(sipPort);
		mSipPortPreference.setSummary(sipPort);
		// The port field accepts digits only, with at most five characters, so the largest
		// typeable value is 99999. `onPreferenceChange` then clamps the port into 5 to 65535.
		EditText ed = mSipPortPreference.getEditText();
		ed.setInputType(InputType.TYPE_CLASS_NUMBER);
		InputFilter fArray[] = new InputFilter[1];
		fArray[0] = new InputFilter.LengthFilter(5);
		ed.setFilters(fArray);
		mSipPortPreference.getEditText().setHint("5~65535");
		mSipPortPreference.setOnPreferenceChangeListener(this);
		// The port cannot be edited while `AdvanceSettingsFragment` reports the random-port option
		// as open.
		mSipPortPreference.setEnabled(!AdvanceSettingsFragment
				.isRandomPortOpen());

		String outBoundProxy = Settings
				.getNvram(AccountService.OUTBOUND_PROXY[getAccountId()]);
		mOutboundProxy.setText(outBoundProxy);
		mOutboundProxy.setSummary(outBoundProxy);
		mOutboundProxy.setOnPreferenceChangeListener(this);

		String secoutBoundProxy = Settings
				.getNvram(AccountService.SED_OUTBOUND_PROXY[getAccountId()]);
		mSecOutboundProxy.setText(secoutBoundProxy);
		mSecOutboundProxy.setSummary(secoutBoundProxy);
		mSecOutboundProxy.setOnPreferenceChangeListener(this);

		String proxyRequire = Settings
				.getNvram(AccountService.PROXY_REQUIRE[getAccountId()]);
		mProxyRequire.setText(proxyRequire);
		mProxyRequire.setSummary(proxyRequire);
		mProxyRequire.setOnPreferenceChangeListener(this);

		String payLoad = Settings
				.getNvram(AccountService.VIDEO_PAYLOAD[getAccountId()]);
		mPayLoadType.setText(payLoad);
		mPayLoadType.setSummary(payLoad);
		mPayLoadType.setOnPreferenceChangeListener(this);
		EditText ed2 = mPayLoadType.getEditText();
		ed2.setInputType(InputType.TYPE_CLASS_NUMBER);

		// Digits only and five characters, as for the port field. The 1 to 64800 range in the hint
		// is enforced by clamping in `onPreferenceChange`.
		String registerExpitation = Settings
				.getNvram(AccountService.REGISTER_EXPITATION[getAccountId()]);
		mRegisterExpitationPreference.setText(registerExpitation);
		mRegisterExpitationPreference.setSummary(registerExpitation);
		EditText ed3 = mRegisterExpitationPreference.getEditText();
		ed3.setInputType(InputType.TYPE_CLASS_NUMBER);
		InputFilter fArray3[] = new InputFilter[1];
		fArray3[0] = new InputFilter.LengthFilter(5);
		ed3.setFilters(fArray3);
		mRegisterExpitationPreference.getEditText().setHint("1~64800");
		mRegisterExpitationPreference.setOnPreferenceChangeListener(this);

		// Summaries come from each child fragment's static `getSummary` for this account.
		// `onHiddenChangedEvent` recomputes the same list when this screen becomes visible again.
		mAutoAnswerPreference.setSummary(AutoAnswerFragment.getSummary(getActivity(), getAccountId()));
		mNatTraversal.setSummary(NATTraversalFragment.getSummary(getActivity(), getAccountId()));
		mTransportProtocolPreference.setSummary(TransportProtocolFragment.getSummary(getActivity(), getAccountId()));
		mUnregisterPreference.setSummary(UnregisterFragment.getSummary(getActivity(), getAccountId()));
		mDNSMode.setSummary(DNSModeSettingsFragment.getSummary(getActivity(), getAccountId()));
		mEncryptionSettingsPreference.setSummary(EncryptionSettingsFragment.getSummary(getActivity(), getAccountId()));
		mSDPBandWidthAttribute.setSummary(VideoSettingsSDPBandWidthAttribute.getSummary(getActivity(), getAccountId()));
	}

	private Preference mEditPreference;
	private Preference mRemovePreference;
	private Preference mTransportProtocolPreference;

	private Preference mDtmfSettingsPreference;
	private Preference mEncryptionSettingsPreference;
	private Preference mAudioSettingsPreference;
	private Preference mH264ImageSize;
	private Preference mVideoBitRate;
	private SimpleEditTextPreference mPayLoadType;

	private SimpleEditTextPreference mOutboundProxy;
	private SimpleEditTextPreference mSecOutboundProxy;

	private Preference mNatTraversal;
	private SimpleEditTextPreference mProxyRequire;
	private AppSwitchPreference mUsePound;
	private AppSwitchPreference mSipOnlyAcceptKnownServer;
	private AppSwitchPreference mCheckSIPIncomming;
	private DefaultRingtonePreference mRingtongPreference;
	private Preference mAutoAnswerPreference;
	private AppSwitchPreference mDilaPlanEnableSwitch;

	private SimpleEditTextPreference mDialingPrefixPreference;
	private SimpleEditTextPreference mDialPlanPreference;
	private SimpleEditTextPreference mSipPortPreference;
	private AppSwitchPreference mCallForwardSwitch;
	private Preference mCallForwardSettings;
	private AppSwitchPreference mSrtpLifeTimeSwitch;
	private AppSwitchPreference mRFCSupport;
	private AppSwitchPreference mEnable100Rel;
	private Preference mSipSessionTimerSettings;
	private AppSwitchPreference mSipSessionTimerSwitch;
	private AppSwitchPreference mSpecialFeature;
	private PreferenceCategory mRootPreferenceCategory;
	private Preference mDNSMode;
	/**
	 * Kept so the removal dialog can be dismissed when this fragment is hidden.
	 */
	private AlertDialog mRemoveDialog;
	private Preference mUnregisterPreference;
	private SimpleEditTextPreference mRegisterExpitationPreference;
	private AppCheckBoxPreference mDefaultPreference;
	private AppSwitchPreference mActiveAccountPreference;
	private Preference mSDPBandWidthAttribute;

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		Log.i("----hiden:" + hidden);
		// The refresh is posted to a `Handler` on the calling thread's looper, so it runs after
		// the current message finishes rather than inside the hide/show callback.
		boolean newHidden = CommonUtils.isHiddenFragment(this, hidden);
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				onHiddenChangedEvent(newHidden);
			}
		});
	}

	/**
	 * When shown again, this refreshes every summary a child fragment may have changed, plus the
	 * active switch. When hidden, it only closes an open removal dialog, leaving summaries
	 * untouched.
	 */
	private void onHiddenChangedEvent(boolean hidden) {
		if (!hidden) {
			mAutoAnswerPreference.setSummary(AutoAnswerFragment.getSummary(getActivity(), getAccountId()));
			mNatTraversal.setSummary(NATTraversalFragment.getSummary(getActivity(), getAccountId()));
			mTransportProtocolPreference.setSummary(TransportProtocolFragment.getSummary(getActivity(), getAccountId()));
			mUnregisterPreference.setSummary(UnregisterFragment.getSummary(getActivity(), getAccountId()));
			mDNSMode.setSummary(DNSModeSettingsFragment.getSummary(getActivity(), getAccountId()));
			mEncryptionSettingsPreference.setSummary(EncryptionSettingsFragment.getSummary(getActivity(), getAccountId()));
			mSDPBandWidthAttribute.setSummary(VideoSettingsSDPBandWidthAttribute.getSummary(getActivity(), getAccountId()));
			Account account=AccountManager.instance().getAccountByAccountID(getAccountId());
			if(account!=null&&account.getActive()){
				mActiveAccountPreference.setChecked(true);
			}else{
				mActiveAccountPreference.setChecked(false);
			}
		} else if (mRemoveDialog != null && mRemoveDialog.isShowing()) {
			mRemoveDialog.dismiss();
		}
	}

	/**
	 * For an active account, the default checkbox is re-added if it was removed. If this is not
	 * yet the default account, the box is enabled and unchecked without a callback. Its listener
	 * then reacts only to checking: it disables the box, makes this account the default and
	 * broadcasts "com.garnelio.acccount_changed". If this is already the default, the box is
	 * checked, disabled and has no listener. For an inactive or missing account, the box is
	 * removed.
	 */
	private void checkAccountActive(){
		Account account=AccountManager.instance().getAccountByAccountID(getAccountId());
		if(account!=null&&account.getActive()){
			// -1 is the fallback when no default is stored. Account ids index arrays here, so -1
			// never matches one, and the box is offered.
			int defaultAccountId=AccountManager.instance().getDefaultAccountID(getActivity(), -1);
			if(mRootPreferenceCategory.findPreference("default_account")==null){
				mRootPreferenceCategory.addPreference(mDefaultPreference);
			}
			if(defaultAccountId!=getAccountId()){
				mDefaultPreference.setOnCheckedChangedListener(new AppCheckBoxPreference.OnCheckedChangedListener() {
					@Override
					public void onCheckedChange(AppCheckBoxPreference preference,
							boolean newState) {
						Log.i("newState:"+newState);
						if(newState){
							mDefaultPreference.setEnabled(false);
							AccountManager.instance().setDefaultAccount(getActivity(), getAccountId());
							getActivity().sendBroadcast(new Intent("com.garnelio.acccount_changed"));
						}
					}
				});
				mDefaultPreference.setEnabled(true);
				mDefaultPreference.setCheckedWithoutCallback(false);
			}else{
				mDefaultPreference.setOnCheckedChangedListener(null);
				mDefaultPreference.setCheckedWithoutCallback(true);
				mDefaultPreference.setEnabled(false);
			}
		}else{
			mDefaultPreference.setOnCheckedChangedListener(null);
			mRootPreferenceCategory.removePreference(mDefaultPreference);
		}
		
	}
	
	/**
	 * Re-checks on every start, because the default or active account may have changed while this
	 * screen was stopped.
	 */
	@Override
	public void onStart() {
		super.onStart();
		checkAccountActive();
	}

	/**
	 * Fires for "com.garnelio.set_defaultaccount" broadcasts, so the checkbox follows default
	 * changes made elsewhere while this screen is alive.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			checkAccountActive();
		}
	};


	/**
	 * The nvram key comes from `AccountManager.getKey("ringtone", id)`. An empty value, meaning
	 * silent, is stored as is.
	 */
	private void writeRingtoneNvram(String value){
		int accountId=getAccountId();
		String key=AccountManager.instance().getKey("ringtone", accountId);
		Settings.setNvram(key, value);
	}
	
	/**
	 * Remove opens the confirmation dialog. It leaves `fragment` null, so the default handling
	 * still runs. A fast repeat tap on the ringtone returns false before any other branch. Each
	 * remaining entry maps to a child fragment built for this account, and the two video entries
	 * share `VideoSettingsFragment`, told apart by the boolean.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		Fragment fragment = null;
		int accountIndex = getAccountId();
		boolean result = false;
		if (preference == mRemovePreference) {
			showRemoveDialog();
		}else if(preference==mRingtongPreference&&Utils.isFastDoubleClick()){
			return false;
		} else if (preference == mEditPreference) {
			fragment = NewAddAccountFragment.newInstantce(accountIndex);
		} else if (preference == mDtmfSettingsPreference) {
			fragment = DtmfSettingsFragment.newInstantce(accountIndex);
		} else if (preference == mTransportProtocolPreference) {
			fragment = TransportProtocolFragment.newInstantce(accountIndex);
		} else if (preference == mEncryptionSettingsPreference) {
			fragment = EncryptionSettingsFragment.newInstantce(accountIndex);
		} else if (preference == mAudioSettingsPreference) {
			fragment = AudioSettingsFragment.newInstantce(accountIndex);
		} else if (preference == mNatTraversal) {
			fragment = NATTraversalFragment.newInstantce(accountIndex);
		} else if (preference.getKey().equals("call_forward")) {
			fragment = CallForwardSettings.newInstantce(accountIndex);
		} else if (preference == mDNSMode) {
			fragment = DNSModeSettingsFragment.newInstantce(accountIndex);
		} else if (preference == mUnregisterPreference) {
			fragment = UnregisterFragment.newInstantce(accountIndex);
		} else if (preference == mAutoAnswerPreference) {
			fragment = AutoAnswerFragment.newInstantce(accountIndex);
		} else if (preference == mSipSessionTimerSettings) {
			fragment = SessionTimerFragment.newInstantce(accountIndex);
		} else if (preference == mH264ImageSize) {
			fragment = VideoSettingsFragment.newInstantce(accountIndex, true);
		} else if (preference == mVideoBitRate) {
			fragment = VideoSettingsFragment.newInstantce(accountIndex, false);
		} else if(preference == mSDPBandWidthAttribute){
			fragment = VideoSettingsSDPBandWidthAttribute.newInstantce(accountIndex);
		}

		// `getActivity()` must be a `HomeActivity`, which hosts the child fragment; true tells the
		// caller the click was handled.
		if (fragment != null) {
			((HomeActivity) getActivity()).startFragment(fragment, true);
			result = true;

		} else {
			result = super.onPreferenceTreeClick(preferenceScreen, preference);
		}

		return result;
	}

	/**
	 * "Yes" removes the account, calls the inherited `sendBroadcast()` and then goes back. The
	 * activity is checked for null because the fragment may have detached by the time the button
	 * is pressed. "No" only closes the dialog.
	 */
	private void showRemoveDialog() {
		mRemoveDialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.remove_account)
				.setMessage(R.string.remove_account_message)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								removeAccount(getAccountId());
								sendBroadcast();
								if (getActivity() != null) {
									getActivity().onBackPressed();
								}
							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create();
		mRemoveDialog.show();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * An id of -1 means no account, and nothing is removed. Any other id indexes `getAccounts()`
	 * directly, so it must be within that array. An empty slot is skipped.
	 */
	protected void removeAccount(int accountId) {
		AccountManager am = AccountManager.instance();
		Account[] accounts = am.getAccounts();
		Account account = accountId == -1 ? null : accounts[accountId];
		if (account != null) {
			am.removeAccount(getActivity(), accountId, account);
		}
	}

	/**
	 * The title is the name of the account at this fragment's id, so that slot must hold an
	 * account when the title is requested.
	 */
	@Override
	protected String getTitleText() {
		AccountManager am = AccountManager.instance();
		Account[] accounts = am.getAccounts();
		Account account = accounts[getAccountId()];
		return account.getAccountName();
	}

	/**
	 * Returning false stops the preference from storing the typed text. Where a corrected value
	 * has already been put in with `setText`, the corrected text stays, and that value has still
	 * been saved. Any preference not listed here returns false.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object value) {
		boolean result = true;
		String newValue = String.valueOf(value);
		if (preference == mDialingPrefixPreference) {
			CallSettings.instance().setDialplanPrefix(getAccountId(), newValue);
			mDialingPrefixPreference.setSummary(newValue);
		} else if (preference == mDialPlanPreference) {
			// an empty rule falls back to the default dial plan
			if (newValue == null || TextUtils.isEmpty(newValue.trim())) {
				newValue = "{ x+ | \\+x+ | *x+ | *xx*x+ }";
				mDialPlanPreference.setText(newValue);
				result = false;
			}
			// `setDialRule` returns the rule as actually stored. If it differs from what was
			// typed, the field is reset to the stored form and the change is rejected, so field
			// and summary both match the saved rule.
			String _newvalue = CallSettings.instance().setDialRule(
					getAccountId(), newValue);
			mDialPlanPreference.setSummary(_newvalue);
			if (!TextUtils.equals(newValue, _newvalue)) {
				mDialPlanPreference.setText(_newvalue);
				result = false;
			}
		} else if (preference == mSipPortPreference) {
			try {
				// Out-of-range ports are clamped, saved, and followed by a stack restart. For
				// example, "70000" is stored as 65535 and "3" as 5. Text that does not parse,
				// including an empty string, lands in the catch and saves nothing.
				int port = Integer.parseInt(newValue);
				if (port < 5) {
					port = 5;
					mSipPortPreference.setText("5");
					result = false;
				} else if (port > 65535) {
					port = 65535;
					mSipPortPreference.setText("65535");
					result = false;
				}
				mSipPortPreference.setSummary(String.valueOf(port));
				Settings.setNvram(AccountManager.instance().getKey("sip_port",
						getAccountId()), String.valueOf(port));
				notifyAccountConfigChange();
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
		} else if (preference == mOutboundProxy) {
			mOutboundProxy.setSummary(newValue);
			Settings.setNvram(AccountService.OUTBOUND_PROXY[getAccountId()],
					newValue);
			notifyAccountConfigChange();
		} else if (preference == mSecOutboundProxy) {
			mSecOutboundProxy.setSummary(newValue);
			Settings.setNvram(AccountService.SED_OUTBOUND_PROXY[getAccountId()],
					newValue);
			notifyAccountConfigChange();
		} else if (preference == mProxyRequire) {
			mProxyRequire.setSummary(newValue);
			Settings.setNvram(AccountService.PROXY_REQUIRE[getAccountId()],
					newValue);
			notifyAccountConfigChange();
		} else if (preference == mPayLoadType) {
			String str = newValue;
			// Text that does not parse leaves `num` at 0, which falls below 96 and gets the range
			// error. A typed "100" passes both checks and is saved.
			int num = 0;
			try {
				num = Integer.parseInt(str);
			} catch (NumberFormatException e) {
			}

			if (num < 96 || num > 127) {
				Toast.makeText(getActivity(), R.string.video_payload_error,
						0).show();
				return false;
			}

			// These four values inside 96 to 127 are rejected with a separate conflict message.
			// Nothing is saved for them.
			if (num == 97 || num == 101 || num == 111 || num == 123) {
				Toast.makeText(getActivity(),
						R.string.video_payload_type_conflict, 0)
						.show();
				return false;
			} else {
				mPayLoadType.setSummary(str);
				mPayLoadType.setText(str);
				Settings.setNvram(
						AccountService.VIDEO_PAYLOAD[getAccountId()], str);
				notifyAccountConfigChange();
			}
		} else if (preference == mRegisterExpitationPreference) {
			try {
				// Clamped to 1 to 64800 in the same way as the port. Example: "0" is saved as 1.
				// This setting sends only "cfupdated", not the stack restart used for the port,
				// proxies and payload.
				int expitation = Integer.parseInt(newValue);
				if (expitation < 1) {
					expitation = 1;
					mRegisterExpitationPreference.setText("1");
					result = false;
				} else if (expitation > 64800) {
					expitation = 64800;
					mRegisterExpitationPreference.setText("64800");
					result = false;
				}
				mRegisterExpitationPreference.setSummary(String
						.valueOf(expitation));
				Settings.setNvram(
						AccountService.REGISTER_EXPITATION[getAccountId()],
						String.valueOf(expitation));
				PhoneJNI.instance().handleGuiEvent("cfupdated");
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Sends "cfupdated" first, then "restart_stack" for this account id.
	 */
	private void notifyAccountConfigChange() {
		PhoneJNI.instance().handleGuiEvent("cfupdated");
		PhoneJNI.instance().handleGuiEvent("restart_stack",
				getAccountId());
	}
}
