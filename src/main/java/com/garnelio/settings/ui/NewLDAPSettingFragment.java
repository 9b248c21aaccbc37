/*
 * Edits the LDAP directory settings held by LDAPManager. onCreate binds the preferences from XML,
 * loads each field's text and summary from the manager, and seeds the "ldap_security" shared
 * preference; onHiddenChanged later reads that preference back into mSecurity. While the screen is
 * resumed, saved edits refresh their summaries, and onPreferenceChange clamps the port and max-hit
 * entries. doSaveAction copies the fields back into the manager, commits nvram, closes the LDAP
 * connection on a worker thread and leaves the screen.
 */
package com.garnelio.settings.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.text.InputType;
import android.view.View;

import com.cynonex.wave.R;
import com.garnelio.common.CommonUtils;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.common.ThreadManager;
import com.garnelio.common.Toast;
import com.garnelio.connect.NvramJNI;
import com.garnelio.ldap.LDAPManager;
import com.garnelio.settings.preference.AppSwitchPreference;
import com.garnelio.settings.preference.SimpleEditTextPreference;

public class NewLDAPSettingFragment extends SaveActionFragment implements SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceChangeListener {
    private SimpleEditTextPreference mServerAddress;
    private SimpleEditTextPreference mPort;
    private SimpleEditTextPreference mBaseDN;
    private SimpleEditTextPreference mBindDN;
    private SimpleEditTextPreference mPassword;
    private SimpleEditTextPreference mNameAttr;
    private SimpleEditTextPreference mNumberAttr;
    private SimpleEditTextPreference mNameFilter;
    private SimpleEditTextPreference mNumberFilter;
    private SimpleEditTextPreference mDisplayNameAttr;
    private SimpleEditTextPreference mMaxHit;
    private SimpleEditTextPreference mTimeout;
    private Preference mSecurityPreference;

    /**
     * Security mode code: loaded from LDAPManager in onCreate, refreshed from the "ldap_security"
     * shared preference when the fragment is shown again, and written back by doSaveAction.
     */
    private String mSecurity;

    private AppSwitchPreference mDialingSwitch;
    private AppSwitchPreference mIncomingSwitch;

    @Override
    protected String getTitleText() {
        return getString(R.string.ldap_settings);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_ldap);
        getXmlPreference();
        // initRes replaces these defaults with the manager's stored lookup flags a few lines
        // later.
        mDialingSwitch.setChecked(true);
        mIncomingSwitch.setChecked(true);
        mSecurity = LDAPManager.instance(getActivity()).getSecurity();
        // Seeding the shared preference gives onHiddenChanged the manager's value to start from;
        // anything written there while this fragment is hidden reaches mSecurity when it is shown
        // again.
        SharePreferenceUtil.setString(getActivity(), "ldap_security", mSecurity);
        initRes();
    }

    private void initRes() {
        LDAPManager mLdapManager = LDAPManager.instance(getActivity());
        mServerAddress.setSummary(mLdapManager.getLDAPHost());
        mServerAddress.setText(mLdapManager.getLDAPHost());

        mPort.setSummary(mLdapManager.getLDAPPort() + "");
        mPort.setText(mLdapManager.getLDAPPort() + "");

        mBaseDN.setSummary(mLdapManager.getLDAPBaseDN());
        mBaseDN.setText(mLdapManager.getLDAPBaseDN());

        mBindDN.setSummary(mLdapManager.getLDAPBindDN());
        mBindDN.setText(mLdapManager.getLDAPBindDN());

        // The summary shows one asterisk per password character, e.g. a six-character password
        // shows "******", while the edit text keeps the real password.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < mLdapManager.getLDAPPassword().length(); i++) {
            sb = sb.append("*");
        }
        mPassword.setSummary(sb.toString());
        mPassword.setText(mLdapManager.getLDAPPassword());

        mNameAttr.setSummary(mLdapManager.getNameAttr());
        mNameAttr.setText(mLdapManager.getNameAttr());

        mNumberAttr.setSummary(mLdapManager.getNumberAttr());
        mNumberAttr.setText(mLdapManager.getNumberAttr());

        mNameFilter.setSummary(mLdapManager.getNameFilter());
        mNameFilter.setText(mLdapManager.getNameFilter());

        mNumberFilter.setSummary(mLdapManager.getNumberFilter());
        mNumberFilter.setText(mLdapManager.getNumberFilter());

        mDisplayNameAttr.setSummary(mLdapManager.getDisplayName());
        mDisplayNameAttr.setText(mLdapManager.getDisplayName());

        mMaxHit.setSummary(mLdapManager.getMaxHit() + "");
        mMaxHit.setText(mLdapManager.getMaxHit() + "");

        mTimeout.setSummary(mLdapManager.getTimeout() + "");
        mTimeout.setText(mLdapManager.getTimeout() + "");

        // The summary comes from LDAPSecurityFragment.getSummary for the current code, the same
        // call onHiddenChanged makes after the code is re-read.
        mSecurityPreference.setSummary(LDAPSecurityFragment.getSummary(getActivity(), mSecurity));

        mDialingSwitch.setChecked(mLdapManager.isLookupDialing());
        mIncomingSwitch.setChecked(mLdapManager.isLookupIncoming());

    }

    @Override
    public void onHiddenChanged(final boolean hidden) {
        super.onHiddenChanged(hidden);
        // The refresh runs only when CommonUtils reports the fragment as shown; if the shared
        // preference has no value, "0" is used.
        if (!CommonUtils.isHiddenFragment(this, hidden)) {
            mSecurity = SharePreferenceUtil.getString(getActivity(), "ldap_security", "0");
            mSecurityPreference.setSummary(LDAPSecurityFragment.getSummary(getActivity(), mSecurity));
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setRightOptionVisible(true);
    }

    private void getXmlPreference() {
        mServerAddress = (SimpleEditTextPreference) findPreference("server_address");
        mPort = (SimpleEditTextPreference) findPreference("port");
        // The hint matches the 5 to 65535 range that onPreferenceChange clamps the port to; only
        // the port and max-hit entries get this listener, so the other fields reach the manager
        // unchecked.
        mPort.setHint("5~65535");
        mPort.setOnPreferenceChangeListener(this);
        mBaseDN = (SimpleEditTextPreference) findPreference("base_dn");
        mBindDN = (SimpleEditTextPreference) findPreference("binding_dn");
        mPassword = (SimpleEditTextPreference) findPreference("ldap_password");
        mNameAttr = (SimpleEditTextPreference) findPreference("name_attributes");
        mNumberAttr = (SimpleEditTextPreference) findPreference("number_attributes");
        mNameFilter = (SimpleEditTextPreference) findPreference("name_filter");
        mNumberFilter = (SimpleEditTextPreference) findPreference("number_filter");
        mDisplayNameAttr = (SimpleEditTextPreference) findPreference("display_name_attributes");
        mMaxHit = (SimpleEditTextPreference) findPreference("max_hits");
        mTimeout = (SimpleEditTextPreference) findPreference("search_timeout");
        mSecurityPreference = findPreference("security_setting");
        mDialingSwitch = (AppSwitchPreference) findPreference("dialing_switch");
        mIncomingSwitch = (AppSwitchPreference) findPreference("incoming_switch");

        // The number input class limits the keyboard to digits; the timeout has no change
        // listener, so its value is checked only when doSaveAction parses it.
        mPort.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);

        mMaxHit.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        mMaxHit.setHint("1~100");
        mMaxHit.setOnPreferenceChangeListener(this);
        mTimeout.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        // The password variation hides the characters as they are typed.
        mPassword.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    @Override
    protected void doSaveAction() {
        // Host, DNs, password, attributes and lookup flags are written even when empty; port,
        // filters, max hits and timeout are written only when non-empty, so clearing one of them
        // keeps the value stored before.
        super.doSaveAction();
        final LDAPManager ldapManager = LDAPManager.instance(getActivity());
        ldapManager.setLDAPHost(mServerAddress.getText().toString().trim());
        if (!mPort.getText().toString().trim().equals("")) {
            ldapManager.setLDAPPort(Integer.parseInt(mPort.getText().toString().trim()));
        }
        ldapManager.setLDAPBaseDN(mBaseDN.getText().toString().trim());
        ldapManager.setLDAPBindDN(mBindDN.getText().toString().trim());
        ldapManager.setLDAPPassword(mPassword.getText().toString().trim());
        ldapManager.setNameAttr(mNameAttr.getText().toString().trim());
        ldapManager.setNumberAttr(mNumberAttr.getText().toString().trim());
        ldapManager.setDisplayName(mDisplayNameAttr.getText().toString().trim());
        ldapManager.setLookupDialing(mDialingSwitch.isChecked());
        ldapManager.setLookupIncoming(mIncomingSwitch.isChecked());
        if (!mNameFilter.getText().toString().trim().equals("")) {
            ldapManager.setNameFilter(mNameFilter.getText().toString().trim());
        }
        if (!mNumberFilter.getText().toString().trim().equals("")) {
            ldapManager.setNumberFilter(mNumberFilter.getText().toString().trim());
        }
        if (!mMaxHit.getText().toString().trim().equals("")) {
            ldapManager.setMaxHit(Integer.parseInt(mMaxHit.getText().toString().trim()));
        }
        if (!mTimeout.getText().toString().trim().equals("")) {
            // A value that does not parse, such as 99999999999, which exceeds the int range, shows
            // a toast and returns before setSecurity, the nvram commit, the connection close and
            // leaving the screen; the setters above have already run.
            try {
                ldapManager.setTimeout(Integer.parseInt(mTimeout.getText().toString().trim()));
            } catch (NumberFormatException e) {
                final Toast toast = Toast.makeText(getActivity(), R.string.timeout_exception, 0);
                toast.show();
                return;
            }
        }
        ldapManager.setSecurity(mSecurity);
        // The commit comes after every setter, so one commit covers the whole form.
        NvramJNI.nvramCommit();
        // The connection is closed on a ThreadManager worker rather than the UI thread, and
        // onBackPressed runs without waiting for it.
        ThreadManager.execute(new Runnable() {

            @Override
            public void run() {
                ldapManager.closeConnection();
            }
        });
        getActivity().onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered only between onResume and onPause, so summaries refresh only
        // for changes made while the screen is in the foreground.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // Keys without a preference, and preferences that are not text entries (the switches and
        // the security entry), fail the instanceof check and are ignored.
        final Preference pref = findPreference(key);
        if (pref instanceof SimpleEditTextPreference) {
            final SimpleEditTextPreference etp = (SimpleEditTextPreference) pref;
            // The password summary is masked the same way as in initRes.
            if (etp == mPassword) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < etp.getText().length(); i++) {
                    sb = sb.append("*");
                }
                pref.setSummary(sb.toString());
            } else {
                pref.setSummary(etp.getText());
            }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object value) {
        // The method returns false when the entered value was out of range or not a number, so the
        // caller rejects it; in-range values return true.
        boolean resullt = true;
        String newValue = String.valueOf(value);
        // Max hits is clamped to 1..100, and the clamped value goes to both text and summary: 150
        // gives "100" and false, 0 gives "1" and false, 40 gives "40" and true.
        if (mMaxHit == pref) {
            try {
                int maxhit = Integer.parseInt(newValue);
                if (maxhit > 100) {
                    maxhit = 100;
                    resullt = false;
                } else if (maxhit < 1) {
                    maxhit = 1;
                    resullt = false;
                }
                mMaxHit.setText("" + maxhit);
                mMaxHit.setSummary("" + maxhit);
            } catch (NumberFormatException e) {
                resullt = false;
            }
        } else if (mPort == pref) {
            try {
                // The port text is rewritten only when clamped, e.g. 3 becomes 5 and 70000 becomes
                // 65535, both returning false; an in-range port only updates the summary.
                int port = Integer.parseInt(newValue);
                if (port < 5) {
                    port = 5;
                    resullt = false;
                    mPort.setText("" + port);
                } else if (port > 65535) {
                    port = 65535;
                    resullt = false;
                    mPort.setText("" + port);
                }
                mPort.setSummary("" + port);
            } catch (NumberFormatException e) {
                resullt = false;
            }
        }
        return resullt;
    }

}
