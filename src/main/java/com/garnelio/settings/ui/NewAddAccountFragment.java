/*
 * Lets the user add a new SIP account or edit an existing one on a preference screen, and saves it
 * into a slot of AccountManager. onCreate inflates the preferences, getXmlPreference binds them,
 * and initAccountData fills them either from the stored account (keeping the old values in the
 * pre* fields) or from a VoipAccount passed in the arguments. onPreferenceChange keeps each
 * summary in step with its value. doSaveAction validates the input, picks a slot, writes the
 * VoipAccount's extra settings to nvram and shared preferences, then updates the account. When
 * opened with isVoipList, a theme switch and four color pickers preview the VoipAccount's colors,
 * and the colors read at start are restored if the screen closes without saving.
 */
package com.garnelio.settings.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;

import com.cynonex.wave.R;
import com.garnelio.HomeActivity;
import com.garnelio.account.Account;
import com.garnelio.account.AccountManager;
import com.garnelio.account.AccountService;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.common.Toast;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.settings.AudioCodecManager;
import com.garnelio.settings.Settings;
import com.garnelio.settings.preference.AppSwitchPreference;
import com.garnelio.settings.preference.SimpleEditTextPreference;
import com.garnelio.settings.ui.colorpicker.ColorPickerPreference;
import com.garnelio.settings.uicontroller.ColorsController;
import com.garnelio.settings.uicontroller.SettingUiObserverController;
import com.garnelio.voip.entity.VoipAccount;
import com.garnelio.voip.entity.VoipCodec;

import java.util.List;

/**
 * Registers itself as the change listener of its own edit-text preferences and theme switch, and
 * does its saving in the doSaveAction override.
 */
public class NewAddAccountFragment extends SaveActionFragment implements
        Preference.OnPreferenceChangeListener {

    private SimpleEditTextPreference mAccountNamePreference;

    private SimpleEditTextPreference mSipUserIdPreference;

    private SimpleEditTextPreference mSipAuthIdPreference;

    private SimpleEditTextPreference mPasswordPreference;

    private AppSwitchPreference mShowPasswordSwitch;

    private SimpleEditTextPreference mSipServerPreference;

    private SimpleEditTextPreference mVmailIdPreference;

    private SimpleEditTextPreference mDisplayNamePreference;

    private AppSwitchPreference mAccountActiveSwitch;

    // save the preferences value before change
    private String preAccountName;
    /**
     * The pre* fields are filled only when an existing account is edited; for a new account they
     * stay null (and preActive false), which makes isOnlyVmailChanged return false.
     */
    private String preSipUserId;
    private String preSipServer;
    private String preSipAuthId;
    private String prePassword;
    private boolean preActive;
    private String preDisplayName;

    // prevent repeated pressing the save button
    private boolean mLock;

    /**
     * Provisioning data read from the arguments' voipaccount entry only when adding (account id
     * -1), so it stays null while editing and none of its settings are then written on save.
     */
    private VoipAccount mVoipAccount;

    // Creates the fragment for the given account id; -1 adds a new account
    public static NewAddAccountFragment newInstantce(int accountId) {
        // Only accountId is put in the arguments here; isVoipList and voipaccount, read by
        // isFromVoipList and getVoipAccount, are not set, so with these arguments alone the theme
        // controls are removed and no VoipAccount is used.
        final NewAddAccountFragment aaf = new NewAddAccountFragment();
        final Bundle args = new Bundle();
        args.putInt("accountId", accountId);
        aaf.setArguments(args);
        return aaf;
    }

    @Override
    protected String getTitleText() {
        // An id other than -1 means an existing slot is being edited.
        return (getAccountId() != -1) ? getResources().getString(R.string.edit_account)
                : getResources().getString(R.string.add_account);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_account_add);
        // Order matters: the fields must be bound before initAccountData fills them, and the
        // active switch is checked first so a new account defaults to active while an edited one
        // is overwritten with its stored state.
        getXmlPreference();
        mAccountActiveSwitch.setChecked(true);
        initAccountData(getAccountId());

        // from voip server list and try to edit, simply set theme to be enabled
        if (isFromVoipList()) {
            // changeTheme(true) stores the VoipAccount colors and notifies observers; the switch
            // ends up checked only if a default color was present, since that is what changeTheme
            // returns.
            mThemeSwitch.setChecked(changeTheme(true));
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setRightOptionVisible(true);
    }

    @Override
    protected void doSaveAction() {

        // prevent repeated pressing the save button
        if (mLock) {
            return;
        } else {
            mLock = true;
        }

        // get the all preferences value
        final String accountName = mAccountNamePreference.getText().trim();
        final String sipUserId = mSipUserIdPreference.getText().trim();
        String sipAuthId = mSipAuthIdPreference.getText().trim();
        final String password = mPasswordPreference.getText().trim();
        final String sipServer = mSipServerPreference.getText().trim();
        final String vmail = mVmailIdPreference.getText().trim();
        final String displayName = mDisplayNamePreference.getText().trim();
        final boolean checked = mAccountActiveSwitch.isChecked();

        /* sip_auth_id should be set before calling isOnlyVmailChanged */
        if ((sipUserId != null) && !sipUserId.isEmpty()
                && ((sipAuthId == null) || sipAuthId.isEmpty())) {
            // A blank auth id falls back to the user id, e.g. user id 1001 with an empty auth id
            // saves auth id 1001; doing this before isOnlyVmailChanged lets the comparison match a
            // stored account whose auth id was defaulted the same way.
            sipAuthId = sipUserId;
        }

        // get the first unused account id,
        // in addition, if need to edit the account, then accountId = {@code getAccountId()}.
        AccountManager am = AccountManager.instance();
        Account accounts[] = am.getAccounts();
        int i = 0;
        // For a new account the first slot whose getAccountWritten() is false is taken, e.g. slots
        // 0 and 1 written and 2 free gives 2; if every slot is written the index stays -1 and the
        // no_more_account branch runs. Editing keeps the given slot.
        int accountIndex = getAccountId();
        if (accountIndex == -1) {
            for (i = 0; i < accounts.length; ++i) {
                if (accounts[i].getAccountWritten() == false) {
                    accountIndex = i;
                    break;
                }
            }
        }

        // Validation runs after the slot search, so a full table is reported only once the user id
        // and server are filled in.
        if ((sipUserId == null) || (sipUserId.trim().length() == 0)) {
            Toast.makeText(getActivity(), R.string.add_account_null, 0).show();
            mLock = false;
        } else if ((sipServer == null) || (sipServer.trim().length() == 0)) {
            Toast.makeText(getActivity(), R.string.sip_server_null, 0).show();
            mLock = false;
        } else if (accountIndex == -1) {
            Toast.makeText(getActivity(), R.string.no_more_account, 0).show();
            // With no free slot the screen closes without saving anything.
            getActivity().onBackPressed();
        } else {
            final Account account;

            account = new Account(accountIndex, accountName);
            account.setSipUserID(sipUserId);
            account.setSipAuthID(sipAuthId);
            account.setSipServer(sipServer);
            account.setSipAuthPassword(password);
            account.setActive(checked);
            account.setVoiceMailUserID(vmail);
            account.setDisplayName(displayName);

            // True means only the voicemail id can differ from the stored values; updateAccount
            // receives the negation as its third argument, and applying a VoipAccount forces this
            // to false.
            boolean isOnlyVmailChanged = isOnlyVmailChanged(accountName, sipUserId, sipAuthId,
                    sipServer, password, displayName, checked);
            // update nvram data
            boolean retstartService = false;
            if (getAccountId() == -1) { // new account, enable rfc support
                // RFC support is switched on only for newly added accounts; edits leave the stored
                // value.
                Settings.setNvram(AccountService.RFC_SUPPORT[accountIndex], "1");
            }
            // The VoipAccount's outbound proxy, DTMF mode, STUN server, register expiry,
            // transport, DNS mode, unregister mode and codec lists are written for the chosen slot
            // before the account itself is updated.
            if(mVoipAccount != null){
                isOnlyVmailChanged = false;
                String outboundProxy = mVoipAccount.getOutboundProxy();

                if(!TextUtils.isEmpty(outboundProxy)){
                    // An empty outbound proxy leaves the slot's current proxy unchanged.
                    am.setOutboundProxy(accountIndex, outboundProxy);
                }

                String key_rfc2833 = am.getKey("dtmf_settings_rfc2833",accountIndex);
                String key_inaudio = am.getKey("dtmf_settings_in_audio",accountIndex);
                String key_sipinfo = am.getKey("dtmf_settings_sip_info",accountIndex);
                // Exactly one of the three DTMF keys gets "1": type "0" selects rfc2833, "1" SIP
                // info, "2" in-audio; any other value, null included, sets all three to "0".
                if("0".equals(mVoipAccount.getDtmfType())){ // dtmf,rfc2833
                    Settings.setNvram(key_rfc2833, "1");
                    Settings.setNvram(key_inaudio, "0");
                    Settings.setNvram(key_sipinfo, "0");
                }else if("1".equals(mVoipAccount.getDtmfType())){ // info
                    Settings.setNvram(key_rfc2833, "0");
                    Settings.setNvram(key_inaudio, "0");
                    Settings.setNvram(key_sipinfo, "1");
                }else if("2".equals(mVoipAccount.getDtmfType())){ // inAudio
                    Settings.setNvram(key_rfc2833, "0");
                    Settings.setNvram(key_inaudio, "1");
                    Settings.setNvram(key_sipinfo, "0");
                }else{
                    Settings.setNvram(key_rfc2833, "0");
                    Settings.setNvram(key_inaudio, "0");
                    Settings.setNvram(key_sipinfo, "0");
                }

                String stunserver = mVoipAccount.getStunServer();
                if(!TextUtils.isEmpty(stunserver)){
                    // A non-empty STUN server is written under a fixed key that does not depend on
                    // the slot, and it triggers a phone service restart after the account update.
                    retstartService = true;
                    Settings.setNvram("76", stunserver);
                }

                try {
                    // The refresh value is divided by 60 with integer division, e.g. "3600" gives
                    // 60 and "90" gives 1; a null or non-numeric value throws, is caught and
                    // printed, and the expiry key keeps its old value.
                    int expitation = Integer.parseInt(mVoipAccount.getRegRefresh()) / 60;
                    Settings.setNvram(AccountService.REGISTER_EXPITATION[accountIndex],String.valueOf(expitation));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String sipTransport = mVoipAccount.getSipTransport();
                // Transport and, below, DNS mode are written only for the values "0", "1" or "2";
                // anything else leaves the stored setting as it is.
                if("0".equals(sipTransport) || "1".equals(sipTransport) || "2".equals(sipTransport)){
                    Settings.setNvram(am.getKey("transport_protocol",accountIndex), sipTransport);
                }

                String dnsMode = mVoipAccount.getDnsMode();
                if("0".equals(dnsMode) || "1".equals(dnsMode) || "2".equals(dnsMode)){
                    Settings.setNvram(AccountService.DNS_MODE[accountIndex],dnsMode);
                }

                String unRegisterBeforeRegistration = mVoipAccount.getUnRegisterBeforeRegistration();
                // Values "0", "1" or "2" are stored as given; any other value, null included,
                // takes the mode from isSingleRegister, "1" when true and "2" when false.
                if((!TextUtils.isEmpty(unRegisterBeforeRegistration) && "0".equals(unRegisterBeforeRegistration)) || "1".equals(unRegisterBeforeRegistration) || "2".equals(unRegisterBeforeRegistration)){
                    Settings.setNvram(AccountService.UNREGISTER_MODE[accountIndex],unRegisterBeforeRegistration);
                }else{
                    boolean isSingleRegister = mVoipAccount.isSingleRegister();
                    Settings.setNvram(AccountService.UNREGISTER_MODE[accountIndex],isSingleRegister?"1":"2");
                }

                // The length of each per-slot key array sets how many codec positions are written;
                // the audio_settings key is parsed as a number base, and position n goes to nvram
                // key base+n.
                String []wifi_codec_key = AudioCodecManager.getKeys("wifi_audio_codec", accountIndex);
                String []mobile_codec_key = AudioCodecManager.getKeys("3g_audio_codec", accountIndex);
                List<VoipCodec> codecList = mVoipAccount.getVoipCodecList();
                String current_mode = AudioCodecManager.getCurrentMode(getActivity());
                String key = AccountManager.instance().getKey("audio_settings", accountIndex);
                if(codecList != null){
                    // The isFirst_Codec_init_ flag for this slot is cleared whenever a codec list
                    // is supplied, even if none of its entries is of type wifi or mobile.
                    SharePreferenceUtil.setBoolean(getActivity(), "isFirst_Codec_init_"+accountIndex, false);
                    for (VoipCodec vc : codecList) {

                        if("wifi".equals(vc.getType())){ // wifi
                            List<String> list = vc.getCodecList();

                            if(list != null){
                                // List.remove(Object) drops only the first "-1" entry, so a list
                                // holding "-1" twice keeps one of them.
                                list.remove("-1"); // remove the default value -1

                                if(list.size() > 0 ){
                                    int i2 = 0;
                                    // Each wifi key gets the codec at the same position and
                                    // positions past the list end are cleared, e.g. list [a, b]
                                    // with four keys stores a, b, "", "" in shared preferences and
                                    // a, b, "-1", "-1" in nvram; nvram is written only when the
                                    // current mode is wifi_audio_codec.
                                    for (String key_wifi : wifi_codec_key) { // set data to sharedPreferences and nvram
                                        String finalKey = String.valueOf(Integer.parseInt(key)+i2);
                                        if(i2 < list.size()){
                                            SharePreferenceUtil.setString(getActivity(), key_wifi, list.get(i2));
                                            if(current_mode.equals("wifi_audio_codec"))
                                                Settings.setNvram(finalKey, list.get(i2));
                                        }else{
                                            SharePreferenceUtil.setString(getActivity(), key_wifi, "");
                                            if(current_mode.equals("wifi_audio_codec"))
                                                Settings.setNvram(finalKey, "-1");
                                        }

                                        i2++;
                                    }
                                }
                            }
                        }else if("mobile".equals(vc.getType())){ // mobile
                            List<String> list = vc.getCodecList();

                            if(list != null){
                                list.remove("-1"); // remove the default value -1

                                if(list.size() > 0 ){
                                    int i3 = 0;
                                    // Same mapping as the wifi branch for the mobile keys, writing
                                    // nvram only when the current mode is 3g_audio_codec; both
                                    // branches use the same audio_settings base, so only the list
                                    // of the current mode reaches nvram.
                                    for (String key_mobile : mobile_codec_key) { // set data to sharedPreferences and nvram
                                        String finalKey = String.valueOf(Integer.parseInt(key)+i3);
                                        if(i3 < list.size()){
                                            SharePreferenceUtil.setString(getActivity(), key_mobile, list.get(i3));
                                            if(current_mode.equals("3g_audio_codec"))
                                                Settings.setNvram(finalKey, list.get(i3));
                                        }else{
                                            SharePreferenceUtil.setString(getActivity(), key_mobile, "");
                                            if(current_mode.equals("3g_audio_codec"))
                                                Settings.setNvram(finalKey, "-1");
                                        }

                                        i3++;
                                    }
                                }
                            }
                        }

                    }
                }
            }
            // The account is written after the provisioning settings, with true as the third
            // argument unless only the voicemail id changed.
            am.updateAccount(accountIndex, account, !isOnlyVmailChanged,
                    getActivity());
            // The restart is requested only when a STUN server was written, and only after the
            // account update.
            if(retstartService)
                PhoneJNI.instance().restartPhoneService();
            // new account, set the default ringtone to be system setting.
            if (getAccountId() == -1) {
                // New accounts start with the system default ringtone URI; edits keep their
                // current ringtone.
                am.setRingtone(accountIndex,
                        android.provider.Settings.System.DEFAULT_RINGTONE_URI.toString());
            }

            // send broadcast to notify the other setting fragment.
            sendBroadcast();

            HomeActivity.ISBACKFORSAVE = true;
            hideInputMethod();
            if (isFromVoipList()) {
                // Marking the theme as applied stops onDestroyView from restoring the old colors,
                // so the previewed VoipAccount colors are kept after a save.
                isApplyTheme = true;
            }
            getActivity().onBackPressed();
        }
    }

    /* whether none of accountName, sipUserId, sipAuthId, sipServer,
     * password, displayName and active changed, so only the vmail may have changed
     */
    private boolean isOnlyVmailChanged(String accountName, String sipUserId, String sipAuthId,
            String sipServer, String password, String displayName, boolean active) {
        // Returns false whenever preAccountName is null, which holds for every new account; the
        // other pre* fields are dereferenced without null checks, so they must be non-null
        // whenever preAccountName is set.
        if (preAccountName != null
                && ((preAccountName.equals(accountName)) && (preSipUserId.equals(sipUserId))
                        && (preSipServer.equals(sipServer)) && (preSipAuthId.equals(sipAuthId))
                        && (prePassword.equals(password)) && (preDisplayName.equals(displayName)) && preActive == active)) {
            return true;
        } else {
            return false;
        }
    }

    // get all preferences and set listeners
    private void getXmlPreference() {
        mAccountNamePreference = (SimpleEditTextPreference) findPreference("account_name");
        mSipUserIdPreference = (SimpleEditTextPreference) findPreference("sip_user_id");
        mSipAuthIdPreference = (SimpleEditTextPreference) findPreference("sip_auth_id");
        mPasswordPreference = (SimpleEditTextPreference) findPreference("password");
        mSipServerPreference = (SimpleEditTextPreference) findPreference("sip_server");
        mVmailIdPreference = (SimpleEditTextPreference) findPreference("vmail_id");
        mDisplayNamePreference = (SimpleEditTextPreference) findPreference("displayname");
        mAccountActiveSwitch = (AppSwitchPreference) findPreference("account_active");

        // set the input type of password edit text preference
        mPasswordPreference.getEditText().setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // Each edit-text preference reports to onPreferenceChange so its summary follows its
        // value; the active switch gets no listener here.
        mAccountNamePreference.setOnPreferenceChangeListener(this);
        mSipUserIdPreference.setOnPreferenceChangeListener(this);
        mSipAuthIdPreference.setOnPreferenceChangeListener(this);
        mPasswordPreference.setOnPreferenceChangeListener(this);
        mSipServerPreference.setOnPreferenceChangeListener(this);
        mVmailIdPreference.setOnPreferenceChangeListener(this);
        mDisplayNamePreference.setOnPreferenceChangeListener(this);

        // Starts false each time the preferences are bound, so onDestroyView restores the old
        // colors unless a save from the voip list set it.
        isApplyTheme = false;
        mThemeSwitch = (AppSwitchPreference) findPreference(KEY_APPEN_THEME);
        mThemeSwitch.setOnPreferenceChangeListener(this);
        mDefaultColor = (ColorPickerPreference) findPreference(KEY_DEFAULT_COLOR);
        // Each picker defaults to the controller's built-in color, while the mOld* values below
        // hold the colors currently stored, falling back to those same defaults; setOldColorTheme
        // writes them back.
        mDefaultColor.setDefaultValue(ColorsController
                .getDefaultDefaultColor(getActivity()));
        mIconColor = (ColorPickerPreference) findPreference(KEY_ICON_COLOR);
        mIconColor.setDefaultValue(ColorsController
                .getDefaultIconColor(getActivity()));
        mTitleBarColor = (ColorPickerPreference) findPreference(KEY_TITLE_BAR_COLOR);
        mTitleBarColor.setDefaultValue(ColorsController
                .getDefaultTopBarBgColor(getActivity()));
        mTableBarColor = (ColorPickerPreference) findPreference(KEY_NAVIGATION_BAR_COLOR);
        mTableBarColor.setDefaultValue(ColorsController
                .getDefaultBottomBarBgColor(getActivity()));
        mOldDefaultColor = SharePreferenceUtil.getSettingInt(getActivity(),
                "default_color",
                ColorsController.getDefaultDefaultColor(getActivity()));
        mOldIconColor = SharePreferenceUtil.getSettingInt(getActivity(),
                "icon_color",
                ColorsController.getDefaultIconColor(getActivity()));
        mOldTitleBarColor = SharePreferenceUtil.getSettingInt(getActivity(),
                "title_bar_color",
                ColorsController.getDefaultTopBarBgColor(getActivity()));
        mOldNavigationBarColor = SharePreferenceUtil.getSettingInt(
                getActivity(), "navigation_bar_color",
                ColorsController.getDefaultBottomBarBgColor(getActivity()));
    }

    private void initAccountData(int accountId) {
        if (getAccountId() != -1) {
            Account[] accounts = AccountManager.instance().getAccounts();
            // accountId indexes the array directly and must be a valid slot; the pre* copies taken
            // here feed isOnlyVmailChanged.
            Account account = accounts[accountId];

            // save the old preference value
            preAccountName = account.getAccountName();
            preSipUserId = account.getSipUserID();
            preSipServer = account.getSipServer();
            preSipAuthId = account.getSipAuthID();
            prePassword = account.getSipAuthPassword();
            preActive = account.getActive();
            preDisplayName = account.getDisplayName();

            mAccountNamePreference.setSummary(account.getAccountName());
            mAccountNamePreference.setText(account.getAccountName());

            mSipUserIdPreference.setSummary(account.getSipUserID());
            mSipUserIdPreference.setText(account.getSipUserID());

            mSipAuthIdPreference.setSummary(account.getSipAuthID());
            mSipAuthIdPreference.setText(account.getSipAuthID());

            mSipServerPreference.setSummary(account.getSipServer());
            mSipServerPreference.setText(account.getSipServer());

            // The summary shows one asterisk per password character, e.g. a six-character password
            // shows ******, while the field keeps the real text; the stored password must be
            // non-null for length() to work.
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < account.getSipAuthPassword().length(); i++) {
                sb = sb.append("*");
            }
            mPasswordPreference.setSummary(sb.toString());
            mPasswordPreference.setText(account.getSipAuthPassword());

            mAccountActiveSwitch.setChecked(account.getActive());

            mVmailIdPreference.setSummary(account.getVoiceMailUserID());
            mVmailIdPreference.setText(account.getVoiceMailUserID());

            mDisplayNamePreference.setSummary(account.getDisplayName());
            mDisplayNamePreference.setText(account.getDisplayName());
        } else {
            // When add an account, the kept data is empty.
            mAccountNamePreference.setText("");
            mSipUserIdPreference.setText("");
            mSipAuthIdPreference.setText("");
            mSipServerPreference.setText("");
            mPasswordPreference.setText("");
            mVmailIdPreference.setText("");
            mDisplayNamePreference.setText("");
            
            // Only a new account uses the VoipAccount: its domain prefills the SIP server and its
            // voicemail prefills the voicemail id, while the other fields stay empty.
            mVoipAccount = getVoipAccount();
            if(mVoipAccount != null){
                mSipServerPreference.setSummary(mVoipAccount.getDomain());
                mSipServerPreference.setText(mVoipAccount.getDomain());
                
                mVmailIdPreference.setSummary(mVoipAccount.getVoiceMail());
                mVmailIdPreference.setText(mVoipAccount.getVoiceMail());
            }
        }
        /* set default hint of sip server */
        mSipServerPreference.setHint(getString(R.string.server_hint));
        // Outside the voip list the theme switch and the four pickers are removed from the screen,
        // yet the fields still refer to them, so onStop still calls hideDialog on them.
        if (!isFromVoipList()) {
            getPreferenceScreen().removePreference(mThemeSwitch);
            getPreferenceScreen().removePreference(mDefaultColor);
            getPreferenceScreen().removePreference(mIconColor);
            getPreferenceScreen().removePreference(mTableBarColor);
            getPreferenceScreen().removePreference(mTitleBarColor);
        } else {
            if(mVoipAccount != null){
                String defaultColor = mVoipAccount.getDefaultColor();
                if(!TextUtils.isEmpty(defaultColor)){
                    // Color.parseColor throws IllegalArgumentException on a string it does not
                    // recognise, and nothing here catches it.
                    mDefaultColor.onColorChanged(Color.parseColor(defaultColor));
                }
                String iconColor = mVoipAccount.getIconColor();
                if(!TextUtils.isEmpty(iconColor)){
                    mIconColor.onColorChanged(Color.parseColor(iconColor));
                }
                String navigationBarColor = mVoipAccount.getNavigationBarColor();
                if(!TextUtils.isEmpty(navigationBarColor)){
                    // The VoipAccount's navigation bar color feeds the title bar picker and its
                    // tab bar color the table bar picker, the same pairing changeTheme uses for
                    // title_bar_color and navigation_bar_color.
                    mTitleBarColor.onColorChanged(Color.parseColor(navigationBarColor));
                }
                String tabBarColor = mVoipAccount.getTabBarColor();
                if(!TextUtils.isEmpty(tabBarColor)){
                    mTableBarColor.onColorChanged(Color.parseColor(tabBarColor));
                }
            }
        }
    }

    private boolean isFromVoipList() {
        // No arguments, or no isVoipList entry, both count as not opened from the voip list.
        Bundle b = getArguments();
        if (b != null) {
            return b.getBoolean("isVoipList", false);
        }
        return false;
    }

    private VoipAccount getVoipAccount() {
        Bundle b = getArguments();
        if (b == null)
            return null;
        // Returns null when there are no arguments or no voipaccount entry; the cast fails if that
        // entry holds another Serializable type.
        return (VoipAccount) b.getSerializable("voipaccount");
    }

    @Override
    public boolean onPreferenceChange(final Preference preference,
            final Object newValue) {
        // Returning true at the end lets every change be stored; most branches only copy the new
        // value into the summary, while the password is masked and the theme switch previews or
        // restores colors.
        if (preference == mAccountNamePreference) {
            mAccountNamePreference.setSummary(newValue.toString());
        } else if (preference == mSipUserIdPreference) {
            mSipUserIdPreference.setSummary(newValue.toString());
        } else if (preference == mSipAuthIdPreference) {
            mSipAuthIdPreference.setSummary(newValue.toString());
        } else if (preference == mPasswordPreference) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < newValue.toString().length(); i++) {
                sb = sb.append("*");
            }
            mPasswordPreference.setSummary(sb.toString());
        } else if (preference == mShowPasswordSwitch) {
            boolean b = ((Boolean) newValue).booleanValue();
            // Turning the switch off masks the summary with asterisks and sets the password input
            // type; turning it on puts the plain text in the summary and adds the visible-password
            // variation.
            if (b == false) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < mPasswordPreference.getText().length(); i++) {
                    sb = sb.append("*");
                }
                mPasswordPreference.setSummary(sb.toString());
                // set the input type of the password be a hidden type
                mPasswordPreference.getEditText().setInputType(
                        InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else {
                mPasswordPreference.setSummary(mPasswordPreference.getText());
                // set the input type of the password be a visible type
                mPasswordPreference.getEditText().setInputType(
                        InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_VARIATION_PASSWORD
                                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
        } else if (preference == mSipServerPreference) {
            mSipServerPreference.setSummary(newValue.toString());
        } else if (preference == mVmailIdPreference) {
            mVmailIdPreference.setSummary(newValue.toString());
        } else if (preference == mThemeSwitch) {
            final boolean newState = (Boolean) newValue;
            changeTheme(newState);
        } else {
            // Any preference not matched above is treated as the display name.
            mDisplayNamePreference.setSummary(newValue.toString());
        }
        return true;
    }

    /**
     * set or restore the theme colors
     * 
     * @param isChecked whether a check box is checked or not
     * @return true if the theme's default color was applied, false otherwise
     */
    private boolean changeTheme(boolean isChecked) {
        // This local, not the field of the same name, is what gets returned; it becomes true only
        // when a default color is present, so icon or bar colors alone still return false.
        boolean isApplyTheme = false;
        if (isChecked) {
            
            if(mVoipAccount != null){
                String defaultColor = mVoipAccount.getDefaultColor();
                if(!TextUtils.isEmpty(defaultColor)){
                    isApplyTheme = true;
                    // Only non-empty colors overwrite the stored setting; an empty one leaves the
                    // current value in place.
                    SharePreferenceUtil.setSettingInt(getActivity(),
                            "default_color", Color.parseColor(defaultColor));
                }
                
                String iconColor = mVoipAccount.getIconColor();
                if(!TextUtils.isEmpty(iconColor)){
                    SharePreferenceUtil.setSettingInt(getActivity(),
                            "icon_color",Color.parseColor(iconColor));
                }
                
                String navigationBarColor = mVoipAccount.getNavigationBarColor();
                if(!TextUtils.isEmpty(navigationBarColor)){
                    SharePreferenceUtil.setSettingInt(getActivity(),
                            "title_bar_color",Color.parseColor(navigationBarColor));
                }
                
                String tabBarColor = mVoipAccount.getTabBarColor();
                if(!TextUtils.isEmpty(tabBarColor)){
                    SharePreferenceUtil.setSettingInt(getActivity(),
                            "navigation_bar_color",Color.parseColor(tabBarColor));
                }
            }
        } else {
            // Unchecking writes back the colors read when the preferences were bound.
            setOldColorTheme();
        }
        // Observers are told in both cases, so the UI refreshes with either the new or the
        // restored colors.
        notifyColorTheme();
        return isApplyTheme;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Leaving a voip-list screen without a save while the theme switch is on undoes the
        // preview: the stored colors go back to the mOld* values and observers are told.
        if (isFromVoipList() && !isApplyTheme && mThemeSwitch.isChecked()) {
            setOldColorTheme();
            notifyColorTheme();
        }
    }

    private void setOldColorTheme() {
        SharePreferenceUtil.setSettingInt(getActivity(),
                "default_color", mOldDefaultColor);
        SharePreferenceUtil.setSettingInt(getActivity(),
                "icon_color", mOldIconColor);
        SharePreferenceUtil.setSettingInt(getActivity(),
                "title_bar_color", mOldTitleBarColor);
        SharePreferenceUtil.setSettingInt(getActivity(),
                "navigation_bar_color",mOldNavigationBarColor);
    }

    private void notifyColorTheme() {
        SettingUiObserverController.onColorSettingsChanged(0);
        SettingUiObserverController.onColorSettingsChanged(1);
        SettingUiObserverController.onColorSettingsChanged(4);
        SettingUiObserverController
                .onColorSettingsChanged(5);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes any open color picker dialog when the fragment stops, including pickers that were
        // removed from the screen.
        mDefaultColor.hideDialog();
        mIconColor.hideDialog();
        mTitleBarColor.hideDialog();
        mTableBarColor.hideDialog();
    }

    private AppSwitchPreference mThemeSwitch;
    private static final String KEY_APPEN_THEME = "add_account_aply_theme";

    private ColorPickerPreference mDefaultColor;
    private ColorPickerPreference mIconColor;
    private ColorPickerPreference mTitleBarColor;
    private ColorPickerPreference mTableBarColor;
    /**
     * The mOld* fields hold the colors stored before this screen changed anything;
     * setOldColorTheme writes them back.
     */
    private int mOldDefaultColor;
    private int mOldIconColor;
    private int mOldTitleBarColor;
    private int mOldNavigationBarColor;
    /**
     * Set true only by a save from the voip list, and read by onDestroyView to keep the previewed
     * colors.
     */
    private boolean isApplyTheme = false;
    private static final String KEY_DEFAULT_COLOR = "voip_default_color";
    private static final String KEY_ICON_COLOR = "voip_icon_color";
    private static final String KEY_TITLE_BAR_COLOR = "voip_title_bar_color";
    private static final String KEY_NAVIGATION_BAR_COLOR = "voip_navigation_bar_color";
}
