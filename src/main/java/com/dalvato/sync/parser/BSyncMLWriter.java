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
		startElement(43); // SyncML
		startElement(42); // SyncHdr
		if (a_Header.VersionDtd != null) {
			element(47, a_Header.VersionDtd);
		}
		if (a_Header.VersionProto != null) {
			element(48, a_Header.VersionProto);
		}
		if (a_Header.SessionId != null) {
			element(35, a_Header.SessionId);
		}
		element(24, Integer.toString(a_Header.MsgId));
		sourceTarget(45, a_Header.Target);
		sourceTarget(37, a_Header.Source);
		if (a_Header.ResponseUri != null) {
			element(30, a_Header.ResponseUri);
		}
		if (a_Header.Credential != null) {
			startElement(11);
			metaInf(a_Header.Credential.getMetaInf());
			element(12, a_Header.Credential.Data);
			endElement(11);
		}
		metaInf(a_Header.getMetaInf());
		endElement(42);
		startElement(41); // SyncBody
	}

	public void endMessage(boolean a_Final) {
		if (a_Final) {
			element(15);
		}
		endElement(41);
		endElement(43);
		endDocument();
	}

	//-----------------------------
	// -- Commands
	//-----------------------------

	public void alert(TAlert a_Alert) {
		startElement(2);
		element(8, Integer.toString(a_Alert.CmdId));
		if (a_Alert.NoResponse) {
			element(26);
		}
		element(12, Integer.toString(a_Alert.SyncMode));
		item(a_Alert.getItem());
		endElement(2);
	}

	public void put(TPut a_Put) {
		startElement(28);
		element(8, Integer.toString(a_Put.CmdId));
		if (a_Put.NoResponse) {
			element(26);
		}
		if (a_Put.Lang != null) {
			element(18, a_Put.Lang);
		}
		metaInf(a_Put.getMetaInf());
		TItem item = a_Put.getItem();
		item.DevInf = a_Put.DevInf;
		item(item);
		endElement(28);
	}

	public void get(TGet a_Get) {
		startElement(16);
		element(8, Integer.toString(a_Get.CmdId));
		if (a_Get.NoResponse) {
			element(26);
		}
		if (a_Get.Lang != null) {
			element(18, a_Get.Lang);
		}
		metaInf(a_Get.getMetaInf());
		items(a_Get.Items);
		endElement(16);
	}

	public void result(TResults a_Results) throws SyncParserException {
		command(31, a_Results);
	}

	public void status(TStatus a_Status) throws SyncParserException {
		command(39, a_Status);
	}

	/**
	 * Starts a Sync; the commands follow, endSync closes it
	 */
	public void startSync(TStartSync a_Start) {
		startElement(40);
		element(8, Integer.toString(a_Start.CmdId));
		if (a_Start.NoResponse) {
			element(26);
		}
		sourceTarget(45, a_Start.Target);
		sourceTarget(37, a_Start.Source);
		metaInf(a_Start.getMetaInf());
		// A count below zero is unknown
		if (a_Start.NumberOfChanges >= 0) {
			element(100, Integer.toString(a_Start.NumberOfChanges));
		}
	}

	public void endSync() {
		endElement(40);
	}

	/**
	 * Writes a Replace, or an Add when the command is an Add
	 */
	public void replace(TSyncCmd a_Cmd) throws SyncParserException {
		command((a_Cmd.Cmd == PARSERENUM.SyncCmd.Add) ? 1 : 29, a_Cmd);
	}

	public void delete(TSyncCmd a_Cmd) throws SyncParserException {
		command(13, a_Cmd);
	}

	public void move(TSyncCmd a_Cmd) throws SyncParserException {
		command(121, a_Cmd);
	}

	public void map(TMap a_Map) {
		startElement(21);
		element(8, Integer.toString(a_Map.CmdId));
		sourceTarget(45, a_Map.Target);
		sourceTarget(37, a_Map.Source);
		if (a_Map.Items != null) {
			for (int i = 0; i < a_Map.Items.length; i++) {
				startElement(22);
				sourceTarget(45, a_Map.Items[i].Target);
				sourceTarget(37, a_Map.Items[i].Source);
				endElement(22);
			}
		}
		endElement(21);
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
		case 31:
			results((TResults) a_Cmd);
			break;
		case 39:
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
		startElement(31);
		element(8, Integer.toString(a_Results.CmdId));
		if (a_Results.NoResponse) {
			element(26);
		}
		if (a_Results.MsgRef > 0) {
			element(25, Integer.toString(a_Results.MsgRef));
		}
		element(9, Integer.toString(a_Results.CmdRef));
		if ((a_Results.Items != null) && (a_Results.Items.length > 0)) {
			metaInf(a_Results.getMetaInf());
		}
		if (a_Results.TargetRef != null) {
			element(46, a_Results.TargetRef);
		}
		items(a_Results.Items);
		endElement(31);
	}

	private void writeStatus(TStatus a_Status) {
		startElement(39);
		element(8, Integer.toString(a_Status.CmdId));
		element(25, Integer.toString(a_Status.MsgRef));
		element(9, Integer.toString(a_Status.CmdRef));
		element(7, PARSERENUM.SyncCmd.toString(a_Status.Cmd));
		if (a_Status.TargetRef != null) {
			element(46, a_Status.TargetRef);
		}
		if (a_Status.SourceRef != null) {
			element(38, a_Status.SourceRef);
		}
		element(12, Integer.toString(a_Status.RetCode));
		items(a_Status.Items);
		endElement(39);
	}

	/**
	 * Writes an Add, Replace, Delete or Move
	 */
	private void syncCmd(int a_Id, TSyncCmd a_Cmd) {
		startElement(a_Id);
		element(8, Integer.toString(a_Cmd.CmdId));
		if (a_Cmd.NoResponse) {
			element(26);
		}
		if (a_Cmd.SoftDelete) {
			element(36);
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
		startElement(17);
		sourceTarget(45, a_Item.Target);
		sourceTarget(37, a_Item.Source);
		sourceTarget(119, a_Item.SourceParent);
		sourceTarget(120, a_Item.TargetParent);
		metaInf(a_Item.Meta);
		if (a_Item.DevInf != null) {
			BDevInfWriter devInfWriter = new BDevInfWriter();
			devInfWriter.write(a_Item.DevInf);
			element(12, devInfWriter.getData());
		} else if (a_Item.Data != null) {
			element(12, a_Item.Data);
		}
		if (a_Item.Truncated) {
			element(101);
		}
		endElement(17);
	}

	/**
	 * Writes a Target, Source, SourceParent or TargetParent; nothing when null
	 */
	private void sourceTarget(int a_Id, TSourceTarget a_SourceTarget) {
		if (a_SourceTarget != null) {
			startElement(a_Id);
			element(20, (a_SourceTarget.LocUri != null) ? a_SourceTarget.LocUri : "");
			if (a_SourceTarget.LocName != null) {
				element(19, a_SourceTarget.LocName);
			}
			if (a_SourceTarget.Filter != null) {
				filter(a_SourceTarget.Filter);
			}
			endElement(a_Id);
		}
	}

	private void filter(TFilter a_Filter) {
		startElement(106);
		startElement(23);
		TMetaInf metaInf = a_Filter.getMetaInf();
		if (metaInf.Type != null) {
			element(SYNCMLENUM.Extension.METAINF, true, 63, metaInf.Type);
		}
		endElement(23);

		TItem field = a_Filter.getItemField();
		if ((field.Meta != null) || (field.Properties != null)) {
			if (field.Properties != null) {
				BDevInfPropertyWriter propertyWriter = new BDevInfPropertyWriter();
				propertyWriter.write(field.Properties);
				field.Data = propertyWriter.getData();
			}
			startElement(123);
			item(field);
			endElement(123);
		}

		TItem record = a_Filter.getItemRecord();
		if ((record.Meta != null) || (record.Data != null)) {
			startElement(107);
			item(record);
			endElement(107);
		}

		if (a_Filter.FilterType != null) {
			element(122, a_Filter.FilterType);
		}
		endElement(106);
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
		startElement(23);
		if (a_MetaInf.Format != null) {
			element(ext, true, 51, a_MetaInf.Format);
		}
		if (a_MetaInf.Type != null) {
			element(ext, true, 63, a_MetaInf.Type);
		}
		if (a_MetaInf.Size != null) {
			element(ext, true, 62, a_MetaInf.Size);
		}
		if ((a_MetaInf.Last != null) || (a_MetaInf.Next != null)) {
			startElement(ext, true, 49);
			if (a_MetaInf.Last != null) {
				element(ext, true, 54, a_MetaInf.Last);
			}
			if (a_MetaInf.Next != null) {
				element(ext, true, 59, a_MetaInf.Next);
			}
			endElement(ext, 49);
		}
		if (a_MetaInf.Version != null) {
			element(ext, true, 64, a_MetaInf.Version);
		}
		if (a_MetaInf.NextNonce != null) {
			element(ext, true, 60, a_MetaInf.NextNonce);
		}
		if (a_MetaInf.MaxMsgSize != null) {
			element(ext, true, 56, a_MetaInf.MaxMsgSize);
		}
		if (a_MetaInf.MaxObjSize != null) {
			element(ext, true, 102, a_MetaInf.MaxObjSize);
		}
		if (a_MetaInf.EMI != null) {
			element(ext, true, 50, a_MetaInf.EMI);
		}
		if (a_MetaInf.FieldLevel) {
			element(ext, true, 108);
		}
		endElement(23);
	}
}
