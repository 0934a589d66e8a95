/*
 * Static helpers for the sync service: deciding whether network conditions allow a sync, toggling
 * contact sync settings, detecting a SIM change and counting contacts. canLaunchSync checks, in
 * order, the default account, connectivity, the Wi-Fi policy, the connection state and roaming,
 * and can record why it refused through TVoxSyncHistory. The PREFS_NAME and PARAM_ constants name
 * the shared preferences file and keys, and hasSimSwap reads the stored SIM serial from them.
 */
package com.dalvato.sync.service;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalvato.sync.engine.CLIENTENUM;
import com.dalvato.sync.pim.Contact;

import tmobile.android.provider.Sync;

public class TSyncUtils
{
	public static final String PREFS_NAME = "Settings";
	public static final String PARAM_SIM = "Sim";	
	public static final String PARAM_AUTO_SYNC = "AutoSync";
	public static final String PARAM_TIMER = "Timer";
	public static final String PARAM_APP_STATUS = "AppStatus";
	public static final String PARAM_GROUP_ID = "GroupId";
	public static final String PARAM_GOOGLE_SYNC = "GoogleSync";
	
	/**
	 * Returns false without recording anything when there is no account, no ConnectivityManager or
	 * no active network. Only the Wi-Fi, disconnected and roaming refusals are saved, and only
	 * when a_bSaveResult is true.
	 */
	public static boolean canLaunchSync(Context a_Context, boolean a_bSaveResult)
	{
		Log.v("TSyncUtils", "canLaunchSync");
		TVoxSyncAccount myAccount = TVoxSyncAccount.getDefault(a_Context);
		if (myAccount == null)
		{
			Log.v("TSyncUtils.canLaunchSync", "No sync account");
			return false;
		}
		
	    ConnectivityManager conManager = 
	    	(ConnectivityManager)a_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (conManager == null)
	    {
	    	Log.v("TSyncUtils.canLaunchSync", "No ConnectivityManager");	    	
	    	return false;
	    }
		    
	    NetworkInfo netInfo = conManager.getActiveNetworkInfo();
	    if (netInfo == null)
	    {
	    	Log.v("TSyncUtils.canLaunchSync", "No ActiveNetworkInfo");	    	
	    	return false;
	    }
	    
	    // Check wifi
	    if (myAccount.SyncWhileWifi == false && netInfo.getType() == ConnectivityManager.TYPE_WIFI)
	    {
	    	Log.v("TSyncUtils.canLaunchSync", "NetWork is wifi");
	    	
	    	if (a_bSaveResult)
	    	{
	    		TVoxSyncHistory.updateDefaultStatus(
	    				a_Context, CLIENTENUM.RetCode.NETWORK_WIFI);
	    	}
	    	return false;
	    }
	    
	    // Test Network available	    
	    if (netInfo.isConnected() == false)
	    {
	    	Log.v("TSyncUtils.canLaunchSync", "NetWork is unavailable");
	    	
	    	if (a_bSaveResult)
	    	{
	    		TVoxSyncHistory.updateDefaultStatus(
	    				a_Context, CLIENTENUM.RetCode.NETWORK_UNAVAILABLE);
	    	}
			return false;			
	    }

	    // Test roaming
	    if (myAccount.SyncWhileRoaming == false)
	    {
			TelephonyManager telManager = 
				(TelephonyManager)a_Context.getSystemService(Context.TELEPHONY_SERVICE);
			if (telManager != null && telManager.isNetworkRoaming())
			{
				Log.v("TSyncUtils.canLaunchSync", "NetWork is roaming");
				
				if (a_bSaveResult)
		    	{
					TVoxSyncHistory.updateDefaultStatus(
							a_Context, CLIENTENUM.RetCode.NETWORK_ROAMING);
		    	}
				return false;
			}
	    }
	    
		Log.v("TSyncUtils", "canLaunchSync = true");		
		return true;
	}
	
	public static void checkUnCheckContactGoogleSync(ContentResolver a_ContentResolver, boolean a_bCheck)
	{
		// Turns automatic syncing of the "contacts" provider on or off to match a_bCheck.
		Sync.Settings.setSyncProviderAutomatically(a_ContentResolver, "contacts", a_bCheck);		
	}
	
	public static boolean isWifiNetWork(Context a_Context)
	{
		return false;
	}
	
	public static boolean isContactGoogleSyncChecked(ContentResolver a_ContentResolver)
	{
		return false;
	}
	
	/**
	 * Only status values 3 and 4 count as prior use. Any other value returns false, including the
	 * -1 and -2 failure codes from BAppStatus.
	 */
	public static boolean hasUsedSyncBefore(int a_nAppStatus)
	{
		if (a_nAppStatus == 3 || 
				a_nAppStatus == 4)		
		{
			return true;
		}
		return false;
	}
	
	public static boolean hasSimSwap(Context a_Context)
	{
		SharedPreferences settings = a_Context.getSharedPreferences(PREFS_NAME, 0);		
		String sOldSim = settings.getString(PARAM_SIM, "");		
		TelephonyManager telManager = 
			(TelephonyManager)a_Context.getSystemService(Context.TELEPHONY_SERVICE);
		// If the serial comes back null, equals fails, so a non-empty stored serial still reports
		// a swap. This method only reads the stored value and never writes it.
		String sNewSim = telManager.getSimSerialNumber();
	    Log.v("TSyncUtils.hasSimSwap", "oldSim = "+sOldSim);
	    Log.v("TsyncUtils.hasSimSwap", "newSim = "+sNewSim);
	    // No stored sim or a different sim counts as a swap
	    if (sOldSim.length() == 0 || !sOldSim.equals(sNewSim))
	    {	    	
	    	return true;
	    }
		return false;
	}
	
	/**
	 * Get the contact count.
	 * @param a_Context current application context
	 * @return contact number
	 */
	public static int getContactCount(Context a_Context)
	{
		return Contact.getCount(a_Context);
	}
}
