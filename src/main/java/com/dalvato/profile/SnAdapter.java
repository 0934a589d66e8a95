/*
 * Fills list rows with social network status entries from a cursor, each row showing message text,
 * a nickname, a provider icon and a photo. newView builds one SnListItemCache per inflated row and
 * stores it as the view's tag, so bindView can cast it back and reuse its view lookups and
 * character buffers. bindView copies cursor columns into those buffers, then tries a cached photo
 * and falls back to a default bitmap. The holder also offers a two-step photo load, loadDetails
 * then showDetails, through the ScrollListManager.ItemCache interface.
 */
package com.dalvato.profile;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.dalvato.event.SocialNetWorkEngine;
import com.dalvato.phonebook.R;
import com.dalvato.tools.ContactTools;
import com.dalvato.widget.ScrollListManager;

public class SnAdapter extends ResourceCursorAdapter implements ScrollListManager.BaseAdapter {
	/**
	 * Each index is a position in SN_PROJECTIONS, so reordering that array means changing these
	 * constants too.
	 */
	public static final int ID_COLUMN_INDEX = 0;
	public static final int DATE_COLUMN_INDEX = 1;
	public static final int PROVIDER_COLUMN_INDEX = 2;
	public static final int NAME_COLUMN_INDEX = 3;
	public static final int ACCOUNT_COLUMN_INDEX = 4;
	public static final int TEXT_COLUMN_INDEX = 5;
	public static final int URL_COLUMN_INDEX = 6;

	/**
	 * Order must match the *_COLUMN_INDEX constants; for example "_text" sits at position 5, which
	 * is TEXT_COLUMN_INDEX.
	 */
	public static final String[] SN_PROJECTIONS = new String[] { "_id", "_date",
					"_provider", "_nickname", "_key",
					"_text", "_url", };
	
	private Uri mContactUri;

	/**
	 * Starts true, so isEmpty reports false until setLoading(false) is called.
	 */
	private boolean mLoading = true;

	/**
	 * Shown when the name or text column copies zero characters.
	 */
	private CharSequence mUnknownText = "";

	private Bitmap mDefaultPhoto;

	public SnAdapter(Context a_Context, int a_ResItem, Cursor a_Cursor, Uri a_ContactUri) {
		super(a_Context, a_ResItem, a_Cursor);

		mDefaultPhoto = ContactTools.getDefaultPhoto(a_Context);
		mContactUri = a_ContactUri;
	}

	public void setLoading(boolean a_bLoading) {
		mLoading = a_bLoading;
	}

	public boolean isLoading() {
		return mLoading;
	}

	@Override
	public boolean isEmpty() {
		// While loading, the list never counts as empty, so no empty state appears before the
		// first cursor arrives; with mLoading true and a null cursor this returns false.
		return !mLoading && super.isEmpty();
	}

	/**
	 * @see android.widget.ResourceCursorAdapter#newView(android.content.Context, android.database.Cursor,
	 *      android.view.ViewGroup)
	 */
	@Override
	public View newView(Context a_Context, Cursor a_Cursor, ViewGroup a_ViewGroup) {
		View v = super.newView(a_Context, a_Cursor, a_ViewGroup);

		// bindView casts the tag back to this type, so it can only bind views created here.
		SnListItemCache tag = new SnListItemCache();
		tag.photoView = (ImageView) v.findViewById(R.id.photo);
		tag.nameView = (TextView) v.findViewById(R.id.name);
		tag.textView = (TextView) v.findViewById(R.id.message_text);
		v.setTag(tag);

		return v;
	}

	/**
	 * @see android.widget.ResourceCursorAdapter#bindView(android.view.View, android.content.Context,
	 *      android.database.Cursor)
	 */
	@Override
	public void bindView(View a_View, Context a_Context, Cursor a_Cursor) {
		int size = 0;
		SnListItemCache tag = (SnListItemCache) a_View.getTag();
		tag.id = a_Cursor.getLong(ID_COLUMN_INDEX);
		tag.url = a_Cursor.getString(URL_COLUMN_INDEX);
		// Reset because the view may be recycled from another row; loadPhotoFromCache sets it back
		// to true on a cache hit.
		tag.detailsRead = false;

		// Copying into the holder's reusable buffer avoids a new String per bind; sizeCopied is 0
		// for a null or empty column.
		a_Cursor.copyStringToBuffer(TEXT_COLUMN_INDEX, tag.textBuffer);
		size = tag.textBuffer.sizeCopied;
		if (size != 0) {
			tag.textView.setText(tag.textBuffer.data, 0, size);
		} else {
			tag.textView.setText(mUnknownText);
		}
		// Fully opaque ARGB colour.
		tag.textView.setTextColor(0xFFFF9737);

		a_Cursor.copyStringToBuffer(NAME_COLUMN_INDEX, tag.nameBuffer);
		size = tag.nameBuffer.sizeCopied;
		if (size != 0) {
			tag.nameView.setText(tag.nameBuffer.data, 0, size);
		} else {
			tag.nameView.setText(mUnknownText);
		}

		// On a miss the default photo also replaces whatever image a recycled view still showed.
		if (!tag.loadPhotoFromCache(a_Context)) {
			tag.photoView.setImageBitmap(mDefaultPhoto);
		}
		tag.nameView.setCompoundDrawablePadding(10);
		// The provider integer column picks the icon drawn left of the name, 10 pixels from the
		// text.
		tag.nameView.setCompoundDrawablesWithIntrinsicBounds(SocialNetWorkEngine.getProviderIconDrawable(a_Context
						.getResources(), a_Cursor.getInt(PROVIDER_COLUMN_INDEX)), null, null, null);

	}

	public final class SnListItemCache implements ScrollListManager.ItemCache {

		public long id;
		public ImageView photoView;
		public TextView nameView;
		public TextView accountView;
		public Bitmap roundPhoto;
		public boolean detailsRead;
		public CharArrayBuffer nameBuffer = new CharArrayBuffer(128);
		public CharArrayBuffer accountBuffer = new CharArrayBuffer(128);
		public TextView textView;
		public CharArrayBuffer textBuffer = new CharArrayBuffer(512);
		public String url;

		public boolean loadDetails(Context a_Context) {
			boolean bLoadSucceed = false;
			roundPhoto = null;
			// roundPhoto is cleared first so a stale bitmap is never shown; id -1 or an earlier
			// read skips loading, so a second call returns false.
			if (id != -1 && !detailsRead) {
				roundPhoto = SocialNetWorkEngine.loadPhoto(a_Context, id, null);
				detailsRead = true;
				bLoadSucceed = (roundPhoto != null);
			}
			return bLoadSucceed;
		}

		public void showDetails(Context a_Context) {
			// Applies the bitmap from loadDetails once and drops the reference, so loadDetails
			// must run first.
			if (roundPhoto != null) {
				photoView.setImageBitmap(roundPhoto);
				roundPhoto = null;
			}

		}

		/**
		 * Only consults the engine's photo lookup by id; no bitmap is fetched here if that lookup
		 * returns null.
		 */
		public boolean loadPhotoFromCache(Context a_Context) {
			boolean bLoadSucceed = false;
			if (id != -1) {
				Bitmap b = SocialNetWorkEngine.getPhoto(a_Context, id);
				if (b != null) {
					photoView.setImageBitmap(b);
					detailsRead = true;
					bLoadSucceed = true;
				}
			}
			return bLoadSucceed;
		}

		public boolean detailsLoaded() {
			return detailsRead;
		}
	}

}
