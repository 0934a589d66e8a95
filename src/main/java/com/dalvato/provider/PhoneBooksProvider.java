/*
 * Serves a content provider over a SQLite file that holds four tables (event, status, snmapping
 * and statusaccount), plus a birthday list that lives in memory and not in the database. A static
 * UriMatcher maps each collection path, and each path with a numeric id after it, under one
 * authority to a code. The query, getType, insert, delete and update methods all switch on that
 * code. Birthday URIs are answered from a static list of TEvent rows built from the platform
 * contacts' BIRTHDAY extension rows; the static birthdayQuery(Context) and
 * birthdayUpdate(long,int) rebuild and edit that list, and a shared lock object guards the swaps
 * and edits. The database handle comes from a DatabaseHelper created in onCreate, which must run
 * before any table call; the helper creates the schema at the current version and migrates older
 * files step by step.
 */
package com.dalvato.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.Contacts;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.event.TEvent;
import com.dalvato.tools.DateTools;
import com.dalvato.widget.BirthdayCursor;

import java.util.ArrayList;

public class PhoneBooksProvider extends ContentProvider {

    /**
     * Prefix put before every log message; the log tag passed to Log is "PHONEBOOK".
     */
    private static final String TAG = "phonebooksProvider - ";

    private static final String DATABASE_NAME = "phonebooks.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file; a higher value here
     * makes it call DatabaseHelper.onUpgrade with the stored version, so each raise needs a
     * matching step there.
     */
    private static final int DATABASE_VERSION = 9;
    /**
     * Authority that every URI registered in URL_MATCHER must carry; URIs with any other authority
     * match nothing.
     */
    private static final String AUTHORITIES = "com.dalvato.phonebook";

    /**
     * Match codes returned by URL_MATCHER; they only need to be distinct, and each collection code
     * is paired with an item code for the same path followed by a numeric id.
     */
    private static final int BIRTHDAY = 1;
    private static final int BIRTHDAY_ID = 2;

    private static final int EVENT = 13;
    private static final int EVENT_ID = 14;

    private static final int STATUS = 15;
    private static final int STATUS_ID = 16;

    private static final int STATUS_ACCOUNT = 17;
    private static final int STATUS_ACCOUNT_ID = 18;

    private static final int SN_MAPPING = 19;
    private static final int SN_MAPPING_ID = 20;

    // contact id
    private static final int BIRTHDAY_PERSON_COLUMN_INDEX = 2;
    // birthday date
    private static final int BIRTHDAY_VALUE_COLUMN_INDEX = 1;

    /**
     * Null until the first birthdayQuery(Context) runs; after that, each rebuild replaces it whole
     * under mLock, and the birthdayUpdate methods edit it in place. It is static, so every
     * provider instance and every static caller shares the same list.
     */
    private static ArrayList<TEvent> mBirthdayList = null;

    /**
     * The column order fixes the index constants below: "value" is column 1 and "person" is column
     * 2 of each returned row.
     */
    private static final String[] BIRTHDAY_PROJECTION = new String[] {
            "_id", "value", "person"
    };

    /**
     * Guards both the replacement of mBirthdayList and every walk or edit of it, so a reader never
     * iterates a list while another thread changes it.
     */
    private static Object mLock = new Object();

    /**
     * Unregistered URIs give NO_MATCH, which falls into each switch's default branch and ends in
     * an IllegalArgumentException.
     */
    private static final UriMatcher URL_MATCHER = new UriMatcher(
            UriMatcher.NO_MATCH);

    static {
        // "#" matches one numeric path segment, so "events/12" gives EVENT_ID, and the handlers
        // read the id back as path segment 1.
        URL_MATCHER.addURI(AUTHORITIES, "events", EVENT);
        URL_MATCHER.addURI(AUTHORITIES, "events/#", EVENT_ID);

        URL_MATCHER.addURI(AUTHORITIES, "birthdays", BIRTHDAY);
        URL_MATCHER.addURI(AUTHORITIES, "birthdays/#", BIRTHDAY_ID);
        
        URL_MATCHER.addURI(AUTHORITIES, "status", STATUS);
        URL_MATCHER.addURI(AUTHORITIES, "status/#", STATUS_ID);
        
        
        URL_MATCHER.addURI(AUTHORITIES, "snmapping", SN_MAPPING);
        URL_MATCHER.addURI(AUTHORITIES, "snmapping/#", SN_MAPPING_ID);
        
        URL_MATCHER.addURI(AUTHORITIES, "statusaccounts", STATUS_ACCOUNT);
        URL_MATCHER.addURI(AUTHORITIES, "statusaccounts/#", STATUS_ACCOUNT_ID);        
    }

    /**
     * Rebuilds the list of birthdays close to today.
     * Returns true if the list is not empty or its size changed.
     */
    public static boolean birthdayQuery(Context a_Context) {
        // nowDate feeds the day difference and each entry's Modified field; day, the result of
        // DateTools.removeHHMMSS, is stored as each entry's Day.
        long nowDate = System.currentTimeMillis();
        long day = DateTools.removeHHMMSS(nowDate);
        // Holds the previous list size so the return value can tell when a non-empty list has
        // become empty.
        int listSize = 0;
        // birthdays within [now+startDaysGap; now+endDaysGap] days are kept
        int startDaysGap = -3;
        // Both bounds are inclusive, so a contact whose getDiffDaysWith result is 3 is kept and
        // one at 4 is dropped.
        int endDaysGap = 3;
        if (mBirthdayList != null) {
            listSize = mBirthdayList.size();
        }
        // Filled apart from the shared list and only swapped in at the end, so readers see either
        // the old list or the finished new one.
        ArrayList<TEvent> birthdayList = new ArrayList<TEvent>(20);

        // Query birthdays
        ContentResolver resolver = a_Context.getContentResolver();

        // Reads the platform contacts extension rows named BIRTHDAY; each row gives the raw
        // birthday value and the person id it belongs to.
        Cursor cur = resolver.query(Contacts.Extensions.CONTENT_URI,
                BIRTHDAY_PROJECTION, "name=?", new String[] {
                    "BIRTHDAY"
                }, null);

        while (cur.moveToNext()) {
            final String birthday = cur.getString(BIRTHDAY_VALUE_COLUMN_INDEX);
            int days = DateTools.getDiffDaysWith(nowDate, birthday);

            // Count keeps the day difference itself, so consumers of the list can tell how near
            // each birthday is.
            if (days >= startDaysGap && days <= endDaysGap) {
                final long id = cur.getLong(BIRTHDAY_PERSON_COLUMN_INDEX);
                TEvent tEventBirthday = new TEvent();
                tEventBirthday.Day = day;
                tEventBirthday.Modified = nowDate;
                tEventBirthday.ContactId = id;
                tEventBirthday.Count = days;
                tEventBirthday.Type = TEvent.TYPE_BIRTHDAY;
                birthdayList.add(tEventBirthday);
            }
        }
        // The cursor is closed only after the loop; if getDiffDaysWith throws, the close is
        // skipped.
        cur.close();

        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "BithdayProvider query, row count = "
                + birthdayList.size());

        // A single reference assignment under mLock, so a clone taken in birthdayQuery(Uri, ...)
        // under the same lock always sees one complete list.
        synchronized (mLock) {
            mBirthdayList = birthdayList;
        }
        // True whenever the new list has entries, and also when it went from some entries to none.
        // For example, old size 2 and new size 0 give true, while old 0 and new 0 give false; a
        // null old list counts as size 0.
        return (birthdayList.size() > 0 || listSize != birthdayList.size()) ? true
                : false;
    }

    /**
     * Updates the birthday entry of a contact; a count of -1 removes it.
     */
    public static void birthdayUpdate(long aContactId, int aCount) {
        // The same now and day values are written whether an entry is refreshed or newly added.
        long nowDate = System.currentTimeMillis();
        long day = DateTools.removeHHMMSS(nowDate);

        TEvent tEventBirthday = null;

        // If no list has been built yet, the call changes nothing and creates no entry;
        // birthdayQuery(Context) must run first.
        if (mBirthdayList != null) {
            synchronized (mLock) {
                // A linear search that takes the first entry for the contact; any later entries
                // with the same id are left untouched.
                for (TEvent t : mBirthdayList) {
                    if (t.ContactId == aContactId) {
                        tEventBirthday = t;
                        break;
                    }
                }
                // A count of -1 only removes; any other value overwrites Day, Modified and Count
                // of the found entry, or appends a new birthday entry when none exists.
                if (aCount == -1) {
                    if (tEventBirthday != null) {
                        mBirthdayList.remove(tEventBirthday);
                    }
                } else if (tEventBirthday != null) {
                    tEventBirthday.Day = day;
                    tEventBirthday.Modified = nowDate;
                    tEventBirthday.Count = aCount;
                } else {
                    tEventBirthday = new TEvent();
                    tEventBirthday.Day = day;
                    tEventBirthday.Modified = nowDate;
                    tEventBirthday.ContactId = aContactId;
                    tEventBirthday.Count = aCount;
                    tEventBirthday.Type = TEvent.TYPE_BIRTHDAY;
                    mBirthdayList.add(tEventBirthday);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreate() {
        // Creating the helper does not open the file; SQLiteOpenHelper opens it, and runs its
        // onCreate or onUpgrade, on the first getReadableDatabase or getWritableDatabase call.
        Log.d("PHONEBOOK", TAG + "onCreate");
        this._openHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings( {
            "synthetic-access"
    } )
    @Override
    public Cursor query(Uri a_Url, String[] a_Projection, String a_Selection,
            String[] a_SelectionArgs, String a_Sort) {
        Cursor resultCursor = null;

        // Only the BIRTHDAY code is served from memory; every other code, including BIRTHDAY_ID
        // and NO_MATCH, goes to dbQuery, which throws for any code it does not handle.
        switch (URL_MATCHER.match(a_Url)) {
        default:
            resultCursor = dbQuery(a_Url, a_Projection, a_Selection,
                    a_SelectionArgs, a_Sort);
            break;

        case BIRTHDAY:
            resultCursor = birthdayQuery(a_Url, a_Projection, a_Selection,
                    a_SelectionArgs, a_Sort);
            break;
        }

        return resultCursor;
    }

    /**
     * Ignores the projection, selection, selection arguments and sort, and returns every entry of
     * the current list; the list is built on the first call.
     */
    public Cursor birthdayQuery(Uri a_Url, String[] a_Projection, String a_Selection,
            String[] a_SelectionArgs, String a_Sort) {
        if (mBirthdayList == null) {
            // build birthday list
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "BithdayProvider call query");
            }
            // birthdayQuery(Context) always assigns mBirthdayList when it returns normally, so the
            // clone below has a list to copy.
            birthdayQuery(getContext());
        }
        ArrayList<TEvent> birthdayList = null;
        // ArrayList.clone makes a shallow copy. Later adds and removes on the shared list do not
        // change the cursor's rows, but the TEvent objects are shared, so field edits made by the
        // birthdayUpdate methods still show through.
        synchronized (mLock) {
            // clone
            birthdayList = (ArrayList<TEvent>) mBirthdayList.clone();
        }
        return new BirthdayCursor(birthdayList);
    }

    public Cursor dbQuery(Uri a_Url, String[] a_Projection, String a_Selection,
            String[] a_SelectionArgs, String a_Sort) {
        // Chooses the table, an optional id filter and a default order from the match code, then
        // runs one query and attaches change notification to the cursor.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        Cursor resultCursor = null;
        String orderBy = null;        
        switch (URL_MATCHER.match(a_Url)) {
       
        // No default order is set here; orderBy stays null, so rows come back with no ORDER BY
        // unless the caller passes a sort.
        case  SN_MAPPING:
        
        qb.setTables("snmapping");
        break;
        
        case SN_MAPPING_ID:
        {        
            qb.setTables("snmapping");
            // For "snmapping/5" the path segments are "snmapping" and "5"; appendWhere is ANDed by
            // SQLiteQueryBuilder with the caller's selection.
            String snMappingId = a_Url.getPathSegments().get(1);
            qb.appendWhere("_id=" + snMappingId);
            // An empty order, like null, adds no ORDER BY clause.
            orderBy = "";
            break;
        }
        
        case EVENT:
            qb.setTables("event");
            // Events default to the most recently modified first, both for the whole table and for
            // a single id.
            orderBy = "_modified DESC";
            break;

        case EVENT_ID: {
            qb.setTables("event");
            String eventId = a_Url.getPathSegments().get(1);
            qb.appendWhere("_id=" + eventId);
            orderBy = "_modified DESC";
            break;
        }
        
        // The whole status table has no default order, while a single status id sorts by _date
        // DESC.
        case STATUS:
        {
            qb.setTables("status");
            break;
        }
        case STATUS_ID:
        {        
            qb.setTables("status");
            String statusId = a_Url.getPathSegments().get(1);
            qb.appendWhere("_id=" + statusId);
            orderBy = "_date DESC";
            break;
        }
        
        case STATUS_ACCOUNT:
        {
            qb.setTables("statusaccount");
            break;
        }
        case STATUS_ACCOUNT_ID:
        {        
            qb.setTables("statusaccount");
            String statusId = a_Url.getPathSegments().get(1);
            qb.appendWhere("_id=" + statusId);
            orderBy = "";
            break;
        }
        
        
        default:
            throw new IllegalArgumentException("Unknown URL " + a_Url);
        }

        // If no sort order is specified use the default
        String orderByClause;
        // A non-empty caller sort always replaces the per-table default; a null or empty sort
        // falls back to it.
        if (TextUtils.isEmpty(a_Sort)) {
            orderByClause = orderBy;
        } else {
            orderByClause = a_Sort;
        }

        // Get the database and run the query
        SQLiteDatabase db = this._openHelper.getReadableDatabase();
        resultCursor = qb.query(db, a_Projection, a_Selection, a_SelectionArgs,
                null /* groupBy */, null /* having */, orderByClause);

        if (resultCursor != null) {
            // Tell the cursor what uri to watch, so it knows when its source
            // data changes
            resultCursor.setNotificationUri(getContext().getContentResolver(),
                    a_Url);
        }

        return resultCursor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getType(Uri a_Url) {
        // Returns a directory MIME type for each collection code and an item MIME type for each id
        // code; any other code throws.
        switch (URL_MATCHER.match(a_Url)) {
        default:
            throw new IllegalArgumentException("Unknown URL " + a_Url);

        case SN_MAPPING:
            return "vnd.phonebooks.cursor.dir/vnd.phonebooks.snmapping";

        case SN_MAPPING_ID:
            return "vnd.phonebooks.cursor.item/vnd.phonebooks.snmapping";

            
        case EVENT:
            return "vnd.phonebooks.cursor.dir/vnd.phonebooks.event";

        case EVENT_ID:
            return "vnd.phonebooks.cursor.item/vnd.phonebooks.event";

        case STATUS:
            return "vnd.phonebooks.cursor.dir/vnd.phonebooks.status";

        case STATUS_ID:
            return "vnd.phonebooks.cursor.item/vnd.phonebooks.status";

        case STATUS_ACCOUNT:
            return "vnd.phonebooks.cursor.dir/vnd.phonebooks.statusaccounts";

        case STATUS_ACCOUNT_ID:
            return "vnd.phonebooks.cursor.item/vnd.phonebooks.statusaccounts";

        case BIRTHDAY:
            // Return a string that identifies the MIME type for a Birthday
            // table
            return "vnd.phonebooks.cursor.dir/vnd.phonebooks.birthday";

        case BIRTHDAY_ID:
            // Return a string that identifies the MIME type for a single
            // Birthday
            return "vnd.phonebooks.cursor.item/vnd.phonebooks.birthday";
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Uri insert(Uri a_Url, ContentValues a_InitialValues) {
        // Works on a copy so the default "_text" added below never changes the caller's object;
        // null initial values mean an empty row.
        ContentValues values;
        if (a_InitialValues != null) {
            values = new ContentValues(a_InitialValues);
        } else {
            values = new ContentValues();
        }

        Uri rowUri = null;

        // May create or upgrade the database file on first use.
        SQLiteDatabase db = this._openHelper.getWritableDatabase();

        long rowId;
        switch (URL_MATCHER.match(a_Url)) {
        case EVENT:
            // "_id" is the null-column hack: SQLiteDatabase.insert uses it when values is empty,
            // so an empty event row can still be inserted. It returns -1 on error.
            rowId = db.insert("event", "_id",
                    values);
            if (rowId > 0) {
                rowUri = PhoneBooks.Event.CONTENT_URI;
            }
            break;
       
    
        case STATUS:
        {
            // When "_text" is missing, it is set before the insert, so a status row always gets a
            // value in that column.
            if (values.containsKey("_text") == false) {
                values.put("_text", "");
            }
            rowId = db.insert("status", "status",
                    values);
            if (rowId > 0) {
                rowUri = PhoneBooks.Status.CONTENT_URI;
            }
            break;
        }
        
        case  STATUS_ACCOUNT:
        {
            rowId = db.insert("statusaccount", "_id",
                    values);
            if (rowId > 0) {
                rowUri = PhoneBooks.StatusAccount.CONTENT_URI;
            }
            break;
        }
        
        case  SN_MAPPING:
        {
            rowId = db.insert("snmapping", "_id",
                    values);
            if (rowId > 0) {
                rowUri = PhoneBooks.SnMapping.CONTENT_URI;
            }
            break;
        }
        
        
        default:
            throw new IllegalArgumentException("Unknown URL " + a_Url);
        }

        // For a new row id of 42, the result is the PhoneBooks base URI for the table with "/42"
        // appended; that URI is notified and returned.
        if (rowId > 0 && rowUri != null) {
            rowUri = Uri.withAppendedPath(rowUri, Long.toString(rowId));
            getContext().getContentResolver().notifyChange(rowUri, null);
            return rowUri;
        }

        // Reached when the insert reports -1 or 0, and no notification is sent.
        throw new SQLException("Failed to insert row into " + a_Url);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int delete(Uri a_Url, String a_Where, String[] a_WhereArgs) {
        SQLiteDatabase db = this._openHelper.getWritableDatabase();
        int count;
        switch (URL_MATCHER.match(a_Url)) {
        
        case SN_MAPPING:
        {
            // A null where deletes every row in the table and returns that count.
            count = db
                    .delete("snmapping", a_Where, a_WhereArgs);
            break;
        }
        
        case SN_MAPPING_ID:
        {
            // The id from the path is combined with any caller filter; "snmapping/7" with where
            // "_sn=?" gives "_id=7 AND (_sn=?)", and a_WhereArgs fill only the caller's
            // placeholders.
            String snMappingId = a_Url.getPathSegments().get(1);
            count = db.delete(
                    "snmapping",
                    "_id"
                            + "="
                            + snMappingId
                            + (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where
                                    + ')' : ""), a_WhereArgs);
            break;
        }
        
        case EVENT:
            count = db
                    .delete("event", a_Where, a_WhereArgs);
            break;
        
        case EVENT_ID: {
            String eventId = a_Url.getPathSegments().get(1);
            count = db.delete(
                    "event",
                    "_id"
                            + "="
                            + eventId
                            + (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where
                                    + ')' : ""), a_WhereArgs);
            break;
        }
        
        case STATUS:
            count = db
                    .delete("status", a_Where, a_WhereArgs);
            break;
        
        case STATUS_ID: {
            String statusId = a_Url.getPathSegments().get(1);
            count = db.delete(
                    "status",
                    "_id"
                            + "="
                            + statusId
                            + (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where
                                    + ')' : ""), a_WhereArgs);
            break;
        }
        
        case STATUS_ACCOUNT:
            count = db
                    .delete("statusaccount", a_Where, a_WhereArgs);
            break;
        
        case STATUS_ACCOUNT_ID: {
            String statusId = a_Url.getPathSegments().get(1);
            count = db.delete(
                    "statusaccount",
                    "_id"
                            + "="
                            + statusId
                            + (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where
                                    + ')' : ""), a_WhereArgs);
            break;
        }
        
        default:
            throw new IllegalArgumentException("Unknown URL " + a_Url);
        }

        // Sent once for the URI passed in, even when count is 0.
        getContext().getContentResolver().notifyChange(a_Url, null);

        return count;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings( {
            "synthetic-access"
    } )
    @Override
    public int update(Uri a_Url, ContentValues a_Values, String a_Where,
            String[] a_WhereArgs) {
        // Count stays 0 only if no branch assigns it; each table branch sets it from
        // SQLiteDatabase.update.
        int count = 0;
        SQLiteDatabase db = this._openHelper.getWritableDatabase();

        switch (URL_MATCHER.match(a_Url)) {
        default:
            throw new IllegalArgumentException("Unknown URL " + a_Url);

        // Each table branch notifies a_Url after the update, whatever the number of affected rows.
        case EVENT:
            count = db
                    .update("event", a_Values, a_Where,
                            a_WhereArgs);
            getContext().getContentResolver().notifyChange(a_Url, null);
            break;

        case EVENT_ID: {
            String eventId = a_Url.getPathSegments().get(1);
            count = db.update(
                    "event",
                    a_Values,
                    "_id"
                            + "="
                            + eventId
                            + (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where
                                    + ')' : ""), a_WhereArgs);
            getContext().getContentResolver().notifyChange(a_Url, null);
            break;
        }
       
        
        
        case STATUS:
            count = db
                    .update("status", a_Values, a_Where,
                            a_WhereArgs);            
            getContext().getContentResolver().notifyChange(a_Url, null);
            break;

        case SN_MAPPING:
            count = db
                    .update("snmapping", a_Values, a_Where,
                            a_WhereArgs);            
            getContext().getContentResolver().notifyChange(a_Url, null);
            break;
            
        // Same id-plus-filter rule as in delete: the path id is ANDed with the caller's where,
        // which is wrapped in parentheses.
        case SN_MAPPING_ID: {
            String snMappingId = a_Url.getPathSegments().get(1);
            count = db.update(
                    "snmapping",
                    a_Values,
                    "_id"
                            + "="
                            + snMappingId
                            + (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where
                                    + ')' : ""), a_WhereArgs);
            getContext().getContentResolver().notifyChange(a_Url, null);
            break;
        }
        
        case STATUS_ID: {
            String statusId = a_Url.getPathSegments().get(1);
            count = db.update(
                    "status",
                    a_Values,
                    "_id"
                            + "="
                            + statusId
                            + (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where
                                    + ')' : ""), a_WhereArgs);
            getContext().getContentResolver().notifyChange(a_Url, null);
            break;
        }
        
        
        case STATUS_ACCOUNT:
            count = db
                    .update("statusaccount", a_Values, a_Where,
                            a_WhereArgs);
            getContext().getContentResolver().notifyChange(a_Url, null);
            break;
        
        case STATUS_ACCOUNT_ID: {
            String statusId = a_Url.getPathSegments().get(1);
            count = db.update(
                    "statusaccount",
                    a_Values,
                    "_id"
                            + "="
                            + statusId
                            + (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where
                                    + ')' : ""), a_WhereArgs);
            getContext().getContentResolver().notifyChange(a_Url, null);
            break;
        }
        
        
        // Birthday updates change only the in-memory list and send no change notification.
        case BIRTHDAY:
            count = birthdayUpdate(a_Url, a_Values, a_Where, a_WhereArgs);
            break;
        }
        return count;
    }

    /**
     * Stores the "Name" value into the PhoneNumber field of the entry whose ContactId equals the
     * single where argument; a_Where itself is ignored. For example, values with Name "x" and args
     * {"15"} set PhoneNumber "x" on the entry for contact 15 and return 1. A non-numeric argument
     * makes Long.parseLong throw NumberFormatException.
     */
    public int birthdayUpdate(Uri a_Url, ContentValues a_Values, String a_Where,
            String[] a_WhereArgs) {
        // name to store for the contact
        String name = (String) a_Values.get("Name");
        // find person
        if (name != null && a_WhereArgs != null && a_WhereArgs.length == 1
                && a_WhereArgs[0] != null) {

            long contactId = Long.parseLong(a_WhereArgs[0]);

            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG
                        + "BithdayProvider update, contactId = " + contactId
                        + ", name = " + name);
            }
            // Builds the list lazily, as the birthday query does, so an update before any query
            // still finds entries.
            if (mBirthdayList == null) birthdayQuery(getContext());
            synchronized (mLock) {
                // Returning from inside the synchronized block releases mLock; only the first
                // matching entry is changed.
                for (TEvent t : mBirthdayList) {
                    if (t.ContactId == contactId) {
                        t.PhoneNumber = name;
                        return 1;
                    }
                }
            }
        }
        // Reached when Name is missing, the where arguments are not exactly one non-null value, or
        // no entry has that contact id.
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK",
                    TAG + "BithdayProvider update failed, uri = " + a_Url);
        }
        return 0;
    }

    /**
     * This class helps open, create, and upgrade the database file.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * The null factory makes SQLiteDatabase use its default cursor class.
         */
        DatabaseHelper(Context a_Context) {
            super(a_Context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onCreate(SQLiteDatabase a_Db) {
            // AUTOINCREMENT keeps SQLite from reusing the ids of deleted event rows, so a row URI
            // never points to a later, unrelated event.
            a_Db.execSQL("CREATE TABLE event ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "_person INTEGER,"
                    + "_type INTEGER,"
                    + "_provider INTEGER,"
                    + "_date INTEGER,"
                    + "_modified INTEGER,"
                    + "__count INTEGER," 
                    + "_s1"
                    + " TEXT," 
                    + "_s2"
                    + " TEXT," 
                    + "_position"
                    + " INTEGER" 
                    + ");");
            // Indexes event by _person for lookups per contact.
            a_Db
                    .execSQL("CREATE INDEX eventIndex1 ON "
                            + "event" + " ("
                            + "_person" + ");");
            
            // Fresh installs get the status table with the _url column, the same layout the last
            // upgrade step rebuilds.
            a_Db.execSQL("CREATE TABLE "
                            + "status" + " ("
                            + "_id"            + " INTEGER PRIMARY KEY,"
                            + "_person"        + " INTEGER,"               // ContactId
                            + "_nickname"      + " TEXT,"
                            + "_key"           + " TEXT,"                  // Key
                            + "_url"           + " TEXT,"                  // Url
                            + "_text"          + " TEXT,"
                            + "_location"      + " TEXT,"
                            + "_photo"         + " BLOB,"
                            + "_provider"      + " INTEGER,"               // provider enum
                            + "_date"          + " INTEGER"
                            + ");");
            a_Db.execSQL("CREATE INDEX statusIndex1 ON "
                    + "status" + " ("
                    + "_person" + ");");
            
            // Indexed on _sn rather than _person, which supports lookups by that column.
            a_Db.execSQL("CREATE TABLE "
                    + "snmapping" + " ("
                    + "_id"            + " INTEGER PRIMARY KEY,"   // rowid
                    + "_person"        + " INTEGER,"               // ContactId
                    + "_sn"            + " TEXT,"                  // SN
                    + "_provider"      + " INTEGER"                // provider enum                             
                    + ");");
            a_Db.execSQL("CREATE INDEX snmappingIndex1 ON "
                    + "snmapping" + " ("
                    + "_sn" + ");");
            
            // statusaccount gets no extra index; lookups on it go by _id or by a full scan.
            a_Db.execSQL("CREATE TABLE "
                    + "statusaccount" + " ("
                    + "_id"            + " INTEGER PRIMARY KEY,"
                    + "_login"         + " TEXT,"                  // Login
                    + "_password"      + " TEXT,"                  // Pass
                    + "__key"          + " TEXT,"                  // Key
                    + "_name"          + " TEXT,"
                    + "_type"          + " INTEGER,"
                    + "_photo"         + " BLOB,"
                    + "_date"          + " INTEGER,"
                    + "_providers"     + " INTEGER,"
                    + "_text"          + " TEXT,"
                    + "_nickname"      + " TEXT,"
                    + "_location"      + " TEXT"
                    + ");");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onUpgrade(SQLiteDatabase a_Db, int a_OldVersion,
                int a_NewVersion) {
            // The steps are cumulative: each block runs for every older version that passes its
            // test. A file at version 5 runs all four blocks in order; one at 7 runs the last two;
            // one at 8 runs only the last.
            Log.w("PHONEBOOK", TAG + "Upgrading database from version "
                    + a_OldVersion + " to " + a_NewVersion
                    + ", which will destroy all old data");
            if (a_OldVersion < 6) {
                // Removes event rows whose _person is -1 before the other tables are dropped; the
                // remaining event rows are kept.
                a_Db.execSQL("DELETE FROM event WHERE _person='-1'");
                a_Db.execSQL("DROP TABLE IF EXISTS " + "status");
                a_Db.execSQL("DROP TABLE IF EXISTS profile");
                a_Db.execSQL("DROP TABLE IF EXISTS storage");
                a_Db.execSQL("DROP TABLE IF EXISTS thumbnail");
                a_Db.execSQL("DROP TABLE IF EXISTS moodHist");
                a_Db.execSQL("DROP TABLE IF EXISTS mood");
                a_Db.execSQL("DROP TABLE IF EXISTS photos");
                a_Db.execSQL("DROP TABLE IF EXISTS syncml");
            }
            // Creates status without _url, plus statusaccount; for files that also run the last
            // step, this status table is replaced again.
            if (a_OldVersion <= 6) {
                a_Db.execSQL("CREATE TABLE "
                        + "status" + " ("
                        + "_id"            + " INTEGER PRIMARY KEY,"
                        + "_person"        + " INTEGER,"               // ContactId
                        + "_nickname"      + " TEXT,"
                        + "_key"           + " TEXT,"                  // Key
                        + "_text"          + " TEXT,"
                        + "_location"      + " TEXT,"
                        + "_photo"         + " BLOB,"
                        + "_provider"      + " INTEGER,"               // provider enum
                        + "_date"          + " INTEGER"
                        + ");");
                a_Db.execSQL("CREATE INDEX statusIndex1 ON "
                        + "status" + " ("
                        + "_person" + ");");
                
                a_Db.execSQL("CREATE TABLE "
                        + "statusaccount" + " ("
                        + "_id"            + " INTEGER PRIMARY KEY,"
                        + "_login"         + " TEXT,"                  // Login
                        + "_password"      + " TEXT,"                  // Pass
                        + "__key"          + " TEXT,"                  // Key
                        + "_name"          + " TEXT,"
                        + "_type"          + " INTEGER,"
                        + "_photo"         + " BLOB,"
                        + "_date"          + " INTEGER,"
                        + "_providers"     + " INTEGER,"
                        + "_text"          + " TEXT,"
                        + "_nickname"      + " TEXT,"
                        + "_location"      + " TEXT"
                        + ");");
            }
            if (a_OldVersion <= 7) {
                // Adds the snmapping table and its _sn index for files that predate them.
                a_Db.execSQL("CREATE TABLE "
                        + "snmapping" + " ("
                        + "_id"            + " INTEGER PRIMARY KEY,"   // rowid
                        + "_person"        + " INTEGER,"               // ContactId
                        + "_sn"            + " TEXT,"                  // SN
                        + "_provider"      + " INTEGER"                // provider enum                             
                        + ");");
                a_Db.execSQL("CREATE INDEX snmappingIndex1 ON "
                        + "snmapping" + " ("
                        + "_sn" + ");");
            }
            if (a_OldVersion <= 8) {
                // Drops status and its index so the CREATE statements below can run; any existing
                // status rows are lost and the table comes back with the _url column.
                a_Db.execSQL("DROP TABLE IF EXISTS " + "status");
                a_Db.execSQL("DROP INDEX IF EXISTS statusIndex1");
                a_Db.execSQL("CREATE TABLE "
                    + "status" + " ("
                    + "_id"            + " INTEGER PRIMARY KEY,"
                    + "_person"        + " INTEGER,"               // ContactId
                    + "_nickname"      + " TEXT,"
                    + "_key"           + " TEXT,"                  // Key
                    + "_url"           + " TEXT,"                  // Url
                    + "_text"          + " TEXT,"
                    + "_location"      + " TEXT,"
                    + "_photo"         + " BLOB,"
                    + "_provider"      + " INTEGER,"               // provider enum
                    + "_date"          + " INTEGER"
                    + ");");
                a_Db.execSQL("CREATE INDEX statusIndex1 ON "
                    + "status" + " ("
                    + "_person" + ");");
            }
        }
    }

    /**
     * Set in onCreate and used by every table method to get a readable or writable database.
     */
    private SQLiteOpenHelper _openHelper;
}
