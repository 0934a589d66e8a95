package com.dalvato.sync.engine;

import com.dalvato.sync.BSyncDBLogger;
import com.dalvato.sync.Base64;
import com.dalvato.sync.connector.BConnectorFactory;
import com.dalvato.sync.connector.IDataConnector;
import com.dalvato.sync.devices.DeviceFactory;
import com.dalvato.sync.encoder.pim.SyncException;
import com.dalvato.sync.parser.BSyncMLReader;
import com.dalvato.sync.parser.BSyncMLWriter;
import com.dalvato.sync.parser.ISyncHandler;
import com.dalvato.sync.parser.PARSERENUM;
import com.dalvato.sync.parser.SyncParserException;
import com.dalvato.sync.parser.TAlert;
import com.dalvato.sync.parser.TCredential;
import com.dalvato.sync.parser.TDataStore;
import com.dalvato.sync.parser.TDevInf;
import com.dalvato.sync.parser.TGet;
import com.dalvato.sync.parser.TItem;
import com.dalvato.sync.parser.TMap;
import com.dalvato.sync.parser.TPut;
import com.dalvato.sync.parser.TResults;
import com.dalvato.sync.parser.TSourceTarget;
import com.dalvato.sync.parser.TStartSync;
import com.dalvato.sync.parser.TStatus;
import com.dalvato.sync.parser.TSyncCmd;
import com.dalvato.sync.parser.TSyncHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The Class BSyncManager. Manage the synchronization thanks to a sync server
 * URL
 */
public class BSyncManager implements ISyncHandler {
	public BSyncManager(ISyncEvent a_SyncEvent, BSyncInfos a_SyncInfos) {
		_syncInfos = a_SyncInfos;
		_syncEvent = a_SyncEvent;
		_writer = new BSyncMLWriter(DeviceFactory.getInstance().getMaxMsgSize());
		_reader = new BSyncMLReader(this);
		_statusList = new Vector<TStatus>();
		_sendDevInf = false;
		_light = _syncInfos.getApplicationConfig().SYNCML_LIGHT;
		_noDevInf = _syncInfos.getApplicationConfig().NO_DEVINF;
		_backup = _syncInfos.getApplicationConfig().BACKUP_MODE;
		_suspendInfos = new BSuspendInfos(_syncInfos.getUserInfos().getParameter());
		// The user parameter and client id prefix must match those used in suspend() and
		// removeSuspendedInfos(), or a saved session will not be found.
		_suspendInfos.setObjectIdCustomPrefix(a_SyncInfos.getClientId());
	}

	/**
	 * Check if synchronization is suspended.
	 */
	public boolean isSuspended() {
		return _suspendInfos.alreadyExist();
	}

	/**
	 * Tells if suspended by server
	 */
	public boolean isSuspendedByServer() {
		return _serverSuspend;
	}

	/**
	 * Tells if suspended by client
	 */
	public boolean isSuspendedByClient() {
		return _suspend;
	}

	/**
	 * Tells if synchronization is in a backup mode.
	 */
	public boolean isBackupMode() {
		return _backup;
	}

	/**
	 * This methods remove al the suspended infos.
	 */
	public static void removeSuspendedInfos(BSyncInfos a_SyncInfos) {
		BSuspendInfos suspendedInfos = new BSuspendInfos(a_SyncInfos.getUserInfos().getParameter());
		suspendedInfos.setObjectIdCustomPrefix(a_SyncInfos.getClientId());
		if (suspendedInfos.alreadyExist()) {
			try {
				suspendedInfos.load();
				Vector<byte[]> suspendedDatabases = suspendedInfos.getByteArrays();
				if (suspendedDatabases == null) {
					suspendedInfos.clean();
					return;
				}
				Enumeration<byte[]> suspendedDatabasesEnum = suspendedDatabases.elements();
				while (suspendedDatabasesEnum.hasMoreElements()) {
					byte[] byteArray = suspendedDatabasesEnum.nextElement();
					DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(byteArray));
					int dbId = dataInput.readInt();
					int nSyncTask = dataInput.readInt();

					// The remote database name is read to skip it
					dataInput.readUTF();

					Hashtable<String, Object> parameters = new Hashtable<String, Object>();
					// The saved sync task is passed to the connector under the key "CR".
					parameters.put("CR", new Integer(nSyncTask));

					IDataConnector connector = BConnectorFactory.newConnector(dbId);
					if (connector != null) {
						try {
							// The engine's part of the record is skipped so the connector reads
							// only its own state.
							BSyncEngine.skipData(dataInput);
							connector.init(parameters, dataInput);
							connector.terminate();
						} catch (Exception e) {
							BSyncDBLogger.error(e);
						}
					}
					dataInput.close();
					// The mapping is removed for every saved database, even when its connector is
					// missing or fails.
					BDataManager.removeMapping(a_SyncInfos.getContext(), a_SyncInfos.getClientId(), dbId);
				}
			} catch (Exception e) {
				BSyncDBLogger.debug(e);
			} catch (OutOfMemoryError e) {
				BSyncDBLogger.debug(e);
			} catch (Throwable e) {
				BSyncDBLogger.debug(e);
			}
			// The record is cleaned whatever happened while reading it.
			suspendedInfos.clean();
		}
	}

	/**
	 * Initialize the synchronization
	 */
	private void init() {
		_msgId = 1;
		_cmdId = 1;
		_authenticated = false;
		_connection = new BHttpConnection(_syncInfos, _syncEvent);
		_serverUrl = _syncInfos.getServerURL();
		_syncFinal = true;
		_syncServerFinal = true;
		_lastErrorCode = 0;
		_suspend = false;
		_serverSuspend = false;
		_devInfSent = false;
		// A changed server URL forces device information and turns every sync task into a slow
		// sync in initialize().
		if (!_syncInfos.getServerURL().equals(_syncInfos.getLastServerURL())) _sendDevInf = true;

		_writer.setMaxBufferSize(DeviceFactory.getInstance().getMaxMsgSize());
		// The sync date is stamped at init, so it records the start of the session, not its end.
		_syncInfos.getLastSyncInfos().setLastSyncDate(System.currentTimeMillis());
	}

	/**
	 * Terminate the synchronization..
	 * 
	 * @param a_Error
	 *            True if there is an error.
	 */
	private void terminate(boolean a_Error) {
		// Leaving _suspend set makes synchronise() and resume() return 8197. Only init(), through
		// initialize(), clears it again.
		_suspend = true;

		if (_syncEngines != null) {
			for (int i = 0; i < _syncEngines.length; i++) {
				_syncEngines[i].terminate(a_Error ? BDataManager.CLEAR : BDataManager.SAVE, null);
			}
		}

		if (_getEngines != null) {
			for (int i = 0; i < _getEngines.length; i++) {
				_getEngines[i].terminate();
			}
		}
		_syncInfos.getLastSyncInfos().setLastSyncSize(_connection.getSizeReceived() + _connection.getSizeSended());
		_connection.stop();
		_syncEngines = null;
		_connection = null;
		_serverUrl = null;
	}

	/**
	 * Initialize all the sync engines.
	 */
	public int initialize() {
		int returnCode = 0;
		Vector<BSyncEngine> syncEnginesVector = new Vector<BSyncEngine>();
		Vector<BGetEngine> getEnginesVector = new Vector<BGetEngine>();
		try {
			// Starting a fresh session discards any suspended state without releasing its
			// connectors; removeSuspendedInfos() is the path that releases them.
			_suspendInfos.clean();
			init();
			_connection.setSyncType(_syncInfos.getSyncType());
			Enumeration<TDataBaseParameters> enumeration = _syncInfos.getLastSyncInfos().getDatabases();
			// An empty database list returns 0 and leaves no engines, so sync() sends only header
			// and devinf traffic.
			if (enumeration == null || !enumeration.hasMoreElements()) return returnCode;
			while (enumeration.hasMoreElements()) {
				TDataBaseParameters dbParameters = enumeration.nextElement();
				// Tasks 2001 and 2002 are served by Get engines; every other task gets a sync
				// engine.
				switch (dbParameters.nSyncTask) {
				case PARSERENUM.SyncMode.SERVER_GET_ITEMS:
				case PARSERENUM.SyncMode.SERVER_GET_NUMBER_OF_CHANGES:
					BGetEngine getEngine = new BGetEngine(this, dbParameters, _syncEvent, null, _syncInfos.getClientId());
					getEnginesVector.addElement(getEngine);
					break;
				default:
					if (_sendDevInf) {
						int syncMode = PARSERENUM.SyncMode.toSlowSync(dbParameters.nSyncTask);
						dbParameters.nSyncTask = syncMode;
					}
					BSyncEngine engine = new BSyncEngine(this, dbParameters, _syncEvent, null, _syncInfos.getClientId(), true);
					syncEnginesVector.addElement(engine);
				}
			}
			if (getEnginesVector.size() > 0) {
				_getEngines = new BGetEngine[getEnginesVector.size()];
				getEnginesVector.copyInto(_getEngines);
			}
			if (syncEnginesVector.size() > 0) {
				_syncEngines = new BSyncEngine[syncEnginesVector.size()];
				syncEnginesVector.copyInto(_syncEngines);
			}
		} catch (OutOfMemoryError e) {
			returnCode = CLIENTENUM.RetCode.NOT_ENOUGH_MEMORY;
			BSyncDBLogger.error(e);
			BSyncDBLogger.debug("Error returned " + returnCode);
		} catch (Throwable e) {
			returnCode = CLIENTENUM.RetCode.INTERNAL;
			BSyncDBLogger.error(e);
			BSyncDBLogger.debug("Error returned " + returnCode);
		}
		_lastErrorCode = returnCode;
		return returnCode;
	}

	/**
	 * Get the number of changes in a specific database.
	 * 
	 * @param a_DbId
	 *            The database id.
	 */
	public int getNumberOfChanges(int a_DbId) {
		try {
			for (int i = 0; i < _syncEngines.length; i++) {
				if (_syncEngines[i].getDataBaseParameters().DbId == a_DbId)
					return _syncEngines[i].getItemNumberOfChanges(false);
			}
		} catch (SyncException ex) {
			BSyncDBLogger.error(ex);
		}
		// -1 means that no engine has this DbId or that counting failed.
		return -1;
	}

	/**
	 * Synchronize all the sync engines. both server (server alerted) and client
	 * user.
	 */
	public int synchronise() {
		int returnCode = 0;
		long begin = System.currentTimeMillis();
		if (_suspend) {
			returnCode = CLIENTENUM.RetCode.STOPPED;
		} else {
			// After resume() or initialize(), _connection is already set, so those engines are used
			// unless initialize() failed. Otherwise initialize() wipes any suspend record and
			// rebuilds the engines.
			if (_connection == null) returnCode = initialize();
			else returnCode = _lastErrorCode;
			try {
				if (returnCode == 0) returnCode = sync();
			} catch (OutOfMemoryError e) {
				returnCode = CLIENTENUM.RetCode.NOT_ENOUGH_MEMORY;
				BSyncDBLogger.error(e);
				BSyncDBLogger.debug("Error returned " + returnCode);
			} catch (Throwable e) {
				returnCode = CLIENTENUM.RetCode.INTERNAL;
				BSyncDBLogger.error(e);
				BSyncDBLogger.debug("Error returned " + returnCode);
			} finally {
				// This runs on every outcome, including errors thrown inside sync(), so the
				// duration and error code are always stored.
				saveLastSyncInfos(begin, returnCode);
				_syncInfos.save();
				_syncInfos.getUserInfos().save();
			}
		}
		return returnCode;
	}

	/**
	 * Resume a suspended synchronization.
	 * 
	 * @param a_ConnectorParameters
	 *            The connector parameters. If this parameter is not set,
	 *            connector are created without the parameters thanks to the
	 *            connector list {@link BConnectorFactory}
	 */
	public int resume(Hashtable<String, Object> a_ConnectorParameters) {
		int returnCode = 0;
		if (_suspend) {
			returnCode = CLIENTENUM.RetCode.STOPPED;
		} else {
			init();
			try {
				_suspendInfos.load();
				Vector<byte[]> suspendedDatabases = _suspendInfos.getByteArrays();
				if (suspendedDatabases != null) {
					_connection.setResume(true);
					Enumeration<byte[]> suspendedDatabasesEnum = suspendedDatabases.elements();
					_syncEngines = new BSyncEngine[suspendedDatabases.size()];
					int i = 0;
					while (suspendedDatabasesEnum.hasMoreElements()) {
						byte[] byteArray = suspendedDatabasesEnum.nextElement();
						DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(byteArray));
						int dbId = dataInput.readInt();
						int nSyncTask = dataInput.readInt();
						String remoteDatabaseName = dataInput.readUTF();
						// Connector parameters are looked up by the saved remote database name.
						Object connectorParameters = a_ConnectorParameters != null ? a_ConnectorParameters.get(remoteDatabaseName) : null;
						TDataBaseParameters dbParameters = _syncInfos.getLastSyncInfos().addDatabase(remoteDatabaseName, dbId, nSyncTask, connectorParameters, null);
						_syncEngines[i++] = new BSyncEngine(this, dbParameters, _syncEvent, dataInput, _syncInfos.getClientId(), true);
						dataInput.close();
					}
					// The suspend record is consumed only after every engine has been rebuilt. An
					// exception leaves it in place for another attempt.
					_suspendInfos.clean();
				} else {
					_suspendInfos.clean();
					initialize();
					// With no saved records, a normal session is prepared and 8201 tells the
					// caller that nothing was resumed.
					returnCode = 8201;
				}
			} catch (Exception e) {
				returnCode = CLIENTENUM.RetCode.INTERNAL;
				BSyncDBLogger.debug(e);
				BSyncDBLogger.debug("Error returned " + returnCode);
			} catch (OutOfMemoryError e) {
				returnCode = CLIENTENUM.RetCode.NOT_ENOUGH_MEMORY;
				BSyncDBLogger.debug(e);
				BSyncDBLogger.debug("Error returned " + returnCode);
			} catch (Throwable e) {
				returnCode = CLIENTENUM.RetCode.INTERNAL;
				BSyncDBLogger.debug(e);
				BSyncDBLogger.debug("Error returned " + returnCode);
			}
		}
		return returnCode;
	}

	/**
	 * Save the last synchronization infos
	 * 
	 * @param a_Begin
	 *            The begining date
	 * @param a_SyncError
	 *            The synchronization error code
	 */
	private void saveLastSyncInfos(long a_Begin, int a_SyncError) {
		long end = System.currentTimeMillis();
		_syncInfos.getLastSyncInfos().setLastSyncDuration(end - a_Begin);
		_syncInfos.getLastSyncInfos().setLastSyncError(a_SyncError);
		_syncInfos.getLastSyncInfos().determineSyncResult();
		_syncInfos.getLastSyncInfos().save();
	}

	/**
	 * Suspends the synchronization. All the sync engines SyncCommands are
	 * suspended thanks to the sync engine interface.
	 * 
	 * @param a_CloseOnly
	 *            if true concerned engine are close brutaly, without saving
	 *            anything.
	 */
	private void suspend(boolean a_CloseOnly) {
		BSuspendInfos suspendedInfos = null;
		if (!a_CloseOnly && _syncEngines != null) {
			// Each saved record is written as an int DbId, an int sync task, a UTF remote name and
			// then whatever the engine appends in terminate(0, dataOutput). resume() and
			// removeSuspendedInfos() read the same fields in the same order, so all three must
			// change together.
			suspendedInfos = new BSuspendInfos(_syncInfos.getUserInfos().getParameter(), _syncEngines.length);
			suspendedInfos.setObjectIdCustomPrefix(_syncInfos.getClientId());
		}
		try {
			for (int i = 0; _syncEngines != null && i < _syncEngines.length; i++) {
				if (!_syncEngines[i].isTerminated()) {
					// An engine that is still sending results is closed with code 0 and is not
					// saved. With a_CloseOnly, unfinished engines are closed with code 2 and
					// nothing is written.
					if (_syncEngines[i].isSendingResults())
						_syncEngines[i].terminate(BDataManager.SAVE, null);
					else if (suspendedInfos != null) {
						ByteArrayOutputStream bytesOutput = new ByteArrayOutputStream(50);
						DataOutputStream dataOutput = new DataOutputStream(bytesOutput);
						dataOutput.writeInt(_syncEngines[i].getDataBaseParameters().DbId);
						dataOutput.writeInt(_syncEngines[i].getDataBaseParameters().nSyncTask);
						dataOutput.writeUTF(_syncEngines[i].getDataBaseParameters().RemoteName);
						_syncEngines[i].terminate(BDataManager.SAVE, dataOutput);
						byte[] byteArray = bytesOutput.toByteArray();
						suspendedInfos.add(byteArray);
						dataOutput.close();
					}
					else
						_syncEngines[i].terminate(BDataManager.NOTHING, null);
				}
			}
			if (suspendedInfos != null) suspendedInfos.save();
		} catch (IOException e) {
			BSyncDBLogger.error(e);
		} finally {
			// This runs even when writing fails, so the manager has no engines or connection
			// afterwards. Another session needs initialize() or resume().
			_syncInfos.getLastSyncInfos().setLastSyncSize(_connection.getSizeReceived() + _connection.getSizeSended());
			_connection.stop();
			_syncEngines = null;
			_connection = null;
			_serverUrl = null;
		}
	}

	/**
	 * Stop synchronization brutaly.
	 */
	public void stop() {
		_suspend = true;
		// Before authentication the HTTP exchange is cut at once. Afterwards the loop notices
		// _suspend and sends a suspend alert instead.
		if (!_authenticated && _connection != null) _connection.stop();
		if (_syncEngines != null) {
			for (int i = 0; i < _syncEngines.length; i++) {
				// Entries can be null while sendAlerts() is removing failed engines.
				if (_syncEngines[i] != null) _syncEngines[i].stop();
			}
		}
	}

	/**
	 * Main synchronization loop
	 * 
	 * @return The error code. The synchronization result is determined thanks
	 *         to the error code
	 */
	private int sync() {
		boolean suspendSent = false;
		// This stays true until a Sync command has been sent. A failure before that closes the
		// engines without saving a resumable record.
		boolean closeOnly = true;
		byte[] data = null;
		if (_syncEvent != null) _syncEvent.event(CLIENTENUM.SyncState.CONNECTING, 0, null);
		try {
			sendStartMessage();
			if (_sendDevInf) {
				sendAndGetDeviceInf();
			}
			sendAlerts();
			sendGets();
			sendEndMessage(true);
		} catch (SyncException e) {
			_lastErrorCode = CLIENTENUM.RetCode.INTERNAL;
			BSyncDBLogger.error(e);
			terminate(true);
			return _lastErrorCode;
		} catch (IOException e) {
			_lastErrorCode = CLIENTENUM.RetCode.INTERNAL;
			BSyncDBLogger.error(e);
			terminate(true);
			return _lastErrorCode;
		}
		do {
			data = _writer.getData();
			try {
				data = _connection.sendPackage(_serverUrl, data, true);
			} catch (IOException e) {
				suspend(closeOnly);
				BSyncDBLogger.error(e);
				_lastErrorCode = CLIENTENUM.RetCode.COMMUNICATION;
				return _lastErrorCode;
			} catch (SyncException e) {
				suspend(closeOnly);
				BSyncDBLogger.error(e);
				_lastErrorCode = CLIENTENUM.RetCode.SERVER;
				return _lastErrorCode;
			}
			if (data == null) break;

			_reader.setData(data);
			try {
				_reader.processData();
			} catch (IOException e) {
				BSyncDBLogger.error(e);
				suspend(closeOnly);
				_lastErrorCode = CLIENTENUM.RetCode.INTERNAL;
				return _lastErrorCode;
			}

			// Once the server has suspended or everything is finished, no more output is produced.
			// The loop condition then ends the exchange.
			if (_serverSuspend || isTerminated()) {
				_writer.setOutput(null);
			}
			else {
				// The suspend alert has already been sent
				if (suspendSent) break;
				// Without authentication after the server's first reply, the session ends with
				// whatever error the header status recorded.
				if (_authenticated == false) {
					terminate(false);
					return _lastErrorCode;
				}
				// Command ids restart at 1 in each new message, while the message id keeps
				// growing.
				_msgId++;
				_cmdId = 1;
				try {
					sendStartMessage();
					sendStatus();
					// _suspend is set by stop(), either from the client or from a server alert.
					// The suspend alert goes out once, and the next reply ends the loop at the
					// check above.
					if (_suspend) {
						sendSuspend();
						suspendSent = true;
						sendEndMessage(true);
					}
					else {
						if (_get != null) sendResult();
						sendMap();
						if (_syncServerFinal) {
							// From here on, a suspend or a transport failure saves resumable state
							// for the engines.
							closeOnly = false;
							_syncFinal = sendSync();
							sendEndMessage(_syncFinal);
						}
						else {
							sendEndMessage(false);
							_syncFinal = true;
						}
					}
				} catch (SyncException e) {
					_lastErrorCode = CLIENTENUM.RetCode.INTERNAL;
					BSyncDBLogger.error(e);
					terminate(true);
					return _lastErrorCode;
				} catch (IOException e) {
					_lastErrorCode = CLIENTENUM.RetCode.INTERNAL;
					BSyncDBLogger.error(e);
					terminate(true);
					return _lastErrorCode;
				}
				// Statuses are answered in exactly one message and then discarded.
				_statusList.removeAllElements();
			}
		} while (_lastErrorCode == 0 && _writer.getSize() > 0);

		// The server URL and login are remembered only after a clean exchange, so a failed session
		// sends device information again next time.
		if (_sendDevInf && _lastErrorCode == 0) {
			_syncInfos.setLastServerURL(_syncInfos.getServerURL());
			_syncInfos.setLastLogin(_syncInfos.getUserInfos().getLogin());
		}

		// An unfinished session that was asked to suspend is saved (or only closed, see closeOnly)
		// and reports 8197.
		if (!isTerminated() && _suspend) {
			suspend(closeOnly);
			_lastErrorCode = CLIENTENUM.RetCode.STOPPED;
		}
		else
			terminate(false);

		return _lastErrorCode;
	}

	/**
	 * Gets the command id.
	 */
	public int getCmdId() {
		// This returns the current id and then advances it. After the reset to 1, the first call
		// gives 1 and the next gives 2.
		return _cmdId++;
	}

	/**
	 * Gets the message id.
	 */
	public int getMsgId() {
		return _msgId;
	}

	/**
	 * Gets the status list send to the server.
	 */
	public Vector<TStatus> getStatusList() {
		return _statusList;
	}

	/**
	 * Finds the {@link BSyncEngine} for the database that matches this {@link TSyncCmd}
	 * @param a_CmdId the command identifier
	 * @param a_MsgId the message identifier
	 * @return the synchronization engine found
	 */
	private BSyncEngine findSyncEngine(int a_CmdId, int a_MsgId) {
		if (_syncEngines != null) {
			for (int i = 0; i < _syncEngines.length; i++) {
				if (_syncEngines[i].isSyncCmd(a_CmdId, a_MsgId)) return _syncEngines[i];
			}
		}
		return null;
	}

	/**
	 * Finds the {@link BSyncEngine} for the database that matches this remote database name.
	 * @param a_RemoteName the remote database name
	 * @return the synchronization engine found
	 */
	private BSyncEngine findSyncEngine(String a_RemoteName) {
		for (int i = 0; i < _syncEngines.length; i++) {
			if (_syncEngines[i].getDataBaseParameters().RemoteName.equalsIgnoreCase(a_RemoteName)) {
				return _syncEngines[i];
			}
		}
		return null;
	}

	/**
	 * Find the {@link BGetEngine} for the database that matches this {@link TGet}
	 * @param a_CmdId the command identifier
	 * @param a_MsgId the message identifier
	 * @return the get engine found
	 */
	private BGetEngine findGetEngine(int a_CmdId, int a_MsgId) {
		if (_getEngines != null) {
			for (int i = 0; i < _getEngines.length; i++) {
				if (_getEngines[i].isSyncCmd(a_CmdId, a_MsgId)) return _getEngines[i];
			}
		}
		return null;
	}

	/**
	 * Tells if the synchronization is terminated.
	 */
	private boolean isTerminated() {
		// Any recorded error ends the session, whatever the engines' state.
		if (_lastErrorCode != 0) return true;
		// Without SyncML light the list always holds the SyncHdr status
		if ((!_light && _statusList.size() > 1) || (_light && _statusList.size() > 0)) return false;
		if (_syncEngines != null) {
			for (int i = 0; i < _syncEngines.length; i++) {
				if (!_syncEngines[i].isTerminated()) return false;
			}
		}
		if (_getEngines != null) {
			for (int i = 0; i < _getEngines.length; i++) {
				if (!_getEngines[i].isTerminated()) return false;
			}
		}
		return true;
	}

	/**
	 * Send the start message
	 */
	private void sendStartMessage() throws IOException {
		boolean usePreviousAuthentication = false;
		TSyncHeader start = new TSyncHeader();
		start.Source = new TSourceTarget();
		start.Source.LocUri = _syncInfos.getClientId();
		start.MsgId = _msgId;
		if (!_light) {
			start.VersionDtd = "1.2";
			start.VersionProto = "SyncML/1.2";
			start.SessionId = "1";
			start.Target = new TSourceTarget();
			start.Target.LocUri = _syncInfos.getServerURL();
			if (!_authenticated) {
				start.Target.LocName = _syncInfos.getXVoxKey();
			}
			start.MaxMsgSize = DeviceFactory.getInstance().getMaxMsgSize();
		}
		else if (_authenticated) {
			usePreviousAuthentication = true;
		}
		if (!_authenticated) {
			if (_light) {
				start.VersionDtd = "1.2L";
				start.VersionProto = "SyncML/1.2";
				start.SessionId = "1";
				start.Target = new TSourceTarget();
				start.Target.LocUri = _syncInfos.getServerURL();
				start.Target.LocName = _syncInfos.getXVoxKey();
				start.MaxMsgSize = DeviceFactory.getInstance().getMaxMsgSize();
			}

			StringBuffer stringBuffer = new StringBuffer(100);
			stringBuffer.append(_syncInfos.getUserInfos().getLogin());
			stringBuffer.append(":");
			stringBuffer.append(_syncInfos.getUserInfos().getPassword());
			start.Credential = new TCredential();
			start.Credential.Format = "b64";
			start.Credential.Type = "syncml:auth-basic";
			// The header credential is the Base64 of "login:password" in the platform default
			// charset. For example, login "a" and password "b" give "a:b", which encodes to
			// "YTpi".
			start.Credential.Data = Base64.encodeBytes(stringBuffer.toString().getBytes());
		}
		_writer.startMessage(start, usePreviousAuthentication);
	}

	/**
	 * Send the end message
	 * 
	 * @param a_Final
	 *            True if this is the final message
	 */
	private void sendEndMessage(boolean a_Final) throws IOException {
		_writer.endMessage(a_Final);
	}

	/**
	 * Send the result of a get (such as a device information request).
	 * 
	 */
	private void sendResult() throws IOException {
		TResults result = new TResults();
		result.CmdId = getCmdId();
		result.CmdRef = _get.CmdId;
		result.MsgRef = getMsgId();
		result.EncodingType = _get.Type;

		result.Items = new TItem[1];
		result.Items[0] = new TItem();
		result.Items[0].Source = _get.Items[0].Target;

		result.Items[0].DevInf = new TDevInf();
		result.Items[0].DevInf.Model = DeviceFactory.getInstance().getFullModelName();

		result.Items[0].DevInf.Software = _syncInfos.getApplicationConfig().VERSION;
		result.Items[0].DevInf.Manufacturer = DeviceFactory.getInstance().getSoftwareManufacturer();
		result.Items[0].DevInf.SupportLargeObjs = true;
		result.Items[0].DevInf.SupportNumberOfChanges = true;

		result.Items[0].DevInf.DataStores = new TDataStore[_syncEngines != null ? _syncEngines.length : 0];
		// The result asks for no status. It reuses the Get's target as its source and lists every
		// current engine's datastore.
		result.NoResponse = true;
		for (int i = 0; _syncEngines != null && i < _syncEngines.length; i++) {
			result.Items[0].DevInf.DataStores[i] = _syncEngines[i].getDataStore();
		}
		try {
			_writer.result(result);
		} catch (SyncParserException ex) {
			BSyncDBLogger.error(ex);
		}
		// Clearing _get ensures each device information request is answered once.
		_get = null;
	}

	/**
	 * This methods send the device information after the end of the
	 * initialization process and request device information from the server.
	 */
	private void sendAndGetDeviceInf() throws IOException {
		TGet get = new TGet();
		TPut put = new TPut();

		if (!_noDevInf && _syncEngines != null) {
			put.DevInf = new TDevInf();
			put.CmdId = getCmdId();
			put.Source = new TSourceTarget();
			put.Source.LocUri = "./devinf12";
			put.DevInf.Model = DeviceFactory.getInstance().getFullModelName();

			put.DevInf.Software = _syncInfos.getApplicationConfig().VERSION;
			put.DevInf.Manufacturer = DeviceFactory.getInstance().getSoftwareManufacturer();
			put.DevInf.DeviceId = _syncInfos.getClientId();
			put.Type = "application/vnd.syncml-devinf+wbxml";
			put.DevInf.DataStores = new TDataStore[_syncEngines.length];

			put.DevInf.SupportLargeObjs = true;
			put.DevInf.SupportNumberOfChanges = true;

			for (int i = 0; i < _syncEngines.length; i++) {
				put.DevInf.DataStores[i] = _syncEngines[i].getDataStore();
			}
			_writer.put(put);

			get.CmdId = getCmdId();
			get.Type = "application/vnd.syncml-devinf+wbxml";
			get.Items = new TItem[1];
			get.Items[0] = new TItem();
			get.Items[0].Target = new TSourceTarget();
			get.Items[0].Target.LocUri = "./devinf12";
			_writer.get(get);
		}
		// This is set even when nothing was written (NO_DEVINF or no engines), so sendAlerts()
		// will not try again.
		_devInfSent = true;
	}

	/**
	 * This methods send alert message to send synchronization types to the
	 * server.
	 */
	private void sendAlerts() throws IOException {
		boolean sendDevInf = false;
		int removeCount = 0;
		if (_syncEngines != null) {
			TAlert[] alerts = new TAlert[_syncEngines.length];
			for (int i = 0; i < _syncEngines.length; i++) {
				try {
					alerts[i] = _syncEngines[i].sendAlert();
					// Device information is requested only once per session, and only when no
					// earlier put/get was written.
					if (!_devInfSent && !sendDevInf && _syncEngines[i].sendDevInf()) {
						sendDevInf = true;
					}
				} catch (SyncException ex) {
					BSyncDBLogger.debug(ex);
					// An engine whose alert fails is marked with 12295 and dropped from the
					// session. The compacted array keeps the order of the remaining engines.
					_syncEngines[i].setLastError(12295);
					_syncEngines[i] = null;
					removeCount++;
				}
			}
			if (removeCount > 0) {
				BSyncEngine[] syncEngines = new BSyncEngine[_syncEngines.length - removeCount];
				for (int i = 0, j = 0; i < _syncEngines.length; i++) {
					if (_syncEngines[i] != null) {
						syncEngines[j++] = _syncEngines[i];
					}
				}
				_syncEngines = syncEngines;
			}
			// The device information put/get is written before the alerts, so it precedes them in
			// the message.
			if (sendDevInf) {
				sendAndGetDeviceInf();
			}
			// alerts keeps its original length; entries for dropped engines are null and are
			// skipped.
			for (int i = 0; i < alerts.length; i++) {
				if (alerts[i] != null) {
					_writer.alert(alerts[i]);
				}
			}
		}
	}

	/**
	 * This methods send get message to get information from the server.
	 */
	private void sendGets() throws SyncException, IOException {
		if (_getEngines != null) {
			for (int i = 0; i < _getEngines.length; i++) {
				_getEngines[i].sendGet(_writer);
			}
		}
	}

	/**
	 * This methods send all Sync commands to the server.
	 */
	private boolean sendSync() throws SyncException, IOException {
		boolean syncFinal = true;
		if (_syncEngines != null) {
			// The loop stops at a suspend request, or as soon as an engine reports that its data
			// is not final in this message.
			for (int i = 0; i < _syncEngines.length && !_suspend && syncFinal; i++) {
				boolean sendSequentially = false;
				if (!_syncEngines[i].isTerminated()) {
					if (_syncEngines[i].isSendingItems()) {
						syncFinal = _syncEngines[i].sendItems(_writer);
						// In sequential mode, once one engine has finished sending, no further
						// engine starts in the same message.
						sendSequentially = syncFinal && _syncInfos.isSequential();
					}
					else if (_syncEngines[i].isSendingResults()) {
						syncFinal = _syncEngines[i].sendResults(_writer);
						sendSequentially = syncFinal && _syncInfos.isSequential();
					}
					if (sendSequentially) {
						break;
					}
				}
			}
		}
		return syncFinal;
	}

	/**
	 * This methods send status messages from the status list to the server.
	 */
	private void sendStatus() throws IOException {
		Enumeration<TStatus> enumeration = _statusList.elements();
		while (enumeration.hasMoreElements()) {
			try {
				TStatus status = enumeration.nextElement();
				status.CmdId = getCmdId();
				_writer.status(status);
			} catch (SyncParserException ex) {
				BSyncDBLogger.error(ex);
			}
		}
	}

	/**
	 * This methods send map items to the server.
	 */
	private void sendMap() throws IOException {
		if (_syncEngines != null) {
			for (int i = 0; i < _syncEngines.length; i++) {
				if (_syncEngines[i].isReceivingItems()) {
					_syncEngines[i].sendMap(_writer);
				}
			}
		}
		if (_getEngines != null) {
			for (int i = 0; i < _getEngines.length; i++) {
				_getEngines[i].sendMap(_writer);
			}
		}
	}

	/**
	 * This methods send suspend request to the server (sync alert for mode 224)
	 */
	private void sendSuspend() throws IOException {
		TAlert alert = new TAlert();
		alert.CmdId = getCmdId();
		alert.Source = new TSourceTarget();
		alert.Source.LocUri = _syncInfos.getClientId();
		alert.Target = new TSourceTarget();
		alert.Target.LocUri = _syncInfos.getServerURL();
		alert.SyncMode = PARSERENUM.SyncMode.SUSPEND;
		_writer.alert(alert);
	}

	/**
	 * Implements {@link ISyncHandler#listSyncCmd(TSyncCmd)}
	 */
	@Override
	public void listSyncCmd(TSyncCmd a_Item) {
		if (_currentSyncEngine != null) {

			// Delete (3), Replace and Add (4, 8) and Move (14) go to the engine of the current
			// Sync. Add and Replace also redirect the reader's item data into the engine's stream.
			switch (a_Item.Cmd) {
			case PARSERENUM.SyncCmd.Delete:

				_currentSyncEngine.listDeleted(a_Item);
				return;
			case PARSERENUM.SyncCmd.Replace:
			case PARSERENUM.SyncCmd.Add:
				_reader.setOutputStream(_currentSyncEngine.listReplace(a_Item));
				return;
			case PARSERENUM.SyncCmd.Move:

				_currentSyncEngine.listMoved(a_Item);
				return;
			}
		}
		// Any other command, or one outside a Sync, is answered with status 500.
		TStatus status = new TStatus();
		status.Cmd = a_Item.Cmd;
		if (a_Item.Items != null && a_Item.Items.length > 0) {
			if (a_Item.Items[0].Target != null)
				status.TargetRef = a_Item.Items[0].Target.LocUri;
			if (a_Item.Items[0].Source != null)
				status.SourceRef = a_Item.Items[0].Source.LocUri;
		}
		status.MsgRef = _msgId;
		status.CmdRef = a_Item.CmdId;
		status.RetCode = PARSERENUM.RetCode.COMMAND_FAILED;
		_statusList.addElement(status);
	}

	/**
	 * Implements {@link ISyncHandler#alert(TAlert)}
	 */
	@Override
	public void alert(TAlert a_Param) {
		// Mode 224 is the same suspend code that sendSuspend() sends. stop() sets _suspend as
		// well.
		if (a_Param.SyncMode == PARSERENUM.SyncMode.SUSPEND) {
			_serverSuspend = true;
			// Suspends everything now.
			stop();
		}
		else {
			TStatus status = new TStatus();
			status.Cmd = PARSERENUM.SyncCmd.Alert;
			status.MsgRef = _msgId;
			status.CmdRef = a_Param.CmdId;
			status.RetCode = PARSERENUM.RetCode.STATUS_OK;
			if (a_Param.Items != null && a_Param.Items.length > 0) {
				if (a_Param.Items[0].Target != null)
					status.TargetRef = a_Param.Items[0].Target.LocUri;
				if (a_Param.Items[0].Source != null)
					status.SourceRef = a_Param.Items[0].Source.LocUri;
			}
			_statusList.addElement(status);
		}
	}

	/**
	 * Implements {@link ISyncHandler#startSync(TStartSync)}
	 */
	@Override
	public void startSync(TStartSync a_StartSync) {
		int retCode = PARSERENUM.RetCode.STATUS_OK;
		// Engines are matched by remote name ignoring case. An unknown source gets 12295, and
		// later commands of this Sync are answered with 500.
		_currentSyncEngine = findSyncEngine(a_StartSync.Source.LocUri);
		if (_currentSyncEngine == null)
			retCode = PARSERENUM.RetCode.NOT_FOUND;
		else
			_currentSyncEngine.startSync(a_StartSync);
		if (!a_StartSync.NoResponse) {
			TStatus status = new TStatus();
			status.Cmd = PARSERENUM.SyncCmd.StartSync;
			status.TargetRef = a_StartSync.Target.LocUri;
			status.SourceRef = a_StartSync.Source.LocUri;
			status.MsgRef = _msgId;
			status.CmdRef = a_StartSync.CmdId;
			status.RetCode = retCode;
			_statusList.addElement(status);
		}
	}

	/**
	 * Implements {@link ISyncHandler#endSync()}
	 */
	@Override
	public void endSync() {
		_currentSyncEngine = null;
	}

	/**
	 * Check if new version is required.
	 * @param a_Status the status message received
	 * @return true if a newer version of the application is required
	 */
	private boolean checkNewVersion(TStatus a_Status) {
		boolean newVersionRequired = false;
		// Every field on the path must be present. A missing one means that no update is required.
		if (a_Status.Items != null && a_Status.Items.length > 0 && a_Status.Items[0] != null && a_Status.Items[0].Meta != null && a_Status.Items[0].Meta.Format != null
				&& a_Status.Items[0].Meta.Format.equals("x-update-app") && a_Status.Items[0].Meta.Type != null && a_Status.Items[0].Meta.Type.equals("critical")) {
			newVersionRequired = true;
		}
		return newVersionRequired;
	}

	/**
	 * Implements {@link ISyncHandler#status(TStatus)}
	 */
	@Override
	public void status(TStatus a_Status) {
		switch (a_Status.Cmd) {
		case PARSERENUM.SyncCmd.Alert:
			// Once an error is recorded, Alert statuses are no longer passed to the engines.
			if (_lastErrorCode != 0) return;
			break;
		case PARSERENUM.SyncCmd.StartSync:
		case PARSERENUM.SyncCmd.Delete:
		case PARSERENUM.SyncCmd.Replace:
		case PARSERENUM.SyncCmd.Map:
		case PARSERENUM.SyncCmd.Result:
			break;
		case PARSERENUM.SyncCmd.StartMessage:

			// The branch order matters. 401 and 406 are reached only while not authenticated,
			// because an authenticated session with any code other than 200 or 212 is caught by
			// the branch above first. For example, an unauthenticated 401 gives 8209.
			if (!_authenticated && a_Status.RetCode == PARSERENUM.RetCode.AUTH_OK) {
				// A 212 that carries a critical update item stops the session with 8215, and
				// authentication is never marked.
				if (checkNewVersion(a_Status)) {
					_lastErrorCode = CLIENTENUM.RetCode.NEW_CRITICAL_VERSION;
				}
				else {
					_authenticated = true;
				}
			}
			else if (_authenticated && a_Status.RetCode != PARSERENUM.RetCode.AUTH_OK && a_Status.RetCode != PARSERENUM.RetCode.STATUS_OK) {
				_authenticated = false;
				_lastErrorCode = CLIENTENUM.RetCode.INTERNAL;
			}
			else if (a_Status.RetCode == PARSERENUM.RetCode.NOT_AUTHORIZED) {
				_lastErrorCode = CLIENTENUM.RetCode.BAD_AUTHENTICATION;
			}
			else if (a_Status.RetCode == PARSERENUM.RetCode.NOT_SUPPORTED) {
				_lastErrorCode = CLIENTENUM.RetCode.UNKNOWN_DEVICE;
			}
			else if (a_Status.RetCode != PARSERENUM.RetCode.STATUS_OK && a_Status.RetCode != PARSERENUM.RetCode.AUTH_OK) {
				_lastErrorCode = CLIENTENUM.RetCode.INTERNAL;
			}
			return;
		default:
			return;
		}
		// Statuses for commands 1, 2, 3, 4, 5 and 9 go to the engine that issued the referenced
		// command. If no engine matches, the status is dropped.
		BSyncEngine engine = findSyncEngine(a_Status.CmdRef, a_Status.MsgRef);
		if (engine != null) engine.status(a_Status);
	}

	/**
	 * Implements {@link ISyncHandler#startMessage(TSyncHeader)}
	 */
	@Override
	public void startMessage(TSyncHeader a_Param) {
		// A server that answers with any DTD other than "1.2L" switches the session to full SyncML
		// for the rest of the exchange.
		if (_light && a_Param.VersionDtd != null && !a_Param.VersionDtd.equals("1.2L")) {
			_light = false;
		}
		// A non-empty ResponseUri redirects every later package of this session.
		if (a_Param.ResponseUri != null && a_Param.ResponseUri.length() > 0) _serverUrl = a_Param.ResponseUri;
		if (_syncEngines != null) {
			for (int i = 0; i < _syncEngines.length; i++) {
				if (!_syncEngines[i].isTerminated()) _syncEngines[i].startMessage();
			}
		}
		if (_getEngines != null) {
			for (int i = 0; i < _getEngines.length; i++) {
				if (!_getEngines[i].isTerminated()) _getEngines[i].startMessage();
			}
		}
		// The SyncHdr status uses CmdRef 0. isTerminated() relies on this entry always being
		// present outside light mode.
		if (!_light) {
			TStatus status = new TStatus();
			status.Cmd = PARSERENUM.SyncCmd.StartMessage;
			status.MsgRef = _msgId;
			status.CmdRef = 0;
			status.RetCode = PARSERENUM.RetCode.STATUS_OK;
			if (a_Param.Target != null) status.TargetRef = a_Param.Target.LocUri;
			if (a_Param.Source != null) status.SourceRef = a_Param.Source.LocUri;
			_statusList.addElement(status);
		}
	}

	/**
	 * Implements {@link ISyncHandler#map(TMap)}
	 */
	@Override
	public void map(TMap a_Param) {
		// Map commands from the server are ignored
	}

	/**
	 * Implements {@link ISyncHandler#put(TPut)}
	 */
	@Override
	public void put(TPut a_Param) {
		if (a_Param.DevInf != null && a_Param.DevInf.DataStores != null && a_Param.DevInf.DataStores.length > 0) {
			for (int i = 0; i < _syncEngines.length; i++) {
				String dbName = _syncEngines[i].getServerDbName();
				if (dbName != null) {
					for (int j = 0; j < a_Param.DevInf.DataStores.length; j++) {
						if (a_Param.DevInf.DataStores[j] != null) {
							// Server datastores are matched to engines by exact SourceRef, unlike
							// the case-insensitive lookup by remote name.
							if (dbName.equals(a_Param.DevInf.DataStores[j].SourceRef)) {
								_syncEngines[i].setDataStore(a_Param.DevInf.DataStores[j]);
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Implements {@link ISyncHandler#get(TGet)}
	 */
	@Override
	public void get(TGet a_Param) {
		int retCode = PARSERENUM.RetCode.STATUS_OK;
		// A device information Get is answered later by sendResult() in the next outgoing message.
		if (a_Param.Type != null && a_Param.Type.equalsIgnoreCase("application/vnd.syncml-devinf+wbxml")) {
			_get = a_Param;
		}
		else if (a_Param.Items[0].Target.LocUri != null) {
			// The target is split at its last '/'. For example, "contacts/42" asks engine
			// "contacts" for item "42".
			int pos = a_Param.Items[0].Target.LocUri.lastIndexOf('/');
			if (pos != -1) {
				String dbName = a_Param.Items[0].Target.LocUri.substring(0, pos);
				String id = a_Param.Items[0].Target.LocUri.substring(pos + 1);
				BSyncEngine syncEngine = findSyncEngine(dbName);
				if (syncEngine != null) {
					syncEngine.get(new TGetItem(a_Param.Items[0].Target.LocUri, _msgId, a_Param.CmdId, id));
				}
				else {
					retCode = PARSERENUM.RetCode.NOT_FOUND;
				}
			}
			else {
				retCode = PARSERENUM.RetCode.NOT_FOUND;
			}
		}
		else {
			retCode = PARSERENUM.RetCode.NOT_FOUND;
		}
		if (!a_Param.NoResponse) {
			TStatus status = new TStatus();
			status.Cmd = PARSERENUM.SyncCmd.Get;
			status.MsgRef = _msgId;
			status.CmdRef = a_Param.CmdId;
			status.RetCode = retCode;
			if (a_Param.Items[0].Target != null) status.TargetRef = a_Param.Items[0].Target.LocUri;
			_statusList.addElement(status);
		}
	}

	/**
	 * Implements {@link ISyncHandler#results(TResults)}
	 */
	@Override
	public void results(TResults a_Param) {
		BGetEngine engine = findGetEngine(a_Param.CmdRef, a_Param.MsgRef);

		if (a_Param != null && a_Param.Items != null && a_Param.Items.length > 0) {
			// Results that match no Get engine are treated as the server's device information.
			// Only the first item that carries datastores is applied.
			if (engine == null) {
				for (int i = 0; i < a_Param.Items.length; i++) {
					if (a_Param.Items[i] != null && a_Param.Items[i].DevInf != null && a_Param.Items[i].DevInf.DataStores != null && a_Param.Items[i].DevInf.DataStores.length > 0) {
						for (int j = 0; j < _syncEngines.length; j++) {
							String dbName = _syncEngines[j].getServerDbName();
							if (dbName != null) {
								for (int k = 0; k < a_Param.Items[i].DevInf.DataStores.length; k++) {
									if (a_Param.Items[i].DevInf.DataStores[k] != null) {
										if (dbName.equals(a_Param.Items[i].DevInf.DataStores[k].SourceRef)) {
											_syncEngines[j].setDataStore(a_Param.Items[i].DevInf.DataStores[k]);
											break;
										}
									}
								}
							}
						}
						break;
					}
				}
			}
			else
				engine.results(a_Param);
		}
	}

	/**
	 * Implements {@link ISyncHandler#endMessage(boolean)}
	 */
	@Override
	public void endMessage(boolean a_Final) {
		if (_syncEngines != null) {
			for (int i = 0; i < _syncEngines.length; i++) {
				if (!_syncEngines[i].isTerminated()) {
					boolean isFinal = a_Final;
					boolean toSendAfter = false;
					// In a non-final message, an engine counts as final when the next engine has
					// already received its StartSync. toSendAfter tells it the rest will be sent
					// later.
					if (!a_Final && i + 1 < _syncEngines.length) {
						isFinal = _syncEngines[i + 1].hasReceiveStartSync();
						toSendAfter = isFinal;
					}
					_syncEngines[i].endMessage(isFinal, toSendAfter);
				}
			}
		}
		if (_getEngines != null) {
			for (int i = 0; i < _getEngines.length; i++) {
				if (!_getEngines[i].isTerminated()) {
					_getEngines[i].endMessage(a_Final);
				}
			}
		}
		// _syncServerFinal changes only when our own last message was final or the server's
		// message is final. A non-final server reply to one of our non-final messages leaves it
		// unchanged.
		if (_syncFinal || a_Final) _syncServerFinal = a_Final;
	}

	/**
	 * Gets the {@link BSyncInfos}
	 * 
	 * @return _syncInfos
	 */
	public BSyncInfos getSyncInfos() {
		return _syncInfos;
	}
	
	public int[] getDbIds() {
		// This is null when there are no engines. Slots of removed engines stay 0.
		int[] dbIds = null;
		if (_syncEngines != null) {
			dbIds = new int[_syncEngines.length];
			for (int i = 0; i < _syncEngines.length; i++) {
				if (_syncEngines[i] != null) {
					dbIds[i] = _syncEngines[i].getDataBaseParameters().DbId;
				}
			}
		}
		return dbIds;
	}

	/**
	 * Gets if synchronization engine uses SyncML light.
	 * 
	 * @return _light
	 */
	public boolean isSyncMLLight() {
		return _light;
	}

	private BSyncInfos _syncInfos; // sync infos object that gather all needed
	// information for the synchronization with
	// this server
	private ISyncEvent _syncEvent; // Sync event handler to get event while
	// synchronizing
	private BSyncMLWriter _writer; // the SyncML Writer
	private BSyncMLReader _reader; // the SyncML Reader
	private BHttpConnection _connection; // the SyncML connection
	private int _msgId; // the message id
	private int _cmdId; // the command id
	private String _serverUrl; // The url of the server (may have been changed
	// by the server with a redirection.
	private boolean _authenticated; // indicates if already authenticated to the
	// sync server
	private BSyncEngine[] _syncEngines; // The current sync engines
	private BGetEngine[] _getEngines; // The current get engines
	private Vector<TStatus> _statusList; // the current status list the sync
	// engines need to have to send
	// back to the server
	private boolean _syncFinal; // Indication for the synchronization ends
	private boolean _syncServerFinal; // indication that the server send a sync
	// final
	private boolean _devInfSent; // Indication if the sync engine sent its
	// device information
	private boolean _backup; // indication if sync in backup mode
	private BSyncEngine _currentSyncEngine; // sync engine that handle the
	// current Sync command
	private boolean _suspend; // indication if user suspend the synchronization.
	// (connection lost or interruption)
	private boolean _sendDevInf; // Indication that sync engine must send device
	// informations
	private boolean _light; // Indication that synchronization is light (no
	// second part of the SyncHdr
	private boolean _noDevInf; // Indication that device information must not be
	// send in sync request
	private BSuspendInfos _suspendInfos; // Infos for suspend mode
	private boolean _serverSuspend; // Tells if the server have suspended a
	// synchronization
	private TGet _get; // the get object to return if set
	private int _lastErrorCode; // last error code encountered during the
	// current synchronization process
}
