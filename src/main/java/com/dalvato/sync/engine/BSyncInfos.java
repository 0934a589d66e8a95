package com.dalvato.sync.engine;

import android.content.Context;

import com.dalvato.sync.BSyncDBLogger;
import com.dalvato.sync.config.ApplicationConfig;
import com.dalvato.sync.dao.BPersistentObject;
import com.dalvato.sync.devices.DeviceFactory;
import com.dalvato.sync.devices.IDevice;
import com.dalvato.sync.encoder.pim.SyncException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Sync settings
 * 
 * 
 */
public class BSyncInfos extends BPersistentObject
{

	/**
	 * Values for _startSyncMode.
	 */
	public static final int START_SYNC_UNDEFINED = 0;

	public static final int START_SYNC_SAN = 1;
	public static final int START_SYNC_SCHEDULE = 2;
	public static final int START_SYNC_MANUAL = 3;

	public static final String BACKUP = "backup";
	public static final String RESTORE = "restore";


	private String _lastLogin = "";

	/*
	 * Version string received from server
	 */
	private String _newVersion = "";

	private Context _context;

	/**
	 * Url of server.
	 */
	private String _url;
	/**
	 * Last Url of server synced with.
	 */
	private String _lastUrl;
	/**
	 * Number of databased successfully synced during last sync.
	 */
	private int _databasesSynced;
	/**
	 * number of databases that returned last from a server
	 */
	private int _databasesSupported;

	/**
	 * Number of validated databases during last sync.
	 */
	private int _databasesPushed;
	/**
	 * Number of databased to launch at startup (automatic sync)
	 */
	private int _databasesForAutoLaunch = 0;
	/**
	 * client id (phone ID / unique identification number of the client device)
	 */
	private String _clientId;
	/**
	 * credentials to connect to the server
	 */
	private BUserInfos _userInfos;
	/**
	 * Data of last syncs
	 */
	private BLastSyncInfos _lastSyncInfos;
	/**
	 * sync server prefix
	 */
	public static final String URL_PREFIX = "http://";
	/**
	 * String used to identify this object. No project can have two different object with the same id.
	 */
	private static final String OBJECT_ID = "syncinfos";
	/**
	 * flag indicating if databases must be synced sequentially or not
	 */
	private boolean _sequential;

	/**
	 * How the sync was started (one of the START_SYNC_* values).
	 */
	private int _startSyncMode;

	/**
	 * XVox key of the sync
	 */
	private String _xVoxKey;

	private ApplicationConfig _applicationConfig;

	/**
	 * Constructor
	 * 
	 * @param a_UserInfos
	 * @param a_ApplicationConfig
	 * @param a_Context
	 */
	public BSyncInfos(BUserInfos a_UserInfos, ApplicationConfig a_ApplicationConfig, Context a_Context)
	{
		// a_UserInfos must not be null. Its parameter is used by the superclass and by
		// BLastSyncInfos.
		super(a_UserInfos.getParameter());
		_context = a_Context;
		_userInfos = a_UserInfos;
		_applicationConfig = a_ApplicationConfig;
		// to load user infos one must know device_id first
		setObjectIdCustomPrefix(getClientId());
		this.load();
		// The user infos get the id as it stands after load(), which is the stored one if there is
		// one.
		_userInfos.setObjectIdCustomPrefix(getClientId());
		_lastSyncInfos = new BLastSyncInfos(a_UserInfos.getParameter());
		_lastSyncInfos.load();
	}

	/**
	 * Store a database definition for the next sync
	 * 
	 * @param a_ServerName
	 * @param a_DbId
	 * @param a_nSyncTask
	 * @param a_ConnectorParam
	 * @param a_Uids
	 */
	public void addDatabase(String a_ServerName, int a_DbId, int a_nSyncTask, Object a_ConnectorParam, TUids[] a_Uids)
	{
		_lastSyncInfos.addDatabase(a_ServerName, a_DbId, a_nSyncTask, a_ConnectorParam, a_Uids);
	}

	/**
	 * Reset all the databases declaration
	 */
	public void reset()
	{
		_lastSyncInfos.freeDataBases();
	}

	public void readInfosFromInputStream(DataInputStream a_DataInputStream) throws IOException
	{
		if (BSyncDBLogger.isInDebugMode()){
			BSyncDBLogger.debug("Settings sync loaded");
		}

		// The first element is the Server URL.
		_url = a_DataInputStream.readUTF();
		// The second element is the last Server URL synced with.
		_lastUrl = a_DataInputStream.readUTF();
		// The third element is the number of databases synced.
		_databasesSynced = a_DataInputStream.readInt();
		// The fourth element is the client id.
		_clientId = a_DataInputStream.readUTF();

		_lastLogin = a_DataInputStream.readUTF();

		_newVersion = a_DataInputStream.readUTF();
	}

	public void writeInfosToOutputStream(DataOutputStream a_DataOutputStream) throws IOException
	{

		// The first element is the Server URL.
		a_DataOutputStream.writeUTF(getServerURL());
		// The second element is the last Server URL synced with.
		a_DataOutputStream.writeUTF(getLastServerURL());
		// The third element is the number of databased synced.
		a_DataOutputStream.writeInt(getDatabasesSynced());
		// The fourth element is the client id.
		a_DataOutputStream.writeUTF(getClientId());

		a_DataOutputStream.writeUTF(getLastLogin());

		a_DataOutputStream.writeUTF(getNewVersion());
	}

	public void setDefaultValues()
	{
		if (BSyncDBLogger.isInDebugMode()){
			BSyncDBLogger.debug("setDefaultSettings for sync");
		}

		// The last Server URL.
		this.setLastServerURL("");
		// The databases synced.
		this.setDatabasesSynced(_applicationConfig.DBS_SYNCED);
	}

	public String getObjectId()
	{
		return OBJECT_ID;
	}

	public void setServerURL(String a_ServerURL)
	{
		String temp;

		if (a_ServerURL == null || a_ServerURL.length() == 0)
		{
			temp = URL_PREFIX ;
		}
		else if (!a_ServerURL.startsWith("http://") && !a_ServerURL.startsWith("https://"))
		{
			temp = "http://" + a_ServerURL;
		}
		else
		{
			temp = a_ServerURL;
		}

		if (_url == null || _url.compareTo(temp) != 0)
		{
			_url = temp.trim();
			_hasChanged = true;
		}
	}

	/**
	 * Set last server URL
	 * 
	 * @param a_LastServerURL
	 */
	public void setLastServerURL(String a_LastServerURL)
	{
		String temp;

		if (a_LastServerURL == null || a_LastServerURL.length() == 0)
		{
			temp = URL_PREFIX;
		}
		else if (!a_LastServerURL.startsWith("http://") && !a_LastServerURL.startsWith("https://"))
		{
			temp = "http://" + a_LastServerURL;
		}
		else
		{
			temp = a_LastServerURL;
		}

		if (_lastUrl == null || _lastUrl.compareTo(temp) != 0)
		{
			// Unlike setServerURL, the value is stored without trimming.
			_lastUrl = temp;
			_hasChanged = true;
		}
	}

	/**
	 * Return the server URL
	 * 
	 * @return the server URL
	 */
	public String getServerURL()
	{
		// An empty URL is replaced with the prefix, so this getter never returns null or "".
		if (_url == null || _url.length() == 0)
		{
			_url = URL_PREFIX;
		}
		return _url;
	}

	/**
	 * Return the last server URL synced with.
	 * 
	 * @return the last server URL synced with.
	 */
	public String getLastServerURL()
	{
		if (_lastUrl == null || _lastUrl.length() == 0)
		{
			_lastUrl = URL_PREFIX;
		}
		return _lastUrl;
	}

	/**
	 * Check is mandatory values in this parameters are filled
	 * 
	 * @throws SyncException
	 */
	public void validateMandatoryValues() throws SyncException
	{
		String temp;

		temp = getServerURL();
		if (temp == null || temp.length() == 0 || temp.equals(URL_PREFIX))
		{
			throw new SyncException(SyncException.URL_MISSING);
		}
	}

	/**
	 * Check if a URL is defined
	 * 
	 * @return true if a URL is defined
	 */
	public boolean isValidUrl()
	{
		String temp;

		temp = getServerURL();
		if (temp == null || temp.length() == 0 || temp.equals(URL_PREFIX))
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Check if all settings required to do
	 * a sync are valid
	 * 
	 * @return true if all settings are valid
	 */
	public boolean isAllSettingsValid(){
		// A sync needs a URL, a non-empty login and a non-empty password.
		return isValidUrl() &&
				_userInfos.isValidLogin() &&
				_userInfos.isValidPassword();
	}



	/**
	 * Set the total number of database(s) validated by the user.
	 * 
	 * @param a_Databases
	 *        the number of database(s) validated by the user.
	 */
	public void setDatabasesSynced(int a_Databases)
	{
		if (this._databasesSynced != a_Databases)
		{
			this._databasesSynced = a_Databases;
			this._hasChanged = true;
		}
	}

	/**
	 * Get the total number of database(s) sync with the server. The number of database(s) had been sent from the mobile to the server.
	 * 
	 * @return the total number of database(s).
	 */
	public int getDatabasesSynced()
	{
		return this._databasesSynced;
	}

	/**
	 * Set the total number of databases pushed
	 * 
	 * @param a_Databases
	 *        a number of databases
	 */
	public void setDatabasesPushed(int a_Databases)
	{
		if (this._databasesPushed != a_Databases)
		{
			// _databasesPushed is not written to the stream. The flag only causes the persisted
			// fields to be saved.
			this._databasesPushed = a_Databases;
			this._hasChanged = true;
		}
	}

	/**
	 * Get the total number of databases pushed with the server. The number of database(s) had been sent from the mobile to the server.
	 * 
	 * @return the total number of database(s) pushed.
	 */
	public int getDatabasesPushed()
	{
		return this._databasesPushed;
	}

	/**
	 * Set the number of supported databases on last server contact
	 * @param a_Databases
	 */
	public void setDatabasesSupported(int a_Databases)
	{
		if (this._databasesSupported != a_Databases)
		{
			this._databasesSupported = a_Databases;
			this._hasChanged = true;
		}
	}

	public int getDatabasesSupported()
	{
		return _databasesSupported;
	}

	public BLastSyncInfos getLastSyncInfos()
	{
		return this._lastSyncInfos;
	}

	public void setLastSyncInfos(BLastSyncInfos lastSyncInfos)
	{
		this._lastSyncInfos = lastSyncInfos;
	}

	/**
	 * Get user infos
	 * 
	 * @return user infos
	 */
	public BUserInfos getUserInfos()
	{
		return _userInfos;
	}

	/**
	 * Set user infos
	 * 
	 * @param userInfos
	 */
	public void setUserInfos(BUserInfos userInfos)
	{
		_userInfos = userInfos;
	}



	/**
	 * Get application configuration
	 * 
	 * @return application configuration
	 */
	public ApplicationConfig getApplicationConfig()
	{
		return _applicationConfig;
	}

	
	
	/**
	 * Get and Create The client id of the sync.
	 * 
	 * @return the client id of the sync.
	 */
	public String getClientId()
	{
		// The id is generated once and then cached. Without an IMEI it is the hash of
		// "model/login/currentTimeMillis", so it changes on each generation unless it is
		// persisted.
		if (_clientId == null || _clientId.length() == 0)
		{
			IDevice device = DeviceFactory.getInstance();
			String imei = device.getImei();
			if (imei == null)
			{
				StringBuffer tempBuffer = new StringBuffer();
				tempBuffer.append(device.getFullModelName());
				// We add user
				tempBuffer.append("/");
				tempBuffer.append(_userInfos.getLogin());
				// We add current time

				tempBuffer.append("/");
				tempBuffer.append(Long.toString(System.currentTimeMillis()));

				// String.hashCode can be negative, so the id may start with '-'.
				_clientId = Integer.toString(tempBuffer.toString().hashCode());
			}
			else
			{
				_clientId = imei;
			}

		}
		return _clientId;
	}

	/**
	 * Get last login, last used login
	 */
	public String getLastLogin()
	{
		return _lastLogin;
	}

	/**
	 * Set last login, last used login
	 */
	public void setLastLogin(String lastLogin)
	{
		_lastLogin = lastLogin;
		_hasChanged = true;
	}

	/**
	 * Save settings
	 */
	public void save()
	{
		// Nothing is saved unless something changed and a real URL is set.
		if (_hasChanged && isValidUrl())
		{
			super.save();
		}
	}
	public int getDatabasesForAutoLaunch()
	{
		return this._databasesForAutoLaunch;
	}

	public void setDatabasesForAutoLaunch(int a_DatabasesForAutoLaunch)
	{
		this._databasesForAutoLaunch = a_DatabasesForAutoLaunch;
	}

	/**
	 * Set whether databases must be synced sequentially
	 * 
	 * @param a_Sequential
	 */
	public void setSequential(boolean a_Sequential)
	{
		this._sequential = a_Sequential;
	}

	public boolean isSequential()
	{
		return _sequential;
	}

	/**
	 * The SyncML session sync type
	 */
	private String _syncType;

	public String getSyncType()
	{
		return _syncType;
	}

	public void setSyncType(String a_SyncType)
	{
		_syncType = a_SyncType;
	}

	public void setStartSyncMode(int a_StartSyncMode)
	{
		this._startSyncMode = a_StartSyncMode;
	}

	public int getStartSyncMode()
	{
		return this._startSyncMode;
	}

	/**
	 * Get new version string received from last considered Server
	 * 
	 * @return (new) version (received from last considered Server)
	 */
	public String getNewVersion()
	{
		return _newVersion;
	}

	/**
	 * Set new version string (eg received from Server during last sync)
	 */
	public void setNewVersion(String a_NewVersion)
	{
		// null is stored as "" so that writeUTF never receives null.
		if (a_NewVersion == null)
			_newVersion = "";
		else
			_newVersion = a_NewVersion;
		_hasChanged = true;
	}


	public Context getContext()
	{
		return _context;
	}

	
	public boolean addsMsgIdParameter()
	{
		return _applicationConfig.ADD_MSG_ID_PARAMETER;
	}

	/**
	 * Get the retry delay
	 * @return
	 */
	public int getRetryDelay() {
		return _applicationConfig.RETRY_DELAY;
	}

	/**
	 * Get the connection time out
	 * @return
	 */
	public int getConnectionTimeOut() {
		return _applicationConfig.CONNECTION_TIME_OUT;
	}

	public int getAdaptativeDelay() {
		return _applicationConfig.ADAPTATIVE_DELAY;
	}

	public String getXVoxKey(){
		// Built once from device and config values, and it ends with " - ".
		if(_xVoxKey==null){
			IDevice device = DeviceFactory.getInstance();

			this._xVoxKey = device.getSoftwareManufacturer()+" - "+
							_applicationConfig.PRODUCT_NAME + " - "+
							device.getPlateformName()+" - "+
							_applicationConfig.VERSION+" - "+
							device.getDeviceKey()+" - "+
							_applicationConfig.LANGUAGE+" - ";
		}
		return this._xVoxKey;
	}
}
