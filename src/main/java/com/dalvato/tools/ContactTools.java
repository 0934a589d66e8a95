/*
 * Holds one contact's fields as read from and written to the legacy Android Contacts provider: the
 * person row, phones, e-mail and postal contact methods, organization, and the BIRTHDAY and URL
 * extension rows. It also offers static helpers for lookups, favorites, missed-call counts,
 * contact photos and XML export or import. A typical edit calls load(Context, Uri) to fill the
 * fields, then the typed setters to change the phone, e-mail and address arrays, then save or
 * create. Those write the person row first and then call saveOthers, which reconciles each child
 * table against the in-memory arrays. Photo helpers share the static mPhotosCache, keyed by
 * contact Uri, and lazily decoded static default and overlay bitmaps.
 */
package com.dalvato.tools;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.Contacts;
import android.provider.Contacts.ContactMethods;
import android.provider.Contacts.Organizations;
import android.provider.Contacts.People;
import android.provider.Contacts.Phones;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook.R;
import com.dalvato.provider.PhoneBooks;
import com.dalvato.sync.encoder.pim.BPimObjectEncoder;
import com.dalvato.sync.encoder.pim.SyncException;
import com.dalvato.sync.encoder.pim.TSyncId;
import com.dalvato.sync.encoder.pim.contact.BContactObjectEncoder;
import com.dalvato.sync.pim.ContactIdEnumeration;
import com.dalvato.sync.pim.ContactList;
import com.dalvato.sync.pim.PIM;
import com.dalvato.sync.pim.PIMException;
import com.dalvato.sync.pim.PIMItem;
import com.dalvato.sync.pim.PIMList;
import com.dalvato.sync.xml.BXmlParser;
import com.dalvato.sync.xml.XmlParserException;
import com.dalvato.widget.MapCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class ContactTools implements Parcelable {
	private static final String TAG = "ContactTools - ";

	/**
	 * Row id parsed from mContactUri by contactId; it is -1 when the Uri is null.
	 */
	public long mId;
	public Uri mContactUri;
	public String mFormattedName;
	public String mOrg; // CompanyName
	public String mTitle;
	public String mNote;
	public int mStarred;
	public int mTimesContacted;
	public long mLastTimeContacted;

	public String mUrl;
	public String mBirthday;
	/**
	 * Each of these three arrays may be null when empty. An entry's Type is the provider's TYPE
	 * value, and the setters keep at most one entry per type they touch, although load can bring
	 * in several entries of the same type.
	 */
	public TMethodsField[] mPhones;
	public TMethodsField[] mAddress;
	public TMethodsField[] mEmails;

	public static final int PRESENCE_OFFLINE = 0;
	public static final int PRESENCE_INVISIBLE = 1;
	public static final int PRESENCE_AWAY = 2;
	public static final int PRESENCE_IDLE = 3;
	public static final int PRESENCE_DO_NOT_DISTURB = 4;
	public static final int PRESENCE_AVAILABLE = 5;

	/**
	 * The *_COLUMN constants below are positions in these projections, so reordering a projection
	 * requires changing the matching constant. NAME_COLUMN (1) is used both for People.NAME here
	 * and for DISPLAY_NAME in NAME_PROJECTION.
	 */
	public static final String[] CONTACT_PROJECTION = new String[] { People._ID, // 0
			People.NAME, // 1
			People.NOTES, // 2
			People.STARRED, // 3
			People.TIMES_CONTACTED, // 4
			People.LAST_TIME_CONTACTED // 5
	};

	public static final String[] ORG_PROJECTION = new String[] {
			Organizations._ID, // 0
			Organizations.COMPANY, // 1
			Organizations.TITLE, // 2
	};

	public static final String[] PHONES_PERSON_PROJECTION = new String[] {
			Phones.PERSON_ID, // 0
	};

	public static final String[] EMAILS_PERSON_PROJECTION = new String[] {ContactMethods.PERSON_ID};

	public static final String[] NAME_PERSON_PROJECTION = new String[] {
		People._ID, // 0
	};

	public static final String[] PHONES_PROJECTION = new String[] {
			Phones._ID, // 0
			Phones.TYPE, // 1
	};

	/**
	 * KIND tells e-mail rows from postal rows in the shared contact_methods table, and
	 * METHODS_KING_COLUMN points at it.
	 */
	public static final String[] METHODS_PROJECTION = new String[] {
			ContactMethods._ID, // 0
			ContactMethods.KIND, // 1
			ContactMethods.TYPE, // 2
	};

	public static final String[] NAME_PROJECTION = new String[] {
			People._ID, // 0
			People.DISPLAY_NAME, // 1
	};

	public static final String[] STARRED_PROJECTION = new String[] {
			People._ID, // 0
			People.STARRED, // 1
	};

	public static final String[] EXTRA_PROJECTION = new String[] {
			People.Extensions._ID, // 0
			People.Extensions.NAME, // 1
			People.Extensions.VALUE, // 2
	};

	public static final String[] EXTRA_NAME_PROJECTION = new String[] {
			People.Extensions._ID, // 0
			People.Extensions.NAME, // 1
	};

	public static final int NAME_ID_COLUMN = 0;
	public static final int NAME_COLUMN = 1;
	public static final int NOTES_COLUMN = 2;
	public static final int STARRED_COLUMN = 3;
	public static final int TIMES_CONTACTED_COLUMN = 4;
	public static final int LAST_TIME_CONTACTED_COLUMN = 5;

	public static final int ORG_COMPANY_COLUMN = 1;
	public static final int ORG_TITLE_COLUMN = 2;

	public static final int PHONES_ID_COLUMN = 0;
	public static final int PHONES_TYPE_COLUMN = 1;

	public static final int METHODS_ID_COLUMN = 0;
	public static final int METHODS_KING_COLUMN = 1;
	public static final int METHODS_TYPE_COLUMN = 2;

	public static final int EXTRA_NAME_COLUMN = 1;
	public static final int EXTRA_VALUE_COLUMN = 2;

	/**
	 * Extension row names used to store and find the birthday and web address values.
	 */
	public static final String BIRTHDAY = "BIRTHDAY";
	public static final String URL = "URL";
	public static final String TITLE = "TITLE";

	/**
	 * Rebuilds an instance through the private Parcel constructor, which reads the fields in the
	 * order writeToParcel writes them.
	 */
	public static final Creator<ContactTools> CREATOR
	= new Creator<ContactTools>() {

		@Override
		public ContactTools createFromParcel(Parcel in) {
			return new ContactTools(in);
		}

		@Override
		public ContactTools[] newArray(int size) {
			return new ContactTools[size];
		}
	};

	public ContactTools() {
	}

	/**
	 * Returns the Value of the first non-null entry whose Type matches, or null when the array is
	 * null or empty or has no match. Later entries of the same type are never returned here.
	 */
	private String getData(TMethodsField[] a_DataType, int a_Type) {
		if (a_DataType == null || a_DataType.length == 0)
			return null;

		for (int i = 0; i < a_DataType.length; i++) {
			if (a_DataType[i] == null) {
				continue;
			}
			if (a_DataType[i].Type == a_Type) {
				return a_DataType[i].Value;
			}
		}

		return null;
	}

	/**
	 * Returns a new or reused array and never changes the caller's field itself, so callers must
	 * assign the result. An empty or null a_Data removes the first entry of that type. Otherwise
	 * it overwrites the first matching entry or appends a new one. Example: [{1,"a"},{2,"b"}] with
	 * (2,"") gives [{1,"a"}], and with (3,"c") gives three entries ending in {3,"c"}.
	 */
	private TMethodsField[] setData(TMethodsField[] a_DataType, int a_Type, String a_Data) {
		int ind = -1;
		int i;

		if (a_Data == null || a_Data.length() == 0) {
			if (a_DataType != null && a_DataType.length > 0) {
				for (i = 0; i < a_DataType.length; i++) {
					if (a_DataType[i] == null) {
						continue;
					}
					if (a_DataType[i].Type == a_Type) {
						ind = i;
						break;
					}
				}
				// Removal copies every other slot, null slots included, into an array one shorter.
				if (ind > -1) {
					TMethodsField f[] = new TMethodsField[a_DataType.length - 1];
					int j = 0;
					for (i = 0; i < a_DataType.length; i++) {
						if (i == ind) {
							continue;
						}
						f[j++] = a_DataType[i];
					}
					a_DataType = f;
				}
			}
			return a_DataType;
		} 
		
		if (a_DataType != null && a_DataType.length != 0) {
			for (i = 0; i < a_DataType.length; i++) {
				if (a_DataType[i] == null) {
					continue;
				}
				if (a_DataType[i].Type == a_Type) {
					ind = i;
					break;
				}
			}
		} else {
			// A null or empty array becomes a single fresh entry, which is filled just below.
			a_DataType = new TMethodsField[1];
			a_DataType[0] = new TMethodsField();
            ind = 0;
		}
		// No entry of this type exists yet, so the array grows by one and the loop index, now
		// equal to the old length, becomes the slot for the new entry.
		if (ind == -1) {
			int count = a_DataType.length;
			TMethodsField f[] = new TMethodsField[count+1];
			for (i = 0; i < count; i++) {
				f[i] = a_DataType[i];
			}
			a_DataType = f;
			ind = i;
			a_DataType[ind] = new TMethodsField();
		}

		a_DataType[ind].Type = a_Type;
		a_DataType[ind].Value = a_Data;

		return a_DataType;
	}

	public String getPhoneNumber(int a_Type) {
		return getData(mPhones, a_Type);
	}

	public void setPhoneNumber(int a_Type, String a_Data) {
		mPhones = setData(mPhones, a_Type, a_Data);
	}

	public String getEmail(int a_Type) {
		return getData(mEmails, a_Type);
	}

	public void setEmail(int a_Type, String a_Data) {
		mEmails = setData(mEmails, a_Type, a_Data);
	}

	public String getAddress(int a_Type) {
		return getData(mAddress, a_Type);
	}

	public void setAddress(int a_Type, String a_Data) {
		mAddress = setData(mAddress, a_Type, a_Data);
	}

	/**
	 * Records the Uri and its numeric id before loading, because the private load reads everything
	 * from mContactUri.
	 */
	public boolean load(Context a_Context, Uri a_ContactUri) {
		mContactUri = a_ContactUri;
		mId = contactId(a_ContactUri);

		return load(a_Context);
	}

	/**
	 * Returns false, leaving the other fields unchanged, when the person row is missing. Otherwise
	 * every field is reset and refilled from the person row, the extensions, phones, contact
	 * methods and the first organization row.
	 */
	private boolean load(Context a_Context) {
		Cursor cur = a_Context.getContentResolver().query(mContactUri, CONTACT_PROJECTION, null, null,
		null);
		if (!cur.moveToFirst()) {
			cur.close();
			return false;
		}

		mFormattedName = cur.getString(NAME_COLUMN);
		mNote = cur.getString(NOTES_COLUMN);
		mStarred = cur.getInt(STARRED_COLUMN);
		mTimesContacted = cur.getInt(TIMES_CONTACTED_COLUMN);
		mLastTimeContacted = cur.getLong(LAST_TIME_CONTACTED_COLUMN);
		cur.close();

		mBirthday = null;
		mUrl = null;
		// Extensions are child rows under the contact Uri. The scan stops early once both BIRTHDAY
		// and URL are found, and the continue on a null name still advances through the while
		// condition.
		Uri uri = mContactUri.buildUpon().appendPath("extensions").build();
		cur = a_Context.getContentResolver().query(uri, EXTRA_PROJECTION, null, null, null);
		if (cur != null) {
			if (cur.moveToFirst()) {
				String name;

				do {
					name = cur.getString(EXTRA_NAME_COLUMN);
					if (name == null) {
						continue;
					}

					if (name.equals(BIRTHDAY)) {
						mBirthday = cur.getString(EXTRA_VALUE_COLUMN);

					} else if (name.equals(URL)) {
						mUrl = cur.getString(EXTRA_VALUE_COLUMN);

					}

					if (mBirthday != null && mUrl != null) {
						break;
					}
				} while (cur.moveToNext());
			}
			cur.close();
		}

		 mPhones = TMethodsField.loadPhones(a_Context, mContactUri);

		// TMethodsField.loadMethods splits contact methods into the two lists. An empty list
		// leaves the field null rather than a zero-length array, which matches the null checks in
		// saveOthers and writeToParcel.
		ArrayList<TMethodsField> emails = new ArrayList<TMethodsField>(5);
		ArrayList<TMethodsField> address = new ArrayList<TMethodsField>(5);
		TMethodsField.loadMethods(a_Context, mContactUri, emails, address);
		if (emails.size() > 0) {
			mEmails = new TMethodsField[emails.size()];
			emails.toArray(mEmails);
		} else {
			mEmails = null;
		}
		if (address.size() > 0) {
			mAddress = new TMethodsField[address.size()];
			address.toArray(mAddress);
		} else {
			mAddress = null;
		}
		
		mOrg = null;
		mTitle = null;
		// Only the first organization row is read, so a contact with several organizations shows
		// just that one company and title.
		uri = mContactUri.buildUpon().appendPath("organizations").build();
		cur = a_Context.getContentResolver().query(uri, ORG_PROJECTION, null, null, null);
		if (cur != null) {
			if (cur.moveToFirst()) {
				mOrg = cur.getString(ORG_COMPANY_COLUMN);
				mTitle = cur.getString(ORG_TITLE_COLUMN);
			}
			cur.close();
		}

		return true;
	}

	/**
	 * Inserts the person row with name, notes and starred flag into the platform's default
	 * contacts group. Child rows are written only when the insert returned a Uri. The returned Uri
	 * is null on failure, and mId is then -1.
	 */
	public Uri create(Context a_Context) {
		ContentValues v = new ContentValues(3);
		v.put(People.NAME, mFormattedName);
		v.put(People.NOTES, mNote);
		v.put(People.STARRED, mStarred);

		mContactUri = People.createPersonInMyContactsGroup(a_Context.getContentResolver(), v);
		mId = contactId(mContactUri);
		if (mContactUri != null) {
			saveOthers(a_Context, mContactUri);
		}

		return mContactUri;
	}

	public void save(Context a_Context) {
		save(a_Context, mContactUri);
	}

	/**
	 * A null Uri returns without writing anything. Otherwise the method adopts the Uri as this
	 * contact's Uri, updates the person row, and reconciles the child tables.
	 */
	public void save(Context a_Context, Uri a_ContactUri) {
		if (a_ContactUri == null) {
			return;
		}
		mContactUri = a_ContactUri;
		mId = contactId(a_ContactUri);

		ContentValues v = new ContentValues(3);
		v.put(People.NAME, mFormattedName);
		v.put(People.NOTES, mNote);
		v.put(People.STARRED, mStarred);

		a_Context.getContentResolver().update(a_ContactUri, v, null, null);

		saveOthers(a_Context, a_ContactUri);
	}

	/**
	 * Inserts a name/value pair, for example an extension row, and skips the insert when the value
	 * is null or empty.
	 */
	private void insertString(Context a_Context, Uri a_Uri, String a_ColumnName, String a_Name,
			String a_ColumnData, String a_Data) {
		if (a_Data == null || a_Data.length() <= 0) {
			return;
		}

		ContentValues values = new ContentValues(2);
		values.put(a_ColumnName, a_Name);
		values.put(a_ColumnData, a_Data);

		a_Context.getContentResolver().insert(a_Uri, values);
	}

	/**
	 * Inserts a row with two type columns and one data column, used for contact methods where KIND
	 * and TYPE are both required. Empty data skips the insert.
	 */
	private void insertString(Context a_Context, Uri a_Uri, String a_ColumnType1, Integer a_Type1,
			String a_ColumnType2, Integer a_Type2, String a_ColumnData, String a_Data) {
		if (a_Data == null || a_Data.length() <= 0) {
			return;
		}

		ContentValues values = new ContentValues(3);
		values.put(a_ColumnType1, a_Type1);
		values.put(a_ColumnType2, a_Type2);
		values.put(a_ColumnData, a_Data);

		a_Context.getContentResolver().insert(a_Uri, values);
	}

	/**
	 * Inserts a row with one type column and one data column, used for phones. Empty data skips
	 * the insert.
	 */
	private void insertString(Context a_Context, Uri a_Uri, String a_ColumnType, Integer a_Type,
			String a_ColumnData, String a_Data) {
		if (a_Data == null || a_Data.length() <= 0) {
			return;
		}

		ContentValues values = new ContentValues(2);
		values.put(a_ColumnType, a_Type);
		values.put(a_ColumnData, a_Data);

		a_Context.getContentResolver().insert(a_Uri, values);
	}

	/**
	 * Each data column is added only when non-empty, and the row, with its type, is inserted only
	 * if at least one of them was added. With a title but no company, only TITLE and TYPE are
	 * written.
	 */
	private void insertString(Context a_Context, Uri a_Uri, String a_ColumnType, Integer a_Type,
			String a_ColumnData1, String a_Data1, String a_ColumnData2, String a_Data2) {
		ContentValues values = new ContentValues(3);
		if (a_Data1 != null && a_Data1.length() > 0) {
			values.put(a_ColumnData1, a_Data1);
		}
		if (a_Data2 != null && a_Data2.length() > 0) {
			values.put(a_ColumnData2, a_Data2);
		}
		if (values.size() > 0) {
			values.put(a_ColumnType, a_Type);

			a_Context.getContentResolver().insert(a_Uri, values);
		}
	}

	/**
	 * Returns the a_Pos-th entry, counted from zero, among non-null entries of the given type.
	 * Example: with types [1,2,1], asking for type 1 at position 1 returns the third entry.
	 * saveOthers uses this to pair the n-th provider row of a type with the n-th in-memory entry
	 * of that type.
	 */
	private TMethodsField getData(TMethodsField[] a_DataType, int a_Pos, int a_Type) {
		if (a_DataType == null || a_DataType.length == 0)
			return null;

		int pos = 0;
		for (int i = 0; i < a_DataType.length; i++) {
			if (a_DataType[i] == null) {
				continue;
			}
			if (a_DataType[i].Type == a_Type) {
				if (pos == a_Pos) {
					return a_DataType[i];
				}
				pos++;
			}
		}

		return null;
	}

	private TMethodsField getPhoneNumber(int a_Type, int a_Pos) {
		return getData(mPhones, a_Pos, a_Type);
	}

	private TMethodsField getAddress(int a_Type, int a_Pos) {
		return getData(mAddress, a_Pos, a_Type);
	}

	private TMethodsField getEmail(int a_Type, int a_Pos) {
		return getData(mEmails, a_Pos, a_Type);
	}

	/**
	 * Reconciles the organization, phones, contact methods and extension rows of a_ContactUri with
	 * the in-memory fields. Existing rows are matched by order within each type and are updated or
	 * deleted, and leftover in-memory entries are inserted. The three maps count how many rows of
	 * each type have been seen so far, one map per table or kind.
	 */
	private void saveOthers(Context a_Context, Uri a_ContactUri) {
		Map<Integer, Integer> typesCount = new HashMap<Integer, Integer>(5);
		Map<Integer, Integer> methodsCount = new HashMap<Integer, Integer>(5);
		Map<Integer, Integer> addrCount = new HashMap<Integer, Integer>(5);

		Uri dataUri;
		Cursor cur;
		boolean existItem;
		int c, type;
		Integer itemType;
		TMethodsField itemData;
		String strData;

		// General organizations
		existItem = false;
		// Only the first organization row is touched. TDbUtils.setString writes title and company
		// into it, and when both calls report true the row is deleted. With no row, a TYPE_WORK
		// row is inserted only if title or company is non-empty.
		dataUri = a_ContactUri.buildUpon().appendPath("organizations").build();
		cur = a_Context.getContentResolver().query(dataUri, MIN_PROJECTIONS, null, null, null);
		if (cur.moveToFirst()) {
			existItem = true;

			c = 0;
			if (TDbUtils.setString(a_Context.getContentResolver(),
					Contacts.Organizations.CONTENT_URI, cur, Contacts.Organizations.TITLE, mTitle,
					true)) {
				c++;
			}
			if (TDbUtils.setString(a_Context.getContentResolver(),
					Contacts.Organizations.CONTENT_URI, cur, Contacts.Organizations.COMPANY, mOrg,
					true)) {
				c++;
			}
			if (c == 2) {
				TDbUtils.deleteRow(a_Context.getContentResolver(),
						Contacts.Organizations.CONTENT_URI, cur);
			}
		}
		cur.close();
		if (!existItem) {
			insertString(a_Context, dataUri, Contacts.Organizations.TYPE, Integer.valueOf(Contacts.Organizations.TYPE_WORK),
					Contacts.Organizations.TITLE, mTitle, Contacts.Organizations.COMPANY, mOrg);
		}
		
		// phones
		dataUri = a_ContactUri.buildUpon().appendPath("phones").build();
		// fieldUsed collects the in-memory entries already paired with a provider row so that the
		// insert pass afterwards adds only the unpaired ones.
		ArrayList<TMethodsField> fieldUsed = new ArrayList<TMethodsField>(5);
		cur = a_Context.getContentResolver().query(dataUri, PHONES_PROJECTION, null, null, null);
		if (cur.moveToFirst()) {
			do {
				type = cur.getInt(PHONES_TYPE_COLUMN);

				// The running count per type gives this row's position among rows of its type.
				// Example: rows of types [1,2,1] against mPhones [{1,"a"},{1,"b"}] pair row one
				// with "a", delete row two because no type-2 entry exists, and pair row three with
				// "b".
				itemType = new Integer(type);
				Integer it = typesCount.get(itemType);
				if (it == null) {
					it = new Integer(1);
				} else {
					it = new Integer(it.intValue() + 1);
				}
				typesCount.put(itemType, it);

				itemData = getPhoneNumber(type, it.intValue() - 1);
				if (itemData != null) {
					fieldUsed.add(itemData);
					// Writes the entry's number into the current row, and when setString reports
					// true the row is deleted.
					if (TDbUtils.setString(a_Context.getContentResolver(), dataUri, cur,
							Phones.NUMBER, itemData.Value, false)) {
						TDbUtils.deleteRow(a_Context.getContentResolver(), dataUri, cur);
					}
				} else {
					TDbUtils.deleteRow(a_Context.getContentResolver(), dataUri, cur);
				}
			} while (cur.moveToNext());
		}
		cur.close();

		// Entries not paired with any row become new phone rows, and entries with a null Value are
		// skipped.
		if (mPhones != null) {
			for (int i = 0; i < mPhones.length; i++) {
				if (!fieldUsed.contains(mPhones[i])) {
					strData = mPhones[i].Value;
					if (strData == null)
						continue;
					insertString(a_Context, dataUri, Phones.TYPE, Integer
							.valueOf(mPhones[i].Type), Phones.NUMBER, strData);
				}
			}
		}

		// Contact methods (emails and postal addresses)
		dataUri = a_ContactUri.buildUpon().appendPath("contact_methods").build();
		// E-mails and postal addresses share the contact_methods table but are counted in separate
		// maps, so the same TYPE number in both kinds is matched independently. Rows of any other
		// kind are neither updated nor deleted.
		fieldUsed = new ArrayList<TMethodsField>(10);
		cur = a_Context.getContentResolver().query(dataUri, METHODS_PROJECTION, null, null, null);
		if (cur.moveToFirst()) {
			do {
				type = cur.getInt(METHODS_KING_COLUMN);
				if (type == Contacts.KIND_EMAIL) {
					type = cur.getInt(METHODS_TYPE_COLUMN);

					itemType = new Integer(type);
					Integer it = methodsCount.get(itemType);
					if (it == null) {
						it = new Integer(1);
					} else {
						it = new Integer(it.intValue() + 1);
					}
					methodsCount.put(itemType, it);

					itemData = getEmail(type, it.intValue() - 1);
					if (itemData != null) {
						fieldUsed.add(itemData);
						if (TDbUtils.setString(a_Context.getContentResolver(), dataUri, cur,
								ContactMethods.DATA, itemData.Value, false)) {
							TDbUtils.deleteRow(a_Context.getContentResolver(), dataUri, cur);
						}
					} else {
						TDbUtils.deleteRow(a_Context.getContentResolver(), dataUri, cur);
					}
				} else if (type == Contacts.KIND_POSTAL) {
					type = cur.getInt(METHODS_TYPE_COLUMN);

					itemType = new Integer(type);
					Integer it = addrCount.get(itemType);
					if (it == null) {
						it = new Integer(1);
					} else {
						it = new Integer(it.intValue() + 1);
					}
					addrCount.put(itemType, it);

					itemData = getAddress(type, it.intValue() - 1);
					if (itemData != null) {
						fieldUsed.add(itemData);
						if (TDbUtils.setString(a_Context.getContentResolver(), dataUri, cur,
								ContactMethods.DATA, itemData.Value, false)) {
							TDbUtils.deleteRow(a_Context.getContentResolver(), dataUri, cur);
						}
					} else {
						TDbUtils.deleteRow(a_Context.getContentResolver(), dataUri, cur);
					}
				}
			} while (cur.moveToNext());
		}
		cur.close();

		// Inserted e-mail and address rows carry both the KIND and the TYPE column, so they land
		// in the right group on the next load.
		if (mEmails != null) {
			for (int i = 0; i < mEmails.length; i++) {
				if (!fieldUsed.contains(mEmails[i])) {
					strData = mEmails[i].Value;
					if (strData == null)
						continue;

					insertString(a_Context, dataUri, ContactMethods.KIND, Integer
							.valueOf(Contacts.KIND_EMAIL), ContactMethods.TYPE, Integer
							.valueOf(mEmails[i].Type), ContactMethods.DATA, strData);
				}
			}
		}

		if (mAddress != null) {
			for (int i = 0; i < mAddress.length; i++) {
				if (!fieldUsed.contains(mAddress[i])) {
					strData = mAddress[i].Value;
					if (strData == null)
						continue;

					insertString(a_Context, dataUri, ContactMethods.KIND, Integer
							.valueOf(Contacts.KIND_POSTAL), ContactMethods.TYPE, Integer
							.valueOf(mAddress[i].Type), ContactMethods.DATA, strData);
				}
			}
		}

		// Extra data (birthday, URL etc.)
		boolean existBirthday, existUrl;
		// Each extension row named BIRTHDAY or URL gets its value overwritten from the field, and
		// the scan stops once both are found. A name not found gets a new row afterwards, but only
		// when the field is non-empty.
		existBirthday = existUrl = false;
		dataUri = a_ContactUri.buildUpon().appendPath("extensions").build();
		cur = a_Context.getContentResolver().query(dataUri, EXTRA_NAME_PROJECTION, null, null,
		null);
		if (cur.moveToFirst()) {
			do {
				strData = cur.getString(EXTRA_NAME_COLUMN);
				if (strData == null) {
					continue;
				}

				if (strData.equals(BIRTHDAY)) {
					TDbUtils.setString(a_Context.getContentResolver(),
							Contacts.Extensions.CONTENT_URI, cur, Contacts.Extensions.VALUE,
							mBirthday, true);
					existBirthday = true;

				} else if (strData.equals(URL)) {
					TDbUtils.setString(a_Context.getContentResolver(),
							Contacts.Extensions.CONTENT_URI, cur, Contacts.Extensions.VALUE, mUrl,
							true);
					existUrl = true;
				}

				if (existBirthday && existUrl) {
					break;
				}
			} while (cur.moveToNext());
		}
		cur.close();
		if (!existBirthday) {
			insertString(a_Context, dataUri, Contacts.Extensions.NAME, BIRTHDAY,
					Contacts.Extensions.VALUE, mBirthday);
		}
		if (!existUrl) {
			insertString(a_Context, dataUri, Contacts.Extensions.NAME, URL,
					Contacts.Extensions.VALUE, mUrl);
		}
	}

	/**
	 * Bitmap cache keyed by contact Uri, created lazily with 20 as its argument and shared by the
	 * plain and presence photo paths. A Uri holds whichever variant was stored last.
	 */
	public static MapCache<Uri, Bitmap> mPhotosCache;

	/**
	 * Builds People.CONTENT_URI followed by the id as a path segment, for example id 42 gives
	 * ".../people/42".
	 */
	public static Uri contactUri(long a_Id) {
		return Uri.withAppendedPath(People.CONTENT_URI, Long.toString(a_Id));
	}

	/**
	 * Parses the Uri's last path segment as a long. A null Uri gives -1, and a non-numeric segment
	 * makes Long.parseLong throw NumberFormatException.
	 */
	public static long contactId(Uri a_ContactUri) {
		return a_ContactUri == null ? -1 : Long.parseLong(a_ContactUri.getLastPathSegment());
	}

	/**
	 * Returns DISPLAY_NAME from the person row, or null when the query yields no cursor or no row.
	 */
	public static String getName(Context a_Context, Uri a_ContactUri) {
		Cursor cur = a_Context.getContentResolver().query(a_ContactUri, NAME_PROJECTION, null, null,
		null);
		String name = null;
		if (cur != null) {
			if (cur.moveToFirst()) {
				name = cur.getString(NAME_COLUMN);
			}
			cur.close();
		}
		return name;
	}

	public static void setFavorite(Context a_Context, Uri a_ContactUri, boolean a_Favorite) {
		if (a_ContactUri == null)
			return;

		ContentValues v = new ContentValues(1);
		// The boolean is stored through ContentValues into the provider's STARRED column.
		v.put(People.STARRED, a_Favorite);
		a_Context.getContentResolver().update(a_ContactUri, v, null, null);
	}

	/**
	 * Reads STARRED at index 1 of STARRED_PROJECTION. A missing cursor or row counts as not
	 * starred.
	 */
	public static boolean isFavorite(Context a_Context, Uri a_ContactUri) {
		Cursor cur = a_Context.getContentResolver().query(a_ContactUri, STARRED_PROJECTION, null,
				null, null);
		int starred = 0;
		if (cur != null) {
			if (cur.moveToFirst()) {
				starred = cur.getInt(1);
			}
			cur.close();
		}
		return starred > 0;
	}

	/**
	 * Returns null when DateTools cannot parse the birthday. Any year count of one or less, zero
	 * included, uses the single-year resource string. Larger counts are the number followed
	 * directly by the time_years string, with no separator added here.
	 */
	public static String getAge(Context a_Context, String a_Birthday) {
		String age = null;
		Calendar c = DateTools.toCalendar(a_Birthday);
		if (c == null) {
			return null;
		}

		int years = DateTools.getRelativeTimeByYear(c);
		if (years <= 1) {
			age = a_Context.getResources().getString(R.string.time_one_year);
		} else {
			age = new StringBuilder().append(years).append(
					a_Context.getResources().getString(R.string.time_years)).toString();
		}

		return age;
	}

	/**
	 * Strips every space and hyphen, for example "06 12-34" becomes "061234". Null stays null.
	 */
	public static String filterPhone(String a_Phone) {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", "ContactTools - filterPhone, input = " + a_Phone);
		String f = null;
		if (a_Phone != null) {
			f = a_Phone.replaceAll("[ -]", "");
		}
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", "ContactTools - filterPhone, result = " + f);
		return f;
	}

	/**
	 * Null in gives null out. Otherwise each element is filtered in place order, so the result has
	 * the same length.
	 */
	public static String[] filterPhones(String[] a_Phones) {
		String[] f = null;
		if (a_Phones != null) {
			f = new String[a_Phones.length];
			for (int i = 0; i < a_Phones.length; i++) {
				f[i] = filterPhone(a_Phones[i]);

			}
		}
		return f;
	}

	/**
	 * Builds LIKE patterns that match on the trailing digits. Each number is cut to its last 8
	 * characters and prefixed with "%", so "+15550001234" becomes "%50001234" and matches stored
	 * numbers ending that way with any prefix. Null or empty input returns null, and filtering,
	 * when asked for, runs after the cut.
	 */
	public static String[] convertPhones(String[] a_Phones, boolean a_Filter) {
		if (a_Phones == null || a_Phones.length == 0)
			return null;
		String[] f = new String[a_Phones.length];
		for (int i = 0; i < f.length; i++) {
			// Since on each phone of arrays there may be prefix (like +33), we
			// must make
			// sure to only keep the last 8 digits.
			if (a_Phones[i].length() > 8) {
				f[i] = a_Phones[i].substring(a_Phones[i].length() - 8);
			} else {
				f[i] = a_Phones[i];
			}

			if (a_Filter) {
				f[i] = "%" + filterPhone(f[i]);
			} else {
				f[i] = "%" + f[i];
			}
		}
		return f;
	}

	/**
	 * SQL fragments joined by createWhere, which sizes its buffer from their lengths.
	 */
	public static String OR = " or ";
	public static String EQUAL = "=";
	public static String LIKE = " LIKE ";
	/**
	 * Only the _id column, used where just row existence or a row count matters, such as
	 * organization rows and missed calls.
	 */
	private static String[] MIN_PROJECTIONS = new String[] { Phones._ID, // 0
	};

	/**
	 * Builds one placeholder clause per phone joined by " or ". For column "number" and two phones
	 * without LIKE, the capacity is 8 + (4 + 8) = 20, exactly the length of "number=? or
	 * number=?". An empty array gives "" and a null array gives null.
	 */
	public static String createWhere(String a_ColumnName, String[] a_Phones, boolean a_Like) {
		int count = 0;
		if (a_Phones != null) {
			int i;
			for (i = 0; i < a_Phones.length; i++) {
				if (i > 0) {
					count += OR.length();
				}
				if (a_Like) {
					count += a_ColumnName.length() + LIKE.length() + 1; // ?
				} else {
					count += a_ColumnName.length() + EQUAL.length() + 1; // ?
				}
			}
			StringBuffer temp = new StringBuffer(count);
			for (i = 0; i < a_Phones.length; i++) {
				if (i > 0) {
					temp.append(OR);
				}
				temp.append(a_ColumnName);
				if (a_Like) {
					temp.append(LIKE);
				} else {
					temp.append(EQUAL);
				}
				temp.append('?');
			}
			return temp.toString();
		}

		return null;
	}

	/**
	 * Counts call-log rows whose number equals one of a_Phones, bound to the placeholders in
	 * order, and which are of missed type and still marked new. The OR clause is parenthesised so
	 * that the AND conditions apply to every number. Empty input, a null cursor or no rows all
	 * give 0.
	 */
	public static int countMissedCall(Context a_Context, String[] a_Phones) {
		int count = 0;

		if (a_Phones == null || a_Phones.length == 0) {
			return 0;
		}

		String where = "(" + createWhere(Calls.NUMBER, a_Phones, false) +") AND " + Calls.TYPE + "=" + Calls.MISSED_TYPE + " AND " + Calls.NEW + " >0";

		final Cursor managedCursor = a_Context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
				MIN_PROJECTIONS, where, a_Phones, Calls.DEFAULT_SORT_ORDER);

		if (managedCursor == null) {
			return 0;
		}

		if (!managedCursor.moveToFirst()) {
			managedCursor.close();
			return 0;
		}

		count = managedCursor.getCount();
		managedCursor.close();

		return count;
	}

	/**
	 * With MASK_TYPE 1 the list shows the presence-overlaid photo and no default is substituted.
	 * Any other value goes through loadPhoto128.
	 */
	public static Bitmap getPhotoForList(Context a_Context, Uri a_ContactUri, boolean a_NullIfEmpty) {
		if (AppConfig.MASK_TYPE == 1) {// presence
			return loadPresencePhoto(a_Context, a_ContactUri, ContactTools.PRESENCE_OFFLINE);
		} else {
			return loadPhoto128(a_Context, a_ContactUri, a_NullIfEmpty);
		}
	}

	public static Bitmap getPhoto(Context a_Context, Uri a_ContactUri, boolean a_NullIfEmpty) {
		return loadPhoto128(a_Context, a_ContactUri, a_NullIfEmpty);
	}

	/**
	 * With MASK_TYPE 1 the default is the 50-pixel masked avatar composited into the lazily
	 * decoded offline overlay. Otherwise it is the 60-pixel masked avatar.
	 */
	public static Bitmap getDefaultPhoto(Context a_Context) {
		Bitmap bitmap;

		if (AppConfig.MASK_TYPE == 1) {// presence

			if (BITMAP_PRESENCE_OFFLINE == null) {
				InputStream is = a_Context.getResources().openRawResource(R.drawable.presence_offline);
				BITMAP_PRESENCE_OFFLINE = BitmapFactory.decodeStream(is);
			}

			bitmap = createPresencePhoto(getDefaultPhotoMan50(a_Context), BITMAP_PRESENCE_OFFLINE);
		} else {
			bitmap = getDefaultPhotoMan60(a_Context);
		}

		return bitmap;
	}

	public static Bitmap loadPresencePhoto(Context a_Context, Uri a_ContactUri, int a_Presence) {
		return getAndPutPresencePhoto(a_Context, a_ContactUri, a_Presence);
	}

	/**
	 * MASK_TYPE 0 loads the plain photo, and any other value loads the presence-overlaid photo,
	 * both through the shared cache. A null result is replaced by the default photo unless
	 * a_NullIfEmpty is set.
	 */
	public static Bitmap loadPhoto128(Context a_Context, Uri a_ContactUri, boolean a_NullIfEmpty) {
		Bitmap bitmap = null;

		if (AppConfig.MASK_TYPE == 0) {
			bitmap = getAndPutPhoto(a_Context, a_ContactUri);
		} else {
			bitmap = getAndPutPresencePhoto(a_Context, a_ContactUri, ContactTools.PRESENCE_OFFLINE);
		}

		if (bitmap == null && !a_NullIfEmpty) {
			bitmap = getDefaultPhoto(a_Context);
		}

		return bitmap;
	}

	/**
	 * Masks the contact's stored photo to the 50-pixel form. A contact without a photo yields
	 * null, or the default avatar when a_NullIfEmpty is false.
	 */
	private static Bitmap loadPhoto50(Context a_Context, Uri a_ContactUri, boolean a_NullIfEmpty) {
		Bitmap bitmap = ImageTools.createMaskBitmap50(People.loadContactPhoto(a_Context, a_ContactUri, 0, null));
		if (bitmap == null && !a_NullIfEmpty) {
			bitmap = getDefaultPhotoMan50(a_Context);
		}

		return bitmap;
	}

	/**
	 * A cache miss loads the 50-pixel photo without a default, composites it into the offline
	 * overlay and caches the result. Contacts without a photo return null and nothing is cached
	 * for them.
	 */
	private static Bitmap getAndPutPresencePhoto(Context a_Context, Uri a_ContactUri, int a_Presence) {
		Bitmap bitmap = null;
		if (mPhotosCache == null) {
			mPhotosCache = new MapCache<Uri, Bitmap>(20);

		} else {
			bitmap = mPhotosCache.get(a_ContactUri);
		}
		if (bitmap == null) {
			bitmap = loadPhoto50(a_Context, a_ContactUri, true);

			if (bitmap != null) {
				if (BITMAP_PRESENCE_OFFLINE == null) {
					InputStream is = a_Context.getResources().openRawResource(R.drawable.presence_offline);
					BITMAP_PRESENCE_OFFLINE = BitmapFactory.decodeStream(is);
				}
				bitmap = createPresencePhoto(bitmap, BITMAP_PRESENCE_OFFLINE);
				if (bitmap != null) {
					mPhotosCache.put(a_ContactUri, bitmap);
				}
			}
		}
		return bitmap;
	}
	
	/**
	 * The result is an ARGB_8888 bitmap the size of a_Presence. The photo is scaled without
	 * filtering only when it is not already 52 by 52.
	 */
	private static Bitmap createPresencePhoto(Bitmap a_Photo, Bitmap a_Presence) {
		Paint paint = new Paint();

		// photo is drawn at 52x52 inside an 11 pixel border
		Bitmap bitmap = a_Photo;
		if (a_Photo.getWidth() != 52
				|| a_Photo.getHeight() != 52) {
			bitmap = Bitmap
					.createScaledBitmap(a_Photo, 52,
							52, false);
		}

		Bitmap tmp = Bitmap.createBitmap(a_Presence.getWidth(), a_Presence.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(tmp);
		canvas.drawBitmap(bitmap, 11.0F,
				11.0F, paint);
		// The overlay is drawn after the photo so that its frame sits on top of the photo's edges.
		canvas.drawBitmap(a_Presence, 0, 0, paint);

		return tmp;
	}

	/**
	 * Returns the value of the first extension row named BIRTHDAY, or null for a null Uri, a
	 * missing cursor or no such row.
	 */
	public static String getBirthday(Context a_Context, Uri a_ContactUri) {
		if (a_ContactUri == null) {
			return null;
		}

		String birthday = null;
		String name;
		Uri uri = a_ContactUri.buildUpon().appendPath("extensions").build();
		Cursor cur = a_Context.getContentResolver().query(uri, EXTRA_PROJECTION, null, null, null);
		if (cur != null) {
			if (cur.moveToFirst()) {
				do {
					name = cur.getString(EXTRA_NAME_COLUMN);
					if (name == null) {
						continue;
					}

					if (name.equals(BIRTHDAY)) {
						birthday = cur.getString(EXTRA_VALUE_COLUMN);
						break;
					}
				} while (cur.moveToNext());
			}
			cur.close();
		}

		return birthday;
	}

	/**
	 * Stores the photo as PNG, which is lossless, in the provider, then refreshes the cache
	 * through putPhoto so that later cache lookups see the new image. With MASK_TYPE 1 the cached
	 * copy is the presence composite. A null Uri or photo does nothing.
	 */
	public static void savePhoto(Context a_Context, Uri a_ContactUri, Bitmap a_Photo) {
		if (a_ContactUri == null || a_Photo == null)
			return;

		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			a_Photo.compress(Bitmap.CompressFormat.PNG, 100, stream);
			
			// set photo
			People.setPhotoData(a_Context.getContentResolver(), a_ContactUri, stream.toByteArray());
			stream.close();

			// presence photo
			if (AppConfig.MASK_TYPE == 1 && BITMAP_PRESENCE_OFFLINE == null) {
				InputStream is = a_Context.getResources().openRawResource(R.drawable.presence_offline);
				BITMAP_PRESENCE_OFFLINE = BitmapFactory.decodeStream(is);
			}
			putPhoto(a_ContactUri, AppConfig.MASK_TYPE == 1 ? createPresencePhoto(a_Photo, BITMAP_PRESENCE_OFFLINE) : a_Photo);

		} catch (FileNotFoundException ex) {
			if (AppConfig.DEBUG) Log.e("PHONEBOOK", "ContactTools - savePhoto", ex);
		} catch (IOException ex) {
			if (AppConfig.DEBUG) Log.e("PHONEBOOK", "ContactTools - savePhoto", ex);
		}
	}

	/**
	 * Looks the number up through the phones filter Uri and returns the PERSON_ID of the first
	 * match, read at index 0, or -1 when none is found.
	 */
	public static long getContactIdWithPhone(Context a_Context, String a_Number) {
		long contactId = -1;
		final Cursor phonesCursor = a_Context.getContentResolver().query(
				Uri.withAppendedPath(Contacts.Phones.CONTENT_FILTER_URL, a_Number),
				PHONES_PERSON_PROJECTION,
				null, null, null);

		if (phonesCursor != null) {

			if (phonesCursor.moveToFirst()) {
				contactId = phonesCursor.getLong(PHONES_ID_COLUMN);
			}

			phonesCursor.close();
		}

		return contactId;
	}

	/**
	 * Matches the name through the people filter Uri and returns the first matching _id, or -1.
	 */
	public static long getContactIdWithName(Context a_Context, String a_Name) {
		long contactId = -1;
		final Cursor cursor = a_Context.getContentResolver().query(
				Uri.withAppendedPath(Contacts.People.CONTENT_FILTER_URI, a_Name),
				NAME_PERSON_PROJECTION,
				null, null, null);

		if (cursor != null) {

			if (cursor.moveToFirst()) {
				contactId = cursor.getLong(NAME_ID_COLUMN);
			}

			cursor.close();
		}
		
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", "ContactTools - getContactIdWithName, " + a_Name + " = " + contactId);

		return contactId;
	}

	/**
	 * Requires an exact match on the contact method's data and on the e-mail kind, and returns the
	 * first matching person id, or -1.
	 */
	public static long getContactIdWithEmail(Context a_Context, String a_Email) {
		long contactId = -1;
		final Cursor cursor = a_Context.getContentResolver().query(
				Contacts.ContactMethods.CONTENT_URI,
				EMAILS_PERSON_PROJECTION,
				"kind=? and data=?", new String[] {Integer.toString(Contacts.KIND_EMAIL), a_Email}, null);

		if (cursor != null) {

			if (cursor.moveToFirst()) {
				contactId = cursor.getLong(0);
			}

			cursor.close();
		}
		
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", "ContactTools - getContactIdWithEmail, " + a_Email + " = " + contactId);

		return contactId;
	}

	/**
	 * Lazily built default avatars, kept for the life of the process once decoded. The 50-pixel
	 * version is made by masking the 60-pixel drawable.
	 */
	public static Bitmap DEFAULT_MAN_50;

	public static Bitmap getDefaultPhotoMan50(Context a_Context) {
		if (DEFAULT_MAN_50 == null) {
			InputStream is = a_Context.getResources().openRawResource(R.drawable.avatar_default_man_60);
			Bitmap bitmap = BitmapFactory.decodeStream(is);

			DEFAULT_MAN_50 = ImageTools.createMaskBitmap50(bitmap);
		}

		return DEFAULT_MAN_50;
	}

	public static Bitmap DEFAULT_MAN_60;

	public static Bitmap getDefaultPhotoMan60(Context a_Context) {
		if (DEFAULT_MAN_60 == null) {
			InputStream is = a_Context.getResources().openRawResource(R.drawable.avatar_default_man_60);
			Bitmap bitmap = BitmapFactory.decodeStream(is);

			DEFAULT_MAN_60 = ImageTools.createMaskBitmap60(bitmap);
		}

		return DEFAULT_MAN_60;
	}

	public static Bitmap DEFAULT_MAN_128;

	public static Bitmap getDefaultPhotoMan128(Context a_Context) {
		if (DEFAULT_MAN_128 == null) {
			InputStream is = a_Context.getResources().openRawResource(R.drawable.avatar_default_man_128);
			Bitmap bitmap = BitmapFactory.decodeStream(is);

			DEFAULT_MAN_128 = ImageTools.createMaskBitmap128(bitmap);
		}

		return DEFAULT_MAN_128;
	}

	public static void deleteContact(Context a_Context, Uri a_ContactUri) {
		a_Context.getContentResolver().delete(a_ContactUri, null, null);
	}

	/**
	 * Checks the shared cache first. On a miss it prefers the status photo from PhoneBooks, then
	 * falls back to the contact's own photo masked to 128 pixels. Only non-null results are
	 * cached.
	 */
	private synchronized static Bitmap getAndPutPhoto(Context a_Context, Uri a_ContactUri) {
		Bitmap bitmap = null;
		if (mPhotosCache == null) {
			mPhotosCache = new MapCache<Uri, Bitmap>(20);

		} else {
			bitmap = mPhotosCache.get(a_ContactUri);
		}
		if (bitmap == null) {
			bitmap = PhoneBooks.loadStatusPhotoWithContactUri(a_Context, a_ContactUri, null, null);

			if (bitmap == null) {
				bitmap = People.loadContactPhoto(a_Context, a_ContactUri, 0, null);
				bitmap = ImageTools.createMaskBitmap128(bitmap);
			}
			if (bitmap != null) {
				mPhotosCache.put(a_ContactUri, bitmap);
			}
		}
		return bitmap;
	}

	/**
	 * Empties the cache but keeps the instance, so later lookups miss and reload.
	 */
	public synchronized static void clearPhotosCache() {
		if (mPhotosCache != null) {
			mPhotosCache.clear();
		}
	}

	/**
	 * Returns true only when the put yields a non-null value.
	 */
	private static boolean putPhoto(Uri a_ContactUri, Bitmap a_Photo) {
		if (mPhotosCache == null) mPhotosCache = new MapCache<Uri, Bitmap>(20);
		// Every photo stored here passes through the 128-pixel mask first, whether it is plain or
		// the presence composite.
		return mPhotosCache.put(a_ContactUri, ImageTools.createMaskBitmap128(a_Photo)) != null;
	}

	/**
	 * Reads the cache only and never loads. It returns null when the cache was never created or
	 * holds nothing for the Uri.
	 */
	public synchronized static Bitmap getPhoto(Context a_Context, Uri a_ContactUri) {
		if (mPhotosCache == null) {
			return null;
		}

		return mPhotosCache.get(a_ContactUri);
	}

	/**
	 * Exports every contact as XML to a_FileName in the external storage root. It returns the
	 * number of contacts written, or -1 when storage is not writable or the file, its header or
	 * the id enumeration fails. A contact that fails to encode or write is logged and skipped
	 * without ending the export, and it is not counted.
	 */
	public static int saveToFile(Context a_Context, String a_FileName) {
		int count = 0;

		// contact list, read/write access
		PIMList pimList = PIM.getInstance(a_Context)
				.openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE, null);
		BPimObjectEncoder pimObjectEncoder = new BContactObjectEncoder(pimList);

		FileOutputStream output = null;
		try {
			File root = Environment.getExternalStorageDirectory();
			if (!root.canWrite()) {
				if (AppConfig.DEBUG) Log.e("PHONEBOOK", "ContactTools - saveToFile, you don't have right access");
				return -1;
			}

			File myFile = new File(root, a_FileName);
			// FileOutputStream truncates an existing file, so a previous export under the same
			// name is replaced.
			myFile.createNewFile();
			output = new FileOutputStream(myFile);
			output.write("<contacts>".getBytes());
		} catch (FileNotFoundException ex) {
			if (AppConfig.DEBUG) Log.e("PHONEBOOK", "ContactTools - saveToFile", ex);
			return -1;
		} catch (IOException ex) {
			if (AppConfig.DEBUG) Log.e("PHONEBOOK", "ContactTools - saveToFile", ex);
			try {
				if (output != null) output.close();
			} catch (IOException closeEx) {
				if (AppConfig.DEBUG) Log.e("PHONEBOOK", "ContactTools - saveToFile", closeEx);
			}
			return -1;
		}

		Enumeration<TSyncId> ids;
		try {
			ids = ((ContactList) pimList).ids(ContactIdEnumeration.MODE_CONTACT);
		} catch (PIMException ex) {
			try {
				output.close();
			} catch (IOException closeEx) {
				if (AppConfig.DEBUG) Log.e("PHONEBOOK", "ContactTools - saveToFile", closeEx);
			}
			if (AppConfig.DEBUG) Log.e("PHONEBOOK", "ContactTools - saveToFile", ex);
			return -1;
		}

		PIMItem pimItem;
		TSyncId id;
		byte data[];
		String head, foot;
		while (ids.hasMoreElements()) {
			try {
				id = ids.nextElement();
				pimItem = (PIMItem) id.getParameters();
				data = pimObjectEncoder.encode(pimItem);

				// Each encoded contact is wrapped in a contact element carrying its sync id, inside
				// the contacts root element. The default platform charset is used for the wrapper
				// text.
				head = "<contact id=\"" + id.getId() + "\">";
				output.write(head.getBytes());
				// The ampersand is escaped before the less-than sign, because escaping it
				// afterwards would turn "&lt;" into "&amp;lt;". Example: "a<b&c" becomes
				// "a&lt;b&amp;c". Carriage returns become character references so that XML parsing
				// keeps them.
				output.write(new String(data, "UTF-8").replace("&", "&amp;").replace("<", "&lt;").replace("\r", "&#13;").getBytes("UTF-8"));
				foot = "</contact>";
				output.write(foot.getBytes());

				count++;

			} catch (SyncException ex) {
				if (AppConfig.DEBUG) Log.e("PHONEBOOK", "ContactTools - saveToFile", ex);
			} catch (IOException ex) {
				if (AppConfig.DEBUG) Log.e("PHONEBOOK", "ContactTools - saveToFile", ex);
			}
		}

		// The closing root tag is attempted even after per-contact failures, and the stream is
		// closed even if that write fails.
		try {
			try {
				output.write("</contacts>".getBytes());
			} finally {
				output.close();
			}
		} catch (IOException ex) {
			if (AppConfig.DEBUG) Log.e("PHONEBOOK", "ContactTools - saveToFile", ex);
		}

		return count;
	}

	/**
	 * Reads a_FullName relative to the external storage root and feeds it to BXmlParser with a
	 * ContactImportEvent handler, which does the import. It returns that handler's count. Open,
	 * read and parse errors propagate to the caller, and the stream is closed in every case once
	 * it is open.
	 */
	public static int importFromFile(Context a_Context, String a_FullName)
			throws FileNotFoundException, IOException, XmlParserException {
		ContactImportEvent contactImport = new ContactImportEvent(a_Context);

		FileInputStream input = new FileInputStream(new File(Environment.getExternalStorageDirectory(), a_FullName));

		try {
			BXmlParser xmlParser = new BXmlParser(contactImport);
			xmlParser.parseStream(input);
		} finally {
			input.close();
		}

		return contactImport.getCount();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match the Parcel constructor field for field. Each array is preceded by
	 * its own count, with 0 standing for null or empty, so the reader can size the array before
	 * readTypedArray, which itself requires the length stored by writeTypedArray to match.
	 */
	@Override
	public void writeToParcel(Parcel out, int a_Flags) {
		out.writeLong(mId);
		out.writeString(mContactUri.toString());
		out.writeString(mFormattedName);
		out.writeString(mOrg);
		out.writeString(mTitle);
		out.writeString(mNote);
		out.writeInt(mStarred);
		out.writeInt(mTimesContacted);
		out.writeLong(mLastTimeContacted);

		out.writeString(mUrl);
		out.writeString(mBirthday);

		if (mPhones == null || mPhones.length <= 0) {
			out.writeInt(0);
		} else {
			out.writeInt(mPhones.length);
			out.writeTypedArray(mPhones, a_Flags);
		}

		if (mAddress == null || mAddress.length <= 0) {
			out.writeInt(0);
		} else {
			out.writeInt(mAddress.length);
			out.writeTypedArray(mAddress, a_Flags);
		}

		if (mEmails == null || mEmails.length <= 0) {
			out.writeInt(0);
		} else {
			out.writeInt(mEmails.length);
			out.writeTypedArray(mEmails, a_Flags);
		}
	}

	/**
	 * A null Uri string leaves mContactUri null. A count of 0 leaves the matching array null, as
	 * load does for empty data.
	 */
	private ContactTools(Parcel in) {
		int count;
		String strUri;

		mId = in.readLong();
		strUri = in.readString();
		if (strUri != null) {
			mContactUri = Uri.parse(strUri);
		}
		mFormattedName = in.readString();
		mOrg = in.readString();
		mTitle = in.readString();
		mNote = in.readString();
		mStarred = in.readInt();
		mTimesContacted = in.readInt();
		mLastTimeContacted = in.readLong();

		mUrl = in.readString();
		mBirthday = in.readString();

		count = in.readInt();
		if (count > 0) {
			mPhones = new TMethodsField[count];
			in.readTypedArray(mPhones, TMethodsField.CREATOR);
		}

		count = in.readInt();
		if (count > 0) {
			mAddress = new TMethodsField[count];
			in.readTypedArray(mAddress, TMethodsField.CREATOR);
		}

		count = in.readInt();
		if (count > 0) {
			mEmails = new TMethodsField[count];
			in.readTypedArray(mEmails, TMethodsField.CREATOR);
		}
	}

	/**
	 * Offline overlay bitmap decoded lazily from a resource on first use by the default, presence
	 * and save paths.
	 */
	public static Bitmap BITMAP_PRESENCE_OFFLINE;
	public static Bitmap BITMAP_PRESENCE_AWAY;

    /**
     * decodeImProtocol yields a Number for a built-in protocol, used as an index into the platform
     * imProtocols array, or another object, such as a custom name, whose text is returned as is.
     * Data that cannot be decoded is logged and gives an empty string.
     */
    public static String getDisplayLabelIm(Context context, String a_auxData) {
        final Resources resources = context.getResources();

        Object protocolObj = Contacts.ContactMethods.decodeImProtocol(a_auxData);
        if (protocolObj == null) {
           Log.e("PHONEBOOK", "ContactTools - Couldn't decode IM protocol: " + a_auxData);
           return "";
        } else if (protocolObj instanceof Number) {
            int protocol = ((Number) protocolObj).intValue();
	        
	        return resources.
	                getStringArray(android.R.array.imProtocols)[protocol];
        } else {
            return protocolObj.toString();
        }
    }
}
