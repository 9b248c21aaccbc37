/*
 * Process-wide static holder that passes a contact selection, the deselected entries and an
 * account id between screens; writers replace the contents, and readers get the same list objects
 * rather than copies.
 */
package com.garnelio.contacts;

import android.util.Log;

import com.garnelio.contacts.ui.ContactsSelectActivity.PhoneInfo;

import java.util.ArrayList;
import java.util.List;

public class SelectResultsCache {
    private static List<PhoneInfo> mSelectResults = new ArrayList<PhoneInfo>();
    private static List<PhoneInfo> mUnSelectResults = new ArrayList<PhoneInfo>();

    /**
     * Stays -1 until the three-argument putResults sets it.
     */
    private static int mAccountId = -1;

    /**
     * Replaces the selection with this single entry, leaving the account id and the deselected
     * list as they were.
     */
    public static void putResults(PhoneInfo info) {
        Log.i("SelectResultsCache", "info:" + info.getDisplayName() + " " + info.getPhoneNumber());
        mSelectResults.clear();
        mSelectResults.add(info);
    }

    public static void putResults(int accountId, List<PhoneInfo> infos, List<PhoneInfo> unselectedInfos) {
        mAccountId = accountId;
        for (PhoneInfo info : infos) {
            Log.i("SelectResultsCache", "info:" + info.getDisplayName() + " " + info.getPhoneNumber());
        }
        mSelectResults.clear();
        mSelectResults.addAll(infos);
        mUnSelectResults.clear();
        mUnSelectResults.addAll(unselectedInfos);
    }

    public static List<PhoneInfo> getResults() {
        return mSelectResults;
    }

    public static List<PhoneInfo> getRemoveResults() {
        return mUnSelectResults;
    }

    public static int getAccountId() {
        return mAccountId;
    }
}
