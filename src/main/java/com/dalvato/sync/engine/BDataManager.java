/*
 * Keeps one local data store in step with a sync session by pairing a connector, built by the
 * factory from the database id, with a persistent mapping. The mapping records each local id's
 * last known hash code or modification date. open() chooses a slow (refresh) or fast session and
 * loads or empties the mapping. checkModifications() compares the connector's current ids with the
 * mapping to find new, updated and deleted entries, which getNextReplaced(), getNextDeleted() and
 * getNextMoved() then hand out one at a time. replaceEntry() and deleteEntry() apply incoming
 * changes, and close() saves the mapping and writes the connector state back to a stream.
 */
package com.dalvato.sync.engine;

import android.content.Context;

import com.dalvato.sync.BSyncDBLogger;
import com.dalvato.sync.BUtils;
import com.dalvato.sync.connector.BConnectorFactory;
import com.dalvato.sync.connector.IDataConnector;
import com.dalvato.sync.connector.TConnectorCapabilities;
import com.dalvato.sync.encoder.pim.SyncException;
import com.dalvato.sync.encoder.pim.TSyncId;
import com.dalvato.sync.parser.PARSERENUM;
import com.dalvato.sync.parser.TDataStore;
import com.dalvato.sync.parser.TProperty;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * One instance serves one database id; the expected order is construct, open, then
 * checkModifications and the getNext methods, then close, with the _refresh flag steering every
 * stage.
 */
public class BDataManager
{
    /** Save the mapping state */
    public final static int SAVE = 0;
    /** Empty the mapping */
    public final static int CLEAR = 1;
    /** do nothing */
    public final static int NOTHING = 2;
    
    /** Mapping between local Id & Sync Id */
    private BMapping _syncIdsMapping;
    /** Folder mapping (server Id, client Id) */
    private Hashtable<String, TSyncId> _folderSyncIdsMap;
    /** connector used for the current database */
    private IDataConnector _connector;
    /** Database Id */
    private int _dbId;
    /** Indicates if a slow synchronization is necessary*/
    private boolean _refresh;
    /**
     * Set only by refresh(); it makes prepareItems list from date 0 and tells the connector the
     * listing is forced.
     */
    private boolean _refreshForced;
    /** Sync event object */
    private ISyncEvent _syncEvent;
    /** Capabilities of the connector */
    private TConnectorCapabilities _coCapabilities;
    /** Indicates if the data is partial yes(true) or not (false) **/
    private boolean _partial;
    
    /**
     * Set by stop(); it ends the scan loop in checkModificationsWithMapping and skips deletion
     * detection and the mapping commit.
     */
    private boolean _suspend;
    
    /** Last synchronization date */
    private long _lastSyncDate;
    /**
     * Wall-clock time taken when open() starts; close() stores it as the last start date so the
     * next fast session compares against it.
     */
    private long _newSyncDate;
    /** List of replaced items */
    private Enumeration<String> _replacedItems;
    /** List of deleted items */
    private Enumeration<String> _deletedItems;
    /** List of moved items */
    private Enumeration<TSyncId> _movedItems;

    /**
     * Counts changed items found by checkModificationsWithMapping; it accumulates across calls and
     * is reset only by the constructor and refresh().
     */
    private int _itemsChanges;
    /**
     * Counts deleted folders found by checkModificationsWithMapping; reset only by the constructor
     * and refresh().
     */
    private int _foldersChanges;
    
    /***********************************************************************************
     * Configure the datamanager with data store parameters
     * @param a_SyncEvent
     * @param a_DbId
     * @param a_Parameters
     * @param a_DataInput
     * @param a_ClientId
     * @param a_Context
     ***********************************************************************************/
    public BDataManager(ISyncEvent a_SyncEvent, int a_DbId, Hashtable<String, Object> a_Parameters,
            DataInputStream a_DataInput, String a_ClientId, Context a_Context)
    {
        _dbId = a_DbId;
        _syncEvent = a_SyncEvent;
        
        // The factory may return null for an unsupported id; the failure is reported later by
        // open() rather than here.
        _connector = BConnectorFactory.newConnector(a_DbId);
        if(_connector != null)
        {
            try
            {
                // The partial flag is read before the connector's own state because close() writes
                // the flag first, so the two must keep the same stream order.
                if(a_DataInput != null)
                    _partial = a_DataInput.readBoolean();
                
                _connector.init(a_Parameters, a_DataInput);
            }
            catch(Exception e)
            {
                // Any failure while reading or initialising discards the connector, which makes
                // open() throw DATABASE_OPEN_ERROR.
                _connector = null;
                BSyncDBLogger.error(e);
            }
        }
        
        // The mapping is built even without a connector, keyed by database id, with the client id
        // as object id prefix, so each client and database pair has its own mapping.
        _syncIdsMapping = new BMapping(a_Context, a_DbId);
        _syncIdsMapping.setObjectIdCustomPrefix(a_ClientId);
        _itemsChanges = 0;
        _foldersChanges = 0;
      
        // A missing connector is reported by open()
        _coCapabilities = (_connector != null)? _connector.getCapabilities(): null;
    }

    /***********************************************************************************
     * Remove the mapping 
     * @param a_Context
     ***********************************************************************************/
    public static void removeMapping(Context a_Context, String a_ClientId, int a_DbId)
    {
        // Static, so a mapping can be wiped without a connector or an open session; clean() runs
        // first, then removeAll().
        BMapping syncIdsMapping = new BMapping(a_Context, a_DbId);
        syncIdsMapping.setObjectIdCustomPrefix(a_ClientId);
        syncIdsMapping.clean();
        syncIdsMapping.removeAll();
    }
    
    /***********************************************************************************
     * Open the data store 
     * @param a_SyncTask
     * @throws SyncException 
     ***********************************************************************************/
    public void open(int a_SyncTask) throws SyncException
    {
        // Fails fast when construction could not create or initialise the connector.
        if(_connector == null)
            throw new SyncException(SyncException.DATABASE_OPEN_ERROR);
        
        // A slow mode requested by the caller always forces a full listing; fast modes may still
        // switch to refresh below.
        if(PARSERENUM.SyncMode.isSlowMode(a_SyncTask))
            _refresh = true;
        else
            _refresh = false;
        
        // Mapping management
        if(_syncIdsMapping == null)
            _connector.open(a_SyncTask);
        else
        {
            // A fresh folder map per session, filled by replaceEntry when new folders are created
            // locally.
            _folderSyncIdsMap = new Hashtable<String, TSyncId>();
            // Taken before the scan so that changes made during this session are newer than the
            // date saved at close.
            _newSyncDate = System.currentTimeMillis();
            // Reset so that, if load() does not set a start date, the check below sees 0 and
            // treats the database as never synchronised.
            _syncIdsMapping.setLastStartSyncDate(0);

            // Rebuild the database after a mapping removal
            if(!_refresh)
            {
                BSyncDBLogger.debug("Mapping load");
                _syncIdsMapping.load();
                BSyncDBLogger.debug("Mapping /load");
                // A zero start date means there is no previous session to compare with, so the
                // session is upgraded to refresh and the stale mapping is dropped.
                if( _syncIdsMapping.getLastStartSyncDate() == 0)
                {
                    _refresh = true;
                    _syncIdsMapping.removeAll();
                }
                else
                {
                    // Fast sessions compare modification dates with the start date written by
                    // close(), so items changed during the previous session are not missed.
                    _lastSyncDate = _syncIdsMapping.getLastStartSyncDate();
                }
            }
            
            try
            {
                // Open the database
                boolean refresh = _connector.open(_refresh? PARSERENUM.SyncMode.toSlowSync(a_SyncTask):a_SyncTask);
                // A refresh already decided here is never cancelled by the connector's answer.
                if(!_refresh)
                    _refresh = refresh;
            }
            catch(Exception e)
            {
                // Any connector failure is rethrown as DATABASE_OPEN_ERROR, so callers see one
                // error type for open problems.
                throw new SyncException(SyncException.DATABASE_OPEN_ERROR);
            }
            
            // In refresh mode every local entry is sent again, so the old mapping is emptied and
            // rebuilt by the scan.
            if(_refresh)
            {
                // Remove the mapping
                _syncIdsMapping.clean();
                
                // For the two server-driven modes, refresh marks the data as partial; this flag is
                // passed to connector getEntry calls and written out by close().
                if(a_SyncTask == PARSERENUM.SyncMode.SERVER_1WAY_SYNC || 
                        a_SyncTask == PARSERENUM.SyncMode.SERVER_REFRESH_SYNC)
                    _partial = true;
                
                _syncIdsMapping.removeAll();
            }
        }
    }
    
    public int getItemsChanges()
    {
        return _itemsChanges;
    }
    
    public int getFoldersChanges()
    {
        return _foldersChanges;
    }
    
    /***********************************************************************************
     * Check data store modifications
     ***********************************************************************************/
    public void checkModifications(boolean a_ReturnOnFirstChange)
    {
        // With a_ReturnOnFirstChange true the scan stops at the first change, which only updates
        // the counters and leaves the send lists and the mapping commit untouched.
        checkModificationsWithMapping(a_ReturnOnFirstChange);
    }
    
    /***********************************************************************************
     * Must use the mapping to save the modifications
     ***********************************************************************************/
    private void checkModificationsWithMapping(boolean a_ReturnOnFirstChange)
    {
        boolean replaceItem;

        // The work below needs the mapping; it fills _replacedItems and _deletedItems and updates
        // the mapping entry by entry.
        if(_syncIdsMapping != null)
        {
            Vector<String> idsList = new Vector<String>();
            Vector<String> replacedItems = new Vector<String>();
            Vector<TSyncId> movedItems = new Vector<TSyncId>();
            
            try
            {
                // Builds the connector's id cursor; if that fails the scan is abandoned with the
                // previous lists and counters left as they were.
                prepareItems();
            }
            catch (SyncException e)
            {
                BSyncDBLogger.error(e);
                return;
            }
            
            // Check item modifications
            
            TSyncId newSyncId;
            TSyncInf eventInf = null;
            BSyncDBLogger.debug("checkModificationsWithMapping, Last modification date = "+BUtils.dateToString(new Date(_lastSyncDate)));

            // Progress events are sent only when a listener is set; eventInf stays null otherwise
            // and the counting below is skipped.
            if(_syncEvent != null)
            {
                eventInf = new TSyncInf();
                eventInf.ItemCount = _connector.getCount();
                if(_syncEvent != null)
                    _syncEvent.event(CLIENTENUM.SyncState.INIT_NEXT_STAGE, _dbId, eventInf);
            }

            // Walks every current local id once; stop() can end the walk early, and a null id also
            // ends it.
            while(_connector.hasNextId() && !_suspend)
            {
                newSyncId = _connector.nextSyncId();
                if(eventInf != null)
                {
                    eventInf.SendedItem++;
                    // A progress event after every fifth id, for example after ids 5, 10 and 15,
                    // plus one final event after the loop.
                    if(eventInf.SendedItem % 5 == 0)
                        _syncEvent.event(CLIENTENUM.SyncState.INIT_NEXT_VALUE, _dbId, eventInf);
                }
                if(newSyncId == null)
                    break;

                // Every seen id is kept, whether changed or not, so that deletion detection can
                // tell which mapped ids are still present.
                idsList.addElement(newSyncId.getId());
                replaceItem = false;
                
                // With an empty mapping, as after a refresh, every id is new and no comparison is
                // needed.
                if(!_syncIdsMapping.isEmpty())
                {
                    // The previous entry for this id, or null when the id was not known at the
                    // last session.
                    TSyncId lastSyncId = _syncIdsMapping.getAndRemove(newSyncId.getId());
                    if(lastSyncId == null)
                    {
                        if(_coCapabilities.UseHashCode)
                            BSyncDBLogger.debug("getNextReplaced() - New Id = " + newSyncId.getId() + " New hash code = " + newSyncId.getHashcode());
                        else
                            BSyncDBLogger.debug("getNextReplaced() - Id = " + newSyncId.getId()+ " Modification date = "+BUtils.dateToString(new Date(newSyncId.getModificationDate())));
                    }
                    else
                    {
                        if(_coCapabilities.UseHashCode)
                            BSyncDBLogger.debug("getNextReplaced() - Id = " + newSyncId.getId() + " Old hash code = "+lastSyncId.getHashcode()+" New hash code = "+newSyncId.getHashcode());
                        else
                            BSyncDBLogger.debug("getNextReplaced() - Id = " + newSyncId.getId()+ " Modification date = "+BUtils.dateToString(new Date(newSyncId.getModificationDate())));
                    }
                    
                    // States: 0 = no change, 1 = new, 2 = updated
                    if(_coCapabilities.UseHashCode)
                    {
                        // Hash mode: an unknown id is new, a different hash code is an update and
                        // an equal one is unchanged, independent of dates.
                        if(lastSyncId == null)
                        {
                            _syncIdsMapping.add(newSyncId);
                            replaceItem = true;
                            newSyncId.setState(TSyncId.STATE_NEW);
                        }
                        else
                        {
                            if(lastSyncId.getHashcode() != newSyncId.getHashcode())
                            {
                                BSyncDBLogger.debug(lastSyncId.getId() + " UPDATED, Old hashcode = "+lastSyncId.getHashcode()+", new hashcode = "+newSyncId.getHashcode());
                                _syncIdsMapping.update(newSyncId);
                                replaceItem = true;
                                newSyncId.setState(TSyncId.STATE_UPDATED);
                            }
                            else
                            {
                                _syncIdsMapping.setUnchanged(newSyncId);
                                replaceItem = false;
                                newSyncId.setState(TSyncId.STATE_NO_CHANGE);
                            }
                        }
                    }
                    else
                    {
                        // Date mode: an unknown id is new; a known id is compared against the last
                        // start date, not against its own stored date.
                        if(lastSyncId == null)
                        {
                            _syncIdsMapping.add(newSyncId);
                            replaceItem = true;
                            newSyncId.setState(TSyncId.STATE_NEW);
                            BSyncDBLogger.debug("getNextReplaced() - Id = " + newSyncId.getId()+ " Modification date = "+BUtils.dateToString(new Date(newSyncId.getModificationDate())) + " STATE_NEW");
                        }
                        else
                        {
                            // Only a date strictly newer than the last start date counts as updated;
                            // an equal date is unchanged. With a last sync at 1000 ms, an item
                            // dated 1000 stays unchanged and one dated 1001 is sent.
                            if(newSyncId.getModificationDate() > _lastSyncDate)
                            {
                                _syncIdsMapping.update(newSyncId);
                                replaceItem = true;
                                newSyncId.setState(TSyncId.STATE_UPDATED);
                                BSyncDBLogger.debug("getNextReplaced() - Id = " + newSyncId.getId()+ " Modification date = "+BUtils.dateToString(new Date(newSyncId.getModificationDate())) + " STATE_UPDATED");
                            }
                            else
                            {
                                _syncIdsMapping.setUnchanged(newSyncId);
                                replaceItem = false;
                                newSyncId.setState(TSyncId.STATE_NO_CHANGE);
                                BSyncDBLogger.debug("getNextReplaced() - Id = " + newSyncId.getId()+ " Modification date = "+BUtils.dateToString(new Date(newSyncId.getModificationDate())) + " STATE_NO_CHANGE");
                            }
                        }
                    }
                }
                else
                {
                    // Empty mapping branch: the id is recorded and marked new, so all items are
                    // candidates for sending.
                    _syncIdsMapping.add(newSyncId);
                    newSyncId.setState(TSyncId.STATE_NEW);
                    replaceItem = true;
                    BSyncDBLogger.debug("getNextReplaced() - Id = " + newSyncId.getId()+ " Modification date = "+BUtils.dateToString(new Date(newSyncId.getModificationDate())) + " STATE_NEW");
                }

                // Entries outside the connector's filter are still recorded in the mapping but are
                // neither counted nor listed for sending.
                if(newSyncId.isInFilter())
                {
                    // In refresh every in-filter entry counts as a change; in a fast session only
                    // new or updated ones do.
                    if(_refresh || replaceItem)
                    {
                        _itemsChanges++;
                        if(!a_ReturnOnFirstChange)
                        {
                            // In refresh the id is not listed, because getNextReplaced then reads
                            // the connector cursor directly instead of this list.
                            if(!_refresh)
                                replacedItems.addElement(newSyncId.getId());
                        }
                        else
                            return;
                    }
                }
            }
                
            // Only a non-empty list is exposed, so getNextReplaced treats a null _replacedItems as
            // nothing to send.
            if(replacedItems != null && replacedItems.size() > 0)
                _replacedItems = replacedItems.elements();
            else
                _replacedItems = null;
            
            if(eventInf != null)
                _syncEvent.event(CLIENTENUM.SyncState.INIT_NEXT_VALUE, _dbId, eventInf);

            // Indicate the items deleted
            if(!_suspend)
            {
                // Deletion detection runs only in fast sessions with a non-empty mapping; in
                // refresh the server receives everything again.
                if(!_suspend && !_syncIdsMapping.isEmpty() && !_refresh)
                {
                    Vector<String> deleted = new Vector<String>();
                    Hashtable<String, Vector<TSyncId>> parentDeleted = new Hashtable<String, Vector<TSyncId>>();
                    Vector<String> deletedItems = new Vector<String>();
                    
                    // Iterates the mapping entries left to compare; each one is searched among the
                    // ids seen during the scan.
                    Iterator<TSyncId> iterator = _syncIdsMapping.getLastEntries();

                    if(iterator != null)
                    {
                        // A copy of the seen ids whose matched slots are nulled, so each seen id
                        // can satisfy only one mapping entry.
                        String[] ids = new String[idsList.size()];
                        idsList.copyInto(ids);
                        while(iterator.hasNext())
                        {
                            TSyncId lastSyncId = iterator.next();
                            boolean find = false;
                            for(int i=0; i<ids.length; i++)
                            {
                                if(ids[i] != null && ids[i].compareTo(lastSyncId.getId()) ==0)
                                {
                                    ids[i] = null;
                                    find = true;
                                    break;
                                }
                            }
                            // A mapping entry with no matching current id has been deleted
                            // locally.
                            if(!find)
                            {
                                // Deleted folders are grouped by their parent id so that they can
                                // be ordered later; their mapping entries are removed only while
                                // that order is built.
                                if(lastSyncId.isFolder())
                                {
                                    _foldersChanges++;
                                    if(!a_ReturnOnFirstChange)
                                    {
                                        Vector<TSyncId> deletedFoldersList = parentDeleted.get(lastSyncId.getParentId());
                                        if(deletedFoldersList == null)
                                        {
                                            deletedFoldersList = new Vector<TSyncId>();
                                            parentDeleted.put(lastSyncId.getParentId(), deletedFoldersList);
                                        }
                                        deletedFoldersList.addElement(lastSyncId);
                                        deleted.addElement(lastSyncId.getId());
                                    }
                                    else
                                        return;
                                }
                                else
                                {
                                    // A deleted item is listed and dropped from the mapping at
                                    // once, since it needs no ordering.
                                    _itemsChanges++;
                                    if(!a_ReturnOnFirstChange)
                                    {
                                        deletedItems.addElement(lastSyncId.getId());
                                        _syncIdsMapping.delete(lastSyncId);
                                    }
                                    else
                                        return;
                                }
                            }
                        }
                    }
                    // Finds the roots: parent ids that are not themselves deleted folders; each
                    // root's subtree is then flattened.
                    if(deleted.size() > 0)
                    {
                        // Keep only the parents which are not themselves deleted
                        String[] deletedRoot = new String[deleted.size()];
                        deleted.copyInto(deletedRoot);

                        // The vector is reused to hold the root parent ids instead of all deleted
                        // folder ids.
                        deleted = new Vector<String>(deletedRoot.length);
                        Enumeration<String> enumeration = parentDeleted.keys();

                        while(enumeration.hasMoreElements())
                        {
                            boolean find = false;
                            String parentId = enumeration.nextElement();
                            for(int j=0; j<deletedRoot.length; j++)
                            {
                                if(deletedRoot[j] != null && deletedRoot[j].equals(parentId))
                                {
                                    deletedRoot[j] = null;
                                    find = true;
                                    break;
                                }
                            }
                            if(!find)
                                deleted.addElement(parentId);
                        }

                        // Example: folder A under R and folder B under A both gone gives
                        // parentDeleted R to [A] and A to [B]; R is the only root, and the output
                        // order is B then A, children before parents.
                        enumeration = deleted.elements();

                        while(enumeration.hasMoreElements())
                            fillDeletedList(deletedItems, parentDeleted, parentDeleted.get(enumeration.nextElement()));
                    }
                    // Left unchanged when nothing was deleted; getNextDeleted then returns null.
                    if(deletedItems.size()>0)
                        _deletedItems = deletedItems.elements();
                }
            }

            if(!_suspend)
            {
                if(movedItems.size() > 0)
                    _movedItems = movedItems.elements();

                // The commit runs only when the scan was not suspended, so an interrupted scan
                // leaves the stored mapping as it was.
                _syncIdsMapping.commit();
            }
        }
    }
    
    /**
     * Depth first: the subfolders of each folder are added before the folder itself, and each one
     * is removed from the mapping as it is listed; a_DeletedFoldersList must not be null.
     */
    private void fillDeletedList(Vector<String> a_DeletedIdList, Hashtable<String, Vector<TSyncId>> a_ParentDeleted, Vector<TSyncId> a_DeletedFoldersList)
    {
        Vector<TSyncId> deletedList;
        
        for(Enumeration<TSyncId> enumerationFolder = a_DeletedFoldersList.elements(); enumerationFolder.hasMoreElements();)
        {
            TSyncId syncId = enumerationFolder.nextElement();
            deletedList = a_ParentDeleted.get(syncId.getId());
            if(deletedList != null)
                fillDeletedList(a_DeletedIdList, a_ParentDeleted, deletedList);
            
            a_DeletedIdList.addElement(syncId.getId());
            _syncIdsMapping.delete(syncId);
        }
    }

    /***********************************************************************************
     * Prepare items to send to the server 
     * @throws SyncException 
     ***********************************************************************************/
    public void prepareItems() throws SyncException
    {
        // All data (slow synchronization)
        // or only data modified (fast synchronization)
        long moditifedSyncDate;
        // A slow or forced session lists everything from date 0; otherwise only what changed since
        // the last start date.
        if(_refresh || _refreshForced)
            moditifedSyncDate = 0;
        else
            moditifedSyncDate = _lastSyncDate;
        
        // Fills the connector's id cursor that the scan and getNextReplaced both read through
        // hasNextId and nextSyncId.
        _connector.createListIds(_refreshForced, moditifedSyncDate);
    }
    
    /***********************************************************************************
     * Return the next changed item 
     * @param a_FreeSize
     * @return
     * @throws SyncException
     ***********************************************************************************/
    public TSyncItem getNextReplaced(int a_FreeSize) throws SyncException
    {
        // Returns entries in this order: the rest of a truncated item, then folders and items in
        // refresh mode, or the listed changed ids in a fast session; null means nothing is left.
        String id;
        TSyncId syncId;
        TSyncItem syncItem;
        
        // An item is in preparation ?
        if(_connector.hasMoreData())
        {
            try
            {
                // A pending truncated item is continued before anything new; the chunk is marked
                // STATE_TRUNCATED, and a failure here is logged and the method moves on to the
                // next entry.
                syncItem = _connector.getEntry((String)null, a_FreeSize, false);
                syncItem.State = TSyncId.STATE_TRUNCATED;
                return syncItem;
            }
            catch(SyncException e)
            {
                BSyncDBLogger.error(e);
            }
        }
        
        // Refresh mode sends all folders first, so that parents exist on the server before their
        // items.
        if(_refresh)
        {
            while(_connector.hasNextFolderId())
            {
                syncId = _connector.nextFolderId();
                try
                {
                    // A folder that fails to load is logged and skipped, and the loop tries the
                    // next folder.
                    syncItem = _connector.getEntry(syncId, a_FreeSize, false);
                    syncItem.State = syncId.getState();
                    return syncItem;
                }
                catch(SyncException e)
                {
                    BSyncDBLogger.error(e);
                }
            }
            
            while(_connector.hasNextId())
            {
                syncId = _connector.nextSyncId();
                if(syncId != null)
                {
                    if(_syncEvent != null)
                    {
                        TSyncInf eventInf = new TSyncInf();
                        eventInf.ItemId = syncId.getId();
                        _syncEvent.event(CLIENTENUM.SyncState.NEW_ITEM_FOR_SENDING, _dbId, eventInf);
                    }

                    // Unlike the folder case, a failure here propagates to the caller; a null
                    // result is returned as it is.
                    syncItem = _connector.getEntry(syncId, a_FreeSize, _partial);
                    if(syncItem != null)
                        syncItem.State = syncId.getState();
                    return syncItem;
                }
            }
        }
        else if(_replacedItems != null)
        {
            // Fast mode reads the ids listed by the scan; an id for which the connector returns
            // null is skipped.
            while(_replacedItems.hasMoreElements())
            {
                id = _replacedItems.nextElement();
                if(_syncEvent != null)
                {
                    TSyncInf eventInf = new TSyncInf();
                    eventInf.ItemId = id;
                    _syncEvent.event(CLIENTENUM.SyncState.NEW_ITEM_FOR_SENDING, _dbId, eventInf);
                }

                syncItem = _connector.getEntry(id, a_FreeSize, _partial);
                if(syncItem != null)
                    return syncItem;
            }
        }

        BSyncDBLogger.debug("getNextReplaced - no more id");
        
        // Dropped once exhausted, so later calls skip straight to returning null.
        _replacedItems = null;
        return null;
    }

    /***********************************************************************************
     * Return the next deleted item 
     * @return
     ***********************************************************************************/
    public String getNextDeleted()
    {
        String item = null;
        
        // Deletions are reported only in fast sessions; in refresh the list is ignored.
        if(_deletedItems != null && !_refresh)
        {
            if(_deletedItems.hasMoreElements())
                item = _deletedItems.nextElement();
        }

        // Once exhausted or in refresh, the list is released so every later call returns null.
        if(item == null)
            _deletedItems = null;
        
        return item;
    }
    
    /***********************************************************************************
     * Return the next moved item 
     * @return
     ***********************************************************************************/
    public TSyncItem getNextMoved()
    {
        TSyncItem item = null;
        // Moves apply only to hierarchical connectors; the item carries only the ids and the
        // encoding type, with no content.
        if(_coCapabilities.IsHierarchical)
        {
            if(_movedItems != null && !_refresh)
            {
                if(_movedItems.hasMoreElements())
                {
                    TSyncId syncId = _movedItems.nextElement();
                    item = new TSyncItem();
                    item.EncodingType = _coCapabilities.ContentType;
                    item.ClientId = syncId.getId();
                    item.ClientParentId = syncId.getParentId();
                }
            }
        }
            
        // Once exhausted or not applicable, the enumeration is released so every later call
        // returns null.
        if(item == null)
            _movedItems = null;
        return item;
    }
    
    /***********************************************************************************
     * Close the data store 
     * @param a_ItemsSuspendInf
     * @param a_FoldersSuspendInf
     * @param a_DataOutput  Stream receiving the partial flag and the connector state
     ***********************************************************************************/
    public void close(int a_Action, Hashtable<String, TSyncResult> a_ItemsSuspendInf, Hashtable<String, TSyncResult> a_FoldersSuspendInf,
            DataOutputStream a_DataOutput)
    {
        // a_Action is SAVE, CLEAR or NOTHING; NOTHING leaves the stored mapping untouched.
        TSyncResult syncResult;
        
        if(_syncIdsMapping != null)
        {
            if(a_Action == CLEAR)
            {
                // CLEAR passes clean() to the mapping and saves nothing further.
                _syncIdsMapping.clean();                
            }
            else if(a_Action == SAVE)
            {
                if(a_ItemsSuspendInf != null)
                {
                    // Entries still in SENDING or buffered are removed from the mapping, so the
                    // next scan finds them unknown, marks them new and sends them again.
                    for(Enumeration<String> enumeration = a_ItemsSuspendInf.keys();enumeration.hasMoreElements();)
                    {
                        syncResult = a_ItemsSuspendInf.get(enumeration.nextElement());
                        if(syncResult.nError == CLIENTENUM.ItemStatus.SENDING || syncResult.nError == PARSERENUM.RetCode.ITEM_BUFFERED)
                            _syncIdsMapping.removeWithValue(syncResult.Id);
                    }
                }
                
                if(a_FoldersSuspendInf != null)
                {
                    for(Enumeration<String> enumeration = a_FoldersSuspendInf.keys();enumeration.hasMoreElements();)
                    {
                        syncResult = a_FoldersSuspendInf.get(enumeration.nextElement());
                        if(syncResult.nError == CLIENTENUM.ItemStatus.SENDING || syncResult.nError == PARSERENUM.RetCode.ITEM_BUFFERED)
                            _syncIdsMapping.removeWithValue(syncResult.Id);
                    }
                }

                // Save data in the database
                _syncIdsMapping.setLastStartSyncDate(_newSyncDate);
                // The start date saved just before is the time captured by open(), not now, so
                // changes made during the session count as newer next time.
                _syncIdsMapping.setLastEndSyncDate(System.currentTimeMillis());

                // A connector without mapping support keeps no entries; only the saved data
                // written by save() remains.
                if(!_coCapabilities.UseMapping)
                    _syncIdsMapping.removeAll();

                _syncIdsMapping.save();
            }
            // The per-session folder map is filled by open(), so close() expects open() to have
            // run first.
            _folderSyncIdsMap.clear();
        }

        try
        {
            // The partial flag is written before the connector state, the same order the
            // constructor reads it.
            if(a_DataOutput != null)
                a_DataOutput.writeBoolean(_partial);
        
            // Connector and stream errors are only logged, so terminate() and the flag reset below
            // still run.
            _connector.close(a_DataOutput);
        }
        catch (SyncException e)
        {
            BSyncDBLogger.error(e);
        }
        catch (IOException e)
        {
            BSyncDBLogger.error(e);
        }
        _connector.terminate();
        // Reset so a reused instance does not carry the flag into the next session.
        _partial = false;
    }

    /***********************************************************************************
     * Force the refresh mode (clear mapping) 
     ***********************************************************************************/
    public void refresh()
    {
        // Clear the mapping data
        _refresh = true;
        // Forces a full resend in the middle of a session: counters and the pending replaced list
        // are reset and the mapping is emptied.
        _refreshForced = true;
        _foldersChanges = 0;
        _itemsChanges = 0;
        if(_replacedItems != null)
            _replacedItems = null;
        _syncIdsMapping.removeAll();
        try
        {
            // Rebuilds the connector cursor from date 0 with the forced flag; a failure is only
            // logged.
            prepareItems();
        }
        catch (SyncException ex)
        {
            BSyncDBLogger.error(ex);
        }
    }
    
    /***********************************************************************************
     * Indicate if the datamanager is in refresh mode 
     * @return
     ***********************************************************************************/
    public boolean isResfresh()
    {
        return _refresh;
    }
    
    /***********************************************************************************
     * Return the last synchronization date 
     * @return
     ***********************************************************************************/
    public long getLastSyncDate()
    {
        // Reads the date held by the mapping rather than a field, so it reflects what open()
        // loaded or close() stored.
        return (_syncIdsMapping == null)? 0: _syncIdsMapping.getLastStartSyncDate();
    }

    /***********************************************************************************
     * Return the new synchronization date 
     * @return
     ***********************************************************************************/
    public long getNewSyncDate()
    {
        return _newSyncDate;
    }
    
    /***********************************************************************************
     * Delete localy an entry 
     * @param a_Id
     * @return
     ***********************************************************************************/
    public int deleteEntry(String a_Id)
    {
        // Returns 0 on success and COMMAND_FAILED when there is no mapping or the connector
        // refuses.
        int status = 0;
        
        if(_syncIdsMapping == null)
        {
            status = CLIENTENUM.RetCode.COMMAND_FAILED;
        }
        else
        {
            try
            {
                // The mapping entry is removed only after the local delete succeeds, so a failed
                // delete keeps the id known.
                _connector.deleteEntry(a_Id);
                _syncIdsMapping.removeWithValue(a_Id);
            }
            catch (SyncException e)
            {
                status = CLIENTENUM.RetCode.COMMAND_FAILED;
                BSyncDBLogger.error(e);
            }
        }
        
        return status;
    }
    
    /***********************************************************************************
     * Move localy an entry 
     * @param a_Id
     * @param a_ClientParentId
     * @param a_ServerParentId
     * @return
     ***********************************************************************************/
    public int moveEntry(String a_Id, String a_ClientParentId, String a_ServerParentId)
    {
        return 0;
    }
    
    /***********************************************************************************
     * Replace localy an entry item 
     * @param a_Entry
     * @return
     ***********************************************************************************/
    public int replaceEntry(TSyncItem a_Entry)
    {
        // Returns an HTTP status or a parser return code: 200 for a replace, 201 for a new entry,
        // or ITEM_BUFFERED while a truncated entry is still incomplete.
        int status = HttpURLConnection.HTTP_OK;
        
        // Without a mapping every incoming entry is added as new and nothing is recorded.
        if(_syncIdsMapping == null)
        {
            try
            {
                _connector.addEntry(null, a_Entry);
            }
            catch (SyncException e)
            {
                BSyncDBLogger.error(e);
                status = HttpURLConnection.HTTP_INTERNAL_ERROR;
                // Storage-full and size errors get their own codes; any other failure stays 500.
                if(e.getExceptionType() == SyncException.DATABASE_FULL_ERROR)
                    status = PARSERENUM.RetCode.DEVICE_FULL;
                else if(e.getExceptionType() == SyncException.ITEM_INVALID_SIZE)
                    status = PARSERENUM.RetCode.SIZE_MISMATCH;
                return status;
            }
            if(a_Entry.Truncated)
                status = PARSERENUM.RetCode.ITEM_BUFFERED;
            else
                status = HttpURLConnection.HTTP_CREATED;
        }
        else
        {
            TSyncId syncId;
            // A replace needs a non-empty client id that the mapping knows; an unknown or empty id
            // is added as a new entry instead.
            boolean replace = (a_Entry.ClientId != null && a_Entry.ClientId.length() > 0)? _syncIdsMapping.exist(a_Entry.ClientId): false;
            
            if(replace)
            {
                int hashcode;
                try
                {
                    hashcode = _connector.replaceEntry(null, a_Entry);
                    // In hash mode the new hash is stored, so the next scan sees this written
                    // entry as unchanged rather than as a local update.
                    if(_coCapabilities.UseHashCode)
                        _syncIdsMapping.update(a_Entry.ClientId, hashcode);
                    status = HttpURLConnection.HTTP_OK;
                }
                catch (SyncException e)
                {
                    BSyncDBLogger.error(e);
                    status = HttpURLConnection.HTTP_INTERNAL_ERROR;
                    if(e.getExceptionType() == SyncException.DATABASE_FULL_ERROR)
                        status = PARSERENUM.RetCode.DEVICE_FULL;
                    else if(e.getExceptionType() == SyncException.ITEM_LEAVE_FILTER)
                    {
                        _syncIdsMapping.removeWithValue(a_Entry.ClientId);
                    }
                }
            }
            else
            {
                try
                {
                    syncId = _connector.addEntry(null, a_Entry);
                }
                catch (SyncException e)
                {
                    BSyncDBLogger.error(e);
                    // Only a full store gets its own code here; every other add failure returns
                    // 500.
                    return (e.getExceptionType() == SyncException.DATABASE_FULL_ERROR)? PARSERENUM.RetCode.DEVICE_FULL: HttpURLConnection.HTTP_INTERNAL_ERROR;
                }
                if(syncId != null)
                {
                    // The new local id is written back into the entry so the caller can map it to
                    // the server id.
                    a_Entry.ClientId = syncId.getId();
                    _syncIdsMapping.add(syncId);
                    // New folders are also kept by server id in the per-session folder map.
                    if(syncId.isFolder())
                        _folderSyncIdsMap.put(a_Entry.ServerId, syncId);

                    status = HttpURLConnection.HTTP_CREATED;
                }
                else
                {
                    // A null id with a truncated entry means the connector is still buffering
                    // chunks, so the entry is not yet mapped.
                    if(a_Entry.Truncated)
                        status = PARSERENUM.RetCode.ITEM_BUFFERED;
                    else
                        status = HttpURLConnection.HTTP_INTERNAL_ERROR;
                }
            }
        }

        return status;
    }

    /***********************************************************************************
     * Indicates if the connector supports truncated item 
     * @return
     ***********************************************************************************/
    public boolean supportTruncatedItem()
    {
        // Needs the capabilities, which are null when construction failed to create the connector.
        return _coCapabilities.SupportTruncatedItem;
    }

    /***********************************************************************************
     * Indicates if this connector supports only one item per package 
     * @return
     ***********************************************************************************/
    public boolean oneItemPerPackage()
    {
        return _coCapabilities.OneItemPerPackage;
    }

    /***********************************************************************************
     * Indicate the status for the received item (add,replace,delete) 
     * @param a_Cmd
     * @param a_Id
     * @param a_nError
     ***********************************************************************************/
    public void itemStatus(int a_Cmd, String a_Id, int a_nError)
    {
    }

    /***********************************************************************************
     * Return the name of the connector 
     * @return
     ***********************************************************************************/
    public String getLocalName()
    {
        return _connector.getLocalName();
    }

    /***********************************************************************************
     * Return the parameters of the connector 
     * @return
     ***********************************************************************************/
    public String getParameters()
    {
        return _connector.getParameters();
    }

    /***********************************************************************************
     * Return the synchronization filter record 
     * @return
     ***********************************************************************************/
    public String getFilterRecord()
    {
        return _connector.getFilterRecord();
    }

    /***********************************************************************************
     * Return the synchronization filter fields 
     * @return
     ***********************************************************************************/
    public TProperty[] getFilterFields()
    {
        return _connector.getFilterFields();
    }

    /***********************************************************************************
     * Return the data store description 
     * @return
     ***********************************************************************************/
    public TDataStore getDataStore()
    {
        return _connector.getDataStore();
    }

    /***********************************************************************************
     * Set the data store description 
     * @param a_DataStore
     ***********************************************************************************/
    public void setDataStore(TDataStore a_DataStore)
    {
        _connector.setDataStore(a_DataStore);
    }

    /***********************************************************************************
     * Indicate if the datastore supports to send the DevInf 
     * @return
     ***********************************************************************************/
    public boolean sendDevInf()
    {
        return _connector.sendDevInf();
    }

    /***********************************************************************************
     * Indicates if the connector use the mapping 
     * @return
     ***********************************************************************************/
    public boolean useMapping()
    {
        return _coCapabilities.UseMapping;
    }
    
    /***********************************************************************************
     * Indicates if the connector use the soft delete 
     * @return
     ***********************************************************************************/
    public boolean useSoftDelete()
    {
        return _coCapabilities.UseSoftDelete;
    }

    /**
     * Reads one entry by id, but first continues any pending truncated item, whose chunk is
     * returned without a state mark.
     */
    public TSyncItem getEntry(String a_Id, int a_FreeSize) throws SyncException
    {
        TSyncItem syncItem;

        // An item is in preparation ?
        if(_connector.hasMoreData())
        {
            try
            {
                // A failure while continuing is logged and the requested id is read instead.
                syncItem = _connector.getEntry((String)null, a_FreeSize, false);
                return syncItem;
            }
            catch(SyncException e)
            {
                BSyncDBLogger.error(e);
            }
        }
        
        return _connector.getEntry(a_Id, a_FreeSize, false);
    }

    /**
     * Same as the single-id read, with the id array passed to the connector's array overload.
     */
    public TSyncItem getEntry(String[] a_Id, int a_FreeSize) throws SyncException
    {
        TSyncItem syncItem;

        // An item is in preparation ?
        if(_connector.hasMoreData())
        {
            try
            {
                syncItem = _connector.getEntry((String)null, a_FreeSize, false);
                return syncItem;
            }
            catch(SyncException e)
            {
                BSyncDBLogger.error(e);
            }
        }
        
        return _connector.getEntry(a_Id, a_FreeSize);
    }
    
    /**
     * Only sets a flag; the scan in checkModificationsWithMapping checks it on each step, so the
     * stop takes effect at the next id.
     */
    public void stop()
    {
        _suspend = true;
    }
}
