package com.dalvato.tools;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * SMS database, helper class, DB support query on Inbox (received message) and Sent (sent message).
 * 
 */
public class SmsTools
{
    public static final int SMS_INBOX = 0;

    public static final int SMS_SENT = 1;

    /**
     * SMS database, inbox structure.
     */
    public static final Uri SMS_INBOX_URI = Uri.parse("content://sms/inbox");

    /**
     * SMS database, root structure.
     */
    public static final Uri SMS_URI = Uri.parse("content://sms");

    /**
     * SMS database, sent message.
     */
    public static final Uri SMS_SENT_URI = Uri.parse("content://sms/sent");

    /**
     * SMS database, mixed sms and mms messages structure.
     */
    public static final Uri MMS_SMS_URI = Uri.parse("content://mms-sms");

    /**
     * SMS database, mixed sms and mms messages by phone.
     */
    public static final Uri MMS_SMS_BY_PHONE_URI = Uri.parse("content://mms-sms/messages/byphone/");

    /**
     * The *_COLUMN_INDEX values are positions in PROJECTIONS (_ID, person, address, date, read,
     * subject, body), so both must be reordered together. In PERSON_PROJECTIONS only indices 0 and
     * 1 apply.
     */
    public static final int ID_COLUMN_INDEX = 0;

    public static final int PERSON_COLUMN_INDEX = 1;

    public static final int PHONE_COLUMN_INDEX = 2;

    public static final int DATE_COLUMN_INDEX = 3;

    public static final int READ_COLUMN_INDEX = 4;

    public static final int SUBJECT_COLUMN_INDEX = 5;

    public static final int BODY_COLUMN_INDEX = 6;

    public static final String PERSON_ID = "person";

    public static final String ADDRESS = "address";

    public static final String DATE = "date";

    public static final String SUBJECT = "subject";

    public static final String BODY = "body";
    public static final String READ = "read";
    public static final String THREAD_ID = "thread_id";

    /**
     * These arrays are not final. Reassigning one changes the columns returned by every query that
     * uses it.
     */
    public static String[] PROJECTIONS = new String[] { BaseColumns._ID, PERSON_ID, ADDRESS, DATE, READ, SUBJECT, BODY };
    public static String[] PERSON_PROJECTIONS = new String[] { BaseColumns._ID, PERSON_ID };
    public static String[] MIN_PROJECTIONS = new String[] { BaseColumns._ID };
    public static String[] THREAD_PROJECTIONS = new String[] { THREAD_ID };


    /**
     * Search a phone in inbox.
     * 
     * @param a_Context activity context
     * @param a_Number phone number.
     * @return matching cursor with all fields
     */
    static public Cursor search(final Context a_Context, final String a_Number)
    {
        // A null projection returns all provider columns, so the *_COLUMN_INDEX constants do not
        // apply to this cursor. Rows are not sorted.
        return a_Context.getContentResolver().query(SMS_INBOX_URI, null, ADDRESS + "=?", new String[] { a_Number }, null);
    }


    /**
     * Search all inbox messages.
     * 
     * @param a_Context activity context
     * @return cursor with SMS.PROJECTIONS fields structure
     */
    static public Cursor inbox(final Context a_Context)
    {
        // Newest first. The caller owns the returned cursor, which may be null, and must close it.
        return a_Context.getContentResolver().query(SMS_INBOX_URI, PROJECTIONS, null, null, DATE + " DESC");
    }


    /**
     * Search inbox message by contactID.
     * 
     * @param a_Context activity context
     * @param a_Id contact id
     * @return matching cursor with SMS.PROJECTIONS fields structure
     */
    static public Cursor searchInboxByContactId(final Context a_Context, final long a_Id)
    {
        return a_Context.getContentResolver().query(SMS_INBOX_URI, PROJECTIONS, PERSON_ID + "=?",
                new String[] { Long.toString(a_Id) }, DATE + " DESC");
    }


    /**
     * Search inbox messages by phone list.
     * 
     * @param a_Context activity context
     * @param a_PhoneList list of phones to search
     * @return matching cursor with SMS.PROJECTIONS fields structure
     */
    static public Cursor searchInboxByPhones(final Context a_Context, final String[] a_PhoneList)
    {
        // a_PhoneList is also passed as the selection arguments, so the clause must contain one
        // placeholder per phone, in the same order.
        String l_Where = ContactTools.createWhere(ADDRESS, a_PhoneList, false);

        return a_Context.getContentResolver().query(SMS_INBOX_URI, PROJECTIONS, l_Where, a_PhoneList, DATE + " DESC");
    }


    /**
     * Search all messages received in inbox after a date.
     * 
     * @param a_Context activity context
     * @param a_Date limit date to search the message
     * @return matching cursor with SMS.PROJECTIONS fields structure
     */
    static public Cursor searchInboxByDate(final Context a_Context, final long a_Date)
    {
        // Strictly later than a_Date: a message dated exactly a_Date is excluded. Rows are not
        // sorted.
        return a_Context.getContentResolver().query(SMS_INBOX_URI, PROJECTIONS, DATE + ">?",
                new String[] { Long.toString(a_Date) }, null);
    }


    /**
     * Search all unread messages received in inbox after a date.
     * 
     * @param a_Context activity context
     * @param a_Date limit date to search the message
     * @return matching cursor with SMS.PERSON_PROJECTIONS fields structure
     */
    static public Cursor searchInboxUnreadByDate(final Context a_Context, final long a_Date)
    {
        // read=0 marks unread messages. Only _ID and person are returned.
        return a_Context.getContentResolver().query(SMS_INBOX_URI, PERSON_PROJECTIONS,
                READ + "=0 and " + DATE + ">?", new String[] { Long.toString(a_Date) }, null);
    }


    /**
     * Count unread messages by contactID in inbox.
     * 
     * @param a_Context activity context
     * @param a_ContactId contact id
     * @return number of unread message
     */
    static public int countInboxUnreadByContactId(final Context a_Context, final long a_ContactId)
    {
        // Only _ID is fetched because just the row count is needed. The cursor is closed before
        // returning, and a null cursor counts as 0.
        Cursor l_InboxCursor = a_Context.getContentResolver().query(SMS_INBOX_URI, MIN_PROJECTIONS,
                READ + "=0 and " + PERSON_ID + "=?", new String[] { Long.toString(a_ContactId) }, null);
        int l_Count = 0;

        if (l_InboxCursor != null)
        {
            l_Count = l_InboxCursor.getCount();
            l_InboxCursor.close();
            l_InboxCursor = null;
        }

        return l_Count;
    }


    /**
     * Count messages in inbox by contact id.
     * 
     * @param a_Context activity context
     * @param a_ContactId contact id
     * @return number of message
     */
    static public int countInboxByContactId(final Context a_Context, final long a_ContactId)
    {
        Cursor l_InboxCursor = a_Context.getContentResolver().query(SMS_INBOX_URI, MIN_PROJECTIONS,
                PERSON_ID + "=?", new String[] { Long.toString(a_ContactId) }, null);
        int l_Count = 0;

        if (l_InboxCursor != null)
        {
            l_Count = l_InboxCursor.getCount();
            l_InboxCursor.close();
            l_InboxCursor = null;
        }

        return l_Count;
    }


    /**
     * Search all messages sent after a date.
     * 
     * @param a_Context activity context
     * @param a_Date limit date to search the message
     * @return matching cursor with SMS.PROJECTIONS fields structure
     */
    static public Cursor searchSentByDate(final Context a_Context, final long a_Date)
    {
        return a_Context.getContentResolver().query(SMS_SENT_URI, PROJECTIONS, DATE + ">?",
                new String[] { Long.toString(a_Date) }, null);
    }


    /**
     * Search sent message by phone list.
     * 
     * @param a_Context activity context
     * @param a_PhoneList list of phones to search
     * @return matching cursor with SMS.PROJECTIONS fields structure
     */
    static public Cursor searchSentByPhones(final Context a_Context, final String[] a_PhoneList)
    {
        String l_Where = ContactTools.createWhere(ADDRESS, a_PhoneList, false);

        // Unlike searchInboxByPhones, rows come back unsorted.
        return a_Context.getContentResolver().query(SMS_SENT_URI, PROJECTIONS, l_Where, a_PhoneList, null);
    }


    /**
     * Search all sent message in sent box.
     * 
     * @param a_Context activity context
     * @return cursor with SMS.PROJECTIONS fields structure
     */
    static public Cursor sent(final Context a_Context)
    {
        return a_Context.getContentResolver().query(SMS_SENT_URI, PROJECTIONS, null, null, null);
    }


    /**
     * Count sent messages in sent box by phone list.
     * 
     * @param a_Context activity context
     * @param a_PhoneList list of phones to search
     * @return number of sent message
     */
    static public int countSentByPhones(final Context a_Context, final String[] a_PhoneList)
    {
        String l_Where = ContactTools.createWhere(ADDRESS, a_PhoneList, false);
        Cursor l_SentCursor = a_Context.getContentResolver().query(SMS_SENT_URI, MIN_PROJECTIONS, l_Where, a_PhoneList, null);
        int l_Count = 0;

        if (l_SentCursor != null)
        {
            l_Count = l_SentCursor.getCount();
            l_SentCursor.close();
            l_SentCursor = null;
        }

        return l_Count;
    }


    /**
     * Return the thread id for the conversation.
     * 
     * @param a_Context activity context
     * @param a_PhoneNumber phone number
     * @return the thread id of the conversation with this number, -1 if not found
     */
    static public long getThreadId(final Context a_Context, final String a_PhoneNumber)
    {
        long l_ThreadId = -1;
        // The number is appended as the last path segment of the by-phone URI.
        Cursor l_Cursor = a_Context.getContentResolver().query(
                Uri.withAppendedPath(MMS_SMS_BY_PHONE_URI, a_PhoneNumber), THREAD_PROJECTIONS, null, null, null);

        if (l_Cursor != null)
        {
            if (l_Cursor.moveToFirst())
            {
                // Only the first row's thread id is kept. Column 0 is thread_id, the only
                // projected column. No row, or a null cursor, leaves -1.
                l_ThreadId = l_Cursor.getLong(0);
            }
            l_Cursor.close();
            l_Cursor = null;
        }
        return l_ThreadId;
    }
}
