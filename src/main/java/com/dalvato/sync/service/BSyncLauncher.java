/*
 * Wraps the sync engine for a single contacts database and relays its progress to an
 * ISyncLauncherEvent listener. The constructor registers the device identity, builds an
 * ApplicationConfig, loads BSyncInfos and hands them to SyncLauncher.newInstance before startSync
 * or stopSync reach SyncLauncher.getInstance. startSync fills the credentials and server address
 * from the default account, then starts the engine with this object as its ISyncEvent. The
 * engine's callbacks arrive in event, which logs each one and passes only suspended and ended
 * states on.
 */
package com.dalvato.sync.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalvato.sync.BSyncDBLogger;
import com.dalvato.sync.config.ApplicationConfig;
import com.dalvato.sync.connector.pim.TPimConnectorParameters;
import com.dalvato.sync.devices.DeviceFactory;
import com.dalvato.sync.engine.BDataManager;
import com.dalvato.sync.engine.BSyncInfos;
import com.dalvato.sync.engine.BUserInfos;
import com.dalvato.sync.engine.CLIENTENUM;
import com.dalvato.sync.engine.ISyncEvent;
import com.dalvato.sync.engine.SyncLauncher;
import com.dalvato.sync.engine.TSyncInf;
import com.dalvato.sync.parser.PARSERENUM;

public class BSyncLauncher implements ISyncEvent
{
	private Context	_context;
	private ISyncLauncherEvent _event;
	private BSyncInfos _syncInfos;
	
	public interface ISyncLauncherEvent
	{
		void event(int a_nSyncState, int a_nDbId, String a_sParam);
	}
	
	public BSyncLauncher(Context a_Context, ISyncLauncherEvent a_Event)
	{
		_event = a_Event;	
		_context = a_Context;
    	
		TelephonyManager tm = (TelephonyManager)_context.getSystemService(Context.TELEPHONY_SERVICE);
		String sSV = tm.getDeviceSoftwareVersion();
    	if(sSV != null)
    	{
    		// Keeps the part after the first slash when there is one: "abc/12/x" becomes "12",
    		// while a value with no slash is used whole.
    		String[] saTemp = sSV.split("/");
    		if(saTemp != null && saTemp.length > 1)
    		{    			
    			sSV = saTemp[1]; 
    		}
    	}
    	
		String sDeviceId = tm.getDeviceId(); 			
		DeviceFactory.createInstance(sDeviceId, sSV);	    	
		
		// Used whenever the package version name cannot be read.
		String sVersion = "x.x.x";	
		try 
		{
            PackageInfo pi = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
            sVersion = pi.versionName;
        }
		catch (Exception e)
		{
			// keep the default version
		}
    	
    	ApplicationConfig AppliConfig = new ApplicationConfig();
    	AppliConfig.DBS = 2;
    	AppliConfig.DBS_SYNCED = 0;
    	AppliConfig.DBS_AUTO_SYNCED = "";
    	AppliConfig.PRODUCT_NAME = "Sync";
    	AppliConfig.VERSION = sVersion;
    	AppliConfig.LANGUAGE = "en";
    	AppliConfig.ADD_MSG_ID_PARAMETER = true;    	
    	AppliConfig.RETRY_DELAY = 500;
    	AppliConfig.CONNECTION_TIME_OUT = 20000;
    	AppliConfig.ADAPTATIVE_DELAY = 0;
    	
    	_syncInfos = new BSyncInfos(new BUserInfos(a_Context), AppliConfig, a_Context);
    	_syncInfos.load();
    	SyncLauncher.newInstance(_syncInfos);			    
    }

    /**
     * Releases the held BSyncInfos; the null check makes a call on an object without BSyncInfos do
     * nothing.
     */
    public void clean()
	{		
		if (_syncInfos != null)
		{			
			_syncInfos.clean();
		}
	}
	
	public boolean startSync(String a_sGroupId)
	{
		Log.v("VoxSyncService.BSyncLauncher", "StartSync");
		TVoxSyncAccount myAccount = TVoxSyncAccount.getDefault(_context);
		TPimConnectorParameters myConnectorParams = new TPimConnectorParameters(_context, a_sGroupId);
		BUserInfos userInfos = _syncInfos.getUserInfos();
		// Credentials are copied from the account on every start, so account edits apply to the
		// next sync.
		userInfos.setLogin(myAccount.Username);
		userInfos.setPassword(myAccount.Password);
		_syncInfos.setSequential(true);
    	_syncInfos.setDatabasesSynced(2);
    	_syncInfos.setServerURL(myAccount.SyncServerUrl);  	
    	_syncInfos.getLastSyncInfos().freeDataBases();
    	_syncInfos.addDatabase(myAccount.Database, CLIENTENUM.DatabaseId.CONTACT, PARSERENUM.SyncMode.CLIENT_2WAY_SYNC, myConnectorParams, null);    				    		
    	// Records whether this run counts as automatic: every start mode other than
    	// START_SYNC_MANUAL is marked auto.
    	if (_syncInfos.getStartSyncMode() == BSyncInfos.START_SYNC_MANUAL)
		{
			_syncInfos.getLastSyncInfos().setLastSyncAuto(false);
		}
		else
		{
			_syncInfos.getLastSyncInfos().setLastSyncAuto(true);
		}
    	_syncInfos.setNewVersion(null);
    	SyncLauncher.getInstance().start(this, false, false);
    	// Always returns true; whether the engine actually started is not reported to the caller.
    	return true;
	}
	
	public void stopSync()
	{
		Log.v("VoxSyncService.BSyncLauncher", "StopSync");
		SyncLauncher.getInstance().stop();
	}
	
	/**
	 * Called by the sync engine on each state change. It builds one debug line with the state, the
	 * database id and, when present, the item and size counters, and sends it to BSyncDBLogger.
	 */
	public void event(int a_nSyncState, int a_nDbId, TSyncInf a_EventInf)	
	{
		StringBuffer buffer = new StringBuffer("event(");
		buffer.append("a_nSyncState=").append(a_nSyncState);
		buffer.append(", _nDbId=").append(a_nDbId);		    			
		
		if (a_EventInf != null)
		{
			buffer.append(", EventInf: ");
			buffer.append("SendedItem=").append(a_EventInf.SendedItem);
			buffer.append(", ItemCount=").append(a_EventInf.ItemCount);
			buffer.append(", SendedSize=").append(a_EventInf.SendedSize);
			buffer.append(", Size=").append(a_EventInf.Size);
			buffer.append(", Display=").append(a_EventInf.Display);			
		}
		else
		{
			buffer.append(", a_EventInf=null");
		}
		buffer.append(")");
		
		BSyncDBLogger.debug(buffer.toString());
		
		// Only the Display text of the event info is passed on, and it is null when no info came
		// with the event.
		String sTemp = null;
		if (a_EventInf != null)
		{
			sTemp = a_EventInf.Display;
		}
		
		// only states 7 and 8 are forwarded to the listener
		if (a_nSyncState == CLIENTENUM.SyncState.SUSPENDED || a_nSyncState == CLIENTENUM.SyncState.END)
		{			
			_event.event(a_nSyncState, a_nDbId, sTemp);
		}		
	}
	
	public void removeMapping()
	{
		// Removes the stored mapping for the contacts database through BDataManager, passing null
		// as the second argument.
		BDataManager.removeMapping(_context, null, CLIENTENUM.DatabaseId.CONTACT);
	}
}
