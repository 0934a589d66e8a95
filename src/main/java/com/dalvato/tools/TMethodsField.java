/*
 * Holds one contact entry (a phone number, e-mail or postal address) as a value with its type,
 * kind code and icon resource, and builds such entries from the old Contacts provider. loadPhones
 * queries the phones sub-path of a contact URI and loadMethods queries its contact_methods
 * sub-path, turning each row into an instance. Each instance's icon comes from getPhonesIconId or
 * getMethodsIconId, chosen by the row's type. Instances can pass between components as
 * Parcelables, and toString flattens an array to its values for display lists.
 */
package com.dalvato.tools;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dalvato.phonebook.R;

import java.util.ArrayList;

public class TMethodsField implements Parcelable
{
    /**
     * Displayed text of the entry: the phone number or the data column of a contact method;
     * toString copies it out.
     */
    public String Value;
    
    /**
     * Drawable resource chosen from Type: home and work get their own icons, and other types fall
     * back to the mobile icon for phones or the mail icon for methods.
     */
    public int IconId;
    
    /**
     * Not set by the loaders here and not written by writeToParcel, so a copy read back from a
     * Parcel has it null.
     */
    public Bitmap Icon;
    
    /**
     * Provider type code of the row, such as home, mobile or work; which icon table reads it
     * depends on King.
     */
    public int Type;
    
    /**
     * One of the KING_ constants; loadPhones sets KING_NUMBER and loadMethods sets KING_EMAIL or
     * KING_ADDRESS.
     */
    public int King;
    
    public static final int KING_NONE				= 0;
    public static final int KING_NUMBER				= 1;
    public static final int KING_ADDRESS			= 2;
    public static final int KING_EMAIL				= 3;
    public static final int KING_ADDRESS_LOCATION	= 4;
    public static final int KING_COMPANY			= 5;
    public static final int KING_TITLE				= 6;
    public static final int KING_BIRTHDAY			= 7;
    public static final int KING_URL				= 8;

    /**
     * Column positions into a phones cursor; loadPhones reads the number and type positions.
     */
    public static final int PHONES_ID_COLUMN			= 0;
    public static final int PHONES_NUMBER_COLUMN		= 1;
    public static final int PHONES_TYPE_COLUMN			= 2;
    public static final int PHONES_LABEL_COLUMN		= 3;
    public static final int PHONES_ISPRIMARY_COLUMN	= 4;    

    /**
     * Column positions matching the order of METHODS_PROJECTION, so kind is read at 1, type at 2
     * and data at 3.
     */
    public static final int METHODS_ID_COLUMN			= 0;
    public static final int METHODS_KING_COLUMN		= 1;
    public static final int METHODS_TYPE_COLUMN		= 2;
    public static final int METHODS_DATA_COLUMN		= 3;

    public static final String[] PHONES_PROJECTION = new String[]
    {
        "_id",
        "number",
        "type",
    };

    public static final String[] METHODS_PROJECTION = new String[]
    {
        "_id",
        "kind",
        "type",
        "data",
    };
    
    /**
     * Returns the contact's phone numbers, primary first because the query sorts on isprimary
     * descending. Rows with a null or empty number are skipped, and the result is null rather than
     * an empty array when nothing is left or the query gives no cursor.
     */
    public static TMethodsField[] loadPhones(Context a_Context, Uri a_ContactUri)
    {
        TMethodsField[] _selectPhones;
        Uri _phonesURI;
        Cursor _cursor;
        int type;
        String number;
        
        _phonesURI = Uri.withAppendedPath(a_ContactUri, "phones");
        _cursor = a_Context.getContentResolver().query(_phonesURI,
                                                       PHONES_PROJECTION,
                                                       null,
                                                       null,
                                                       "isprimary DESC");

        ArrayList<TMethodsField> _arrayList = new ArrayList<TMethodsField>(3);

        if (_cursor != null)
        {
			while (_cursor.moveToNext()) 
			{
                type = _cursor.getInt(PHONES_TYPE_COLUMN);
                number = _cursor.getString(PHONES_NUMBER_COLUMN);
                if (!TextUtils.isEmpty(number))
                {
                    TMethodsField phoneNumber = new TMethodsField();
                    phoneNumber.IconId			= getPhonesIconId(type);
                    phoneNumber.Value			= number;
                    phoneNumber.Type			= type;
                    phoneNumber.King			= TMethodsField.KING_NUMBER;
                    
                    _arrayList.add(phoneNumber);
                }
			}
			_cursor.close();
        }

        if (_arrayList.size() > 0)
        {
            _selectPhones = new TMethodsField[_arrayList.size()];
            _arrayList.toArray(_selectPhones);
        }
        else
        {
            _selectPhones = null;
        }

        return _selectPhones;
    }

    /**
     * Reads each contact method of the contact once, sorting e-mails into a_Emails and postal
     * addresses into a_Address. Passing null for a list skips that kind, and rows of any other
     * kind are dropped. Returns the cursor's row count, not the number added, so rows of one
     * e-mail, one address and one other kind return 3. An empty cursor returns 0 and a missing
     * cursor returns -1.
     */
    public static int loadMethods(Context a_Context, Uri a_ContactUri, ArrayList<TMethodsField> a_Emails, ArrayList<TMethodsField> a_Address)
    {
    	int _nbMethods;    	
        Uri uri = a_ContactUri.buildUpon().appendPath("contact_methods").build();
        Cursor _cursor = a_Context.getContentResolver().query(uri, METHODS_PROJECTION, null, null, null);
        if (_cursor == null)
		{
			_nbMethods = -1;
		}
		else
		{
			// moveToFirst positions on the first row so the do-while below reads it before
			// advancing.
			if (!_cursor.moveToFirst())
			{
				_cursor.close();
				_nbMethods = 0;
			}
			else
			{
				_nbMethods = _cursor.getCount();

				int _king;
				do
				{
					_king = _cursor.getInt(METHODS_KING_COLUMN);
			
					TMethodsField _method = new TMethodsField();
			
					_method.Type = _cursor.getInt(METHODS_TYPE_COLUMN);
					// The icon is chosen from the type before the kind is checked, so e-mails and
					// addresses share the same home, work and default icons.
					_method.IconId = getMethodsIconId(_method.Type);
					_method.Value = _cursor.getString(METHODS_DATA_COLUMN);
			
					if (a_Emails != null && _king == android.provider.Contacts.KIND_EMAIL)
					{
						_method.King = TMethodsField.KING_EMAIL;
						a_Emails.add(_method);
					}
					else
					{
						if (a_Address != null && _king == android.provider.Contacts.KIND_POSTAL)
						{
							_method.King = TMethodsField.KING_ADDRESS;
							a_Address.add(_method);
						}
					}
				} while (_cursor.moveToNext());
	    		
				_cursor.close();
			}
		}
        return _nbMethods;
    }

    public TMethodsField()
    {
    }

    /**
     * Builds an entry by hand; KING_NUMBER picks the phone icon table, and any other kind picks
     * the method icon table.
     */
    public TMethodsField(String a_Value, int a_King, int a_Type)
    {
        Value	= a_Value;
        if (a_King == KING_NUMBER)
        {
            IconId	= getPhonesIconId(a_Type);
        }
        else
        {
            IconId	= getMethodsIconId(a_Type);
        }
        Type	= a_Type;
        King	= a_King;
    }    
    
    /**
     * Returns the Value of each entry in order, or null for a null or empty array, so callers must
     * check for null rather than for length zero.
     */
    public static String[] toString(TMethodsField[] a_MethodsField)
    {
        if (a_MethodsField != null && a_MethodsField.length > 0)
        {
            String[] _listMethodsField = new String[a_MethodsField.length];
            for (int i = 0; i < a_MethodsField.length; i++)
            {
                _listMethodsField[i] = a_MethodsField[i].Value;
            }
            return _listMethodsField;
        }
        else
        {
            return null;
        }
    }


	/**
	 * Maps a phone type to its icon: home and work have their own, while mobile and any other or
	 * unknown type get the mobile icon.
	 */
	public static int getPhonesIconId(int a_LabelId)
	{
		int _iconId = R.drawable.icon_mobile_24;
        switch (a_LabelId)
        {
        case android.provider.Contacts.PhonesColumns.TYPE_HOME:
    		_iconId = R.drawable.icon_home_24;
            break;
            
        case android.provider.Contacts.PhonesColumns.TYPE_MOBILE:
    		_iconId = R.drawable.icon_mobile_24;
            break;
                        
        case android.provider.Contacts.PhonesColumns.TYPE_WORK:
    		_iconId = R.drawable.icon_work_24;
            break;
        }
        
       return _iconId;
	}
	
	/**
	 * Returns the localized label for a phone type: mobile and work get their own labels, and
	 * every other type, home included, reads as home.
	 */
	public static String getPhoneLabel(Context aContext, int a_LabelId)
	{
		int _idString = R.string.phone_label_home;

        switch (a_LabelId)
        {
        case android.provider.Contacts.PhonesColumns.TYPE_HOME:
    		_idString  = R.string.phone_label_home;
            break;
            
        case android.provider.Contacts.PhonesColumns.TYPE_MOBILE:
        	_idString = R.string.phone_label_mobile;
            break;
                        
        case android.provider.Contacts.PhonesColumns.TYPE_WORK:
        	_idString = R.string.phone_label_work;
            break;
        }
        return aContext.getResources().getString(_idString);
	}	


	/**
	 * Maps a contact method type to its icon: home and work have their own, and every other type
	 * gets the mail icon.
	 */
	public static int getMethodsIconId(int a_TypeId)
	{
		int _iconId = R.drawable.icon_mail_24;

        switch (a_TypeId)
        {
        case android.provider.Contacts.ContactMethodsColumns.TYPE_HOME:
    		_iconId = R.drawable.icon_home_24;
            break;
                        
        case android.provider.Contacts.ContactMethodsColumns.TYPE_WORK:
    		_iconId = R.drawable.icon_work_24;
            break;
        }
        
       return _iconId;
	}

	
    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Writes Value, IconId, Type and King in this order; the Parcel constructor must read them
     * back in the same order, so adding a field means changing both.
     */
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(Value);
        out.writeInt(IconId);
        out.writeInt(Type);
        out.writeInt(King);
    }
    
    private TMethodsField(Parcel in)
    {
        Value = in.readString();
        IconId = in.readInt();
        Type = in.readInt();
        King = in.readInt();
    }

    /**
     * Required by Parcelable so that a TMethodsField, or an array of them, can be rebuilt from a
     * Parcel.
     */
    public static final Parcelable.Creator<TMethodsField> CREATOR = new Parcelable.Creator<TMethodsField>() 
    {
        public TMethodsField createFromParcel(Parcel in) 
        {
            return new TMethodsField(in);
        }

        public TMethodsField[] newArray(int size)
        {
            return new TMethodsField[size];
        }
    };
}
