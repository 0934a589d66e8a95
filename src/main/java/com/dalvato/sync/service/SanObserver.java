/*
 * Broadcast receiver that only logs each received intent's describeContents value and action,
 * doing nothing else with the broadcast.
 */
package com.dalvato.sync.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SanObserver extends BroadcastReceiver
{
	
	@Override
	public void onReceive(Context a_Context, Intent a_Intent)
	{
		Log.v("SmsObserver", "onReceive ="+a_Intent.describeContents());
		Log.v("SmsObserver", "a_Intent.getAction() ="+a_Intent.getAction());		
	}
}
