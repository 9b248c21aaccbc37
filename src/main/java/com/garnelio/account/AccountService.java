/*
 * Maps six SIP account slots onto NVRAM keys and converts between those keys and Account objects.
 * Each per-setting array holds one key per slot, indexed by account ID 0 to 5. ACCOUNT_NVRAM holds
 * the eleven core keys of each slot in the order that updateAccount writes them and
 * setAccountValue reads them. Reads go through getAccount, which gathers the NVRAM values plus
 * registration status, ringtone and call-forward state into one array and passes it to
 * setAccountValue; the list methods filter those results. Writes set keys through NvramJNI and
 * then call nvramCommit once per batch, while call-center data is cached per slot in static arrays
 * shared by every instance.
 */
package com.garnelio.account;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.connect.NvramJNI;
import com.garnelio.settings.AudioCodecManager;
import com.garnelio.settings.CallForwardManager;
import com.garnelio.settings.CallSettings;
import com.garnelio.settings.VideoCodecManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Account service
 * <p>
 * AccountService is used to manage accountManager service.
 *
 */

public class AccountService {

    /**
     * Number of account slots; every per-slot key array has this many entries, and the hardcoded
     * 0..5 range checks elsewhere match it.
     */
    private final static int MAX_ACCOUNT = 6;

    /**
     * Size of the value array built by getAccount, which fills entries 0 to 14: the eleven
     * ACCOUNT_NVRAM values, then registration status, account ID, ringtone and call-forward flag.
     */
    private final static int LENGTH = 29;

    /**
     * setAccountValue marks an account registered only when the status key's value equals this
     * string exactly.
     */
    public final static String REGISTERED = "Registered";

    /**
     * Same keys as column 0 of ACCOUNT_NVRAM, one per slot.
     */
    public final static String[] ACTIVE_NVRAM = {"271", "401", "501", "601", "1701", "1801"};

    /**
     * getAccount treats the value "1" under this slot's key as call center enabled, which lets a
     * cached hotel guest address replace the account name.
     */
    public final static String[] CALL_CENTER_NVRAM = {"2341", "2441", "2541", "2641", "2741", "2841"};

    public final static String[] RINGTONE_NVRAM = {"104", "423", "523", "623", "1723", "1823"};

    /**
     * Registration status keys, read by getAccount into entry 11 and compared there with
     * REGISTERED.
     */
    public final static String[] REGISTER_STATUS = {":4921", ":4922", ":4923", ":4924", ":4925", ":4926"};

    public final static String[] DIALING_PREFIX_NVRAM = {"66", "419", "519", "619", "1719", "1819"};

    public final static String[] ENABLEPOUND_DIAL_NVRAM = {"72", "492", "592", "692", "1792", "1892"};

    public final static String[] DIALPLAN_NVRAM = {"290", "459", "559", "659", "1759", "1859"};

    public final static String[] SIP_PORT_NVRAM = {"40", "413", "513", "613", "1713", "1813"};

    public final static String[] TRANSPORT_PROTOCOL_NVRAM = {"130", "448", "548", "648", "1748", "1848"};

    public final static String[] ENCRYPTION_SETTINGS_NVRAM = {"183", "443", "543", "643", "1743", "1843"};

    public final static String[] DTMF_SETTINGS_IN_AUDIO_NVRAM = {"2301", "2401", "2501", "2601", "2701", "2801"};

    public final static String[] DTMF_SETTINGS_RFC2833_NVRAM = {"2302", "2402", "2502", "2602", "2702", "2802"};

    public final static String[] DTMF_SETTINGS_SIP_INFO_NVRAM = {"2303", "2403", "2503", "2603", "2703", "2803"};

    /**
     * First of mAudioCount consecutive numeric keys that clearAccountSettings resets; it reaches
     * the following keys by incrementing this number.
     */
    public final static String[] AUDIO_SETTINGS_NVRAM = {"57", "451", "551", "651", "1751", "1851"};

    public final static String[] OUTBOUND_PROXY = {"48", "403", "503", "603", "1703", "1803"};

    public final static String[] SED_OUTBOUND_PROXY = {"2333", "2433", "2533", "2633", "2733", "2833"};

    public final static String[] NAT_TRAVERSAL = {"52", "414", "514", "614", "1714", "1814"};

    public final static String[] DNS_MODE = {"103", "408", "508", "608", "1708", "1808"};

    public final static String[] UNREGISTER_MODE = {"81", "411", "511", "611", "1711", "1811"};

    public final static String[] PROXY_REQUIRE = {"197", "418", "518", "618", "1718", "1818"};

    public final static String[] AUTO_ANSWER_MODE = {"90", "425", "525", "625", "1725", "1825"};

    public final static String[] REGISTER_EXPITATION = {"32", "412", "512", "612", "1712", "1812"};

    public final static String[] SIP_SESSION_EXPIRATION = {"260", "434", "534", "634", "1734", "1834"};
    public final static String[] SPECIAL_FEATURE = {"198", "424", "524", "624", "1724", "1824"};
    public final static String[] SIP_MIN_SESSION_EXPIRATION = {"261", "427", "527", "627", "1727", "1827"};
    public final static String[] SIP_FORCE_INVITE = {"265", "431", "531", "631", "1731", "1831"};
    public final static String[] SIP_CALLER_REQUEST = {"262", "428", "528", "628", "1728", "1828"};
    public final static String[] SIP_CALLEE_REQUEST = {"263", "429", "529", "629", "1729", "1829"};
    public final static String[] SIP_FORCE_TIMER = {"264", "430", "530", "630", "1730", "1830"};
    public final static String[] SIP_UAC_SPECIFY = {"266", "432", "532", "632", "1732", "1832"};
    public final static String[] SIP_UAS_SPECIFY = {"267", "433", "533", "633", "1733", "1833"};

    public final static String[] SRTP_LIFE_TIME = {"2363", "2463", "2563", "2663", "2763", "2863"};

    public final static String[] RFC_SUPPORT = {"1331", "478", "578", "678", "1778", "1878"};

    public final static String[] ENABLE_100REL = {"272", "435", "535", "635", "1735", "1835"};

    public final static String[] VIDEO_IMAGE_SIZE = {"2307", "2407", "2507", "2607", "2707", "2807"};

    public final static String[] VIDEO_BIT_RATE = {"2315", "2415", "2515", "2615", "2715", "2815"};

    public final static String[] VIDEO_PROFILE_TYPE = {"2362", "2462", "2562", "2662", "2762", "2862"};

    public final static String[] VIDEO_SDP_BANDWIDTH_ATTRIBUTE = {"2360", "2460", "2560", "2660", "2760", "2860"};

    public final static String[] VIDEO_PAYLOAD = {"293", "462", "562", "662", "1762", "1862"};

    public final static String[] SIP_ONLY_ACCEPT_KNOWN_SERVER = {"2347", "2447", "2547", "2647", "2747", "2847"};
    public final static String[] CHECK_SIP_INCOMING = {"258", "449", "549", "649", "1749", "1849"};


    /**
     * Core keys per slot, with rows indexed by account ID. The column order is active, account
     * name, SIP server, secondary SIP server, user ID, auth ID, auth password, voicemail user ID,
     * display name, SCA flag and barge-in flag. updateAccount, both removeAccount overloads and
     * setAccountValue use these same column positions.
     */
    public final static String[][] ACCOUNT_NVRAM = {
            {"271", "270", "47", "2312", "35", "36", "34", "33", "3", "1363", "2337"},//account1
            {"401", "417", "402", "2412", "404", "405", "406", "426", "407", "1365", "2437"},//account2
            {"501", "517", "502", "2512", "504", "505", "506", "526", "507", "1367", "2537"},//account3
            {"601", "617", "602", "2612", "604", "605", "606", "626", "607", "1369", "2637"},//account4
            {"1701", "1717", "1702", "2712", "1704", "1705", "1706", "1726", "1707", "1371", "2737"},//account5
            {"1801", "1817", "1802", "2812", "1804", "1805", "1806", "1826", "1807", "1373", "2837"},//account6
    };

    /**
     * Static per-slot cache of call-center state, shared across all AccountService instances;
     * written by updateBsCallCenter and read by getBsCallCenter and, for guest address and time,
     * by getAccount.
     */
    public static int[] mBsCCenterAgentStatus = new int[MAX_ACCOUNT];
    public static String[] mBsCCenterAgentCode = new String[MAX_ACCOUNT];

    public static String[] mBsCCenterHotelGuestAddr = new String[MAX_ACCOUNT];
    public static String[] mBsCCenterHotelNonce = new String[MAX_ACCOUNT];
    public static String[] mBsCCenterHotelResult = new String[MAX_ACCOUNT];
    /**
     * getAccount uses the cached guest address only while this slot's value is non-zero.
     */
    public static int[] mBsCCenterHotelTime = new int[MAX_ACCOUNT];
    public static int[] mBsCCenterNumber = new int[MAX_ACCOUNT];
    /**
     * The 20-element rows allocated here are replaced by the arrays that updateBsCallCenter
     * assigns from the BsCallCenter getters.
     */
    public static String[][] mBsCCenterName = new String[MAX_ACCOUNT][20];
    public static String[][] mBsCCenterStatus = new String[MAX_ACCOUNT][20];
    public static String[] mBsCCenterCInfoWaitTime = new String[MAX_ACCOUNT];
    public static String[] mBsCCenterCInfoUsrName = new String[MAX_ACCOUNT];
    public static String[] mBsCCenterCInfoCenterName = new String[MAX_ACCOUNT];
    public static String[] mBsCCenterCInfoSessionNum = new String[MAX_ACCOUNT];
    public static String[] mBsCCenterCInfoMaxTime = new String[MAX_ACCOUNT];

    /**
     * Number of consecutive audio keys reset by clearAccountSettings, starting at the slot's
     * AUDIO_SETTINGS_NVRAM key.
     */
    private int mAudioCount = 7;


    public AccountService() {
    }

    /**
     * Get all exist local sip accounts.
     *
     * @return all sip accounts.
     */
    public Account[] getAccounts() {
        // getAccountByAccountID returns null only for IDs outside 0..5, so this loop always yields
        // six accounts, one per slot, in slot order.
        List<Account> list = new ArrayList<>();
        Account account;
        for (int position = 0; position < MAX_ACCOUNT; position++) {
            account = getAccountByAccountID(position);

            if (account != null) {
                list.add(account);
            }
        }
        return listToArray(list);
    }

    /**
     * Get registered accounts.
     *
     * @return registered accounts.
     */
    public Account[] getRegAccounts() {
        // Each call re-reads NVRAM, so registration reflects the status key at the time of the
        // call, not a cached state.
        List<Account> list = new ArrayList<>();
        Account account;
        for (int position = 0; position < MAX_ACCOUNT; position++) {
            account = getAccountByAccountID(position);

            if (account != null && account.getRegistered()) {
                list.add(account);
            }
        }
        return listToArray(list);
    }

    /**
     * Get active accounts.
     *
     * @return active accounts.
     */
    public Account[] getActiveAccounts() {
        List<Account> list = new ArrayList<>();
        Account account;

        for (int position = 0; position < MAX_ACCOUNT; position++) {
            account = getAccountByAccountID(position);

            if (account != null && account.getActive()) {
                list.add(account);
            }
        }
        return listToArray(list);
    }

    /**
     * Get written accounts.
     *
     * @return written accounts.
     */
    public Account[] getWrittenAccounts() {
        List<Account> list = new ArrayList<>();
        Account account;

        for (int position = 0; position < MAX_ACCOUNT; position++) {
            account = getAccountByAccountID(position);

            // The written flag is not stored in NVRAM; setAccountValue derives it from a non-empty
            // SIP server and user ID.
            if (account != null && account.getAccountWritten()) {
                list.add(account);
            }
        }
        return listToArray(list);
    }

    /**
     * Get accounts that are not written.
     *
     * @return accounts that are not written.
     */
    public Account[] getNotWrittenAccounts() {
        List<Account> list = new ArrayList<>();
        Account account;

        for (int position = 0; position < MAX_ACCOUNT; position++) {
            account = getAccountByAccountID(position);

            // This is the complement of getWrittenAccounts, so the two results together cover
            // every slot.
            if (account != null && !account.getAccountWritten()) {
                list.add(account);
            }
        }
        return listToArray(list);
    }

    /**
     * Get active accounts with account written.
     *
     * @return active accounts with account written.
     */
    public Account[] getActiveWithAccountWritten() {
        List<Account> list = new ArrayList<>();
        Account account;
        for (int position = 0; position < MAX_ACCOUNT; position++) {
            account = getAccountByAccountID(position);

            // Both conditions come from the same read, so an account must be active and have a
            // server and user ID to be included.
            if (account != null && account.getActive() && account.getAccountWritten()) {
                list.add(account);
            }
        }

        return listToArray(list);
    }

    public Account getAccountByAccountID(int accountID) {
        return getAccount(accountID);
    }

    /**
     * Order IDs map one-to-one onto account IDs here, so this returns the same account as
     * getAccountByAccountID.
     */
    public Account getAccountByOrderID(int orderID) {

        return getAccountByAccountID(orderID);
    }

    /**
     * @param accountID index
     * @param account   account values
     */
    @Deprecated
    public void insertAccount(long accountID, ContentValues account) {
    }

    /**
     * update bscallcenter info in array
     */
    public void updateBsCallCenter(int accountID, BsCallCenter bscallcenter) {

        // IDs outside 0..5 are ignored without error. Otherwise every cached field is overwritten,
        // including with nulls taken from the given object, and a null bscallcenter throws
        // NullPointerException.
        if ((accountID >= 0) && (accountID <= 5)) {
            mBsCCenterAgentStatus[accountID] = bscallcenter.getAgentStatus();
            mBsCCenterAgentCode[accountID] = bscallcenter.getAgentCode();

            mBsCCenterHotelGuestAddr[accountID] = bscallcenter.getHotelGuestAddr();
            mBsCCenterHotelNonce[accountID] = bscallcenter.getHotelNonce();
            mBsCCenterHotelResult[accountID] = bscallcenter.getHotelResult();
            mBsCCenterHotelTime[accountID] = bscallcenter.getHotelTime();
            mBsCCenterNumber[accountID] = bscallcenter.getCCenterNumber();
            mBsCCenterName[accountID] = bscallcenter.getCCenterName();
            mBsCCenterStatus[accountID] = bscallcenter.getCCtenterStatus();

            mBsCCenterCInfoWaitTime[accountID] = bscallcenter.getCInfoWaitTime();
            mBsCCenterCInfoUsrName[accountID] = bscallcenter.getCInfoUsrName();
            mBsCCenterCInfoCenterName[accountID] = bscallcenter.getCInfoCenterName();
            mBsCCenterCInfoSessionNum[accountID] = bscallcenter.getCInfoSessionNumber();
            mBsCCenterCInfoMaxTime[accountID] = bscallcenter.getCInfoMaxTime();
        }
    }

    /**
     * @return bscallcenter info
     */
    public BsCallCenter getBsCallCenter(int accountID) {
        BsCallCenter bsCallCenter;

        // Returns null for IDs outside 0..5. Otherwise it builds a fresh object from the cache,
        // which holds Java defaults (0 or null) for slots never updated.
        if ((accountID >= 0) && (accountID <= 5)) {
            bsCallCenter = new BsCallCenter();

            bsCallCenter.setAgentStatus(mBsCCenterAgentStatus[accountID]);
            bsCallCenter.setAgentCode(mBsCCenterAgentCode[accountID]);

            bsCallCenter.setHotelGuestAddr(mBsCCenterHotelGuestAddr[accountID]);
            bsCallCenter.setHotelNonce(mBsCCenterHotelNonce[accountID]);
            bsCallCenter.setHotelResult(mBsCCenterHotelResult[accountID]);
            bsCallCenter.setHotelTime(mBsCCenterHotelTime[accountID]);
            bsCallCenter.setCCenterNumber(mBsCCenterNumber[accountID]);
            bsCallCenter.setCCenterName(mBsCCenterName[accountID]);
            bsCallCenter.setCCenterStatus(mBsCCenterStatus[accountID]);

            bsCallCenter.setCInfoWaitTime(mBsCCenterCInfoWaitTime[accountID]);
            bsCallCenter.setCInfoUsrName(mBsCCenterCInfoUsrName[accountID]);
            bsCallCenter.setCInfoCenterName(mBsCCenterCInfoCenterName[accountID]);
            bsCallCenter.setCInfoSessionNumber(mBsCCenterCInfoSessionNum[accountID]);
            bsCallCenter.setCInfoMaxTime(mBsCCenterCInfoMaxTime[accountID]);
        } else {
            bsCallCenter = null;
        }
        return bsCallCenter;
    }

    /**
     * @param accountID the updated account id.
     * @param active    active state.
     */
    public void updateAccountActive(int accountID, boolean active) {
        if ((accountID >= 0) && (accountID <= 5)) {
            // Writes only the active flag, as "1" or "0", and commits immediately.
            NvramJNI.nvramSet(ACCOUNT_NVRAM[accountID][0], getStrValue(active));
            NvramJNI.nvramCommit();
        }

    }

    public void updateAccount(int accountID, Account account, Context context) {
        if ((accountID >= 0) && (accountID <= 5)) {
            String[] n = ACCOUNT_NVRAM[accountID];
            // Keys are set in ACCOUNT_NVRAM column order, and boolean flags are stored through
            // getStrValue.
            NvramJNI.nvramSet(n[0], getStrValue(account.getActive()));
            NvramJNI.nvramSet(n[1], account.getAccountName());
            NvramJNI.nvramSet(n[2], account.getSipServer());
            NvramJNI.nvramSet(n[3], account.getSecSipServer());
            NvramJNI.nvramSet(n[4], account.getSipUserID());
            NvramJNI.nvramSet(n[5], account.getSipAuthID());
            NvramJNI.nvramSet(n[6], account.getSipAuthPassword());
            NvramJNI.nvramSet(n[7], account.getVoiceMailUserID());
            NvramJNI.nvramSet(n[8], account.getDisplayName());
            NvramJNI.nvramSet(n[9], getStrValue(account.getScaEnable()));
            NvramJNI.nvramSet(n[10], getStrValue(account.getBargeInEnable()));

            // Checked before the written flag is recomputed below, so video codec setup runs when
            // the passed account was not yet marked written, for example when filling an empty
            // slot.
            if (!account.getAccountWritten()) {
                VideoCodecManager.initAccountId(context, accountID);
            }
            // Here the written flag depends on user ID and account name, whereas setAccountValue
            // derives it from SIP server and user ID when the account is read back.
            if (TextUtils.isEmpty(account.getSipUserID())
                    || TextUtils.isEmpty(account.getAccountName())) {
                account.setAccountWritten(false);
            } else {
                account.setAccountWritten(true);
            }
            // A single commit after all eleven sets.
            NvramJNI.nvramCommit();
        }

    }

    /**
     * No range check and no nvramCommit here; an ID outside 0..5 throws
     * ArrayIndexOutOfBoundsException. The two proxy setters below behave the same way.
     */
    public void setRingtone(int accountID, String ringtone) {
        NvramJNI.nvramSet(RINGTONE_NVRAM[accountID], ringtone);
    }

    public void setSedOutboundProxy(int accountID, String outboundProxy) {
        NvramJNI.nvramSet(SED_OUTBOUND_PROXY[accountID], outboundProxy);
    }

    public void setOutboundProxy(int accountID, String outboundProxy) {
        NvramJNI.nvramSet(OUTBOUND_PROXY[accountID], outboundProxy);
    }

    /**
     * @param accountID index
     */
    public void removeAccount(Context context, int accountID, Account account) {
        // Clears the slot's core keys (flags to "0", strings to empty), resets its other settings,
        // clears the caller's written flag, then commits once.
        if ((accountID >= 0) && (accountID <= 5)) {
            String[] n = ACCOUNT_NVRAM[accountID];
            NvramJNI.nvramSet(n[0], "0");
            NvramJNI.nvramSet(n[1], "");
            NvramJNI.nvramSet(n[2], "");
            NvramJNI.nvramSet(n[3], "");
            NvramJNI.nvramSet(n[4], "");
            NvramJNI.nvramSet(n[5], "");
            NvramJNI.nvramSet(n[6], "");
            NvramJNI.nvramSet(n[7], "");
            NvramJNI.nvramSet(n[8], "");
            NvramJNI.nvramSet(n[9], "0");
            NvramJNI.nvramSet(n[10], "0");
            clearAccountSettings(context, accountID);
            account.setAccountWritten(false);
            NvramJNI.nvramCommit();
        }
    }

    /**
     * @param accountID index
     */
    public void removeAccount(Context context, int accountID) {
        // Same as the overload above, but it leaves any Account object untouched.
        if ((accountID >= 0) && (accountID <= 5)) {
            String[] n = ACCOUNT_NVRAM[accountID];
            NvramJNI.nvramSet(n[0], "0");
            NvramJNI.nvramSet(n[1], "");
            NvramJNI.nvramSet(n[2], "");
            NvramJNI.nvramSet(n[3], "");
            NvramJNI.nvramSet(n[4], "");
            NvramJNI.nvramSet(n[5], "");
            NvramJNI.nvramSet(n[6], "");
            NvramJNI.nvramSet(n[7], "");
            NvramJNI.nvramSet(n[8], "");
            NvramJNI.nvramSet(n[9], "0");
            NvramJNI.nvramSet(n[10], "0");
            clearAccountSettings(context, accountID);

            NvramJNI.nvramCommit();
        }
    }

    /**
     * Restores per-slot defaults across NVRAM, the codec managers, call settings, call forwarding
     * and shared preferences. There is no range check, so an invalid ID throws on the first array
     * access; both removeAccount overloads check the range before calling.
     */
    public void clearAccountSettings(Context context, int accountID) {
        NvramJNI.nvramSet(RINGTONE_NVRAM[accountID], "");
        NvramJNI.nvramSet(DIALING_PREFIX_NVRAM[accountID], "");
        // Each slot gets its own port, two apart: slot 0 gets 5060, slot 3 gets 5066 and slot 5
        // gets 5070.
        NvramJNI.nvramSet(SIP_PORT_NVRAM[accountID], String.valueOf((5060 + accountID * 2)));
        NvramJNI.nvramSet(TRANSPORT_PROTOCOL_NVRAM[accountID], "0");
        NvramJNI.nvramSet(OUTBOUND_PROXY[accountID], "");
        NvramJNI.nvramSet(SED_OUTBOUND_PROXY[accountID], "");
        NvramJNI.nvramSet(NAT_TRAVERSAL[accountID], "2");
        NvramJNI.nvramSet(DNS_MODE[accountID], "0");
        NvramJNI.nvramSet(PROXY_REQUIRE[accountID], "");
        NvramJNI.nvramSet(UNREGISTER_MODE[accountID], "2");
        NvramJNI.nvramSet(REGISTER_EXPITATION[accountID], "60");

        NvramJNI.nvramSet(SRTP_LIFE_TIME[accountID], "1");
        NvramJNI.nvramSet(RFC_SUPPORT[accountID], "1");
        NvramJNI.nvramSet(ENABLE_100REL[accountID], "0");
        NvramJNI.nvramSet(AUTO_ANSWER_MODE[accountID], "0");

        NvramJNI.nvramSet(DTMF_SETTINGS_IN_AUDIO_NVRAM[accountID], "0");
        NvramJNI.nvramSet(DTMF_SETTINGS_RFC2833_NVRAM[accountID], "1");
        NvramJNI.nvramSet(DTMF_SETTINGS_SIP_INFO_NVRAM[accountID], "0");

        NvramJNI.nvramSet(SIP_SESSION_EXPIRATION[accountID], "180");
        NvramJNI.nvramSet(SIP_CALLEE_REQUEST[accountID], "0");
        NvramJNI.nvramSet(SIP_CALLER_REQUEST[accountID], "0");
        NvramJNI.nvramSet(SIP_FORCE_INVITE[accountID], "0");
        NvramJNI.nvramSet(SIP_FORCE_TIMER[accountID], "0");
        NvramJNI.nvramSet(SIP_MIN_SESSION_EXPIRATION[accountID], "90");
        NvramJNI.nvramSet(SIP_UAC_SPECIFY[accountID], "0");
        NvramJNI.nvramSet(SIP_UAS_SPECIFY[accountID], "1");
        NvramJNI.nvramSet(VIDEO_IMAGE_SIZE[accountID], "1");
        NvramJNI.nvramSet(VIDEO_BIT_RATE[accountID], "512");
        NvramJNI.nvramSet(VIDEO_PROFILE_TYPE[accountID], "0");
        NvramJNI.nvramSet(VIDEO_SDP_BANDWIDTH_ATTRIBUTE[accountID], "1");
        NvramJNI.nvramSet(VIDEO_PAYLOAD[accountID], "105");
        NvramJNI.nvramSet(SIP_ONLY_ACCEPT_KNOWN_SERVER[accountID], "0");
        NvramJNI.nvramSet(CHECK_SIP_INCOMING[accountID], "0");

        NvramJNI.nvramUnset(VIDEO_PAYLOAD[accountID]);
        //Reset default value
        int key = Integer.parseInt(AUDIO_SETTINGS_NVRAM[accountID]);

        // For slot 1 (key 451), 451 gets "0", 452 gets "8", and the loop clears 453 through 457,
        // seven keys in all with mAudioCount 7.
        NvramJNI.nvramSet(String.valueOf(key), "0");
        NvramJNI.nvramSet(String.valueOf(++key), "8");

        for (int i = 2; i < mAudioCount; i++) {
            NvramJNI.nvramSet(String.valueOf(++key), "");
        }

        AudioCodecManager.clearAccount(context, accountID);
        VideoCodecManager.clearAccount(context, accountID);
        NvramJNI.nvramSet(ENCRYPTION_SETTINGS_NVRAM[accountID], "0");

        // Dial plan and pound-dial defaults are restored through CallSettings rather than through
        // keys held in this class.
        CallSettings.instance().setEnabledDialPlan(accountID, false);
        CallSettings.instance().setDialRuleDefault(accountID);
        CallSettings.instance().setDialplanPrefixDefault(accountID);
        CallSettings.instance().setEnablePoundDial(accountID, true);
        CallForwardManager.instance(context, accountID).restoreDefault();
        // The session timer preference is stored under a key with the account ID appended, for
        // example SipSessionTimer2 for slot 2.
        SharePreferenceUtil.removeString(context, "SipSessionTimer" + accountID);
    }

    private Account getAccount(int accountID) {
        // This is the only null return, so range-valid IDs always produce an Account.
        if ((accountID >= MAX_ACCOUNT) || (accountID < 0)) {
            return null;
        }
        Object[] valueArray = new Object[LENGTH];
        String[] nvram = ACCOUNT_NVRAM[accountID];
        int index = 0;

        for (String str : nvram) {

            // Missing keys read as empty strings, so setAccountValue sees no nulls in entries 0 to
            // 10.
            String value = NvramJNI.nvramGet(str);
            if (value == null) {
                value = "";
            }
            valueArray[index++] = value;
        }

        String enable = NvramJNI.nvramGet(CALL_CENTER_NVRAM[accountID]);
        // With call center on, a cached non-empty hotel guest address with non-zero hotel time
        // overwrites the account name already stored in entry 1.
        if ("1".equals(enable)) {
            // Hotel - In CallCenter case,the account name is populated by hotel guest addr.
            if (mBsCCenterHotelGuestAddr[accountID] != null && !mBsCCenterHotelGuestAddr[accountID].isEmpty() &&
                    mBsCCenterHotelTime[accountID] != 0) {

                valueArray[1] = mBsCCenterHotelGuestAddr[accountID];
            }
        }

        // index is 11 after the loop, so these four values land at 11 to 14, the positions
        // setAccountValue reads. Status and ringtone skip the empty-string substitution and may be
        // null.
        valueArray[index++] = NvramJNI.nvramGet(REGISTER_STATUS[accountID]);
        // Stored as an Integer; setAccountValue casts entry 12 back.
        valueArray[index++] = accountID;
        valueArray[index++] = NvramJNI.nvramGet(RINGTONE_NVRAM[accountID]);

        // Active call forward state.
        valueArray[index++] = isActiveCallForward(accountID);


        return setAccountValue(valueArray);
    }

    private Account setAccountValue(Object[] accValues) {
        Account account = new Account();

        // Only the exact string "1" counts as active; null, empty or any other value gives false.
        String active = (String) accValues[0];
        if ((active != null) && active.equals("1")) {
            account.setActive(true);
        } else {
            account.setActive(false);
        }

        account.setAccountName((String) accValues[1]);
        account.setSipServer((String) accValues[2]);
        account.setSecSipServer((String) accValues[3]);
        account.setSipUserID((String) accValues[4]);
        account.setSipAuthID((String) accValues[5]);
        account.setSipAuthPassword((String) accValues[6]);
        account.setVoiceMailUserID((String) accValues[7]);
        account.setDisplayName((String) accValues[8]);

        // The account counts as written when both SIP server and user ID are non-empty; a slot
        // with a server but an empty user ID reads as not written.
        if (TextUtils.isEmpty((String) accValues[2]) ||
                TextUtils.isEmpty((String) accValues[4])) {
            account.setAccountWritten(false);
        } else {
            account.setAccountWritten(true);
        }

        String flag = (String) accValues[9];
        if ((flag != null) && flag.equals("1")) {
            account.setScaEnable(true);
        } else {
            account.setScaEnable(false);
        }

        flag = (String) accValues[10];
        if ((flag != null) && flag.equals("1")) {
            account.setBargeInEnable(true);
        } else {
            account.setBargeInEnable(false);
        }

        String register = (String) accValues[11];
        // A null status, which getAccount can pass through, yields not registered.
        if ((register != null) && register.equals(REGISTERED)) {
            account.setRegistered(true);
        } else {
            account.setRegistered(false);
        }

        account.setAccountID((Integer) accValues[12]);

        account.setRingtone((String) accValues[13]);

        // isActiveCallForward only ever returns "1" or "0", so this mirrors it directly.
        String isCallForward = (String) accValues[14];
        if ((isCallForward != null) && isCallForward.equals("1")) {
            account.setCallForward(true);
        } else {
            account.setCallForward(false);
        }

        return account;

    }

    /**
     * The array is sized to the list, so toArray fills it in place; an empty list gives a
     * zero-length array, not null.
     */
    private Account[] listToArray(List<Account> accoutList) {
        Account[] array;
        int length = accoutList.size();

        array = new Account[length];
        accoutList.toArray(array);
        return array;
    }

    private String getStrValue(boolean value) {
        return value ? "1" : "0";
    }


    /**
     * check the account's callforward state is active or not.
     *
     * @param account account id
     * @return "1" if active, otherwise "0"
     */
    private String isActiveCallForward(int account) {
        // Any non-empty value under "display_" plus the account number counts as active, so slot 0
        // reads key display_0; a null or empty value gives "0".
        String state = NvramJNI.nvramGet("display_" + account);
        if (TextUtils.isEmpty(state)) {
            return "0";
        }
        return "1";
    }

    /**
     * Reads this slot's key from a per-setting array such as DNS_MODE and passes nvramGet's result
     * through unchanged, null included, unlike getSafeValue.
     */
    public String getValue(String[] id, int account) {
        return NvramJNI.nvramGet(id[account]);
    }

    public String getSafeValue(String[] ids, int accountId) {
        // Same lookup as getValue, but null maps to empty so callers can use the string directly;
        // an invalid index still throws ArrayIndexOutOfBoundsException.
        String value = NvramJNI.nvramGet(ids[accountId]);
        if (value == null) {
            value = "";
        }
        return value;
    }
}
