/*
 * Edits the single IP video talk account whose name, email, active flag and account id are stored
 * through SharePreferenceUtil. onCreate inflates the preference XML, and getXmlPreference fills
 * the fields, keeping the stored name, email and switch state in mName, mEmail and mActive for
 * comparison at save time. doSaveAction validates input, then either updates only the active flag
 * or removes any existing account and starts IPVideoTalkHelper's config download with mHandler.
 * The delete entry, kept only when an account id is stored, removes the account after
 * confirmation.
 */
package com.garnelio.settings.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.text.TextUtils;
import android.view.View;

import com.cynonex.wave.R;
import com.garnelio.account.Account;
import com.garnelio.account.AccountManager;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.common.Toast;
import com.garnelio.common.Utils;
import com.garnelio.settings.preference.AppSwitchPreference;
import com.garnelio.settings.preference.SimpleEditTextPreference;
import com.garnelio.settings.provision.IPVideoTalkHelper;

public class NewAddIPTalkFragment extends SaveActionFragment implements Preference.OnPreferenceChangeListener {

    private String mName;
    private String mEmail;
    private SimpleEditTextPreference mNamePreference;
    private SimpleEditTextPreference mMailPreference;
    private AppSwitchPreference mAccountActiveSwitch;
    private Preference mDeleteAccount;
    private AlertDialog mRemoveDialog;
    /**
     * Switch state as stored at load; doSaveAction compares it with the current switch to detect a
     * change.
     */
    private boolean mActive = true;

    /**
     * Message 0 closes the screen by a back press, guarded against a detached fragment.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
            case 0:
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
                break;
            }
        }

    };

    @Override
    protected String getTitleText() {
        return getResources().getString(R.string.ipvideo_talk);
    }

    /**
     * An id of -1 removes nothing from AccountManager; any other id is used directly as an index
     * into the getAccounts() array. In both cases the stored settings are reset: switch on, id -1,
     * empty email and name.
     */
    private void removeAccount(int accountId) {
        AccountManager am = AccountManager.instance();

        Account[] accounts = am.getAccounts();
        Account account = accountId == -1 ? null : accounts[accountId];

        if (account != null) {
            am.removeAccount(getActivity(), accountId, account);
        }

        SharePreferenceUtil.setIPTalkSwitch(getActivity(), true);
        SharePreferenceUtil.setIPTalkAccount(getActivity(), -1);
        SharePreferenceUtil.setIPTalkEmail(getActivity(), "");
        SharePreferenceUtil.setIPTalkName(getActivity(), "");
    }

    @Override
    protected void doSaveAction() {
        super.doSaveAction();
        hideInputMethod();
        // Repeated quick taps are ignored, after the keyboard is hidden.
        if (Utils.isFastDoubleClick()) {
            return;
        }

        // -1 means no IP video talk account is stored.
        int accountId = SharePreferenceUtil.getIPTalkAccount(getActivity());
        String accountName = mNamePreference.getText().trim();
        String email = mMailPreference.getText().trim();
        boolean active = mAccountActiveSwitch.isChecked();
        // Checks run in order: empty name, empty email, then email format; the first failure shows
        // a toast and stops the save.
        if (TextUtils.isEmpty(accountName)) {
            Toast.makeText(getActivity(), R.string.account_name_empty, 0).show();
            return;
        }

        if (TextUtils.isEmpty(email)) {
            Toast.makeText(getActivity(), R.string.email_empty, 0).show();
            return;
        }

        if (!Utils.isEmail(email)) {
            Toast.makeText(getActivity(), R.string.email_incorrect, 0).show();
            return;
        }

        // Unchanged name and email: with no stored account the config download starts after the
        // stored name and email are cleared; otherwise only a changed active flag is saved and
        // broadcast, then the screen closes. Example: stored id 5 and only the switch turned off
        // gives updateAccountActive(5, false) and a broadcast carrying account_id 5.
        if (accountName.equals(mName) && mEmail.equals(email)) {
            if (mActive != active) {
                SharePreferenceUtil.setIPTalkSwitch(getActivity(), active);
                if (accountId == -1) {
                    SharePreferenceUtil.setIPTalkEmail(getActivity(), "");
                    SharePreferenceUtil.setIPTalkName(getActivity(), "");
                    IPVideoTalkHelper.instance().doConfigCheckDownload(getActivity(), false, mHandler, email,
                            accountName);
                    return;
                } else {
                    AccountManager.instance().updateAccountActive(accountId, active);
                    // Broadcast carries the id of the account whose active state changed.
                    Intent intent = new Intent("com.garnelio.acccount_changed");
                    intent.putExtra("account_id", accountId);
                    getActivity().sendBroadcast(intent);
                }
            } else {
                if (accountId == -1) {
                    SharePreferenceUtil.setIPTalkEmail(getActivity(), "");
                    SharePreferenceUtil.setIPTalkName(getActivity(), "");
                    IPVideoTalkHelper.instance().doConfigCheckDownload(getActivity(), false, mHandler, email,
                            accountName);
                    return;
                }
            }

            getActivity().onBackPressed();
        } else {
            // Removal also resets the stored switch to true and clears the stored id, email and
            // name before the new download starts.
            if (accountId != -1) {
                removeAccount(accountId);
            }
            IPVideoTalkHelper.instance().doConfigCheckDownload(getActivity(), false, mHandler, email, accountName);
        }
    }

    /**
     * Yes removes whatever account id is stored (for -1 this only resets the stored settings),
     * calls sendBroadcast and leaves the screen; No does nothing.
     */
    private void showRemoveDialog() {
        mRemoveDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.remove_account)
                .setMessage(R.string.remove_account_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeAccount(SharePreferenceUtil.getIPTalkAccount(getActivity()));
                        sendBroadcast();
                        if (getActivity() != null) {
                            getActivity().onBackPressed();
                        }
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
        mRemoveDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences must be inflated before getXmlPreference looks them up by key.
        addPreferencesFromResource(R.xml.settings_account_iptalk_add);

        getXmlPreference();

    }

    /**
     * Called immediately after {@link #onCreateView}
     * 
     * @param view The View returned by
     *            {@link #onCreateView}.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given
     *            here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setRightOptionVisible(true);
    }

    private void getXmlPreference() {
        mNamePreference = (SimpleEditTextPreference) findPreference("account_iptalk_name");
        mMailPreference = (SimpleEditTextPreference) findPreference("account_iptalk_email");
        mAccountActiveSwitch = (AppSwitchPreference) findPreference("account_iptalk_active");

        mDeleteAccount = findPreference("delete_ipvideotalk");
        // With no stored account the delete entry is taken off the screen; its click listener is
        // still attached below.
        if (SharePreferenceUtil.getIPTalkAccount(getActivity()) == -1) {
            getPreferenceScreen().removePreference(mDeleteAccount);
        }

        mDeleteAccount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showRemoveDialog();
                return true;
            }
        });

        mNamePreference.setOnPreferenceChangeListener(this);
        mMailPreference.setOnPreferenceChangeListener(this);

        mName = SharePreferenceUtil.getIPTalkName(getActivity());
        mEmail = SharePreferenceUtil.getIPTalkEmail(getActivity());
        mActive = SharePreferenceUtil.iSIPTalkSwitch(getActivity());

        // Text and summary both start from the stored values; onPreferenceChange keeps the summary
        // in step with later edits.
        mNamePreference.setText(mName);
        mMailPreference.setText(mEmail);
        mNamePreference.setSummary(mName);
        mMailPreference.setSummary(mEmail);

        mAccountActiveSwitch.setChecked(mActive);
    }

    /**
     * Mirrors edited text into the summary; returning true lets the preference keep the new value.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == mNamePreference) {
            mNamePreference.setSummary(newValue.toString());
        } else if (preference == mMailPreference) {
            mMailPreference.setSummary(newValue.toString());
        }

        return true;
    }
}
