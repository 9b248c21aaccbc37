package com.garnelio.contacts.entity;

/**
 * One contact group: its row id in ContactsContract.Groups and its title.
 */
public class GroupMetaData {
    private long mGroupId;
    private String mTitle;

    public GroupMetaData(long groupId, String title) {
        mGroupId = groupId;
        mTitle = title;
    }

    public long getGroupId() {
        return mGroupId;
    }

    public String getTitle() {
        return mTitle;
    }
}
