package com.dalvato.sync.parser;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Class used to decode SyncML WbXML messages. Each command is handed to the ISyncHandler once it
 * has been read.
 */
public class BSyncMLReader extends BSyncMLCommonReader implements IWbXmlEvent {

	/**
	 * Handler of the decoded commands
	 */
	protected ISyncHandler _handler;

	/**
	 * Message to decode
	 */
	protected byte[] _data;

	/**
	 * Header of the message being decoded
	 */
	protected TSyncHeader _header;

	/**
	 * Sync command not yet handed to the handler
	 */
	protected TStartSync _startSync;

	/**
	 * Final tag found in the message
	 */
	protected boolean _final;

	/**
	 * Stream that receives the data of the following chunks of an item
	 */
	protected TOutputStream _outputStream;

	/**
	 * Constructor
	 * 
	 * @param a_Handler
	 *            handler of the decoded commands
	 */
	public BSyncMLReader(ISyncHandler a_Handler) {
		_handler = a_Handler;
	}

	/**
	 * Sets the message to decode
	 * 
	 * @param a_Data
	 *            WbXML SyncML message
	 */
	public void setData(byte[] a_Data) {
		_data = a_Data;
	}

	/**
	 * Sets the stream that receives the data of the following chunks of the current item. It is
	 * dropped once the item is complete.
	 * 
	 * @param a_OutputStream
	 *            stream, or null
	 */
	public void setOutputStream(TOutputStream a_OutputStream) {
		_outputStream = a_OutputStream;
	}

	/**
	 * Method used to parse the message set by setData
	 */
	public void processData() throws IOException {
		// The output stream is kept: the rest of an item comes in the next message.
		_currentObject = null;
		_stackObject.removeAllElements();
		_header = null;
		_startSync = null;
		_final = false;

		WbXmlParser parser = new WbXmlParser(this,
				SYNCMLENUM.SyncMlExtension);
		parser.parseBuffer(_data);
	}

	/**
	 * The object becomes the current one, its parent goes on the stack
	 */
	protected void push(Object a_Object, int a_tagId) {
		_stackObject.push(_currentObject);
		_currentObject = new TObject(a_Object, a_tagId);
	}

	/**
	 * The parent becomes the current object again
	 * 
	 * @return the object that was current
	 */
	protected Object pop() {
		Object object = _currentObject._object;
		_currentObject = _stackObject.pop();
		return object;
	}

	/**
	 * Starts a TSyncML element
	 * 
	 * @param a_tagId
	 *            SyncML Id of the element
	 */
	public void start(int a_tagId) {
		switch (a_tagId) {
		case SYNCMLENUM.XltTagID.TN_SYNCHDR: // SyncHdr
			_header = new TSyncHeader();
			push(_header, a_tagId);
			break;

		case SYNCMLENUM.XltTagID.TN_STATUS: // Status
			push(new TStatus(), a_tagId);
			break;

		case SYNCMLENUM.XltTagID.TN_ALERT: // Alert
			push(new TAlert(), a_tagId);
			break;

		// The Sync header is handed over at its first command, or at its end when it is empty.
		case SYNCMLENUM.XltTagID.TN_SYNC: // Sync
			_startSync = new TStartSync();
			push(_startSync, a_tagId);
			break;

		case SYNCMLENUM.XltTagID.TN_ADD: // Add
		case SYNCMLENUM.XltTagID.TN_REPLACE: // Replace
		case SYNCMLENUM.XltTagID.TN_DELETE: // Delete
		case SYNCMLENUM.XltTagID.TN_MOVE: // Move
			startSync();
			TSyncCmd cmd = new TSyncCmd(syncCmdId(a_tagId));
			if (_header != null) {
				cmd.MsgId = _header.MsgId;
			}
			push(cmd, a_tagId);
			break;

		case SYNCMLENUM.XltTagID.TN_PUT: // Put
			push(new TPut(), a_tagId);
			break;

		case SYNCMLENUM.XltTagID.TN_GET: // Get
			TGet get = new TGet();
			if (_header != null) {
				get.MsgId = _header.MsgId;
			}
			push(get, a_tagId);
			break;

		case SYNCMLENUM.XltTagID.TN_RESULTS: // Results
			push(new TResults(), a_tagId);
			break;

		case SYNCMLENUM.XltTagID.TN_MAP: // Map
			push(new TMap(), a_tagId);
			break;

		case SYNCMLENUM.XltTagID.TN_MAPITEM: // MapItem
			push(new TMapItem(), a_tagId);
			break;

		case SYNCMLENUM.XltTagID.TN_ITEM: // Item
			push(new TItem(), a_tagId);
			break;

		case SYNCMLENUM.XltTagID.TN_TARGET: // Target
		case SYNCMLENUM.XltTagID.TN_SOURCE: // Source
		case SYNCMLENUM.XltTagID.TN_SOURCEPARENT: // SourceParent
		case SYNCMLENUM.XltTagID.TN_TARGETPARENT: // TargetParent
			push(new TSourceTarget(), a_tagId);
			break;

		case SYNCMLENUM.XltTagID.TN_CRED: // Cred
			push(new TCredential(), a_tagId);
			break;

		// Chal is not an object: its Meta goes to the status.
		case SYNCMLENUM.XltTagID.TN_META: // Meta
			push(new TMetaInf(), a_tagId);
			break;

		case SYNCMLENUM.XltTagID.TN_NORESP: // NoResp
			setNoResponse();
			break;

		case SYNCMLENUM.XltTagID.TN_SFTDEL: // SftDel
			if ((_currentObject != null) && (_currentObject._type == SYNCMLENUM.XltTagID.TN_DELETE)) {
				((TSyncCmd) _currentObject._object).SoftDelete = true;
			}
			break;

		case SYNCMLENUM.XltTagID.TN_MOREDATA: // MoreData
			if ((_currentObject != null) && (_currentObject._type == SYNCMLENUM.XltTagID.TN_ITEM)) {
				((TItem) _currentObject._object).Truncated = true;
			}
			break;

		case SYNCMLENUM.XltTagID.TN_METINF_FIELDLEVEL: // FieldLevel
			if ((_currentObject != null) && (_currentObject._type == SYNCMLENUM.XltTagID.TN_META)) {
				((TMetaInf) _currentObject._object).FieldLevel = true;
			}
			break;

		case SYNCMLENUM.XltTagID.TN_FINAL: // Final
			_final = true;
			break;
		}// switch(a_tagId)

		_currentTag = a_tagId;
	}

	/**
	 * Ends a TSyncML element
	 * 
	 * @param a_tagId
	 *            SyncML Id of the element
	 */
	public void end(int a_tagId) throws IOException {
		switch (a_tagId) {
		case SYNCMLENUM.XltTagID.TN_SYNCHDR: // SyncHdr
			pop();
			_handler.startMessage(_header);
			break;

		case SYNCMLENUM.XltTagID.TN_STATUS: // Status
			TStatus status = (TStatus) _currentObject._object;
			status.Items = getItems();
			pop();
			_handler.status(status);
			break;

		case SYNCMLENUM.XltTagID.TN_ALERT: // Alert
			TAlert alert = (TAlert) _currentObject._object;
			alert.Items = getItems();
			if (alert.Items != null) {
				alert.syncInit();
			}
			pop();
			_handler.alert(alert);
			break;

		case SYNCMLENUM.XltTagID.TN_SYNC: // Sync
			startSync();
			pop();
			_handler.endSync();
			break;

		// Each item has already been handed over as a command of its own.
		case SYNCMLENUM.XltTagID.TN_ADD: // Add
		case SYNCMLENUM.XltTagID.TN_REPLACE: // Replace
		case SYNCMLENUM.XltTagID.TN_DELETE: // Delete
		case SYNCMLENUM.XltTagID.TN_MOVE: // Move
			pop();
			break;

		case SYNCMLENUM.XltTagID.TN_PUT: // Put
			TPut put = (TPut) _currentObject._object;
			TItem[] items = getItems();
			if (items != null) {
				put.Source = items[0].Source;
				if (items[0].DevInf != null) {
					put.DevInf = items[0].DevInf;
				}
			}
			pop();
			_handler.put(put);
			break;

		case SYNCMLENUM.XltTagID.TN_GET: // Get
			TGet get = (TGet) _currentObject._object;
			get.Items = getItems();
			pop();
			_handler.get(get);
			break;

		case SYNCMLENUM.XltTagID.TN_RESULTS: // Results
			TResults results = (TResults) _currentObject._object;
			results.Items = getItems();
			pop();
			_handler.results(results);
			break;

		case SYNCMLENUM.XltTagID.TN_MAP: // Map
			TMap map = (TMap) _currentObject._object;
			if (_currentObject._itemList.size() > 0) {
				map.Items = new TMapItem[_currentObject._itemList.size()];
				_currentObject._itemList.copyInto(map.Items);
			}
			pop();
			_handler.map(map);
			break;

		case SYNCMLENUM.XltTagID.TN_MAPITEM: // MapItem
			Object mapItem = pop();
			if (_currentObject != null) {
				_currentObject._itemList.addElement(mapItem);
			}
			break;

		case SYNCMLENUM.XltTagID.TN_ITEM: // Item
			endItem();
			break;

		case SYNCMLENUM.XltTagID.TN_TARGET: // Target
		case SYNCMLENUM.XltTagID.TN_SOURCE: // Source
		case SYNCMLENUM.XltTagID.TN_SOURCEPARENT: // SourceParent
		case SYNCMLENUM.XltTagID.TN_TARGETPARENT: // TargetParent
			setSourceTarget(a_tagId, (TSourceTarget) pop());
			break;

		case SYNCMLENUM.XltTagID.TN_CRED: // Cred
			TCredential credential = (TCredential) pop();
			if ((_currentObject != null) && (_currentObject._type == SYNCMLENUM.XltTagID.TN_SYNCHDR)) {
				((TSyncHeader) _currentObject._object).Credential = credential;
			} else if ((_currentObject != null) && (_currentObject._type == SYNCMLENUM.XltTagID.TN_MAP)) {
				((TMap) _currentObject._object).Credential = credential;
			}
			break;

		case SYNCMLENUM.XltTagID.TN_META: // Meta
			setMetaInf((TMetaInf) pop());
			break;

		case SYNCMLENUM.XltTagID.TN_SYNCBODY: // SyncBody
			_handler.endMessage(_final);
			break;
		}// switch(a_tagId)

		_currentTag = 0;
	}

	/**
	 * Gets the data of the element
	 * 
	 * @param a_Data
	 *            Value of the element
	 */
	public void data(String a_Data) {
		if (_currentObject != null) {
			switch (_currentObject._type) {
			case SYNCMLENUM.XltTagID.TN_SYNCHDR:
				syncHeader(a_Data);
				break;
			case SYNCMLENUM.XltTagID.TN_STATUS:
				status(a_Data);
				break;
			case SYNCMLENUM.XltTagID.TN_ALERT:
				alert(a_Data);
				break;
			case SYNCMLENUM.XltTagID.TN_SYNC:
				sync(a_Data);
				break;
			case SYNCMLENUM.XltTagID.TN_ADD:
			case SYNCMLENUM.XltTagID.TN_REPLACE:
			case SYNCMLENUM.XltTagID.TN_DELETE:
			case SYNCMLENUM.XltTagID.TN_MOVE:
				syncCmd(a_Data);
				break;
			case SYNCMLENUM.XltTagID.TN_PUT:
				put(a_Data);
				break;
			case SYNCMLENUM.XltTagID.TN_GET:
				get(a_Data);
				break;
			case SYNCMLENUM.XltTagID.TN_RESULTS:
				results(a_Data);
				break;
			case SYNCMLENUM.XltTagID.TN_MAP:
				if (_currentTag == SYNCMLENUM.XltTagID.TN_CMDID) {
					((TMap) _currentObject._object).CmdId = Integer
							.parseInt(a_Data);
				}
				break;
			case SYNCMLENUM.XltTagID.TN_ITEM:
				if (_currentTag == SYNCMLENUM.XltTagID.TN_DATA) {
					try {
						((TItem) _currentObject._object).Data = a_Data
								.getBytes("UTF-8");
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
				break;
			case SYNCMLENUM.XltTagID.TN_TARGET:
			case SYNCMLENUM.XltTagID.TN_SOURCE:
			case SYNCMLENUM.XltTagID.TN_SOURCEPARENT:
			case SYNCMLENUM.XltTagID.TN_TARGETPARENT:
				sourceTarget(a_Data);
				break;
			case SYNCMLENUM.XltTagID.TN_CRED:
				if (_currentTag == SYNCMLENUM.XltTagID.TN_DATA) {
					((TCredential) _currentObject._object).Data = a_Data;
				}
				break;
			case SYNCMLENUM.XltTagID.TN_META:
				metaInf(a_Data);
				break;
			}// switch (_currentObject._type)

			_currentTag = 0;
		}// if (_currentObject != null)
	}

	/**
	 * Gets the data of the element TSyncML(SyncHdr) in current object
	 * 
	 * @param a_Data
	 *            Value of the element
	 */
	protected void syncHeader(String a_Data) {
		switch (_currentTag) {
		case SYNCMLENUM.XltTagID.TN_VERSION:
			((TSyncHeader) _currentObject._object).VersionDtd = a_Data;
			break;
		case SYNCMLENUM.XltTagID.TN_PROTO:
			((TSyncHeader) _currentObject._object).VersionProto = a_Data;
			break;
		case SYNCMLENUM.XltTagID.TN_SESSIONID:
			((TSyncHeader) _currentObject._object).SessionId = a_Data;
			break;
		case SYNCMLENUM.XltTagID.TN_MSGID:
			((TSyncHeader) _currentObject._object).MsgId = Integer
					.parseInt(a_Data);
			break;
		case SYNCMLENUM.XltTagID.TN_RESPURI:
			((TSyncHeader) _currentObject._object).ResponseUri = a_Data;
			break;
		}
	}

	/**
	 * Gets the data of the element TSyncML(Status) in current object
	 * 
	 * @param a_Data
	 *            Value of the element
	 */
	protected void status(String a_Data) {
		switch (_currentTag) {
		case SYNCMLENUM.XltTagID.TN_CMDID:
			((TStatus) _currentObject._object).CmdId = Integer.parseInt(a_Data);
			break;
		case SYNCMLENUM.XltTagID.TN_MSGREF:
			((TStatus) _currentObject._object).MsgRef = Integer
					.parseInt(a_Data);
			break;
		case SYNCMLENUM.XltTagID.TN_CMDREF:
			((TStatus) _currentObject._object).CmdRef = Integer
					.parseInt(a_Data);
			break;
		case SYNCMLENUM.XltTagID.TN_CMD:
			((TStatus) _currentObject._object).Cmd = PARSERENUM.SyncCmd
					.parseInt(a_Data);
			break;
		// Only the first reference of each kind is kept.
		case SYNCMLENUM.XltTagID.TN_TARGETREF:
			if (((TStatus) _currentObject._object).TargetRef == null) {
				((TStatus) _currentObject._object).TargetRef = a_Data;
			}
			break;
		case SYNCMLENUM.XltTagID.TN_SOURCEREF:
			if (((TStatus) _currentObject._object).SourceRef == null) {
				((TStatus) _currentObject._object).SourceRef = a_Data;
			}
			break;
		case SYNCMLENUM.XltTagID.TN_DATA:
			((TStatus) _currentObject._object).RetCode = Integer
					.parseInt(a_Data);
			break;
		}
	}

	/**
	 * Gets the data of the element TSyncML(Alert) in current object
	 * 
	 * @param a_Data
	 *            Value of the element
	 */
	protected void alert(String a_Data) {
		switch (_currentTag) {
		case SYNCMLENUM.XltTagID.TN_CMDID:
			((TAlert) _currentObject._object).CmdId = Integer.parseInt(a_Data);
			break;
		case SYNCMLENUM.XltTagID.TN_DATA:
			((TAlert) _currentObject._object).SyncMode = Integer
					.parseInt(a_Data);
			break;
		}
	}

	/**
	 * Gets the data of the element TSyncML(Sync) in current object
	 * 
	 * @param a_Data
	 *            Value of the element
	 */
	protected void sync(String a_Data) {
		switch (_currentTag) {
		case SYNCMLENUM.XltTagID.TN_CMDID:
			((TStartSync) _currentObject._object).CmdId = Integer
					.parseInt(a_Data);
			break;
		case SYNCMLENUM.XltTagID.TN_NUMBEROFCHANGES:
			((TStartSync) _currentObject._object).NumberOfChanges = Integer
					.parseInt(a_Data);
			break;
		}
	}

	/**
	 * Gets the data of the element TSyncML(Add, Replace, Delete, Move) in current object
	 * 
	 * @param a_Data
	 *            Value of the element
	 */
	protected void syncCmd(String a_Data) {
		if (_currentTag == SYNCMLENUM.XltTagID.TN_CMDID) {
			((TSyncCmd) _currentObject._object).CmdId = Integer
					.parseInt(a_Data);
		}
	}

	/**
	 * Gets the data of the element TSyncML(Put) in current object
	 * 
	 * @param a_Data
	 *            Value of the element
	 */
	protected void put(String a_Data) {
		switch (_currentTag) {
		case SYNCMLENUM.XltTagID.TN_CMDID:
			((TPut) _currentObject._object).CmdId = Integer.parseInt(a_Data);
			break;
		case SYNCMLENUM.XltTagID.TN_LANG:
			((TPut) _currentObject._object).Lang = a_Data;
			break;
		}
	}

	/**
	 * Gets the data of the element TSyncML(Get) in current object
	 * 
	 * @param a_Data
	 *            Value of the element
	 */
	protected void get(String a_Data) {
		switch (_currentTag) {
		case SYNCMLENUM.XltTagID.TN_CMDID:
			((TGet) _currentObject._object).CmdId = Integer.parseInt(a_Data);
			break;
		case SYNCMLENUM.XltTagID.TN_LANG:
			((TGet) _currentObject._object).Lang = a_Data;
			break;
		}
	}

	/**
	 * Gets the data of the element TSyncML(Results) in current object
	 * 
	 * @param a_Data
	 *            Value of the element
	 */
	protected void results(String a_Data) {
		switch (_currentTag) {
		case SYNCMLENUM.XltTagID.TN_CMDID:
			((TResults) _currentObject._object).CmdId = Integer
					.parseInt(a_Data);
			break;
		case SYNCMLENUM.XltTagID.TN_MSGREF:
			((TResults) _currentObject._object).MsgRef = Integer
					.parseInt(a_Data);
			break;
		case SYNCMLENUM.XltTagID.TN_CMDREF:
			((TResults) _currentObject._object).CmdRef = Integer
					.parseInt(a_Data);
			break;
		case SYNCMLENUM.XltTagID.TN_TARGETREF:
			((TResults) _currentObject._object).TargetRef = a_Data;
			break;
		}
	}

	/**
	 * Gets the data of the element TSyncML(Target, Source, SourceParent, TargetParent) in current
	 * object
	 * 
	 * @param a_Data
	 *            Value of the element
	 */
	protected void sourceTarget(String a_Data) {
		switch (_currentTag) {
		case SYNCMLENUM.XltTagID.TN_LOCURI:
			((TSourceTarget) _currentObject._object).LocUri = a_Data;
			break;
		case SYNCMLENUM.XltTagID.TN_LOCNAME:
			((TSourceTarget) _currentObject._object).LocName = a_Data;
			break;
		}
	}

	/**
	 * Gets the data of the element TSyncML(Meta) in current object
	 * 
	 * @param a_Data
	 *            Value of the element
	 */
	protected void metaInf(String a_Data) {
		switch (_currentTag) {
		case SYNCMLENUM.XltTagID.TN_METINF_FORMAT:
			((TMetaInf) _currentObject._object).Format = a_Data;
			break;
		case SYNCMLENUM.XltTagID.TN_METINF_TYPE:
			((TMetaInf) _currentObject._object).Type = a_Data;
			break;
		case SYNCMLENUM.XltTagID.TN_METINF_VERSION:
			((TMetaInf) _currentObject._object).Version = a_Data;
			break;
		case SYNCMLENUM.XltTagID.TN_METINF_SIZE:
			((TMetaInf) _currentObject._object).Size = a_Data;
			break;
		case SYNCMLENUM.XltTagID.TN_METINF_EMI:
			((TMetaInf) _currentObject._object).EMI = a_Data;
			break;
		case SYNCMLENUM.XltTagID.TN_METINF_LAST:
			((TMetaInf) _currentObject._object).Last = a_Data;
			break;
		case SYNCMLENUM.XltTagID.TN_METINF_NEXT:
			((TMetaInf) _currentObject._object).Next = a_Data;
			break;
		case SYNCMLENUM.XltTagID.TN_METINF_NEXTNONCE:
			((TMetaInf) _currentObject._object).NextNonce = a_Data;
			break;
		case SYNCMLENUM.XltTagID.TN_METINF_MAXMSGSIZE:
			((TMetaInf) _currentObject._object).MaxMsgSize = a_Data;
			break;
		case SYNCMLENUM.XltTagID.TN_METINF_MAXOBJSIZE:
			((TMetaInf) _currentObject._object).MaxObjSize = a_Data;
			break;
		}
	}

	/**
	 * Sets the NoResp flag of the current command
	 */
	protected void setNoResponse() {
		if (_currentObject != null) {
			switch (_currentObject._type) {
			case SYNCMLENUM.XltTagID.TN_ALERT:
				((TAlert) _currentObject._object).NoResponse = true;
				break;
			case SYNCMLENUM.XltTagID.TN_SYNC:
				((TStartSync) _currentObject._object).NoResponse = true;
				break;
			case SYNCMLENUM.XltTagID.TN_ADD:
			case SYNCMLENUM.XltTagID.TN_REPLACE:
			case SYNCMLENUM.XltTagID.TN_DELETE:
			case SYNCMLENUM.XltTagID.TN_MOVE:
			case SYNCMLENUM.XltTagID.TN_RESULTS:
				((TCmd) _currentObject._object).NoResponse = true;
				break;
			case SYNCMLENUM.XltTagID.TN_PUT:
				((TPut) _currentObject._object).NoResponse = true;
				break;
			case SYNCMLENUM.XltTagID.TN_GET:
				((TGet) _currentObject._object).NoResponse = true;
				break;
			}
		}
	}

	/**
	 * Gives the ended Target, Source, SourceParent or TargetParent to the current object
	 */
	protected void setSourceTarget(int a_tagId, TSourceTarget a_SourceTarget) {
		if (_currentObject == null) {
			return;
		}

		boolean target = (a_tagId == SYNCMLENUM.XltTagID.TN_TARGET);
		switch (_currentObject._type) {
		case SYNCMLENUM.XltTagID.TN_SYNCHDR:
			if (target) {
				((TSyncHeader) _currentObject._object).Target = a_SourceTarget;
			} else {
				((TSyncHeader) _currentObject._object).Source = a_SourceTarget;
			}
			break;
		case SYNCMLENUM.XltTagID.TN_SYNC:
			if (target) {
				((TStartSync) _currentObject._object).Target = a_SourceTarget;
			} else {
				((TStartSync) _currentObject._object).Source = a_SourceTarget;
			}
			break;
		case SYNCMLENUM.XltTagID.TN_MAP:
			if (target) {
				((TMap) _currentObject._object).Target = a_SourceTarget;
			} else {
				((TMap) _currentObject._object).Source = a_SourceTarget;
			}
			break;
		case SYNCMLENUM.XltTagID.TN_MAPITEM:
			if (target) {
				((TMapItem) _currentObject._object).Target = a_SourceTarget;
			} else {
				((TMapItem) _currentObject._object).Source = a_SourceTarget;
			}
			break;
		case SYNCMLENUM.XltTagID.TN_ITEM:
			switch (a_tagId) {
			case SYNCMLENUM.XltTagID.TN_TARGET:
				((TItem) _currentObject._object).Target = a_SourceTarget;
				break;
			case SYNCMLENUM.XltTagID.TN_SOURCE:
				((TItem) _currentObject._object).Source = a_SourceTarget;
				break;
			case SYNCMLENUM.XltTagID.TN_SOURCEPARENT:
				((TItem) _currentObject._object).SourceParent = a_SourceTarget;
				break;
			case SYNCMLENUM.XltTagID.TN_TARGETPARENT:
				((TItem) _currentObject._object).TargetParent = a_SourceTarget;
				break;
			}
			break;
		}
	}

	/**
	 * Gives the ended Meta to the current object
	 */
	protected void setMetaInf(TMetaInf a_MetaInf) {
		if (_currentObject == null) {
			return;
		}

		switch (_currentObject._type) {
		case SYNCMLENUM.XltTagID.TN_SYNCHDR: // SyncHdr
			if (a_MetaInf.MaxMsgSize != null) {
				((TSyncHeader) _currentObject._object).MaxMsgSize = Integer
						.parseInt(a_MetaInf.MaxMsgSize);
			}
			if (a_MetaInf.MaxObjSize != null) {
				((TSyncHeader) _currentObject._object).MaxObjSize = Integer
						.parseInt(a_MetaInf.MaxObjSize);
			}
			break;
		case SYNCMLENUM.XltTagID.TN_CRED: // Cred
			((TCredential) _currentObject._object).Type = a_MetaInf.Type;
			((TCredential) _currentObject._object).Format = a_MetaInf.Format;
			break;
		case SYNCMLENUM.XltTagID.TN_STATUS: // Status, from its Chal
			((TStatus) _currentObject._object).Chal = a_MetaInf;
			break;
		case SYNCMLENUM.XltTagID.TN_ITEM: // Item
			((TItem) _currentObject._object).Meta = a_MetaInf;
			break;
		case SYNCMLENUM.XltTagID.TN_ADD:
		case SYNCMLENUM.XltTagID.TN_REPLACE:
		case SYNCMLENUM.XltTagID.TN_DELETE:
		case SYNCMLENUM.XltTagID.TN_MOVE:
			TSyncCmd cmd = (TSyncCmd) _currentObject._object;
			cmd.EncodingType = a_MetaInf.Type;
			cmd.EncodingVersion = a_MetaInf.Version;
			cmd.FieldLevel = a_MetaInf.FieldLevel;
			if (a_MetaInf.Size != null) {
				cmd.Size = Long.parseLong(a_MetaInf.Size);
			}
			if (a_MetaInf.EMI != null) {
				cmd.Offset = Long.parseLong(a_MetaInf.EMI);
			}
			break;
		case SYNCMLENUM.XltTagID.TN_SYNC: // Sync
			if (a_MetaInf.MaxObjSize != null) {
				((TStartSync) _currentObject._object).MaxObjSize = Integer
						.parseInt(a_MetaInf.MaxObjSize);
			}
			break;
		case SYNCMLENUM.XltTagID.TN_PUT: // Put
			((TPut) _currentObject._object).Type = a_MetaInf.Type;
			break;
		case SYNCMLENUM.XltTagID.TN_GET: // Get
			((TGet) _currentObject._object).Type = a_MetaInf.Type;
			((TGet) _currentObject._object).EMI = a_MetaInf.EMI;
			break;
		case SYNCMLENUM.XltTagID.TN_RESULTS: // Results
			((TResults) _currentObject._object).Meta = a_MetaInf;
			((TResults) _currentObject._object).EncodingType = a_MetaInf.Type;
			break;
		}
	}

	/**
	 * Ends the current item. An item of Add, Replace, Delete or Move is handed over at once as a
	 * command of its own, the others are kept in the command's item list.
	 */
	protected void endItem() throws IOException {
		TItem item = (TItem) pop();
		if (_currentObject == null) {
			return;
		}

		switch (_currentObject._type) {
		case SYNCMLENUM.XltTagID.TN_ADD:
		case SYNCMLENUM.XltTagID.TN_REPLACE:
		case SYNCMLENUM.XltTagID.TN_DELETE:
		case SYNCMLENUM.XltTagID.TN_MOVE:
			TSyncCmd cmd = (TSyncCmd) _currentObject._object;
			TSyncCmd itemCmd = new TSyncCmd(cmd.Cmd);
			itemCmd.CmdId = cmd.CmdId;
			itemCmd.NoResponse = cmd.NoResponse;
			itemCmd.MsgId = cmd.MsgId;
			itemCmd.SoftDelete = cmd.SoftDelete;
			itemCmd.EncodingType = cmd.EncodingType;
			itemCmd.EncodingVersion = cmd.EncodingVersion;
			itemCmd.FieldLevel = cmd.FieldLevel;
			itemCmd.Size = cmd.Size;
			itemCmd.Offset = cmd.Offset;
			itemCmd.Items = new TItem[1];
			itemCmd.Items[0] = item;
			_handler.listSyncCmd(itemCmd);

			if (!item.Truncated) {
				_outputStream = null;
			}
			break;

		case SYNCMLENUM.XltTagID.TN_PUT:
			if (isDevInf(((TPut) _currentObject._object).Type, item)) {
				item.DevInf = getDevInf(item.Data);
			}
			_currentObject._itemList.addElement(item);
			break;

		case SYNCMLENUM.XltTagID.TN_RESULTS:
			if (isDevInf(((TResults) _currentObject._object).EncodingType, item)) {
				item.DevInf = getDevInf(item.Data);
			}
			_currentObject._itemList.addElement(item);
			break;

		default:
			_currentObject._itemList.addElement(item);
			break;
		}
	}

	/**
	 * Tells if the item holds a device information document
	 * 
	 * @param a_Type
	 *            type given by the command Meta
	 * @param a_Item
	 *            the item
	 */
	protected boolean isDevInf(String a_Type, TItem a_Item) {
		if ((a_Item.Meta != null) && (a_Item.Meta.Type != null)) {
			a_Type = a_Item.Meta.Type;
		}
		return (a_Item.Data != null)
				&& SYNCMLENUM.SyncMLParam.DEVINF_CONTENT_TYPE_12
						.equalsIgnoreCase(a_Type);
	}

	/**
	 * Decodes a device information document (a WbXML document of its own)
	 */
	protected TDevInf getDevInf(byte[] a_Data) throws IOException {
		TDevInf devInf = new TDevInf();
		new BDevInfReader(devInf).processData(
				SYNCMLENUM.SyncMLParam.DEVINF_CONTENT_TYPE_12, a_Data);
		return devInf;
	}

	/**
	 * Items of the current command, null when it has none
	 */
	protected TItem[] getItems() {
		TItem[] items = null;
		if (_currentObject._itemList.size() > 0) {
			items = new TItem[_currentObject._itemList.size()];
			_currentObject._itemList.copyInto(items);
		}
		return items;
	}

	/**
	 * Hands the pending Sync command to the handler
	 */
	protected void startSync() {
		if (_startSync != null) {
			_handler.startSync(_startSync);
			_startSync = null;
		}
	}

	/**
	 * Command id of a synchronisation element
	 */
	protected static int syncCmdId(int a_tagId) {
		int cmd;
		switch (a_tagId) {
		case SYNCMLENUM.XltTagID.TN_ADD:
			cmd = PARSERENUM.SyncCmd.Add;
			break;
		case SYNCMLENUM.XltTagID.TN_DELETE:
			cmd = PARSERENUM.SyncCmd.Delete;
			break;
		case SYNCMLENUM.XltTagID.TN_MOVE:
			cmd = PARSERENUM.SyncCmd.Move;
			break;
		default:
			cmd = PARSERENUM.SyncCmd.Replace;
			break;
		}
		return cmd;
	}

	/**
	 * IWbXmlEvent interface implementation (for conversion)
	 */
	@Override
	public TOutputStream startElement(int a_Ext, boolean a_rootExt, int a_Id,
			Hashtable<Integer, WbXmlParser.Attribute> a_Attributes) throws IOException {
		int tagId = SYNCMLENUM.TagTable.getSyncMlId(a_Ext, a_Id);
		TOutputStream outputStream = null;

		if (tagId != 0) {
			start(tagId);

			// The data of an Add or Replace item goes to the stream set for the rest of an item.
			if ((tagId == SYNCMLENUM.XltTagID.TN_DATA) && (_currentObject != null)
					&& (_currentObject._type == SYNCMLENUM.XltTagID.TN_ITEM)) {
				TObject parent = _stackObject.peek();
				if ((parent != null)
						&& ((parent._type == SYNCMLENUM.XltTagID.TN_ADD) || (parent._type == SYNCMLENUM.XltTagID.TN_REPLACE))) {
					outputStream = _outputStream;
				}
			}
		}

		return outputStream;
	}

	/**
	 * IWbXmlEvent interface implementation (for conversion)
	 */
	@Override
	public void endElement(int a_Ext, int a_Id) throws IOException {
		int tagId = SYNCMLENUM.TagTable.getSyncMlId(a_Ext, a_Id);

		if (tagId != 0) {
			end(tagId);
		}
	}

	/**
	 * IWbXmlEvent interface implementation (for conversion)
	 */
	@Override
	public boolean dataElement(String a_Data) throws IOException {
		if ((a_Data != null) && (a_Data.length() > 0)) {
			data(a_Data);
		}

		return false;
	}

	/**
	 * IWbXmlEvent interface implementation (for conversion)
	 */
	@Override
	public void dataElement(byte[] a_Data) throws IOException {
		// Null when the data went to the output stream
		if (a_Data != null) {
			if ((_currentObject != null) && (_currentObject._type == SYNCMLENUM.XltTagID.TN_ITEM)
					&& (_currentTag == SYNCMLENUM.XltTagID.TN_DATA)) {
				((TItem) _currentObject._object).Data = a_Data;
				_currentTag = 0;
			} else if (a_Data.length > 0) {
				data(new String(a_Data, "UTF-8"));
			}
		}
	}

	/**
	 * IWbXmlEvent interface implementation (for conversion)
	 */
	@Override
	public void dataElement(byte[] a_Data, int a_Size) throws IOException {
		// The message ends inside the data
		throw new IOException("Truncated message");
	}
}
