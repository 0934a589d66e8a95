package com.dalvato.sync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * This class contains static functions for table cursor.
 */
public class TDbUtils
{
    /**
     * With a cursor, only the row at the cursor's current _id is updated, and a missing _id column
     * throws IllegalArgumentException. Without a cursor, every row a_Uri matches is updated. The
     * update count is ignored.
     */
    static private void updateRow(ContentResolver a_ContentResolver, Uri a_Uri, Cursor a_Cursor, ContentValues a_Values)
    {
        Uri rowUri = a_Uri;
        if(a_Cursor != null)
        {
            rowUri = ContentUris.withAppendedId(a_Uri, a_Cursor.getLong(a_Cursor.getColumnIndexOrThrow("_id")));
        }
        a_ContentResolver.update(rowUri, a_Values, null, null);
    }
    
    /**
     * Change/add the value of the long column in the database.
     */
    static public void setLong(ContentResolver a_ContentResolver, Uri a_Uri, Cursor a_Cursor, String a_Column, long a_Value)
    {
        ContentValues values = new ContentValues(1);
        values.put(a_Column, new Long(a_Value));
        updateRow(a_ContentResolver, a_Uri, a_Cursor, values);
    }
    
    /**
     * Change/add the value of the integer column in the database.
     */
    static public void setInt(ContentResolver a_ContentResolver, Uri a_Uri, Cursor a_Cursor, String a_Column, int a_Value)
    {
        ContentValues values = new ContentValues(1);
        values.put(a_Column, new Integer(a_Value));
        updateRow(a_ContentResolver, a_Uri, a_Cursor, values);
    }

    /**
     * Change/add the value of the string column in the database.
     * @return true if "a_Value" is null or empty.
     */
    static public boolean setString(ContentResolver a_ContentResolver, Uri a_Uri, Cursor a_Cursor, String a_Column, String a_Value)
    {
        // The update runs even for a null or empty value. A null value stores NULL in the column.
        ContentValues values = new ContentValues(1);
        values.put(a_Column, a_Value);
        updateRow(a_ContentResolver, a_Uri, a_Cursor, values);
        return (a_Value == null || a_Value.length() == 0);
    }

    /**
     * Return the value of the "a_Column" long column, or -1 if the column was not found.
     */
    static public long getLong(Cursor a_Cursor, String a_Column)
    {
        // A stored value of -1 cannot be told apart from a missing column.
        int column = a_Cursor.getColumnIndex(a_Column);
        return (column >= 0)? a_Cursor.getLong(column) : -1;
    }
}
