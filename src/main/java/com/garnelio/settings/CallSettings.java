/*
 * Caches call options read from NVRAM through NvramJNI, both device-wide flags and six-slot
 * per-account arrays, and exposes them through getters and setters. The lazily created single
 * instance allocates its arrays and then loads every cached field from NVRAM once, in the
 * constructor. Later reads return the cache, so NVRAM changes made outside this class's setters
 * are not seen. Per-account setters write the account's NVRAM key first and then the cache, and
 * the dial-rule and pound-dial setters also notify DialPlan. DND combines the cached NVRAM flag
 * with the mode and time window from SharePreferenceUtil.
 */
package com.garnelio.settings;

import android.content.Context;
import android.text.TextUtils;

import com.garnelio.account.AccountService;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.connect.NvramJNI;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.phone.base.DialPlan;
import com.garnelio.phone.manager.DNDManager;

import java.util.Calendar;
import java.util.Date;

public class CallSettings
{
    /**
     * isDndEnabled compares SharePreferenceUtil.getDNDMode with this value: mode 1 means DND is on
     * at any time of day, and any other mode falls through to the start/end window check.
     */
    public static final int DND_PREFERENCE_VALUE_MODE_1 = 1;
    public static final int DND_PREFERENCE_VALUE_MODE_2 = 2;
    /**
     * Fallback dial rule. setDialRule stores it when given a blank rule, setDialRuleDefault writes
     * it, and setDialplanPrefix returns it.
     */
    public static final String DEFAULT_DIAL_PLAN_GS = "{ x+ | \\+x+ | *x+ | *xx*x+ }";
    /**
     * Number of account slots. It sizes every per-account array and bounds each account index
     * check, so valid indices are 0 to 5.
     */
    public static final int MAX_ACCOUNT_NUM = 6;

    private boolean mIsAlwaysRingSpeaker = false;

    /**
     * Stored inverted: reloadCallSettings sets this true when its NVRAM value does not parse to a
     * positive integer.
     */
    private boolean mIsDisplayDTMF = false;

    private String mOffHookAutoDialNumber;

    private boolean mIsToggleHeadsetMode = false;

    private boolean mDndRingDisabled = false;

    private boolean mIpCallDisabled = false;

    private boolean mConferenceDisabled = false;

    private boolean mTransferDisabled = false;

    private boolean mCallWaitingToneDisabled = false;

    private boolean mUseQuickIpCallMode = false;

    private boolean mIsEHSHeadset = false;

    private boolean mIsAutoConference = false;

    /**
     * Holds -1 when the NVRAM value is empty or not numeric, because stringToInt maps those to -1.
     */
    private int mOffHookTimeout = 0;

    private boolean mIsAttendedTransfer = false;

    /**
     * Raw NVRAM DND flag. isDndEnabled also applies the preference mode and schedule before
     * reporting DND as active.
     */
    private boolean mIsDndEnabled = false;

    private boolean mUseHeasetAnswerAndDialCall = false;

    private boolean[] mEarlyDial;

    private int[] mCallLogType;

    private boolean[] mEnablePoundDial;

    private boolean[] mEnableCallFeature;

    /**
     * Stored in seconds; getKeyTimeout converts to milliseconds.
     */
    private int[] mKeyTimeout;

    private String[] mHelpAnswerCode;

    private boolean[] mIsScaAccount;

    private boolean[] mIsUseCallCenter;

    private boolean[] mIsAutoStartVideo;

    /**
     * Per-account integer code; isBroadsoftFeature tests it against 102.
     */
    private int[] mSpefeature;

    private boolean[] mIsEnableDialPlan;

    private String[] mDialRule;

    private String[] mDialplanPrefix;

    private String[] mConferenceURI;

    private static CallSettings mInstance = null;

    /**
     * The first call runs the constructor, which reads all settings from NVRAM; later calls return
     * the same object without rereading.
     */
    public static CallSettings instance()
    {
        if (mInstance == null)
        {
            mInstance = new CallSettings();
        }

        return mInstance;
    }

    /**
     * Always returns false.
     */
    public boolean isBaseModeGXP2200()
    {
        return false;
    }

    public String getOffHookAutoDialNumber()
    {
        return mOffHookAutoDialNumber;
    }

    public int getOffHookTimeout()
    {
        return mOffHookTimeout;
    }

    public boolean isIpCallDisabled()
    {
        return mIpCallDisabled;
    }

    public boolean isConferenceDisabled()
    {
        return mConferenceDisabled;
    }

    public boolean isTransferDisabled()
    {
        return mTransferDisabled;
    }

    public boolean isDndRingDisabled()
    {
        return mDndRingDisabled;
    }

    public boolean isCallWaitingToneDisabled()
    {
        return mCallWaitingToneDisabled;
    }

    public boolean isQuickIpCallMode()
    {
        return mUseQuickIpCallMode;
    }

    public boolean isEHSHeadsetConnect()
    {
        return mIsEHSHeadset;
    }

    /**
     * Reads NVRAM on each call instead of the cache, so it reflects the current value; only a
     * string that parses to a positive integer counts as true.
     */
    public boolean isTempTrnfForRingingOpen()
    {
        String str = nvramSafeGet("ringing_trnf");
        return stringToBool(str);
    }

    public boolean isToggleHeadsetMode()
    {
        return mIsToggleHeadsetMode;
    }

    public boolean isAlwayRingSpeaker()
    {
        return mIsAlwaysRingSpeaker;
    }

    public boolean isDisplayDtmf()
    {
        return mIsDisplayDTMF;
    }

    public boolean isAutoConference()
    {
        return mIsAutoConference;
    }

    public boolean isDefaultAttendedTrasnfer()
    {
        return mIsAttendedTransfer;
    }

    public boolean isConfigConferenceURI()
    {
        // Checks every account slot. The entries are never null after a reload, because
        // nvramSafeGet maps null to "".
        for (int idex = 0; idex < MAX_ACCOUNT_NUM; idex++)
        {
            if (!mConferenceURI[idex].equals(""))
                return true;
        }
        return false;
    }

    public boolean isAutoUseHeadset()
    {
        return mUseHeasetAnswerAndDialCall;
    }

    /**
     * Converts seconds to milliseconds, e.g. a stored 4 gives 4000. An out-of-range account gives
     * -1, while an unparsable NVRAM value, cached as -1, gives -1000.
     */
    public int getKeyTimeout(int account)
    {
        return (account < MAX_ACCOUNT_NUM && account >= 0) ? mKeyTimeout[account] * 1000 : -1;
    }

    /**
     * Returns the raw cached integer, which is -1 for a bad index or when the NVRAM value was
     * empty or not numeric.
     */
    public int CallLogType(int account)
    {
        return (account < MAX_ACCOUNT_NUM && account >= 0) ? mCallLogType[account] : -1;
    }

    public boolean isEnablePoundDial(int account)
    {
        return (account < MAX_ACCOUNT_NUM && account >= 0) ? mEnablePoundDial[account] : false;
    }

    /**
     * Indices outside 0 to 5 are ignored with no NVRAM write. Otherwise this writes NVRAM, then
     * the cache, then notifies DialPlan for that account.
     */
    public void setEnablePoundDial(int accountId, boolean usePound)
    {
        if (accountId >= MAX_ACCOUNT_NUM || accountId < 0)
        {
            return;
        }

        String key = "";
        String value = "";

        // Each account has its own NVRAM key, matching the keys reloadCallSettings reads for
        // mEnablePoundDial. The default branch is unreachable after the bounds check.
        switch (accountId)
        {
            case 0:
                key = "72";
                break;
            case 1:
                key = "492";
                break;
            case 2:
                key = "592";
                break;
            case 3:
                key = "692";
                break;
            case 4:
                key = "1792";
                break;
            case 5:
                key = "1892";
                break;
            default:
                break;
        }

        // Stored as "1" or "0", which stringToBool reads back as true or false.
        value = boolToString(usePound);
        NvramJNI.nvramSet(key, value);

        mEnablePoundDial[accountId] = usePound;

        // Runs only after both NVRAM and the cache hold the new value.
        DialPlan.instance().onDialRuleChange(accountId);
    }

    public boolean isEnableCallFeature(int account)
    {
        return (account < MAX_ACCOUNT_NUM && account >= 0) ? mEnableCallFeature[account] : false;
    }

    public boolean isEarlyDial(int account)
    {
        return (account < MAX_ACCOUNT_NUM && account >= 0) ? mEarlyDial[account] : false;
    }

    public String getHelpAnswerCode(int account)
    {
        return (account < MAX_ACCOUNT_NUM && account >= 0) ? mHelpAnswerCode[account] : "";
    }

    public boolean isScaAccount(int account)
    {
        return (account < MAX_ACCOUNT_NUM && account >= 0) ? mIsScaAccount[account] : false;
    }

    public boolean isUseCallCenter(int account)
    {
        return (account < MAX_ACCOUNT_NUM && account >= 0) ? mIsUseCallCenter[account] : false;
    }

    public boolean isAutoStartVideo(int account)
    {
        return (account < MAX_ACCOUNT_NUM && account >= 0) ? mIsAutoStartVideo[account] : false;
    }

    public boolean isEnableDialPlan(int account)
    {
        return (account < MAX_ACCOUNT_NUM && account >= 0) ? mIsEnableDialPlan[account] : false;
    }

    /**
     * Follows the same write-NVRAM-then-cache pattern as setEnablePoundDial but does not notify
     * DialPlan. The keys match those reloadCallSettings reads for mIsEnableDialPlan.
     */
    public void setEnabledDialPlan(int account, boolean enabled)
    {
        if (account >= MAX_ACCOUNT_NUM || account < 0)
        {
            return;
        }

        String key = "";
        switch (account)
        {
            case 0:
                key = "2382";
                break;
            case 1:
                key = "2482";
                break;
            case 2:
                key = "2582";
                break;
            case 3:
                key = "2682";
                break;
            case 4:
                key = "2782";
                break;
            case 5:
                key = "2882";
                break;
        }
        NvramJNI.nvramSet(key, boolToString(enabled));

        mIsEnableDialPlan[account] = enabled;
    }

    /**
     * Returns false whenever the cached flag is off. Otherwise, mode 1 returns true, and any other
     * mode checks whether the current time lies strictly inside the configured start/end window.
     */
    public boolean isDndEnabled(Context con)
    {
        if (mIsDndEnabled == true)
        {
            int mode = SharePreferenceUtil.getDNDMode(con);
            if (mode == DND_PREFERENCE_VALUE_MODE_1)
            {
                return true;
            }
            else
            {
                // Scheduled mode: compare the current time of day with the configured window
                String start = SharePreferenceUtil.getDNDStartTime(con);
                String end = SharePreferenceUtil.getDNDEndTime(con);

                // Builds today's end time from an "HH:mm" string, e.g. "07:30" gives hour 7 and
                // minute 30, with seconds and milliseconds zeroed. The same Calendar is reused for
                // the start time, so start also has zero seconds.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(end.split(":")[0]));
                calendar.set(Calendar.MINUTE, Integer.parseInt(end.split(":")[1]));
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                Date d_end = calendar.getTime();

                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(start.split(":")[0]));
                calendar.set(Calendar.MINUTE, Integer.parseInt(start.split(":")[1]));

                Date d_start = calendar.getTime();
                Date now = new Date();

                // 86,400,000 ms per day. Taking each instant modulo this value keeps only its
                // position within a day, so only times of day are compared.
                long tmpValue = 24 * 60 * 60 * 1000;
                long l_end = d_end.getTime() % tmpValue;
                long l_start = d_start.getTime() % tmpValue;
                long l_now = now.getTime() % tmpValue;

                /**
                 * l_start > l_end: the window wraps around the end of the day
                 */
                if (l_start > l_end && (l_now > l_start || l_now < l_end))
                {
                    return true;
                }

                /**
                 * l_start < l_end: the window lies within one day
                 */
                if (l_start < l_end && l_now > l_start && l_now < l_end)
                {
                    return true;
                }

                return false;
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns the cached flag only, ignoring mode and schedule.
     */
    public boolean isDndNvram()
    {
        return mIsDndEnabled;
    }

    /**
     * The previous value is kept so the DNDManager alarm is reset only on an actual change. The
     * NVRAM write and the "cfupdated" event happen on every call, even if the value is unchanged.
     */
    public void setDndEnabled(boolean enabled)
    {
        boolean temp = mIsDndEnabled;
        mIsDndEnabled = enabled;
        NvramJNI.nvramSet("dnd", boolToString(mIsDndEnabled));

        PhoneJNI.instance().handleGuiEvent("cfupdated");

        if (temp != enabled)
        {
            DNDManager.instance().setAlarmManager();
        }
    }

    /**
     * True only for a valid index whose cached code is 102; an unparsable value is cached as -1
     * and gives false.
     */
    public boolean isBroadsoftFeature(int account)
    {
        return ((account >= MAX_ACCOUNT_NUM || account < 0) ? false : mSpefeature[account] == 102);
    }

    /**
     * Writes an empty prefix through setDialplanPrefix and ignores its return value.
     */
    public void setDialplanPrefixDefault(int account)
    {
        setDialplanPrefix(account, "");
    }

    /**
     * Returns "" without writing for a bad index. Otherwise it stores the prefix in NVRAM and the
     * cache and returns DEFAULT_DIAL_PLAN_GS whatever the value was. DialPlan is not notified
     * here.
     */
    public String setDialplanPrefix(int account, String value)
    {
        String key = "";
        String result = "";

        if (account >= MAX_ACCOUNT_NUM || account < 0)
        {
            return result;
        }

        switch (account)
        {
            case 0:
                key = "66";
                break;

            case 1:
                key = "419";
                break;

            case 2:
                key = "519";
                break;

            case 3:
                key = "619";
                break;

            case 4:
                key = "1719";
                break;
            case 5:
                key = "1819";
                break;
            default:
                break;
        }

        NvramJNI.nvramSet(key, value);

        mDialplanPrefix[account] = value;

        result = DEFAULT_DIAL_PLAN_GS;

        return result;
    }

    public String getDialplanPrefix(int account)
    {
        return (account < MAX_ACCOUNT_NUM && account >= 0) ? mDialplanPrefix[account] : "";
    }

    public String getDialRule(int account)
    {
        return (account < MAX_ACCOUNT_NUM && account >= 0) ? mDialRule[account] : "";
    }

    public String setDialRuleDefault(int accountId)
    {
        return setDialRule(accountId, DEFAULT_DIAL_PLAN_GS);
    }

    /**
     * Returns "" for a bad index. Otherwise it stores the rule, possibly replaced by the default,
     * then asks DialPlan to react and reload its engines for that account.
     */
    public String setDialRule(int accountId, String value)
    {
        String result = "";
        if (accountId >= MAX_ACCOUNT_NUM || accountId < 0)
        {
            return result;
        }

        // Whitespace-only or empty input is replaced by the default rule, e.g. "  " stores
        // DEFAULT_DIAL_PLAN_GS.
        if (TextUtils.isEmpty(value.trim()))
        {
            value = DEFAULT_DIAL_PLAN_GS;
        }

        String key = "";
        switch (accountId)
        {
            case 0:
                key = "290";
                break;

            case 1:
                key = "459";
                break;

            case 2:
                key = "559";
                break;

            case 3:
                key = "659";
                break;

            case 4:
                key = "1759";
                break;
            case 5:
                key = "1859";
                break;
            default:
                break;
        }

        NvramJNI.nvramSet(key, value);

        mDialRule[accountId] = value;

        // onDialRuleChange runs before loadEngines, and both run after the cache already holds the
        // new rule.
        DialPlan.instance().onDialRuleChange(accountId);

        int flag = DialPlan.instance().loadEngines(accountId);

        // When loadEngines returns 0, the rule is read back from the cache, which at this point
        // holds value. Either branch therefore returns the rule just stored.
        if (flag == 0)
        {
            result = getDialRule(accountId);
            mDialRule[accountId] = result;
        }
        else
        {
            result = value;
        }

        return result;
    }

    /**
     * Not cached: reads the NVRAM key listed in AccountService.AUTO_ANSWER_MODE for the account on
     * each call, or returns "" for a bad index.
     */
    public String getAutoAnswerMode(int accountId)
    {
        return (accountId < MAX_ACCOUNT_NUM && accountId >= 0) ? Settings.getSafeNvram(AccountService.AUTO_ANSWER_MODE[accountId])
                : "";

    }

    /**
     * Maps a null read to "" so the cached String fields and isConfigConferenceURI never see null;
     * an empty value stays empty.
     */
    private String nvramSafeGet(String key)
    {
        String str = NvramJNI.nvramGet(key);
        return (str == null) ? "" : str;
    }

    /**
     * Both null and empty reads fall back to defaultStr, e.g. an unset key with default "0"
     * returns "0".
     */
    private String nvramSafeGet(String key, String defaultStr)
    {
        String str = NvramJNI.nvramGet(key);
        return (!TextUtils.isEmpty(str)) ? str : defaultStr;
    }

    /**
     * Returns -1 for null, empty or non-numeric input and for numbers outside int range. For
     * example, "15" gives 15 and "abc" gives -1.
     */
    private int stringToInt(String str)
    {
        int val = -1;
        if (!TextUtils.isEmpty(str))
        {
            try
            {
                val = Integer.parseInt(str);
            }
            catch (NumberFormatException ex)
            {

            }
        }
        return val;
    }

    /**
     * Only positive integers are true: "1" or "5" give true, while "0", "-1", "" and "yes" give
     * false.
     */
    private boolean stringToBool(String str)
    {
        boolean val = false;
        int temp = stringToInt(str);
        if (temp > 0)
        {
            val = true;
        }
        return val;
    }

    /**
     * boolToString writes these, so stringToBool reads "1" back as true and "0" as false.
     */
    private static final String STRING_TRUE = "1";
    private static final String STRING_FALSE = "0";

    private String boolToString(boolean bool)
    {
        return bool ? STRING_TRUE : STRING_FALSE;
    }

    /**
     * Called only from the constructor. Each per-account group reads accounts 0 to 5 in order,
     * using the same keys as the setters' switch statements.
     */
    private void reloadCallSettings()
    {
        mIsAlwaysRingSpeaker = stringToBool(nvramSafeGet("1439"));

        // Inverted on load, as noted on the field.
        mIsDisplayDTMF = !stringToBool(nvramSafeGet("338"));

        mOffHookAutoDialNumber = nvramSafeGet("71");

        mIsToggleHeadsetMode = stringToBool(nvramSafeGet("1312"));

        mDndRingDisabled = stringToBool(nvramSafeGet("1486"));

        mIpCallDisabled = stringToBool(nvramSafeGet("277"));

        mConferenceDisabled = stringToBool(nvramSafeGet("1311"));

        mTransferDisabled = stringToBool(nvramSafeGet("1341"));

        mCallWaitingToneDisabled = stringToBool(nvramSafeGet("186"));

        mUseQuickIpCallMode = stringToBool(nvramSafeGet("184"));

        mIsEHSHeadset = stringToBool(nvramSafeGet("1487"));

        mIsAutoConference = stringToBool(nvramSafeGet("1682"));

        // Becomes -1 when the key is empty or not numeric.
        mOffHookTimeout = stringToInt(nvramSafeGet("1485"));

        mIsAttendedTransfer = stringToBool(nvramSafeGet("1685"));

        mIsDndEnabled = stringToBool(nvramSafeGet("dnd"));

        mUseHeasetAnswerAndDialCall = stringToBool(nvramSafeGet("1547"));

        mEarlyDial[0] = stringToBool(nvramSafeGet("29"));
        mEarlyDial[1] = stringToBool(nvramSafeGet("422"));
        mEarlyDial[2] = stringToBool(nvramSafeGet("522"));
        mEarlyDial[3] = stringToBool(nvramSafeGet("622"));
        mEarlyDial[4] = stringToBool(nvramSafeGet("1722"));
        mEarlyDial[5] = stringToBool(nvramSafeGet("1822"));

        mCallLogType[0] = stringToInt(nvramSafeGet("182"));
        mCallLogType[1] = stringToInt(nvramSafeGet("442"));
        mCallLogType[2] = stringToInt(nvramSafeGet("542"));
        mCallLogType[3] = stringToInt(nvramSafeGet("642"));
        mCallLogType[4] = stringToInt(nvramSafeGet("1742"));
        mCallLogType[5] = stringToInt(nvramSafeGet("1842"));

        mEnablePoundDial[0] = stringToBool(nvramSafeGet("72"));
        mEnablePoundDial[1] = stringToBool(nvramSafeGet("492"));
        mEnablePoundDial[2] = stringToBool(nvramSafeGet("592"));
        mEnablePoundDial[3] = stringToBool(nvramSafeGet("692"));
        mEnablePoundDial[4] = stringToBool(nvramSafeGet("1792"));
        mEnablePoundDial[5] = stringToBool(nvramSafeGet("1892"));

        mEnableCallFeature[0] = stringToBool(nvramSafeGet("191"));
        mEnableCallFeature[1] = stringToBool(nvramSafeGet("420"));
        mEnableCallFeature[2] = stringToBool(nvramSafeGet("520"));
        mEnableCallFeature[3] = stringToBool(nvramSafeGet("620"));
        mEnableCallFeature[4] = stringToBool(nvramSafeGet("1720"));
        mEnableCallFeature[5] = stringToBool(nvramSafeGet("1820"));

        mKeyTimeout[0] = stringToInt(nvramSafeGet("85"));
        mKeyTimeout[1] = stringToInt(nvramSafeGet("491"));
        mKeyTimeout[2] = stringToInt(nvramSafeGet("591"));
        mKeyTimeout[3] = stringToInt(nvramSafeGet("691"));
        mKeyTimeout[4] = stringToInt(nvramSafeGet("1791"));
        mKeyTimeout[5] = stringToInt(nvramSafeGet("1891"));

        mHelpAnswerCode[0] = nvramSafeGet("1347");
        mHelpAnswerCode[1] = nvramSafeGet("481");
        mHelpAnswerCode[2] = nvramSafeGet("581");
        mHelpAnswerCode[3] = nvramSafeGet("681");
        mHelpAnswerCode[4] = nvramSafeGet("1781");
        mHelpAnswerCode[5] = nvramSafeGet("1881");

        mIsScaAccount[0] = stringToBool(nvramSafeGet("1363"));
        mIsScaAccount[1] = stringToBool(nvramSafeGet("1365"));
        mIsScaAccount[2] = stringToBool(nvramSafeGet("1367"));
        mIsScaAccount[3] = stringToBool(nvramSafeGet("1369"));
        mIsScaAccount[4] = stringToBool(nvramSafeGet("1371"));
        mIsScaAccount[5] = stringToBool(nvramSafeGet("1373"));

        mIsUseCallCenter[0] = stringToBool(nvramSafeGet("2341"));
        mIsUseCallCenter[1] = stringToBool(nvramSafeGet("2441"));
        mIsUseCallCenter[2] = stringToBool(nvramSafeGet("2541"));
        mIsUseCallCenter[3] = stringToBool(nvramSafeGet("2641"));
        mIsUseCallCenter[4] = stringToBool(nvramSafeGet("2741"));
        mIsUseCallCenter[5] = stringToBool(nvramSafeGet("2841"));

        mSpefeature[0] = stringToInt(nvramSafeGet("198"));
        mSpefeature[1] = stringToInt(nvramSafeGet("424"));
        mSpefeature[2] = stringToInt(nvramSafeGet("524"));
        mSpefeature[3] = stringToInt(nvramSafeGet("624"));
        mSpefeature[4] = stringToInt(nvramSafeGet("1724"));
        mSpefeature[5] = stringToInt(nvramSafeGet("1824"));

        // Unset keys default to "0", which stringToBool reads as false, the same result an empty
        // string would give.
        mIsEnableDialPlan[0] = stringToBool(nvramSafeGet("2382", "0"));
        mIsEnableDialPlan[1] = stringToBool(nvramSafeGet("2482", "0"));
        mIsEnableDialPlan[2] = stringToBool(nvramSafeGet("2582", "0"));
        mIsEnableDialPlan[3] = stringToBool(nvramSafeGet("2682", "0"));
        mIsEnableDialPlan[4] = stringToBool(nvramSafeGet("2782", "0"));
        mIsEnableDialPlan[5] = stringToBool(nvramSafeGet("2882", "0"));

        mDialplanPrefix[0] = nvramSafeGet("66");
        mDialplanPrefix[1] = nvramSafeGet("419");
        mDialplanPrefix[2] = nvramSafeGet("519");
        mDialplanPrefix[3] = nvramSafeGet("619");
        mDialplanPrefix[4] = nvramSafeGet("1719");
        mDialplanPrefix[5] = nvramSafeGet("1819");

        mDialRule[0] = nvramSafeGet("290");
        mDialRule[1] = nvramSafeGet("459");
        mDialRule[2] = nvramSafeGet("559");
        mDialRule[3] = nvramSafeGet("659");
        mDialRule[4] = nvramSafeGet("1759");
        mDialRule[5] = nvramSafeGet("1859");

        mConferenceURI[0] = nvramSafeGet("2318");
        mConferenceURI[1] = nvramSafeGet("2418");
        mConferenceURI[2] = nvramSafeGet("2518");
        mConferenceURI[3] = nvramSafeGet("2618");
        mConferenceURI[4] = nvramSafeGet("2718");
        mConferenceURI[5] = nvramSafeGet("2818");

        mIsAutoStartVideo[0] = stringToBool(nvramSafeGet("2314"));
        mIsAutoStartVideo[1] = stringToBool(nvramSafeGet("2414"));
        mIsAutoStartVideo[2] = stringToBool(nvramSafeGet("2514"));
        mIsAutoStartVideo[3] = stringToBool(nvramSafeGet("2614"));
        mIsAutoStartVideo[4] = stringToBool(nvramSafeGet("2714"));
        mIsAutoStartVideo[5] = stringToBool(nvramSafeGet("2814"));
    }

    /**
     * Must run before reloadCallSettings, which writes into these arrays by index; the arrays are
     * null until allocated here.
     */
    private void initParams()
    {
        mEarlyDial = new boolean[MAX_ACCOUNT_NUM];

        mEnablePoundDial = new boolean[MAX_ACCOUNT_NUM];

        mIsScaAccount = new boolean[MAX_ACCOUNT_NUM];

        mIsUseCallCenter = new boolean[MAX_ACCOUNT_NUM];

        mEnableCallFeature = new boolean[MAX_ACCOUNT_NUM];

        mIsAutoStartVideo = new boolean[MAX_ACCOUNT_NUM];

        mCallLogType = new int[MAX_ACCOUNT_NUM];

        mKeyTimeout = new int[MAX_ACCOUNT_NUM];

        mSpefeature = new int[MAX_ACCOUNT_NUM];

        mHelpAnswerCode = new String[MAX_ACCOUNT_NUM];

        mIsEnableDialPlan = new boolean[MAX_ACCOUNT_NUM];

        mDialplanPrefix = new String[MAX_ACCOUNT_NUM];

        mDialRule = new String[MAX_ACCOUNT_NUM];

        mConferenceURI = new String[MAX_ACCOUNT_NUM];
    }

    /**
     * Private, so instances come only from instance(). Arrays are allocated before the NVRAM load
     * that fills them.
     */
    private CallSettings()
    {
        initParams();
        reloadCallSettings();
    }
}
