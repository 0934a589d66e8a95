/*
 * Defines the content URIs and column names of the phonebook provider's status, birthday, event,
 * status account and social-network mapping tables, plus static helpers that read and write those
 * tables through a ContentResolver. The photo helpers query the status PHOTO blob and wrap it in a
 * ByteArrayInputStream. The bitmap loaders decode that stream and fall back to a caller-supplied
 * default bitmap. Lookups by contact use the last path segment of the contact URI as the
 * CONTACT_ID selection argument.
 */
package com.dalvato.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.BaseColumns;

import com.dalvato.phonebook.ui.TStatus;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class PhoneBooks {

	/**
	 * Columns of the contact status table.
	 */
    public static final class Status implements BaseColumns {
        public static final Uri CONTENT_URI = Uri
                .parse("content://com.dalvato.phonebook/status");
        /**
         * Newest first, so the contact-based lookups below treat the first cursor row as the
         * contact's latest status.
         */
        public static final String DEFAULT_SORT_ORDER = "_date DESC";

        public static final String CONTACT_ID = "_person";
        public static final String TEXT = "_text";
        public static final String PROVIDER = "_provider";
        public static final String DATE = "_date";
        public static final String LOCATION = "_location";
        public static final String URL = "_url";
        public static final String PHOTO = "_photo";
        public static final String KEY = "_key";
        public static final String NICKNAME = "_nickname";
    }
    
    /**
     * Columns of the contact birthday table.
     */
    public static final class Birthday implements BaseColumns {
        public static final Uri CONTENT_URI = Uri
                .parse("content://com.dalvato.phonebook/birthdays");

        public static final String CONTACT_ID = "ContactId";
        public static final String CACHE_NAME = "Name";
    }

    /**
     * Columns of the contact event table.
     */
    public static final class Event implements BaseColumns {
        public static final Uri CONTENT_URI = Uri
                .parse("content://com.dalvato.phonebook/events");
        public static final String DEFAULT_SORT_ORDER = "_modified DESC";

        public static final String CONTACT_ID = "_person";
        public static final String PHONE_NUMBER = "_s1";
        public static final String TYPE = "_type";
        public static final String LAST_SUBTYPE = "_position";
        public static final String PROVIDER = "_provider";
        public static final String DATE = "_date";
        public static final String MODIFIED = "_modified";
        public static final String CACHE_NAME = "_s2";
        public static final String COUNT = "__count";
    }

    /**
     * Columns of the status account table.
     */
    public static final class StatusAccount implements BaseColumns {
        public static final Uri CONTENT_URI = Uri
                .parse("content://com.dalvato.phonebook/statusaccounts");
        public static final String DEFAULT_SORT_ORDER = "";

        /**
         * This key column is "__key", unlike Status.KEY which is "_key", so each table's own
         * constant must be used.
         */
        public static final String KEY = "__key";
        public static final String TYPE = "_type";

        public static final String NICKNAME = "_nickname";
        public static final String TEXT = "_text";
        public static final String SPARAM = "_sparam";
        public static final String LOGIN = "_login";
        public static final String PASSWORD = "_password";
        public static final String LOCATION = "_location";
        public static final String PROVIDERS = "_providers";
        public static final String DATE = "_date";
        public static final String PHOTO = "_photo";
    }

    /**
     * Mapping between a contact and its identifier at a social network provider.
     */
    public static final class SnMapping implements BaseColumns {
        public static final Uri CONTENT_URI = Uri
                .parse("content://com.dalvato.phonebook/snmapping");
        public static final String DEFAULT_SORT_ORDER = "";

        public static final String CONTACT_ID = "_person";
        public static final String PROVIDER = "_provider";
        public static final String SN_CONTACT_ID = "_sn";
    }
    
    
    /**********************************************************************************************/
    /*************** ALL FUNCTION UTILITY (attention : DB access can take time) *******************/
    /**********************************************************************************************/

    public static void setStatusPhotoData(ContentResolver cr, Uri statusUri, byte[] photo) {
        // Only the PHOTO column is written. With no selection, the update affects whatever rows
        // statusUri itself designates.
        ContentValues values = new ContentValues();
        values.put(Status.PHOTO, photo);
        cr.update(statusUri, values, null, null);
    }

    public static InputStream openStatusPhotoInputStream(ContentResolver cr, Uri statusUri) {
        // statusUri is expected to address a status row. Only the first returned row is read, and
        // an empty result gives null.
        Cursor cursor = cr.query(statusUri, new String[] {
                                         Status.PHOTO
                                     }, null, null, null);
        try {
            if (!cursor.moveToNext()) {
                return null;
            }

            // Index 0 is PHOTO because it is the only projected column.
            byte[] data = cursor.getBlob(0);
            if (data == null) {
                return null;
            }

            // The stream wraps the byte array already copied out of the cursor, so it stays
            // readable after the finally block closes the cursor.
            return new ByteArrayInputStream(data);
        } finally {
            cursor.close();
        }
    }

    public static InputStream openStatusPhotoWithContactUriInputStream(ContentResolver cr, Uri contactUri) {
        // The contact id is the URI's last segment, so a URI ending in "/42" selects rows with
        // _person = 42. Sorting by date descending makes the first row the most recent status.
        Cursor cursor = cr.query(Status.CONTENT_URI, new String[] {
                Status.PHOTO
            }, Status.CONTACT_ID+"=?",
            new String[] {contactUri.getLastPathSegment()}, Status.DEFAULT_SORT_ORDER);

        try {
            if (!cursor.moveToNext()) {
                return null;
            }

            // Only the latest status is examined. If that row has no photo, null is returned even
            // when an older status has one.
            byte[] data = cursor.getBlob(0);
            if (data == null) {
                return null;
            }

            return new ByteArrayInputStream(data);
        } finally {
            cursor.close();
        }
    }
    
    /**
     * personUri is passed straight to openStatusPhotoInputStream, so it is queried as a status
     * URI. A null URI skips the query and returns defaultPhoto.
     */
    public static Bitmap loadStatusPhoto(Context context, Uri personUri,
            Bitmap defaultPhoto, BitmapFactory.Options options) {
        Bitmap photo = defaultPhoto;
        if (personUri != null) {
            InputStream is = openStatusPhotoInputStream(context.getContentResolver(), personUri);
            // decodeStream returns null for data it cannot decode. That case and a missing photo
            // both fall through to the default below.
            photo = is != null ? BitmapFactory.decodeStream(is, null, options) : null;
            if (photo == null) {
                photo = defaultPhoto;
            }
        }
        return photo;
    }

    /**
     * Same fallback logic as loadStatusPhoto, but it finds the photo through the contact id, using
     * the newest status row.
     */
    public static Bitmap loadStatusPhotoWithContactUri(Context context, Uri contactUri,
            Bitmap defaultPhoto, BitmapFactory.Options options) {
        Bitmap photo = defaultPhoto;
        if (contactUri != null) {
        	InputStream is = openStatusPhotoWithContactUriInputStream(context.getContentResolver(), contactUri);
        	photo = is != null ? BitmapFactory.decodeStream(is, null, options) : null;
            if (photo == null) {
                photo = defaultPhoto;
            }
        }
        return photo;
    }
    
    /**
     * Builds a TStatus from the contact's newest status row, or returns null when the contact has
     * no status.
     */
    public static TStatus getStatus(Context ctx, Uri contacUri){
    	
    	ContentResolver cr = ctx.getContentResolver();
		
		// Latest status of the contact
		Cursor statusCursor = cr.query(
				Status.CONTENT_URI, 
				new String[]{Status.TEXT, Status.PROVIDER, Status.DATE}, 
				Status.CONTACT_ID + "=?", 
				new String[]{contacUri.getLastPathSegment()},
				Status.DEFAULT_SORT_ORDER);
		
		try {
			if (statusCursor.moveToNext()) {
				TStatus status = new TStatus();
				status.Text = statusCursor.getString(0);
				// Column positions follow the projection order TEXT, PROVIDER, DATE. Provider is
				// read as an int and Date as a long.
				status.Provider = statusCursor.getInt(1);
				status.Date = statusCursor.getLong(2);
				
				return status;
			}
		}
		finally {
			// The cursor is closed on both the found and the not-found path before the method
			// returns.
			statusCursor.close();
		}
		
		return null;
    }
    
    /**
     * Counts the event rows whose _person matches the contact URI's last segment. Only _ID is
     * projected because just the row count is used, and the sort order does not change the count.
     */
    public static int countEventsByContactId(Context ctx, Uri contacUri){
    	
    	ContentResolver cr = ctx.getContentResolver();
    	
    	Cursor c = cr.query(
    			Event.CONTENT_URI,
            new String[] { Event._ID },
            Event.CONTACT_ID + "=?", new String[] { contacUri.getLastPathSegment() },
            Event.DEFAULT_SORT_ORDER);
    	
    	int nbCall = 0;
    	// A null cursor leaves the count at 0 instead of failing.
    	if (c != null){
    		nbCall = c.getCount();
    		c.close();
    	}
    	
    	return nbCall;
    }

	
}
