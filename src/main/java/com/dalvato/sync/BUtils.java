package com.dalvato.sync;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Class which contains some useful functions.
 */
public final class BUtils
{
    /**
     * Convert a date to a string representing the same date in UTC time.
     * Remark: the method Date.toString uses the local time.
     */
    static public String dateToUTC(Date a_Date)
    {
        return dateToUTC(a_Date, true);
    }

    /**
     * Convert a date to a string representing the same date in local time but
     * with a UTC format.
     */
    static public String dateToUTCInLocalTime(Date a_Date)
    {
        return dateToUTC(a_Date, false);
    }

    /**
     * Output is yyyyMMddTHHmmssZ, for example 7 Mar 2009 09:05:02 gives "20090307T090502Z" (16
     * chars). With a_GmtTimezone false the fields are local time but still end in "Z". The year is
     * not padded.
     */
    static public String dateToUTC(Date a_Date, boolean a_GmtTimezone)
    {
        Calendar cal = Calendar.getInstance();
        StringBuffer result = new StringBuffer(17);
        // The order matters: index 0 (month) gets +1, and "T" is written after index 1 (day).
        int[] fields = {Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY,
                Calendar.MINUTE, Calendar.SECOND};

        if(a_GmtTimezone)
        {
            cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        }

        cal.setTime(a_Date);

        result.append(Integer.toString(cal.get(Calendar.YEAR)));

        for(int i = 0; i < fields.length; i++)
        {
            int field = cal.get(fields[i]);

            if(i == 0)
            {
                field++; // Jan has index 0 in Date but 1 in ISO format
            }

            String temp = Integer.toString(field);

            if(temp.length() == 1)
            {
                result.append("0"); // add a zero for single digit
            }

            result.append(temp);

            if(i == 1)
            {
                result.append("T"); // add Time delimiter
            }
        }

        result.append("Z");

        return result.toString();
    }

    static public Date UTCToDate(String a_sDate)
    {
        return UTCToDate(a_sDate, false, false);
    }

    /**
     * @param a_sDate The date string in UTC format.
     * @param a_ForceGmtTime if true, force the function to convert the date string to a Date object set to GMT time.
     * @param a_ForceLocalTime if true, force the function to convert the date string to a Date object set to local time.
     * @return The converted date.
     */
    static public Date UTCToDate(String a_sDate, boolean a_ForceGmtTime, boolean a_ForceLocalTime)
    {
        Calendar calendar;
        if(a_sDate != null)
        {
            // Only the 16-char form ending in "Z" is read as GMT by default. The 15-char form
            // without "Z" is read as local time.
            if(a_ForceGmtTime || (!a_ForceLocalTime && a_sDate.length() == 16))
            {
                calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            }
            else
            {
                calendar = Calendar.getInstance();
            }

            // Each case falls through on purpose. 15 or 16 chars sets the time, then drops into
            // case 8 for the date. With 8 chars, hour, minute and second keep the current time.
            // Any other length, or a null string, returns now. Non-digit fields throw
            // NumberFormatException.
            switch(a_sDate.length())
            {
                case 15:
                case 16:
                    {
                        // 0123456789ABCDEF
                        // 19801101T174012..
                        calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(a_sDate.substring(9, 11)).intValue());
                        // Offsets skip the "T" at index 8: "19801101T174012" gives hour 17, minute
                        // 40, second 12.
                        calendar.set(Calendar.MINUTE, Integer.valueOf(a_sDate.substring(11, 13)).intValue());
                        calendar.set(Calendar.SECOND, Integer.valueOf(a_sDate.substring(13, 15)).intValue());
                    }
                case 8:
                    {
                        // 0123456789
                        // 19801101..
                        calendar.set(Calendar.YEAR,  Integer.valueOf(a_sDate.substring(0, 4)).intValue());
                        // Calendar months are 0-based, so "11" becomes 10 (November).
                        calendar.set(Calendar.MONTH, Integer.valueOf(a_sDate.substring(4, 6)).intValue() - 1);
                        calendar.set(Calendar.DATE,  Integer.valueOf(a_sDate.substring(6, 8)).intValue());
                        calendar.set(Calendar.MILLISECOND, 0);
                    }
                default:
            }
        }
        else
        {
            calendar = Calendar.getInstance();
        }

        return calendar.getTime();
    }

    /**
     * Convert a Date object to a String object which have format:
     * mm/dd hh:mm AM|PM
     */
    static public String dateToString(Date a_Date)
    {
        String result = dateToString(a_Date, false);

        BSyncDBLogger.debug("dateToString : " + a_Date + ", result = " + result);

        return result;
    }

    /**
     * Local time as "MM/dd hh:mm AM|PM", for example 7 Mar 13:05 gives "03/07 01:05 PM". With
     * seconds, milliseconds are not padded: 5 ms prints ".5".
     */
    static public String dateToString(Date a_Date, boolean a_ReturnSeconds)
    {
        Calendar Cal = Calendar.getInstance();
        StringBuffer Result = new StringBuffer(20);
        Cal.setTime(a_Date);

        // A 0-based month below 9 displays as 1..9 after the +1, so it needs a leading zero.
        if(Cal.get(Calendar.MONTH) < 9)
        {
            Result.append("0");
        }
        Result.append(Cal.get(Calendar.MONTH) + 1);

        Result.append("/");
        if(Cal.get(Calendar.DATE) < 10)
        {
            Result.append("0");
        }
        Result.append(Cal.get(Calendar.DATE));

        Result.append(" ");
        // Calendar.HOUR runs 0..11. Noon and midnight read 0 and are shown as 12.
        if(Cal.get(Calendar.HOUR) == 0)
        {
            Result.append("12");
        }
        else
        {
            if(Cal.get(Calendar.HOUR) < 10)
            {
                Result.append("0");
            }
            Result.append(Cal.get(Calendar.HOUR));
        }

        Result.append(":");
        if(Cal.get(Calendar.MINUTE) < 10)
        {
            Result.append("0");
        }
        Result.append(Cal.get(Calendar.MINUTE));

        if(a_ReturnSeconds)
        {
            Result.append(":");
            if(Cal.get(Calendar.SECOND) < 10)
            {
                Result.append("0");
            }
            Result.append(Cal.get(Calendar.SECOND));

            Result.append(".");
            Result.append(Cal.get(Calendar.MILLISECOND));
        }

        if(Cal.get(Calendar.AM_PM) == Calendar.AM)
        {
            Result.append(" AM");
        }
        else
        {
            Result.append(" PM");
        }

        return Result.toString();
    }

    /**
     * @param a_Date The date to be converted.
     * @return A String representing the date with format dd/mm/yy.
     */
    static public String dateToStringWithoutTime(Date a_Date)
    {
        Calendar cal = Calendar.getInstance();
        StringBuffer result = new StringBuffer(20);

        cal.setTime(a_Date);

        if(cal.get(Calendar.DATE) < 10)
        {
            result.append("0");
        }
        result.append(cal.get(Calendar.DATE));

        result.append("/");
        if(cal.get(Calendar.MONTH) < 9)
        {
            result.append("0");
        }
        result.append(cal.get(Calendar.MONTH) + 1);

        result.append("/");
        // Keeps every digit after the first two: 2009 gives "09".
        result.append(String.valueOf(cal.get(Calendar.YEAR)).substring(2));

        return result.toString();
    }

    /**
     * @return date in UTC time
     */
    static public String getGmtTime()
    {
        return dateToUTC(new Date());
    }

    /**
     * @return date in local time
     */
    static public String getDateTime()
    {
        return dateToString(new Date());
    }

    /**
     * Shared function that splits a string into multiple strings using a separator character
     * @param a_String The string to be splitted.
     * @param a_Char The separator.
     * @param a_Trim If true, then each string is trimmed before being inserted in the split.
     * @return The array of substrings.
     */
    static public String[] split(String a_String, char a_Char, boolean a_Trim)
    {
        // Consecutive or trailing separators yield empty strings: split("a,,b,", ',', false) gives
        // ["a","","b",""]. An empty input gives [""]. A null input throws NullPointerException.
        int prec = 0;
        Vector<String> posList = new Vector<String>();
        for (int i = 0; i < a_String.length(); i++)
        {
            if (a_String.charAt(i) == a_Char)
            {
                if(a_Trim)
                {
                    posList.addElement((a_String.substring(prec, i)).trim());
                }
                else
                {
                    posList.addElement(a_String.substring(prec, i));
                }

                prec = i + 1;
            }
        }

        if (prec != a_String.length())
        {
            if (a_Trim)
            {
                posList.addElement((a_String.substring(prec)).trim());
            }
            else
            {
                posList.addElement(a_String.substring(prec));
            }
        }
        else
        {
            posList.addElement("");
        }

        String[] result;

        if (posList.size() > 0)
        {
            result = new String [posList.size()];
            posList.copyInto(result);
        }
        else
        {
            result = new String[1];
            if (a_Trim)
            {
                result[0] = a_String.trim();
            }
            else
            {
                result[0] = a_String;
            }
        }

        return result;
    }

    static public String[] split(String a_String, String a_Separator, boolean a_Trim)
    {
        // a_Separator must be non-empty. An empty one is found at prec every time, so the loop
        // never ends.
        int prec = 0;
        int pos;
        Vector<String> posList = new Vector<String>();
        do
        {
            pos = a_String.indexOf(a_Separator, prec);

            if(pos > -1)
            {
                if (a_Trim)
                {
                    posList.addElement((a_String.substring(prec, pos)).trim());
                }
                else
                {
                    posList.addElement(a_String.substring(prec, pos));
                }

                // The search resumes after the whole separator: split("a::b", "::", false) gives
                // ["a","b"].
                prec = pos + a_Separator.length();
            }
        }
        while(pos > -1);

        if (prec != a_String.length())
        {
            if(a_Trim)
            {
                posList.addElement((a_String.substring(prec)).trim());
            }
            else
            {
                posList.addElement(a_String.substring(prec));
            }
        }
        else
        {
            posList.addElement("");
        }

        String[] result;

        if(posList.size() > 0)
        {
            result = new String[posList.size()];
            posList.copyInto(result);
        }
        else
        {
            result = new String[1];
            if(a_Trim)
            {
                result[0] = a_String.trim();
            }
            else
            {
                result[0] = a_String;
            }
        }

        return result;
    }

    /**
     * Add an item in a sorted list.
     * This method assumes that the sort list is already sorted(may be not totally sorted!).
     * The sort is based on the time provided in a Hashtable.
     * @param a_SortList The sorted list.
     * @param a_Context A hashtable containing the time values associated to the items in
     *     the sorted list.
     * @param a_Item The item to add.
     * @param a_Pos The time of the item to add.
     * @param a_Decreasing Boolean used to set the sort order.
     */
    static public void addToSortList(Vector<Object> a_SortList, Hashtable<Object, Long> a_Context,
            Object a_Item, long a_Pos, boolean a_Decreasing)
    {
        // Every item already in a_SortList needs a time in a_Context. A missing one unboxes null
        // and throws NullPointerException.
        int pos = 0;
        if(a_SortList.size() != 0) // not empty
        {
            Enumeration<Object> enumeration = a_SortList.elements();
            while(enumeration.hasMoreElements())
            {
                Object item = enumeration.nextElement();
                Long date = a_Context.get(item);
                // The new item goes before the first strictly later item (or strictly earlier one
                // when decreasing), so it lands after any item with the same time. Increasing
                // times [1,3,5] plus 3 insert at index 2.
                if( (a_Decreasing && date < a_Pos) ||
                    (!a_Decreasing && date > a_Pos) )
                {
                    break;
                }
                pos ++;
            }
            // Add the item in the sort list
            a_SortList.insertElementAt(a_Item, pos);
            a_Context.put(a_Item, new Long(a_Pos));
        }
        else
        {
            a_SortList.addElement(a_Item);
            a_Context.put(a_Item, new Long(a_Pos));
        }
    }

    /**
     * Function which computes the key used by the synchronization engine:
     *  Key = Base64(MD5(Base64(MD5(login:password)):nonce))
     */
    static public String getMD5Key(String a_Login, String a_Password, String a_Nonce)
    {
        // Compute the key used for authentication
        StringBuffer bufKeyToCrypt = new StringBuffer(64);
        bufKeyToCrypt.append(a_Login);
        bufKeyToCrypt.append(":");
        bufKeyToCrypt.append(a_Password);
        // The nonce is joined to the encoded inner digest, not to the password. Changing this
        // order changes the key.
        return Base64.encodeBytes(new MD5(Base64.encodeBytes(new MD5(bufKeyToCrypt.toString()).Final())+":"+a_Nonce).Final());
    }
    
    /**
     * Return the local time as a string with format MMddHHmmss.
     * @param a_Date, the time in milliseconds
     */
    static public String getShortTime(long a_Date)
    {
        // Local time with no year and 10 chars: 7 Mar 09:05:02 gives "0307090502".
        int[] fields = {Calendar.MONTH, Calendar.DATE, Calendar.HOUR_OF_DAY, Calendar.MINUTE, 
                Calendar.SECOND};
        Calendar cal = Calendar.getInstance();
        StringBuffer result = new StringBuffer(17);
        cal.setTime(new Date(a_Date));
        for(int i=0; i<fields.length; i++)
        {
            int field = cal.get(fields[i]);
            if(i == 0)
            {
                field++;  // Jan has index 0 in Date but 1 in ISO format
            }
            String temp = Integer.toString(field);
            if(temp.length() == 1)
            {
                result.append("0");  // add  a  zero  for single digit
            }
            result.append(temp);
        }    
        return result.toString();
    }
}
