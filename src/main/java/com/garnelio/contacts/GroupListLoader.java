package com.garnelio.contacts;

import android.content.Context;
import android.content.CursorLoader;
import android.provider.ContactsContract.Groups;

/**
 * The groups a contact can be put in: not auto-add, not favorites, not deleted, by title.
 * Readers take _ID from column 3 and TITLE from column 4.
 */
public class GroupListLoader extends CursorLoader {

    static final String[] COLUMNS = new String[]{
            Groups.ACCOUNT_NAME,
            Groups.ACCOUNT_TYPE,
            Groups.DATA_SET,
            Groups._ID,
            Groups.TITLE,
    };
    static final int GROUP_ID = 3;
    static final int TITLE = 4;

    static final String SELECTION = Groups.AUTO_ADD + "=0 AND " + Groups.FAVORITES + "=0 AND "
            + Groups.DELETED + "=0";
    static final String SORT_ORDER = Groups.TITLE + " COLLATE LOCALIZED ASC";

    public GroupListLoader(Context context) {
        super(context, Groups.CONTENT_URI, COLUMNS, SELECTION, null, SORT_ORDER);
    }
}
