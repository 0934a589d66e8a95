/*
 * Fetches an integer application status over HTTP from the default sync account's status URL,
 * showing a user notification while it runs. getAppStatus drives readAppStatus, which makes up to
 * three attempts through httpGetAppStatus and stops at the first result other than -1. abort may
 * be called from another thread: it sets a flag that is checked before each attempt, and it
 * cancels the request held in the shared _get field.
 */
package com.dalvato.sync.service;

import android.content.Context;
import android.util.Log;

import com.dalvato.phonebook.R;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

public class BAppStatus
{
	/**
	 * Shows and hides the user notification while the application status is read
	 */
	public interface IUserNotification
	{
		void showNotification(CharSequence sTxt);
		void hideNotification();
	}

	private Context _context;	
	/**
	 * Holds the request in flight so abort can cancel it; httpGetAppStatus sets it and clears it
	 * again in its finally block.
	 */
	private HttpGet _get;
	private IUserNotification _notification;
	/**
	 * Once set, this flag is never cleared, so every later readAppStatus call on this object
	 * returns -2 before sending any request.
	 */
	private boolean _abort;
	
	public BAppStatus(Context context, IUserNotification notification)
	{
		_context = context;
		_notification = notification;
	}
	
	public int getAppStatus()
	{
		return readAppStatus();
	}
	
	public void abort()
	{
		_abort = true;
		// Copies the field into a local so that httpGetAppStatus resetting it to null between the
		// check and the call cannot cause a NullPointerException.
		HttpGet get = _get;
		if (get != null)
		{
			Log.v("BAppStatus", "abort");
			get.abort();
		}
	}

	private int readAppStatus()
	{		
		int nStatus = -1;
		TVoxSyncAccount myAccount = TVoxSyncAccount.getDefault(_context);	
		_notification.showNotification(_context.getText(R.string.service_app_status_started));		
		// An abort during a request makes that attempt fail with -1, so the loop reaches the flag
		// check on the next pass and returns -2. After three failed attempts the result stays -1.
		for (int i = 0; i < 3; ++i)
		{
			if (_abort == true)
			{
				Log.v("BAppStatus", "aborted");				
				_notification.hideNotification();
				return -2;				
			}
			Log.v("BAppStatus", "readAppStatus with url = "+myAccount.AppStatusUrl);
			nStatus = httpGetAppStatus(myAccount.AppStatusUrl);
			if (nStatus != -1)
			{
				break;
			}				
		}
		_notification.hideNotification();		
		return nStatus;
	}	
	
    private int httpGetAppStatus(String sUrl)
    {
		HttpClient client = null;
		InputStream is = null;
		try
    	{
            client = new DefaultHttpClient();
            _get = new HttpGet(sUrl);
            // Sets a socket read timeout of 60 * 1000 ms, that is 60 seconds.
            _get.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, new Integer(60 * 1000)); 
            
            HttpResponse response = client.execute(_get);
            HttpEntity entity = response.getEntity();
            is = entity.getContent();

            StringBuffer sb = new StringBuffer();
            int nRead = 0;

            // Each byte becomes one char, so the body is read as single-byte text. For example,
            // the body " 3\n" trims to "3" and the method returns 3.
            while ((nRead = is.read()) != -1) 
            {
            	sb.append((char) nRead);
            }

            String sResult = sb.toString().trim();           
            Log.v("BAppStatus", "getAppStatus = "+sResult);            
            return Integer.parseInt(sResult);
    	}
    	catch (Exception e)
        {
    		// Any failure lands here and yields -1, including a network error or a non-numeric
    		// body. readAppStatus treats -1 as a failed attempt, so a body of "-1" is also
    		// retried.
    		Log.v("BAppStatus", "getAppStatus = erreur", e);    		
        }
        finally
        {
            // Clearing the field first means a later abort finds no request to cancel; the stream
            // and connection manager are then released whether the read succeeded or not.
            _get = null;
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (Exception e)
                {
                }
            }
            if (client != null)
            {
                client.getConnectionManager().shutdown();
            }
        }			
		return -1;
    }
}
