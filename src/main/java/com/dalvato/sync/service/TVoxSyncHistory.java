/*
 * Reads and updates synchronisation history through the content provider. getDefault builds an
 * object from the first row the history query returns, and getDefaultWithDatabases calls it, then
 * loads into Databases the per-database rows whose syncId equals that row's Id.
 * updateDefaultStatus writes a status into that same first row, or inserts a new row holding only
 * the status when the table is empty.
 */
package com.dalvato.sync.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dalvato.sync.TDbUtils;
import com.dalvato.sync.provider.Sync;

public class TVoxSyncHistory {
	/**
	 * Row key of the history record; getDefaultWithDatabases uses it as the syncId filter for the
	 * per-database rows.
	 */
	private long Id;
	
	public long Date;
	public long Duration;
	public int Type;
	public boolean SyncAuto;
	public int Error;
	public int Size;
	
	public TVoxSyncDatabaseHistory[] Databases;
	
	public TVoxSyncHistory() {
		
	}

    /**
     * The query has no selection or sort order, so the record returned is whichever row the
     * provider lists first; null when the cursor is null or empty.
     */
    static public TVoxSyncHistory getDefault(Context a_Context) {
        Cursor cursor = a_Context.getContentResolver().query(Sync.History.CONTENT_URI, null, null, null, null);
		TVoxSyncHistory syncHistory;	
		if (cursor != null && cursor.moveToFirst()) {

			syncHistory = new TVoxSyncHistory();
			syncHistory.Id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			syncHistory.Date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
			syncHistory.Duration = cursor.getLong(cursor.getColumnIndexOrThrow("duration"));
			syncHistory.Type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
			
			int iAuto = cursor.getInt(cursor.getColumnIndexOrThrow("auto"));
			// Any non-zero stored value counts as automatic, so 2 gives true just as 1 does.
			if (iAuto != 0) syncHistory.SyncAuto = true; else syncHistory.SyncAuto = false;
			
			syncHistory.Error = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
			syncHistory.Size = cursor.getInt(cursor.getColumnIndexOrThrow("size"));
			
			cursor.close();
		} else {
			if (cursor != null) cursor.close();
			
			syncHistory = null;
		}
		
		return syncHistory;
	}

	/**
	 * Changes the status of the same first row that getDefault reads, by passing the cursor
	 * positioned on that row to TDbUtils.setInt.
	 */
	static public void updateDefaultStatus(Context a_Context, int a_NewStatus) {
		Cursor cur = a_Context.getContentResolver().query(Sync.History.CONTENT_URI, null, null, null, null);
		if (cur != null && cur.moveToFirst()) {
			TDbUtils.setInt(a_Context.getContentResolver(), Sync.History.CONTENT_URI, cur, "status", a_NewStatus);
			cur.close();
		} else {
			if (cur != null) cur.close();
			
			// With no history row yet, a row is inserted instead, so the status is kept even
			// before any other history exists.
			create(a_Context, a_NewStatus);
		}		
	}
	
	/**
	 * Inserts a row whose only set column is status; the other columns get whatever defaults the
	 * provider applies.
	 */
	static private void create(Context a_Context, int a_NewStatus ) {        
    	// On prépare les données à inscrire dans la base de données
		ContentValues values = new ContentValues();
		values.put("status", a_NewStatus);

		// Insertion dans la base de données
		a_Context.getContentResolver().insert(Sync.History.CONTENT_URI, values);
	}

	/**
	 * Returns null when there is no history row; Databases stays null when no per-database row
	 * matches.
	 */
	static public TVoxSyncHistory getDefaultWithDatabases(Context a_Context) {
		TVoxSyncHistory syncHistory;
		
		syncHistory = getDefault(a_Context);
		if (syncHistory == null){
			syncHistory = null;
		} else {
	        Cursor cursor = a_Context.getContentResolver().query(Sync.DatabaseHistory.CONTENT_URI, null, "syncId=?", new String[]{Long.toString(syncHistory.Id)}, null);
			
			if (cursor != null && cursor.moveToFirst()) {
				// Parcours des données
				syncHistory.Databases = new TVoxSyncDatabaseHistory[cursor.getCount()];
				
				// The array is sized from getCount and i advances once per row, so every slot is
				// filled exactly once.
				int i = 0;
				do {
					syncHistory.Databases[i] = new TVoxSyncDatabaseHistory();
					
					syncHistory.Databases[i].DbId = cursor.getInt(cursor.getColumnIndexOrThrow("databaseId"));
					syncHistory.Databases[i].Database = cursor.getString(cursor.getColumnIndexOrThrow("database"));
					syncHistory.Databases[i].SyncMode = cursor.getInt(cursor.getColumnIndexOrThrow("syncMode"));
					syncHistory.Databases[i].Error = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
					
					syncHistory.Databases[i].ServerAdded = cursor.getInt(cursor.getColumnIndexOrThrow("serverAdded"));
					syncHistory.Databases[i].ServerDeleted = cursor.getInt(cursor.getColumnIndexOrThrow("serverDeleted"));
					syncHistory.Databases[i].ServerUpdated = cursor.getInt(cursor.getColumnIndexOrThrow("serverUpdated"));
					syncHistory.Databases[i].ServerAddedTotal = cursor.getInt(cursor.getColumnIndexOrThrow("serverAddedTotal"));
					syncHistory.Databases[i].ServerDeletedTotal = cursor.getInt(cursor.getColumnIndexOrThrow("serverDeletedTotal"));
					syncHistory.Databases[i].ServerUpdatedTotal = cursor.getInt(cursor.getColumnIndexOrThrow("serverUpdatedTotal"));
					
					syncHistory.Databases[i].ClientAdded = cursor.getInt(cursor.getColumnIndexOrThrow("clientAdded"));
					syncHistory.Databases[i].ClientDeleted = cursor.getInt(cursor.getColumnIndexOrThrow("clientDeleted"));
					syncHistory.Databases[i].ClientUpdated = cursor.getInt(cursor.getColumnIndexOrThrow("clientUpdated"));
					syncHistory.Databases[i].ClientAddedTotal = cursor.getInt(cursor.getColumnIndexOrThrow("clientAddedTotal"));
					syncHistory.Databases[i].ClientDeletedTotal = cursor.getInt(cursor.getColumnIndexOrThrow("clientDeletedTotal"));
					syncHistory.Databases[i].ClientUpdatedTotal = cursor.getInt(cursor.getColumnIndexOrThrow("clientUpdatedTotal"));
					
					// Advancing after the fields are read keeps row N in slot N, matching the
					// order the cursor returns.
					i++;
				} while (cursor.moveToNext());
				
				cursor.close();
				 
			} else {
				if (cursor != null) cursor.close();
			}
		}
		
		return syncHistory;
	}

}
