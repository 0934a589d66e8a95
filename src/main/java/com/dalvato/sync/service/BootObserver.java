/*
 * Starts the sync service whenever a broadcast reaches this receiver, addressing the service by
 * action name and limiting the intent to this application's own package.
 */
package com.dalvato.sync.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootObserver extends BroadcastReceiver
{
	private static final String SYNC_SERVICE = "com.fac.phonebook.sync.service.VoxSyncService";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		//Start the service
		Log.v("BootObserver", "onReceive ="+intent.describeContents());
		context.startService(new Intent(SYNC_SERVICE).setPackage(context.getPackageName()));		
	}
}
