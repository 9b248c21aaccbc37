// Stands in for Android's contacts provider (authority com.android.contacts), another app that Robolectric does not have.
package com.garnelio.host;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.DisplayNameSources;
import android.provider.ContactsContract.DisplayPhoto;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * One raw contact is one contact. Queries run against views whose column names are those of
 * ContactsContract, so callers' selections and sort orders are passed to SQLite unchanged.
 * Derived columns (display name, sort key, photo, has_phone_number, lookup key, normalized
 * number) are computed as the real provider computes them.
 */
public class ContactsProviderStandIn extends ContentProvider {

    private static final int CONTACTS = 1;
    private static final int CONTACTS_ID = 2;
    private static final int CONTACTS_LOOKUP = 3;
    private static final int CONTACTS_ID_PHOTO = 4;
    private static final int RAW_CONTACTS = 5;
    private static final int RAW_CONTACTS_ID = 6;
    private static final int DATA = 7;
    private static final int DATA_ID = 8;
    private static final int PHONES = 9;
    private static final int PHONES_ID = 10;
    private static final int PHONES_FILTER = 11;
    private static final int GROUPS = 12;
    private static final int GROUPS_SUMMARY = 13;
    private static final int PHOTO_DIMENSIONS = 14;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String authority = ContactsContract.AUTHORITY;
        sMatcher.addURI(authority, "contacts", CONTACTS);
        sMatcher.addURI(authority, "contacts/#", CONTACTS_ID);
        sMatcher.addURI(authority, "contacts/#/photo", CONTACTS_ID_PHOTO);
        sMatcher.addURI(authority, "contacts/lookup/*", CONTACTS_LOOKUP);
        sMatcher.addURI(authority, "contacts/lookup/*/#", CONTACTS_LOOKUP);
        sMatcher.addURI(authority, "raw_contacts", RAW_CONTACTS);
        sMatcher.addURI(authority, "raw_contacts/#", RAW_CONTACTS_ID);
        sMatcher.addURI(authority, "data", DATA);
        sMatcher.addURI(authority, "data/#", DATA_ID);
        sMatcher.addURI(authority, "data/phones", PHONES);
        sMatcher.addURI(authority, "data/phones/#", PHONES_ID);
        sMatcher.addURI(authority, "data/phones/filter", PHONES_FILTER);
        sMatcher.addURI(authority, "data/phones/filter/*", PHONES_FILTER);
        sMatcher.addURI(authority, "groups", GROUPS);
        sMatcher.addURI(authority, "groups_summary", GROUPS_SUMMARY);
        sMatcher.addURI(authority, "photo_dimensions", PHOTO_DIMENSIONS);
    }

    private static final String[] CONTACT_OPTIONS = {
            Contacts.STARRED, Contacts.CUSTOM_RINGTONE, Contacts.SEND_TO_VOICEMAIL,
            Contacts.TIMES_CONTACTED, Contacts.LAST_TIME_CONTACTED
    };

    private static final String[] NAME_PARTS = {
            StructuredName.PREFIX, StructuredName.GIVEN_NAME, StructuredName.MIDDLE_NAME,
            StructuredName.FAMILY_NAME, StructuredName.SUFFIX
    };

    private DatabaseHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (sMatcher.match(uri)) {
            case CONTACTS:
                return Contacts.CONTENT_TYPE;
            case CONTACTS_ID:
            case CONTACTS_LOOKUP:
                return Contacts.CONTENT_ITEM_TYPE;
            case RAW_CONTACTS:
                return RawContacts.CONTENT_TYPE;
            case RAW_CONTACTS_ID:
                return RawContacts.CONTENT_ITEM_TYPE;
            case DATA:
                return Data.CONTENT_TYPE;
            case PHONES:
            case PHONES_FILTER:
                return Phone.CONTENT_TYPE;
            case PHONES_ID:
                return Phone.CONTENT_ITEM_TYPE;
            case GROUPS:
            case GROUPS_SUMMARY:
                return Groups.CONTENT_TYPE;
            default:
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = sMatcher.match(uri);
        if (match == PHOTO_DIMENSIONS) {
            MatrixCursor dimensions = new MatrixCursor(
                    new String[]{DisplayPhoto.DISPLAY_MAX_DIM, DisplayPhoto.THUMBNAIL_MAX_DIM});
            // The sizes are fixed at 720 and 96 in this stub. The real provider derives them from
            // the device.
            dimensions.addRow(new Object[]{720, 96});
            return dimensions;
        }
        Where where = restrict(uri, match);
        Cursor cursor = mHelper.getReadableDatabase().query(where.table, projection,
                where.and(selection), where.with(selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        Uri result;
        db.beginTransaction();
        try {
            switch (sMatcher.match(uri)) {
                case RAW_CONTACTS:
                    result = ContentUris.withAppendedId(RawContacts.CONTENT_URI,
                            insertRawContact(db, values));
                    break;
                case DATA:
                case PHONES:
                    result = ContentUris.withAppendedId(Data.CONTENT_URI, insertData(db, values));
                    break;
                case GROUPS:
                    result = ContentUris.withAppendedId(Groups.CONTENT_URI,
                            db.insertOrThrow("contact_groups", null, values));
                    break;
                default:
                    throw new UnsupportedOperationException("Cannot insert into " + uri);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange(db);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int match = sMatcher.match(uri);
        Where where = restrict(uri, match);
        List<Long> ids = ids(db, where, selection, selectionArgs);
        db.beginTransaction();
        try {
            switch (match) {
                case CONTACTS:
                case CONTACTS_ID:
                case CONTACTS_LOOKUP:
                    updateContacts(db, ids, values);
                    break;
                case RAW_CONTACTS:
                case RAW_CONTACTS_ID:
                    for (long id : ids) {
                        db.update("raw_contacts", values, "_id=?", args(id));
                    }
                    break;
                case DATA:
                case DATA_ID:
                case PHONES:
                case PHONES_ID:
                    updateData(db, ids, values);
                    break;
                default:
                    throw new UnsupportedOperationException("Cannot update " + uri);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange(db);
        return ids.size();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int match = sMatcher.match(uri);
        Where where = restrict(uri, match);
        List<Long> ids = ids(db, where, selection, selectionArgs);
        db.beginTransaction();
        try {
            // Rows are removed at once here. The real provider only marks a raw contact that
            // belongs to a sync account as deleted and dirty when the caller is not its sync
            // adapter, and removes it later.
            switch (match) {
                case CONTACTS:
                case CONTACTS_ID:
                case CONTACTS_LOOKUP:
                    for (long id : ids) {
                        deleteContact(db, id);
                    }
                    break;
                case RAW_CONTACTS:
                case RAW_CONTACTS_ID:
                    for (long id : ids) {
                        deleteContact(db, contactOf(db, id));
                    }
                    break;
                case DATA:
                case DATA_ID:
                case PHONES:
                case PHONES_ID:
                    deleteData(db, ids);
                    break;
                default:
                    throw new UnsupportedOperationException("Cannot delete " + uri);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange(db);
        return ids.size();
    }

    /**
     * The whole batch is one transaction, and observers hear of it once at the end.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentProviderResult[] results;
        db.beginTransaction();
        try {
            results = super.applyBatch(operations);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange(db);
        return results;
    }

    /**
     * contacts/#/photo opens the contact's photo as the real provider does for its thumbnail.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (sMatcher.match(uri) != CONTACTS_ID_PHOTO) {
            throw new FileNotFoundException(uri.toString());
        }
        byte[] photo = null;
        Cursor cursor = mHelper.getReadableDatabase().rawQuery("SELECT " + Photo.PHOTO
                + " FROM view_data WHERE _id=(SELECT photo_id FROM view_contacts WHERE _id=?)",
                new String[]{uri.getPathSegments().get(1)});
        try {
            if (cursor.moveToFirst()) {
                photo = cursor.getBlob(0);
            }
        } finally {
            cursor.close();
        }
        if (photo == null) {
            throw new FileNotFoundException(uri.toString());
        }
        try {
            File file = File.createTempFile("photo", null, getContext().getCacheDir());
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(photo);
            } finally {
                out.close();
            }
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file,
                    ParcelFileDescriptor.MODE_READ_ONLY);
            file.delete();
            return descriptor;
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    /**
     * Every change is announced on Contacts.CONTENT_URI, which reaches observers of the contacts
     * list and, through their root URI, every cursor this provider returned. (The real provider
     * announces on the root URI, which Robolectric does not pass down to the contacts list.)
     */
    private void notifyChange(SQLiteDatabase db) {
        if (!db.inTransaction()) {
            getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null, false);
        }
    }

    /**
     * The view or table a URI reads, and the rows its path picks.
     */
    private Where restrict(Uri uri, int match) {
        List<String> segments = uri.getPathSegments();
        switch (match) {
            case CONTACTS:
                return new Where("view_contacts", null);
            case CONTACTS_ID:
                return new Where("view_contacts", "_id=?", segments.get(1));
            case CONTACTS_LOOKUP:
                return new Where("view_contacts", "lookup=?", segments.get(2));
            case CONTACTS_ID_PHOTO:
                return new Where("view_data",
                        "_id=(SELECT photo_id FROM view_contacts WHERE _id=?)", segments.get(1));
            case RAW_CONTACTS:
                return new Where("raw_contacts", null);
            case RAW_CONTACTS_ID:
                return new Where("raw_contacts", "_id=?", segments.get(1));
            case DATA:
                return new Where("view_data", null);
            case DATA_ID:
                return new Where("view_data", "_id=?", segments.get(1));
            case PHONES:
                return new Where("view_data", "mimetype=?", Phone.CONTENT_ITEM_TYPE);
            case PHONES_ID:
                return new Where("view_data", "mimetype=? AND _id=?", Phone.CONTENT_ITEM_TYPE,
                        segments.get(2));
            case PHONES_FILTER:
                return phoneFilter(segments.size() > 3 ? segments.get(3) : null);
            case GROUPS:
                return new Where("contact_groups", null);
            case GROUPS_SUMMARY:
                return new Where("view_groups_summary", null);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Phone rows whose normalized number starts with the filter's digits, or whose contact has
     * a name word starting with the filter.
     */
    private static Where phoneFilter(String filter) {
        if (filter == null) {
            return new Where("view_data", "mimetype=?", Phone.CONTENT_ITEM_TYPE);
        }
        String number = PhoneNumberUtils.normalizeNumber(filter);
        String names = "display_name LIKE ? OR display_name LIKE ?";
        if (TextUtils.isEmpty(number)) {
            return new Where("view_data", "mimetype=? AND (" + names + ")",
                    Phone.CONTENT_ITEM_TYPE, filter + "%", "% " + filter + "%");
        }
        return new Where("view_data", "mimetype=? AND (_id IN (SELECT data_id FROM phone_lookup"
                + " WHERE normalized_number LIKE ?) OR " + names + ")",
                Phone.CONTENT_ITEM_TYPE, number + "%", filter + "%", "% " + filter + "%");
    }

    private static List<Long> ids(SQLiteDatabase db, Where where, String selection,
            String[] selectionArgs) {
        List<Long> ids = new ArrayList<Long>();
        Cursor cursor = db.query(where.table, new String[]{"_id"}, where.and(selection),
                where.with(selectionArgs), null, null, null);
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    private long insertRawContact(SQLiteDatabase db, ContentValues values) {
        // Each raw contact gets a new contact of its own and is never joined with others. The real
        // provider aggregates raw contacts that look alike, such as by name, number or email, into
        // one contact.
        long rawContactId = db.insertOrThrow("raw_contacts", null, values);
        ContentValues contact = new ContentValues();
        contact.put(Contacts.NAME_RAW_CONTACT_ID, rawContactId);
        contact.put(Contacts.LOOKUP_KEY, "0r" + rawContactId);
        long contactId = db.insertOrThrow("contacts", null, contact);
        ContentValues link = new ContentValues();
        link.put(RawContacts.CONTACT_ID, contactId);
        db.update("raw_contacts", link, "_id=?", args(rawContactId));
        return rawContactId;
    }

    private long insertData(SQLiteDatabase db, ContentValues values) {
        Long rawContactId = values.getAsLong(Data.RAW_CONTACT_ID);
        String mimeType = values.getAsString(Data.MIMETYPE);
        if (rawContactId == null || mimeType == null) {
            throw new IllegalArgumentException("raw_contact_id and mimetype are required");
        }
        ContentValues row = new ContentValues(values);
        if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
            fixName(row, values);
        }
        long dataId = db.insertOrThrow("data", null, row);
        if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
            fixPhone(db, dataId, rawContactId, row.getAsString(Phone.NUMBER));
        }
        updateDisplayName(db, rawContactId);
        return dataId;
    }

    /**
     * Contact options are kept on the contact's raw contacts, as the real provider does.
     */
    private void updateContacts(SQLiteDatabase db, List<Long> ids, ContentValues values) {
        ContentValues options = new ContentValues();
        for (String key : CONTACT_OPTIONS) {
            if (values.containsKey(key)) {
                options.put(key, values.getAsString(key));
            }
        }
        if (options.size() == 0) {
            return;
        }
        for (long id : ids) {
            db.update("raw_contacts", options, "contact_id=?", args(id));
        }
    }

    private void updateData(SQLiteDatabase db, List<Long> ids, ContentValues values) {
        ContentValues changes = new ContentValues(values);
        changes.remove(Data._ID);
        changes.remove(Data.RAW_CONTACT_ID);
        changes.remove(Data.MIMETYPE);
        if (changes.size() == 0) {
            return;
        }
        Set<Long> rawContactIds = new LinkedHashSet<Long>();
        for (long id : ids) {
            db.update("data", changes, "_id=?", args(id));
            ContentValues row = new ContentValues();
            String mimeType = null;
            long rawContactId = 0;
            Cursor cursor = db.query("data", null, "_id=?", args(id), null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    rawContactId = cursor.getLong(cursor.getColumnIndex(Data.RAW_CONTACT_ID));
                    mimeType = cursor.getString(cursor.getColumnIndex(Data.MIMETYPE));
                    for (String column : NAME_PARTS) {
                        row.put(column, cursor.getString(cursor.getColumnIndex(column)));
                    }
                    row.put(Data.DATA1, cursor.getString(cursor.getColumnIndex(Data.DATA1)));
                }
            } finally {
                cursor.close();
            }
            if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                ContentValues fixed = new ContentValues(row);
                fixName(fixed, changes);
                db.update("data", fixed, "_id=?", args(id));
            } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)
                    && changes.containsKey(Phone.NUMBER)) {
                fixPhone(db, id, rawContactId, row.getAsString(Phone.NUMBER));
            }
            rawContactIds.add(rawContactId);
        }
        for (long rawContactId : rawContactIds) {
            updateDisplayName(db, rawContactId);
        }
    }

    private void deleteData(SQLiteDatabase db, List<Long> ids) {
        Set<Long> rawContactIds = new LinkedHashSet<Long>();
        for (long id : ids) {
            Cursor cursor = db.query("data", new String[]{Data.RAW_CONTACT_ID}, "_id=?", args(id),
                    null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    rawContactIds.add(cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
            db.delete("phone_lookup", "data_id=?", args(id));
            db.delete("data", "_id=?", args(id));
        }
        for (long rawContactId : rawContactIds) {
            updateDisplayName(db, rawContactId);
        }
    }

    private static long contactOf(SQLiteDatabase db, long rawContactId) {
        Cursor cursor = db.query("raw_contacts", new String[]{RawContacts.CONTACT_ID}, "_id=?",
                args(rawContactId), null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }

    /**
     * Deleting a contact deletes its raw contacts and their data rows.
     */
    private static void deleteContact(SQLiteDatabase db, long contactId) {
        String rawContacts = "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id=?)";
        db.delete("phone_lookup", rawContacts, args(contactId));
        db.delete("data", rawContacts, args(contactId));
        db.delete("raw_contacts", "contact_id=?", args(contactId));
        db.delete("contacts", "_id=?", args(contactId));
    }

    /**
     * Keeps the full name and its parts in step: parts given without the full name make it,
     * a full name given without parts is split into them.
     */
    private static void fixName(ContentValues row, ContentValues given) {
        boolean hasParts = false;
        for (String column : NAME_PARTS) {
            hasParts |= given.containsKey(column);
        }
        if (hasParts && !given.containsKey(StructuredName.DISPLAY_NAME)) {
            row.put(StructuredName.DISPLAY_NAME, joinName(row));
        } else if (!hasParts && given.containsKey(StructuredName.DISPLAY_NAME)) {
            splitName(row, row.getAsString(StructuredName.DISPLAY_NAME));
        }
    }

    /**
     * Western names read "prefix given middle family suffix"; Chinese, Japanese and Korean
     * names are family, middle and given name run together.
     */
    private static String joinName(ContentValues row) {
        String prefix = row.getAsString(StructuredName.PREFIX);
        String given = row.getAsString(StructuredName.GIVEN_NAME);
        String middle = row.getAsString(StructuredName.MIDDLE_NAME);
        String family = row.getAsString(StructuredName.FAMILY_NAME);
        String suffix = row.getAsString(StructuredName.SUFFIX);
        StringBuilder name = new StringBuilder();
        if (isCjk(given) || isCjk(middle) || isCjk(family)) {
            for (String part : new String[]{family, middle, given}) {
                if (!TextUtils.isEmpty(part)) {
                    name.append(part.trim());
                }
            }
        } else {
            for (String part : new String[]{prefix, given, middle, family, suffix}) {
                if (!TextUtils.isEmpty(part) && part.trim().length() > 0) {
                    if (name.length() > 0) {
                        name.append(' ');
                    }
                    name.append(part.trim());
                }
            }
        }
        return name.length() == 0 ? null : name.toString();
    }

    private static void splitName(ContentValues row, String name) {
        if (TextUtils.isEmpty(name) || name.trim().length() == 0) {
            return;
        }
        name = name.trim();
        if (isCjk(name)) {
            row.put(StructuredName.FAMILY_NAME, name.substring(0, 1));
            if (name.length() > 1) {
                row.put(StructuredName.GIVEN_NAME, name.substring(1));
            }
            return;
        }
        String[] words = name.split("\\s+");
        row.put(StructuredName.GIVEN_NAME, words[0]);
        if (words.length > 1) {
            row.put(StructuredName.FAMILY_NAME, words[words.length - 1]);
        }
        if (words.length > 2) {
            row.put(StructuredName.MIDDLE_NAME,
                    TextUtils.join(" ", Arrays.copyOfRange(words, 1, words.length - 1)));
        }
    }

    private static boolean isCjk(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            Character.UnicodeScript script = Character.UnicodeScript.of(text.charAt(i));
            if (script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                    || script == Character.UnicodeScript.KATAKANA
                    || script == Character.UnicodeScript.HANGUL) {
                return true;
            }
        }
        return false;
    }

    /**
     * NORMALIZED_NUMBER is the E.164 form for the current country, and the phone_lookup row
     * carries the plain normalized digits the phone filter matches.
     */
    private static void fixPhone(SQLiteDatabase db, long dataId, long rawContactId, String number) {
        ContentValues values = new ContentValues();
        // The country comes from the default locale here. The real provider takes the current
        // country from the device's country detection.
        values.put(Phone.NORMALIZED_NUMBER, TextUtils.isEmpty(number) ? null
                : PhoneNumberUtils.formatNumberToE164(number, Locale.getDefault().getCountry()));
        db.update("data", values, "_id=?", args(dataId));
        db.delete("phone_lookup", "data_id=?", args(dataId));
        String normalized = TextUtils.isEmpty(number) ? null : PhoneNumberUtils.normalizeNumber(number);
        if (!TextUtils.isEmpty(normalized)) {
            ContentValues lookup = new ContentValues();
            lookup.put("data_id", dataId);
            lookup.put(Data.RAW_CONTACT_ID, rawContactId);
            lookup.put("normalized_number", normalized);
            db.insertOrThrow("phone_lookup", null, lookup);
        }
    }

    /**
     * The structured name gives the display name; without one the first phone number does.
     * The sort key is the display name.
     */
    private static void updateDisplayName(SQLiteDatabase db, long rawContactId) {
        String name = firstData(db, rawContactId, StructuredName.CONTENT_ITEM_TYPE);
        // Only the structured name and then a phone number are tried. The real provider also falls
        // back to nickname, organization and email. For names in scripts such as Chinese, it
        // builds the sort key from a phonetic form rather than copying the display name.
        int source = DisplayNameSources.STRUCTURED_NAME;
        if (name == null) {
            name = firstData(db, rawContactId, Phone.CONTENT_ITEM_TYPE);
            source = name == null ? DisplayNameSources.UNDEFINED : DisplayNameSources.PHONE;
        }
        ContentValues values = new ContentValues();
        values.put(RawContacts.DISPLAY_NAME_PRIMARY, name);
        values.put(RawContacts.DISPLAY_NAME_SOURCE, source);
        values.put(RawContacts.SORT_KEY_PRIMARY, name);
        db.update("raw_contacts", values, "_id=?", args(rawContactId));
    }

    private static String firstData(SQLiteDatabase db, long rawContactId, String mimeType) {
        Cursor cursor = db.query("data", new String[]{Data.DATA1},
                "raw_contact_id=? AND mimetype=? AND data1 IS NOT NULL AND data1<>''",
                new String[]{String.valueOf(rawContactId), mimeType}, null, null,
                "is_super_primary DESC, _id", "1");
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private static String[] args(long id) {
        return new String[]{String.valueOf(id)};
    }

    /**
     * A table or view plus the condition and arguments a URI adds in front of the caller's.
     */
    private static class Where {
        final String table;
        final String condition;
        final String[] args;

        Where(String table, String condition, String... args) {
            this.table = table;
            this.condition = condition;
            this.args = args;
        }

        String and(String selection) {
            if (condition == null) {
                return selection;
            }
            return TextUtils.isEmpty(selection) ? condition
                    : "(" + condition + ") AND (" + selection + ")";
        }

        String[] with(String[] selectionArgs) {
            if (condition == null) {
                return selectionArgs;
            }
            if (selectionArgs == null) {
                return args;
            }
            String[] all = new String[args.length + selectionArgs.length];
            System.arraycopy(args, 0, all, 0, args.length);
            System.arraycopy(selectionArgs, 0, all, args.length, selectionArgs.length);
            return all;
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, "contacts2.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " name_raw_contact_id INTEGER, lookup TEXT)");
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " contact_id INTEGER, account_name TEXT, account_type TEXT, data_set TEXT,"
                    + " sourceid TEXT, version INTEGER NOT NULL DEFAULT 1,"
                    + " dirty INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0,"
                    + " aggregation_mode INTEGER NOT NULL DEFAULT 0, custom_ringtone TEXT,"
                    + " send_to_voicemail INTEGER NOT NULL DEFAULT 0,"
                    + " starred INTEGER NOT NULL DEFAULT 0,"
                    + " times_contacted INTEGER NOT NULL DEFAULT 0, last_time_contacted INTEGER,"
                    + " display_name TEXT, display_name_source INTEGER NOT NULL DEFAULT 0,"
                    + " sort_key TEXT COLLATE NOCASE,"
                    + " sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)");
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
                    + " is_primary INTEGER NOT NULL DEFAULT 0,"
                    + " is_super_primary INTEGER NOT NULL DEFAULT 0,"
                    + " data_version INTEGER NOT NULL DEFAULT 0,"
                    + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT,"
                    + " data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT,"
                    + " data12 TEXT, data13 TEXT, data14 TEXT, data15 TEXT,"
                    + " data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT)");
            db.execSQL("CREATE TABLE phone_lookup (data_id INTEGER NOT NULL,"
                    + " raw_contact_id INTEGER NOT NULL, normalized_number TEXT NOT NULL)");
            db.execSQL("CREATE TABLE contact_groups (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " account_name TEXT, account_type TEXT, data_set TEXT, sourceid TEXT,"
                    + " version INTEGER NOT NULL DEFAULT 1, dirty INTEGER NOT NULL DEFAULT 0,"
                    + " title TEXT, notes TEXT, system_id TEXT,"
                    + " deleted INTEGER NOT NULL DEFAULT 0,"
                    + " group_visible INTEGER NOT NULL DEFAULT 0,"
                    + " should_sync INTEGER NOT NULL DEFAULT 1,"
                    + " auto_add INTEGER NOT NULL DEFAULT 0,"
                    + " favorites INTEGER NOT NULL DEFAULT 0,"
                    + " group_is_read_only INTEGER NOT NULL DEFAULT 0)");

            String photo = "'" + Photo.CONTENT_ITEM_TYPE + "'";
            String phone = "'" + Phone.CONTENT_ITEM_TYPE + "'";
            String membership = "'" + GroupMembership.CONTENT_ITEM_TYPE + "'";
            db.execSQL("CREATE VIEW view_raw_photo AS SELECT r._id AS _id,"
                    + " (SELECT d._id FROM data d WHERE d.raw_contact_id=r._id"
                    + " AND d.mimetype=" + photo + " AND d.data15 IS NOT NULL"
                    + " ORDER BY d.is_super_primary DESC, d._id LIMIT 1) AS photo_id,"
                    + " EXISTS (SELECT 1 FROM data d WHERE d.raw_contact_id=r._id"
                    + " AND d.mimetype=" + phone + " AND d.data1 IS NOT NULL) AS has_phone_number"
                    + " FROM raw_contacts r");
            String photoUri = "CASE WHEN p.photo_id IS NULL THEN NULL ELSE '"
                    + Contacts.CONTENT_URI + "/' || c._id || '/photo' END";
            // in_visible_group is a constant 1 for every contact in this view. The real provider
            // works it out from which groups are visible.
            db.execSQL("CREATE VIEW view_contacts AS SELECT c._id AS _id, c.lookup AS lookup,"
                    + " c.name_raw_contact_id AS name_raw_contact_id,"
                    + " r.display_name AS display_name,"
                    + " r.display_name_source AS display_name_source, r.sort_key AS sort_key,"
                    + " r.starred AS starred, r.custom_ringtone AS custom_ringtone,"
                    + " r.send_to_voicemail AS send_to_voicemail,"
                    + " r.times_contacted AS times_contacted,"
                    + " r.last_time_contacted AS last_time_contacted,"
                    + " p.photo_id AS photo_id, " + photoUri + " AS photo_uri, "
                    + photoUri + " AS photo_thumb_uri,"
                    + " p.has_phone_number AS has_phone_number, 1 AS in_visible_group"
                    + " FROM contacts c JOIN raw_contacts r ON r._id=c.name_raw_contact_id"
                    + " JOIN view_raw_photo p ON p._id=r._id");
            db.execSQL("CREATE VIEW view_data AS SELECT d._id AS _id,"
                    + " d.raw_contact_id AS raw_contact_id, d.mimetype AS mimetype,"
                    + " d.is_primary AS is_primary, d.is_super_primary AS is_super_primary,"
                    + " d.data_version AS data_version, d.data1 AS data1, d.data2 AS data2,"
                    + " d.data3 AS data3, d.data4 AS data4, d.data5 AS data5, d.data6 AS data6,"
                    + " d.data7 AS data7, d.data8 AS data8, d.data9 AS data9,"
                    + " d.data10 AS data10, d.data11 AS data11, d.data12 AS data12,"
                    + " d.data13 AS data13, d.data14 AS data14, d.data15 AS data15,"
                    + " d.data_sync1 AS data_sync1, d.data_sync2 AS data_sync2,"
                    + " d.data_sync3 AS data_sync3, d.data_sync4 AS data_sync4,"
                    + " NULL AS res_package, r.contact_id AS contact_id,"
                    + " r.account_name AS account_name, r.account_type AS account_type,"
                    + " r.data_set AS data_set, r.sourceid AS sourceid, r.version AS version,"
                    + " r.dirty AS dirty, c.lookup AS lookup, c.display_name AS display_name,"
                    + " c.display_name_source AS display_name_source, c.sort_key AS sort_key,"
                    + " c.starred AS starred, c.custom_ringtone AS custom_ringtone,"
                    + " c.send_to_voicemail AS send_to_voicemail,"
                    + " c.times_contacted AS times_contacted,"
                    + " c.last_time_contacted AS last_time_contacted, c.photo_id AS photo_id,"
                    + " c.photo_uri AS photo_uri, c.photo_thumb_uri AS photo_thumb_uri,"
                    + " c.has_phone_number AS has_phone_number,"
                    + " c.in_visible_group AS in_visible_group,"
                    + " c.name_raw_contact_id AS name_raw_contact_id,"
                    + " g.sourceid AS group_sourceid"
                    + " FROM data d JOIN raw_contacts r ON r._id=d.raw_contact_id"
                    + " JOIN view_contacts c ON c._id=r.contact_id"
                    + " LEFT JOIN contact_groups g ON d.mimetype=" + membership
                    + " AND g._id=d.data1");
            String members = "FROM data d JOIN raw_contacts r ON r._id=d.raw_contact_id"
                    + " WHERE d.mimetype=" + membership + " AND d.data1=g._id";
            db.execSQL("CREATE VIEW view_groups_summary AS SELECT g.*,"
                    + " (SELECT COUNT(DISTINCT r.contact_id) " + members + ") AS summ_count,"
                    + " (SELECT COUNT(DISTINCT r.contact_id) " + members
                    + " AND EXISTS (SELECT 1 FROM data p WHERE p.raw_contact_id=r._id"
                    + " AND p.mimetype=" + phone + " AND p.data1 IS NOT NULL)) AS summ_phones"
                    + " FROM contact_groups g");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
