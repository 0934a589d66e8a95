/*
 * Defines the contract constants that clients and the provider share, with one nested class per
 * table. Each class gives that table's content URI and the column names used in ContentValues,
 * projections and selections. Each class implements BaseColumns, so its _ID is "_id", which the
 * provider uses as the integer primary key and as the numeric last path segment of single-row
 * URIs.
 */
package com.dalvato.sync.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column and URI definitions for SyncProvider
 */
public class Sync {
	/**
	 * Accounts table
	 */
	public static final class Account implements BaseColumns {

		/**
		 * Collection URI for the account table; adding "/" and a row id, such as ".../account/3",
		 * addresses one row.
		 */
		public static final Uri CONTENT_URI = Uri
				.parse("content://on.voxsync/account");

		/**
		 * The default sort order for this table
		 */
		public static final String DEFAULT_SORT_ORDER = "";

		/**
		 * The label of the account
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		public static final String LABEL = "label";

		/**
		 * The user name of the account
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		public static final String USERNAME = "username";

		public static final String PASSWORD = "password";

		public static final String SERVER = "server";

		/**
		 * Stored in a TEXT column, unlike most of the flag-like columns below.
		 */
		public static final String APPSTATUS = "appstatus";

		/**
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		public static final String DATABASE = "database";

		/**
		 * <P>
		 * Type: INTEGER
		 * </P>
		 */
		public static final String ICON = "icon";

		/**
		 * TYPE, IPARAM, ROAMING and the column behind DEFAULT are INTEGER columns in the
		 * provider's schema.
		 */
		public static final String TYPE = "type";

		public static final String IPARAM = "iparam";

		/**
		 * The constant is named DEFAULT, but the column it names is "selected". Callers must use
		 * the constant rather than a literal "default", which no table defines.
		 */
		public static final String DEFAULT = "selected";

		public static final String ROAMING = "roaming";

		public static final String WIFI = "wifi";
	}

	/**
	 * Per-database results of a sync. Each row carries a syncId, a database name (TEXT) and
	 * databaseId, and six client and server added, updated and deleted counters, each with a
	 * matching *_TOTAL column. All columns except the name are INTEGER.
	 */
	public static final class DatabaseHistory implements BaseColumns {

		public static final Uri CONTENT_URI = Uri
				.parse("content://on.voxsync/databasehistory");

		/**
		 * The default sort order for this table
		 */
		public static final String DEFAULT_SORT_ORDER = "";

		public static final String SYNC_ID = "syncId";

		public static final String DATABASE = "database";

		public static final String DATABASE_ID = "databaseId";

		public static final String SYNC_MODE = "syncMode";

		public static final String STATUS = "status";

		public static final String CLIENT_UPDATED = "clientUpdated";

		public static final String CLIENT_ADDED = "clientAdded";

		public static final String CLIENT_DELETED = "clientDeleted";

		public static final String SERVER_UPDATED = "serverUpdated";

		public static final String SERVER_ADDED = "serverAdded";

		public static final String SERVER_DELETED = "serverDeleted";

		public static final String CLIENT_UPDATED_TOTAL = "clientUpdatedTotal";

		public static final String CLIENT_ADDED_TOTAL = "clientAddedTotal";

		public static final String CLIENT_DELETED_TOTAL = "clientDeletedTotal";

		public static final String SERVER_UPDATED_TOTAL = "serverUpdatedTotal";

		public static final String SERVER_ADDED_TOTAL = "serverAddedTotal";

		public static final String SERVER_DELETED_TOTAL = "serverDeletedTotal";
	}

	/**
	 * One row per sync run, with status, date, duration, size, type and auto, all stored as
	 * INTEGER.
	 */
	public static final class History implements BaseColumns {

		public static final Uri CONTENT_URI = Uri
				.parse("content://on.voxsync/history");

		/**
		 * The default sort order for this table
		 */
		public static final String DEFAULT_SORT_ORDER = "";

		public static final String STATUS = "status";

		public static final String DATE = "date";

		public static final String DURATION = "duration";

		public static final String SIZE = "size";

		public static final String TYPE = "type";

		public static final String AUTO = "auto";

	}

	/**
	 * Backed by the table and URI path "syncinf", not by a name derived from the class.
	 */
	public static final class LastSyncInf implements BaseColumns {

		public static final Uri CONTENT_URI = Uri
				.parse("content://on.voxsync/syncinf");

		/**
		 * The default sort order for this table
		 */
		public static final String DEFAULT_SORT_ORDER = "";

		public static final String LAST_START_SYNC = "lastStartSync";

		public static final String LAST_END_SYNC = "lastEndSync";

	}

	/**
	 * Backed by the table "syncids", which pairs a contact id with a hash code.
	 */
	public static final class Ids implements BaseColumns {

		public static final Uri CONTENT_URI = Uri
				.parse("content://on.voxsync/syncids");

		/**
		 * The default sort order for this table
		 */
		public static final String DEFAULT_SORT_ORDER = "";

		/**
		 * Stored as TEXT, so selections on it compare strings rather than numbers.
		 */
		public static final String CONTACTID = "contactId";

		public static final String HASHCODE = "hashcode";

	}
}
