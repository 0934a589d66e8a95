package com.dalvato.tools;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

@SuppressWarnings("unused")
public class DateTools {
	
	// Debug tag
	private static final String TAG = "DateTools - ";
	
	// Time thresholds
	public static  int DAY		= 0;	
	/**
	 * These values are public and not final. getRelativeTimeByDayRessource decodes a value by
	 * comparing it with the next threshold up, so changing one shifts both encoding and decoding.
	 */
	public static  int WEEK		= 10;	
	public static  int MONTH	= 20;	
	public static  int YEAR		= 30;	

	/** Convert a date ('ddmmyyyy") to time in millis ***/
	public static long toTimeInMillis(String a_Date) {
		String loDate;
		Calendar loCal;
		long llResult = 0;

		// Only an 8-char "ddmmyyyy" is parsed. Anything else returns 0, and non-digits throw
		// NumberFormatException.
		if( a_Date != null && a_Date.length() == 8 ) {
			loCal = Calendar.getInstance();
			int liYear, liMonth, liDay;

			loDate = a_Date.substring(0,2);
			if( loDate != null && loDate.length() > 0 )
				liDay = Integer.parseInt(loDate);				
			else
				return llResult;

			loDate = a_Date.substring(2,4);
			if( loDate != null && loDate.length() > 0 )
				liMonth = Integer.parseInt(loDate) - 1;	// to get 0 based Months
			else
				return llResult;

			// The year is the last four chars.
			loDate = a_Date.substring(4);
			if( loDate != null && loDate.length() > 0 )
				liYear = Integer.parseInt(loDate);
			else
				return llResult;
				
			// Calendar.getInstance holds the current time, so the current local time of day is
			// kept. "05082010" gives 5 Aug 2010 at that time.
			loCal.set(liYear, liMonth, liDay);
			llResult = loCal.getTimeInMillis();
		}

		return llResult;
	}

	/** Convert a date ('ddmmyyyy") to a calendar ***/
	public static Calendar toCalendar(String a_Date) {
		String loDate;
		Calendar loCal;

		// Same parsing as toTimeInMillis, but invalid input returns null.
		if( a_Date != null && a_Date.length() == 8 ) {
			loCal = Calendar.getInstance();
			int liYear, liMonth, liDay;

			loDate = a_Date.substring(0,2);
			if( loDate != null && loDate.length() > 0 )
				liDay = Integer.parseInt(loDate);				
			else
				return null;

			loDate = a_Date.substring(2,4);
			if( loDate != null && loDate.length() > 0 )
				liMonth = Integer.parseInt(loDate) - 1;	// to get 0 based Months
			else
				return null;

			loDate = a_Date.substring(4);
			if( loDate != null && loDate.length() > 0 )
				liYear = Integer.parseInt(loDate);
			else
				return null;

			loCal.set(liYear, liMonth, liDay);
			
		} else {
			loCal = null;
		}

		return loCal;
	}

	
	public static int getDiffDaysWith(long a_Date, String a_Birthday) {
		
		Calendar loNow 		= new GregorianCalendar();
		Calendar loBirthday = new GregorianCalendar();
		
		int liDiff = 0;
		
		loNow.setTimeInMillis(a_Date);
		loBirthday = toCalendar(a_Birthday);

		if( loBirthday == null ) {
			// 500 is returned when the birthday string is not 8 chars long.
			liDiff = 500;
		} else {
			
			// Only day and month are kept, so the result is negative once the birthday has passed
			// in a_Date's year, unless it is nearer in the next or the previous year.
			loBirthday.set(Calendar.YEAR, loNow.get(Calendar.YEAR));
			liDiff = getRelativeDays2(loNow, loBirthday);
			if (liDiff < -182 || liDiff > 182) {
				loBirthday.add(Calendar.YEAR, liDiff < 0 ? 1 : -1);
				liDiff = getRelativeDays2(loNow, loBirthday);
			}
		}
		
		return liDiff;

	}

	/**
	 * Format a Date in a UTC DateTime using format = YYYYMMDDTHHMMSSZ
	 *  
	 * @param a_Date The date to be converted
	 * @return Converted String 
	 */
	
	public static String dateToUTC(Date a_Date) {
		return dateToUTC(a_Date,true);
	}
	
	public static String dateToUTC(Date a_Date, boolean a_GmtTimezone) {
		
		Calendar cal		= Calendar.getInstance();
		StringBuffer result = new StringBuffer(17);
		int[] fields		= new int[] {Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};

		// Without GMT the fields are in the device zone, yet the trailing Z is still appended.
		if( a_GmtTimezone == true )
			cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		cal.setTime(a_Date);

		// Year
		result.append(Integer.toString(	cal.get(Calendar.YEAR)		  ));

		// Month, day, hour, minute and second are zero-padded to two digits, with 'T' after the
		// day. 5 Aug 2010 09:03:07 GMT gives "20100805T090307Z".
		for( int i = 0 ; i < fields.length ; i++ ) {

			int field = cal.get(fields[i]);

			// Months are 0 based
			if( i == 0 ) 
				field += 1;

			String temp = Integer.toString(field);

			if( temp.length() == 1 )
				result.append("0");

			result.append(temp);

			if( i == 1 )
				result.append("T");

		}

		result.append("Z");

		return result.toString();
	}

	public static Date UTCToDate(String a_sDate) {
		return  UTCToDate(a_sDate,false,false);
	}
	
	/** Convert a date string (yyyymmddThhmmssZ) String to Date object **/
	public static Date UTCToDate(String a_sDate, boolean a_ForceGmtTime, boolean a_ForceLocalTime) {
		
		Calendar loCal;

		// if no date just return calendar object initialized to current date
		if(a_sDate != null) {

			// A forced GMT wins over a forced local zone. Without either, 16 chars (trailing Z)
			// are read as GMT and 15 chars as the device zone.
			if( a_ForceGmtTime || (!a_ForceLocalTime && a_sDate.length() == 16)) {
				loCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			} else {
				// local timezone
				loCal = Calendar.getInstance();
			}

			// Length 8 sets no time fields, so the current time of day is kept. Any other length
			// returns the current time unchanged.
			switch(a_sDate.length()) {

			// Date only first 8 chars (yyyymmdd)
			case 8:
				break;

				// Full date and time
			case 16:
			case 15:

				// Index 8 holds the 'T', so hours start at 9. Non-digit text throws
				// NumberFormatException.
				loCal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(a_sDate.substring(9,11)).intValue());
				loCal.set(Calendar.MINUTE, Integer.valueOf(a_sDate.substring(11,13)).intValue());
				loCal.set(Calendar.SECOND, Integer.valueOf(a_sDate.substring(13,15)).intValue());
				
				break;

				// invalid date string format
			default:
				return loCal.getTime();
			}

			// Date fields are set after the switch so that the 8-char and full forms share them.
			loCal.set(Calendar.YEAR, Integer.valueOf(a_sDate.substring(0,4)).intValue());
			loCal.set(Calendar.MONTH, Integer.valueOf(a_sDate.substring(4,6)).intValue()-1); // month is 0-based in Java
			loCal.set(Calendar.DAY_OF_MONTH, Integer.valueOf(a_sDate.substring(6,8)).intValue());
			loCal.set(Calendar.MILLISECOND, 0);

		} else {
			// A null string gives the current time.
			loCal = Calendar.getInstance();
		}

		return loCal.getTime();
	}

	
	/**
	 * Returns the number of seconds between the given date and the current date.
	 * If the date is 
	 * - in the future, a positive number is returned
	 * - in the past, a negative number is returned
	 * 
	 * Note that time is not taken into account, only the day 
	 * 
	 * @param a_Date  the date to be compared with current date
	 * @return The number of seconds between both dates
	 * @exception IllegalArgumentException when the given string does not have a good format
	 */
	public static long getRelativeSeconds(String a_Date) {

		Calendar loCur 		= new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		Calendar loCal 		= new GregorianCalendar(TimeZone.getTimeZone("GMT"));

		if (a_Date == null || a_Date.length() != 8) {
			throw new IllegalArgumentException();
		}

		// Extract day and month
		int liDay 	= Integer.parseInt(a_Date.substring(0,2));
		int liMonth	= Integer.parseInt(a_Date.substring(2,4));

		// Set reference dates (only day, no time)
		loCur.setTimeInMillis(onlyDay(System.currentTimeMillis()));
		// Both sides sit at 12:00:00 GMT, with the current GMT year replacing the year in the
		// string, so the difference is a whole number of days.
		loCal.set(loCur.get(Calendar.YEAR), liMonth-1, liDay, 12, 0, 0);
		
		// Compute the number of seconds between the 2 days
		long llDiff = loCal.getTimeInMillis() - loCur.getTimeInMillis();
		// Moves the difference 1 s away from zero before the integer division, so a same-day date
		// gives 1 rather than 0; two days ahead is 172800000 ms, which gives 172801 s.
		llDiff = llDiff >= 0 ? llDiff + 1000 : llDiff - 1000;

		// Convert into seconds
		return llDiff/1000;
	}

	
	/**
	 * Returns the number of days between the current date and the given date.
	 * @param a_Date  the date to be compared with current date
	 * @return The number of days between the 2 dates
	 * @exception IllegalArgumentException when the given string does not have a good format
	 */
	public static long getRelativeDays(String a_Date) {

		return getRelativeSeconds(a_Date) / (3600 * 24);
	}

	/**
	 * Only keep days from a date with time to get the date set at 12:00:00
	 * 
	 * @param a_Time
	 * @return
	 */
	private static long onlyDay(long a_Time) {
		String loDateTime;

		// Keeps "yyyymmddT" of the GMT form and appends noon: "20100805T090307Z" becomes
		// "20100805T120000Z". Being 16 chars, it is parsed back in GMT.
		loDateTime = dateToUTC(new Date(a_Time));
		loDateTime = loDateTime.substring(0,9);
		loDateTime += "120000Z";
		return UTCToDate(loDateTime).getTime();
	}

	
	/**
	 * Remove HH:MM:SS from a date
	 * 
	 * Note that time is set at 00:00:00.001
	 * 
	 * @param a_Date
	 * @return
	 */
	public static long removeHHMMSS(long a_Date) {
		
		Calendar loDate = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		Calendar loTime = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

		loTime.setTimeInMillis(a_Date);
		loDate.set(loTime.get(Calendar.YEAR), loTime.get(Calendar.MONTH), loTime.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		
		// set(y,m,d,h,m,s) leaves the milliseconds as they were, so they are set explicitly, to 1.
		loDate.set(Calendar.MILLISECOND, 1);

		return loDate.getTimeInMillis();
	}

	public static long getRelativeSeconds(long a_Now, long a_StartTime) {
		
		long llDiff = a_Now - a_StartTime;
		
		// Adding 1000 before truncating gives 1 for both 0 ms and 999 ms, and 2 for 1000 ms.
		llDiff = llDiff + 1000;
		llDiff = llDiff / 1000;
		
		return llDiff; 
	}
	
	public static long getRelativeMinutes(long a_Now, long a_Date) {
		
		long llSeconds = getRelativeSeconds(a_Now, a_Date);
		return llSeconds / 60;
	}

	public static long getRelativeHours(long a_Now, long a_Date) {
		
		long llMinutes = getRelativeMinutes(a_Now, a_Date);
		return llMinutes / 60;
	}

	
	public static String getRelativeTime(Context a_Context, long a_StartTime) {
		
		String lsRet;
		long llMinutes;
		
		long llNow = System.currentTimeMillis();
		
		// Up to 59 minutes gives minutes, 60..119 gives one hour, up to 1439 gives hours, and
		// anything later is handed to the day ranges.
		llMinutes = getRelativeMinutes(llNow, a_StartTime);
		
		// Relative time is ...minutes...
		if( llMinutes <= 1 ) {
			lsRet  = a_Context.getResources().getString(R.string.dateutils_datetime_prefix);
			lsRet += llMinutes;
			lsRet +=  a_Context.getResources().getString(R.string.time_minutes_ago);
		}
		// Relative time is ...timeText...
		else if (llMinutes <= 59) {
			lsRet  = a_Context.getResources().getString(R.string.dateutils_datetime_prefix);
			lsRet += llMinutes;
			lsRet +=  a_Context.getResources().getString(R.string.time_minutes_ago);
		}
		// Relative time is ...About 1 hour ago...
		else if (llMinutes <= 119) {
			lsRet  = a_Context.getResources().getString(R.string.time_one_hour_ago);
		}
		// Relative time is ...hours ago... (< 24 hours)
		else if (llMinutes <= (24*60 - 1)) {
			// Truncates: 185 minutes gives 3 hours.
			llMinutes = (llMinutes / 60);
			lsRet  = a_Context.getResources().getString(R.string.dateutils_datetime_prefix);
			lsRet += llMinutes;
			lsRet +=  a_Context.getResources().getString(R.string.time_hours_ago);
		}
		else {
			// Relative time is ...days / weeks / months ago...
			lsRet = getRelativeTimeByDayRessource(a_Context, getRelativeTimeByDay(llNow, a_StartTime));
		}
		
		return lsRet;
	}

	
	/**
	 * Number of days between the two given dates.
	 * If the a_Date is before a_Now, the resulting number of days is negative
	 * 
	 * @param a_Now
	 * @param a_Date 
	 * @return
	 */
	private static int getRelativeDays2(Calendar a_Now, Calendar a_Date) {
		
		int liDiff;
		
		if (a_Date.get(Calendar.YEAR) == a_Now.get(Calendar.YEAR) 
				&& a_Date.get(Calendar.MONTH) == a_Now.get(Calendar.MONTH) 
				&& a_Date.get(Calendar.DAY_OF_MONTH) == a_Now.get(Calendar.DAY_OF_MONTH)) {
			liDiff = 0;
			
		} else {
			
			// Moves both to 12:00:00.000, so the time of day does not change the count. Both
			// calendars passed in are modified.
			a_Now.set(a_Now.get(Calendar.YEAR), a_Now.get(Calendar.MONTH), a_Now.get(Calendar.DAY_OF_MONTH), 12, 0, 0); 
			a_Date.set(a_Date.get(Calendar.YEAR), a_Date.get(Calendar.MONTH), a_Date.get(Calendar.DAY_OF_MONTH), 12, 0, 0); 
			
			a_Now.set(Calendar.MILLISECOND, 0);
			a_Date.set(Calendar.MILLISECOND, 0);
			liDiff = (int) Math.round((a_Date.getTimeInMillis() - a_Now.getTimeInMillis()) / (3600*24*1000.0));
		}
		
		return liDiff;
	}
	
	/**
	 * Number of days between the two given dates.
	 * If a_Time2 is before a_Time1, the resulting number of days is negative
	 * 
	 * @param a_Time1
	 * @param a_Time2 
	 * @return
	 */
	private static int getRelativeDays2(long a_Time1, long a_Time2) {
		
		Calendar loTime1 = new GregorianCalendar();
		Calendar loTime2 = new GregorianCalendar();
		
		loTime2.setTimeInMillis(a_Time2);
		loTime1.setTimeInMillis(a_Time1);
		
		return getRelativeDays2(loTime1, loTime2);
	}

	/**
	 * Get the number of relative days between the current date and the given time
	 *   
	 * @param a_LastTime
	 * @return
	 */
	public static int getRelativeTimeByDay(long a_LastTime) {
		return getRelativeDays2(System.currentTimeMillis(), a_LastTime);
	}
	
	/**
	 * 
	 * The resource value is based on the difference in days between a_Time1 and a_Time2.
	 *    - from 0 to 6 days => resource value = DAY + 0..6
	 *    - from 1 to 4 weeks => resource value = WEEK + 1..4
	 *    - from 1 to 12 months => resource value = MONTH + 1..12
	 *    - otherwise => resource value = YEAR + years
	 * If a_Time2 is after a_Time1, -1 is returned.
	 * 
	 * @param a_Time1
	 * @param a_Time2
	 * @return
	 */
	public static int getRelativeTimeByDay(long a_Time1, long a_Time2) {

		// Only past days are mapped: 10 days ago gives WEEK+1 = 11, 45 days ago gives MONTH+1 =
		// 21, and 400 days ago gives YEAR+1 = 31. A later a_Time2 keeps -1.
		int liDiff  = getRelativeDays2(a_Time1, a_Time2);
		int liValue = -1;

		if( liDiff == 0 ) {
			liValue = DAY;
		} else if( liDiff < 0 ) {

			liDiff = Math.abs(liDiff);

			if( liDiff < 7 ) 	 {										// 0 -> DAY + 6 		(0-6)
				liValue = DAY + liDiff;
			} else if ( liDiff < 30 ) {									// WEEK + 1	--> WEEK + 4 	(11-14)
				liValue =  WEEK + liDiff/7;
			} else if ( liDiff < 365 ) {								//
				liValue =  MONTH + liDiff/30;							// MONTH + 1 --> MONTH + 12 (21-32)
			} else {
				
				int liYears = liDiff/365;								// YEAR + number of years
				liValue = YEAR + liYears;	
			}
		}

		return liValue;

	}

	
	/** Convert a date into a String of format "%d %b" like "5 Aug" ***/
	public static String getMonthString(Date a_Date) {

		// The month abbreviation follows the default locale.
		SimpleDateFormat loFormat = new SimpleDateFormat("d MMM");
		return loFormat.format(a_Date);
	}

	
	/**
	 * Get relative time by year of the given calendar. Time is not taken into account.
	 * Interessting for birthday
	 * @param a_Date
	 * @return
	 */
	public static int getRelativeTimeByYear(Calendar a_Date) {

		Calendar loNow = new GregorianCalendar(a_Date.getTimeZone());

		if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "getRelativeTimeByYear, in = " + a_Date.toString());
		
		loNow.setTimeInMillis(System.currentTimeMillis());
		
		if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "getRelativeTimeByYear, now = " + loNow.toString());

		// Number of years from given date to current date
		int liYears =loNow.get(Calendar.YEAR) - a_Date.get(Calendar.YEAR); 
		// The calendar-year difference, less one if this year's anniversary is still ahead. For
		// example, born 10 Dec 1980 and checked on 5 Aug 2010 gives 30 - 1 = 29.
		Calendar loDate = new GregorianCalendar(a_Date.getTimeZone());
		
		if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "getRelativeTimeByYear, years = " + liYears);
		
		// The date of this year at 0:0:0.0
		loDate.set(loNow.get(Calendar.YEAR), a_Date.get(Calendar.MONTH), a_Date.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		loDate.set(Calendar.MILLISECOND, 0);
		
		// Correction to consider today
		loNow.set(Calendar.HOUR_OF_DAY, 0);
		loNow.set(Calendar.MINUTE, 0);
		loNow.set(Calendar.SECOND, 0);
		loNow.set(Calendar.MILLISECOND, 0);
		
		if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "getRelativeTimeByYear, out = " + loDate.toString());

		// If the birthday of this year is after today, decrement year
		if (loDate.after(loNow)) {
			liYears--;
		}
		
		return liYears; 
	}

	/**
	 *  
	 * Returns the resource string of the given time
	 * - From 0 to 6 days : return string ("Today", "Yesterday", "x days ago" 
	 * - From 1 to 4 weeks : (return string "Last week", "x weeks ago"
	 * - From 1 to x months : (return string "Last month", "x months ago"
	 * 
	 * @param a_Context
	 * @param a_ResId Resource value returned from getRelativeTimeByDay
	 * @return
	 */
	public static String getRelativeTimeByDayRessource(Context a_Context, int a_ResId) {

		int liValue;
		String lsMsg = "";
		Resources loRes = a_Context.getResources();


		// Each band is found by the next threshold up. Values at or above YEAR match no branch and
		// return the empty string.
		if (a_ResId < WEEK) {

			liValue = a_ResId;

			// Today
			if( liValue == 0 ) {
				lsMsg = loRes.getString(R.string.dateutils_today) ;
			} 
			// Yesterday
			else if( liValue == 1 ) {
				lsMsg = loRes.getString(R.string.dateutils_yesterday) ;
			} else {
				lsMsg  = a_Context.getResources().getString(R.string.dateutils_datetime_prefix);
				lsMsg += liValue;
				lsMsg += a_Context.getResources().getString(R.string.dateutils_days_ago) ;

			}

		} else if( a_ResId < MONTH) {

			liValue = a_ResId - WEEK;

			// Last week
			if( liValue == 1 ) {
				lsMsg  = loRes.getString(R.string.dateutils_last_week);
			} else {
				lsMsg  = a_Context.getResources().getString(R.string.dateutils_datetime_prefix);
				lsMsg += liValue;
				lsMsg += a_Context.getResources().getString(R.string.dateutils_weeks_ago);
			}

		} else if( a_ResId < YEAR) {

			liValue = a_ResId - MONTH;

			// Last month
			if( liValue == 1 ) {
				lsMsg  = loRes.getString(R.string.dateutils_last_month);
			} else {
				lsMsg  = a_Context.getResources().getString(R.string.dateutils_datetime_prefix);
				lsMsg += liValue;
				lsMsg += a_Context.getResources().getString(R.string.dateutils_months_ago);
			}

		}

		return lsMsg;
	}

	
	public static boolean isToday(long a_Date) {
		
		Calendar loNow 		= new GregorianCalendar();
		Calendar loDate 	= new GregorianCalendar();
		
		// Compared in the device's default time zone.
		loDate.setTimeInMillis(a_Date);
		loNow.setTimeInMillis(System.currentTimeMillis());

		// Same year, month and day as now
		if (loDate.get(Calendar.YEAR) == loNow.get(Calendar.YEAR) &&
				loDate.get(Calendar.MONTH) == loNow.get(Calendar.MONTH) &&
				loDate.get(Calendar.DAY_OF_MONTH) == loNow.get(Calendar.DAY_OF_MONTH)) {
			return true;
		}
	
		return false;
	}

	
	/**
	 * Returns the date/time of the current day at the given time.
	 * @param a_Hour
	 * @param a_Minutes
	 * @return
	 */
	public static long tomorrow(int a_Hour, int a_Minutes) {

		Calendar loCal 		= new GregorianCalendar();
		Calendar loTomorrow 		= new GregorianCalendar();

		loCal.setTimeInMillis(System.currentTimeMillis());
		// Uses today's date in the device zone at the given hour and minute, with seconds and
		// milliseconds at zero.
		loTomorrow.set(loCal.get(Calendar.YEAR), loCal.get(Calendar.MONTH), loCal.get(Calendar.DAY_OF_MONTH), a_Hour, a_Minutes, 0);

		loTomorrow.set(Calendar.MILLISECOND, 0);

		return loTomorrow.getTimeInMillis();
	}
	
	
	/**
	 * a_Duration is in seconds and the divisions truncate: 150 gives 2 minutes and 7300 gives 2
	 * hours.
	 */
	public static String getDuration(Context a_Context, long a_Duration) {
		
		String lsResult;
		
		if( a_Duration < 60 ) {
			lsResult = a_Duration + a_Context.getResources().getString(R.string.time_seconds);
		} else if (a_Duration < 2*60) {
			lsResult = a_Context.getResources().getString(R.string.time_one_minute);
		} else if (a_Duration < 60*60) {
			lsResult = (a_Duration / 60) + a_Context.getResources().getString(R.string.time_minutes);
		} else if (a_Duration < 2*60*60) {
			lsResult = a_Context.getResources().getString(R.string.time_one_hour);
		} else {
			lsResult =  (a_Duration / (60*60)) + a_Context.getResources().getString(R.string.time_hours);
		}
		return lsResult;
	}
}
