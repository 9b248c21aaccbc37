/*
 * Holds one saved conference (name, start time and members) and converts it to and from a database
 * row or a map. Members are stored as two comma-separated columns matched by position: phone
 * numbers in group_number and account ids in accounts. Loading parses them into MemberEntity
 * objects, and saving rebuilds both strings. Two collections are kept: mCurrentMemberList, which
 * getMembers exposes and removeMember shrinks, and mAllMemberList, an insertion-ordered set of
 * every member added. toContentValues writes the set, while toMap writes the current list.
 */
package com.garnelio.phone.conference.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.garnelio.common.BaseEntity;
import com.garnelio.common.CursorUtil;
import com.garnelio.common.MapUtil;
import com.garnelio.common.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class ConferenceEntity extends BaseEntity<ConferenceEntity> {

    private static final long serialVersionUID = 1L;

    /**
     * Schema that ConferenceDBHelper uses to create and recreate the table. AUTOINCREMENT keeps
     * SQLite from reusing the ids of deleted rows.
     */
    public static final String CREATE_DB_SQL = "CREATE TABLE IF NOT EXISTS "
                    + ConferenceEntity.TABLE_NAME
                    + " (" + ConferenceEntity.KEY_ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + ConferenceEntity.KEY_CONFERENCE_NAME
                    + " TEXT," + ConferenceEntity.KEY_START_TIME
                    + " INTEGER,"
                    + ConferenceEntity.KEY_GROUP
                    + " TEXT,"
                    + ConferenceEntity.KEY_ACCOUNTS
                    + " TEXT"
                    + ");";

    public static final String KEY_ID = "_id";
    public static final String TABLE_NAME = "conference";
    public static final String KEY_CONFERENCE_NAME = "conference_name";
    public static final String KEY_START_TIME = "start_time";
    public static final String KEY_GROUP = "group_number";
    public static final String KEY_ACCOUNTS = "accounts";

    /**
     * 0 means not yet stored. The DAO treats any id <= 0 as unsaved, and
     * ConferenceDao.deleteConference sets it to -1.
     */
    private long mId = 0;
    /**
     * loadCursor, loadMap, toContentValues and toMap never read or write this field, so it does
     * not survive a save and reload.
     */
    private String mMemberName;

    public String getMemberName() {
        return mMemberName;
    }

    public void setMemberName(String memberName) {
        this.mMemberName = memberName;
    }

    private String mConferenceName;
    private long mStartTime;
    private String mGroup;
    private String mAccounts;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public String getConferenceName() {
        return mConferenceName;
    }

    public void setConferenceName(String conferenceName) {
        this.mConferenceName = conferenceName;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(long startTime) {
        this.mStartTime = startTime;
    }

    public String getGroup() {
        return mGroup;
    }

    public void setGroup(String group) {
        this.mGroup = group;
    }

    @Override
    public ConferenceEntity loadCursor(Cursor c) {
        mId = CursorUtil.parseLong(c, KEY_ID);
        mConferenceName = CursorUtil.parseStr(c, KEY_CONFERENCE_NAME);
        mStartTime = CursorUtil.parseLong(c, KEY_START_TIME);
        mGroup = CursorUtil.parseStr(c, KEY_GROUP);
        mAccounts = CursorUtil.parseStr(c, KEY_ACCOUNTS);
        // Both collections are reset to the parsed members, which discards any member added or
        // removed since the last load.
        List<MemberEntity> members = parse(mGroup, mAccounts);
        mCurrentMemberList.clear();
        mCurrentMemberList.addAll(members);
        mAllMemberList.clear();
        mAllMemberList.addAll(members);
        return this;
    }

    @Override
    public void loadMap(Map<String, Object> map) {
        mId = MapUtil.parseLong(map, KEY_ID);
        mConferenceName = MapUtil.parseStr(map, KEY_CONFERENCE_NAME);
        mStartTime = MapUtil.parseLong(map, KEY_START_TIME);
        mGroup = MapUtil.parseStr(map, KEY_GROUP);
        mAccounts = MapUtil.parseStr(map, KEY_ACCOUNTS);
        List<MemberEntity> members = parse(mGroup, mAccounts);
        mCurrentMemberList.clear();
        mCurrentMemberList.addAll(members);
        mAllMemberList.clear();
        mAllMemberList.addAll(members);
    }

    /**
     * Pairs the i-th number with the i-th account id. Empty numbers are skipped but still advance
     * i, so later pairs stay aligned, and a number with no matching account id gets -1. For
     * numbers [101, "", 103] and accounts [1, 2] the result is (101, 1) and (103, -1).
     */
    private List<MemberEntity> parse(String numbers, String accountids) {
        List<MemberEntity> memberEntitys = new ArrayList<MemberEntity>();
        List<String> members = Utils.parser(numbers, ",");
        List<Integer> accounts = Utils.parserInt(accountids, ",");
        int i = 0;
        for (String number : members) {
            if (!TextUtils.isEmpty(number)) {
                int account = -1;
                if (i < accounts.size())
                    account = accounts.get(i);
                // The name is empty and the id stays -1, so MemberEntity.getName falls back to the
                // line name or the number.
                memberEntitys.add(new MemberEntity("", number, account));
            }
            i++;
        }
        return memberEntitys;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        // _id is put only when positive, so a new entity inserts without one and SQLite assigns
        // it.
        if (mId > 0)
            cv.put(KEY_ID, mId);
        cv.put(KEY_CONFERENCE_NAME, mConferenceName);
        cv.put(KEY_START_TIME, mStartTime);
        List<MemberEntity> members = new ArrayList<MemberEntity>();
        // Serializes the set, so members taken out with removeMember are still saved because they
        // remain there.
        members.addAll(mAllMemberList);
        Members m = parseMemberList(members);
        // Side effect: mGroup and mAccounts are overwritten with the rebuilt strings, so
        // getAccounts reflects the last save.
        mGroup = m.mNumbers;
        cv.put(KEY_GROUP, mGroup);
        mAccounts = m.mAccountIds;
        cv.put(KEY_ACCOUNTS, mAccounts);
        return cv;
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        if (mId > 0)
            map.put(KEY_ID, mId);
        map.put(KEY_CONFERENCE_NAME, mConferenceName);
        map.put(KEY_START_TIME, mStartTime);
        // Unlike toContentValues, this serializes only the current list, so removed members are
        // left out.
        Members m = parseMemberList(mCurrentMemberList);
        mGroup = m.mNumbers;
        map.put(KEY_GROUP, mGroup);
        mAccounts = m.mAccountIds;
        map.put(KEY_ACCOUNTS, mAccounts);
        return map;
    }

    private class Members {
        String mNumbers;
        String mAccountIds;

        Members(String numbers, String accountIds) {
            mNumbers = numbers;
            mAccountIds = accountIds;
        }
    }

    /**
     * Skips members with an empty number or account id -1, so the two strings always have the same
     * count. For (101,1), (102,-1), (103,2) the result is "101,103" and "1,2". A null or empty
     * list gives two empty strings.
     */
    private Members parseMemberList(List<MemberEntity> members) {
        String numbers = "";
        String accounts = "";
        if (members != null && !members.isEmpty()) {
            for (MemberEntity member : members) {
                String number = member.getNumber();
                int account = member.getAccountId();
                if (TextUtils.isEmpty(number) || account == -1)
                    continue;
                if (TextUtils.isEmpty(numbers))
                    numbers = number;
                else
                    numbers += "," + number;
                if (TextUtils.isEmpty(accounts))
                    accounts += account;
                else
                    accounts += "," + account;
            }
        }
        return new Members(numbers, accounts);
    }

    List<MemberEntity> mCurrentMemberList = new ArrayList<MemberEntity>();
    /**
     * The set relies on MemberEntity.equals and hashCode, so members with the same account id and
     * number are kept once, in first-added order.
     */
    LinkedHashSet<MemberEntity> mAllMemberList = new LinkedHashSet<MemberEntity>();

    public void addMember(MemberEntity member) {
        mCurrentMemberList.add(member);
        mAllMemberList.add(member);
    }

    public void removeMember(MemberEntity member) {
        // Removes the member only from the current list; the set still holds it.
        mCurrentMemberList.remove(member);
    }

    public void addMember(List<MemberEntity> members) {
        mCurrentMemberList.addAll(members);
        mAllMemberList.addAll(members);
    }

    public List<MemberEntity> getMembers() {
        return mCurrentMemberList;
    }

    public int getMembersCount() {
        return mCurrentMemberList == null ? 0 : mCurrentMemberList.size();
    }

    /**
     * Replaces both collections. A null list throws in addAll.
     */
    public ConferenceEntity setMembers(List<MemberEntity> members) {
        this.mCurrentMemberList.clear();
        this.mCurrentMemberList.addAll(members);
        mAllMemberList.clear();
        mAllMemberList.addAll(members);
        return this;
    }

    public String getAccounts() {
        return mAccounts;
    }

    public void setAccounts(String accounts) {
        this.mAccounts = accounts;
    }

}
