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
		case 42: // SyncHdr
			_header = new TSyncHeader();
			push(_header, a_tagId);
			break;

		case 39: // Status
			push(new TStatus(), a_tagId);
			break;

		case 2: // Alert
			push(new TAlert(), a_tagId);
			break;

		// The Sync header is handed over at its first command, or at its end when it is empty.
		case 40: // Sync
			_startSync = new TStartSync();
			push(_startSync, a_tagId);
			break;

		case 1: // Add
		case 29: // Replace
		case 13: // Delete
		case 121: // Move
			startSync();
			TSyncCmd cmd = new TSyncCmd(syncCmdId(a_tagId));
			if (_header != null) {
				cmd.MsgId = _header.MsgId;
			}
			push(cmd, a_tagId);
			break;

		case 28: // Put
			push(new TPut(), a_tagId);
			break;

		case 16: // Get
			TGet get = new TGet();
			if (_header != null) {
				get.MsgId = _header.MsgId;
			}
			push(get, a_tagId);
			break;

		case 31: // Results
			push(new TResults(), a_tagId);
			break;

		case 21: // Map
			push(new TMap(), a_tagId);
			break;

		case 22: // MapItem
			push(new TMapItem(), a_tagId);
			break;

		case 17: // Item
			push(new TItem(), a_tagId);
			break;

		case 45: // Target
		case 37: // Source
		case 119: // SourceParent
		case 120: // TargetParent
			push(new TSourceTarget(), a_tagId);
			break;

		case 11: // Cred
			push(new TCredential(), a_tagId);
			break;

		// Chal is not an object: its Meta goes to the status.
		case 23: // Meta
			push(new TMetaInf(), a_tagId);
			break;

		case 26: // NoResp
			setNoResponse();
			break;

		case 36: // SftDel
			if ((_currentObject != null) && (_currentObject._type == 13)) {
				((TSyncCmd) _currentObject._object).SoftDelete = true;
			}
			break;

		case 101: // MoreData
			if ((_currentObject != null) && (_currentObject._type == 17)) {
				((TItem) _currentObject._object).Truncated = true;
			}
			break;

		case 108: // FieldLevel
			if ((_currentObject != null) && (_currentObject._type == 23)) {
				((TMetaInf) _currentObject._object).FieldLevel = true;
			}
			break;

		case 15: // Final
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
		case 42: // SyncHdr
			pop();
			_handler.startMessage(_header);
			break;

		case 39: // Status
			TStatus status = (TStatus) _currentObject._object;
			status.Items = getItems();
			pop();
			_handler.status(status);
			break;

		case 2: // Alert
			TAlert alert = (TAlert) _currentObject._object;
			alert.Items = getItems();
			if (alert.Items != null) {
				alert.syncInit();
			}
			pop();
			_handler.alert(alert);
			break;

		case 40: // Sync
			startSync();
			pop();
			_handler.endSync();
			break;

		// Each item has already been handed over as a command of its own.
		case 1: // Add
		case 29: // Replace
		case 13: // Delete
		case 121: // Move
			pop();
			break;

		case 28: // Put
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

		case 16: // Get
			TGet get = (TGet) _currentObject._object;
			get.Items = getItems();
			pop();
			_handler.get(get);
			break;

		case 31: // Results
			TResults results = (TResults) _currentObject._object;
			results.Items = getItems();
			pop();
			_handler.results(results);
			break;

		case 21: // Map
			TMap map = (TMap) _currentObject._object;
			if (_currentObject._itemList.size() > 0) {
				map.Items = new TMapItem[_currentObject._itemList.size()];
				_currentObject._itemList.copyInto(map.Items);
			}
			pop();
			_handler.map(map);
			break;

		case 22: // MapItem
			Object mapItem = pop();
			if (_currentObject != null) {
				_currentObject._itemList.addElement(mapItem);
			}
			break;

		case 17: // Item
			endItem();
			break;

		case 45: // Target
		case 37: // Source
		case 119: // SourceParent
		case 120: // TargetParent
			setSourceTarget(a_tagId, (TSourceTarget) pop());
			break;

		case 11: // Cred
			TCredential credential = (TCredential) pop();
			if ((_currentObject != null) && (_currentObject._type == 42)) {
				((TSyncHeader) _currentObject._object).Credential = credential;
			} else if ((_currentObject != null) && (_currentObject._type == 21)) {
				((TMap) _currentObject._object).Credential = credential;
			}
			break;

		case 23: // Meta
			setMetaInf((TMetaInf) pop());
			break;

		case 41: // SyncBody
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
			case 42:
				syncHeader(a_Data);
				break;
			case 39:
				status(a_Data);
				break;
			case 2:
				alert(a_Data);
				break;
			case 40:
				sync(a_Data);
				break;
			case 1:
			case 29:
			case 13:
			case 121:
				syncCmd(a_Data);
				break;
			case 28:
				put(a_Data);
				break;
			case 16:
				get(a_Data);
				break;
			case 31:
				results(a_Data);
				break;
			case 21:
				if (_currentTag == 8) {
					((TMap) _currentObject._object).CmdId = Integer
							.parseInt(a_Data);
				}
				break;
			case 17:
				if (_currentTag == 12) {
					try {
						((TItem) _currentObject._object).Data = a_Data
								.getBytes("UTF-8");
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
				break;
			case 45:
			case 37:
			case 119:
			case 120:
				sourceTarget(a_Data);
				break;
			case 11:
				if (_currentTag == 12) {
					((TCredential) _currentObject._object).Data = a_Data;
				}
				break;
			case 23:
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
		case 47:
			((TSyncHeader) _currentObject._object).VersionDtd = a_Data;
			break;
		case 48:
			((TSyncHeader) _currentObject._object).VersionProto = a_Data;
			break;
		case 35:
			((TSyncHeader) _currentObject._object).SessionId = a_Data;
			break;
		case 24:
			((TSyncHeader) _currentObject._object).MsgId = Integer
					.parseInt(a_Data);
			break;
		case 30:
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
		case 8:
			((TStatus) _currentObject._object).CmdId = Integer.parseInt(a_Data);
			break;
		case 25:
			((TStatus) _currentObject._object).MsgRef = Integer
					.parseInt(a_Data);
			break;
		case 9:
			((TStatus) _currentObject._object).CmdRef = Integer
					.parseInt(a_Data);
			break;
		case 7:
			((TStatus) _currentObject._object).Cmd = PARSERENUM.SyncCmd
					.parseInt(a_Data);
			break;
		// Only the first reference of each kind is kept.
		case 46:
			if (((TStatus) _currentObject._object).TargetRef == null) {
				((TStatus) _currentObject._object).TargetRef = a_Data;
			}
			break;
		case 38:
			if (((TStatus) _currentObject._object).SourceRef == null) {
				((TStatus) _currentObject._object).SourceRef = a_Data;
			}
			break;
		case 12:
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
		case 8:
			((TAlert) _currentObject._object).CmdId = Integer.parseInt(a_Data);
			break;
		case 12:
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
		case 8:
			((TStartSync) _currentObject._object).CmdId = Integer
					.parseInt(a_Data);
			break;
		case 100:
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
		if (_currentTag == 8) {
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
		case 8:
			((TPut) _currentObject._object).CmdId = Integer.parseInt(a_Data);
			break;
		case 18:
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
		case 8:
			((TGet) _currentObject._object).CmdId = Integer.parseInt(a_Data);
			break;
		case 18:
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
		case 8:
			((TResults) _currentObject._object).CmdId = Integer
					.parseInt(a_Data);
			break;
		case 25:
			((TResults) _currentObject._object).MsgRef = Integer
					.parseInt(a_Data);
			break;
		case 9:
			((TResults) _currentObject._object).CmdRef = Integer
					.parseInt(a_Data);
			break;
		case 46:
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
		case 20:
			((TSourceTarget) _currentObject._object).LocUri = a_Data;
			break;
		case 19:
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
		case 51:
			((TMetaInf) _currentObject._object).Format = a_Data;
			break;
		case 63:
			((TMetaInf) _currentObject._object).Type = a_Data;
			break;
		case 64:
			((TMetaInf) _currentObject._object).Version = a_Data;
			break;
		case 62:
			((TMetaInf) _currentObject._object).Size = a_Data;
			break;
		case 50:
			((TMetaInf) _currentObject._object).EMI = a_Data;
			break;
		case 54:
			((TMetaInf) _currentObject._object).Last = a_Data;
			break;
		case 59:
			((TMetaInf) _currentObject._object).Next = a_Data;
			break;
		case 60:
			((TMetaInf) _currentObject._object).NextNonce = a_Data;
			break;
		case 56:
			((TMetaInf) _currentObject._object).MaxMsgSize = a_Data;
			break;
		case 102:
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
			case 2:
				((TAlert) _currentObject._object).NoResponse = true;
				break;
			case 40:
				((TStartSync) _currentObject._object).NoResponse = true;
				break;
			case 1:
			case 29:
			case 13:
			case 121:
			case 31:
				((TCmd) _currentObject._object).NoResponse = true;
				break;
			case 28:
				((TPut) _currentObject._object).NoResponse = true;
				break;
			case 16:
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

		boolean target = (a_tagId == 45);
		switch (_currentObject._type) {
		case 42:
			if (target) {
				((TSyncHeader) _currentObject._object).Target = a_SourceTarget;
			} else {
				((TSyncHeader) _currentObject._object).Source = a_SourceTarget;
			}
			break;
		case 40:
			if (target) {
				((TStartSync) _currentObject._object).Target = a_SourceTarget;
			} else {
				((TStartSync) _currentObject._object).Source = a_SourceTarget;
			}
			break;
		case 21:
			if (target) {
				((TMap) _currentObject._object).Target = a_SourceTarget;
			} else {
				((TMap) _currentObject._object).Source = a_SourceTarget;
			}
			break;
		case 22:
			if (target) {
				((TMapItem) _currentObject._object).Target = a_SourceTarget;
			} else {
				((TMapItem) _currentObject._object).Source = a_SourceTarget;
			}
			break;
		case 17:
			switch (a_tagId) {
			case 45:
				((TItem) _currentObject._object).Target = a_SourceTarget;
				break;
			case 37:
				((TItem) _currentObject._object).Source = a_SourceTarget;
				break;
			case 119:
				((TItem) _currentObject._object).SourceParent = a_SourceTarget;
				break;
			case 120:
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
		case 42: // SyncHdr
			if (a_MetaInf.MaxMsgSize != null) {
				((TSyncHeader) _currentObject._object).MaxMsgSize = Integer
						.parseInt(a_MetaInf.MaxMsgSize);
			}
			if (a_MetaInf.MaxObjSize != null) {
				((TSyncHeader) _currentObject._object).MaxObjSize = Integer
						.parseInt(a_MetaInf.MaxObjSize);
			}
			break;
		case 11: // Cred
			((TCredential) _currentObject._object).Type = a_MetaInf.Type;
			((TCredential) _currentObject._object).Format = a_MetaInf.Format;
			break;
		case 39: // Status, from its Chal
			((TStatus) _currentObject._object).Chal = a_MetaInf;
			break;
		case 17: // Item
			((TItem) _currentObject._object).Meta = a_MetaInf;
			break;
		case 1:
		case 29:
		case 13:
		case 121:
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
		case 40: // Sync
			if (a_MetaInf.MaxObjSize != null) {
				((TStartSync) _currentObject._object).MaxObjSize = Integer
						.parseInt(a_MetaInf.MaxObjSize);
			}
			break;
		case 28: // Put
			((TPut) _currentObject._object).Type = a_MetaInf.Type;
			break;
		case 16: // Get
			((TGet) _currentObject._object).Type = a_MetaInf.Type;
			((TGet) _currentObject._object).EMI = a_MetaInf.EMI;
			break;
		case 31: // Results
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
		case 1:
		case 29:
		case 13:
		case 121:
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

		case 28:
			if (isDevInf(((TPut) _currentObject._object).Type, item)) {
				item.DevInf = getDevInf(item.Data);
			}
			_currentObject._itemList.addElement(item);
			break;

		case 31:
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
		case 1:
			cmd = PARSERENUM.SyncCmd.Add;
			break;
		case 13:
			cmd = PARSERENUM.SyncCmd.Delete;
			break;
		case 121:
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
			if ((tagId == 12) && (_currentObject != null)
					&& (_currentObject._type == 17)) {
				TObject parent = _stackObject.peek();
				if ((parent != null)
						&& ((parent._type == 1) || (parent._type == 29))) {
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
			if ((_currentObject != null) && (_currentObject._type == 17)
					&& (_currentTag == 12)) {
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
