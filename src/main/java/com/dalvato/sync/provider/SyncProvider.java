/*
 * Serves a local SQLite database through the ContentProvider API. A static UriMatcher turns each
 * URI into one of ten codes, a collection form and a single-row form for each of five tables.
 * query, update and delete switch on that code to pick the table, and for single-row forms they
 * add an "_id=" condition taken from the second path segment. insert accepts only collection
 * forms. onCreate must run before the other methods, since all of them use _openHelper. Writes
 * call notifyChange, and cursors returned by query register their URI to receive it.
 */
package com.dalvato.sync.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

/**
 * Provides access to the sync database: accounts, sync history, per-database
 * history, last sync information and synchronized ids.
 */
public class SyncProvider extends ContentProvider {

	private static final String TAG = "VoxSyncProvider";

	private static final String DATABASE_NAME = "voxsync.db";

	/**
	 * Raising this makes SQLiteOpenHelper run onUpgrade on existing databases, which drops every
	 * table and its rows.
	 */
	private static final int DATABASE_VERSION = 2;

	/**
	 * Match codes run in pairs: each odd value is a table's collection URI and the next even value
	 * is the single-row form of the same table.
	 */
	private static final int ACCOUNT = 1;

	private static final int ACCOUNT_ID = 2;

	private static final int HISTORY = 3;

	private static final int HISTORY_ID = 4;

	private static final int HISTORY_DATABASE = 5;

	private static final int HISTORY_DATABASE_ID = 6;

	private static final int SYNC_INF = 7;

	private static final int SYNC_INF_ID = 8;

	private static final int SYNC_IDS = 9;

	private static final int SYNC_IDS_ID = 10;

	/**
	 * "#" matches only a numeric segment, so "account/12" maps to ACCOUNT_ID while "account/abc"
	 * yields NO_MATCH and reaches the throwing default branches.
	 */
	private static final UriMatcher URL_MATCHER;

	static {
		URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URL_MATCHER.addURI("on.voxsync", "account", ACCOUNT);
		URL_MATCHER.addURI("on.voxsync", "account/#", ACCOUNT_ID);
		URL_MATCHER.addURI("on.voxsync", "history", HISTORY);
		URL_MATCHER.addURI("on.voxsync", "history/#", HISTORY_ID);
		URL_MATCHER.addURI("on.voxsync", "databasehistory", HISTORY_DATABASE);
		URL_MATCHER.addURI("on.voxsync", "databasehistory/#",
				HISTORY_DATABASE_ID);
		URL_MATCHER.addURI("on.voxsync", "syncinf", SYNC_INF);
		URL_MATCHER.addURI("on.voxsync", "syncinf/#", SYNC_INF_ID);
		URL_MATCHER.addURI("on.voxsync", "syncids", SYNC_IDS);
		URL_MATCHER.addURI("on.voxsync", "syncids/#", SYNC_IDS_ID);
	}

	/**
	 * Created in onCreate; the helper opens or creates the file only on the first
	 * getReadableDatabase or getWritableDatabase call.
	 */
	private SQLiteOpenHelper _openHelper;

	/**
	 * This class helps open, create, and upgrade the database file.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Every table uses "_id INTEGER PRIMARY KEY", so SQLite fills it with the rowid when
			// an insert leaves it out or null, and insert returns that value.
			db
					.execSQL("CREATE TABLE account ("
							+ "_id INTEGER PRIMARY KEY," + "label TEXT,"
							+ "username TEXT," + "password TEXT,"
							+ "server TEXT," + "appstatus TEXT,"
							+ "database TEXT," + "icon INTEGER,"
							+ "type INTEGER," + "iparam INTEGER,"
							+ "selected INTEGER," + "roaming INTEGER,"
							+ "wifi);");

			db
					.execSQL("CREATE TABLE history (" + "_id INTEGER PRIMARY KEY,"
							+ "status INTEGER," + "date INTEGER,"
							+ "duration INTEGER," + "size INTEGER,"
							+ "type INTEGER," + "auto INTEGER);");

			db.execSQL("CREATE TABLE databasehistory ("
					+ "_id INTEGER PRIMARY KEY," + "syncId INTEGER,"
					+ "database TEXT," + "databaseId INTEGER,"
					+ "syncMode INTEGER," + "status INTEGER,"
					+ "clientAdded INTEGER," + "clientUpdated INTEGER,"
					+ "clientDeleted INTEGER," + "serverAdded INTEGER,"
					+ "serverUpdated INTEGER," + "serverDeleted INTEGER,"
					+ "clientAddedTotal INTEGER,"
					+ "clientUpdatedTotal INTEGER,"
					+ "clientDeletedTotal INTEGER,"
					+ "serverAddedTotal INTEGER,"
					+ "serverUpdatedTotal INTEGER,"
					+ "serverDeletedTotal INTEGER);");

			db.execSQL("CREATE TABLE syncinf (" + "_id INTEGER PRIMARY KEY,"
					+ "lastStartSync INTEGER," + "lastEndSync INTEGER);");

			db.execSQL("CREATE TABLE syncids (" + "_id INTEGER PRIMARY KEY,"
					+ "contactId TEXT," + "hashcode INTEGER);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Version numbers are only logged; any upgrade drops all five tables and rebuilds them
			// through onCreate.
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS account");
			db.execSQL("DROP TABLE IF EXISTS history");
			db.execSQL("DROP TABLE IF EXISTS databasehistory");
			db.execSQL("DROP TABLE IF EXISTS syncinf");
			db.execSQL("DROP TABLE IF EXISTS syncids");
			onCreate(db);
		}
	}

	/**
	 * Only builds the helper; no database file is opened here.
	 */
	@Override
	public boolean onCreate() {
		_openHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri url, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		// Each case overwrites this value. Every default is an empty string, so without a caller
		// sortOrder the query has no ORDER BY clause.
		String orderBy = Sync.Account.DEFAULT_SORT_ORDER;

		switch (URL_MATCHER.match(url)) {
		// table account
		case ACCOUNT:
			qb.setTables("account");
			orderBy = Sync.Account.DEFAULT_SORT_ORDER;
			break;

		case ACCOUNT_ID:
			qb.setTables("account");
			qb.appendWhere(Sync.Account._ID + "=" + url.getPathSegments().get(1));
			orderBy = Sync.Account.DEFAULT_SORT_ORDER;
			break;

		case HISTORY:
			qb.setTables("history");
			orderBy = Sync.History.DEFAULT_SORT_ORDER;
			break;

		case HISTORY_ID:
			qb.setTables("history");
			qb.appendWhere(Sync.History._ID + "=" + url.getPathSegments().get(1));
			orderBy = Sync.History.DEFAULT_SORT_ORDER;
			break;

		case HISTORY_DATABASE:
			qb.setTables("databasehistory");
			orderBy = Sync.DatabaseHistory.DEFAULT_SORT_ORDER;
			break;

		case HISTORY_DATABASE_ID:
			qb.setTables("databasehistory");
			qb
					.appendWhere(Sync.DatabaseHistory._ID + "="
							+ url.getPathSegments().get(1));
			orderBy = Sync.DatabaseHistory.DEFAULT_SORT_ORDER;
			break;

		case SYNC_INF:
			qb.setTables("syncinf");
			orderBy = Sync.LastSyncInf.DEFAULT_SORT_ORDER;
			break;

		case SYNC_INF_ID:
			qb.setTables("syncinf");
			qb.appendWhere(Sync.LastSyncInf._ID + "="
					+ url.getPathSegments().get(1));
			orderBy = Sync.LastSyncInf.DEFAULT_SORT_ORDER;
			break;

		case SYNC_IDS:
			qb.setTables("syncids");
			orderBy = Sync.Ids.DEFAULT_SORT_ORDER;
			break;

		case SYNC_IDS_ID:
			qb.setTables("syncids");
			qb
					.appendWhere(Sync.Ids._ID + "="
							+ url.getPathSegments().get(1));
			orderBy = Sync.Ids.DEFAULT_SORT_ORDER;
			break;

		default:
			throw new IllegalArgumentException("Unknown URL " + url);
		}

		// If no sort order is specified use the default
		if (!TextUtils.isEmpty(sortOrder)) {
			orderBy = sortOrder;
		}

		// May create or upgrade the database on first use.
		SQLiteDatabase db = _openHelper.getReadableDatabase();

		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, orderBy);

		// Lets a later notifyChange on this URI, or on a row URI beneath it, reach observers of
		// this cursor.
		c.setNotificationUri(getContext().getContentResolver(), url);
		return c;
	}

	@Override
	public String getType(Uri url) {
		String type;
		// Collection codes map to "dir" MIME types and single-row codes to "item" types; an
		// unmatched URI throws.
		switch (URL_MATCHER.match(url)) {
		case ACCOUNT:
			type = "vnd.dalvato.cursor.dir/vnd.on.voxsync.account";
			break;
		case ACCOUNT_ID:
			type = "vnd.dalvato.cursor.item/vnd.on.voxsync.account";
			break;

		case HISTORY:
			type = "vnd.dalvato.cursor.dir/vnd.on.voxsync.history";
			break;
		case HISTORY_ID:
			type = "vnd.dalvato.cursor.item/vnd.on.voxsync.history";
			break;

		case HISTORY_DATABASE:
			type = "vnd.dalvato.cursor.dir/vnd.on.voxsync.databasehistory";
			break;
		case HISTORY_DATABASE_ID:
			type = "vnd.dalvato.cursor.item/vnd.on.voxsync.databasehistory";
			break;

		case SYNC_INF:
			type = "vnd.dalvato.cursor.dir/vnd.on.voxsync.syncinf";
			break;
		case SYNC_INF_ID:
			type = "vnd.dalvato.cursor.item/vnd.on.voxsync.syncinf";
			break;

		case SYNC_IDS:
			type = "vnd.dalvato.cursor.dir/vnd.on.voxsync.syncids";
			break;
		case SYNC_IDS_ID:
			type = "vnd.dalvato.cursor.item/vnd.on.voxsync.syncids";
			break;

		default:
			throw new IllegalArgumentException("Unknown URL " + url);
		}
		return type;
	}

	@Override
	public Uri insert(Uri url, ContentValues initialValues) {
		ContentValues values;
		// A null argument becomes an empty set. With "_id" as the null-column hack, an empty
		// insert still writes a row whose id SQLite generates.
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}
		long rowId = 0;
		Uri insUrl = null;
		// Only collection URIs are accepted; a single-row URI such as "account/3" falls to the
		// else branch and throws.
		if (URL_MATCHER.match(url) == ACCOUNT) {
			SQLiteDatabase db = _openHelper.getWritableDatabase();
			rowId = db.insert("account", "_id", values);
			insUrl = Sync.Account.CONTENT_URI;
		} else if (URL_MATCHER.match(url) == HISTORY) {
			SQLiteDatabase db = _openHelper.getWritableDatabase();
			rowId = db.insert("history", "_id", values);
			insUrl = Sync.History.CONTENT_URI;
		} else if (URL_MATCHER.match(url) == HISTORY_DATABASE) {
			SQLiteDatabase db = _openHelper.getWritableDatabase();
			rowId = db.insert("databasehistory", "_id", values);
			insUrl = Sync.DatabaseHistory.CONTENT_URI;
		} else if (URL_MATCHER.match(url) == SYNC_INF) {
			SQLiteDatabase db = _openHelper.getWritableDatabase();
			rowId = db.insert("syncinf", "_id", values);
			insUrl = Sync.LastSyncInf.CONTENT_URI;
		} else if (URL_MATCHER.match(url) == SYNC_IDS) {
			SQLiteDatabase db = _openHelper.getWritableDatabase();
			rowId = db.insert("syncids", "_id", values);
			insUrl = Sync.Ids.CONTENT_URI;
		} else {
			throw new IllegalArgumentException("Unknown URL " + url);
		}

		// insert returns -1 on failure and rowids start at 1, so a positive id means success. For
		// example, id 7 in account yields ".../account/7", which is both notified and returned.
		if (rowId > 0) {
			Uri rowUri = Uri.withAppendedPath(insUrl, Long.toString(rowId));
			getContext().getContentResolver().notifyChange(rowUri, null);
			return rowUri;
		}

		// Failure is reported by throwing, never by returning null.
		throw new SQLException("Failed to insert row into " + url);
	}

	@Override
	public int delete(Uri url, String where, String[] whereArgs) {
		// The database opens before the URI is checked, so an unknown URI still opens it before
		// throwing.
		SQLiteDatabase db = _openHelper.getWritableDatabase();
		int count;
		switch (URL_MATCHER.match(url)) {
		case ACCOUNT:
			// The caller's where clause is passed through unchanged; a null where deletes every
			// row of the table.
			count = db.delete("account", where, whereArgs);
			break;
		case ACCOUNT_ID:
			String accountId = url.getPathSegments().get(1);
			// For "account/4" with where "label=?", the clause becomes "_id=4 AND (label=?)".
			// whereArgs bind only the caller's placeholders, and a null or empty where leaves just
			// "_id=4".
			count = db.delete("account", Sync.Account._ID + "=" + accountId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					whereArgs);
			break;

		case HISTORY:
			count = db.delete("history", where, whereArgs);
			break;
		case HISTORY_ID:
			String historyId = url.getPathSegments().get(1);
			count = db
					.delete("history", Sync.History._ID + "=" + historyId
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : ""), whereArgs);
			break;

		case HISTORY_DATABASE:
			count = db.delete("databasehistory", where, whereArgs);
			break;
		case HISTORY_DATABASE_ID:
			String databaseId = url.getPathSegments().get(1);
			count = db.delete("databasehistory",
					Sync.DatabaseHistory._ID + "=" + databaseId
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : ""), whereArgs);
			break;

		case SYNC_IDS:
			count = db.delete("syncids", where, whereArgs);
			break;
		case SYNC_IDS_ID:
			String syncIdsId = url.getPathSegments().get(1);
			count = db.delete("syncids", Sync.Ids._ID + "=" + syncIdsId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					whereArgs);
			break;

		case SYNC_INF:
			count = db.delete("syncinf", where, whereArgs);
			break;
		case SYNC_INF_ID:
			String infSyncId = url.getPathSegments().get(1);
			count = db
					.delete("syncinf", Sync.LastSyncInf._ID + "=" + infSyncId
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : ""), whereArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URL " + url);
		}

		// Notifies the URI the caller passed, even when no row was removed.
		getContext().getContentResolver().notifyChange(url, null);
		return count;
	}

	@Override
	public int update(Uri url, ContentValues values, String where,
			String[] whereArgs) {
		// Same dispatch and "_id" combination as delete, applied to SQLiteDatabase.update with the
		// caller's values.
		SQLiteDatabase db = _openHelper.getWritableDatabase();
		int count;
		switch (URL_MATCHER.match(url)) {
		case ACCOUNT:
			// SQLiteDatabase.update rejects null or empty values with an IllegalArgumentException,
			// so callers must supply at least one column.
			count = db.update("account", values, where, whereArgs);
			break;

		case ACCOUNT_ID:
			String accountId = url.getPathSegments().get(1);
			count = db.update("account", values, Sync.Account._ID + "="
					+ accountId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					whereArgs);
			break;

		case HISTORY:
			count = db.update("history", values, where, whereArgs);
			break;
		case HISTORY_ID:
			String historyId = url.getPathSegments().get(1);
			count = db
					.update("history", values, Sync.History._ID + "="
							+ historyId
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : ""), whereArgs);
			break;

		case HISTORY_DATABASE:
			count = db.update("databasehistory", values, where, whereArgs);
			break;
		case HISTORY_DATABASE_ID:
			String databaseId = url.getPathSegments().get(1);
			count = db.update("databasehistory", values,
					Sync.DatabaseHistory._ID + "=" + databaseId
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : ""), whereArgs);
			break;

		case SYNC_IDS:
			count = db.update("syncids", values, where, whereArgs);
			break;
		case SYNC_IDS_ID:
			String syncIdsId = url.getPathSegments().get(1);
			count = db.update("syncids", values, Sync.Ids._ID + "=" + syncIdsId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					whereArgs);
			break;

		case SYNC_INF:
			count = db.update("syncinf", values, where, whereArgs);
			break;
		case SYNC_INF_ID:
			String infSyncId = url.getPathSegments().get(1);
			count = db
					.update("syncinf", values, Sync.LastSyncInf._ID + "="
							+ infSyncId
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : ""), whereArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URL " + url);
		}

		// Notification uses the caller's URI whatever the count, as in delete.
		getContext().getContentResolver().notifyChange(url, null);
		return count;
	}
}
