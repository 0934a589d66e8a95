/*
 * Static helpers that send sync messages to the Android log under the tag SYNC. Debug, info and
 * warn are gated by mode checks, while error is written unconditionally. All three mode checks
 * return true, so each call logs once its text or throwable passes the null checks. No fields are
 * held, so calls need no particular order.
 */
package com.dalvato.sync;

import android.util.Log;

/**
 * Class which provides some minimalist methods to display logs on screen.
 */
public final class BSyncDBLogger
{
    static public int getLogNumber()
    {
        return -1;
    }
    
    static public String getLogin()
    {
        return "";
    }
    
    static public void setPath(String a_Path)
    {
    }

    static public void clear()
    {
    }
    
    static public void setLogin(String a_Login)
    {
    }

    static public void setDeviceKey(String a_DeviceKey)
    {
    }

    static public void setUri(String a_Uri)
    {
    }

    static public void setLogNumber(int a_LogNumber)
    {
    }

    static public void setSessionId(String a_SessionId)
    {
    }

    static public void setExternalId(String a_ExternalId)
    {
    }

    static public boolean isInDebugMode()
    {
        return true;
    }

    static public boolean isInInfoMode()
    {
        return true;
    }

    static public boolean isInWarnMode()
    {
        return true;
    }

    static public void debug(String a_Text)
    {
        try
        {
            // Null text is skipped, and any Throwable raised while logging is caught so debug
            // output cannot disturb the caller.
            if(isInDebugMode() && a_Text!=null)
            {
                Log.d("SYNC", a_Text);
            }
        }
        catch(Throwable e)
        {
            // failures while logging are ignored
        }
    }

    static public void debug(Throwable a_Throwable)
    {
        try
        {
            if(isInDebugMode() && a_Throwable!=null)
            {
                // An empty message makes the stack trace the only content of the entry.
                Log.d("SYNC", "", a_Throwable);
            }
        }
        catch(Throwable e)
        {
            // failures while logging are ignored
        }
    }

    static public void info(String a_Text)
    {
        // Unlike debug, there is no null check or catch here, so anything Log.i throws reaches the
        // caller.
        if(isInInfoMode())
        {
            Log.i("SYNC", a_Text);
        }
    }

    static public void warn(String a_Text)
    {
        if(isInWarnMode())
        {
            Log.w("SYNC", a_Text);
        }
    }

    static public void error(String a_Text)
    {
        Log.e("SYNC", a_Text);
    }

    static public void error(String a_Text,Throwable a_Throwable)
    {
        if(a_Throwable!=null)
        {
            Log.e("SYNC", a_Text,a_Throwable);
        }
    }

    static public void error(Throwable a_Throwable)
    {
        if(a_Throwable!=null)
        {
            Log.e("SYNC", "",a_Throwable);
        }
    }
}
