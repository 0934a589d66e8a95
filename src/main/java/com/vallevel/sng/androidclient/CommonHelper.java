/*
 * Converts between java.sql.Timestamp values and 17-digit strings (year through milliseconds)
 * through one shared formatter, which belongs to a single instance created lazily on first use.
 */
package com.vallevel.sng.androidclient;

import android.util.Log;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CommonHelper {
	private static CommonHelper	instance;
	SimpleDateFormat			full_date_time_format	= new SimpleDateFormat("yyyyMMddHHmmssSSS");

	private CommonHelper() {
		// Lenient parsing lets out-of-range fields roll over into the next field instead of
		// failing.
		full_date_time_format.setLenient(true);
	}

	public static CommonHelper getInstance() {
		if (instance == null) {
			synchronized (CommonHelper.class) {
				if (instance == null) {
					instance = new CommonHelper();
				}
			}
		}
		return instance;
	}

	/**
	 * Returns null for null or blank input; otherwise it parses the trimmed text, and a parse
	 * failure is logged and then rethrown to the caller.
	 */
	public Timestamp getTimestamp(String timeStampStr) throws ParseException {
		Timestamp timestamp = null;
		if (timeStampStr != null) {
			try {
				if (timeStampStr.trim().length() > 0) {
					Date date = full_date_time_format.parse(timeStampStr.trim());
					timestamp = new Timestamp(date.getTime());
				}
			} catch (ParseException ex) {
				Log.e(CommonHelper.class.toString(), "Exception ex is : " + ex, ex);
				throw ex;
			}
		}
		return timestamp;
	}

	/**
	 * A null timestamp yields the empty string, not null.
	 */
	public String getTimestampStr(Timestamp timeStamp) {
		String timeStampStr = "";
		if (timeStamp != null) {
			timeStampStr = full_date_time_format.format(timeStamp);
		}
		return timeStampStr;
	}
}
