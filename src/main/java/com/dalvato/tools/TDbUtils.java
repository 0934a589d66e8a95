package com.dalvato.tools;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Provide helper function to update DB info.
 *
 */
public class TDbUtils
{
    /**
     * Update the row and all value inside.
     * 
     * @param a_ContentResolver resolver
     * @param a_Uri base content URI
     * @param a_Cursor cursor on the data table
     * @param a_Values value to be updated to current row cursor
     */
    public static void updateRow(final ContentResolver a_ContentResolver, final Uri a_Uri, final Cursor a_Cursor,
            final ContentValues a_Values)
    {
        Uri l_Uri = a_Uri;
        if (a_Cursor != null)
        {
            // The cursor must be positioned on a row and include _ID, otherwise
            // getColumnIndexOrThrow throws IllegalArgumentException. With _ID 42, the target
            // becomes the base URI with /42 appended.
            long l_Id = a_Cursor.getLong(a_Cursor.getColumnIndexOrThrow(BaseColumns._ID));
            // row uri
            l_Uri = ContentUris.withAppendedId(a_Uri, l_Id);
        }
        // Without a cursor, the update goes to a_Uri itself with no selection, so every row that
        // URI designates is changed.
        a_ContentResolver.update(l_Uri, a_Values, null, null);
    }


    /**
     * Delete current row.
     * 
     * @param a_ContentResolver resolver
     * @param a_Uri base content URI
     * @param a_Cursor cursor on the data table
     */
    public static void deleteRow(final ContentResolver a_ContentResolver, final Uri a_Uri, final Cursor a_Cursor)
    {
        Uri l_Uri = a_Uri;
        if (a_Cursor != null)
        {
            long l_Id = a_Cursor.getLong(a_Cursor.getColumnIndexOrThrow(BaseColumns._ID));
            // row uri
            l_Uri = ContentUris.withAppendedId(a_Uri, l_Id);
        }
        // Same targeting as updateRow: with no cursor, every row under a_Uri is deleted.
        a_ContentResolver.delete(l_Uri, null, null);
    }


    /**
     * Update a long value on current row.
     * 
     * @param a_ContentResolver resolver
     * @param a_Uri base content URI
     * @param a_Cursor cursor on the data table
     * @param a_Column name of the field to be updated
     * @param a_Value long value of the field
     */
    public static void setLong(final ContentResolver a_ContentResolver, final Uri a_Uri, final Cursor a_Cursor,
            final String a_Column, final long a_Value)
    {
        ContentValues l_Values = new ContentValues(1);
        l_Values.put(a_Column, a_Value);

        updateRow(a_ContentResolver, a_Uri, a_Cursor, l_Values);
    }


    /**
     * Update an int value on current row.
     * 
     * @param a_ContentResolver resolver
     * @param a_Uri base content URI
     * @param a_Cursor cursor on the data table
     * @param a_Column name of the field to be updated
     * @param a_Value int value of the field
     */
    public static void setInt(final ContentResolver a_ContentResolver, final Uri a_Uri, final Cursor a_Cursor,
            final String a_Column, final int a_Value)
    {
        ContentValues l_Values = new ContentValues(1);
        l_Values.put(a_Column, a_Value);

        updateRow(a_ContentResolver, a_Uri, a_Cursor, l_Values);
    }


    /**
     * Update a text value on current row.
     * 
     * @param a_ContentResolver resolver
     * @param a_Uri base content URI
     * @param a_Cursor cursor on the data table
     * @param a_Column name of the field to be updated
     * @param a_Value text value of the field
     * @return true if a_Value is empty
     */
    public static boolean setString(final ContentResolver a_ContentResolver, final Uri a_Uri, final Cursor a_Cursor,
            final String a_Column, final String a_Value)
    {
        ContentValues l_Values = new ContentValues(1);
        boolean isEmpty = (a_Value == null || a_Value.length() == 0);

        // A null value is stored as-is, clearing the column. The return value reports whether the
        // input was empty, not whether any row changed.
        l_Values.put(a_Column, a_Value);

        updateRow(a_ContentResolver, a_Uri, a_Cursor, l_Values);

        return isEmpty;
    }


    /**
     * Update a text value on current row, depending on a flag no update is done if the value is empty.
     * 
     * @param a_ContentResolver resolver
     * @param a_Uri base content URI
     * @param a_Cursor cursor on the data table
     * @param a_Column name of the field to be updated
     * @param a_Value text value of the field
     * @param a_ForceEmpty true to update even if value is empty, else no update if value is empty
     * @return true if a_Value is empty
     */
    public static boolean setString(final ContentResolver a_ContentResolver, final Uri a_Uri, final Cursor a_Cursor,
            final String a_Column, final String a_Value, final boolean a_ForceEmpty)
    {
        ContentValues l_Values = null;
        boolean isEmpty = (a_Value == null || a_Value.length() == 0);

        // With a_ForceEmpty false, a null or empty value leaves the column untouched.
        if (a_ForceEmpty || !isEmpty)
        {
            l_Values = new ContentValues(1);

            l_Values.put(a_Column, a_Value);

            updateRow(a_ContentResolver, a_Uri, a_Cursor, l_Values);
        }
        return isEmpty;
    }


    /**
     * Read a long field on current row.
     * 
     * @param a_Cursor cursor on the data table
     * @param a_Column name of the field to read
     * @return long value of the field
     */
    public static long getLong(final Cursor a_Cursor, final String a_Column)
    {
        long l_Value = -1;
        // Throws IllegalArgumentException if the cursor lacks the column.
        int l_ColIndex = a_Cursor.getColumnIndexOrThrow(a_Column);

        if (l_ColIndex >= 0)
        {
            l_Value = a_Cursor.getLong(l_ColIndex);
        }
        return l_Value;
    }


    /**
     * Read an int field on current row.
     * 
     * @param a_Cursor cursor on the data table
     * @param a_Column name of the field to read
     * @return int value of the field
     */
    public static int getInt(final Cursor a_Cursor, final String a_Column)
    {
        int l_Value = -1;
        int l_ColIndex = a_Cursor.getColumnIndexOrThrow(a_Column);

        if (l_ColIndex >= 0)
        {
            l_Value = a_Cursor.getInt(l_ColIndex);
        }
        return l_Value;
    }


    /**
     * Read an text field on current row.
     * 
     * @param a_Cursor cursor on the data table
     * @param a_Column name of the field to read
     * @return text value of the field, null if empty
     */
    public static String getString(final Cursor a_Cursor, final String a_Column)
    {
        String lTemp = null;
        int l_ColIndex = a_Cursor.getColumnIndexOrThrow(a_Column);

        if (l_ColIndex >= 0)
        {
            lTemp = a_Cursor.getString(l_ColIndex);
            // Empty text is turned into null, so callers need test only for null.
            if (lTemp != null && lTemp.length() <= 0)
            {
                lTemp = null;
            }
        }
        return lTemp;
    }


    /**
     * Read an boolean field on current row.
     * Convert an int field to boolean (<= 0 = false);
     * 
     * @param a_Cursor cursor on the data table
     * @param a_Column name of the field to read
     * @return boolean value of the field
     */
    public static boolean getBoolean(final Cursor a_Cursor, final String a_Column)
    {
        // Any positive value is true; 0 and negative values are false.
        return getInt(a_Cursor, a_Column) > 0;
    }
}
