package com.dalvato.sync.parser;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * Serialises SyncML commands to a WbXML message. A command that does not fit in the message
 * throws a buffer overflow SyncParserException and writes nothing.
 */
public class BSyncMLWriter extends WbXmlWriter {

	/**
	 * Bytes kept for the closing tags: Sync, a page switch, Final, SyncBody and SyncML
	 */
	protected static final int END_SIZE = 6;

	/**
	 * Smallest chunk of an item worth sending
	 */
	protected static final int LOWER_SIZE = 200;

	/**
	 * Maximum size of a message
	 */
	protected int _maxMsgSize;

	/**
	 * Buffer in which a command is measured before it goes into the message
	 */
	protected ByteArrayOutputStream _command;

	/**
	 * Constructor
	 * 
	 * @param a_MaxMsgSize
	 *            maximum size of a message
	 */
	public BSyncMLWriter(int a_MaxMsgSize) {
		super(a_MaxMsgSize);
		_maxMsgSize = a_MaxMsgSize;
		_command = new ByteArrayOutputStream(a_MaxMsgSize);
	}

	public void setMaxBufferSize(int a_MaxMsgSize) {
		_maxMsgSize = a_MaxMsgSize;
	}

	/**
	 * @return bytes written in the current message
	 */
	public int getSize() {
		return _size;
	}

	/**
	 * @return bytes that a command can still take in the current message
	 */
	public int getFreeSize() {
		return _maxMsgSize - _size - END_SIZE;
	}

	public int getLowerSize() {
		return LOWER_SIZE;
	}

	//-----------------------------
	// -- Message
	//-----------------------------

	/**
	 * Starts a message: SyncML, the SyncHdr and SyncBody. In light mode with a previous
	 * authentication the caller has already left out the header fields.
	 */
	public void startMessage(TSyncHeader a_Header,
			boolean a_UsePreviousAuthentication) {
		// setOutput(null) ends the previous session
		if (_output == null) {
			_output = new ByteArrayOutputStream(_maxMsgSize);
		}

		startDocument(SYNCMLENUM.Extension.SYNCML,
				SYNCMLENUM.SyncMLParam.WBXML_SYNCML_IDENTIFIER_12, false);
		startElement(SYNCMLENUM.XltTagID.TN_SYNCML); // SyncML
		startElement(SYNCMLENUM.XltTagID.TN_SYNCHDR); // SyncHdr
		if (a_Header.VersionDtd != null) {
			element(SYNCMLENUM.XltTagID.TN_VERSION, a_Header.VersionDtd);
		}
		if (a_Header.VersionProto != null) {
			element(SYNCMLENUM.XltTagID.TN_PROTO, a_Header.VersionProto);
		}
		if (a_Header.SessionId != null) {
			element(SYNCMLENUM.XltTagID.TN_SESSIONID, a_Header.SessionId);
		}
		element(SYNCMLENUM.XltTagID.TN_MSGID, Integer.toString(a_Header.MsgId));
		sourceTarget(SYNCMLENUM.XltTagID.TN_TARGET, a_Header.Target);
		sourceTarget(SYNCMLENUM.XltTagID.TN_SOURCE, a_Header.Source);
		if (a_Header.ResponseUri != null) {
			element(SYNCMLENUM.XltTagID.TN_RESPURI, a_Header.ResponseUri);
		}
		if (a_Header.Credential != null) {
			startElement(SYNCMLENUM.XltTagID.TN_CRED);
			metaInf(a_Header.Credential.getMetaInf());
			element(SYNCMLENUM.XltTagID.TN_DATA, a_Header.Credential.Data);
			endElement(SYNCMLENUM.XltTagID.TN_CRED);
		}
		metaInf(a_Header.getMetaInf());
		endElement(SYNCMLENUM.XltTagID.TN_SYNCHDR);
		startElement(SYNCMLENUM.XltTagID.TN_SYNCBODY); // SyncBody
	}

	public void endMessage(boolean a_Final) {
		if (a_Final) {
			element(SYNCMLENUM.XltTagID.TN_FINAL);
		}
		endElement(SYNCMLENUM.XltTagID.TN_SYNCBODY);
		endElement(SYNCMLENUM.XltTagID.TN_SYNCML);
		endDocument();
	}

	//-----------------------------
	// -- Commands
	//-----------------------------

	public void alert(TAlert a_Alert) {
		startElement(SYNCMLENUM.XltTagID.TN_ALERT);
		element(SYNCMLENUM.XltTagID.TN_CMDID, Integer.toString(a_Alert.CmdId));
		if (a_Alert.NoResponse) {
			element(SYNCMLENUM.XltTagID.TN_NORESP);
		}
		element(SYNCMLENUM.XltTagID.TN_DATA, Integer.toString(a_Alert.SyncMode));
		item(a_Alert.getItem());
		endElement(SYNCMLENUM.XltTagID.TN_ALERT);
	}

	public void put(TPut a_Put) {
		startElement(SYNCMLENUM.XltTagID.TN_PUT);
		element(SYNCMLENUM.XltTagID.TN_CMDID, Integer.toString(a_Put.CmdId));
		if (a_Put.NoResponse) {
			element(SYNCMLENUM.XltTagID.TN_NORESP);
		}
		if (a_Put.Lang != null) {
			element(SYNCMLENUM.XltTagID.TN_LANG, a_Put.Lang);
		}
		metaInf(a_Put.getMetaInf());
		TItem item = a_Put.getItem();
		item.DevInf = a_Put.DevInf;
		item(item);
		endElement(SYNCMLENUM.XltTagID.TN_PUT);
	}

	public void get(TGet a_Get) {
		startElement(SYNCMLENUM.XltTagID.TN_GET);
		element(SYNCMLENUM.XltTagID.TN_CMDID, Integer.toString(a_Get.CmdId));
		if (a_Get.NoResponse) {
			element(SYNCMLENUM.XltTagID.TN_NORESP);
		}
		if (a_Get.Lang != null) {
			element(SYNCMLENUM.XltTagID.TN_LANG, a_Get.Lang);
		}
		metaInf(a_Get.getMetaInf());
		items(a_Get.Items);
		endElement(SYNCMLENUM.XltTagID.TN_GET);
	}

	public void result(TResults a_Results) throws SyncParserException {
		command(SYNCMLENUM.XltTagID.TN_RESULTS, a_Results);
	}

	public void status(TStatus a_Status) throws SyncParserException {
		command(SYNCMLENUM.XltTagID.TN_STATUS, a_Status);
	}

	/**
	 * Starts a Sync; the commands follow, endSync closes it
	 */
	public void startSync(TStartSync a_Start) {
		startElement(SYNCMLENUM.XltTagID.TN_SYNC);
		element(SYNCMLENUM.XltTagID.TN_CMDID, Integer.toString(a_Start.CmdId));
		if (a_Start.NoResponse) {
			element(SYNCMLENUM.XltTagID.TN_NORESP);
		}
		sourceTarget(SYNCMLENUM.XltTagID.TN_TARGET, a_Start.Target);
		sourceTarget(SYNCMLENUM.XltTagID.TN_SOURCE, a_Start.Source);
		metaInf(a_Start.getMetaInf());
		// A count below zero is unknown
		if (a_Start.NumberOfChanges >= 0) {
			element(SYNCMLENUM.XltTagID.TN_NUMBEROFCHANGES, Integer.toString(a_Start.NumberOfChanges));
		}
	}

	public void endSync() {
		endElement(SYNCMLENUM.XltTagID.TN_SYNC);
	}

	/**
	 * Writes a Replace, or an Add when the command is an Add
	 */
	public void replace(TSyncCmd a_Cmd) throws SyncParserException {
		command((a_Cmd.Cmd == PARSERENUM.SyncCmd.Add) ? SYNCMLENUM.XltTagID.TN_ADD : SYNCMLENUM.XltTagID.TN_REPLACE, a_Cmd);
	}

	public void delete(TSyncCmd a_Cmd) throws SyncParserException {
		command(SYNCMLENUM.XltTagID.TN_DELETE, a_Cmd);
	}

	public void move(TSyncCmd a_Cmd) throws SyncParserException {
		command(SYNCMLENUM.XltTagID.TN_MOVE, a_Cmd);
	}

	public void map(TMap a_Map) {
		startElement(SYNCMLENUM.XltTagID.TN_MAP);
		element(SYNCMLENUM.XltTagID.TN_CMDID, Integer.toString(a_Map.CmdId));
		sourceTarget(SYNCMLENUM.XltTagID.TN_TARGET, a_Map.Target);
		sourceTarget(SYNCMLENUM.XltTagID.TN_SOURCE, a_Map.Source);
		if (a_Map.Items != null) {
			for (int i = 0; i < a_Map.Items.length; i++) {
				startElement(SYNCMLENUM.XltTagID.TN_MAPITEM);
				sourceTarget(SYNCMLENUM.XltTagID.TN_TARGET, a_Map.Items[i].Target);
				sourceTarget(SYNCMLENUM.XltTagID.TN_SOURCE, a_Map.Items[i].Source);
				endElement(SYNCMLENUM.XltTagID.TN_MAPITEM);
			}
		}
		endElement(SYNCMLENUM.XltTagID.TN_MAP);
	}

	/**
	 * Writes a command in the message, or nothing when it does not fit. The command is first
	 * written in a buffer of its own; the code page it leaves in force is kept only when it is
	 * added to the message.
	 * 
	 * @param a_Id
	 *            SyncML Id of the command
	 * @param a_Cmd
	 *            the command
	 * @throws SyncParserException
	 *             buffer overflow; its int parameter is the number of data bytes that still fit
	 */
	protected void command(int a_Id, Object a_Cmd) throws SyncParserException {
		int freeSize = getFreeSize();
		int extension = _currentExtension;
		int cmdSize = measure(a_Id, a_Cmd);

		if (cmdSize > freeSize) {
			int cmdEmptySize = cmdSize;
			TCmd cmd = (a_Cmd instanceof TCmd) ? (TCmd) a_Cmd : null;

			// An item that does not fit is sent in chunks: the first chunk carries MoreData and
			// the Size of the whole data, so the empty command is measured in that form.
			if ((cmd != null) && (cmd.Items != null) && (cmd.Items.length > 0)
					&& (cmd.Items[0].Data != null)) {
				TItem item = cmd.Items[0];
				byte[] data = item.Data;
				boolean truncated = item.Truncated;
				long size = cmd.Size;

				item.Data = new byte[0];
				item.Truncated = true;
				if (!truncated) {
					cmd.Size = data.length;
				}
				_currentExtension = extension;
				cmdEmptySize = measure(a_Id, a_Cmd) - 1 + WbXmlWriter.getSize(data.length);

				item.Data = data;
				item.Truncated = truncated;
				cmd.Size = size;
			}

			_currentExtension = extension;
			throw new SyncParserException(new TBufferOverFlow(freeSize,
					cmdSize, cmdEmptySize));
		}

		writeBytes(_command.toByteArray());
	}

	/**
	 * Writes a command in the command buffer
	 * 
	 * @return its size
	 */
	private int measure(int a_Id, Object a_Cmd) {
		OutputStream output = _output;
		int size = _size;

		_command.reset();
		_output = _command;
		switch (a_Id) {
		case SYNCMLENUM.XltTagID.TN_RESULTS:
			results((TResults) a_Cmd);
			break;
		case SYNCMLENUM.XltTagID.TN_STATUS:
			writeStatus((TStatus) a_Cmd);
			break;
		default:
			syncCmd(a_Id, (TSyncCmd) a_Cmd);
			break;
		}

		int cmdSize = _size - size;
		_output = output;
		_size = size;
		return cmdSize;
	}

	private void results(TResults a_Results) {
		startElement(SYNCMLENUM.XltTagID.TN_RESULTS);
		element(SYNCMLENUM.XltTagID.TN_CMDID, Integer.toString(a_Results.CmdId));
		if (a_Results.NoResponse) {
			element(SYNCMLENUM.XltTagID.TN_NORESP);
		}
		if (a_Results.MsgRef > 0) {
			element(SYNCMLENUM.XltTagID.TN_MSGREF, Integer.toString(a_Results.MsgRef));
		}
		element(SYNCMLENUM.XltTagID.TN_CMDREF, Integer.toString(a_Results.CmdRef));
		if ((a_Results.Items != null) && (a_Results.Items.length > 0)) {
			metaInf(a_Results.getMetaInf());
		}
		if (a_Results.TargetRef != null) {
			element(SYNCMLENUM.XltTagID.TN_TARGETREF, a_Results.TargetRef);
		}
		items(a_Results.Items);
		endElement(SYNCMLENUM.XltTagID.TN_RESULTS);
	}

	private void writeStatus(TStatus a_Status) {
		startElement(SYNCMLENUM.XltTagID.TN_STATUS);
		element(SYNCMLENUM.XltTagID.TN_CMDID, Integer.toString(a_Status.CmdId));
		element(SYNCMLENUM.XltTagID.TN_MSGREF, Integer.toString(a_Status.MsgRef));
		element(SYNCMLENUM.XltTagID.TN_CMDREF, Integer.toString(a_Status.CmdRef));
		element(SYNCMLENUM.XltTagID.TN_CMD, PARSERENUM.SyncCmd.toString(a_Status.Cmd));
		if (a_Status.TargetRef != null) {
			element(SYNCMLENUM.XltTagID.TN_TARGETREF, a_Status.TargetRef);
		}
		if (a_Status.SourceRef != null) {
			element(SYNCMLENUM.XltTagID.TN_SOURCEREF, a_Status.SourceRef);
		}
		element(SYNCMLENUM.XltTagID.TN_DATA, Integer.toString(a_Status.RetCode));
		items(a_Status.Items);
		endElement(SYNCMLENUM.XltTagID.TN_STATUS);
	}

	/**
	 * Writes an Add, Replace, Delete or Move
	 */
	private void syncCmd(int a_Id, TSyncCmd a_Cmd) {
		startElement(a_Id);
		element(SYNCMLENUM.XltTagID.TN_CMDID, Integer.toString(a_Cmd.CmdId));
		if (a_Cmd.NoResponse) {
			element(SYNCMLENUM.XltTagID.TN_NORESP);
		}
		if (a_Cmd.SoftDelete) {
			element(SYNCMLENUM.XltTagID.TN_SFTDEL);
		}
		if ((a_Cmd.Items != null) && (a_Cmd.Items.length > 0)) {
			metaInf(a_Cmd.getMetaInf());
		}
		items(a_Cmd.Items);
		endElement(a_Id);
	}

	//-----------------------------
	// -- Elements
	//-----------------------------

	private void items(TItem[] a_Items) {
		if (a_Items != null) {
			for (int i = 0; i < a_Items.length; i++) {
				item(a_Items[i]);
			}
		}
	}

	/**
	 * Writes an item; a device information goes in its Data as a WbXML document of its own
	 */
	private void item(TItem a_Item) {
		startElement(SYNCMLENUM.XltTagID.TN_ITEM);
		sourceTarget(SYNCMLENUM.XltTagID.TN_TARGET, a_Item.Target);
		sourceTarget(SYNCMLENUM.XltTagID.TN_SOURCE, a_Item.Source);
		sourceTarget(SYNCMLENUM.XltTagID.TN_SOURCEPARENT, a_Item.SourceParent);
		sourceTarget(SYNCMLENUM.XltTagID.TN_TARGETPARENT, a_Item.TargetParent);
		metaInf(a_Item.Meta);
		if (a_Item.DevInf != null) {
			BDevInfWriter devInfWriter = new BDevInfWriter();
			devInfWriter.write(a_Item.DevInf);
			element(SYNCMLENUM.XltTagID.TN_DATA, devInfWriter.getData());
		} else if (a_Item.Data != null) {
			element(SYNCMLENUM.XltTagID.TN_DATA, a_Item.Data);
		}
		if (a_Item.Truncated) {
			element(SYNCMLENUM.XltTagID.TN_MOREDATA);
		}
		endElement(SYNCMLENUM.XltTagID.TN_ITEM);
	}

	/**
	 * Writes a Target, Source, SourceParent or TargetParent; nothing when null
	 */
	private void sourceTarget(int a_Id, TSourceTarget a_SourceTarget) {
		if (a_SourceTarget != null) {
			startElement(a_Id);
			element(SYNCMLENUM.XltTagID.TN_LOCURI, (a_SourceTarget.LocUri != null) ? a_SourceTarget.LocUri : "");
			if (a_SourceTarget.LocName != null) {
				element(SYNCMLENUM.XltTagID.TN_LOCNAME, a_SourceTarget.LocName);
			}
			if (a_SourceTarget.Filter != null) {
				filter(a_SourceTarget.Filter);
			}
			endElement(a_Id);
		}
	}

	private void filter(TFilter a_Filter) {
		startElement(SYNCMLENUM.XltTagID.TN_FILTER);
		startElement(SYNCMLENUM.XltTagID.TN_META);
		TMetaInf metaInf = a_Filter.getMetaInf();
		if (metaInf.Type != null) {
			element(SYNCMLENUM.Extension.METAINF, true, SYNCMLENUM.XltTagID.TN_METINF_TYPE, metaInf.Type);
		}
		endElement(SYNCMLENUM.XltTagID.TN_META);

		TItem field = a_Filter.getItemField();
		if ((field.Meta != null) || (field.Properties != null)) {
			if (field.Properties != null) {
				BDevInfPropertyWriter propertyWriter = new BDevInfPropertyWriter();
				propertyWriter.write(field.Properties);
				field.Data = propertyWriter.getData();
			}
			startElement(SYNCMLENUM.XltTagID.TN_FIELD);
			item(field);
			endElement(SYNCMLENUM.XltTagID.TN_FIELD);
		}

		TItem record = a_Filter.getItemRecord();
		if ((record.Meta != null) || (record.Data != null)) {
			startElement(SYNCMLENUM.XltTagID.TN_RECORD);
			item(record);
			endElement(SYNCMLENUM.XltTagID.TN_RECORD);
		}

		if (a_Filter.FilterType != null) {
			element(SYNCMLENUM.XltTagID.TN_FILTERTYPE, a_Filter.FilterType);
		}
		endElement(SYNCMLENUM.XltTagID.TN_FILTER);
	}

	/**
	 * Writes a Meta in the MetInf code page; nothing when null or empty
	 */
	private void metaInf(TMetaInf a_MetaInf) {
		if ((a_MetaInf == null)
				|| ((a_MetaInf.Format == null) && (a_MetaInf.Type == null)
						&& (a_MetaInf.Size == null) && (a_MetaInf.Last == null)
						&& (a_MetaInf.Next == null) && (a_MetaInf.Version == null)
						&& (a_MetaInf.NextNonce == null)
						&& (a_MetaInf.MaxMsgSize == null)
						&& (a_MetaInf.MaxObjSize == null) && (a_MetaInf.EMI == null)
						&& !a_MetaInf.FieldLevel)) {
			return;
		}

		int ext = SYNCMLENUM.Extension.METAINF;
		startElement(SYNCMLENUM.XltTagID.TN_META);
		if (a_MetaInf.Format != null) {
			element(ext, true, SYNCMLENUM.XltTagID.TN_METINF_FORMAT, a_MetaInf.Format);
		}
		if (a_MetaInf.Type != null) {
			element(ext, true, SYNCMLENUM.XltTagID.TN_METINF_TYPE, a_MetaInf.Type);
		}
		if (a_MetaInf.Size != null) {
			element(ext, true, SYNCMLENUM.XltTagID.TN_METINF_SIZE, a_MetaInf.Size);
		}
		if ((a_MetaInf.Last != null) || (a_MetaInf.Next != null)) {
			startElement(ext, true, SYNCMLENUM.XltTagID.TN_METINF_ANCHOR);
			if (a_MetaInf.Last != null) {
				element(ext, true, SYNCMLENUM.XltTagID.TN_METINF_LAST, a_MetaInf.Last);
			}
			if (a_MetaInf.Next != null) {
				element(ext, true, SYNCMLENUM.XltTagID.TN_METINF_NEXT, a_MetaInf.Next);
			}
			endElement(ext, SYNCMLENUM.XltTagID.TN_METINF_ANCHOR);
		}
		if (a_MetaInf.Version != null) {
			element(ext, true, SYNCMLENUM.XltTagID.TN_METINF_VERSION, a_MetaInf.Version);
		}
		if (a_MetaInf.NextNonce != null) {
			element(ext, true, SYNCMLENUM.XltTagID.TN_METINF_NEXTNONCE, a_MetaInf.NextNonce);
		}
		if (a_MetaInf.MaxMsgSize != null) {
			element(ext, true, SYNCMLENUM.XltTagID.TN_METINF_MAXMSGSIZE, a_MetaInf.MaxMsgSize);
		}
		if (a_MetaInf.MaxObjSize != null) {
			element(ext, true, SYNCMLENUM.XltTagID.TN_METINF_MAXOBJSIZE, a_MetaInf.MaxObjSize);
		}
		if (a_MetaInf.EMI != null) {
			element(ext, true, SYNCMLENUM.XltTagID.TN_METINF_EMI, a_MetaInf.EMI);
		}
		if (a_MetaInf.FieldLevel) {
			element(ext, true, SYNCMLENUM.XltTagID.TN_METINF_FIELDLEVEL);
		}
		endElement(SYNCMLENUM.XltTagID.TN_META);
	}
}
