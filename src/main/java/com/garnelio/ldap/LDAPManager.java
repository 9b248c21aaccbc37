/*
 * Holds the LDAP directory settings in one shared instance, loading them from NVRAM when it is
 * built and writing changes back through its setters. Each setter updates the in-memory field
 * first. All setters except setSecurity also write the preference store and NVRAM, so the three
 * stay in step for changes made through this class. getLDAPConnection reads the current host,
 * port, bind credentials and security mode to open and bind a connection. The manager keeps that
 * connection and closes it before opening the next one or when closeConnection is called.
 */
package com.garnelio.ldap;

import android.content.Context;
import android.text.TextUtils;

import com.garnelio.common.Log;
import com.garnelio.common.NetWorkStatusHelper;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.connect.NvramJNI;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.util.ssl.SSLUtil;


import javax.net.SocketFactory;

public class LDAPManager {
    private static final String TAG = "LDAPManager";
    public static final int DEFAULT_MAX_HITS = 100;
    public static final int DEFAULT_TIMEOUT = 10;
    public static final int DEFAULT_PORT = 389;
    public static final String DEFAULT_NAME_ATTR = "CallerIDName";
    public static final String DEFAULT_NUMBER_ATTR = "AccountNumber";
    /**
     * Fallback filters that initFromNvram uses only when NVRAM returns null for the filter keys; a
     * stored empty string is kept instead of these.
     */
    private static final String DEFAULT_NAMER_FILTER = "(CallerIDName=%)";
    private static final String DEFAULT_NUMBER_FILTER = "(AccountNumber=%)";
    private static final String DEFAULT_DISPLAYNAME = "%AccountNumber %CallerIDName";
    /**
     * Keys passed to NvramJNI; the ones used in this class are read by initFromNvram and written
     * back by the matching setters.
     */
    public static final String NVRAM_LDAP_SERVER_ADDRESS = "8020";
    public static final String NVRAM_LDAP_PORT = "8021";
    public static final String NVRAM_LDAP_BASE = "8022";
    public static final String NVRAM_LDAP_USER = "8023";
    public static final String NVRAM_LDAP_PASSWD = "8024";
    public static final String NVRAM_LDAP_NAME_FILTER = "8025";
    public static final String NVRAM_LDAP_NUMBER_FILTER = "8026";
    public static final String NVRAM_LDAP_VERSION = "8027";
    public static final String NVRAM_LDAP_NAME_ATTRS = "8028";
    public static final String NVRAM_LDAP_NUMBER_ATTRS = "8029";
    public static final String NVRAM_LDAP_DISPLAY_NAME = "8030";
    public static final String NVRAM_LDAP_SEARCH_TIMEOUT = "8031";
    public static final String NVRAM_LDAP_SEARCH_SIZELIMIT = "8032";
    public static final String NVRAM_LDAP_SORTING_RESULTS = "8033";
    public static final String NVRAM_LDAP_LOOKUP_FOR_PREDIAL_OR_DIAL = "8034";
    public static final String NVRAM_LDAP_LOOKUP_FOR_INCOMING_CALL = "8035";
    public static final String NVRAM_LDAP_AUTO_SEARCH = "8036";
    public static final String NVRAM_LDAP_CONNECT_MODE = "8037";
    public static final String NVRAM_LDAP_MAIL_ATTRS = "8038";
    public static final String NVRAM_LDAP_MAIL_FILTER = "8039";
    /**
     * Preference keys passed to SharePreferenceUtil; this class only writes them, and
     * initFromNvram reloads from NVRAM alone.
     */
    public  static final String KEY_SERVER_ADDRESS = "ldap_server_address";
    public  static final String KEY_BIND_DN = "ldap_bind_dn";
    public  static final String KEY_PASSWORD = "ldap_password";
    public  static final String KEY_SERVER_PORT = "ldap_port";
    public  static final String KEY_BASE_DN = "ldap_base_dn";
    public  static final String KEY_NAME_FILTER = "ldap_name_filter";
    public  static final String KEY_NUMBER_FILTER = "ldap_number_filter";
    public  static final String KEY_NAME_ATTR = "ldap_name_attr";
    public  static final String KEY_NUMBER_ATTR = "ldap_number_attr";
    public  static final String KEY_MAIL_ATTR = "ldap_mail_attr";
    public  static final String KEY_MAIL_FILTER = "ldap_mail_filter";
    public  static final String KEY_DISPLAYNAME = "ldap_displayname";
    public  static final String KEY_TIMEOUT = "ldap_timeout";
    public  static final String KEY_MAX_HIT = "ldap_max_hit";
    public  static final String KEY_INCOMING = "ldap_incoming";
    public  static final String KEY_DIALING = "ldap_dialing";
    /**
     * Values for mSecurity; in getLDAPConnection only LDAP_SSL changes how the connection is made.
     */
    public  static final String LDAP_NONE = "0";
    public  static final String LDAP_SSL = "1";
    public  static final String LDAP_TLS = "2";
    /**
     * Single shared instance, created lazily by instance().
     */
    private static LDAPManager mLDAPManager;
    private Context mContext;
    private LDAPConnection mLDAPConnection;
    private String mLDAPHost;
    /**
     * Starts at DEFAULT_PORT, but the constructor's call to initFromNvram overwrites it straight
     * away.
     */
    private int mLDAPPort = DEFAULT_PORT;
    private String mLDAPBindDN;
    private String mLDAPPassword;
    private String mLDAPBaseDN;
    private String mNameAttr;
    private String mNumberAttr;
    private String mMailAttr;
    private String mNameFilter;
    private String mNumberFilter;
    private String mMailFilter;
    private String mDispplayName;
    private int mMaxHit;
    private int mTimeout;
    private boolean mIsLookupIncoming;
    private boolean mIsLookupDialing;
    private String mSecurity;

    /**
     * mContext must be assigned before initFromNvram runs, because the lookup setters it calls
     * write preferences through this context.
     */
    private LDAPManager(Context context) {
        mContext = context;
        initFromNvram();
    }

    /**
     * Builds the manager on the first call only; the context from that call is kept and the
     * context argument of any later call is ignored.
     */
    public static LDAPManager instance(Context context) {
        if (mLDAPManager == null) {
            mLDAPManager = new LDAPManager(context);
        }
        return mLDAPManager;
    }

    /**
     * Reloads the connection and search settings from NVRAM, falling back to the defaults when a
     * key is unset. The two lookup flags go through their setters, so loading also writes them
     * back to preferences and NVRAM. For example, an unset incoming-lookup key is read as true and
     * stored as "1".
     */
    public void initFromNvram() {
        mLDAPHost = getNvramtoString(NVRAM_LDAP_SERVER_ADDRESS, "");
        mLDAPPort = getNvramtoInt(NVRAM_LDAP_PORT, DEFAULT_PORT);
        mLDAPBindDN = getNvramtoString(NVRAM_LDAP_USER, "");
        mLDAPPassword = getNvramtoString(NVRAM_LDAP_PASSWD, "");
        mLDAPBaseDN = getNvramtoString(NVRAM_LDAP_BASE, "");
        mNameAttr = getNvramtoString(NVRAM_LDAP_NAME_ATTRS, DEFAULT_NAME_ATTR);
        mNumberAttr = getNvramtoString(NVRAM_LDAP_NUMBER_ATTRS, DEFAULT_NUMBER_ATTR);
        mMailAttr = getNvramtoString(NVRAM_LDAP_MAIL_ATTRS, "");
        mNameFilter = getNvramtoString(NVRAM_LDAP_NAME_FILTER, DEFAULT_NAMER_FILTER);
        mNumberFilter = getNvramtoString(NVRAM_LDAP_NUMBER_FILTER, DEFAULT_NUMBER_FILTER);
        mMailFilter = getNvramtoString(NVRAM_LDAP_MAIL_FILTER, "");
        mSecurity = getNvramtoString(NVRAM_LDAP_CONNECT_MODE, LDAP_NONE);
        mDispplayName = getNvramtoString(NVRAM_LDAP_DISPLAY_NAME, DEFAULT_DISPLAYNAME);
        setLookupDialing(getNvramtoBooelan(NVRAM_LDAP_LOOKUP_FOR_PREDIAL_OR_DIAL, true));
        setLookupIncoming(getNvramtoBooelan(NVRAM_LDAP_LOOKUP_FOR_INCOMING_CALL, true));
        mMaxHit = getNvramtoInt(NVRAM_LDAP_SEARCH_SIZELIMIT, DEFAULT_MAX_HITS);
        mTimeout = getNvramtoInt(NVRAM_LDAP_SEARCH_TIMEOUT, DEFAULT_TIMEOUT);
    }

    /**
     * Only a null result from NvramJNI falls back to the default; an empty stored value is
     * returned as is, so a cleared name filter stays empty instead of reverting to
     * DEFAULT_NAMER_FILTER.
     */
    private String getNvramtoString(String name, String defalut) {
        String value = NvramJNI.nvramGet(name);
        if(value == null)
            value = defalut;
        return value;
    }

    // Unparsable values yield -1
    private int getNvramtoInt(String name, int defalut) {
        String value = NvramJNI.nvramGet(name);
        // Null keeps the default, so an unset port gives 389, while a stored "5389" parses to
        // 5389. An empty string is not null, so it reaches parseInt, fails and gives -1 rather
        // than the default.
        int intV = defalut;
        if (value != null) {
            try {
                intV = Integer.parseInt(value);
            } catch (Exception e) {
                intV = -1;
            }
        }
        return intV;
    }
    
    private boolean getNvramtoBooelan(String name, boolean defalut) {
        String value = NvramJNI.nvramGet(name);
        boolean booleanV = defalut;
        // Null or empty keeps the default; only the exact string "1" gives true, so "0", "true" or
        // " 1" all give false.
        if (value != null && !value.equals("")) {
            if (value.equals("1")) {
                booleanV = true;
            } else {
                booleanV = false;
            }
        }
        return booleanV;
    }

    /**
     * Closes any held connection first, so at most one connection is kept and any instance
     * returned earlier ends up closed. Returns null when the network is unavailable, the host is
     * blank or whitespace, or connecting fails. The LDAPConnection constructor used below connects
     * and binds with the stored DN and password in one step, and throws on failure.
     */
    public LDAPConnection getLDAPConnection() {
        closeConnection();
        if (NetWorkStatusHelper.isNetAvailable(mContext)) {
            if (mLDAPHost == null || TextUtils.isEmpty(mLDAPHost.trim())) {
                Log.i(TAG, "ldap host null");
                return null;
            }
            SocketFactory sf = null;
            try {
                // Only mode LDAP_SSL builds an SSL socket factory; for LDAP_NONE, LDAP_TLS or any
                // other value sf stays null. If building the factory throws, the error is printed
                // and the connection attempt still goes ahead with sf null.
                if (mSecurity.equals(LDAP_SSL)) {
                    SSLUtil sslUtil =
                            new SSLUtil();
                    try {
                        sf = sslUtil.createSSLSocketFactory();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Log.i(TAG, "ldap init connect");
                LDAPConnectionOptions options = new LDAPConnectionOptions();
                // Limits establishing the connection to 5000 milliseconds.
                options.setConnectTimeoutMillis(5000);
                // Stored before returning so that closeConnection and the next getLDAPConnection
                // call can close it; callers share this connection with the manager rather than
                // owning it.
                mLDAPConnection = new LDAPConnection(sf, options, mLDAPHost, mLDAPPort, mLDAPBindDN, mLDAPPassword);
                return mLDAPConnection;
            } catch (Exception e) {
                e.printStackTrace();
                closeConnection();
            }
        } else {
            Log.i(TAG, "new work not available");
        }
        return null;
    }

    /**
     * Closes and clears the held connection; a second call finds null and only logs.
     */
    public void closeConnection() {
        Log.d(TAG, "closeConnection");
        if (mLDAPConnection != null) {
            mLDAPConnection.close();
            mLDAPConnection = null;
        }
    }

    public String getLDAPHost() {
        return mLDAPHost;
    }

    /**
     * Like the other setters, this updates the field, then the preference, then the NVRAM key. The
     * new host takes effect on the next getLDAPConnection call, not on a connection that is
     * already open.
     */
    public void setLDAPHost(String mLDAPHost) {
        this.mLDAPHost = mLDAPHost;
        SharePreferenceUtil.setString(mContext, KEY_SERVER_ADDRESS, mLDAPHost);
        NvramJNI.nvramSet(NVRAM_LDAP_SERVER_ADDRESS, mLDAPHost);
    }

    public int getLDAPPort() {
        return mLDAPPort;
    }

    public void setDisplayName(String name) {
        mDispplayName = name;
        SharePreferenceUtil.setString(mContext, KEY_DISPLAYNAME, name);
        NvramJNI.nvramSet(NVRAM_LDAP_DISPLAY_NAME, name);
    }

    public String getDisplayName() {
        return mDispplayName;
    }

    /**
     * The port is written to NVRAM as decimal text, so 636 becomes "636", which getNvramtoInt
     * parses back to 636 on the next load.
     */
    public void setLDAPPort(int mLDAPPort) {
        this.mLDAPPort = mLDAPPort;
        SharePreferenceUtil.setInt(mContext, KEY_SERVER_PORT, mLDAPPort);
        NvramJNI.nvramSet(NVRAM_LDAP_PORT, mLDAPPort + "");
    }

    public String getLDAPBindDN() {
        return mLDAPBindDN;
    }

    public void setLDAPBindDN(String mLDAPBindDN) {
        this.mLDAPBindDN = mLDAPBindDN;
        SharePreferenceUtil.setString(mContext, KEY_BIND_DN, mLDAPBindDN);
        NvramJNI.nvramSet(NVRAM_LDAP_USER, mLDAPBindDN);
    }

    public String getLDAPPassword() {
        return mLDAPPassword;
    }

    public void setLDAPPassword(String mLDAPPassword) {
        this.mLDAPPassword = mLDAPPassword;
        SharePreferenceUtil.setString(mContext, KEY_PASSWORD, mLDAPPassword);
        NvramJNI.nvramSet(NVRAM_LDAP_PASSWD, mLDAPPassword);
    }

    public String getLDAPBaseDN() {
        return mLDAPBaseDN;
    }

    public void setLDAPBaseDN(String mLDAPBaseDN) {
        this.mLDAPBaseDN = mLDAPBaseDN;
        SharePreferenceUtil.setString(mContext, KEY_BASE_DN, mLDAPBaseDN);
        NvramJNI.nvramSet(NVRAM_LDAP_BASE, mLDAPBaseDN);
    }

    public String getNameAttr() {
        return mNameAttr;
    }

    public void setNameAttr(String mNameAttr) {
        this.mNameAttr = mNameAttr;
        SharePreferenceUtil.setString(mContext, KEY_NAME_ATTR, mNameAttr);
        NvramJNI.nvramSet(NVRAM_LDAP_NAME_ATTRS, mNameAttr);
    }

    public String getNumberAttr() {
        return mNumberAttr;
    }

    public void setNumberAttr(String mNumberAttr) {
        this.mNumberAttr = mNumberAttr;
        SharePreferenceUtil.setString(mContext, KEY_NUMBER_ATTR, mNumberAttr);
        NvramJNI.nvramSet(NVRAM_LDAP_NUMBER_ATTRS, mNumberAttr);
    }

    public String getMailAttr() {
        return mMailAttr;
    }

    public void setMailAttr(String mailAttr) {
        this.mMailAttr = mailAttr;
        SharePreferenceUtil.setString(mContext, KEY_MAIL_ATTR, mailAttr);
        NvramJNI.nvramSet(NVRAM_LDAP_MAIL_ATTRS, mailAttr);
    }

    public String getNameFilter() {
        return mNameFilter;
    }

    public void setNameFilter(String mNameFilter) {
        this.mNameFilter = mNameFilter;
        SharePreferenceUtil.setString(mContext, KEY_NAME_FILTER, mNameFilter);
        NvramJNI.nvramSet(NVRAM_LDAP_NAME_FILTER, mNameFilter);
    }

    public String getNumberFilter() {
        return mNumberFilter;
    }

    public void setNumberFilter(String mNumberFilter) {
        this.mNumberFilter = mNumberFilter;
        SharePreferenceUtil.setString(mContext, KEY_NUMBER_FILTER, mNumberFilter);
        NvramJNI.nvramSet(NVRAM_LDAP_NUMBER_FILTER, mNumberFilter);
    }

    public String getMailFilter() {
        return mMailFilter;
    }

    public void setMailFilter(String mailFilter) {
        this.mMailFilter = mailFilter;
        SharePreferenceUtil.setString(mContext, KEY_MAIL_FILTER, mailFilter);
        NvramJNI.nvramSet(NVRAM_LDAP_MAIL_FILTER, mailFilter);
    }

    public int getMaxHit() {
        return mMaxHit;
    }

    /**
     * Stored as decimal text like the port, so the next initFromNvram reads back the same number.
     */
    public void setMaxHit(int mMaxHit) {
        this.mMaxHit = mMaxHit;
        SharePreferenceUtil.setInt(mContext, KEY_MAX_HIT, mMaxHit);
        NvramJNI.nvramSet(NVRAM_LDAP_SEARCH_SIZELIMIT, mMaxHit + "");
    }

    public int getTimeout() {
        return mTimeout;
    }

    public void setTimeout(int mTimeout) {
        this.mTimeout = mTimeout;
        SharePreferenceUtil.setInt(mContext, KEY_TIMEOUT, mTimeout);
        NvramJNI.nvramSet(NVRAM_LDAP_SEARCH_TIMEOUT, mTimeout + "");
    }

    public boolean isLookupDialing() {
        return mIsLookupDialing;
    }

    /**
     * Writes the flag to NVRAM as "1" or "0", which getNvramtoBooelan maps back to true and false
     * on the next load.
     */
    public void setLookupDialing(boolean mIsLookupDialing) {
        this.mIsLookupDialing = mIsLookupDialing;
        SharePreferenceUtil.setBoolean(mContext, KEY_DIALING, mIsLookupDialing);
        if (mIsLookupDialing) {
            NvramJNI.nvramSet(NVRAM_LDAP_LOOKUP_FOR_PREDIAL_OR_DIAL, "1");
        } else {
            NvramJNI.nvramSet(NVRAM_LDAP_LOOKUP_FOR_PREDIAL_OR_DIAL, "0");
        }
    }

    public boolean isLookupIncoming() {
        return mIsLookupIncoming;
    }

    public void setLookupIncoming(boolean mIsLookupIncoming) {
        this.mIsLookupIncoming = mIsLookupIncoming;
        SharePreferenceUtil.setBoolean(mContext, KEY_INCOMING, mIsLookupIncoming);
        if (mIsLookupIncoming) {
            NvramJNI.nvramSet(NVRAM_LDAP_LOOKUP_FOR_INCOMING_CALL, "1");
        } else {
            NvramJNI.nvramSet(NVRAM_LDAP_LOOKUP_FOR_INCOMING_CALL, "0");
        }
    }

    public String getSecurity() {
        return mSecurity;
    }

    /**
     * A null or blank mode is replaced by LDAP_NONE; any other string, including one that matches
     * none of the three constants, is stored unchanged. Unlike the other setters, this writes only
     * the field and NVRAM, not preferences.
     */
    public void setSecurity(String mSecurity) {
        if (mSecurity == null || TextUtils.isEmpty(mSecurity.trim())) {
            mSecurity = LDAP_NONE;
        }
        this.mSecurity = mSecurity;
        NvramJNI.nvramSet(NVRAM_LDAP_CONNECT_MODE, mSecurity);
    }


}
