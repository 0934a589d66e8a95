/*
 * Encodes contact items as vCard 2.1 on top of the generic PIM object encoder. The constructor
 * gives the base class the BEGIN/END envelope and the Contact CLASS constants. getFields builds
 * and caches a table that maps Contact field ids to vCard property names, component names and
 * attribute names. The overridden hooks add a ",PREF" suffix for the preferred flag. When the list
 * lacks a structured NAME, they also convert the single FORMATTED_NAME string to and from the
 * multi-part N property.
 */
package com.dalvato.sync.encoder.pim.contact;

import com.dalvato.sync.encoder.pim.BFields;
import com.dalvato.sync.encoder.pim.BPimObjectEncoder;
import com.dalvato.sync.encoder.pim.SyncException;
import com.dalvato.sync.encoder.pim.TFieldType;
import com.dalvato.sync.engine.CLIENTENUM;
import com.dalvato.sync.pim.Contact;
import com.dalvato.sync.pim.PIMList;

import java.io.OutputStream;

public class BContactObjectEncoder extends BPimObjectEncoder {

	private static final String DB_ID = "contactinfos";
	/**
	 * Component names given to setComponents, in this order, for N, ADR and ORG.
	 */
	private static final String[] NAME_COMPONENTS = { "LASTNAME", "FIRSTNAME",
			"MIDDLENAME", "PREFIX", "SUFFIX" };
	private static final String[] ADDRESS_COMPONENTS = { "POBOX", "EXTENDED", "STREET", "CITY",
			"STATE", "POSTAL", "COUNTRY" };
	private static final String[] ORG_COMPONENTS = { "COMPANY" };

	public BContactObjectEncoder(PIMList a_PimList) {
			super(a_PimList,
				"BEGIN:VCARD\r\nVERSION:2.1\r\n",
				"END:VCARD\r\n",
				Contact.CLASS,
				Contact.CLASS_PRIVATE,
				Contact.CLASS_PUBLIC,
				Contact.CLASS_CONFIDENTIAL);
		}
	
		@Override
		public BFields getFields() 
		{
			// The table is built on the first call and then reused, so later changes to _pimList
			// are not reflected. Every method here calls getFields() before touching _fields, so
			// call order does not matter.
			if (_fields == null) {
				_fields = new BFields(_pimList);
				_fields.setObjectId(DB_ID);
				_fields.setDatabaseId(CLIENTENUM.DatabaseId.CONTACT);
	
				// If _pimList is null or supports NAME, N maps to the structured name with
				// components. Otherwise N carries FORMATTED_NAME, which get, setStringArray and
				// checkUnsupported translate.
				if (_pimList==null || _pimList.isSupportedField(Contact.NAME)) {
				_fields.addField(Contact.NAME, "N");
				_fields.setComponents(Contact.NAME, NAME_COMPONENTS);
				} else {
					_fields.addField(Contact.FORMATTED_NAME, "N");
				}
				_fields.addField(Contact.NICKNAME, "NICKNAME");
				
				_fields.addField(Contact.BIRTHDAY, "BDAY");
				_fields.addField(Contact.TITLE, "TITLE");
				_fields.addField(Contact.ORG, "ORG");
				_fields.setComponents(Contact.ORG, ORG_COMPONENTS);
				_fields.addField(Contact.ADDR, "ADR");
				_fields.setComponents(Contact.ADDR, ADDRESS_COMPONENTS);
				// Attribute ids map to vCard type names; ADR, EMAIL and URL reuse the same ids
				// with the same names.
				_fields.addAttributes(Contact.ADDR, 8, "HOME");
				_fields.addAttributes(Contact.ADDR, 512, "WORK");
				_fields.addAttributes(Contact.ADDR, 32, "X-OTHER");
				_fields.setPreferred(Contact.ADDR, true);
				// Each TEL attribute name holds two comma-separated types that are written
				// together.
				_fields.addField(Contact.TEL, "TEL");
				_fields.addAttributes(Contact.TEL, 8, "HOME,VOICE");
				_fields.addAttributes(Contact.TEL, 9, "HOME,ASSISTANT");
				_fields.addAttributes(Contact.TEL, 10, "HOME,CAR");				
				_fields.addAttributes(Contact.TEL, 12, "HOME,FAX");
				_fields.addAttributes(Contact.TEL, 24, "HOME,CELL");
				_fields.addAttributes(Contact.TEL, 72, "HOME,PAGER");
				_fields.addAttributes(Contact.TEL, 264, "HOME,MSG");				
				_fields.addAttributes(Contact.TEL, 512, "WORK,VOICE");
				_fields.addAttributes(Contact.TEL, 513, "WORK,ASSISTANT");
				_fields.addAttributes(Contact.TEL, 514, "WORK,CAR");				
				_fields.addAttributes(Contact.TEL, 516, "WORK,FAX");
				_fields.addAttributes(Contact.TEL, 528, "WORK,CELL");
				_fields.addAttributes(Contact.TEL, 576, "WORK,PAGER");				
				_fields.addAttributes(Contact.TEL, 768, "WORK,MSG");				
				_fields.addAttributes(Contact.TEL, 32, "X-OTHER,VOICE");
				_fields.addAttributes(Contact.TEL, 33, "X-OTHER,ASSISTANT");
				_fields.addAttributes(Contact.TEL, 34, "X-OTHER,CAR");				
				_fields.addAttributes(Contact.TEL, 36, "X-OTHER,FAX");
				_fields.addAttributes(Contact.TEL, 48, "X-OTHER,CELL");
				_fields.addAttributes(Contact.TEL, 96, "X-OTHER,PAGER");				
				_fields.addAttributes(Contact.TEL, 288, "X-OTHER,MSG");				
				_fields.addAttributes(Contact.TEL, 0, "X-UNTYPED,VOICE");
				_fields.addAttributes(Contact.TEL, 1, "X-UNTYPED,ASSISTANT");
				_fields.addAttributes(Contact.TEL, 2, "X-UNTYPED,CAR");				
				_fields.addAttributes(Contact.TEL, 4, "X-UNTYPED,FAX");
				_fields.addAttributes(Contact.TEL, 16, "X-UNTYPED,CELL");
				_fields.addAttributes(Contact.TEL, 64, "X-UNTYPED,PAGER");				
				_fields.addAttributes(Contact.TEL, 256, "X-UNTYPED,MSG");				
				_fields.setPreferred(Contact.TEL, true);
				_fields.addField(Contact.EMAIL, "EMAIL");
				_fields.addAttributes(Contact.EMAIL, 8, "HOME");
				_fields.addAttributes(Contact.EMAIL, 512, "WORK");
				_fields.addAttributes(Contact.EMAIL, 32, "X-OTHER");
				_fields.setPreferred(Contact.EMAIL, true);
				_fields.addField(Contact.URL, "URL");
				_fields.addAttributes(Contact.URL, 8, "HOME");
				_fields.addAttributes(Contact.URL, 512, "WORK");
				_fields.addAttributes(Contact.URL, 0, "X-UNTYPED");
				_fields.setPreferred(Contact.URL, true);
				_fields.addField(Contact.NOTE, "NOTE");

				_fields.addField(Contact.CLASS, "CLASS");
				
				_fields.addField(Contact.PHOTO, "PHOTO");

				_fields.addField(Contact.REVISION, "REV");

			}
			return _fields;
		}
		
		@Override
	 	protected int getItemType() {
	 		return 5;
	 	}
	 	
		@Override
		public boolean isSupported(int a_FieldId, int a_AttributesId)
		{
			boolean ret = false;
			// The preferred bit is cleared before lookup, so a preferred variant is supported
			// exactly when its plain variant is.
			if (getFields() != null) {
				// strip the preferred flag
				if ((a_AttributesId & Contact.ATTR_PREFERRED) != 0) {
					a_AttributesId &= ~Contact.ATTR_PREFERRED;
				}
	
				ret = _fields.isSupported(a_FieldId, a_AttributesId);
			}
			return ret;
		}
		
		/**
		 * FORMATTED_NAME is reported as a string array to match its mapping onto the multi-part N
		 * property.
		 */
		@Override
		protected int getFieldType(int a_FieldId)
		{
			if (a_FieldId == Contact.FORMATTED_NAME) {
				return TFieldType.STRING_ARRAY;
			}
			return super.getFieldType(a_FieldId);
		}
		
		@Override
		protected String getAttributesName(int a_FieldId, int a_AttributesId) 
		{
			String ret = null;
			if (getFields() != null) {
				// Adds ",PREF" after the base name. If the plain attribute is unknown, the result
				// stays null rather than a bare ",PREF".
				if ((a_AttributesId & Contact.ATTR_PREFERRED) != 0) {
					a_AttributesId &= ~Contact.ATTR_PREFERRED;
					ret = _fields.getAttributesName(a_FieldId, a_AttributesId);
					if (ret != null) {
						ret = ret + ",PREF";
					}
				} else {
					ret = _fields.getAttributesName(a_FieldId, a_AttributesId);
				}
			}
			return ret; 
		}
		
		@Override
		protected int getAttributesId(String a_FieldName, String a_AttributesName) 
		{
			int ret = -1;
			if (getFields() != null) {
				// Inverse of getAttributesName: "HOME,PREF" drops its five-character suffix, looks
				// up "HOME" and ORs in ATTR_PREFERRED.
				if (a_AttributesName.endsWith(",PREF")) {
					String name = a_AttributesName.substring(0, a_AttributesName.length()-5);
					ret = _fields.getAttributesId(a_FieldName, name);
					ret |= Contact.ATTR_PREFERRED;
				} else {
					ret = _fields.getAttributesId(a_FieldName, a_AttributesName);
				}
			}
			return ret;
		}
		
		@Override
		protected int getRevisionId() 
		{
			// Matches the REV property registered in getFields.
			return Contact.REVISION;
		}
		
		@Override
		protected String get(int a_FieldType, int a_FieldId, int a_Index) {
			String s=null;
			// FORMATTED_NAME yields a value only at index 0 and only while an item is set; other
			// indexes give null.
			if (a_FieldId == Contact.FORMATTED_NAME) {
				if (a_Index==0 && _pimItem!=null) {
					s = getFormattedName();
				}
			} else {
				s = super.get(a_FieldType, a_FieldId, a_Index);
			}
			return s;
		}
		
		@Override
		protected void setStringArray(int a_FieldId, int a_AttributesId, String[] a_Values) {
			// Joins N parts, given as last then first, into one name: ["Smith","John"] gives "John
			// Smith", ["","John"] gives "John", and ["Smith"] or ["Smith",""] gives "Smith".
			if (a_FieldId == Contact.FORMATTED_NAME) {
				if ((a_Values.length==1)||(a_Values[1]==null)||(a_Values[1].length()==0)) {			
					// this is an already FORMATTED_NAME
					super.setString(a_FieldId,a_AttributesId,a_Values[0].trim());
				} else if ((a_Values[0]==null)||(a_Values[0].length()==0)) {			
					// multiple firstnames, without lastname
					super.setString(a_FieldId,a_AttributesId,a_Values[1].trim());
				} else {
					// standard Firstname Lastname
					super.setString(a_FieldId,a_AttributesId,a_Values[1].trim()+" "+a_Values[0].trim());
				}
			} else {
				super.setStringArray(a_FieldId,a_AttributesId,a_Values);
			}
		}

		/**
		 * Linear scan for NAME among the fields being encoded.
		 */
		private boolean hasNameId(int[] a_FieldIds) {
			for (int i=0;i<a_FieldIds.length;i++) {
				if (a_FieldIds[i]==Contact.NAME) {return true;}
			}
			return false;
		}
		
		/**
		 * Splits at the first space, so "John Smith" becomes "Smith\;John" and "Anna Maria Ruiz"
		 * becomes "Maria Ruiz\;Anna". A single word is returned unchanged, and a null or empty
		 * name gives null.
		 */
		private String getFormattedName() {
			String s = null;
			String name = _pimItem.getString(Contact.FORMATTED_NAME, 0);
			if (name!=null && name.length()>=1) {
				int i=name.indexOf(' ');
				if (i == -1) {
					// firstname with no lastname.
					s = name;
				} else {
					// household Name
					s = name.substring(i+1).trim()+"\\;"+name.substring(0,i);
				}
			}
			return s;
		}
		
		@Override
		protected void checkUnsupported(int[] a_FieldIds, OutputStream a_Out, int a_FieldId, int a_AttributesId)
		                               throws SyncException {
			// When FORMATTED_NAME is encoded and NAME is not among the fields, an N property is
			// still written, built from the formatted name.
			if (a_FieldId == Contact.FORMATTED_NAME && !hasNameId(a_FieldIds)) {
				// a formatted name without a structured name field
				// --> encode the formatted name as the structured name.
				super.encode(a_Out, Contact.NAME, 0, getFormattedName(), null);
			}
		}

		@Override
		protected boolean isCompound(int a_FieldId) {
			// These four fields are the ones whose values are made of several components.
			return a_FieldId == Contact.NAME || a_FieldId == Contact.FORMATTED_NAME || a_FieldId==Contact.ADDR || a_FieldId==Contact.ORG;
		}
	
	/**
	 * Holds a field id, attribute id and string value. It is an inner class, so each instance
	 * needs an enclosing encoder.
	 */
	public class TStringField {
		public TStringField(int a_Field, int a_Attribute, String a_Value) {
			Field = a_Field;
			Attribute = a_Attribute;
			Value = a_Value;
		}
		public int Field;
		public int Attribute;
		public String Value;
	}
}
