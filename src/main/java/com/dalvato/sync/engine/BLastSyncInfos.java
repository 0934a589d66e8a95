/*
 * Keeps one record of the most recent synchronization and moves it to and from two
 * content-provider tables. Sync.History holds a single summary row with date, duration, type, auto
 * flag, status and size. Sync.DatabaseHistory holds one row per synchronized database, linked to
 * the summary by syncId. Two lists of TDataBaseParameters are held: the databases configured for
 * the current run, filled by addDatabase or setDatabases, and the per-database results of the last
 * run, filled by load or determineSyncResult. A run adds databases, lets their ItemsStatus fill,
 * calls determineSyncResult and the setters, then save, which writes only when a change was
 * flagged.
 */
package com.dalvato.sync.engine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dalvato.sync.TDbUtils;
import com.dalvato.sync.encoder.pim.SyncException;
import com.dalvato.sync.parser.PARSERENUM;
import com.dalvato.sync.provider.Sync;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Represents information of the last synchronization
 */
public class BLastSyncInfos
{
    /**
     * Taken from the constructor argument and used only to reach the content resolver for every
     * query, insert, update and delete.
     */
    private Context                 _context;
    
    
    /**
     * Synchronization parameters to save into the history
     */
    private long _id;
    /**
     * Summary values of the last sync; each setter raises _hasChanged only when the new value
     * differs, so save skips the database when nothing moved.
     */
    private long                    _lastSyncDate;
    private long                    _lastSyncDuration;
    private int                     _lastSyncType;
    /**
     * Stored as an integer column "auto", 1 for automatic and 0 otherwise.
     */
    private boolean                 _lastSyncAuto;
    private int                     _lastSyncError;
    private int                     _lastSyncSize;
    /**
     * Per-database results of the last run; starts empty rather than null so getLastNbDatabases
     * and getLastSyncResults work before load, and is replaced wholesale by load and
     * determineSyncResult.
     */
    private Vector<TDataBaseParameters>     _lastSyncDatabases        = new Vector<TDataBaseParameters>();
    
    /**
     * Databases of the current run; stays null until addDatabase or setDatabases, and the getters
     * below return null or 0 in that state.
     */
    private Vector<TDataBaseParameters>     _databases;
    
    /**
     * Indicates that values have changed
     */
    private boolean                 _hasChanged;
    
    /**
     * The parameter must be an Android Context; any other object fails the cast with
     * ClassCastException.
     */
    public BLastSyncInfos(Object a_Parameter)
    {
        _context = (Context) a_Parameter;
        // -1 marks that no History row is known yet; load, add and save overwrite it with the row
        // id that database rows use as syncId.
        _id = -1;
    }
    
    
    /**
     * Fills the summary fields and _lastSyncDatabases from the stored tables; when the History
     * query gives null or no rows, the cursor is closed and every field keeps its previous value.
     * It does not touch _hasChanged.
     */
    public void load()
    {
        // The first row returned is taken as the last sync. Database rows come from
        // Sync.DatabaseHistory and are told apart by syncId.
        Cursor cur = _context.getContentResolver().query(Sync.History.CONTENT_URI, null, null, null, null);
        if(cur == null || cur.moveToFirst() == false)
        {
            if(cur != null)
                cur.close();
            return;
        }
        _id = cur.getLong(cur.getColumnIndexOrThrow("_id"));
        _lastSyncDate = cur.getLong(cur.getColumnIndexOrThrow("date"));
        _lastSyncDuration = cur.getLong(cur.getColumnIndexOrThrow("duration"));
        _lastSyncType = cur.getInt(cur.getColumnIndexOrThrow("type"));
        // Any non-zero value counts as automatic, matching the 1 or 0 written by add and save.
        int iAuto = cur.getInt(cur.getColumnIndexOrThrow("auto"));
        if(iAuto != 0)
            _lastSyncAuto = true;
        else
            _lastSyncAuto = false;
        _lastSyncError = cur.getInt(cur.getColumnIndexOrThrow("status"));
        _lastSyncSize = cur.getInt(cur.getColumnIndexOrThrow("size"));
        cur.close();
        
        // Retrieve the databases
        cur = _context.getContentResolver().query(Sync.DatabaseHistory.CONTENT_URI, null, "syncId=?", new String[]{Long.toString(_id)}, null);
        if(cur != null && cur.moveToFirst())
        {
            // The old list is replaced only when at least one database row exists for this syncId;
            // with none, the previous list stays.
            _lastSyncDatabases = new Vector<TDataBaseParameters>(cur.getCount());
            do
            {
                TDataBaseParameters db = new TDataBaseParameters();
                db.DbId = cur.getInt(cur.getColumnIndexOrThrow("databaseId"));
                db.RemoteName = cur.getString(cur.getColumnIndexOrThrow("database"));
                db.nSyncTask = cur.getInt(cur.getColumnIndexOrThrow("syncMode"));
                db.LastError = cur.getInt(cur.getColumnIndexOrThrow("status"));
                // Rows are 0 server, 1 server total, 2 client, 3 client total and columns 0 added,
                // 1 deleted, 2 updated; addDatabases writes the same cells back to the same column
                // names.
                db.ResultsValues = new int[CLIENTENUM.Results.HOST_TYPE_COUNT][CLIENTENUM.Results.CMD_TYPE_COUNT];
                db.ResultsValues[0][0] = cur.getInt(cur.getColumnIndexOrThrow("serverAdded"));
                db.ResultsValues[0][1] = cur.getInt(cur.getColumnIndexOrThrow("serverDeleted"));
                db.ResultsValues[0][2] = cur.getInt(cur.getColumnIndexOrThrow("serverUpdated"));
                db.ResultsValues[1][0] = cur.getInt(cur.getColumnIndexOrThrow("serverAddedTotal"));
                db.ResultsValues[1][1] = cur.getInt(cur.getColumnIndexOrThrow("serverDeletedTotal"));
                db.ResultsValues[1][2] = cur.getInt(cur.getColumnIndexOrThrow("serverUpdatedTotal"));
                db.ResultsValues[2][0] = cur.getInt(cur.getColumnIndexOrThrow("clientAdded"));
                db.ResultsValues[2][1] = cur.getInt(cur.getColumnIndexOrThrow("clientDeleted"));
                db.ResultsValues[2][2] = cur.getInt(cur.getColumnIndexOrThrow("clientUpdated"));
                db.ResultsValues[3][0] = cur.getInt(cur.getColumnIndexOrThrow("clientAddedTotal"));
                db.ResultsValues[3][1] = cur.getInt(cur.getColumnIndexOrThrow("clientDeletedTotal"));
                db.ResultsValues[3][2] = cur.getInt(cur.getColumnIndexOrThrow("clientUpdatedTotal"));
                _lastSyncDatabases.addElement(db);
            }while(cur.moveToNext());
            cur.close();
        }
        else if(cur != null)
            cur.close();
    }
    
    /**
     * Inserts a new History row from the summary fields and takes its id from the last path
     * segment of the returned Uri, so addDatabases, called right after, links its rows to it.
     */
    private void add()
    {
        ContentValues values = new ContentValues();
        values.put("date", _lastSyncDate);
        values.put("duration", _lastSyncDuration);
        values.put("type", _lastSyncType);
        values.put("status", _lastSyncError);
        values.put("size", _lastSyncSize);
        if(_lastSyncAuto == true)
            values.put("auto", 1L);
        else
            values.put("auto", 0L);
        
        Uri uri = _context.getContentResolver().insert(Sync.History.CONTENT_URI, values);
        _id = Long.parseLong(uri.getLastPathSegment());
    }
    
    /**
     * Writes one DatabaseHistory row per entry of _lastSyncDatabases under the current _id. One
     * ContentValues is reused, but every key is put again on each pass, so no value carries over
     * from the previous database.
     */
    private void addDatabases()
    {
        if(_lastSyncDatabases == null)
            return;
        ContentValues values = new ContentValues();
        // Each entry's ResultsValues must hold at least 4 rows of 3 cells, or the indexing below
        // throws.
        for (TDataBaseParameters db : _lastSyncDatabases)
        {
            values.put("syncId", _id);
            values.put("databaseId", db.DbId);
            values.put("database", db.RemoteName);
            values.put("syncMode", db.nSyncTask);
            values.put("status", db.LastError);
            values.put("serverAdded", db.ResultsValues[0][0]);
            values.put("serverUpdated", db.ResultsValues[0][2]);
            values.put("serverDeleted", db.ResultsValues[0][1]);
            values.put("serverAddedTotal", db.ResultsValues[1][0]);
            values.put("serverUpdatedTotal", db.ResultsValues[1][2]);
            values.put("serverDeletedTotal", db.ResultsValues[1][1]);
            values.put("clientAdded", db.ResultsValues[2][0]);
            values.put("clientUpdated", db.ResultsValues[2][2]);
            values.put("clientDeleted", db.ResultsValues[2][1]);
            values.put("clientAddedTotal", db.ResultsValues[3][0]);
            values.put("clientUpdatedTotal", db.ResultsValues[3][2]);
            values.put("clientDeletedTotal", db.ResultsValues[3][1]);
            _context.getContentResolver().insert(Sync.DatabaseHistory.CONTENT_URI, values);
        }
    }
    
    /**
     * Persists only when a setter or determineSyncResult flagged a change, clearing the flag
     * first. If a History row exists, the first one is updated column by column and adopted as
     * _id; otherwise a new row is inserted. Either way the database rows are rewritten from
     * _lastSyncDatabases.
     */
    public void save()
    {
        if(_hasChanged == false)
            return;
        _hasChanged = false;
        Cursor cur = _context.getContentResolver().query(Sync.History.CONTENT_URI, null, null, null, null);
        if(cur != null &&  cur.moveToFirst())
        {
            // The first row is also the one load reads, so save and load stay on the same row even
            // if _id was never loaded.
            _id = cur.getLong(cur.getColumnIndexOrThrow("_id"));
            TDbUtils.setLong(_context.getContentResolver(), Sync.History.CONTENT_URI, cur, "date", _lastSyncDate);
            TDbUtils.setLong(_context.getContentResolver(), Sync.History.CONTENT_URI, cur, "duration", _lastSyncDuration);
            TDbUtils.setLong(_context.getContentResolver(), Sync.History.CONTENT_URI, cur, "type", _lastSyncType);
            if(_lastSyncAuto == true)
                TDbUtils.setLong(_context.getContentResolver(), Sync.History.CONTENT_URI, cur, "auto", 1L);
            else
                TDbUtils.setLong(_context.getContentResolver(), Sync.History.CONTENT_URI, cur, "auto", 0L);
            TDbUtils.setLong(_context.getContentResolver(), Sync.History.CONTENT_URI, cur, "status", _lastSyncError);
            TDbUtils.setLong(_context.getContentResolver(), Sync.History.CONTENT_URI, cur, "size", _lastSyncSize);
            cur.close();
            
            // Replace the stored databases of this sync
            _context.getContentResolver().delete(Sync.DatabaseHistory.CONTENT_URI, "syncId=?", new String[]{Long.toString(_id)});
            addDatabases();
        }
        else
        {
            if(cur != null)
                cur.close();
            add();
            addDatabases();
        }
    }
    
    public int getLastSyncSize()
    {
        return _lastSyncSize;
    }
    
    /**
     * Like every setter here, flags a change only when the value differs, so setting the same size
     * twice leaves save a no-op.
     */
    public void setLastSyncSize(int a_Size)
    {
        if(_lastSyncSize != a_Size)
        {
            _lastSyncSize = a_Size;
            _hasChanged = true;
        }
    }
    
    public long getLastSyncDuration()
    {
        return _lastSyncDuration;
    }
    
    public void setLastSyncDuration(long a_Duration)
    {
        if(_lastSyncDuration != a_Duration)
        {
            _lastSyncDuration = a_Duration;
            _hasChanged = true;
        }
    }
    
    /**
     * The error is also written directly by determineSyncResult when an item reports DEVICE_FULL.
     */
    public void setLastSyncError(int a_Error)
    {
        if(_lastSyncError != a_Error)
        {
            _lastSyncError = a_Error;
            _hasChanged = true;
        }
    }
    
    public int getLastSyncError()
    {
        return _lastSyncError;
    }
    
    public void setLastSyncType(int a_Type)
    {
        if(_lastSyncType != a_Type)
        {
            _lastSyncType = a_Type;
            _hasChanged = true;
        }
    }
    
    public int getLastSyncType()
    {
        return _lastSyncType;
    }
    
    public void setLastSyncAuto(boolean a_SyncAuto)
    {
        if(_lastSyncAuto != a_SyncAuto)
        {
            _lastSyncAuto = a_SyncAuto;
            _hasChanged = true;
        }
    }
    
    public boolean isLastSyncAuto()
    {
        return _lastSyncAuto;
    }
    public void setLastSyncDate(long a_Date)
    {
        if(_lastSyncDate != a_Date)
        {
            _lastSyncDate = a_Date;
            _hasChanged = true;
        }
    }
    
    public long getLastSyncDate()
    {
        return _lastSyncDate;
    }
    /**
     * Gets all the results of the sync operations of a database
     * @param a_DbId Id of the database
     * @return [Server:0/ServerTotal:1/Client:2/ClientTotal:3][Added:0/Deleted:1/Updated:2]
     * @exception SyncException Database not found or invalid results
     */
    public int[][] getLastSyncResults(int a_DbId) throws SyncException
    {
        // Looks in the last-run results, not the configured databases, so this answers for
        // whatever load or determineSyncResult produced.
        TDataBaseParameters dbParam = findDatabase(_lastSyncDatabases, a_DbId);
        if(dbParam == null)
            throw new SyncException(SyncException.DATABASE_NOT_FOUND);
        // Only the outer length and the first row are checked; a table of 4 rows whose first row
        // has 3 cells passes.
        if((dbParam.ResultsValues == null) || (dbParam.ResultsValues.length != 4) || (dbParam.ResultsValues[0].length != 3))
            throw new SyncException(SyncException.SYNC_RESULTS_ERROR);
        return dbParam.ResultsValues;
    }
    /**
     * Retrieve the synchronization type result of the last synchronization 
     * @param a_DbId Database to search in
     * @param a_HostType Result row<br>
     * <ul>
     * <li>0: server</li>
     * <li>1: server total</li>
     * <li>2: client</li>
     * <li>3: client total</li>
     * </ul>
     * @param a_CmdType Action type result<br>
     * <ul>
     * <li>0: added items</li>
     * <li>1: deleted items</li>
     * <li>2: updated items</li>
     * </ul> 
     * @return Result type number
     */
    public int getLastSyncResultsType(int a_DbId, int a_HostType, int a_CmdType) throws SyncException
    {
        int[][] Result = getLastSyncResults(a_DbId);
        // Indexes are not range-checked here; a_HostType 4 or a_CmdType 3 throws
        // ArrayIndexOutOfBoundsException rather than SyncException.
        return Result[a_HostType][a_CmdType];
    }
    
    /**
     * Counts entries of the last-run results, not of the configured databases, which
     * getNbDatabases counts.
     */
    public long getLastNbDatabases()
    {
        return _lastSyncDatabases.size();
    }
    
    /**
     * Throws for an index outside 0 to getLastNbDatabases() minus 1.
     */
    public TDataBaseParameters getLastDatabase(int a_Index)
    {
        return _lastSyncDatabases.elementAt(a_Index);
    }
    /**
     * Determines the result from the items status
     */
    public void determineSyncResult()
    {
        // Without configured databases there is nothing to derive, and the previous results and
        // change flag stay as they were.
        if(_databases == null)
            return;
        // Retrieve result from items status
        freeDataBases(_lastSyncDatabases);
        _lastSyncDatabases = new Vector<TDataBaseParameters>();
        for(int iii = 0; iii < _databases.size(); iii++)
        {
            TDataBaseParameters dbParam, dbParamLast;
            dbParam = _databases.elementAt(iii);
            // Each result is a fresh copy of id, name, sync task and error with a zeroed counter
            // table, so the configured entries are left unmodified.
            dbParamLast = new TDataBaseParameters();
            dbParamLast.DbId = dbParam.DbId;
            dbParamLast.RemoteName = dbParam.RemoteName;
            dbParamLast.nSyncTask = dbParam.nSyncTask;
            dbParamLast.LastError = dbParam.LastError;
            dbParamLast.ResultsValues = new int[CLIENTENUM.Results.HOST_TYPE_COUNT][CLIENTENUM.Results.CMD_TYPE_COUNT];
            // A database with no item statuses still gets an entry, with all counters at zero.
            if((dbParam.ItemsStatus != null) && (dbParam.ItemsStatus.size() > 0))
            {
                Enumeration<TSyncResult> itemStatus = dbParam.ItemsStatus.elements();
                while(itemStatus.hasMoreElements())
                {
                    TSyncResult item = itemStatus.nextElement();
                    // Null items and types outside 0 to RESULT_TYPE_COUNT minus 1 are skipped.
                    if(item == null || item.Type < 0 || item.Type >= CLIENTENUM.ResultType.RESULT_TYPE_COUNT)
                        continue;
                    int nType = -1, nCmdType = -1;
                    // Maps the item type to a host row and a command column; UPDATE_ON_CLIENT, for
                    // example, gives CLIENT_OK and UPDATED.
                    switch(item.Type)
                    {
                        case CLIENTENUM.ResultType.ADD_ON_SERVER:
                            nType = CLIENTENUM.Results.SERVER_OK;
                            nCmdType = CLIENTENUM.Results.ADDED;
                            break;
                        case CLIENTENUM.ResultType.ADD_ON_CLIENT:
                            nType = CLIENTENUM.Results.CLIENT_OK;
                            nCmdType = CLIENTENUM.Results.ADDED;
                            break;
                        case CLIENTENUM.ResultType.DELETE_ON_SERVER:
                            nType = CLIENTENUM.Results.SERVER_OK;
                            nCmdType = CLIENTENUM.Results.DELETED;
                            break;
                        case CLIENTENUM.ResultType.DELETE_ON_CLIENT:
                            nType = CLIENTENUM.Results.CLIENT_OK;
                            nCmdType = CLIENTENUM.Results.DELETED;
                            break;
                        case CLIENTENUM.ResultType.UPDATE_ON_SERVER:
                            nType = CLIENTENUM.Results.SERVER_OK;
                            nCmdType = CLIENTENUM.Results.UPDATED;
                            break;
                        case CLIENTENUM.ResultType.UPDATE_ON_CLIENT:
                            nType = CLIENTENUM.Results.CLIENT_OK;
                            nCmdType = CLIENTENUM.Results.UPDATED;
                            break;
                    }
                    // The returned status can override the column: ADDED counts as added and every
                    // conflict outcome counts as updated, whatever the item type said. With
                    // STATUS_OK the nType row is counted only when nCmdType is not 0. Other codes,
                    // DEVICE_FULL included, add nothing to the nType row.
                    switch (item.nError)
                    {
                        case PARSERENUM.RetCode.STATUS_OK:
                            if (nCmdType != 0)
                                dbParamLast.ResultsValues[nType][nCmdType]++;
                            break;
                        case PARSERENUM.RetCode.ADDED:
                            nCmdType = CLIENTENUM.Results.ADDED;
                            dbParamLast.ResultsValues[nType][nCmdType]++;
                            break;
                        case PARSERENUM.RetCode.CONFLICT_MERGE:
                        case PARSERENUM.RetCode.CONFLICT_CLIENT_WINS:
                        case PARSERENUM.RetCode.CONFLICT_DUP:
                        case PARSERENUM.RetCode.CONFLICT_SERVER_WINS:
                            nCmdType = CLIENTENUM.Results.UPDATED;
                            dbParamLast.ResultsValues[nType][nCmdType]++;
                            break;
                        case PARSERENUM.RetCode.DEVICE_FULL:
                            // Sets the sync-wide error directly rather than through
                            // setLastSyncError; the change flag is raised anyway at the end of the
                            // method.
                            _lastSyncError = CLIENTENUM.RetCode.DATABASE_CLIENT_FULL;
                            break;
                    }
                    // Every item that passed the type check also counts in the row after nType,
                    // which in the layout of getLastSyncResults is that host's total row, whatever
                    // its status. An UPDATE_ON_SERVER item ending in CONFLICT_MERGE adds one to
                    // [nType][UPDATED] and one to [nType + 1][UPDATED]; a DEVICE_FULL item adds
                    // only to the total row.
                    dbParamLast.ResultsValues[nType + 1][nCmdType]++;
                }
            }
            _lastSyncDatabases.addElement(dbParamLast);
        }
        // Raised unconditionally so save writes the new results even when no summary value
        // changed.
        _hasChanged = true;
    }
    
    /**
     * Empties the configured list in place; a vector given to setDatabases is the same object, so
     * the caller's vector is emptied too.
     */
    public void freeDataBases()
    {
        freeDataBases(_databases);
    }
    
    private void freeDataBases(Vector<TDataBaseParameters> databases)
    {
        if(databases != null)
            databases.removeAllElements();
    }
    
    /**
     * Reuses an existing entry with the same id and overwrites its fields, so adding an id twice
     * keeps one entry; the list is created on first use. The stored entry itself is returned, so
     * changes through it show in later lookups.
     */
    public TDataBaseParameters addDatabase(String a_ServerName, int a_DbId, int a_nSyncTask, Object a_ConnectorParam, TUids[] a_Uids)
    {
        TDataBaseParameters dbParam = findDatabase(a_DbId);
        if(dbParam == null)
        {
            dbParam = new TDataBaseParameters();
            if(_databases == null)
                _databases = new Vector<TDataBaseParameters>();
            _databases.addElement(dbParam);
        }
        dbParam.DbId = a_DbId;
        dbParam.RemoteName = a_ServerName;
        dbParam.nSyncTask = a_nSyncTask;
        dbParam.ConnectorParameters = a_ConnectorParam;
        dbParam.Uids = a_Uids;
        return dbParam;
    }

    /**
     * Searches the configured databases only; getLastSyncResults searches the last-run results
     * through the private overload.
     */
    public TDataBaseParameters findDatabase(int a_DbId)
    {
        return findDatabase(_databases, a_DbId);
    }

    /**
     * Linear search returning the first entry with the id, or null for a null list or no match.
     */
    private TDataBaseParameters findDatabase(Vector<TDataBaseParameters> databases, int a_DbId)
    {
        if(databases == null)
            return null;
        for(int iii = 0; iii < databases.size(); iii++)
        {
            TDataBaseParameters dbParam = databases.elementAt(iii);
            if(dbParam.DbId == a_DbId)
                return dbParam;
        }
        return null;
    }

    /**
     * Reads the sync task of a configured database, throwing DATABASE_NOT_FOUND when addDatabase
     * or setDatabases did not provide it.
     */
    public int getSyncMode(int a_DbId) throws SyncException
    {
        TDataBaseParameters dbParam = findDatabase(a_DbId);
        if(dbParam == null)
            throw new SyncException(SyncException.DATABASE_NOT_FOUND);
        return dbParam.nSyncTask;
    }

    /**
     * Returns null, not an empty enumeration, when no database was ever configured.
     */
    public Enumeration<TDataBaseParameters> getDatabases()
    {
        if(_databases == null)
            return null;
        return _databases.elements();
    }

    public int getNbDatabases()
    {
        if(_databases == null)
            return 0;
        return _databases.size();
    }

    /**
     * Unlike getNbDatabases, this needs the list to exist; with none configured it throws.
     */
    public TDataBaseParameters getDatabase(int a_Index)
    {
        return _databases.elementAt(a_Index);
    }
    /**
     * These predicates combine the stored sync type with the auto flag; type BACKUP with auto true
     * is a regular backup, with auto false a manual one.
     */
    public boolean isRegularBackup() { return getLastSyncType() == CLIENTENUM.SyncTypes.BACKUP && isLastSyncAuto(); }
    public boolean isManualBackup()  { return getLastSyncType() == CLIENTENUM.SyncTypes.BACKUP && !isLastSyncAuto(); }
    public boolean isManualRestore() { return getLastSyncType() == CLIENTENUM.SyncTypes.RESTORE && !isLastSyncAuto(); }
    public boolean isAutoRestore()   { return getLastSyncType() == CLIENTENUM.SyncTypes.RESTORE && isLastSyncAuto(); }
    public boolean isBackup()        { return getLastSyncType() == CLIENTENUM.SyncTypes.BACKUP; }
    public boolean isManual()        { return !isLastSyncAuto(); }

    /**
     * Stores the given vector itself, so later addDatabase and freeDataBases calls change the
     * caller's vector.
     */
    public void setDatabases(Vector<TDataBaseParameters> a_Databases)
    {
        _databases = a_Databases;
    }

    /**
     * Returns the live list, which the next determineSyncResult empties in place before building a
     * new one.
     */
    public Vector<TDataBaseParameters> getLastDatabases()
    {
        return _lastSyncDatabases;
    }
}
