/*
 * Keeps up to 24 busy-lamp-field slots in NVRAM in step with the configured BLF member list, and
 * keeps a shared cache of the statuses reported by the native phone layer. The member list is read
 * from shared preferences and reloaded whenever the "blf_numbers" key changes. Each slot holds
 * four values (mode, account, name, number), and every slot write is committed and announced to
 * the phone layer with its index. Status events arrive through a listener registered by
 * addBLFlistner, fill the static cache, and are re-broadcast with BLF_STATUS_CHANGE_ACTION. Most
 * work runs on ThreadManager threads, with cache and member-set access guarded by the BLFManager
 * class lock.
 */
package com.garnelio.blf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.text.TextUtils;

import com.garnelio.account.AccountManager;
import com.garnelio.blf.entity.BLFStatus;
import com.garnelio.blf.entity.BLFStatusAccount;
import com.garnelio.common.Log;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.common.ThreadManager;
import com.garnelio.connect.NvramJNI;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.settings.ui.BLFFragment.BlfInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BLFManager {

    final private static String TAG                      = "BLFManager";
    /**
     * Broadcast after status or slot changes; only broadcasts from processBlf carry a "number"
     * extra, the others carry no extras, so receivers must refresh everything.
     */
    public final static String BLF_STATUS_CHANGE_ACTION = "com.garnelio.app.blf_status_change";

    /**
     * Created lazily on the first instance call; the context passed on later calls is ignored.
     */
    private static BLFManager mInstance;
    private Context           mContext;
    /**
     * Configured members as read from shared preferences; replaced as a whole, under the class
     * lock, when "blf_numbers" changes.
     */
    private Set<BlfInfo>      mBlfSet;

    /**
     * Fallback account for new slots whose number has no account in the member list; set by store,
     * onBLFNumberChange and onDefaultAccountStatusChange.
     */
    private static int        mCurrentDefaultAccountId   = -1;
    /**
     * Static, so it is shared by every instance; keyed by number only, so a later event for the
     * same number on another account replaces the earlier entry.
     */
    private static Map<String, BLFStatusAccount> mBLFCache         = new Hashtable<String, BLFStatusAccount>();

    public static BLFManager instance(Context mContext) {
        if (mInstance == null) {
            mInstance = new BLFManager(mContext);
        }
        return mInstance;
    }

    private BLFManager(Context mContext) {
        this.mContext = mContext;
        mBlfSet = SharePreferenceUtil.getBLFMembersWithAccount(mContext, new LinkedHashSet<BlfInfo>());
        SharePreferenceUtil.getDefaultSharePreference(mContext).registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);

    }

    /**
     * Held in a field because it is registered in the constructor, and registration keeps the
     * listener for the manager's lifetime.
     */
    private OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener = new OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ("blf_numbers".equals(key)) {
                Log.i("onSharedPreferenceChanged");
                synchronized (BLFManager.class) {
                    mBlfSet = SharePreferenceUtil.getBLFMembersWithAccount(mContext, new LinkedHashSet<BlfInfo>());
                }
            }
        }
    };

    private final static String ACCT_SUFFIX                = "_ACCT";
    private final static String MODE_SUFFIX                = "_MODE";
    private final static String NAME_SUFFIX                = "_NAME";
    private final static String ID_SUFFIX                  = "_ID";

    /**
     * Slot indices 0 to 17 map to named BLFNvram fields, indices 18 to 23 to numeric keys, giving
     * MAX_INDEX slots in all.
     */
    private final static int    MULTI_KEY_NUM_START_INDEX  = 18;
    private final static int    MAX_INDEX                  = 24;
    private final static int    MODE_BUSY_DETECT           = 1;

    // nvram key bases for the entries beyond the multi-key fields
    private final static int    KM_KEY_MODE_START          = 6001;
    private final static int    KM_KEY_ACCT_START          = 6201;
    private final static int    KM_KEY_NAME_START          = 6401;
    private final static int    KM_KEY_NUM_START           = 6601;

    /**
     * Builds the NVRAM key for one value of a slot. For index 0 and MODE_SUFFIX it reads the
     * static field P_VALUE_MULTI_KEY_1_MODE by reflection; for index 20 and KM_KEY_NUM_START it
     * returns "6603" (6601 + 20 - 18). A negative index, an index of 24 or more, or a failed field
     * lookup leaves the key as "".
     */
    private String getKey(int index, int keystart, String suffix) {
        String key = "";
        if (index >= 0 && index < MULTI_KEY_NUM_START_INDEX) {
            Field f;
            try {
                f = BLFNvram.class.getField("P_VALUE_MULTI_KEY_" + (index + 1) + suffix);
                key = String.valueOf(f.get(null));
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } else if (index >= MULTI_KEY_NUM_START_INDEX && index < MAX_INDEX) {
            key = String.valueOf(keystart + (index - MULTI_KEY_NUM_START_INDEX));
        }
        return key;
    }

    /**
     * Writes one member into slot index with busy-detect mode and an empty name, then commits;
     * returns false once index reaches MAX_INDEX so initBLFNumber can stop.
     */
    private boolean store(BlfInfo mBlfInfo, int index) {
        Log.i(TAG, "store--- index:" + index + " number:" + mBlfInfo.number);
        mCurrentDefaultAccountId = AccountManager.instance().getDefaultAccountID(mContext, -1);
        if (index < MAX_INDEX) {
            NvramJNI.nvramSet(getKey(index, KM_KEY_MODE_START, MODE_SUFFIX), String.valueOf(MODE_BUSY_DETECT));
            NvramJNI.nvramSet(getKey(index, KM_KEY_ACCT_START, ACCT_SUFFIX), String.valueOf(mBlfInfo.accountId));
            NvramJNI.nvramSet(getKey(index, KM_KEY_NAME_START, NAME_SUFFIX), "");
            // The number is written last, after mode and account, and the commit follows in
            // sendBLlfupdated.
            NvramJNI.nvramSet(getKey(index, KM_KEY_NUM_START, ID_SUFFIX), mBlfInfo.number);
            Log.i(TAG, "store index = " + index);
            sendBLlfupdated(index);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Commits all pending NVRAM writes before telling the phone layer which slot changed, so it
     * reads the new values.
     */
    public void sendBLlfupdated(int index) {
        NvramJNI.nvramCommit();
        PhoneJNI.instance().handleGuiEvent("blfupdated", index);
    }

    private void clearCache() {
        synchronized (BLFManager.class) {
            mBLFCache.clear();
        }
    }

    /**
     * Keys are gathered first and removed in a second pass, because removing from a Hashtable
     * while iterating its entry set throws ConcurrentModificationException.
     */
    public void clearCacheStatus(int accountId) {
        synchronized (BLFManager.class) {
            List<String> numberList = new ArrayList<String>();
            for (Map.Entry<String, BLFStatusAccount> e : mBLFCache.entrySet()) {
                if (e.getValue().getAccountId() == accountId) {
                    numberList.add(e.getKey());
                }
            }
            for (String number : numberList) {
                mBLFCache.remove(number);
            }
            Intent intent = new Intent(BLF_STATUS_CHANGE_ACTION);
            mContext.sendBroadcast(intent);
        }
    }

    private void clearBLFNvram(int startIndex, int endIndex) {
        for (int i = startIndex; i < endIndex; i++) {
            Log.i(TAG, "clearBLFNvram index:" + i);
            NvramJNI.nvramSet(getKey(i, KM_KEY_MODE_START, MODE_SUFFIX), "");
            NvramJNI.nvramSet(getKey(i, KM_KEY_ACCT_START, ACCT_SUFFIX), "");
            NvramJNI.nvramSet(getKey(i, KM_KEY_NAME_START, NAME_SUFFIX), "");
            NvramJNI.nvramSet(getKey(i, KM_KEY_NUM_START, ID_SUFFIX), "");
            sendBLlfupdated(i);
        }
    }

    /**
     * Starts from the cached status or OFFLINE with account -1, then, if the number is configured,
     * sets the account to the configured one. When the entry came from the cache, that cached
     * object itself gets the new account id.
     */
    public BLFStatusAccount getStatus(String number) {
        // Read outside the class lock; Hashtable methods are synchronized on the table itself.
        BLFStatusAccount status = mBLFCache.get(number);
        if (status == null) {
            status = new BLFStatusAccount(BLFStatus.OFFLINE, -1);
        }
        synchronized (BLFManager.class) {
            if (mBlfSet != null) {
                for (BlfInfo info : mBlfSet) {
                    if (TextUtils.equals(number, info.number)) {
                        status.setAccountId(info.accountId);
                        return status;
                    }
                }
            }
        }
        return status;

    }

    /**
     * Rewrites all slots from the stored member list in its saved order; if the list is missing or
     * empty, nothing is cleared and NVRAM keeps its current slots.
     */
    public void enableBLFNumberFromSharePreference() {
        ThreadManager.execute(new Runnable() {

            @Override
            public void run() {
                Set<BlfInfo> numbers = SharePreferenceUtil.getBLFMembersWithAccount(mContext, null);
                if (numbers == null || numbers.isEmpty()) {
                    return;
                }
                List<BlfInfo> sipNumbers = new ArrayList<BlfInfo>();
                sipNumbers.addAll(numbers);
                initBLFNumber(sipNumbers);
            }
        });
    }

    /**
     * Empties the cache and all 24 slots on a worker thread, committing once per slot, then
     * broadcasts once.
     */
    public void disableBLF() {
        ThreadManager.execute(new Runnable() {

            @Override
            public void run() {
                clearCache();
                clearBLFNvram(0, MAX_INDEX);
                Log.i(TAG, " disableBLF send " + BLF_STATUS_CHANGE_ACTION);
                mContext.sendBroadcast(new Intent(BLF_STATUS_CHANGE_ACTION));
            }
        });
    }


    /**
     * Compares the slots with the new member list in two passes. The first pass keeps slots whose
     * number and account still match a member and clears the others. The second pass puts each
     * remaining member into the next free slot.
     */
    public void onBLFNumberChange(final List<BlfInfo> memberList) {
        // Read on the caller's thread, before the worker runs.
        mCurrentDefaultAccountId = AccountManager.instance().getDefaultAccountID(mContext, -1);
        ThreadManager.execute(new Runnable() {

            @Override
            public void run() {
                String number;
                String mode;
                String account_id;
                int i = 0;
                int j = 0;
                Map<String, Integer> numberAccountMap = new HashMap<String, Integer>();
                List<String> newNumberList = new ArrayList<String>();
                if (memberList != null) {
                    // For a duplicate number the map keeps the last member's account, while the
                    // list keeps every copy.
                    for (BlfInfo info : memberList) {
                        newNumberList.add(info.number);
                        numberAccountMap.put(info.number, info.accountId);
                    }

                }
                synchronized (BLFManager.class) {
                    for (i = 0; i < MAX_INDEX; i++) {
                        number = NvramJNI.nvramGet(getKey(i, KM_KEY_NUM_START, ID_SUFFIX));
                        account_id = NvramJNI.nvramGet(getKey(i, KM_KEY_ACCT_START, ACCT_SUFFIX));
                        // Skips slots that are already empty, so they are not cleared or committed
                        // again.
                        if (TextUtils.isEmpty(number) || TextUtils.isEmpty(account_id)) {
                            continue;
                        }
                        // A match is removed from the list, so the second pass adds only numbers
                        // that have no slot yet.
                        if (newNumberList.contains(number.trim()) && TextUtils.equals(account_id, String.valueOf(numberAccountMap.get(number)))) {
                            newNumberList.remove(number);
                        } else {
                            removeBLFConfigByIndex(i);
                            mBLFCache.remove(number);
                        }
                    }
                }

                for (String newNumber : newNumberList) {
                    // j starts each search just after the slot last filled. Example: with slots 0
                    // and 2 kept and [A, B] left, A goes to slot 1 (j becomes 2), and B skips
                    // occupied slot 2 and goes to slot 3. A number with no free slot left is not
                    // stored.
                    for (i = j; i < MAX_INDEX; i++) {
                        number = NvramJNI.nvramGet(getKey(i, KM_KEY_NUM_START, ID_SUFFIX));
                        mode = NvramJNI.nvramGet(getKey(i, KM_KEY_MODE_START, MODE_SUFFIX));
                        account_id = NvramJNI.nvramGet(getKey(i, KM_KEY_ACCT_START, ACCT_SUFFIX));
                        // A slot counts as free when its number, mode or account is empty.
                        if (TextUtils.isEmpty(number) || TextUtils.isEmpty(mode) || TextUtils.isEmpty(account_id)) {
                            int currentAccountId = 0;
                            Integer accountId = numberAccountMap.get(newNumber);
                            if (accountId == null) {
                                currentAccountId = mCurrentDefaultAccountId;
                            } else {
                                currentAccountId = accountId;
                            }
                            storeBLFConfigByIndex(i, newNumber, currentAccountId);
                            j = i + 1;
                            break;
                        }
                    }
                }
                mContext.sendBroadcast(new Intent(BLF_STATUS_CHANGE_ACTION));
            }
        });

    }

    private void storeBLFConfigByIndex(int index, String number, int accountId) {
        Log.i(TAG, "store BLFNvram index:" + index + "  number:" + number);
        NvramJNI.nvramSet(getKey(index, KM_KEY_MODE_START, MODE_SUFFIX), String.valueOf(MODE_BUSY_DETECT));
        NvramJNI.nvramSet(getKey(index, KM_KEY_ACCT_START, ACCT_SUFFIX), String.valueOf(accountId));
        NvramJNI.nvramSet(getKey(index, KM_KEY_NAME_START, NAME_SUFFIX), "");
        NvramJNI.nvramSet(getKey(index, KM_KEY_NUM_START, ID_SUFFIX), number);
        sendBLlfupdated(index);
    }

    private void removeBLFConfigByIndex(int i) {
        Log.i("clearBLFNvram index:" + i);
        NvramJNI.nvramSet(getKey(i, KM_KEY_MODE_START, MODE_SUFFIX), "");
        NvramJNI.nvramSet(getKey(i, KM_KEY_ACCT_START, ACCT_SUFFIX), "");
        NvramJNI.nvramSet(getKey(i, KM_KEY_NAME_START, NAME_SUFFIX), "");
        NvramJNI.nvramSet(getKey(i, KM_KEY_NUM_START, ID_SUFFIX), "");
        sendBLlfupdated(i);
    }

    /**
     * Clears the cache and fills slots from 0 in list order, then empties the slots after the last
     * one written. With more than 24 members it returns at the 25th, because every slot is already
     * filled.
     */
    private void initBLFNumber(List<BlfInfo> members) {
        int i = 0;
        clearCache();
        for (BlfInfo info : members) {
            if (!store(info, i)) {
                return;
            }
            i++;
        }
        clearBLFNvram(i, MAX_INDEX);
    }

    /**
     * Moves each slot holding the number under the old account to the new account; it runs on the
     * caller's thread without the class lock.
     */
    public void onBLFAccountChanged(BlfInfo blfInfo, int oldAccountId) {
        String number;
        String account_id;
        for (int i = 0; i < MAX_INDEX; i++) {
            number = NvramJNI.nvramGet(getKey(i, KM_KEY_NUM_START, ID_SUFFIX));
            account_id = NvramJNI.nvramGet(getKey(i, KM_KEY_ACCT_START, ACCT_SUFFIX));
            if (TextUtils.equals(number, blfInfo.number) && TextUtils.equals(account_id, String.valueOf(oldAccountId))) {
                NvramJNI.nvramSet(getKey(i, KM_KEY_ACCT_START, ACCT_SUFFIX), String.valueOf(blfInfo.accountId));
                sendBLlfupdated(i);
            }
        }
    }

    /**
     * Clears every slot that holds both the member's number and its account; a slot with the same
     * number under another account is left unchanged.
     */
    public void onBLFDelete(BlfInfo blfInfo) {
        String number;
        String account_id;
        for (int i = 0; i < MAX_INDEX; i++) {
            number = NvramJNI.nvramGet(getKey(i, KM_KEY_NUM_START, ID_SUFFIX));
            account_id = NvramJNI.nvramGet(getKey(i, KM_KEY_ACCT_START, ACCT_SUFFIX));
            if (TextUtils.equals(number, blfInfo.number) && TextUtils.equals(account_id, String.valueOf(blfInfo.accountId))) {
                removeBLFConfigByIndex(i);
                sendBLlfupdated(i);
            }
        }
    }

    /**
     * Used only as the fallback account for numbers that have no account in the member list; the
     * next store or onBLFNumberChange overwrites it from AccountManager.
     */
    public void onDefaultAccountStatusChange(int defaultAccountId) {
        mCurrentDefaultAccountId = defaultAccountId;
    }

    /**
     * Each call adds one more listener; calling it twice would handle every "blf" event twice.
     */
    public void addBLFlistner() {
        PhoneJNI.instance().addPhoneEventListenerUnBlock(new PhoneJNI.PhoneEventListener() {
            @Override
            public PhoneJNI.PhoneEventListener.EventResult guiCallBack(String sigName, final Object[] args) {
                PhoneJNI.PhoneEventListener.EventResult er = null;
                if ("blf".equals(sigName)) {
                    // A single thread keeps status updates in arrival order, so an older status
                    // cannot overwrite a newer one in the cache.
                    ThreadManager.executeSingleThread(new Runnable() {

                        @Override
                        public void run() {
                            processBlf(args);
                        }
                    });
                    // Only "blf" signals are claimed; for any other signal the listener returns
                    // null.
                    er = new PhoneJNI.PhoneEventListener.EventResult(true);
                }
                return er;
            }
        });
    }

    /**
     * Expects args as account (Integer), number, name and status (Integer). The name is only
     * logged, and the status code is converted by BLFStatus.getBLFStatus before it is cached.
     */
    private void processBlf(Object[] objArray) {
        synchronized (BLFManager.class) {
            int acct = (Integer) objArray[0];
            String number = (String) objArray[1];
            String name = (String) objArray[2];
            int status = (Integer) objArray[3];
            Log.i(TAG, "blf acct:" + acct + " number:" + number + " name:" + name + " status:" + status);
            Intent intent = null;
            Log.i(" processBlf send " + BLF_STATUS_CHANGE_ACTION);
            BLFStatus blfStatus = BLFStatus.getBLFStatus(status);
            mBLFCache.put(number, new BLFStatusAccount(blfStatus, acct));
            intent = new Intent(BLF_STATUS_CHANGE_ACTION);
            intent.putExtra("number", number);
            mContext.sendBroadcast(intent);
        }
    }
}
