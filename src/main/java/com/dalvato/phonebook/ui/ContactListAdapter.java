package com.dalvato.phonebook.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.Contacts.People;
import android.provider.Contacts.Phones;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.event.SocialNetWorkEngine;
import com.dalvato.event.TEvent;
import com.dalvato.phonebook.R;
import com.dalvato.tools.ContactTools;
import com.dalvato.tools.DateTools;
import com.dalvato.tools.TMethodsField;
import com.dalvato.tools.Utils;
import com.dalvato.widget.AlphabetIndexer;
import com.dalvato.widget.MySimpleDateFormat;
import com.dalvato.widget.ScrollListManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The Class ContactListAdapter.
 *
 */
public class ContactListAdapter extends CursorAdapter implements ScrollListManager.BaseAdapter {

	/**
	 * The Class ContactListItemCache.
	 *
	 */
	static final class ContactListItemCache implements ScrollListManager.ItemCache {

		/** The name buffer. */
		public CharArrayBuffer nameBuffer;

		/** The contact id. */
		public long contactId;

		/** The contact uri. */
		public Uri contactUri;

		/** The photo view. */
		public ImageView photoView;

		/** The name view. */
		public TextView nameView;

		/** The label view. */
		public TextView labelView;

		/** The icon view. */
		public ImageView iconView;

		/** The text view. */
		public TextView textView;

		/** The round photo. */
		public Bitmap roundPhoto;

		/** The details read. */
		public boolean detailsRead;

		/**
		 * Per-row holder kept as the view tag, so one instance is reused for every contact the row
		 * shows.
		 */
		public ContactListItemCache() {
			// 128 is only the starting capacity; copyStringToBuffer grows the buffer for longer
			// names.
			this.nameBuffer = new CharArrayBuffer(128);
		}

		/* (non-Javadoc)
		 * @see com.dalvato.widget.ScrollListManager.ItemCache#loadDetails(android.content.Context)
		 */
		@Override
		public boolean loadDetails(Context context) {
			// Returns true only when a photo was found and is waiting for showDetails; a row whose
			// details were already read loads nothing.
			boolean result = false;
			// Cleared first so a photo from an earlier pass is never shown for the current
			// contact.
			this.roundPhoto = null;
			if (this.contactUri != null && !this.detailsRead) {
				this.roundPhoto = ContactTools.getPhotoForList(context, this.contactUri, true);
				this.detailsRead = true;
				result = this.roundPhoto != null;
			}
			return result;
		}

		/* (non-Javadoc)
		 * @see com.dalvato.widget.ScrollListManager.ItemCache#showDetails(android.content.Context)
		 */
		@Override
		public void showDetails(Context context) {
			// Consumes the pending photo, so a second call does not set it again.
			if (this.roundPhoto != null) {
				this.photoView.setImageBitmap(this.roundPhoto);
				this.roundPhoto = null;
			}
		}

		/**
		 * Load photo from cache.
		 *
		 * @param a_Context the a_ context
		 *
		 * @return true, if successful
		 */
		public boolean loadPhotoFromCache(Context a_Context) {
			if (this.contactUri != null) {
				// On a hit the row is marked as read, so a later loadDetails skips the slower
				// lookup.
				Bitmap photo = ContactTools.getPhoto(a_Context, this.contactUri);
				if (photo != null) {
					this.photoView.setImageBitmap(photo);
					this.detailsRead = true;
					return true;
				}
			}
			return false;
		}

		/**
		 * Show details.
		 *
		 * @param a_Context the a_ context
		 * @param a_Event the a_ event
		 */
		public void showDetails(Context a_Context, TEvent a_Event) {
			// Fills the label and icon for the contact's top event; subtypes other than 12, 6, 7
			// and 13 leave both views as they were.
			int color = a_Context.getResources().getColor(R.color.event_list_label);
			switch (a_Event.LastSubType) {
				case TEvent.SUB_TYPE_BIRTHDAY: // birthday
					// Count is days until the birthday: 0 shows "today", 1 "tomorrow", 5 shows
					// "<in> 5 <days>".
					if (a_Event.Count == 0) {
						this.labelView.setText(R.string.birthday_today);
					} else if (a_Event.Count == 1) {
						this.labelView.setText(R.string.birthday_tomorrow);
					} else {
						this.labelView.setText(a_Context.getResources().getString(R.string.birthday_in) + " " + a_Event.Count + " " + a_Context.getResources().getString(R.string.birthday_days));
					}
					this.labelView.setTextColor(color);
					this.iconView.setImageResource(R.drawable.picto_birthday);
					this.labelView.setVisibility(View.VISIBLE);
					this.iconView.setVisibility(View.VISIBLE);
					break;
				case TEvent.SUB_TYPE_MISSED_CALL: // missed call
					if (a_Event.Count == 1) {
						this.labelView.setText(R.string.contact_one_missed_call);
					} else {
						// No space is inserted between the count and the string, so any separator
						// must be in the string resource.
						this.labelView.setText(a_Event.Count + a_Context.getResources().getString(R.string.contact_missed_calls));
					}
					this.labelView.setTextColor(color);
					this.iconView.setImageResource(R.drawable.picto_missed_call);
					this.labelView.setVisibility(View.VISIBLE);
					this.iconView.setVisibility(View.VISIBLE);
					break;
				case TEvent.SUB_TYPE_UNREAD_SMS: // unread SMS
					if (a_Event.Count == 1) {
						this.labelView.setText(R.string.contact_one_unread_sms);
					} else {
						this.labelView.setText(a_Event.Count + a_Context.getResources().getString(R.string.contact_unread_sms));
					}
					this.labelView.setTextColor(color);
					this.iconView.setImageResource(R.drawable.picto_sms);
					this.labelView.setVisibility(View.VISIBLE);
					this.iconView.setVisibility(View.VISIBLE);
					break;
				case TEvent.SUB_TYPE_SOCIAL_NETWORK: // social network
					this.labelView.setText(a_Event.Text);
					this.labelView.setTextColor(color);
					this.iconView.setImageResource(SocialNetWorkEngine.getProviderIconRes(a_Event.Provider));
					this.labelView.setVisibility(View.VISIBLE);
					this.iconView.setVisibility(View.VISIBLE);
					break;
			}
		}

		public boolean detailsLoaded() {
			return this.detailsRead;
		}
	}

	/** The Constant ID_COLUMN_INDEX. */
	public static final int ID_COLUMN_INDEX = 0;
	/** The Constant NAME_COLUMN_INDEX. */
	public static final int NAME_COLUMN_INDEX = 1;
	/** The Constant CONTACT_ID_COLUMN_INDEX. */
	public static final int CONTACT_ID_COLUMN_INDEX = 1;
	/** The Constant BIRTHDAY_COLUMN_INDEX. */
	public static final int BIRTHDAY_COLUMN_INDEX = 2;
	/** The Constant NUMBER_COLUMN_INDEX. */
	public static final int NUMBER_COLUMN_INDEX = 2;
	/** The Constant TYPE_COLUMN_INDEX. */
	public static final int TYPE_COLUMN_INDEX = 3;
	/** The Constant LABEL_COLUMN_INDEX. */
	public static final int LABEL_COLUMN_INDEX = 4;
	/** The Constant STARRED_COLUMN_INDEX. */
	public static final int STARRED_COLUMN_INDEX = 5;
	/** The Constant LAST_CALL_COLUMN_INDEX. */
	public static final int LAST_CALL_COLUMN_INDEX = 6;
	/** The Constant TIMES_CONTACTED_COLUMN_INDEX. */
	public static final int TIMES_CONTACTED_COLUMN_INDEX = 7;
	/** The Constant PRIMARY_PHONE_ID_COLUMN_INDEX. */
	public static final int PRIMARY_PHONE_ID_COLUMN_INDEX = 8;

	/** The Constant CONTACTS_PROJECTION. */
	public static final String[] CONTACTS_PROJECTION = new String[] {
		People._ID, // 0
		People.DISPLAY_NAME, // 1
		Phones.NUMBER, // 2
		Phones.TYPE, // 3
		People.LABEL, // 4
		People.STARRED, // 5
		People.LAST_TIME_CONTACTED, // 6
		People.TIMES_CONTACTED, // 7
		People.PRIMARY_PHONE_ID, // 8
	};

	/** The Constant BIRTHDAY_PROJECTION. */
	public static final String[] BIRTHDAY_PROJECTION = new String[] {
		"_id", // 0
		"person", // 1
		"value", // 2
	};

	/** The Constant SORT_ORDER. */
	public static final String SORT_ORDER = People.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

	/** The m loading. */
	private boolean mLoading = true;

	/** The m indexer. */
	private AlphabetIndexer mIndexer;

	/** The m alphabet. */
	private String[] mAlphabet;

	/** The m drop down layout. */
	private int mDropDownLayout;

	/** The m layout. */
	private int mLayout;

	/** The m inflater. */
	private LayoutInflater mInflater;

	/** The m unknown name text. */
	private CharSequence mUnknownNameText;

	/** The m context. */
	private Context mContext;

	/** The m filter. */
	private int mFilter;

	/** The m default photo. */
	private Bitmap mDefaultPhoto;

	private MySimpleDateFormat mDateFormat;

	/**
	 * Instantiates a new contact list adapter.
	 */
	public ContactListAdapter() {
		// No-argument constructor lets newInstance create subclasses by reflection; the adapter is
		// unusable until init runs.
		super(null, null);
	}

	/**
	 * New instance.
	 *
	 * @param a_Context the a_ context
	 * @param layout the layout
	 * @param a_Cursor the a_ cursor
	 * @param a_Filter the a_ filter
	 *
	 * @return the contact list adapter
	 */
	public static final ContactListAdapter newInstance(Context a_Context,
	  int layout, Cursor a_Cursor, int a_Filter) {
		// Returns null if the subclass cannot be loaded or built, so callers must check the
		// result.
		ContactListAdapter adapter = null;
		String className;
		// The platform SectionIndexer is used on Android 1.5, the bundled one otherwise
		if (Utils.getOsVersion() == Build.VERSION_CODES.CUPCAKE) {
			className = "com.dalvato.phonebook.ui.ContactListAdapter3";
		} else {
			className = "com.dalvato.phonebook.ui.ContactListAdapter2";
		}
		try {
			adapter = (ContactListAdapter) Class.forName(className).newInstance();
			adapter.init(a_Context, layout, a_Cursor, a_Filter);
		} catch (IllegalAccessException e) {
			if (AppConfig.DEBUG) Log.v("PHONEBOOK", "IllegalAccessException : " + e.getMessage());
		} catch (InstantiationException e) {
			if (AppConfig.DEBUG) Log.v("PHONEBOOK", "InstantiationException : " + e.getMessage());
		} catch (ClassNotFoundException e) {
			if (AppConfig.DEBUG) Log.v("PHONEBOOK", "ClassNotFoundException : " + e.getMessage());
		}
		return adapter;
	}

	/**
	 * Inits the.
	 *
	 * @param a_Context the a_ context
	 * @param layout the layout
	 * @param a_Cursor the a_ cursor
	 * @param a_Filter the a_ filter
	 */
	public void init(Context a_Context, int layout, Cursor a_Cursor, int a_Filter) {
		// Passing false turns off automatic requery on content changes; new data arrives only
		// through changeCursor.
		super.init(a_Context, a_Cursor, false);
		getAlphabet(a_Context);
		// With no cursor yet, the indexer is built later by changeCursor or getPositionForSection.
		if (a_Cursor != null) {
			this.mIndexer = new AlphabetIndexer(a_Cursor, NAME_COLUMN_INDEX, this.mAlphabet);
		}
		// Drop-down rows use the list layout until setDropDownViewResource replaces it.
		this.mDropDownLayout = layout;
		this.mLayout = layout;
		this.mInflater = (LayoutInflater) a_Context
		  .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mUnknownNameText = a_Context.getText(android.R.string.unknownName);
		this.mContext = a_Context;
		this.mFilter = a_Filter;
		this.mDefaultPhoto = ContactTools.getDefaultPhoto(a_Context);
		this.mDateFormat = new MySimpleDateFormat(a_Context, "MMM d, yyyy");
	}

	/**
	 * New drop down view.
	 *
	 * @param a_Context the a_ context
	 * @param a_Cursor the a_ cursor
	 * @param parent the parent
	 *
	 * @return the view
	 */
	@Override
	public View newDropDownView(Context a_Context, Cursor a_Cursor, ViewGroup parent) {
		return this.mInflater.inflate(this.mDropDownLayout, parent, false);
	}

	/**
	 * Sets the drop down view resource.
	 *
	 * @param layout the new drop down view resource
	 */
	public void setDropDownViewResource(int layout) {
		this.mDropDownLayout = layout;
	}

	/* (non-Javadoc)
	 * @see com.dalvato.widget.ScrollListManager.BaseAdapter#setLoading(boolean)
	 */
	@Override
	public void setLoading(boolean a_Loading) {
		this.mLoading = a_Loading;
	}

	/* (non-Javadoc)
	 * @see com.dalvato.widget.ScrollListManager.BaseAdapter#isLoading()
	 */
	@Override
	public boolean isLoading() {
		return this.mLoading;
	}

	/* (non-Javadoc)
	 * @see android.widget.CursorAdapter#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		// While loading the list reports itself non-empty, so the empty view is not shown before
		// the first query finishes.
		return this.mLoading ? false : super.isEmpty();
	}

	/**
	 * Gets the alphabet.
	 *
	 * @param a_Context the a_ context
	 */
	private void getAlphabet(Context a_Context) {
		// Each character becomes one section: "ABC" yields {"A", "B", "C"}; an empty string yields
		// no sections.
		String alphabet = a_Context.getResources().getString(R.string.alphabet);
		this.mAlphabet = new String[alphabet.length()];
		for (int i = 0; i < this.mAlphabet.length; i++) {
			this.mAlphabet[i] = String.valueOf(alphabet.charAt(i));
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
	 */
	@Override
	public View newView(Context a_Context, Cursor a_Cursor, ViewGroup parent) {
		final View view = this.mInflater.inflate(this.mLayout, parent, false);
		ContactListItemCache cache = new ContactListItemCache();
		cache.photoView = (ImageView) view.findViewById(R.id.photo);
		cache.nameView = (TextView) view.findViewById(R.id.name);
		cache.labelView = (TextView) view.findViewById(R.id.message_text);
		cache.iconView = (ImageView) view.findViewById(R.id.message_icon);
		cache.textView = (TextView) view.findViewById(R.id.message_icon_text);
		view.setTag(cache);
		return view;
	}

	/* (non-Javadoc)
	 * @see android.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
	 */
	@Override
	public void bindView(View view, Context a_Context, Cursor a_Cursor) {
		final ContactListItemCache cache = (ContactListItemCache) view.getTag();
		// Reset because the row view is recycled and may still carry the previous contact's state.
		cache.detailsRead = false;
		// filter 7: birthdays
		if (this.mFilter == phoneBook.CONTACT_LIST_FILTER_BIRTHDAY) {
			// Filter 7 rows come from BIRTHDAY_PROJECTION, which has no name column, so the name
			// is read from the contact itself.
			cache.contactId = a_Cursor.getLong(CONTACT_ID_COLUMN_INDEX);
			cache.contactUri = Uri.withAppendedPath(People.CONTENT_URI, Long.toString(cache.contactId));
			cache.nameView.setText(ContactTools.getName(a_Context, cache.contactUri));
		} else {
			a_Cursor.copyStringToBuffer(NAME_COLUMN_INDEX, cache.nameBuffer);
			int size = cache.nameBuffer.sizeCopied;
			// A name copied with zero length shows the platform "unknown name" text instead.
			if (size != 0) {
				cache.nameView.setText(cache.nameBuffer.data, 0, size);
			} else {
				cache.nameView.setText(this.mUnknownNameText);
			}
			cache.contactId = a_Cursor.getLong(ID_COLUMN_INDEX);
			cache.contactUri = Uri.withAppendedPath(People.CONTENT_URI, Long.toString(cache.contactId));
		}
		// filter 3: most contacted, filter 4: less contacted
		if (this.mFilter == phoneBook.CONTACT_LIST_FILTER_MOST_CALL) {
			int timesContacted = a_Cursor.getInt(TIMES_CONTACTED_COLUMN_INDEX);
			// Shows the count as "x 12", with a background chosen by getBackground.
			cache.textView.setText("x " + Integer.toString(timesContacted));
			cache.textView.setBackgroundResource(getBackground(timesContacted));
		} else if (this.mFilter == phoneBook.CONTACT_LIST_FILTER_LESS_CALL) {
			long lastContacted = a_Cursor.getLong(LAST_CALL_COLUMN_INDEX);
			int days = DateTools.getRelativeTimeByDay(lastContacted);
			// Shows days since last contact as "45 D".
			cache.textView.setText(days + " D");
			cache.textView.setBackgroundResource(getLessBackground(days));
		}
		// A cached photo is shown at once; otherwise the default photo stays until loadDetails
		// finds one.
		if (!cache.loadPhotoFromCache(a_Context)) {
			cache.photoView.setImageBitmap(this.mDefaultPhoto);
		}
		TEvent event = null;
		// Event labels are skipped for the most-contacted, least-contacted and birthday lists.
		if (this.mFilter != phoneBook.CONTACT_LIST_FILTER_LESS_CALL && this.mFilter != phoneBook.CONTACT_LIST_FILTER_MOST_CALL
		  && this.mFilter != phoneBook.CONTACT_LIST_FILTER_BIRTHDAY) {
			event = MainActivity.getTopEvent(cache.contactId);
		}
		if (event != null) {
			cache.showDetails(a_Context, event);
		} else {
			if (this.mFilter == phoneBook.CONTACT_LIST_FILTER_BIRTHDAY) {
				String dateStr = a_Cursor.getString(BIRTHDAY_COLUMN_INDEX);
				Calendar date = DateTools.toCalendar(dateStr);
				SimpleDateFormat formatter = new SimpleDateFormat("d MMM yyyy");
				String age = ContactTools.getAge(a_Context, dateStr);
				// Without an age the raw stored date string is shown as is.
				if (age == null) {
					cache.labelView.setText(dateStr);
				} else {
					cache.labelView.setText(formatter.format(date.getTime()) + ", " + age);
					int days = DateTools.getDiffDaysWith(System.currentTimeMillis(), dateStr);
					// 0 means the birthday is today: a birthday icon replaces the day count.
					if (days == 0) {
						cache.textView.setText("");
						cache.textView.setBackgroundResource(R.drawable.picto_birthday);
					} else {
						if (days < 0) {
							// A negative gap means this year's date has passed; adding the length
							// of the year that follows it gives days to the next one, e.g. -10
							// becomes 355, or 356 when a February 29 falls in between.
							Calendar next = Calendar.getInstance();
							next.add(Calendar.DAY_OF_YEAR, days);
							long passed = next.getTimeInMillis();
							next.add(Calendar.YEAR, 1);
							days += (int) Math.round((next.getTimeInMillis() - passed) / 86400000.0);
						}
						cache.textView.setText(Integer.toString(days));
						cache.textView.setBackgroundResource(getBirthdayBackground(days));
					}
				}
			} else {
				long lastContacted = a_Cursor.getLong(LAST_CALL_COLUMN_INDEX);
				// Zero means never contacted, so the row falls back to showing the phone number.
				if (lastContacted > 0L) {
					cache.labelView.setText(a_Context.getResources().getString(R.string.contact_last_call)
					  + this.mDateFormat.format(new Date(lastContacted)));
					cache.labelView.setTextColor(a_Context.getResources()
					  .getColor(R.color.event_list_label2));
					cache.labelView.setVisibility(View.VISIBLE);
					// Some row layouts have no message_icon view, hence the null checks.
					if (cache.iconView != null) {
						cache.iconView.setVisibility(View.INVISIBLE);
					}
				} else {
					String number = a_Cursor.getString(NUMBER_COLUMN_INDEX);
					if (number != null && number.length() > 0) {
						int type = a_Cursor.getInt(TYPE_COLUMN_INDEX);
						String phoneType;
						// Type 0 marks a custom phone type whose text is stored in the label
						// column.
						if (type != 0) {
							phoneType = TMethodsField.getPhoneLabel(a_Context, type);
						} else {
							phoneType = a_Cursor.getString(LABEL_COLUMN_INDEX);
						}
						cache.labelView.setText(phoneType + " " + number);
						cache.labelView.setTextColor(a_Context.getResources()
						  .getColor(R.color.event_list_label2));
						cache.labelView.setVisibility(View.VISIBLE);
						if (cache.iconView != null) {
							cache.iconView.setVisibility(View.INVISIBLE);
						}
					} else {
						cache.labelView.setVisibility(View.INVISIBLE);
						if (cache.iconView != null) {
							cache.iconView.setVisibility(View.INVISIBLE);
						}
					}
				}
			}
		}
	}

	/**
	 * Bands of 60 days, nearest first: 0-60 gives most_1, 130 gives most_3, above 300 gives
	 * most_6.
	 */
	private static int getBirthdayBackground(int days) {
		if (days > 300) {
			return R.drawable.most_6;
		} else if (days > 240) {
			return R.drawable.most_5;
		} else if (days > 180) {
			return R.drawable.most_4;
		} else if (days > 120) {
			return R.drawable.most_3;
		} else if (days > 60) {
			return R.drawable.most_2;
		}
		return R.drawable.most_1;
	}

	/**
	 * Gets the background.
	 *
	 * @param count the count
	 *
	 * @return the background
	 */
	private static int getBackground(int count) {
		// Higher counts map to lower drawable numbers: 26 or more gives most_1, 18 gives most_3, 5
		// or fewer gives most_6.
		if (count > 25) {
			return R.drawable.most_1;
		} else if (count > 20) {
			return R.drawable.most_2;
		} else if (count > 15) {
			return R.drawable.most_3;
		} else if (count > 10) {
			return R.drawable.most_4;
		} else if (count > 5) {
			return R.drawable.most_5;
		}
		return R.drawable.most_6;
	}

	/**
	 * Gets the less background.
	 *
	 * @param days the days
	 *
	 * @return the less background
	 */
	private static int getLessBackground(int days) {
		// Longer silences map to lower numbers: above 25 days gives less_1, 10 or fewer gives
		// less_5.
		if (days > 25) {
			return R.drawable.less_1;
		} else if (days > 20) {
			return R.drawable.less_2;
		} else if (days > 15) {
			return R.drawable.less_3;
		} else if (days > 10) {
			return R.drawable.less_4;
		}
		return R.drawable.less_5;
	}

	/**
	 * Change cursor.
	 *
	 * @param a_Cursor the a_ cursor
	 */
	@Override
	public void changeCursor(Cursor a_Cursor) {
		super.changeCursor(a_Cursor);
		// Keeps the alphabet index pointing at the new cursor, which the fast-scroll sections rely
		// on.
		updateIndexer(a_Cursor);
	}

	/**
	 * Update indexer.
	 *
	 * @param a_Cursor the a_ cursor
	 */
	private void updateIndexer(Cursor a_Cursor) {
		if (this.mIndexer == null) {
			this.mIndexer = new AlphabetIndexer(a_Cursor, NAME_COLUMN_INDEX, this.mAlphabet);
		} else {
			this.mIndexer.setCursor(a_Cursor);
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.CursorAdapter#runQueryOnBackgroundThread(java.lang.CharSequence)
	 */
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence a_Constraint) {
		// Runs on the filter thread; the filter text narrows the query chosen by mFilter.
		return doFilter(a_Constraint != null ? a_Constraint.toString() : null);
	}

	/**
	 * Gets the sections.
	 *
	 * @return the sections
	 */
	public Object[] getSections() {
		return this.mAlphabet;
	}

	/**
	 * Gets the position for section.
	 *
	 * @param section the section
	 *
	 * @return the position for section
	 */
	public int getPositionForSection(int section) {
		// Builds the indexer on first use; with no cursor yet every section maps to position 0.
		if (this.mIndexer == null) {
			Cursor cursor = getCursor();
			if (cursor == null) {
				return 0;
			}
			this.mIndexer = new AlphabetIndexer(cursor, NAME_COLUMN_INDEX, this.mAlphabet);
		}
		return this.mIndexer.indexOf(section);
	}

	/**
	 * Gets the section for position.
	 *
	 * @param position the position
	 *
	 * @return the section for position
	 */
	public int getSectionForPosition(int position) {
		// Every position reports section 0.
		return 0;
	}

	/**
	 * Gets the people filter uri.
	 *
	 * @param a_Filter the a_ filter
	 *
	 * @return the people filter uri
	 */
	private Uri getPeopleFilterUri(String a_Filter) {
		// A null or empty filter queries all people; otherwise the text is URI-encoded into the
		// filter URI.
		return !TextUtils.isEmpty(a_Filter) ? Uri.withAppendedPath(People.CONTENT_FILTER_URI, Uri.encode(a_Filter))
		  : People.CONTENT_URI;
	}

	/**
	 * Do filter.
	 *
	 * @param a_Filter the a_ filter
	 *
	 * @return the cursor
	 */
	private Cursor doFilter(String a_Filter) {
		Cursor res = null;
		ContentResolver resolver = this.mContext.getContentResolver();
		// Filters outside 0 to 4, such as the birthday filter 7, return a null cursor.
		switch (this.mFilter) {
			case phoneBook.CONTACT_LIST_FILTER_NONE: // all
				res = resolver.query(getPeopleFilterUri(a_Filter), CONTACTS_PROJECTION, null, null, SORT_ORDER);
				break;
			case phoneBook.CONTACT_LIST_FILTER_PHONE_ONLY: // with phone
				res = resolver.query(getPeopleFilterUri(a_Filter), CONTACTS_PROJECTION, People.PRIMARY_PHONE_ID
				  + " IS NOT NULL", null, SORT_ORDER);
				break;
			case phoneBook.CONTACT_LIST_FILTER_FAVORITE: // starred
				res = resolver.query(getPeopleFilterUri(a_Filter), CONTACTS_PROJECTION, People.STARRED + "=1", null,
				  SORT_ORDER);
				break;
			case phoneBook.CONTACT_LIST_FILTER_MOST_CALL: // most contacted
				res = resolver.query(getPeopleFilterUri(a_Filter), CONTACTS_PROJECTION, "times_contacted > 0", null,
				  "times_contacted DESC, display_name ASC");
				break;
			case phoneBook.CONTACT_LIST_FILTER_LESS_CALL: // not contacted for 60 days
				// 60 days in milliseconds is 5,184,000,000, beyond int range; the 1000L factor
				// makes the product a long.
				long filterTime = System.currentTimeMillis() - 60 * 24 * 60 * 60 * 1000L;
				res = resolver.query(getPeopleFilterUri(a_Filter), CONTACTS_PROJECTION, "last_time_contacted < ?",
				  new String[] {
					Long.toString(filterTime)
				  }, "times_contacted DESC, display_name ASC");
				break;
		}
		return res;
	}

}
