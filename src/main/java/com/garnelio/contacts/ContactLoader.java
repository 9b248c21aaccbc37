/*
 * Loads one contact on a background thread through the contacts provider and caches it for the
 * loader framework. loadInBackground reads the contact row first and stops there when it is
 * missing. Otherwise it reads the raw contacts and their data rows, then the group list when
 * asked. Any exception becomes an error Result. deliverResult keeps the last Result in mContact
 * and, after a found contact, replaces mLookupUri with the resolved Uri. onStartLoading hands back
 * the cached Result and reloads only when nothing is cached or the content changed.
 */
package com.garnelio.contacts;

import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import com.garnelio.common.Log;
import com.garnelio.contacts.entity.GroupMetaData;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads one contact, given its contact or lookup Uri: its photo and custom ringtone, each raw
 * contact as an Entity whose sub-values are its data rows, and, when asked, the groups it can
 * be put in.
 */
public class ContactLoader extends AsyncTaskLoader<ContactLoader.Result> {
    private static final String TAG = "ContactLoader";

    /**
     * The order matters because loadContact reads these by index: 0 id, 1 lookup key, 2 photo id,
     * 3 photo Uri, 4 ringtone.
     */
    private static final String[] CONTACT_COLUMNS = new String[]{
            Contacts._ID,
            Contacts.LOOKUP_KEY,
            Contacts.PHOTO_ID,
            Contacts.PHOTO_URI,
            Contacts.CUSTOM_RINGTONE,
    };

    /**
     * Each row becomes an Entity's own values, so loadEntities can match data rows against its
     * _ID.
     */
    private static final String[] RAW_CONTACT_COLUMNS = new String[]{
            RawContacts._ID,
            RawContacts.ACCOUNT_NAME,
            RawContacts.ACCOUNT_TYPE,
    };

    /**
     * Index 1, the raw contact id, routes each data row to its Entity; rowValues copies every
     * column.
     */
    private static final String[] DATA_COLUMNS = new String[]{
            Data._ID, Data.RAW_CONTACT_ID, Data.MIMETYPE, Data.IS_PRIMARY, Data.IS_SUPER_PRIMARY,
            Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5,
            Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9, Data.DATA10,
            Data.DATA11, Data.DATA12, Data.DATA13, Data.DATA14, Data.DATA15,
    };

    /**
     * mRequestedUri never changes and names the contact in every query and Result. mLookupUri
     * starts equal to it and is replaced only by deliverResult.
     */
    private final Uri mRequestedUri;
    private final boolean mLoadGroupMetaData;
    private Uri mLookupUri;
    /**
     * The last delivered Result, redelivered on restart and dropped on reset.
     */
    private Result mContact;

    public ContactLoader(Context context, Uri lookupUri, boolean loadGroupMetaData) {
        super(context);
        mRequestedUri = lookupUri;
        mLookupUri = lookupUri;
        mLoadGroupMetaData = loadGroupMetaData;
    }

    public Uri getLookupUri() {
        return mLookupUri;
    }

    @Override
    public Result loadInBackground() {
        try {
            ContentResolver resolver = getContext().getContentResolver();
            Result result = loadContact(resolver);
            // A missing contact skips the entity and group queries, so a not-found Result has no
            // entities and null groups.
            if (result.isNotFound()) {
                return result;
            }
            loadEntities(resolver, result);
            if (mLoadGroupMetaData) {
                result.mGroups = loadGroups(resolver);
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "Error loading " + mRequestedUri, e);
            return Result.forError(mRequestedUri, e);
        }
    }

    /**
     * Only the first row of the requested Uri is read. A null cursor and an empty cursor both give
     * a not-found Result.
     */
    private Result loadContact(ContentResolver resolver) {
        Cursor cursor = resolver.query(mRequestedUri, CONTACT_COLUMNS, null, null, null);
        if (cursor == null) {
            return Result.forNotFound(mRequestedUri);
        }
        try {
            if (!cursor.moveToFirst()) {
                return Result.forNotFound(mRequestedUri);
            }
            long contactId = cursor.getLong(0);
            String lookupKey = cursor.getString(1);
            // Without a lookup key, the Uri falls back to Contacts.CONTENT_URI with the contact id
            // appended.
            Uri lookupUri = lookupKey != null ? Contacts.getLookupUri(contactId, lookupKey)
                    : ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
            return new Result(mRequestedUri, lookupUri, contactId, cursor.getLong(2),
                    cursor.getString(3), cursor.getString(4));
        } finally {
            cursor.close();
        }
    }

    /**
     * Builds one Entity per raw contact that is not marked deleted, ordered by raw contact id. It
     * then attaches each of the contact's data rows to the Entity with the same raw contact id. If
     * the first cursor is null, the data query is skipped too.
     */
    private void loadEntities(ContentResolver resolver, Result result) {
        String[] args = new String[]{String.valueOf(result.mContactId)};
        Cursor cursor = resolver.query(RawContacts.CONTENT_URI, RAW_CONTACT_COLUMNS,
                RawContacts.CONTACT_ID + "=? AND " + RawContacts.DELETED + "=0", args,
                RawContacts._ID);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                result.mEntities.add(new Entity(rowValues(cursor)));
            }
        } finally {
            cursor.close();
        }

        // Sorted by raw contact id, then row id, so each Entity gets its sub-values in ascending
        // row id order.
        cursor = resolver.query(Data.CONTENT_URI, DATA_COLUMNS, Data.CONTACT_ID + "=?", args,
                Data.RAW_CONTACT_ID + ", " + Data._ID);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                long rawContactId = cursor.getLong(1);
                // Linear search per data row. A row belonging to a deleted raw contact finds no
                // Entity and is dropped.
                for (Entity entity : result.mEntities) {
                    if (entity.getEntityValues().getAsLong(RawContacts._ID) == rawContactId) {
                        entity.addSubValue(Data.CONTENT_URI, rowValues(cursor));
                        break;
                    }
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Uses the same columns as GroupListLoader, so its GROUP_ID and TITLE indices apply. A null
     * cursor gives an empty list, not null.
     */
    private List<GroupMetaData> loadGroups(ContentResolver resolver) {
        List<GroupMetaData> groups = new ArrayList<GroupMetaData>();
        Cursor cursor = resolver.query(Groups.CONTENT_URI, GroupListLoader.COLUMNS,
                GroupListLoader.SELECTION, null, GroupListLoader.SORT_ORDER);
        if (cursor == null) {
            return groups;
        }
        try {
            while (cursor.moveToNext()) {
                groups.add(new GroupMetaData(cursor.getLong(GroupListLoader.GROUP_ID),
                        cursor.getString(GroupListLoader.TITLE)));
            }
        } finally {
            cursor.close();
        }
        return groups;
    }

    /**
     * The current row, each column under its own name with its own type.
     */
    private static ContentValues rowValues(Cursor cursor) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String name = cursor.getColumnName(i);
            // Keeps each column's storage type, so RawContacts._ID goes in as a Long, which
            // getAsLong in loadEntities reads back.
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_NULL:
                    values.putNull(name);
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    values.put(name, cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    values.put(name, cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    values.put(name, cursor.getBlob(i));
                    break;
                // String columns land here.
                default:
                    values.put(name, cursor.getString(i));
                    break;
            }
        }
        return values;
    }

    @Override
    public void deliverResult(Result result) {
        // After a reset the Result is neither cached nor delivered.
        if (isReset()) {
            return;
        }
        mContact = result;
        // Error and not-found Results carry the requested Uri as their lookup Uri, so only a found
        // contact updates mLookupUri.
        if (!result.isError() && !result.isNotFound()) {
            mLookupUri = result.getLookupUri();
        }
        // While stopped, the Result is only cached; the next onStartLoading delivers it.
        if (isStarted()) {
            super.deliverResult(result);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mContact != null) {
            deliverResult(mContact);
        }
        // takeContentChanged also clears the changed flag, so one change causes one reload.
        if (mContact == null || takeContentChanged()) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Stopping cancels a running load but keeps the cached Result.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        cancelLoad();
        // Clearing the cache makes the next start load from scratch.
        mContact = null;
    }

    /**
     * getEntities returns the live mEntities list, which loadEntities fills before the Result is
     * delivered.
     */
    public static final class Result {
        private final Uri mRequestedUri;
        private final Uri mLookupUri;
        private final Exception mException;
        private final boolean mNotFound;
        private final long mContactId;
        private final long mPhotoId;
        private final String mPhotoUri;
        private final String mCustomRingtone;
        private final ArrayList<Entity> mEntities = new ArrayList<Entity>();
        private List<GroupMetaData> mGroups;

        private Result(Uri requestedUri, Uri lookupUri, long contactId, long photoId,
                String photoUri, String customRingtone) {
            mRequestedUri = requestedUri;
            mLookupUri = lookupUri;
            mException = null;
            mNotFound = false;
            mContactId = contactId;
            mPhotoId = photoId;
            mPhotoUri = photoUri;
            mCustomRingtone = customRingtone;
        }

        /**
         * Error and not-found form: the lookup Uri equals the requested Uri, the contact id is -1,
         * the photo id is 0, and there is no photo Uri or ringtone.
         */
        private Result(Uri requestedUri, Exception exception, boolean notFound) {
            mRequestedUri = requestedUri;
            mLookupUri = requestedUri;
            mException = exception;
            mNotFound = notFound;
            mContactId = -1;
            mPhotoId = 0;
            mPhotoUri = null;
            mCustomRingtone = null;
        }

        /**
         * isError is true only for Results made here, since it tests for a non-null exception and
         * forNotFound passes null.
         */
        private static Result forError(Uri requestedUri, Exception exception) {
            return new Result(requestedUri, exception, false);
        }

        private static Result forNotFound(Uri requestedUri) {
            return new Result(requestedUri, null, true);
        }

        public Uri getRequestedUri() {
            return mRequestedUri;
        }

        public Uri getLookupUri() {
            return mLookupUri;
        }

        public boolean isError() {
            return mException != null;
        }

        public Exception getException() {
            return mException;
        }

        public boolean isNotFound() {
            return mNotFound;
        }

        public long getPhotoId() {
            return mPhotoId;
        }

        public String getPhotoUri() {
            return mPhotoUri;
        }

        public String getCustomRingtone() {
            return mCustomRingtone;
        }

        public List<Entity> getEntities() {
            return mEntities;
        }

        /**
         * Null unless the loader was asked for groups.
         */
        public List<GroupMetaData> getGroupMetaData() {
            return mGroups;
        }
    }
}
