package com.dalvato.sync.engine;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dalvato.sync.BSyncDBLogger;
import com.dalvato.sync.encoder.pim.TSyncId;
import com.dalvato.sync.provider.Sync;

import java.util.HashMap;
import java.util.Iterator;

/**
 * This class represents a mapping: the last sync dates and the sync ids
 * with their hash codes, stored through the sync content provider.
 */
public class BMapping
{
	/**
	 * The SyncIds of the last synchronization.
	 * 
	 * The HashMap is indexed with BSyncId id
	 * 
	 */
	private HashMap<String, TSyncId>	_syncIdsMap;

	// Context
	private Context _context;
	/**
	 * Stays true until load() reads at least one sync id row, and removeAll() sets it back to
	 * true.
	 */
	private boolean	_empty;
	
	/** date of last start sync */
	protected long _lastStartSyncDate;
	/** Date of last end sync */
	protected long _lastEndSyncDate;


	

	/**
	 * Default constructor.
	 * 
	 */
	public BMapping(Context a_Context, int a_DbId)
	{
		_context = a_Context;
		// A new mapping counts as empty until load() finds sync id rows.
		_empty = true;
	}


	/**
	 * Load the mapping infos from the content provider.
	 * 
	 */
	public void load()
	{
		// Sync ids are read only when the last-sync row exists. Without that row the map stays
		// null and the mapping stays empty.
		Cursor cursor = _context.getContentResolver().query(Sync.LastSyncInf.CONTENT_URI, null, null, null, null);

		if (cursor != null && cursor.moveToFirst())
		{
			_lastStartSyncDate = cursor.getLong(cursor.getColumnIndexOrThrow("lastStartSync"));
			_lastEndSyncDate = cursor.getLong(cursor.getColumnIndexOrThrow("lastEndSync"));
			cursor.close();

			// Create and initialize the _syncIdsMap map
			cursor = _context.getContentResolver().query(Sync.Ids.CONTENT_URI, null, null, null, null);
			if (cursor != null && cursor.moveToFirst())
			{
				if (cursor.getCount() == 0)
				{
					cursor.close();
					return;
				}
				_empty = false;
				// Keyed by contactId. If two rows share a contactId, the later row replaces the
				// earlier one.
				_syncIdsMap = new HashMap<String, TSyncId>(cursor.getCount());
				do
				{
					String id = cursor.getString(cursor.getColumnIndexOrThrow("contactId"));
					int hashcode = cursor.getInt(cursor.getColumnIndexOrThrow("hashcode"));
					_syncIdsMap.put(id, new TSyncId(id, null, hashcode, false, true));
					BSyncDBLogger.debug("loadSyncInf() - Read Id = " + id + " Hash code = " + hashcode);
				}
				while (cursor.moveToNext());
				cursor.close();
			}
			else if (cursor != null)
			{
				cursor.close();
			}

		}
		else if (cursor != null)
		{
			cursor.close();
		}

	}

	/**
	 * Save the last sync dates, creating the row if none exists.
	 * 
	 */
	public void save()
	{
		// Only the two dates are written here. Sync id rows are written one at a time through add,
		// update and delete.
		Cursor cursor = _context.getContentResolver().query(Sync.LastSyncInf.CONTENT_URI, null, null, null, null);

		if (cursor != null && cursor.moveToFirst())
		{
			// Both updates must run before close(), because setLong reads the row's _id from the
			// open cursor. Only the first row is updated.
			setLong(_context, Sync.LastSyncInf.CONTENT_URI, cursor, "lastStartSync", _lastStartSyncDate);
			setLong(_context, Sync.LastSyncInf.CONTENT_URI, cursor, "lastEndSync", _lastEndSyncDate);
			cursor.close();
		}
		else
		{
			if (cursor != null)
			{
				cursor.close();
			}
			create();
		}
	}

	/**
	 * Insert a new row holding the last sync dates.
	 */
	private void create()
	{

			
			ContentValues values = new ContentValues();
			values.put("lastStartSync", _lastStartSyncDate);
			values.put("lastEndSync", _lastEndSyncDate);
			_context.getContentResolver().insert(Sync.LastSyncInf.CONTENT_URI, values);

	}

	/**
	 * Remove all mapping between real encoder id in the address book and the 
	 * syncId.
	 */
	public void removeAll()
	{
		// Both tables are cleared, but the in-memory map keeps whatever load() read earlier.
		_context.getContentResolver().delete(Sync.LastSyncInf.CONTENT_URI, null, null);
		_context.getContentResolver().delete(Sync.Ids.CONTENT_URI, null, null);
		_lastStartSyncDate = 0;
		_lastEndSyncDate = 0;
		_empty = true;

		BSyncDBLogger.debug("BMapping, removeAll()");
	}

	/**
	 * Get the specified BSyncId id and remove it from the hashMap.
	 * 
	 * @param a_SyncId
	 *        the specified BSyncId id.
	 * 
	 * @return the corresponding TSyncId or null if none.
	 */
	public TSyncId getAndRemove(String a_SyncId)
	{
		// The map is null when load() found no sync id rows, and again after getLastEntries().
		if (this._syncIdsMap == null)
			return null;
		// Each removed entry has been matched. The entries still left form what getLastEntries()
		// returns later.
		return this._syncIdsMap.remove(a_SyncId);
	}

	/**
	 * Get the previous BSyncId ids. The method is used to know if one item has
	 * only been deleted.
	 * 
	 * @return if any, an iterator on the previous BSyncId ids or null if none.
	 */
	public Iterator<TSyncId> getLastEntries()
	{
		// An empty map gives null, the same as no map, so callers never get an iterator with no
		// elements.
		if (this._syncIdsMap == null || this._syncIdsMap.size() == 0)
			return null;
		Iterator<TSyncId> lastIds = this._syncIdsMap.values().iterator();
		// The map is dropped but the iterator still walks its values. A second call returns null,
		// and so does getAndRemove() from then on.
		this._syncIdsMap = null;
		return lastIds;
	}

	/**
	 * Get the _lastStartSyncDate.
	 * 
	 * @return the _lastStartSyncDate.
	 */
	public long getLastStartSyncDate()
	{
		return _lastStartSyncDate;
	}

	/**
	 * Get the _lastEndSyncDate.
	 * 
	 * @return the _lastEndSyncDate.
	 */
	public long getLastEndSyncDate()
	{
		return this._lastEndSyncDate;
	}

	/**
	 * Set the _lastStartSyncDate.
	 */
	public void setLastStartSyncDate(long a_LastStartSyncDate)
	{
		this._lastStartSyncDate = a_LastStartSyncDate;
	}

	/**
	 * Set the _lastEndSyncDate.
	 */
	public void setLastEndSyncDate(long a_LastEndSyncDate)
	{
		this._lastEndSyncDate = a_LastEndSyncDate;
	}

	/**
	 * Return true if this mapping is empty, false else.
	 * 
	 * @return true if mapping are empty
	 */
	public boolean isEmpty()
	{
		return _empty;
	}

	/**
	 * Add the specified mapping.
	 * 
	 * @param a_SyncId
	 */
	public void add(TSyncId a_SyncId)
	{
		ContentValues values = new ContentValues();
		values.put("contactId", a_SyncId.getId());
		// The hash code is stored as a long, matching how setLong writes it in update().
		values.put("hashcode", a_SyncId.getHashcode());
		_context.getContentResolver().insert(Sync.Ids.CONTENT_URI, values);

		BSyncDBLogger.debug("addSyncInf() - Add Id = " + a_SyncId.getId() + " Hash code = " + a_SyncId.getHashcode());
	}

	/**
	 * Delete the specified mapping.
	 * 
	 * 
	 * @param a_SyncId
	 *        SyncId
	 * 
	 */
	public void delete(TSyncId a_SyncId)
	{
		// Removes every row with this contactId, not just one.
		_context.getContentResolver().delete(Sync.Ids.CONTENT_URI, "contactId" + "=?", new String[]
		{a_SyncId.getId()});
	}

	/**
	 * Update the specified mapping.
	 * 
	 * @param a_SyncId
	 * 
	 */
	public void update(TSyncId a_SyncId)
	{
		// Updates only the first matching row. When no row matches, nothing is inserted.
		Cursor cursor = _context.getContentResolver().query(Sync.Ids.CONTENT_URI, null, "contactId" + "=?", new String[]
		{a_SyncId.getId()}, null);
		if (cursor != null && cursor.moveToFirst())
		{
			setLong(_context, Sync.Ids.CONTENT_URI, cursor, "hashcode", a_SyncId.getHashcode());
			cursor.close();
		}
		else if (cursor != null)
		{
			cursor.close();
		}

	}

	public void update(String a_Id, int a_HashCode)
	{
		Cursor cursor = _context.getContentResolver().query(Sync.Ids.CONTENT_URI, null, "contactId" + "=?", new String[]
		{a_Id}, null);
		if (cursor != null && cursor.moveToFirst())
		{
			setLong(_context, Sync.Ids.CONTENT_URI, cursor, "hashcode", a_HashCode);
			cursor.close();
		}
		else if (cursor != null)
		{
			cursor.close();
		}
	}

	/**
	 * True when at least one row has this contactId.
	 */
	public boolean exist(String a_Id)
	{
		Cursor cursor = _context.getContentResolver().query(Sync.Ids.CONTENT_URI, null, "contactId" + "=?", new String[]
		{a_Id}, null);
		boolean res;

		if (cursor != null && cursor.moveToFirst())
		{
			cursor.close();
			res = true;
			BSyncDBLogger.debug("existSyncInf() - Id = " + a_Id + " exist");
		}
		else
		{
			if (cursor != null)
			{
				cursor.close();
			}
			res = false;
			BSyncDBLogger.debug("existSyncInf() - Id = " + a_Id + " not exist");
		}

		return res;
	}

	/**
	 * Does nothing in this mapping.
	 */
	public void setUnchanged(TSyncId a_SyncId)
	{
	}

	public void commit()
	{
	}

	public void removeWithValue(String a_Id)
	{
		_context.getContentResolver().delete(Sync.Ids.CONTENT_URI, "contactId" + "=?", new String[]
		{a_Id});
	}

	public void clean()
	{
	}

	private static void setLong(Context a_Context, Uri a_Uri, Cursor a_Cursor, String a_Column, long a_Value)
	{
		ContentValues value = new ContentValues(1);
		value.put(a_Column, a_Value);
		updateRow(a_Context, a_Uri, a_Cursor, value);
	}

	/**
	 * Updates the cursor's current row, or the given uri if there is no cursor.
	 */
	private static void updateRow(Context a_Context, Uri a_Uri, Cursor a_Cursor, ContentValues a_Values)
	{
		if (a_Cursor != null)
		{
			// Appending _id limits the update to the cursor's current row. With a null cursor the
			// whole uri is updated with no selection.
			a_Uri = ContentUris.withAppendedId(a_Uri, a_Cursor.getLong(a_Cursor.getColumnIndexOrThrow("_id")));
		}

		a_Context.getContentResolver().update(a_Uri, a_Values, null, null);
	}

	public void setObjectIdCustomPrefix(String a_ObjectIdPrefix) 
	{
	}
}
