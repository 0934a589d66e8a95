package com.dalvato.sync.engine;

import com.dalvato.sync.BSyncDBLogger;
import com.dalvato.sync.BUtils;
import com.dalvato.sync.encoder.pim.SyncException;
import com.dalvato.sync.encoder.pim.TSyncId;
import com.dalvato.sync.parser.BSyncMLWriter;
import com.dalvato.sync.parser.PARSERENUM;
import com.dalvato.sync.parser.SyncParserException;
import com.dalvato.sync.parser.TAlert;
import com.dalvato.sync.parser.TCmd;
import com.dalvato.sync.parser.TDataStore;
import com.dalvato.sync.parser.TFilter;
import com.dalvato.sync.parser.TItem;
import com.dalvato.sync.parser.TMap;
import com.dalvato.sync.parser.TMapItem;
import com.dalvato.sync.parser.TOutputStream;
import com.dalvato.sync.parser.TProperty;
import com.dalvato.sync.parser.TResults;
import com.dalvato.sync.parser.TSourceTarget;
import com.dalvato.sync.parser.TStartSync;
import com.dalvato.sync.parser.TStatus;
import com.dalvato.sync.parser.TSyncCmd;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Class BSyncEngine Manage synchronization of one database.
 * 
 *  This class is the interface between the entry points( synchronization client)
 * and the databaseManager( reading/writting of information in the base)
 */
public class BSyncEngine {
	/**
	 * Waiting for start sync( the first message in each sync
	 */
	private final static int STATE_WAITING_FOR_SYNC 		= 0;
	/**
	 * sending items
	 */
	private final static int STATE_SENDING_ITEMS 			= 1;
	/**
	 * receiving items
	 */
	private final static int STATE_RECEIVING_ITEMS 			= 2;
	/**
	 * Finalizing the sync (Last chance to send some item or results). 
	 */
	private final static int STATE_SYNC_FINALIZING 			= 3;
	/**
	 * Sync is terminated.
	 */
	private final static int STATE_SYNC_TERMINATED		 	= 4;
	/**
	 * Sync is in error.
	 */
	private final static int STATE_ERROR		 			= 5;
	/**
	 * Sync is suspended( and can be resume to the same state on demand
	 */
	private final static int STATE_RESUME		 			= 6;
	
	/**
	 * Waiting for send results
	 */
	private final static int STATE_SENDING_RESULTS			= 7;
	
	/**
	 * The default 0 is STATE_WAITING_FOR_SYNC.
	 */
	private int _state;
	
	/**
	 * Class to manage the connection with the database
	 */
	private BDataManager 		        _dataManager;
	/**
	 * the mapping between the server ID and the client id
	 */
	private Vector<TMapItem> 	        _mapList;
	/**
	 * the list of results in case of Get command
	 */
	private Vector<TGetItem>	        _getList;
	/**
	 * the array of results in case of Get command ( better for performance, not optimal for memory usage)
	 */
	private TGetItem []                 _getItems;
	/**
	 * the array of uid for results in case of Get command( better for performance, not optimal for memory usage)
	 */
	private String []                   _getIds;
	/**
	 * References of the commands whose status has not been received yet
	 */
	private Vector<TItemRef>	        _syncItemRef;

	
	/*
	 * Parameters
	 */
	private BSyncManager 		_manager;
	private TDataBaseParameters	_databaseParameter;
	private ISyncEvent 			_syncEvent;
	private TSyncInf			_eventInf;
	/**
	 * The incoming item being joined from chunks; _truncatedItemPos is the number of bytes filled.
	 */
	private TSyncItem			_truncatedItem;
	private int					_truncatedItemPos;
	/**
	 * The outgoing command remainder, written first in the next message.
	 */
	private TCmd				_truncatedCmd;
	private int					_itemCount;
	private int					_folderCount;
	private int					_totalItems;
	private int					_totalFolders;
	private boolean				_suspend;
	private boolean				_firstSendSync;
	private boolean				_firstReceiveSync;
	private boolean				_firstSendResult;
	private boolean             _receiveStartSync;
	/**
	 * Maps server id to client id, from a saved sync; null when there is none.
	 */
	private Hashtable<String, String>  _mapResume;
	/**
	 * Set when resuming from STATE_RECEIVING_ITEMS; Syncs are then sent without items.
	 */
	private boolean				_sendNoItems;
	private String				_deletedId;
	private TSyncItem			_movedItem;
	private boolean				_dbOpen;
	
	/**
	 * Constructor that create the data manager for this database( on both side) 
	 * @param a_Manager parent manager( instance of BSyncManager )
	 * @param a_Database the parameters that describe the databases
	 * @param a_SyncEvent the interface to get notified of the progression of the synchronization
	 * @param a_DataInput information to restore a previous sync 
	 * @param a_ClientId the ID of one of the databases( local or remote depend if it is client/server synchronization
	 * @param a_Sync true if Synchronization in Sync mose, false if it is the backup mode( one way from client to server)
	 * @throws IOException
	 * @throws SyncException
	 */
	public BSyncEngine(BSyncManager a_Manager, TDataBaseParameters a_Database, ISyncEvent a_SyncEvent,  DataInputStream a_DataInput, String a_ClientId, boolean a_Sync) throws IOException , SyncException  {
		_manager  = a_Manager;
		_databaseParameter = a_Database;
		_syncItemRef  = new Vector<TItemRef>();
		_mapList  = new Vector<TMapItem>();
		_getList  = new Vector<TGetItem>();
		_syncEvent = a_SyncEvent;
		_eventInf = new TSyncInf();
		_dbOpen = false;
		_firstSendSync = true;
		_firstReceiveSync = true;
		_firstSendResult = true;
		// -1 means changes have not been counted yet; checkNumberOfChanges scans only in that
		// case.
		_totalItems = -1;
		
		// check if the sync is suspended( STATE_RESUME) or new sync
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("SYNC", new Boolean(a_Sync));
		params.put("SE", _syncEvent);
		if ( _databaseParameter.ConnectorParameters != null ) {
			params.put("UI", _databaseParameter.ConnectorParameters);
		}
		
		// Resume data is read in this order: the state int, then the saved map for any state other
		// than waiting. The data manager reads the rest of the same stream. terminate writes in
		// the same order.
		if ( a_DataInput != null ) {
			try {
				int state = a_DataInput.readInt();
				
				if ( state == STATE_WAITING_FOR_SYNC ) {
					_state = STATE_WAITING_FOR_SYNC;					
				} else {
					_state = STATE_RESUME;
					if ( state == STATE_RECEIVING_ITEMS ) {
						// Items were already sent before the suspend, so the resumed Syncs carry
						// none.
						_sendNoItems = true;
					}
					_mapResume = loadMap(a_DataInput);
				}
			}
			catch ( IOException ex  ) {
				// On a read failure _state stays 0, which is STATE_WAITING_FOR_SYNC, so the sync
				// restarts as new.
				BSyncDBLogger.error(ex);
				// no state -> no sendmap
			}
		} else {
			_state = STATE_WAITING_FOR_SYNC;
		}

		BSyncDBLogger.debug("BDataManager Open");
		_dataManager = new BDataManager(_syncEvent, a_Database.DbId, params, a_DataInput, a_ClientId, _manager.getSyncInfos().getContext() );
		if (_state == STATE_RESUME) {
			// A resume opens the data manager with the same mode that sendAlert sends for a
			// resume, not with the configured task.
			_dataManager.open(PARSERENUM.SyncMode.RESUME);
		}
		else {
			_dataManager.open(_databaseParameter.nSyncTask);		
		}
		_dbOpen = true;
		BSyncDBLogger.debug("BDataManager /Open");
	}


	public static void skipData( DataInputStream a_DataInput ) {
		int state; 
		// Reads past one engine's saved state without keeping it: the state int, the map when the
		// state is not waiting, then one boolean. This must stay in step with the constructor and
		// terminate.
		if ( a_DataInput != null ) {
			try {
				state = a_DataInput.readInt();
				
				if ( state != STATE_WAITING_FOR_SYNC ) {
					// skip the saved map
					loadMap(a_DataInput);
				}
				// skip the trailing flag
				a_DataInput.readBoolean(); 
			}
			catch ( IOException ex  ) {
				BSyncDBLogger.error(ex);
			}
		}
	}
	
	/**
	 * Method used to save the synchronization( future resume of that sync) or to finish it on the connector side( nothing to resume case)
	 * @param a_Action type of connector call
	 * @param a_DataOutput Output stream to save the states
	 */
	public void terminate(int a_Action, DataOutputStream a_DataOutput) {
		// _dbOpen makes repeated calls do nothing.
		if ( _dbOpen ) {
			if ( a_DataOutput  != null ) {
				// Waiting also covers a sync whose first Sync was never sent. It is saved as a
				// fresh sync, with no map.
				if ( isWaitingForSync() ) {
					try {
						a_DataOutput.writeInt(STATE_WAITING_FOR_SYNC);
					}
					catch ( IOException ex  ) {
						BSyncDBLogger.error(ex);
					}
					_dataManager.close(a_Action, null, null, a_DataOutput);
				} else {			
					// A resumable sync always closes the data manager with action 0, whatever
					// a_Action is. Item and folder statuses are handed over only while sending
					// items.
					try {
						a_DataOutput.writeInt(_state);
					}
					catch ( IOException ex  ) {
						BSyncDBLogger.error(ex);
					}
					saveMap(a_DataOutput);
					if ( isSendingItems() ) {
						_dataManager.close(BDataManager.SAVE, _databaseParameter.ItemsStatus, _databaseParameter.FoldersStatus, a_DataOutput);
					}
					else {
						_dataManager.close(BDataManager.SAVE, null, null, a_DataOutput);						
					}
				}
			} else {
				_dataManager.close(a_Action, null, null, null);
			}
			_dbOpen = false;
		}
	}

	/**
	 * pause synchronization 
	 */
	public void stop() {
		_suspend = true;
		_dataManager.stop(); 
	}

	/**
	 * inform engine that a new message is starting
	 */
	public void startMessage() {
		if ( !_suspend ) {
			// While suspended the list is kept, so terminate can still save it.
			_mapList.removeAllElements();
			// Switch to receiving only when the first Sync has gone out, every counted change was
			// sent, no remainder is pending and no item is half sent.
			if( !_firstSendSync && _state == STATE_SENDING_ITEMS && (_folderCount  + _itemCount) >= (_totalItems + _totalFolders) && _truncatedCmd == null && _eventInf.isEmpty()) {
				_state = STATE_RECEIVING_ITEMS;
				_itemCount = 0;
				_folderCount = 0;
				_totalItems = 0;
				_totalFolders = 0;
			}
		}
	}

	/**
	 * inform engine that a message is end
	 * @param a_Final true when it is the last message of the synchronization( action should be done)
	 * @param a_OtherEngine true if another engine is going to send information too(initiation)
	 */
	public void endMessage( boolean a_Final , boolean a_OtherEngine ) {
		// This is reset for each message; startSync sets it again when a Sync arrives.
		_receiveStartSync = false;
		if ( !_suspend ) {
			// Gets received by the final message are answered before the sync can end.
			if ( a_Final && _state == STATE_RECEIVING_ITEMS && isSendingResult() ) {
				_state = STATE_SENDING_RESULTS;
			} else if ( !isSendingResult() &&( (a_Final && (_state == STATE_RECEIVING_ITEMS || _state == STATE_SYNC_FINALIZING)) || (!_firstSendSync && _state == STATE_RECEIVING_ITEMS  && PARSERENUM.SyncMode.isExportMode(_databaseParameter.nSyncTask) &&  _syncItemRef.size() == 0) )) {
				if ( _mapList.size()== 0) {
					close();
				} else {
					if (_syncEvent != null && !a_OtherEngine) {
						_syncEvent.event(CLIENTENUM.SyncState.FINALIZING, _databaseParameter.DbId, null);
					}
					_state = STATE_SYNC_FINALIZING;
				}
			}
		}
	}	
	
	/**
	 * Return all information about databases parameters
	 * @return databases parameters
	 */
	public TDataBaseParameters getDataBaseParameters() {
		return _databaseParameter;
	}
	
	/**
	 * Get devinf information stored in the databases
	 * @return DevInf information of the database
	 */
	public TDataStore getDataStore() {
		return _dataManager.getDataStore();
	}
	
	/**
	 * Initialise DevInf information of the database
	 * @param a_DataStore DevInf information of the database
	 */
	public void setDataStore( TDataStore a_DataStore ) {
		_dataManager.setDataStore(a_DataStore);
	}

	/**
	 * Set last error for this database ( if one message could have generate an error)
	 * @param a_RetCode last error 
	 */
	public void setLastError(int a_RetCode) {
		_databaseParameter.LastError = a_RetCode;
	}

	/**
	 * return true if the engine has the devinf value of the remote database, false otherwise
	 * @return true if the engine has the devinf value of the remote database, false otherwise
	 */
	public boolean sendDevInf() {
		return _dataManager.sendDevInf(); 
	}

	/**
	 * Return the name of the remote database
	 * @return the name of the remote database
	 */
	public String getServerDbName() {
		return _databaseParameter.RemoteName;
	}

	/**
	 * Return true id the synchronization is terminated( normal or not)
	 * @return true id the synchronization is terminated( normal or not)
	 */
	public boolean isTerminated() {
		return _state == STATE_SYNC_TERMINATED || _state == STATE_ERROR;
	}

	/**
	 * Return true id the synchronization is waiting to start a new sync
	 * @return true id the synchronization is waiting to start a new sync
	 */
	public boolean isWaitingForSync() {
		// Stays true after sendAlert until sendItems has run once.
		return _state == STATE_WAITING_FOR_SYNC || _firstSendSync;
	}

	/**
	 * Return true id the synchronization is sending items
	 * @return true id the synchronization is sending items
	 */
	public boolean isSendingItems() {
		return _state == STATE_SENDING_ITEMS;
	}

	/**
	 * Return true id the synchronization is sending results( related to get)
	 * @return true id the synchronization is sending results
	 */
	public boolean isSendingResults() {
		return _state == STATE_SENDING_RESULTS;
	}

	/**
	 * Return true id the synchronization is waiting for items
	 * @return true id the synchronization is waiting for items
	 */
	public boolean isReceivingItems() {
		return _state == STATE_RECEIVING_ITEMS || _state == STATE_SYNC_FINALIZING;
	}

	/**
	 * return true if status corresponding to a sync cmd has been received, false otherwise
	 * @param a_CmdId status/cmdref
	 * @param a_MsgId status/MsgRef
	 * @return true  return true if status corresponding to a sync cmd has been received, false otherwise
	 */
	public boolean isSyncCmd(int a_CmdId, int a_MsgId) {
		boolean bRet = false;
		Enumeration<TItemRef> refs = _syncItemRef.elements();
		
		while( refs.hasMoreElements()) {
			TItemRef item = refs.nextElement();
			
			// The match is removed so the same status cannot match twice. The loop stops right
			// after, since the Vector changed under the enumeration.
			if ( item.CmdId == a_CmdId && item.MsgId == a_MsgId) {
				bRet = true;
				_syncItemRef.removeElement(item);
				break;
			}
		}
		return bRet;
	}

	/**
	 * Return Alert command to start synchronization with the remote server
	 * @return Alert command to start synchronization with the remote server
	 * @throws IOException
	 * @throws SyncException
	 */
	public TAlert sendAlert() throws IOException, SyncException {
		TAlert command = new TAlert();
			
		command.CmdId = _manager.getCmdId();
		command.Source = new TSourceTarget();
		command.Source.LocUri = _dataManager.getLocalName();
		command.Target = new TSourceTarget();
		command.Target.LocUri = _databaseParameter.RemoteName;
		if (_dataManager.getParameters() != null) {
			// The parameters are appended straight to the remote URI.
			command.Target.LocUri += _dataManager.getParameters();
		}
		
		command.NewSync = BUtils.dateToUTC(new Date(_dataManager.getNewSyncDate()));
		
		String recordFilter = _dataManager.getFilterRecord();
		TProperty[] fields = _dataManager.getFilterFields();
		
		// A record filter from the connector wins over the configured one. The configured one is
		// used only when it is non-empty.
		if (recordFilter != null) {
			command.Target.Filter = new TFilter();			
			command.Target.Filter.Record = recordFilter;
			command.Target.Filter.FilterType = "INCLUSIVE";
		} else if (_databaseParameter.FilterRecord != null && _databaseParameter.FilterRecord.length() > 0) {
			command.Target.Filter = new TFilter();	
			command.Target.Filter.Record = _databaseParameter.FilterRecord;	
			command.Target.Filter.FieldProperties = _databaseParameter.FilterFields;
		}
		
		if (_manager.isBackupMode() && _databaseParameter.nSyncTask == PARSERENUM.SyncMode.CLIENT_1WAY_SYNC) {
			if (command.Target.Filter == null) {				
				command.Target.Filter = new TFilter();
			}
			command.Target.Filter.FilterType = "BACKUP";
		}

		// Field filters follow the same rule and replace any FieldProperties set above.
		if (fields != null) {
			if (command.Target.Filter == null) {				
				command.Target.Filter = new TFilter();
			}
			command.Target.Filter.FieldType = "application/vnd.syncml-devinf+wbxml";
			command.Target.Filter.FieldProperties = fields;
		} else if (_databaseParameter.FilterFields != null && _databaseParameter.FilterFields.length > 0) {
			if (command.Target.Filter == null) {				
				command.Target.Filter = new TFilter();
			}
			command.Target.Filter.FieldType = "application/vnd.syncml-devinf+wbxml";
			command.Target.Filter.FieldProperties = _databaseParameter.FilterFields;
		}
		
		// A resume carries no LastSync anchor.
		if ( _state == STATE_RESUME ) {
			command.SyncMode = PARSERENUM.SyncMode.RESUME;
		} else {
			if ( _dataManager.isResfresh() && !PARSERENUM.SyncMode.isSlowMode(_databaseParameter.nSyncTask)) {
				// nSyncTask stays changed for the rest of the sync, so later slow-mode checks see
				// the slow mode.
				_databaseParameter.nSyncTask = PARSERENUM.SyncMode.toSlowSync(_databaseParameter.nSyncTask);
				command.SyncMode = _databaseParameter.nSyncTask;
			} else {
				command.SyncMode = _databaseParameter.nSyncTask;
				if (!PARSERENUM.SyncMode.isSlowMode(_databaseParameter.nSyncTask)) {
					command.LastSync = BUtils.dateToUTC(new Date(_dataManager.getLastSyncDate()));
				}
			} 
		}

		// The status for this Alert is matched through this reference.
		_syncItemRef.addElement(new TItemRef(command.CmdId, _manager.getMsgId()));
		_state = STATE_SENDING_ITEMS;
		
		return (command);
	}
	
	/**
	 * Normal termination of the synchronization. Not rollback and close all local databases
	 */
	private void close() {
		if (_syncEvent != null) {
			_syncEvent.event(CLIENTENUM.SyncState.END_SYNC,_databaseParameter.DbId,null);
		}
		_dataManager.close(BDataManager.SAVE, null, null, null);
		_dbOpen = false;
		_state = STATE_SYNC_TERMINATED;
	}

	/**
	 * this methods fill as much as possible the pending truncated item
	 * @param a_SyncCmd the item that has been truncated 
	 * @param a_Size the max size that the item can take
	 * @param a_TruncatedCmd the Truncated Item ready to be used as the next truncation 
	 * @return the item take from  a_TruncatedCmd that has to be send, null otherwise
	 */
	protected TCmd fillTruncatedItem( TCmd a_SyncCmd, int a_Size, TCmd a_TruncatedCmd ) {
		// Splits Items[0].Data at a_Size. With 1000 bytes and a_Size 300, a_TruncatedCmd is
		// returned with the first 300 bytes, Truncated set and Size 1000. a_SyncCmd keeps the last
		// 700 bytes in _truncatedCmd for the next message. Both parts carry the same CmdId. Data
		// must be non-null and a_Size at most its length.
		if ( a_Size > 0 ) {
			a_TruncatedCmd.CmdId = a_SyncCmd.CmdId;
			a_TruncatedCmd.Items = new TItem[1];
			a_TruncatedCmd.Items[0] = new TItem();
			a_TruncatedCmd.Items[0].Source = a_SyncCmd.Items[0].Source;
			a_TruncatedCmd.Items[0].SourceParent = a_SyncCmd.Items[0].SourceParent;
			a_TruncatedCmd.EncodingType = a_SyncCmd.EncodingType;
			// Size is the full length taken before the split, so the first chunk announces the
			// total.
			a_TruncatedCmd.Size = a_SyncCmd.Items[0].Data.length;
			a_TruncatedCmd.Items[0].Data = new byte[a_Size];
			a_TruncatedCmd.Items[0].Truncated = true;
				
			byte[] buffer = new byte[a_SyncCmd.Items[0].Data.length - a_Size];		
			
			for ( int i = 0; i < a_SyncCmd.Items[0].Data.length; i++ ) {
				if ( i < a_Size ) {
					a_TruncatedCmd.Items[0].Data[i] = a_SyncCmd.Items[0].Data[i];
				} else {
					buffer[i - a_Size] = a_SyncCmd.Items[0].Data[i];
				}
			}
			
			_truncatedCmd = a_SyncCmd;
			// The remainder keeps its own Truncated flag, Size and CmdId.
			_truncatedCmd.Items[0].Data = buffer;
			
			return a_TruncatedCmd;
		} else {
			// Nothing fits, so the whole command waits in _truncatedCmd and null is returned.
			_truncatedCmd = a_SyncCmd;
		}
		return null;
	}

	/**
	 * Return the number of items that have changed
	 * @param a_ReturnOnFirstChange true if we should stop when the first change is found( optimization to know if modification exists in the base)
	 * @return the number of items that have changed
	 * @throws SyncException
	 */
	public int getItemNumberOfChanges(boolean a_ReturnOnFirstChange) throws SyncException {
		checkNumberOfChanges(a_ReturnOnFirstChange); 
		return _totalItems;
	}

	/**
	 * Return the number of folder that have changed
	 * @param a_ReturnOnFirstChange true if we should stop when the first change is found( optimization to know if modification exists in the base)
	 * @return the number of items that have changed
	 * @throws SyncException
	 */
	public int getFolderNumberOfChanges(boolean a_ReturnOnFirstChange) throws SyncException {
		checkNumberOfChanges(a_ReturnOnFirstChange); 
		return _totalFolders;
	}
	
	/**
	 * Get the number of items or folders that have changed since the last synchronization
	 * @param a_ReturnOnFirstChange true if we should stop when the first change is found( optimization to know if modification exists in the base)
	 * @throws SyncException
	 */
	private void checkNumberOfChanges(boolean a_ReturnOnFirstChange) throws SyncException {
		// The scan runs once, but the counts are read on every call.
		if ( _totalItems == -1 ) {
			_dataManager.checkModifications(a_ReturnOnFirstChange);
			_dataManager.prepareItems();
		}
		_totalItems = _dataManager.getItemsChanges();
		_totalFolders = _dataManager.getFoldersChanges();
	}
	
	/**
	 * Send all items modification since the last synchronization
	 * @param a_Writer object used to write commands
	 * @return true if all modified items have been sended, false if the process has been interrupted
	 * @throws SyncException
	 * @throws IOException
	 */
	public boolean sendItems( BSyncMLWriter a_Writer ) throws SyncException, IOException {
		boolean bRet = false;
		TStartSync start = new TStartSync();
			
		start.CmdId = _manager.getCmdId();
		if ( !_manager.isSyncMLLight() ) {
			start.Source = new TSourceTarget();
			start.Source.LocUri = _dataManager.getLocalName();
		} else {
			start.NoResponse = true;
		}
		start.Target = new TSourceTarget();
		start.Target.LocUri = _databaseParameter.RemoteName;

		if (_firstSendSync) {
			_firstSendSync = false;
			if ( !_sendNoItems ) {
				checkNumberOfChanges(false);
				start.NumberOfChanges = _totalItems + _totalFolders;

				_itemCount = 0;
				_folderCount = 0;			
				_eventInf.ItemCount = _totalItems;
				_eventInf.FolderCount = _totalFolders;			
				if (_syncEvent != null) {
					_syncEvent.event(CLIENTENUM.SyncState.SENDING_NUMBER_OF_CHANGES,_databaseParameter.DbId, _eventInf);
				}
			} else if( PARSERENUM.SyncMode.isSlowMode(_databaseParameter.nSyncTask) ) {
				_dataManager.prepareItems();				
			}
		} else {
			start.NumberOfChanges = -1;
		}

		a_Writer.startSync(start);

		// From here on, only the commands of this Sync are awaited.
		_syncItemRef.removeAllElements();
		_syncItemRef.addElement(new TItemRef(start.CmdId, _manager.getMsgId()));

		if ( _sendNoItems ) {
			bRet = true;
		} else {
			bRet = getItems(a_Writer);
		}
		a_Writer.endSync();

		_truncatedItem = null;

		return bRet;
	}
	
	/**
	 * Send all results to get command received during previous synchronization
	 * @param a_Writer object used to write commands
	 * @return false if some results remain to be sent, true otherwise
	 * @throws SyncException
	 * @throws IOException
	 */
	public boolean sendResults( BSyncMLWriter a_Writer ) throws SyncException, IOException {
		if ( _dataManager.supportTruncatedItem() ) {
			return sendResultsByUid(a_Writer);
		} else {
			return sendResultsByArray(a_Writer);
		}
		
	}
	
	/**
	 * Send all results to get command received during previous synchronization( using _getList)
	 * @param a_Writer object used to write commands
	 * @return false if some results remain to be sent, true otherwise
	 * @throws SyncException
	 * @throws IOException
	 */
	public boolean sendResultsByUid( BSyncMLWriter a_Writer ) throws SyncException, IOException {
		boolean bRet = false;
		TResults cmd = null;
		TSyncItem item = null;
		TGetItem getItem = null;
		int itemNumber = 0;
		
		// On the first call the totals come from the pending gets. Later calls keep the counts
		// across messages.
		if ( _firstSendResult ) {
			_firstSendResult = false;
			_itemCount = 0;
			_folderCount = 0;			
			_totalItems = _getList.size();
			_totalFolders = 0;
			_eventInf.ItemCount = _totalItems;
			_eventInf.FolderCount = 0;			
			if (_syncEvent != null) {
				_syncEvent.event(CLIENTENUM.SyncState.SENDING_NUMBER_OF_CHANGES,_databaseParameter.DbId, _eventInf);
			}
		}

		Enumeration<TGetItem> en = _getList.elements();
		
		// A remainder left over from the previous message is sent before any new get.
		if ( _truncatedCmd == null ) {
			if ( en.hasMoreElements() ) {
				getItem = en.nextElement();
				itemNumber++;
				_itemCount++;
			} else {
				return true;
			}
		} else {
			cmd = (TResults)_truncatedCmd;
			_truncatedCmd = null;
		}
		
		while ( true ) {
			if ( getItem != null ) {				
				try {
					// getEntry is asked per id with the space left. A failure yields a Results
					// with no item, so the get still gets an answer.
					item = _dataManager.getEntry(getItem.Id, a_Writer.getFreeSize());
				} catch( SyncException e ) {
					BSyncDBLogger.error(e);
					item = null;
				}
				if ( item != null ) {
					if (_eventInf.ItemId == null || !_eventInf.ItemId.equalsIgnoreCase(item.ClientId)) {
						_eventInf.SendedSize = item.Offset;						
					}
					_eventInf.Display = item.Display;
					_eventInf.ItemId = item.ClientId;
					_eventInf.Folder = item.Folder;
				}
				cmd = new TResults();
				cmd.CmdId = _manager.getCmdId();
				cmd.CmdRef = getItem.CmdRef;
				cmd.MsgRef = getItem.MsgRef;
				cmd.TargetRef = getItem.TargetRef;
				if ( item != null ) {
					cmd.Items = new TItem[1];
					cmd.Items[0] = new TItem();
					cmd.Items[0].Truncated = false;
					cmd.Items[0].Source = new TSourceTarget();
					cmd.Items[0].Source.LocUri = item.ClientId;
					cmd.Items[0].Data = item.Data;
					cmd.Items[0].Writer = item.Writer;
					cmd.EncodingType = item.EncodingType;
					if ( item.ClientParentId != null && item.ClientParentId.length() > 0) {
						cmd.Items[0].SourceParent = new TSourceTarget();
						cmd.Items[0].SourceParent.LocUri = item.ClientParentId;
					}

					if ( item.Truncated ) {						
						_eventInf.Size = item.Size;
						cmd.Items[0].Truncated = true;
						cmd.Size = item.Size;
						cmd.Offset = item.Offset;					
					} else if ( item.Data != null ) {
						_eventInf.Size = item.Data.length;
					} else if ( item.Writer != null ) {
						_eventInf.Size = item.Writer.getDataSize();
					}
				}
			}
			try {
				a_Writer.result(cmd);
				_syncItemRef.addElement(new TItemRef(cmd.CmdId, _manager.getMsgId()));							
			
				if ( cmd.Items != null ) {
					if ( cmd.Items[0].Data != null ) {
						_eventInf.SendedSize += cmd.Items[0].Data.length;
					} else if ( cmd.Items[0].Writer != null ) {
						_eventInf.SendedSize += cmd.Items[0].Writer.getDataSize();
					}
				}
				_eventInf.SendedItem = _itemCount;
				_eventInf.SendedFolder = _folderCount;			
				_eventInf.ItemCount = _totalItems;
				_eventInf.FolderCount = _totalFolders;			
				if (_syncEvent != null) {
					_syncEvent.event(CLIENTENUM.SyncState.SENDING_ITEMS,_databaseParameter.DbId, _eventInf);
				}

				// A truncated item stays at the head of _getList because itemNumber is undone. The
				// next message then fetches its next chunk by the same id.
				if ( item != null && item.Truncated ) {
					itemNumber--;
					_itemCount--;
					bRet = true;
					break;
				} else {
					_eventInf.clear();
				}
			}
			catch ( SyncParserException e ) {					
				if ( e.getExceptionType() == SyncParserException.BUFFER_OVERFLOW ) {
					// For exception type 7, the int parameter is used as the number of bytes that
					// still fit in the message.
					int realSize = e.getIntParameter();
					
					// With too little room for a chunk, the get is uncounted and left in the list
					// for the next message.
					if ( realSize < a_Writer.getLowerSize() ) {
						itemNumber--;
						_itemCount--;
					} else {
						if ( cmd.Items != null ) {
							cmd = (TResults)fillTruncatedItem(cmd, realSize, new TResults(cmd.TargetRef));
							try {
								a_Writer.result(cmd);
							} catch ( SyncParserException ex ) {
								BSyncDBLogger.error(ex);
								throw new IOException();
							}
						} else {
							// A Results with no item cannot be split, so it is written whole next
							// time.
							_truncatedCmd = cmd;
						}

						_syncItemRef.addElement(new TItemRef(cmd.CmdId, _manager.getMsgId()));							

						if ( cmd.Items != null ) {
							_eventInf.SendedSize += cmd.Items[0].Data.length;
						}
						_eventInf.SendedItem = _itemCount;
						_eventInf.SendedFolder = _folderCount;
						_eventInf.ItemCount = _totalItems;
						_eventInf.FolderCount = _totalFolders;			
						if (_syncEvent != null) {
							_syncEvent.event(CLIENTENUM.SyncState.SENDING_ITEMS,_databaseParameter.DbId, _eventInf);
						}
					}
					bRet = true;
					break;
				} else {
					BSyncDBLogger.error(e);
					throw new IOException();
				}
			}
			// Stop when the message is nearly full. With a truncation-capable connector, also stop
			// after one plain item while more remain, so each such item gets its own message.
			if ( a_Writer.getFreeSize() < a_Writer.getLowerSize() || 
					( _dataManager.supportTruncatedItem() && item != null && !item.Folder && !item.FieldLevel && ( item.Truncated || (_folderCount  + _itemCount) < (_totalItems + _totalFolders) ) ) ) {
				bRet = true;
				break;
			}
			if ( en.hasMoreElements() ) {
				getItem = en.nextElement();
				itemNumber++;
				_itemCount++;
			} else {
				getItem = null;
			}
			
			if ( _suspend || getItem == null ) {
				break;
			}
		}
		// Returns true when finished or suspended, and false when results remain. Only the gets
		// handled in this message are removed from the head of the list.
		if ( _suspend ) {
			_getList.removeAllElements();
			_truncatedItem = null;
			bRet = true;
		} else {
			if ( !bRet ) {
				_getList.removeAllElements();
				_truncatedItem = null;
				_state = STATE_SYNC_FINALIZING; 
				bRet = true;
			} else {
				for ( int i = 0; i < itemNumber; i++ ) {
					_getList.removeElementAt(0);
				}
				bRet = false;
			}
		}

		return bRet;
	}


	/**
	 * Send all results to get command received during previous synchronization( using _getItems)
	 * @param a_Writer object used to write commands
	 * @return false if some results remain to be sent, true otherwise
	 * @throws SyncException
	 * @throws IOException
	 */
	public boolean sendResultsByArray( BSyncMLWriter a_Writer ) throws SyncException, IOException {
		boolean bRet = false;
		TResults cmd = null;
		TSyncItem item = null;
		int itemNumber = 0;
		
		// The gets are moved into two arrays once. After this _getList is null, and
		// isSendingResult looks at _getItems instead.
		if ( _firstSendResult ) {
			_firstSendResult = false;
			_itemCount = 0;
			_folderCount = 0;			
			_totalItems = _getList.size();
			_totalFolders = 0;
			_eventInf.ItemCount = _totalItems;
			_eventInf.FolderCount = 0;			
			if (_syncEvent != null) {
				_syncEvent.event(CLIENTENUM.SyncState.SENDING_NUMBER_OF_CHANGES,_databaseParameter.DbId, _eventInf);
			}
			_getItems = new TGetItem[_totalItems];
			_getIds = new String[_totalItems];
			_getList.copyInto(_getItems);
			_getList.removeAllElements();
			_getList = null;
			for (int i = 0; i < _getIds.length; i++) {
				_getIds[i] = _getItems[i].Id;
			}
		}

		
		if ( _truncatedCmd != null ) {
			cmd = (TResults)_truncatedCmd;
			_truncatedCmd = null;
		}

		while ( true ) {
			if ( cmd == null ) {
				try {
					// The whole id array is passed, and item.Pos tells which get was answered.
					item = _dataManager.getEntry(_getIds, a_Writer.getFreeSize());
					itemNumber++;
					_itemCount++;
				} catch( SyncException e ) {
					BSyncDBLogger.error(e);
					item = null;
				}
			
				if ( item != null ) {
					if (_eventInf.ItemId == null || !_eventInf.ItemId.equalsIgnoreCase(item.ClientId)) {
						_eventInf.SendedSize = item.Offset;						
					}
					_eventInf.Display = item.Display;
					_eventInf.ItemId = item.ClientId;
					_eventInf.Folder = item.Folder;
				}
				cmd = new TResults();
				cmd.CmdId = _manager.getCmdId();
				if ( item != null ) {
					cmd.CmdRef = _getItems[item.Pos].CmdRef;
					cmd.MsgRef = _getItems[item.Pos].MsgRef;
					cmd.TargetRef = _getItems[item.Pos].TargetRef;
					cmd.Items = new TItem[1];
					cmd.Items[0] = new TItem();
					cmd.Items[0].Truncated = false;
					cmd.Items[0].Source = new TSourceTarget();
					cmd.Items[0].Source.LocUri = item.ClientId;
					cmd.Items[0].Data = item.Data;
					cmd.Items[0].Writer = item.Writer;
					cmd.EncodingType = item.EncodingType;
					if ( item.ClientParentId != null && item.ClientParentId.length() > 0) {
						cmd.Items[0].SourceParent = new TSourceTarget();
						cmd.Items[0].SourceParent.LocUri = item.ClientParentId;
					}

					if ( item.Truncated ) {						
						_eventInf.Size = item.Size;
						cmd.Items[0].Truncated = true;
						cmd.Size = item.Size;
						cmd.Offset = item.Offset;					
					} else if ( item.Data != null ) {
						_eventInf.Size = item.Data.length;
					} else if ( item.Writer != null ) {
						_eventInf.Size = item.Writer.getDataSize();
					}
				}
			}
			try {
				a_Writer.result(cmd);
				_syncItemRef.addElement(new TItemRef(cmd.CmdId, _manager.getMsgId()));							
			
				if ( cmd.Items != null ) {
					if ( cmd.Items[0].Data != null ) {
						_eventInf.SendedSize += cmd.Items[0].Data.length;
					} else if ( cmd.Items[0].Writer != null ) {
						_eventInf.SendedSize += cmd.Items[0].Writer.getDataSize();
					}
				}
				_eventInf.SendedItem = _itemCount;
				_eventInf.SendedFolder = _folderCount;			
				_eventInf.ItemCount = _totalItems;
				_eventInf.FolderCount = _totalFolders;			
				if (_syncEvent != null) {
					_syncEvent.event(CLIENTENUM.SyncState.SENDING_ITEMS,_databaseParameter.DbId, _eventInf);
				}

				if ( item != null && item.Truncated ) {
					itemNumber--;
					_itemCount--;
					bRet = true;
					break;
				} else {
					// the item has been add, we can free the item in the get
					if ( item != null ) {
						// Answered entries are nulled in both arrays; a truncated one stays until
						// its last chunk is written.
						_getItems[item.Pos] = null;
						_getIds[item.Pos] = null;
					}
					_eventInf.clear();
				}
			}
			catch ( SyncParserException e ) {					
				if ( e.getExceptionType() == SyncParserException.BUFFER_OVERFLOW ) {
					int realSize = e.getIntParameter();
					
					if ( realSize >= a_Writer.getLowerSize() && cmd.Items != null ) {
						cmd = (TResults)fillTruncatedItem(cmd, realSize, new TResults(cmd.TargetRef));
						try {
							a_Writer.result(cmd);
						} catch ( SyncParserException ex ) {
							BSyncDBLogger.error(e);
							throw new IOException();
						}

						// the item has been add, we can free the item in the get
						_getItems[item.Pos] = null;
						_getIds[item.Pos] = null;
						
						_syncItemRef.addElement(new TItemRef(cmd.CmdId, _manager.getMsgId()));							
	
						_eventInf.SendedSize += cmd.Items[0].Data.length;
						_eventInf.SendedItem = _itemCount;
						_eventInf.SendedFolder = _folderCount;
						_eventInf.ItemCount = _totalItems;
						_eventInf.FolderCount = _totalFolders;			
						if (_syncEvent != null) {
							_syncEvent.event(CLIENTENUM.SyncState.SENDING_ITEMS,_databaseParameter.DbId, _eventInf);
						}
					} else {
						// With too little room, or nothing to split, the command is kept whole and
						// written next call with the same CmdId.
						_truncatedCmd = cmd;
					}
					bRet = true;
					break;
				} else {
					BSyncDBLogger.error(e);
					throw new IOException();
				}
			}
			if ( a_Writer.getFreeSize() < a_Writer.getLowerSize() || 
					( _dataManager.supportTruncatedItem() && item != null && !item.Folder && !item.FieldLevel && ( item.Truncated || (_folderCount  + _itemCount) < (_totalItems + _totalFolders) ) ) ) {
				bRet = true;
				break;
			}
			
			cmd = null;
			
			// _itemCount counts answered gets, so reaching the array length ends the results.
			if ( _suspend || _itemCount >= _getItems.length ) {
				break;
			}
		}
		
		if ( _suspend ) {
			_truncatedItem = null;
			_getItems = null;
			_getIds = null;
			bRet = true;
		} else {
			if ( !bRet ) {
				_truncatedItem = null;
				_state = STATE_SYNC_FINALIZING; 
				_getItems = null;
				_getIds = null;
				bRet = true;
			} else {
				bRet = false;
			}
		}

		return bRet;
	}

	/**
	 * Concrete sending of all modified items
	 * @param a_Writer object used to write command
	 * @return true if all items have been sent, false otherwise
	 * @throws IOException
	 */
	private boolean getItems( BSyncMLWriter a_Writer ) throws IOException {
		boolean bRet = false;
		boolean bStop = false;
		TSyncCmd cmd = null;
		TSyncItem item = null;

		// Order within one Sync: replaced items, then deletes, then moves. When a message fills
		// up, each stage resumes next time from what it saved: _truncatedCmd, _deletedId or
		// _movedItem.
		if ( _truncatedCmd == null ) {
			boolean itemBlocked;
			// A failing entry is skipped but counted, so the progress count can still reach the
			// total.
			do {
				itemBlocked = false;
				try {
					item = _dataManager.getNextReplaced(a_Writer.getFreeSize());
				}
				catch( SyncException e ) {
					BSyncDBLogger.error(e);
					_itemCount++;
					itemBlocked = true;
				}
			} while( itemBlocked);
			// A later chunk of the item already in progress is not counted a second time.
			if ( item != null && item.ClientId != null && ( _eventInf == null || _eventInf.ItemId == null || !_eventInf.ItemId.equals(item.ClientId)) ) {
				if ( item.Folder ) {
					_folderCount++;
				} else {
					_itemCount++;
				}
			}
		} else {
			cmd = (TSyncCmd)_truncatedCmd;
			_truncatedCmd = null;
		}
		
		if ( item != null || cmd != null ) {			
			while ( true ) {				
				if ( item != null ) {
					if (_eventInf.ItemId == null || !_eventInf.ItemId.equalsIgnoreCase(item.ClientId)) {
						_eventInf.SendedSize = item.Offset;						
					}
					_eventInf.Display = item.Display;
					_eventInf.ItemId = item.ClientId;
					_eventInf.Folder = item.Folder;

					cmd = new TSyncCmd(PARSERENUM.SyncCmd.Replace);
					cmd.CmdId = _manager.getCmdId();
					cmd.FieldLevel = item.FieldLevel;
					cmd.Items = new TItem[1];
					cmd.Items[0] = new TItem();
					cmd.Items[0].Truncated = false;
					cmd.Items[0].Source = new TSourceTarget();
					cmd.Items[0].Source.LocUri = item.ClientId;
					cmd.Items[0].Data = item.Data;
					cmd.Items[0].Writer = item.Writer;
					cmd.EncodingType = item.EncodingType;
					cmd.EncodingVersion = item.EncodingVersion;
					if ( item.ClientParentId != null && item.ClientParentId.length() > 0) {
						cmd.Items[0].SourceParent = new TSourceTarget();
						cmd.Items[0].SourceParent.LocUri = item.ClientParentId;
					}
	
					if ( item.Truncated ) {						
						_eventInf.Size = item.Size;
						cmd.Items[0].Truncated = true;
						cmd.Size = item.Size;
						cmd.Offset = item.Offset;					
					} else if ( item.Data != null ) {
						_eventInf.Size = item.Data.length;
					} else if ( item.Writer != null ) {
						_eventInf.Size = item.Writer.getDataSize();
					}
					
					if ( item.State == TSyncId.STATE_NEW ) {
						addSyncResult(item.ClientId, item.Folder, CLIENTENUM.ResultType.ADD_ON_SERVER, CLIENTENUM.ItemStatus.SENDING);
					} else if ( item.State != TSyncId.STATE_TRUNCATED ) {
						addSyncResult(item.ClientId, item.Folder, CLIENTENUM.ResultType.UPDATE_ON_SERVER, CLIENTENUM.ItemStatus.SENDING);
					}
				}
				try {
					a_Writer.replace(cmd);					
					_syncItemRef.addElement(new TItemRef(cmd.CmdId, _manager.getMsgId()));
				
					if ( cmd.Items[0].Data != null ) {
						_eventInf.SendedSize += cmd.Items[0].Data.length;						
					} else if ( cmd.Items[0].Writer != null ) {
						_eventInf.SendedSize += cmd.Items[0].Writer.getDataSize();						
					}
					_eventInf.SendedItem = _itemCount;
					_eventInf.SendedFolder = _folderCount;			
					_eventInf.ItemCount = _totalItems;
					_eventInf.FolderCount = _totalFolders;			
					if (_syncEvent != null) {
						_syncEvent.event(CLIENTENUM.SyncState.SENDING_ITEMS,_databaseParameter.DbId, _eventInf);
					}
	
					if ( item != null && item.Truncated ) {
						bStop = true;
						break;
					} else {
						_eventInf.clear();
					}
				}
				catch ( SyncParserException e ) {					
					if ( e.getExceptionType() == SyncParserException.BUFFER_OVERFLOW ) {
						// nextCmd is null when nothing fits; the whole command then waits in
						// _truncatedCmd.
						TSyncCmd nextCmd = (TSyncCmd)fillTruncatedItem(cmd, e.getIntParameter(), new TSyncCmd(cmd.Cmd));
						
						if ( nextCmd != null ) {
							_eventInf.SendedSize += nextCmd.Items[0].Data.length;												
							_eventInf.SendedItem = _itemCount;
							_eventInf.SendedFolder = _folderCount;
							_eventInf.ItemCount = _totalItems;
							_eventInf.FolderCount = _totalFolders;			
							if (_syncEvent != null) {
								_syncEvent.event( CLIENTENUM.SyncState.SENDING_ITEMS,_databaseParameter.DbId, _eventInf);
							}
	
							try { 
								a_Writer.replace(nextCmd);
							} catch ( SyncParserException ex ) {
								BSyncDBLogger.error(e);
								throw new IOException();
							}

							_syncItemRef.addElement(new TItemRef(nextCmd.CmdId, _manager.getMsgId()));
						} 
						bStop = true;
						break;
					} else {
						BSyncDBLogger.error(e);
						throw new IOException();
					}
				}
				// The message ends when under 200 bytes are free, or, with oneItemPerPackage,
				// after each item that is neither a folder nor field level. In both cases it ends
				// only if something remains to send.
				if ( a_Writer.getFreeSize() < 200 || ( _dataManager.oneItemPerPackage() && (item == null || (!item.Folder && !item.FieldLevel)) )) {
					if ( (item != null && item.Truncated) || (_folderCount  + _itemCount) < (_totalItems + _totalFolders) ) {
						bStop = true;
						break;
					}
				}
				boolean itemBlocked;
				do {
					itemBlocked = false;

					try {
						item = _dataManager.getNextReplaced(a_Writer.getFreeSize());
					}
					catch( SyncException e ) {
						BSyncDBLogger.error(e);
						_itemCount++;
						itemBlocked = true;
					}
				} while( itemBlocked);				

				if ( item != null ) {
					if ( item.Folder ) {
						_folderCount++;
					} else {
						_itemCount++;
					}
				}
				if ( item != null && _suspend ) {
					bStop = true;
					break;
				}
	
				if ( item == null ) {
					break;
				}
			}
			if(item == null)
			{
				// The connector ran out before the counted total. The count is raised to the total
				// so startMessage can still switch to receiving.
				if(_itemCount < _totalItems)
				{
					_itemCount = _totalItems;
					BSyncDBLogger.error("we stop the synchronization on the database "+_databaseParameter.RemoteName+" because the connector return null on a getEntrie call");
				}
			}
			BSyncDBLogger.debug("end send items, itemcount ="+_itemCount+" totalItems ="+_totalItems+" Stop = "+ bStop + " Free = " + a_Writer.getFreeSize());
		}
		
		if ( !bStop ) {
			String uid;
	
			// A delete that did not fit in the previous message is sent first.
			if ( _deletedId == null ) {
				uid = _dataManager.getNextDeleted();
			} else {
				uid = _deletedId;
			} 
			
			if ( uid != null ) {
				do {
					_itemCount++;
					TSyncCmd delete = new TSyncCmd(PARSERENUM.SyncCmd.Delete);
					try {
						delete.CmdId = _manager.getCmdId();
						delete.Items = new TItem[1];
						delete.Items[0] = new TItem();
						delete.Items[0].Source = new TSourceTarget();
						delete.Items[0].Source .LocUri = uid;
						if ( _dataManager.useSoftDelete() ) {
							delete.SoftDelete = true;  
						}
						a_Writer.delete(delete);
	
						_eventInf.SendedItem = _itemCount;
						_eventInf.ItemCount = _totalItems;
						_eventInf.FolderCount = _totalFolders;			
						if (_syncEvent != null) {
							_syncEvent.event( CLIENTENUM.SyncState.SENDING_ITEMS,_databaseParameter.DbId, _eventInf);
						}
					}
					catch ( SyncParserException e ) {
						if ( e.getExceptionType() == SyncParserException.BUFFER_OVERFLOW ) {
							// The count is undone, and uid is kept in _deletedId to be retried in
							// the next message.
							_itemCount--;
							bStop = true;
							break;
						} else {
							throw new IOException();
						}
					}				
					_syncItemRef.addElement(new TItemRef(delete.CmdId, _manager.getMsgId()));
					addSyncResult(uid, false, CLIENTENUM.ResultType.DELETE_ON_SERVER, CLIENTENUM.ItemStatus.SENDING);
					uid = _dataManager.getNextDeleted();
					
					// The next uid has already been taken from the connector, so it is kept in
					// _deletedId rather than fetched again.
					if ( uid != null && _suspend ) {
						bStop = true;
						break;
					}
					_eventInf.clear();
				} while( uid != null );
			}
			
			if ( bStop ) {
				_deletedId = uid;
			} else {
				_deletedId = null;
				if ( _movedItem == null ) {
					item = _dataManager.getNextMoved();
				} else {
					item = _movedItem;
				}
				
				if ( item != null ) {
					while ( true ) {			
						if ( item.Folder ) {
							_folderCount++;
						} else {
							_itemCount++;
						}
	
						try {
							TSyncCmd move = new TSyncCmd(PARSERENUM.SyncCmd.Move);
							move.CmdId = _manager.getCmdId();
							move.Items = new TItem[1];
							move.Items[0] = new TItem();
							move.Items[0].Source = new TSourceTarget();
							move.Items[0].Source.LocUri = item.ClientId;
							move.Items[0].SourceParent = new TSourceTarget();
							move.Items[0].SourceParent.LocUri = item.ClientParentId;	
							move.EncodingType = item.EncodingType;							
							a_Writer.move(move);
	
							_eventInf.SendedItem = _itemCount;
							_eventInf.SendedFolder = _folderCount;			
							_eventInf.ItemCount = _totalItems;
							_eventInf.FolderCount = _totalFolders;			
							if (_syncEvent != null) {
								_syncEvent.event( CLIENTENUM.SyncState.SENDING_ITEMS,_databaseParameter.DbId, _eventInf);
							}
						}
						catch ( SyncParserException e ) {					
							if ( e.getExceptionType() == SyncParserException.BUFFER_OVERFLOW ) {
								bStop = true;
								break;
							} else {
								throw new IOException();
							}
						}
						item = _dataManager.getNextMoved();
						if ( item != null && _suspend ) {
							bStop = true;
							break;
						}
							
						_eventInf.clear();
						if ( item == null ) {
							break;
						}
					} 
				}
				
				if ( bStop) {
					// This is the resume point for moves; it is null once the move list is
					// exhausted.
					_movedItem = item;
				} else {
					// True only once replaced, deleted and moved items have all been written.
					bRet = true;
				}
			}
		}
		
		return bRet;
	}
	
	/**
	 * Send the mapping information( client id / server id ) to be able to find the information on the server and client side
	 * @param a_Writer object used to write command
	 * @throws IOException
	 */
	public void sendMap( BSyncMLWriter a_Writer ) throws IOException {
		if ( _mapList.size() > 0 ) {
			int i = 0;
			Enumeration<TMapItem> en = _mapList.elements();
			TMap command = new TMap();
			
			command.CmdId = _manager.getCmdId();
			
			command.Source = new TSourceTarget();
			command.Source.LocUri = _dataManager.getLocalName();
			
			command.Target = new TSourceTarget();
			command.Target.LocUri = _databaseParameter.RemoteName;
			
			command.Items = new TMapItem[_mapList.size()];
			
			while ( en.hasMoreElements() ) {
				command.Items[i++] = en.nextElement();
			}
			// The status for this Map closes a finalizing sync through status().
			_syncItemRef.addElement(new TItemRef(command.CmdId, _manager.getMsgId()));
			
			a_Writer.map(command);
		}
	}
	
	/**
	 * 
	 * Information about synchronization received from the remote server
	 * @param a_StartSync information about the number of command etc...
	 */
	public void startSync( TStartSync a_StartSync ) {
		_receiveStartSync = true;
		if ( _firstReceiveSync ) {
			_firstReceiveSync = false;
			_totalItems = a_StartSync.NumberOfChanges;
			_itemCount = 0;
			_folderCount = 0;	
			_eventInf.ItemCount = _totalItems;
			_eventInf.FolderCount = _totalFolders;			
			_eventInf.Size = a_StartSync.ItemsCount;
			if (_syncEvent != null) {
				_syncEvent.event(CLIENTENUM.SyncState.RECEIVING_NUMBER_OF_CHANGES,_databaseParameter.DbId, _eventInf);
			}
		}
	}
	
	/**
	 * One item has been deleted on the remote server
	 * @param a_Item Information for the deletion
	 */
	public void listDeleted( TSyncCmd a_Item ) {
		_itemCount++;

		TStatus stat = new TStatus();
		
		stat.Cmd = a_Item.Cmd; 
		stat.CmdRef = a_Item.CmdId; 
		stat.MsgRef = _manager.getMsgId(); 
		stat.TargetRef = a_Item.Items[0].Target.LocUri;

		int retCode = _dataManager.deleteEntry(a_Item.Items[0].Target.LocUri);
		
		// A 0 from the connector is reported as 200; any other code is passed through as the
		// status.
		if ( retCode == 0 ) {
			stat.RetCode = PARSERENUM.RetCode.STATUS_OK;
		} else {
			stat.RetCode = retCode;
		} 
		
		_eventInf.SendedItem = _itemCount;
		_eventInf.SendedFolder = _folderCount;
		_eventInf.ItemCount = _totalItems;
		_eventInf.FolderCount = _totalFolders;
		if (_syncEvent != null) {
			_syncEvent.event( CLIENTENUM.SyncState.RECEIVING_ITEMS,_databaseParameter.DbId, _eventInf);
		}

		_manager.getStatusList().addElement(stat);

		if(stat.TargetRef != null) addSyncResult(stat.TargetRef, false, CLIENTENUM.ResultType.DELETE_ON_CLIENT, stat.RetCode);
	}
	
	/**
	 * One item has been moved on the remote server
	 * @param a_Item Information for the move ( new location of the item)
	 */
	public final void listMoved( TSyncCmd a_Item )
	{
		_itemCount++;

		TStatus stat = new TStatus();
		
		stat.Cmd = a_Item.Cmd; 
		stat.CmdRef = a_Item.CmdId; 
		stat.MsgRef = _manager.getMsgId(); 
		stat.TargetRef = a_Item.Items[0].Target.LocUri;

		String targetLocUri = null;
		String originLocUri = null;
		
		if ( a_Item.Items[0].TargetParent != null && a_Item.Items[0].TargetParent.LocUri != null ) {
			// "/" as the target parent is passed as null. The source parent is used only when no
			// target parent is given.
			if (!a_Item.Items[0].TargetParent.LocUri.equals("/")) {
				targetLocUri = a_Item.Items[0].TargetParent.LocUri;
			}
		} else if ( a_Item.Items[0].SourceParent != null && a_Item.Items[0].SourceParent.LocUri != null ) {
			originLocUri = a_Item.Items[0].SourceParent.LocUri;
		}
		
		int retCode = _dataManager.moveEntry(a_Item.Items[0].Target.LocUri, targetLocUri, originLocUri);
		
		if ( retCode == 0 ) {
			stat.RetCode = PARSERENUM.RetCode.STATUS_OK;
		} else {
			stat.RetCode = retCode;
		} 
		
		_eventInf.SendedItem = _itemCount;
		_eventInf.SendedFolder = _folderCount;
		_eventInf.ItemCount = _totalItems;
		_eventInf.FolderCount = _totalFolders;
		if (_syncEvent != null) {
			_syncEvent.event( CLIENTENUM.SyncState.RECEIVING_ITEMS,_databaseParameter.DbId, _eventInf);
		}

		_manager.getStatusList().addElement(stat);
		
		if(stat.TargetRef != null) addSyncResult(stat.TargetRef, false, 3, stat.RetCode);
	}
	
	/**
	 * event sent to notify sinchronization engine of the current progress of an item on the remote server
	 * @param a_SyncCmd command received by the server
	 * @param a_SyncItem Item truncated
	 */
	private void receivingItem( TSyncCmd a_SyncCmd, TSyncItem a_SyncItem ) {
		// Only a non-truncated (last) chunk counts. A truncation-capable connector shows the item
		// as started while its chunks arrive.
		if ( !a_SyncCmd.Items[0].Truncated ) {
			_itemCount++;
			_eventInf.SendedItem = _itemCount;
		} else {
			_eventInf.SendedItem = _itemCount;
			if ( _dataManager.supportTruncatedItem() ) {
				_eventInf.SendedItem++;
			}
		}
		
		if ( a_SyncCmd.Size > 0 ) {
			_eventInf.Size = a_SyncCmd.Size; 					
		}
		_eventInf.Display = a_SyncItem.Display;
		_eventInf.ItemId = a_SyncItem.ServerId;
		// The first chunk seeds the sent size from the item's offset.
		if (_eventInf.SendedSize == 0) {
			_eventInf.SendedSize = a_SyncItem.Offset;
		}
		if ( a_SyncCmd.Items[0].Data != null ) {
			_eventInf.SendedSize += a_SyncCmd.Items[0].Data.length;
		} else if ( a_SyncItem.Output != null ) {
			// A streamed item reports what its output has written so far.
			_eventInf.SendedSize = a_SyncItem.Output.currentSize;
		}
		_eventInf.ItemCount = _totalItems;
		_eventInf.FolderCount = _totalFolders;
		_eventInf.Folder = a_SyncItem.Folder;
		if (_syncEvent != null) {
			_syncEvent.event( CLIENTENUM.SyncState.RECEIVING_ITEMS,_databaseParameter.DbId, _eventInf);
		}

		if ( !a_SyncItem.Truncated ) {
			_eventInf.clear();
		}
	}
	
	/**
	 * event sent to notify sinchronization engine that an item has been received 
	 * @param a_SyncCmd command received by the server
	 * @return the output stream of the received item, or null
	 */
	public TOutputStream listReplace( TSyncCmd a_SyncCmd ) {
		TSyncItem syncItem = null;
		boolean bSupportTruncated = _dataManager.supportTruncatedItem();
		boolean bMapChange = false;
		TOutputStream out = null;
		TStatus stat = new TStatus();
		
		stat.Cmd = a_SyncCmd.Cmd; 
		stat.CmdRef = a_SyncCmd.CmdId; 
		stat.MsgRef = _manager.getMsgId(); 
		if(a_SyncCmd.Items[0].Source != null) stat.SourceRef = a_SyncCmd.Items[0].Source.LocUri;
		if(a_SyncCmd.Items[0].Target != null) stat.TargetRef = a_SyncCmd.Items[0].Target.LocUri;

		// After a resume, mappings saved by terminate but never acknowledged are reapplied here.
		// An incoming item that has a server id but no target gets its client id from _mapResume.
		// Each entry is used once, and the table is dropped once it is empty.
		if ( _mapResume != null && a_SyncCmd.Items[0].Source != null && a_SyncCmd.Items[0].Source.LocUri != null && 
				( a_SyncCmd.Items[0].Target == null || a_SyncCmd.Items[0].Target.LocUri == null ) ) {
			if ( a_SyncCmd.Items[0].Target == null ) {
				a_SyncCmd.Items[0].Target = new TSourceTarget();
			}
			a_SyncCmd.Items[0].Target.LocUri = _mapResume.remove(a_SyncCmd.Items[0].Source.LocUri);
			if ( a_SyncCmd.Items[0].Target.LocUri != null ) {
				// A restored mapping later turns status 200 into 201, so the pair goes back into
				// _mapList and is sent again.
				bMapChange = true;
			}
			if ( _mapResume.size() == 0 ) {
				_mapResume = null;
			}
		}
		
		// A connector that supports truncated items gets every chunk straight from replaceEntry
		// and may return an output stream for it. Otherwise chunks are joined in _truncatedItem,
		// and only the last one reaches the connector.
		if ( bSupportTruncated || ( !a_SyncCmd.Items[0].Truncated && _truncatedItem == null ) ) {
			syncItem = new TSyncItem();
			if ( a_SyncCmd.Items[0].Target != null ) {
				syncItem.ClientId = a_SyncCmd.Items[0].Target.LocUri;
			}
			if ( a_SyncCmd.Items[0].Source != null ) {
				syncItem.ServerId = a_SyncCmd.Items[0].Source.LocUri;
			}			
			if ( a_SyncCmd.Items[0].TargetParent != null ) {
				syncItem.ClientParentId = a_SyncCmd.Items[0].TargetParent.LocUri;
			}
			if ( a_SyncCmd.Items[0].SourceParent != null ) {
				syncItem.ServerParentId = a_SyncCmd.Items[0].SourceParent.LocUri;
			}
			syncItem.EncodingType = a_SyncCmd.EncodingType;
			
			syncItem.Data = a_SyncCmd.Items[0].Data;
			syncItem.Truncated = a_SyncCmd.Items[0].Truncated;
			syncItem.Offset = a_SyncCmd.Offset;
			syncItem.FieldLevel = a_SyncCmd.FieldLevel;					
						
			// LastError 420 is sticky. Once replaceEntry returns it, every later item is answered
			// 420 without calling the connector.
			if ( _databaseParameter.LastError == PARSERENUM.RetCode.DEVICE_FULL ) {
				stat.RetCode = PARSERENUM.RetCode.DEVICE_FULL;
			} else {
				stat.RetCode = _dataManager.replaceEntry(syncItem);
				if ( stat.RetCode == PARSERENUM.RetCode.DEVICE_FULL ) {
					_databaseParameter.LastError = stat.RetCode;
				}
				if (syncItem.Output != null && syncItem.Output.id == null) {
					syncItem.Output.id = syncItem.ServerId;	
				}
				out = syncItem.Output;
			} 

			receivingItem(a_SyncCmd, syncItem);
		} else {
			if ( _truncatedItem == null ) {
				_truncatedItem = new TSyncItem();
				if ( a_SyncCmd.Items[0].Target != null ) {
					_truncatedItem.ClientId = a_SyncCmd.Items[0].Target.LocUri;
				}
				if ( a_SyncCmd.Items[0].Source != null ) {
					_truncatedItem.ServerId = a_SyncCmd.Items[0].Source.LocUri;
				}			
				if ( a_SyncCmd.Items[0].TargetParent != null ) {
					_truncatedItem.ClientParentId = 
						a_SyncCmd.Items[0].TargetParent.LocUri;
				}
				if ( a_SyncCmd.Items[0].SourceParent != null ) {
					_truncatedItem.ServerParentId = a_SyncCmd.Items[0].SourceParent.LocUri;
				}
				_truncatedItem.EncodingType = a_SyncCmd.EncodingType;
				// The first allocation never exceeds the first chunk, whatever Size the command
				// declares; later chunks grow it. With Size 5000 and a 1000-byte first chunk, the
				// buffer starts at 1000 bytes.
				_truncatedItem.Data = new byte[(int)Math.min(Math.max(a_SyncCmd.Size, 0), a_SyncCmd.Items[0].Data.length)];
			}
			
			int chunkLength = a_SyncCmd.Items[0].Data.length;
			// The sum is taken as a long so the position plus the chunk length cannot wrap before
			// the capacity check.
			_truncatedItem.Data = ensureCapacity(_truncatedItem.Data, (long)_truncatedItemPos + chunkLength);
			System.arraycopy(a_SyncCmd.Items[0].Data, 0, _truncatedItem.Data, _truncatedItemPos, chunkLength);
			_truncatedItemPos += chunkLength;
			
			if ( !a_SyncCmd.Items[0].Truncated ) {
				// Growth can leave spare room, so the buffer is trimmed to exactly the bytes
				// received before the item is handed over.
				if ( _truncatedItem.Data.length != _truncatedItemPos ) {
					_truncatedItem.Data = Arrays.copyOf(_truncatedItem.Data, _truncatedItemPos);
				}
				if ( _databaseParameter.LastError == PARSERENUM.RetCode.DEVICE_FULL ) {
					stat.RetCode = PARSERENUM.RetCode.DEVICE_FULL;
				} else {
					stat.RetCode = _dataManager.replaceEntry(_truncatedItem);
					if ( stat.RetCode == PARSERENUM.RetCode.DEVICE_FULL ) {
						_databaseParameter.LastError = stat.RetCode;
					}
				}
				syncItem = _truncatedItem;
				
				// Both are reset together so the next truncated command starts a new buffer at
				// offset 0.
				_truncatedItemPos = 0;
				_truncatedItem = null;
	
				receivingItem(a_SyncCmd, syncItem);
			} else {
				// For an intermediate chunk the status is 213, with no counting, no sync result
				// and no map entry.
				stat.RetCode = PARSERENUM.RetCode.ITEM_BUFFERED;
			}
		}

		if ( bMapChange && stat.RetCode == PARSERENUM.RetCode.STATUS_OK ) {
			stat.RetCode = PARSERENUM.RetCode.ADDED;
		}
		_manager.getStatusList().addElement(stat);
		
		boolean bUpdate = true;
		
		// If there is still no client id after the replace, the status becomes 500 and the server
		// id stands in as client id.
		if ( stat.RetCode != PARSERENUM.RetCode.ITEM_BUFFERED && ( syncItem.ClientId == null || syncItem.ClientId.length() == 0 )) {
			if ( a_SyncCmd.Items[0].Target != null && a_SyncCmd.Items[0].Target.LocUri != null && 
					a_SyncCmd.Items[0].Target.LocUri.length() > 0 ) {
				bUpdate = true;
			} else {
				bUpdate = false;
			} 
			stat.RetCode = PARSERENUM.RetCode.COMMAND_FAILED;
			syncItem.ClientId = a_SyncCmd.Items[0].Source.LocUri; 
			if ( a_SyncCmd.Items[0].Truncated ) {
				_itemCount++;
			}
		} else if ( stat.RetCode == PARSERENUM.RetCode.ADDED ){
			// map only the new items
			bUpdate = false;
			if ( _databaseParameter.DbId != 16 ) {
				TMapItem mapItem = new TMapItem();
				
				mapItem.Source = new TSourceTarget();
				mapItem.Source.LocUri = syncItem.ClientId;
				mapItem.Target = new TSourceTarget();
				mapItem.Target.LocUri = syncItem.ServerId;
			
				_mapList.addElement(mapItem);
			} } 


		if ( stat.RetCode != PARSERENUM.RetCode.ITEM_BUFFERED ) {
			if ( bUpdate ) {
				addSyncResult(syncItem.ClientId, syncItem.Folder, CLIENTENUM.ResultType.UPDATE_ON_CLIENT, stat.RetCode);
			} else {
				addSyncResult(syncItem.ClientId, syncItem.Folder, CLIENTENUM.ResultType.ADD_ON_CLIENT, stat.RetCode);
			}
		}
		return out;
	}
	
	/**
	 * Grow a buffer so that it can hold at least the required number of bytes
	 * @param a_Buffer current buffer
	 * @param a_Required number of bytes the buffer must hold
	 * @return a buffer holding the current content with enough room
	 */
	private static byte[] ensureCapacity(byte[] a_Buffer, long a_Required) {
		if ( a_Required <= a_Buffer.length ) {
			return a_Buffer;
		}
		// The buffer doubles, or jumps to a_Required if that is larger, capped at
		// Integer.MAX_VALUE. Long math keeps length*2 from overflowing. 1000 bytes needing 1500
		// grow to 2000; needing 5000, they grow to 5000.
		long capacity = Math.min(Math.max((long)a_Buffer.length * 2, a_Required), Integer.MAX_VALUE);
		return Arrays.copyOf(a_Buffer, (int)capacity);
	}
	
	/**
	 * 
	 * @param a_Param the status to store in the engine information
	 */
	public void status(TStatus a_Param) {
		switch( a_Param.Cmd ) {
			case PARSERENUM.SyncCmd.Alert:
				// 508 refreshes the data manager and turns the task into its slow form for the
				// rest of the sync.
				if (a_Param.RetCode == PARSERENUM.RetCode.REFRESH_REQUIRED) {
					_dataManager.refresh();
					_databaseParameter.nSyncTask = PARSERENUM.SyncMode.toSlowSync(_databaseParameter.nSyncTask);
				} else if ( a_Param.RetCode != PARSERENUM.RetCode.STATUS_OK ) {
					_state = STATE_ERROR;
					break;
				}
				break;
			case PARSERENUM.SyncCmd.StartSync:
				if ( a_Param.RetCode != PARSERENUM.RetCode.STATUS_OK ) {
					_state = STATE_ERROR;
				}
				break;
			case PARSERENUM.SyncCmd.Result:
			case PARSERENUM.SyncCmd.Replace:
				if(a_Param.SourceRef != null && a_Param.SourceRef.length() > 0) {
					updateSyncResult(a_Param.SourceRef, a_Param.RetCode);
					_dataManager.itemStatus(a_Param.Cmd, a_Param.SourceRef, a_Param.RetCode);
					
					// With a truncation-capable connector, a status other than 213, 0 or 201 for
					// the item in progress reports it as fully sent.
					if ( _dataManager.supportTruncatedItem() && !_eventInf.isEmpty() ) {
						if ( a_Param.RetCode != PARSERENUM.RetCode.ITEM_BUFFERED && a_Param.RetCode != 0 && a_Param.RetCode != PARSERENUM.RetCode.ADDED ) { 
							_eventInf.SendedSize = _eventInf.Size; 
							if (_syncEvent != null) {
								_syncEvent.event(CLIENTENUM.SyncState.SENDING_ITEMS,_databaseParameter.DbId, _eventInf);
								_eventInf.clear();
							}
						}
					}
				}
				break;
			case PARSERENUM.SyncCmd.Delete:
				if(a_Param.SourceRef != null && a_Param.SourceRef.length() > 0) {
					updateSyncResult(a_Param.SourceRef, a_Param.RetCode);
					_dataManager.itemStatus(a_Param.Cmd, a_Param.SourceRef, a_Param.RetCode);
				}
				break;
			case PARSERENUM.SyncCmd.Map:
				if ( a_Param.RetCode != PARSERENUM.RetCode.STATUS_OK ) {
					_state = STATE_ERROR;
				}
				// This is reached only with status 200: the map was acknowledged and the sync
				// ends.
				if ( _state == STATE_SYNC_FINALIZING ) {
					close();
				}
				break;
		}
	}
	
	/**
	 * add an item to the list of item send that the remote server will process 
	 * @param a_Id id of the item sent 
	 * @param a_Folder true if it is a folder, false otherwise
	 * @param a_nType type of operation done on the server
	 * @param a_nError state of the item send( original error code received from the remote server)
	 */
	private void addSyncResult(String a_Id, boolean a_Folder, int a_nType, int a_nError) {
		if (a_Id == null) {
			return;
		}
		Hashtable<String, TSyncResult> results = a_Folder ? _databaseParameter.FoldersStatus : _databaseParameter.ItemsStatus;
		if (results == null) {
			results = new Hashtable<String, TSyncResult>();
			if (a_Folder) _databaseParameter.FoldersStatus = results; else _databaseParameter.ItemsStatus = results;
		}
		TSyncResult result = new TSyncResult();
		result.Id = a_Id;
		result.Type = a_nType;
		result.nError = a_nError;
		results.put(a_Id, result);
	}

	/**
	 * Update request status receive on the server for this item
	 * @param a_Id Item if
	 * @param a_nError Item status
	 */
	private void updateSyncResult(String a_Id, int a_nError) {
		TSyncResult result = _databaseParameter.ItemsStatus != null ? _databaseParameter.ItemsStatus.get(a_Id) : null;
		if (result == null && _databaseParameter.FoldersStatus != null) result = _databaseParameter.FoldersStatus.get(a_Id);
		if (result != null) result.nError = a_nError;
	}
	
	/**
	 * Save all mapping information( client id/ server id) in a stream
	 * @param a_DataOutput where te mapping information is saved
	 */
	private void saveMap(DataOutputStream a_DataOutput) {
		try {
			// Layout: the count, then for each entry the client id and then the server id, with
			// null written as "". loadMap reads it back keyed by server id.
			a_DataOutput.writeInt(_mapList.size());	
			Enumeration<TMapItem> enList = _mapList.elements();
			
			while ( enList.hasMoreElements() ) {
				TMapItem item = enList.nextElement();
				
				if ( item != null ) {
					if (item.Source.LocUri != null) {
						a_DataOutput.writeUTF(item.Source.LocUri);
					} else {
						a_DataOutput.writeUTF("");		
					}
					if (item.Target.LocUri != null) {
						a_DataOutput.writeUTF(item.Target.LocUri);
					} else {
						a_DataOutput.writeUTF("");		
					}
				}
			}
		}
		catch ( IOException ex  ) {
			BSyncDBLogger.error(ex);
		}
	}
	
	/**
	 * Retreive all mapping information( client id/ server id) saved in a stream
	 * @param a_DataInput where te mapping information has been saved
	 * @return the table of mapping information( server id to client id), null if empty
	 */
	private static Hashtable<String, String> loadMap(DataInputStream a_DataInput) {
		Hashtable<String, String> map = new Hashtable<String, String>();
		
		try {
			// On a read failure, the pairs read so far are kept.
			int nVal = a_DataInput.readInt();
			
			// load map until nVal is readed
			for ( int i = 0; i < nVal; i++ ) {
				String clientId = a_DataInput.readUTF();
				String luid = a_DataInput.readUTF();
				
				// Keyed by server id because listReplace looks up incoming source ids.
				map.put(luid, clientId);
			}
		}
		catch ( IOException ex  ) {
			BSyncDBLogger.error(ex);
		}
		// An empty table becomes null, so listReplace skips the lookup.
		if ( map.size() == 0 ) {
			map = null;
		}
		
		return map;
	}
	
	/**
	 * 
	 * @param a_Param one item that the remote serveur want the client to send 
	 */
	public void get(TGetItem a_Param) {
		_getList.addElement(a_Param);
	}
	
	/**
	 * 
	 * @return true if a command start sync has been receive, false otherwise 
	 */
	public boolean hasReceiveStartSync() {
		return _receiveStartSync;
	}
	
	/**
	 * 
	 * @return true if some item to be send are waiting or ongoing, false otherwise
	 */
	private boolean isSendingResult() {
		// Gets live in _getList until sendResultsByArray moves them into _getItems, so both are
		// checked.
		if (_getList != null && _getList.size() > 0) {
			return true;
		}
		else if (_getItems != null && _getItems.length > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Class used to manage pending request
	 */
	private class TItemRef {
		/** 
		 * Coomand ID 
		 */
		public int CmdId;  
		/** 
		 * Message ID 
		 */
		public int MsgId;  

		/**
		 * Constructor
		 * @param a_CmdId command id 
		 * @param a_MsgId message id
		 */
		public TItemRef(int a_CmdId, int a_MsgId) {
			CmdId = a_CmdId;
			MsgId = a_MsgId;
		}
	}
}
