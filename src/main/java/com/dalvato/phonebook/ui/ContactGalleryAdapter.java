/*
 * A CursorAdapter that feeds a Gallery with contact photos from the android.provider.Contacts
 * People table, sorted by display name. Each cell is a single ImageView whose tag is a
 * ContactListItemCache; bindView fills that holder from the cursor and loads the photo through a
 * 20-entry MapCache, where a fetched photo is masked with a rounded rectangle and rotated, or else
 * the rotated default photo is shown. Filtering runs through runQueryOnBackgroundThread against
 * the People filter URI, and changeCursor keeps the AlphabetIndexer pointed at the current cursor
 * for section lookups. setLoading suppresses the empty state while the first query is pending.
 */
package com.dalvato.phonebook.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Contacts.People;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook.R;
import com.dalvato.tools.ContactTools;
import com.dalvato.tools.ImageTools;
import com.dalvato.widget.AlphabetIndexer;
import com.dalvato.widget.MapCache;

public class ContactGalleryAdapter extends CursorAdapter {
    /**
     * The column order here must match the *_COLUMN_INDEX constants below, since bindView reads
     * columns by those numbers.
     */
    public static final String[] CONTACTS_PROJECTION = new String[] {
        People._ID,					 // 0
        People.DISPLAY_NAME,		 // 1
        People.LAST_TIME_CONTACTED,	 // 2
        People.NUMBER,     			 // 3     
        People.TYPE,     			 // 4 -- Phone type
        People.LABEL,     			 // 5 -- Phone label
    };

    /**
     * Names are ordered ascending with the device locale's collation rather than by raw character
     * codes.
     */
    public static final String SORT_ORDER = People.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

    public static final int PHOTO_WIDTH = 128;
    public static final int PHOTO_HEIGHT = 170;
    /**
     * With a 128 px width this gives a 108 px photo area and, below, a 10 px padding on each side:
     * (128 - 108) / 2 = 10.
     */
    public static final int PHOTO_SIZE = PHOTO_WIDTH - 20;
    public static final int PHOTO_PADDING = (PHOTO_WIDTH - PHOTO_SIZE) / 2;
    /**
     * ImageView.setAlpha(int) takes 0 to 255, so 80 draws each cell at about 31% opacity.
     */
    public static final int PHOTO_ALPHA = 80;

    /**
     * Static, so it is shared by every instance: each constructor rebuilds it.
     */
    private static Bitmap mMaskPhoto;

    public static final int ID_COLUMN_INDEX			= 0;
    public static final int NAME_COLUMN_INDEX		= 1;
    public static final int LAST_CALL_COLUMN_INDEX	= 2;
    public static final int NUMBER_COLUMN_INDEX		= 3;
    public static final int TYPE_COLUMN_INDEX		= 4;
    public static final int LABEL_COLUMN_INDEX		= 5;

    private Context mContext;
    private AlphabetIndexer mIndexer;
    private String[] mAlphabet;
    /**
     * Starts true so isEmpty reports false until setLoading(false) is called after the first
     * query.
     */
    private boolean mLoading = true;
	private MapCache<Uri, Bitmap> mPhotosCache;
	private Bitmap mDefaultPhoto;

    public ContactGalleryAdapter(Context context) {
        super(context, null);
        mContext = context;
        // One section per letter of the alphabet string, as in ContactListAdapter.
        String alphabet = context.getString(R.string.alphabet);
        // One single-character string per character of the alphabet resource; for example "ABC"
        // gives {"A", "B", "C"}, the section labels returned by getSections.
        mAlphabet = new String[alphabet.length()];
        for (int i = 0; i < mAlphabet.length; i++) {
            mAlphabet[i] = String.valueOf(alphabet.charAt(i));
        }
        mDefaultPhoto = ImageTools.rotateImage(ContactTools.getDefaultPhotoMan128(context));
        // The mask has to exist before any photo is loaded, since getAndPutPhoto applies it to
        // every fetched photo.
        mMaskPhoto = ImageTools.createRoundRecMask(PHOTO_SIZE, PHOTO_PADDING);
    }

    public void clearCache() {
		if (mPhotosCache != null) {
			mPhotosCache.clear();
		}
    }

	public void setLoading(boolean loading) {
        mLoading = loading;
    }

    @Override
    public boolean isEmpty() {
        if (mLoading) {
            // We don't want the empty state to show when loading.
            return false;
        } else {
            return super.isEmpty();
        }
    }

	/**
	 * Creates the cache lazily with room for 20 entries and skips the lookup on that first call
	 * because the cache is new. Only photos that were found are stored, so a contact with no photo
	 * is queried again on every bind.
	 */
	private Bitmap getAndPutPhoto(Context context, Uri contactUri) {
		Bitmap photo = null;
		if (mPhotosCache == null) {
			mPhotosCache = new MapCache<Uri, Bitmap>(20);
		} else {
			photo = mPhotosCache.get(contactUri);
		}
		if (photo == null) {
			photo = ContactTools.getPhoto(context, contactUri, true);
			if (photo != null) {
				// The photo is masked first and then rotated; the default photo is also rotated in
				// the constructor, so every cell has the same orientation.
				photo = ImageTools.createMaskBitmap(photo, mMaskPhoto);
				photo = ImageTools.rotateImage(photo);
				mPhotosCache.put(contactUri, photo);
			}
		}
		return photo;
	}

    public class ContactListItemCache {
        public CharArrayBuffer nameBuffer = new CharArrayBuffer(128);
        public long contactId;
        public long lastCall;
        public ImageView photoView;
        public int phoneType;
        public String phoneNumber;
        public String phoneLabel;
        public Uri contactUri;

        /**
         * Returns false when there is no URI or no photo, which tells bindView to show the default
         * photo instead.
         */
        public boolean loadPhoto(Context context) {
        	if (contactUri != null) {
				Bitmap photo = getAndPutPhoto(context, contactUri);
	        	if (photo != null) {
	        		photoView.setImageBitmap(photo);
					return true;
	        	}
        	}
        	return false;
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
    	ImageView imageView = new ImageView(context);
        ContactListItemCache cache = new ContactListItemCache();
        cache.photoView = imageView;
        // Storing the holder as the tag lets bindView reach the ImageView and row fields directly
        // from a recycled view.
        imageView.setTag(cache);
        return imageView;
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        // The tag is always a ContactListItemCache because newView sets one on every view it
        // creates.
        ContactListItemCache cache = (ContactListItemCache) view.getTag();

        // Set the name
        cursor.copyStringToBuffer(NAME_COLUMN_INDEX, cache.nameBuffer);
        cache.contactId = cursor.getLong(ID_COLUMN_INDEX);
        cache.lastCall = cursor.getLong(LAST_CALL_COLUMN_INDEX);
        cache.phoneType = cursor.getInt(TYPE_COLUMN_INDEX);
        cache.phoneNumber = cursor.getString(NUMBER_COLUMN_INDEX);
        cache.phoneLabel = cursor.getString(LABEL_COLUMN_INDEX);
        cache.contactUri = ContactTools.contactUri(cache.contactId);
		if (!cache.loadPhoto(context)) {
			cache.photoView.setImageBitmap(mDefaultPhoto);
		}
		// Scale type, size, padding and alpha are applied on every bind, not only when the view is
		// created.
		cache.photoView.setScaleType(ImageView.ScaleType.FIT_XY);
        cache.photoView.setLayoutParams(new Gallery.LayoutParams(PHOTO_WIDTH, PHOTO_HEIGHT));
        cache.photoView.setPadding(PHOTO_PADDING, PHOTO_PADDING, PHOTO_PADDING, PHOTO_PADDING);
        cache.photoView.setAlpha(PHOTO_ALPHA);
    }

    @Override
    public void changeCursor(Cursor cursor) {
    	if(AppConfig.DEBUG) Log.d("ContactGalleryAdapter", "changeCursor");
        super.changeCursor(cursor);
        // Keeps the indexer on the new cursor; otherwise section positions would still be computed
        // from the old one.
        updateIndexer(cursor);
    }

    private void updateIndexer(Cursor cursor) {
        if (mIndexer == null) {
            mIndexer = new AlphabetIndexer(cursor, NAME_COLUMN_INDEX, mAlphabet);
        } else {
            mIndexer.setCursor(cursor);
        }
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // A null constraint becomes a null filter string, which doFilter maps to the unfiltered
        // People.CONTENT_URI.
        return doFilter(constraint != null ? constraint.toString() : null);
    }

    /**
     * Provides a different URI when a filter is used.
     * @return the URI for the people filter.
     */
    private Uri getPeopleFilterUri(String filterString) {
        // Uri.encode escapes the filter text so characters such as "/" or spaces stay inside one
        // path segment.
        return !TextUtils.isEmpty(filterString)
                ? Uri.withAppendedPath(People.CONTENT_FILTER_URI, Uri.encode(filterString))
                : People.CONTENT_URI;

    }

    public Object[] getSections() {
        return mAlphabet;
    }

    /**
     * Builds the indexer on demand if changeCursor has not yet created it; with no cursor yet,
     * every section maps to position 0.
     */
    public int getPositionForSection(int sectionIndex) {
    	if (mIndexer == null) {
            Cursor cursor = getCursor();
            if (cursor == null) {
                return 0;
            }
            mIndexer = new AlphabetIndexer(cursor, NAME_COLUMN_INDEX, mAlphabet);
        }

        return mIndexer.indexOf(sectionIndex);
    }

    public int getSectionForPosition(int position) {
        // Always 0, whatever the position.
        return 0;
    }

    private Cursor doFilter(String filter) {
        ContentResolver resolver = mContext.getContentResolver();
        return resolver.query(
                  getPeopleFilterUri(filter),
                  CONTACTS_PROJECTION,
                  null,
                  null,
                  ContactGalleryAdapter.SORT_ORDER);
    }

	public float getAlpha(boolean hasFocus, int offset) {
		// Opacity drops by 0.2 per step away from the center, clamped at zero: offset 0 gives 1.0,
		// offset -2 gives 0.6, and offset 5 or more gives 0. hasFocus is not used.
		return Math.max(0.0f, 1.0f - (0.2f * (float)Math.abs(offset)));
	}

	public float getScale(boolean focused, int offset) {
		// Same formula as getAlpha, so a cell's scale shrinks in step with its opacity; focused is
		// not used.
		return Math.max(0.0f, 1.0f - (0.2f * (float)Math.abs(offset)));
	}

}
