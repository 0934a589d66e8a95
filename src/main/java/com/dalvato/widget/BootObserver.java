package com.dalvato.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalvato.app.AppConfig;

/**
 * 
 * BootObserver starts the event activity service when the broadcast is received
 * 
 */
public class BootObserver extends BroadcastReceiver {

	/**
	 * Log tag TAG
	 */
	private static final String TAG = "BootObserver - ";

	@Override
	public void onReceive(Context a_Context, Intent a_Intent) {

		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "onReceive ="
					+ a_Intent.describeContents());
		// The service is started by action string, so a service must declare an intent filter for
		// that action.
		Intent intent = new Intent("com.dalvato.event.ActivityService").setPackage(a_Context.getPackageName());
		a_Context.startService(intent);
	}

}
