/*
 * Adapts a PIM item to the generic vObject encoder. encode(PIMItem) and decode(...) store the item
 * in _pimItem and then hand over to the inherited encode() or decode(), and the accessors
 * overridden here read from or write to that stored item. The item is therefore shared state that
 * must be set first: getters fall back to null or 0 without it, while setters use it directly. The
 * CLASS field is handled separately in both directions, translated between the words PRIVATE,
 * PUBLIC and CONFIDENTIAL and the three int codes given to the constructor. Each setter logs the
 * add exceptions it catches instead of rethrowing them.
 */
package com.dalvato.sync.encoder.pim;

import com.dalvato.sync.BSyncDBLogger;
import com.dalvato.sync.BUtils;
import com.dalvato.sync.pim.FieldFullException;
import com.dalvato.sync.pim.PIMItem;
import com.dalvato.sync.pim.PIMList;
import com.dalvato.sync.pim.UnsupportedFieldException;

import java.io.OutputStream;
import java.util.Date;

/**
 * A VObject (similar to a PIMItem) refers to the
 * notion of a vCard/vCal vs PIM for items present in the device memory.
 */
public class BPimObjectEncoder extends BVObjectEncoder {

    /**
     * The PIMList for the encoder.
     */
    protected PIMList _pimList;

    /**
     * Private class index
     */
    protected int _classPrivateIndex;

    /**
     * Public class index
     */
    protected int _classPublicIndex;

    /**
     * Confidential class index
     */
    protected int _classConfidentialIndex;

    /**
     * Index of the class field
     */
    protected int _classIndex;

    /**
     * The current item.
     */
    protected PIMItem _pimItem;
    
    /**
     * Canonical text of the CLASS values: getClassField returns these exact uppercase strings,
     * while setClassField matches input against them ignoring case and surrounding spaces.
     */
    private static final String CLASS_PRIVATE = "PRIVATE";

    private static final String CLASS_PUBLIC = "PUBLIC";

    private static final String CLASS_CONFIDENTIAL = "CONFIDENTIAL";


    /**
     * Constructor.
     * 
     * @param aPimList The PIMList
     * @param pVObjectHeader Header beginning the object (vCard, vCal etc...)
     * @param pVObjectFooter Footer ending the object (vCard, vCal etc...)
     * @param aClassIndex The CLASS field index
     * @param aClassPrivateIndex The private class index value
     * @param aClassPublicIndex The public class index value
     * @param aClassConfidentialIndex The confidential class index value
     */
    public BPimObjectEncoder(PIMList aPimList, String pVObjectHeader,
            String pVObjectFooter, int aClassIndex, int aClassPrivateIndex,
            int aClassPublicIndex, int aClassConfidentialIndex) {
        super(pVObjectHeader, pVObjectFooter);
        // The list is kept for field type lookups and for labels in removal logs; the current item
        // is not set here but by encode or decode.
        this._pimList = aPimList;
        this._classIndex = aClassIndex;
        this._classPrivateIndex = aClassPrivateIndex;
        this._classPublicIndex = aClassPublicIndex;
        this._classConfidentialIndex = aClassConfidentialIndex;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalvato.sync.encoder.pim.BVObjectEncoder#get(int, int, int)
     */
    protected String get (int aFieldType, int aFieldId, int pos) {
        // CLASS values are stored as int codes and come back as their text name instead of going
        // through the generic path; an unknown code yields null.
        if (aFieldId == this._classIndex) {
            return getClassField(pos);
        }
        return super.get(aFieldType, aFieldId, pos);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalvato.sync.encoder.pim.BVObjectEncoder#getItemType()
     */
    protected int getItemType() {
        return -1; // We dont mind about the CONTACT or GROUP type
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalvato.sync.encoder.pim.BVObjectEncoder#getFilledFields()
     */
    protected int[] getFilledFields() {
        // Without a current item no field ids are reported, so the caller gets null rather than an
        // empty array.
        return (_pimItem == null) ? null : _pimItem.getFields();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalvato.sync.encoder.pim.BVObjectEncoder#removeField(int)
     */
    protected void removeField(int aFieldId) {
        if (_pimItem != null) {
            try {
                // The count is taken once before removing, and each removal at index 0 shifts the
                // rest down. Example: 3 values gives three removeValue(id, 0) calls. A removal
                // that throws is logged and the loop still makes the same number of attempts.
                int nbFields = _pimItem.countValues(aFieldId);
                // Each removal shifts the remaining values down, so always remove the first one
                for (int j = 0; nbFields > j; j++) {
                    try {
                        _pimItem.removeValue(aFieldId, 0);
                    } catch (Exception e) {
                        BSyncDBLogger
                                .debug("Exception while removing field : "
                                        + _pimList.getFieldLabel(aFieldId));
                    }
                }
            } catch (Exception e) {
                // This outer catch covers a failure of countValues itself, which has no per-field
                // label in its message.
                BSyncDBLogger.debug("Exception while removing field");
            }
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalvato.sync.encoder.pim.BVObjectEncoder#getFieldType(int)
     */
    protected int getFieldType(int aFieldId) {
        // Maps the PIM list data type to the encoder field type
        int aDataType = _pimList.getFieldDataType(aFieldId);
        
        // Any data type outside the six listed maps to TFieldType.UNKNOWN.
        int dataType;
        switch (aDataType) {
            case PIMItem.BINARY:
                dataType = TFieldType.BINARY;
                break;
            case PIMItem.BOOLEAN:
                dataType = TFieldType.BOOLEAN;
                break;
            case PIMItem.DATE:
                dataType = TFieldType.DATE;
                break;
            case PIMItem.INT:
                dataType = TFieldType.INT;
                break;
            case PIMItem.STRING:
                dataType = TFieldType.STRING;
                break;
            case PIMItem.STRING_ARRAY:
                dataType = TFieldType.STRING_ARRAY;
                break;
            default:
                dataType = TFieldType.UNKNOWN;

        }
        return dataType;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalvato.sync.encoder.pim.BVObjectEncoder#countValues(int)
     */
    protected int countValues(int aFieldId) {
        return (_pimItem == null) ? 0 : _pimItem.countValues(aFieldId);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalvato.sync.encoder.pim.BVObjectEncoder#getAttributes(int,
     *      int)
     */
    protected int getAttributes(int aFieldId, int aPos) {
        // Without a current item these accessors return 0 or null, so reading never requires the
        // item to be set; aPos selects one of several values of the same field.
        return (_pimItem == null) ? 0 : _pimItem.getAttributes(aFieldId, aPos);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalvato.sync.encoder.pim.BVObjectEncoder#getBinary(int, int)
     */
    protected byte[] getBinary(int aFieldId, int aPos) {
        return (_pimItem == null) ? null : _pimItem.getBinary(aFieldId, aPos);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalvato.sync.encoder.pim.BVObjectEncoder#getInt(int, int)
     */
    protected int getInt(int aFieldId, int aPos) {
        return (_pimItem == null) ? 0 : _pimItem.getInt(aFieldId, aPos);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalvato.sync.encoder.pim.BVObjectEncoder#getDate(int, int)
     */
    protected Date getDate(int aFieldId, int aPos) {
        if (_pimItem == null) {
            return null;
        } else {
            BSyncDBLogger.debug("the field " + aFieldId + " returns the date "
                    + new Date(_pimItem.getDate(aFieldId, aPos)));
            // The PIM item keeps dates as a long millisecond count, which is wrapped into a Date
            // here; the value is read twice, once for the debug log.
            return new Date(_pimItem.getDate(aFieldId, aPos));
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalvato.sync.encoder.pim.BVObjectEncoder#getString(int, int)
     */
    protected String getString(int aFieldId, int aPos) {
        return (_pimItem == null) ? null : _pimItem.getString(aFieldId, aPos);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalvato.sync.encoder.pim.BVObjectEncoder#getStringArray(int,
     *      int)
     */
    protected String[] getStringArray(int aFieldId, int aPos) {
        return (_pimItem == null) ? null : _pimItem.getStringArray(aFieldId,
                aPos);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalvato.sync.encoder.pim.BVObjectEncoder#getBoolean(int, int)
     */
    protected String getBoolean(int aFieldId, int aPos) {
        // Boolean fields always read as null, and setBoolean stores nothing, so they are not
        // carried through an encode and decode.
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalvato.sync.encoder.pim.BVObjectEncoder#setInt(int, int,
     *      String)
     */
    protected void setInt(int aFieldId, int aAttributesId, String aValue) {
        // The CLASS field arrives as text rather than a number, so it bypasses parseInt and goes
        // through setClassField.
        if (aFieldId == _classIndex) {
            setClassField(aAttributesId, aValue);
        } else {
            if ((aValue != null) && aValue.length() != 0) {
                // A non-numeric value throws NumberFormatException out of this method, since only
                // FieldFullException is caught below; null or empty values add nothing.
                int v = Integer.parseInt(aValue);
                try {
                    _pimItem.addInt(aFieldId, aAttributesId, v);
                } catch (FieldFullException e) {
                    BSyncDBLogger.debug(e);
                }
            }
        }
    }

    /**
     * Convert an UTC formatted date to a standard date
     * 
     * @param sUTCDate The UTC date to convert
     * @return Date The Date from the UTC encoded string.
     */
    protected Date UTCToDate(String sUTCDate) {
        // Parsing is delegated to BUtils with both flags false; dateToUTC is the matching
        // conversion for encoding.
        return BUtils.UTCToDate(sUTCDate, false, false);
    }

    /**
     * Adds one date value parsed from a vObject date string, skipping null or empty strings.
     * UTCToDate must return a Date, because getTime is called on it. A field that is full, rejects
     * the value or is unsupported is only logged.
     */
    protected void setDate(int aFieldId, int aAttributesId, String aValue) {
        if ((aValue != null) && aValue.length() != 0) {
            Date date = UTCToDate(aValue);
            long lTime = date.getTime();
            try {
                _pimItem.addDate(aFieldId, aAttributesId, lTime);
                BSyncDBLogger.debug("date of field " + aFieldId + "/" +
                        getFieldName(aFieldId) + " set to " + new Date(lTime));
            } catch (FieldFullException e) {
                BSyncDBLogger.debug(e);
            } catch (IllegalArgumentException e) {
                BSyncDBLogger.debug(e);
            } catch (UnsupportedFieldException e) {
                BSyncDBLogger.debug(e);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalvato.sync.encoder.pim.BVObjectEncoder#setString(int, int,
     *      java.lang.String)
     */
    protected void setString(int aFieldId, int aAttributesId, String aValue) {
        if ((aValue != null) && aValue.length() != 0)
            try {
                // Values are appended with addString, not replaced, so decoding the same property
                // twice adds two values until the field reports it is full.
                _pimItem.addString(aFieldId, aAttributesId, aValue);
            } catch (FieldFullException e) {
                BSyncDBLogger.debug("Max nb of values reached for field "
                        + aFieldId + " attributes " + aAttributesId);
                BSyncDBLogger.debug(e);
            }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalvato.sync.encoder.pim.BVObjectEncoder#setStringArray(int,
     *      int, java.lang.String[])
     */
    protected void setStringArray(int aFieldId, int aAttributesId,
            String[] aValue) {
        // allNull stays true for a null array or for one whose entries are all null or empty, and
        // in that case nothing is added.
        boolean allNull = true;
        if (aValue != null) {
            for (int i = 0; i < aValue.length; i++) {
                if (aValue[i] != null && aValue[i].length() > 0) {
                    allNull = false;
                    break;
                }
            }
        }
        if (!allNull) {
            // The target length comes from the item's own list, not from the input, so the value
            // is padded or cut to fit. Example: size 5 and input {"Doe", "John", ""} give {"Doe",
            // "John", null, null, null}; with size 2 and four entries, the last two are dropped. A
            // size of 0 or less adds nothing.
            int size = this._pimItem.getPIMList().stringArraySize(aFieldId);
            if (size > 0) {
                String[] newValue = new String[size];
                for (int i = 0; i < size; i++) {
                    /* fill with appropriate string */
                    if (i < aValue.length) {
                        if (aValue[i] != null && aValue[i].length() > 0) {
                            newValue[i] = aValue[i];
                        } else {
                            newValue[i] = null;
                        }
                    } else {
                        newValue[i] = null;
                    }
                }
                try {
                    // Only FieldFullException is handled here, and it is logged without the
                    // exception itself.
                    _pimItem.addStringArray(aFieldId, aAttributesId, newValue);
                } catch (FieldFullException e) {
                    BSyncDBLogger.debug("Max nb of values reached for field "
                            + aFieldId + " attributes " + aAttributesId);
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalvato.sync.encoder.pim.BVObjectEncoder#setBoolean(int, int,
     *      java.lang.String)
     */
    protected void setBoolean(int aFieldId, int aAttributesId, String aValue) {
        // Boolean fields are ignored
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalvato.sync.encoder.pim.BVObjectEncoder#setBinary(int, int,
     *      byte[])
     */
    protected void setBinary(int aFieldId, int aAttributesId, byte[] aValue) {
        if ((aValue != null) && aValue.length != 0) {
            try {
                // The whole array is passed, from offset 0 to its full length; a null or empty
                // array adds nothing.
                _pimItem.addBinary(aFieldId, aAttributesId, aValue, 0, aValue.length);
            } catch (FieldFullException e) {
                BSyncDBLogger.debug(e);
            } catch (IllegalArgumentException e) {
                BSyncDBLogger.debug(e);
            } catch (UnsupportedFieldException e) {
                BSyncDBLogger.debug(e);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalvato.sync.encoder.pim.BVObjectEncoder#setForUpdate(boolean)
     */
    protected void setForUpdate(boolean forUpdate) {
    }

    /*
     * Encode a single item
     */
    public byte[] encode(PIMItem aPimItem) throws SyncException {
        // The item must be in place before the inherited encode runs, because every accessor here
        // reads _pimItem; it stays set after the call.
        this._pimItem = aPimItem;
        return encode();
    }

    /*
     * Decode a single item
     */
    public int decode(boolean pForUpdate, byte[] aBuffer, PIMItem aPimItem)
            throws SyncException {
        // Decoded fields are added to aPimItem through the setters above; pForUpdate is passed on
        // unchanged.
        this._pimItem = aPimItem;
        return decode(pForUpdate, aBuffer);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalvato.sync.encoder.pim.BVObjectEncoder#convertItemBeforeCommit
     *      (com.dalvato.sync.pim.PIMItem)
     */
    public void convertItemBeforeCommit(PIMItem pimItem) {
    }

    /**
     * Set the CLASS field
     * 
     * @param aAttributesId The field attributes
     * @param aValue The field value
     */
    protected void setClassField(int aAttributesId, String aValue) {
        if ((aValue != null) && aValue.length() != 0) {
            try {
                // The value is trimmed and compared ignoring case, so " private " stores
                // _classPrivateIndex under the CLASS field; any other word is logged and nothing
                // is added.
                if (CLASS_PRIVATE.equalsIgnoreCase(aValue.trim())) {
                    _pimItem.addInt(_classIndex, aAttributesId,
                            _classPrivateIndex);
                } else if (CLASS_PUBLIC.equalsIgnoreCase(aValue.trim())) {
                    _pimItem.addInt(_classIndex, aAttributesId,
                            _classPublicIndex);
                } else if (CLASS_CONFIDENTIAL.equalsIgnoreCase(aValue.trim())) {
                    _pimItem.addInt(_classIndex, aAttributesId,
                            _classConfidentialIndex);
                } else {
                    BSyncDBLogger.debug("The value " + aValue +
                            " is not a valid value for the CLASS field");
                }
            } catch (FieldFullException e) {
                BSyncDBLogger.debug("Max nb of values reached for field "
                        + _classIndex + " attributes " + aAttributesId);
                BSyncDBLogger.debug(e);
            }
        }
    }

    /**
     * Reads the CLASS code at position pos and turns it back into its uppercase name; with no
     * item, or with a code that matches none of the three, it returns null.
     */
    protected String getClassField(int pos) {
        if (_pimItem == null) {
            return null;
        } else {
            int classType = _pimItem.getInt(_classIndex, pos);
            // When two constructor codes are equal, the first match in the order private, public,
            // confidential wins, so the returned text can differ from the word that was decoded.
            if (classType == _classPrivateIndex) {
                return CLASS_PRIVATE;
            } else if (classType == _classPublicIndex) {
                return CLASS_PUBLIC;
            } else if (classType == _classConfidentialIndex) {
                return CLASS_CONFIDENTIAL;
            } else {
                return null;
            }
        }
    }

    /**
     * Encoding-side counterpart of UTCToDate, also delegating to BUtils.
     */
    protected String dateToUTC(Date aDate) {
        return BUtils.dateToUTC(aDate);
    }

    /**
     * Left empty here, so a call has no effect and throws nothing.
     */
    protected void checkUnsupported(int[] pimFields, OutputStream out,
            int aFieldId, int aAttributesId) throws SyncException {
    }
}
