/*
 * Static helpers: one reports an OS level from the platform release string, and the other creates
 * an object from a class name by reflection.
 */
package com.dalvato.tools;

import android.os.Build;
import android.util.Log;

import com.dalvato.app.AppConfig;

public class Utils
{

	/**
	 * @return 
	 * 2 - release older than 1.5
	 * 3 - release 1.5 or later
	 */
	public static int getOsVersion()
	{
		int _version = 2;
    	if (AppConfig.DEBUG) Log.d("PHONEBOOK", "RELEASE = " + Build.VERSION.RELEASE);
		// The release string is compared as text, character by character: "1.6" gives a positive
		// result and so 3, while "1.1" gives a negative one and so 2.
		if (Build.VERSION.RELEASE.compareTo("1.5") >= 0)
		{
			_version = 3;
		}
		return _version;
	}
	
	/**
	 * Loads the class through the thread's context class loader, or the system loader if there is
	 * none, then calls its no-argument constructor. Every failure gives null and is logged only in
	 * debug builds.
	 */
	public static Object createInstance(String a_ClassName)
	{
		Object _obj = null;
		Class<?> _class;
		try
		{
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
	        if (cl == null)
	        {
	        	cl = ClassLoader.getSystemClassLoader();
	        }
	        if (cl == null)
	        {
	            if (AppConfig.DEBUG) Log.v("PHONEBOOK", "Classloader is null");
	            return null;
	        }
		
	        _class = cl.loadClass(a_ClassName);
		}
		catch (ClassNotFoundException exClassNotFound)
		{
            if (AppConfig.DEBUG) Log.v("PHONEBOOK", "ClassNotFoundException : " + exClassNotFound.getMessage());
            return null;

		}

		try
		{
            _obj = _class.newInstance();
		}
		catch (InstantiationException exInstantiation)
        {
            if (AppConfig.DEBUG) Log.v("PHONEBOOK", "InstantiationException : " + exInstantiation.getMessage());
            _obj = null;
        }
		catch (IllegalAccessException exIllegalAccess)
        {
            if (AppConfig.DEBUG) Log.v("PHONEBOOK", "IllegalAccessException : " + exIllegalAccess.getMessage());
            _obj = null;
        }

        return _obj;
	}

}
