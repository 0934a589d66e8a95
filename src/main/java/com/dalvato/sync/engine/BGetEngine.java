package com.dalvato.sync.engine;

import android.content.Context;

import com.dalvato.sync.BSyncDBLogger;
import com.dalvato.sync.BUtils;
import com.dalvato.sync.encoder.pim.SyncException;
import com.dalvato.sync.parser.BSyncMLWriter;
import com.dalvato.sync.parser.PARSERENUM;
import com.dalvato.sync.parser.TFilter;
import com.dalvato.sync.parser.TGet;
import com.dalvato.sync.parser.TItem;
import com.dalvato.sync.parser.TMap;
import com.dalvato.sync.parser.TMapItem;
import com.dalvato.sync.parser.TMetaInf;
import com.dalvato.sync.parser.TOutputStream;
import com.dalvato.sync.parser.TProperty;
import com.dalvato.sync.parser.TResults;
import com.dalvato.sync.parser.TSourceTarget;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class BGetEngine
{
	/** Sync manager */
	private BSyncManager _manager; 
	/** Database syncParameters */
	private TDataBaseParameters _databaseParameters;
	/** Sync event */
	private ISyncEvent _syncEvent;
	/** Client id */
	private String _clientId; 
	private TSyncInf _eventInf;
	/** Terminated sign */
	private boolean _terminated;
	/** Started sign */
	private boolean _started;
	/** Increment count*/
	private int _itemCount;
	/** BGetItems specific : items wanted related to a get command*/
	private BDataManager _dataManager;
	/** BGetItems specific : map list */
	private Vector<TMapItem> _mapList;
	/** Get cmd id */
	private int _cmdId;
	/** Sync msg Id */
	private int _msgId;
	/** Resume map */
	private Hashtable<String, String> _mapResume;
	/** Truncated item */
	private TSyncItem _truncatedItem;
	/** Truncated item position */
	private int _truncatedItemPos;

	/**
	 * Constructor
	 * 
	 * @param a_Manager Sync manager
	 * @param a_Database Database infos
	 * @param a_SyncEvent
	 * @param a_DataInput
	 * @param a_ClientId
	 */
	public BGetEngine(BSyncManager a_Manager, 
			TDataBaseParameters a_Database, 
			ISyncEvent a_SyncEvent,
			DataInputStream a_DataInput, String a_ClientId)
	{
		_manager = a_Manager;
		_databaseParameters = a_Database;
		_syncEvent = a_SyncEvent;
		_clientId = a_ClientId;
		_eventInf = new TSyncInf();

		//
		// Get items specific initializations
		//
		if (_databaseParameters.nSyncTask == PARSERENUM.SyncMode.SERVER_GET_ITEMS)
		{
			initGetItems(a_DataInput, a_ClientId);
		}
	}

	/**
	 * Perform initialization for the get items
	 * Process :
	 * 1) create the mapItems list
	 * 2) resume map load
	 * 3) create the dataManager and initialize it
	 * @param a_DataInput Input stream
	 * @param a_ClientId Client id
	 */
	private void initGetItems(DataInputStream a_DataInput, String a_ClientId)
	{		
		// Create the map
		_mapList = new Vector<TMapItem>();

		//
		// input/output flows are encapsulated within a SDS object 
		//
		Hashtable<String, Object> sdsInfos = new Hashtable<String, Object>();
		// The SDS must be able to send event notification
		sdsInfos.put("SE",_syncEvent);
		// The SDS must be able to get connector specific parameters (context) 
		if (_databaseParameters.ConnectorParameters != null)
		{
			sdsInfos.put("UI",_databaseParameters.ConnectorParameters);
		}
		// Load Resume map
		if (a_DataInput != null)
		{
			loadMap(a_DataInput);
		}

		//
		// Create the data manager
		//
		_dataManager = new BDataManager(_syncEvent, 
				_databaseParameters.DbId, 
				sdsInfos,
				a_DataInput, 
				a_ClientId, 
				_manager.getSyncInfos().getContext());
	}

	public TDataBaseParameters getDataBaseParameters(){
		return _databaseParameters;
	}
	public void sendGet(BSyncMLWriter a_Writer) throws SyncException
	{
		if (_databaseParameters.nSyncTask == PARSERENUM.SyncMode.SERVER_GET_ITEMS)
		{
			sendGetItems(a_Writer);
		}// END get items specific
		//else Number of changes specific
		else
		{
			sendNumberOfChanges(a_Writer);
		}
	}

	private void setFilter(TSourceTarget a_Target)
	{
		String filterRecord = _dataManager.getFilterRecord();
		TProperty[] filterFields = _dataManager.getFilterFields();

		if (filterRecord != null)
		{
			a_Target.Filter = new TFilter();
			a_Target.Filter.Record = filterRecord;
			a_Target.Filter.FilterType = "INCLUSIVE";
		}
		else if (_databaseParameters.FilterRecord != null && _databaseParameters.FilterRecord.length() > 0)
		{
			a_Target.Filter = new TFilter();
			a_Target.Filter.Record = _databaseParameters.FilterRecord;
			a_Target.Filter.FieldProperties = _databaseParameters.FilterFields;
		}

		if (filterFields != null)
		{
			if (a_Target.Filter == null)
			{
				a_Target.Filter = new TFilter();
			}
			a_Target.Filter.FieldType = "application/vnd.syncml-devinf+wbxml";
			a_Target.Filter.FieldProperties = filterFields;
		}
		else if (_databaseParameters.FilterFields != null && _databaseParameters.FilterFields.length > 0)
		{
			if (a_Target.Filter == null)
			{
				a_Target.Filter = new TFilter();
			}
			a_Target.Filter.FieldType = "application/vnd.syncml-devinf+wbxml";
			a_Target.Filter.FieldProperties = _databaseParameters.FilterFields;
		}
	}

	public void sendGetItems(BSyncMLWriter a_Writer) throws SyncException
	{
		TGet get = new TGet();

		_dataManager.open(PARSERENUM.SyncMode.SERVER_GET_ITEMS);

		// Get command specific fill
		get.CmdId = _manager.getCmdId();
		get.EMI = _databaseParameters.RemoteName;

		// Number of Get items equals request of owned uids list Array
		get.Items = new TItem[_databaseParameters.Uids.length];

		for (int i = 0; i < _databaseParameters.Uids.length; i++)
		{
			get.Items[i] = new TItem();
			get.Items[i].Target = new TSourceTarget();
			get.Items[i].Target.LocUri = _databaseParameters.Uids[i].ServerUid;
			get.Items[i].Source = new TSourceTarget();
			get.Items[i].Source.LocUri = _databaseParameters.Uids[i].ClientUid;
			setFilter(get.Items[i].Target);
		}
		a_Writer.get(get);
		_terminated = false;
		_cmdId = get.CmdId;
		_msgId = _manager.getMsgId();
	}

	/**
	 * Send a Number of Changes Get 
	 * Class common attributes : UI, Database parameters 
	 * @param a_Writer Syncml writer
	 */
	public void sendNumberOfChanges(BSyncMLWriter a_Writer) throws SyncException
	{
		// Get the last sync date for this DbId
		BMapping syncIdsMapping =
			new BMapping((Context)_databaseParameters.ConnectorParameters, _databaseParameters.DbId);

		syncIdsMapping.setObjectIdCustomPrefix(_clientId);
		syncIdsMapping.load();	
		TGet get;

		get = new TGet();

		// Get command specific fill
		get.CmdId = this._manager.getCmdId();
		get.EMI = "NOC";
		get.NoResponse = true;

		get.Items = new TItem[1];
		get.Items[0] = new TItem();

		get.Items[0].Target = new TSourceTarget();
		get.Items[0].Target.LocUri = _databaseParameters.RemoteName;

		get.Items[0].Meta = new TMetaInf();
		get.Items[0].Meta.Last = BUtils.dateToUTC(new Date(syncIdsMapping.getLastStartSyncDate()));

		a_Writer.get(get);
		_terminated = false;	
		_cmdId = get.CmdId;
		_msgId = _manager.getMsgId();
	}

	public TOutputStream results(TResults a_Results)
	{
		TOutputStream outStream = null;

		if (_databaseParameters.nSyncTask == PARSERENUM.SyncMode.SERVER_GET_ITEMS)
		{
			outStream = resultsGetItems(a_Results);
		}
		// Number of changes specific
		else if (_databaseParameters.nSyncTask == PARSERENUM.SyncMode.SERVER_GET_NUMBER_OF_CHANGES)
		{
			resultsNumberOfChanges(a_Results);
		}
		return outStream;
	} 



	/**
	 * Process 
	 *   1) Replace client/Server ids in TSyncMLStatus section by local ids 
	 *      Note: SyncM4Me If get resume is used Resume Map still exists 
	 *   2) Check the result type and pass it to dataManager :
	 *      For add new entries
	 *         -> secure the client MAP list
	 *   3) Count item 
	 *   4) Send an event to client UI
	 * 
	 * @param a_Results Results recorded during previous get item(s) message response part
	 */
	public TOutputStream resultsGetItems(TResults a_Results)
	{
		TSyncItem syncItem = null;
		TOutputStream outStream = null;
		int nRetCode = PARSERENUM.RetCode.STATUS_OK;
		// Send start Event to the local dataStore
		if (!_started)
		{
			_started = true;
			_eventInf.ItemCount = _databaseParameters.Uids.length;
			if (_syncEvent != null)
			{
				_syncEvent.event(CLIENTENUM.SyncState.RECEIVING_NUMBER_OF_CHANGES, _databaseParameters.DbId, _eventInf);
			}
		}

		// Replace Client/Server ids in TSyncMLStatus
		// if last get resume is used Resume Map still exists (not fully parsed)
		if (_mapResume != null)
		{
			// resuming existing not sent entry, targetId set for client
			if ((a_Results.Items[0].Source != null) && (a_Results.Items[0].Source.LocUri != null) &&
					((a_Results.Items[0].Target == null) || (a_Results.Items[0].Target.LocUri == null)))
			{
				if (a_Results.Items[0].Target == null) 
				{
					a_Results.Items[0].Target = new TSourceTarget();
				}
				a_Results.Items[0].Target.LocUri = _mapResume.remove(a_Results.Items[0].Source.LocUri);
				if (_mapResume.size() == 0)
				{
					_mapResume = null;
				}
			}
		}
		if ( !_dataManager.supportTruncatedItem() && (a_Results.Items[0].Truncated || _truncatedItem != null) )
		{
			if ( _truncatedItem == null )
			{
				_truncatedItem = new TSyncItem();
				if (a_Results.Items[0].Target != null)
				{
					_truncatedItem.ClientId = a_Results.Items[0].Target.LocUri;
				}
				if ( a_Results.Items[0].Source != null )
				{
					_truncatedItem.ServerId = a_Results.Items[0].Source.LocUri;
				}
				if ( a_Results.Items[0].TargetParent != null )
				{
					_truncatedItem.ClientParentId = a_Results.Items[0].TargetParent.LocUri;
				}
				if ( a_Results.Items[0].SourceParent != null )
				{
					_truncatedItem.ServerParentId = a_Results.Items[0].SourceParent.LocUri;
				}
				_truncatedItem.EncodingType = a_Results.Items[0].Meta.Type;

				int declaredSize = Integer.parseInt(a_Results.Items[0].Meta.Size);
				_truncatedItem.Data = new byte[Math.max(0, Math.min(declaredSize, a_Results.Items[0].Data.length))];
			}
			
			_truncatedItem.Data = ensureCapacity(_truncatedItem.Data, _truncatedItemPos + a_Results.Items[0].Data.length);
			for ( int i = 0; i < a_Results.Items[0].Data.length; i++ )
			{
				_truncatedItem.Data[_truncatedItemPos+i] = a_Results.Items[0].Data[i];
			}
			_truncatedItemPos += a_Results.Items[0].Data.length;
			
			if ( !a_Results.Items[0].Truncated )
			{
				// clients bug on conversion
				if (_databaseParameters.LastError == PARSERENUM.RetCode.DEVICE_FULL)
				{
					nRetCode = PARSERENUM.RetCode.DEVICE_FULL;
				}
				else
				{
					nRetCode = _dataManager.replaceEntry(_truncatedItem); 
					if (nRetCode == PARSERENUM.RetCode.DEVICE_FULL)
					{
						_databaseParameters.LastError = nRetCode;		// record no more error
					}
				}
				
				syncItem = _truncatedItem;
				_truncatedItemPos = 0;
				_truncatedItem = null;
				
				receivingItem(a_Results, syncItem);
			}
			else
			{
				nRetCode = PARSERENUM.RetCode.ITEM_BUFFERED;
			}
		}
		else
		{
			syncItem = new TSyncItem();
			
			if (a_Results.Items[0].Target != null)
			{
				syncItem.ClientId = a_Results.Items[0].Target.LocUri;
			}
			else
			{
				syncItem.ClientId = a_Results.TargetRef;
			}
			if ( a_Results.Items[0].Source != null )
			{
				syncItem.ServerId = a_Results.Items[0].Source.LocUri;
			}
			if ( a_Results.Items[0].TargetParent != null )
			{
				syncItem.ClientParentId = a_Results.Items[0].TargetParent.LocUri;
			}
			if ( a_Results.Items[0].SourceParent != null )
			{
				syncItem.ServerParentId = a_Results.Items[0].SourceParent.LocUri;
			}
			syncItem.EncodingType = a_Results.Items[0].Meta.Type;
			syncItem.Data = a_Results.Items[0].Data;
			syncItem.Truncated = a_Results.Items[0].Truncated;
			if (a_Results.Items[0].Meta.EMI != null)
			{
				syncItem.Offset = Integer.parseInt(a_Results.Items[0].Meta.EMI);
			}
			
			// clients bug on conversion
			if ( _databaseParameters.LastError == PARSERENUM.RetCode.DEVICE_FULL )
			{
				nRetCode = PARSERENUM.RetCode.DEVICE_FULL;
			}
			else
			{
				nRetCode = _dataManager.replaceEntry(syncItem); 
				if (nRetCode == PARSERENUM.RetCode.DEVICE_FULL)
				{
					_databaseParameters.LastError = nRetCode;		// record no more error
				}
				
				if ( syncItem.Output != null )
				{
					if ( syncItem.Output.id == null )
					{
						syncItem.Output.id = syncItem.ServerId;
					}
					outStream = syncItem.Output;  // outputStream records in DB
				}
			}
			receivingItem(a_Results, syncItem);
		}
		
		if ( syncItem != null )
		{
			// Copy some element to possible res map element
			if ( nRetCode == PARSERENUM.RetCode.ADDED )
			{
				if (syncItem.ClientId == null || syncItem.ClientId.length() == 0 )
				{
					nRetCode = PARSERENUM.RetCode.COMMAND_FAILED;
				}
				else
				{
					TMapItem mapItem = new TMapItem();
					mapItem.Source = new TSourceTarget();
					mapItem.Source.LocUri = syncItem.ClientId;
					mapItem.Target= new TSourceTarget();
					mapItem.Target.LocUri = syncItem.ServerId;
					_mapList.addElement(mapItem);
				}
			}
			if ( nRetCode != PARSERENUM.RetCode.ITEM_BUFFERED )	
			{
				// Add result to database syncParameters
				addSyncResult( syncItem.ClientId, CLIENTENUM.ResultType.ADD_ON_CLIENT, nRetCode);	
			}
		}
		return outStream;
	}

	/**
	 * Grow a buffer so that it holds at least the required number of bytes
	 * @param a_Buffer Current buffer
	 * @param a_Required Required length
	 * @return Buffer with the required length
	 */
	private static byte[] ensureCapacity(byte[] a_Buffer, int a_Required)
	{
		if (a_Required <= a_Buffer.length)
		{
			return a_Buffer;
		}
		byte[] grown = new byte[a_Required];
		System.arraycopy(a_Buffer, 0, grown, 0, a_Buffer.length);
		return grown;
	}

	/**
	 * Process Number of Changes result
	 * @param a_Results results Results recorded during previous get number of changes message response part
	 */
	public void resultsNumberOfChanges(TResults a_Results)
	{
		if (!_started)
		{
			_started = true;

			// We need to verify result, it must have 2 items
			if ((a_Results.Items != null) && (a_Results.Items.length > 1))
			{
				_eventInf.ItemCount = Integer.parseInt(new String(a_Results.Items[0].Data));
				_eventInf.Size = Integer.parseInt(new String(a_Results.Items[1].Data));
				if (_syncEvent != null)
				{
					_syncEvent.event(CLIENTENUM.SyncState.RECEIVING_NUMBER_OF_CHANGES, _databaseParameters.DbId, _eventInf);
				}
			}
		}
	}

	/**
	 * Process receiving item part
	 * @param a_Results Distant
	 * @param a_SyncItem Local item 
	 */
	private void receivingItem(TResults a_Results, TSyncItem a_SyncItem)
	{
		if (!a_Results.Items[0].Truncated)
		{
			_itemCount++;
			_eventInf.SendedItem = _itemCount;
		}
		else
		{
			_eventInf.SendedItem = _itemCount;	// does not increment counter for truncated item
			if ( _dataManager.supportTruncatedItem() )
			{
				_eventInf.SendedItem++;
			}
		}
		if (a_Results.Items[0].Meta != null && a_Results.Items[0].Meta.Size != null)
		{
			_eventInf.Size = Long.parseLong(a_Results.Items[0].Meta.Size);
		}

		// The item concerned by the sync, received from client
		_eventInf.Display = a_SyncItem.Display;
		_eventInf.ItemId = a_SyncItem.ServerId;

		if ( _eventInf.SendedSize == 0 )
		{
			_eventInf.SendedSize = a_SyncItem.Offset;
		}

		if ( a_Results.Items[0].Data != null )
		{
			_eventInf.SendedSize += a_Results.Items[0].Data.length;
		}
		else if ( a_SyncItem.Output != null )
		{
			_eventInf.SendedSize = a_SyncItem.Output.currentSize;
		}

		_eventInf.ItemCount = _databaseParameters.Uids.length;
		
		// And raise the event
		if (_syncEvent != null)
		{
			_syncEvent.event(CLIENTENUM.SyncState.RECEIVING_ITEMS, _databaseParameters.DbId, _eventInf);
		}

		if (!a_SyncItem.Truncated)
		{
			_eventInf.clear();
		}
	}

	/**
	 * Emulate DS_Int Add a local item to the list of items handled 
	 * @param a_Id
	 * @param a_nType
	 * @param a_nError
	 */
	private void addSyncResult(String a_Id, int a_nType, int a_nError)
	{
		if (a_Id != null)
		{
			BSyncDBLogger.debug("addSyncResult() - DbId = " + _databaseParameters.DbId + " Type = " + a_nType + " Id = " + a_Id + " Error = " + a_nError);
			TSyncResult syncResult = new TSyncResult();
			syncResult.Id = a_Id;
			syncResult.nError = a_nError;
			syncResult.Type = a_nType;

			if (_databaseParameters.ItemsStatus == null)
			{
				_databaseParameters.ItemsStatus = new Hashtable<String, TSyncResult>();
			}

			_databaseParameters.ItemsStatus.put(syncResult.Id, syncResult);
		}
	}

	/**
	 * Load resume map
	 */
	private void loadMap(DataInputStream a_DataInput)
	{
		_mapResume = new Hashtable<String, String>();

		try
		{
			String key;
			String value;
			int nbr = a_DataInput.readInt();
			for(int i = 0; i < nbr; i++)
			{
				key = a_DataInput.readUTF();
				value = a_DataInput.readUTF();
				_mapResume.put(value, key);
			}
		}
		catch (IOException e)
		{
			BSyncDBLogger.error(e);
		}
		if (_mapResume.size() == 0)
		{
			_mapResume = null;
		}
	}

	/**
	 * Send map
	 * 
	 * @throws IOException
	 */
	public void sendMap(BSyncMLWriter a_Writer) throws IOException
	{
		if (_mapList.size() > 0)
		{
			int i=0;

			Enumeration<TMapItem> localIds = _mapList.elements();

			TMap map = new TMap();
			map.CmdId = _manager.getCmdId();
			map.Source = new TSourceTarget();
			map.Source.LocUri = _dataManager.getLocalName();
			map.Target = new TSourceTarget();
			map.Target.LocUri = _databaseParameters.RemoteName;
			map.Items = new TMapItem[_mapList.size()];

			while (localIds.hasMoreElements())
			{
				map.Items[i++] = localIds.nextElement();
			}

			a_Writer.map(map);
		}
	}

	public void startMessage()
	{
	}

	public void endMessage(boolean a_Final)
	{
		_terminated = a_Final;
	}

	public boolean isTerminated()
	{
		return _terminated;
	}

	public void terminate()
	{
	}

	public boolean isSyncCmd(int a_CmdId, int a_MsgId)
	{
		return (_cmdId == a_CmdId && _msgId == a_MsgId);
	}
}
