/*
 * Adapts a PIM list to the sync engine as an abstract connector; subclasses supply the encoder,
 * item creation, display names and determining-field hashes. init must run first: it reads
 * TPimConnectorParameters from the "UI" entry, opens the list and decides whether items are told
 * apart by a uid field or by a hash, and whether hash codes are reported. open, getDataStore and
 * setDataStore exchange field capabilities through the encoder's BFields. Ids are walked with
 * createListIds, hasNextId and nextSyncId, and getEntry encodes items. addEntry and replaceEntry
 * decode incoming data into items and commit them through setPimItem.
 */
package com.dalvato.sync.connector.pim;

import android.content.Context;

import com.dalvato.sync.BSyncDBLogger;
import com.dalvato.sync.connector.TConnectorCapabilities;
import com.dalvato.sync.encoder.pim.BFields;
import com.dalvato.sync.encoder.pim.BPimObjectEncoder;
import com.dalvato.sync.encoder.pim.SyncException;
import com.dalvato.sync.encoder.pim.TSyncId;
import com.dalvato.sync.engine.TSyncItem;
import com.dalvato.sync.parser.TDataStore;
import com.dalvato.sync.parser.TEncodingInf;
import com.dalvato.sync.parser.TPropParam;
import com.dalvato.sync.parser.TProperty;
import com.dalvato.sync.parser.TSyncCapabilities;
import com.dalvato.sync.pim.Contact;
import com.dalvato.sync.pim.ContactIdEnumeration;
import com.dalvato.sync.pim.ContactList;
import com.dalvato.sync.pim.PIM;
import com.dalvato.sync.pim.PIMException;
import com.dalvato.sync.pim.PIMItem;
import com.dalvato.sync.pim.PIMList;
import com.dalvato.sync.pim.UnsupportedFieldException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class BPimConnector
{
  /**
   * Opened by openDatabase during init; closed and set to null by terminate.
   */
  protected PIMList _pimList;

  /**
   * Item cache shared by the getEntry methods, which reload it when null and clear it in finally;
   * hasNextId also clears it once the ids run out.
   */
  protected PIMItem _currentPimItem;

  /**
   * List type passed to openPIMList.
   */
  protected int _pimListType;

  /**
   * Built by createListIds; set to null by hasNextId when exhausted, and by close.
   */
  protected Enumeration<TSyncId> _ids;

  protected PIM _pim;

  /**
   * Null until init completes without throwing.
   */
  private TConnectorCapabilities _capabilities;

  /**
   * Field index checked in init to set _useUid; getId reads value 0 of this field as the item id.
   */
  protected int _uidIndex;

  /**
   * Field index used only in init: if the list supports it, no hash codes are reported.
   */
  private int _revisionIndex;

  /**
   * Lets getEntry(String[]) build the id list on its first call only.
   */
  private boolean _firstGet;

  /**
   * True when the revision field is unsupported; setPimItem computes a hash code only in that
   * case.
   */
  protected boolean _useHashCode;

  /**
   * True when the uid field is supported; selects both the item lookup in getPimItem and the id
   * scheme in getId.
   */
  protected boolean _useUid;

  /**
   * Taken from the "UI" parameter in init; supplies GroupId for opening the list and Context for
   * PIM and the contact count.
   */
  private TPimConnectorParameters _parameters;

  protected String _encodingContentType;

  protected String _encodingVersion;

  /**
   * Expected to be set by initEncoder; every encode, decode and BFields access goes through it.
   */
  protected BPimObjectEncoder _pimObjectEncoder;

  private String _clientDbName;

  /**
   * Set to true only in open, when the field definitions fail to load.
   */
  private boolean _sendDevInf;

  /** Utils to create an ID in case of error while writing this item */
  protected long _virtualId;

  /** Number of committed items since the last forced gc */
  private int _count;

  /**
   * Prefix marking properties that carry a field's component list; getSyncCapabilities adds it and
   * setDataStore strips it, e.g. "X-COMPOUND-N" becomes "N".
   */
  private static final String COMPOUND = "X-COMPOUND-";

  /**
   * Name of the property parameter that lists a field's attribute values.
   */
  private static final String TYPE = "TYPE";

  /**
   * Only stores the settings; nothing is opened here, so init must run before the list is used.
   */
  public BPimConnector(int a_PimListType, String a_ClientDbName,
      String a_EncodingContentType, String a_EncodingVersion, int a_UidIndex,
      int a_RevisionIndex)
  {
    _pimListType = a_PimListType;

    _clientDbName = a_ClientDbName;

    _encodingContentType = a_EncodingContentType;
    _encodingVersion = a_EncodingVersion;

    _uidIndex = a_UidIndex;
    _revisionIndex = a_RevisionIndex;

    _firstGet = true;

    _virtualId = System.currentTimeMillis();

    _count = 0;
  }


  /**
   * Returns null until init has built the capabilities.
   */
  public final TConnectorCapabilities getCapabilities()
  {
    return _capabilities;
  }


  /**
   * Opens the list read-write in the group from the parameters; _pim and _parameters must already
   * be set by init.
   */
  protected void openDatabase() throws PIMException
  {
    _pimList = _pim.openPIMList(_pimListType,
        PIM.READ_WRITE, _parameters.GroupId);
  }


  /**
   * Subclasses must assign _pimObjectEncoder here; open, getSyncCapabilities and setDataStore call
   * it before touching the fields.
   */
  protected abstract void initEncoder();


  /**
   * The parameters must map "UI" to a TPimConnectorParameters. A missing PIM instance or a
   * PIMException becomes DATABASE_OPEN_ERROR, and a SecurityException becomes SECURITY_ERROR.
   */
  public void init(Hashtable<String, Object> a_Parameters,
      DataInputStream a_DataInput) throws SyncException
  {
    BSyncDBLogger.debug("init() " + _clientDbName);

    _parameters = (TPimConnectorParameters) a_Parameters.get("UI");
    _pim = PIM.getInstance(_parameters.Context);

    if (_pim == null)
    {
      BSyncDBLogger.debug("_pim == null");
      throw new SyncException(SyncException.DATABASE_OPEN_ERROR);
    }

    try
    {
      openDatabase();
    }
    catch (PIMException ex)
    {
      BSyncDBLogger.debug("init() - PIMException reason = " + ex.getReason());
      BSyncDBLogger.debug(ex);
      BSyncDBLogger.debug("/init()");
      throw new SyncException(SyncException.DATABASE_OPEN_ERROR);
    }
    catch (SecurityException ex)
    {
      BSyncDBLogger.debug("init() - SecurityException");
      BSyncDBLogger.debug(ex);
      BSyncDBLogger.debug("/init()");
      throw new SyncException(SyncException.SECURITY_ERROR);
    }

    // With a revision field the engine gets no hash codes; without one, setPimItem computes one
    // per committed item.
    if (_pimList.isSupportedField(_revisionIndex))
    {
      BSyncDBLogger.debug("Revision, useHashCode=false");
      _useHashCode = false;
    }
    else
    {
      BSyncDBLogger.debug("No revision, useHashCode=true");
      _useHashCode = true;
    }

    // Without a uid, items are told apart by getDeterminingFieldsHashCode, which makes getPimItem
    // scan the whole list.
    if (_pimList.isSupportedField(_uidIndex))
    {
      BSyncDBLogger.debug("Uid field supported.");
      _useUid = true;
    }
    else
    {
      BSyncDBLogger.debug("No uid, going to use a hashcode of determining "
          + "fields to determine a unique item");
      _useUid = false;
    }

    BSyncDBLogger.debug("/init()");

    // Built only after the list opened, so a failed init leaves getCapabilities returning null.
    _capabilities = new TConnectorCapabilities();
    _capabilities.UseHashCode = _useHashCode;
    _capabilities.UseMapping = true;
    _capabilities.UseSoftDelete = false;
    _capabilities.IsHierarchical = false;
    _capabilities.SupportTruncatedItem = false;
    _capabilities.OneItemPerPackage = false;
    _capabilities.FolderContentType = null;
    _capabilities.ContentType = null;
  }


  /**
   * A failure while closing is logged and swallowed; the references are cleared either way.
   */
  public void terminate()
  {
    try
    {
      _pimList.close();
    }
    catch (PIMException ex)
    {
      BSyncDBLogger.debug(ex);
    }

    _pimList = null;
    _pim = null;
  }


  /**
   * Drops only the encoder and the id enumeration; the list stays open until terminate.
   */
  public void close(DataOutputStream a_DataOutput) throws SyncException
  {
    _pimObjectEncoder = null;
    _ids = null;
  }


  /**
   * Both arguments are ignored: every id in the list is enumerated in MODE_ID mode. PIM and
   * security errors become LIST_IDS_ERROR and SECURITY_ERROR.
   */
  public void createListIds(boolean a_Refresh, long a_LastSync)
    throws SyncException
  {
    BSyncDBLogger.debug("createListIds");

    try
    {
      _ids = _pimList.ids(ContactIdEnumeration.MODE_ID);
    }
    catch (PIMException e)
    {
      throw new SyncException(SyncException.LIST_IDS_ERROR);
    }
    catch (SecurityException e)
    {
      throw new SyncException(SyncException.SECURITY_ERROR);
    }

    BSyncDBLogger.debug("/createListIds");
  }


  /**
   * Always reports 0.
   */
  public int getCount()
  {
    return 0;
  }


  /**
   * Advertises one encoding built from the content type and version, used for both sending and
   * receiving, with a fixed list of three sync mode codes.
   */
  public TDataStore getDataStore()
  {
    TDataStore datastore = new TDataStore();

    datastore.SourceRef = _clientDbName;
    datastore.EncodingPref = new TEncodingInf();
    datastore.EncodingPref.ContentType = _encodingContentType;
    datastore.EncodingPref.Version = _encodingVersion;

    datastore.Encoding = new TEncodingInf[1];
    datastore.Encoding[0] = datastore.EncodingPref;

    datastore.DecodingPref = datastore.EncodingPref;
    datastore.Decoding = datastore.Encoding;
    datastore.FilterRx = null;

    datastore.SyncModes = new int[]
    { 3, 4, 6 };

    datastore.SyncCapabilities = new TSyncCapabilities[1];
    // May be null when the encoder has no fields.
    datastore.SyncCapabilities[0] = getSyncCapabilities();
    datastore.FilterCapabilities = null;
    datastore.SupportHierarchicalSync = false;
    datastore.MaxGuidSize = 0;
    datastore.Memory = null;

    return datastore;
  }


  public boolean hasNextFolderId()
  {
    return false;
  }


  public TSyncId nextFolderId()
  {
    return null;
  }


  /**
   * Besides answering, it clears _ids and _currentPimItem once the enumeration is empty, so later
   * calls return false until createListIds runs again.
   */
  public boolean hasNextId()
  {
    boolean moreElements = false;
    if (_ids != null)
    {
      moreElements = _ids.hasMoreElements();
      if (!moreElements)
      {
        BSyncDBLogger.debug("hasNextId - no more elements");
        _currentPimItem = null;
        _ids = null;
      }
    }

    return moreElements;
  }


  /**
   * Always returns null.
   */
  public String nextId()
  {
    return null;
  }


  /**
   * Reads the next id, retrying while elements remain if reading throws. A null element returns
   * null at once, and if the last attempt still threw, null is returned. E.g. if element 2 throws
   * and element 3 reads fine, element 3 is returned.
   */
  public TSyncId nextSyncId()
  {
    boolean error;
    TSyncId id = null;

    if (hasNextId())
    {
      do
      {
        error = false;

        try
        {
          id = _ids.nextElement();
          BSyncDBLogger.debug("nextId()");

          if (id == null)
          {
            BSyncDBLogger.debug("nextId - id is null");
            return null;
          }
        }
        catch (Throwable ex)
        {
          BSyncDBLogger.debug(ex);
          BSyncDBLogger.debug("nextId() - create new id");

          error = true;
        }
      }
      while (error && hasNextId());

      if (error)
      {
        BSyncDBLogger.debug("nextId - error");
        id = null;
      }

      return id;
    }
    else
    {
      BSyncDBLogger.debug("nextId - no more id");
      return null;
    }
  }


  /**
   * Hashes the string built by appendPimItem with String.hashCode, so items whose
   * encoder-supported fields render identically get the same value.
   */
  public int getAllFieldsHashCode(PIMItem a_PimItem)
  {
    StringBuffer item = new StringBuffer(300);
    BSyncDBLogger.debug("getAllFieldsHashCode()");
    appendPimItem(a_PimItem, item);
    BSyncDBLogger.debug("/getAllFieldsHashCode() - " + item.toString());
    return item.toString().hashCode();
  }


  /**
   * Linear search; a null field array counts as nothing filled.
   */
  private boolean isFilledField(int[] a_Fields, int a_FieldId)
  {
    if (a_Fields != null)
    {
      for (int i = 0; i < a_Fields.length; i++)
      {
        if (a_FieldId == a_Fields[i])
        {
          return true;
        }
      }
      return false;
    }
    else
    {
      return false;
    }
  }


  /**
   * For each encoder-supported field the item fills, appends the field id and 0x1E, then each
   * value. E.g. STRING field 5 holding "Ann" with attributes 0 gives "5", 0x1E, "Ann", 0x1E, "0",
   * 0x1E, 0x1E, the last separator coming after the switch. BINARY and BOOLEAN add only
   * separators, and an extended field with an empty value adds only its id. _pimObjectEncoder must
   * be set, and a null item throws IllegalArgumentException.
   */
  protected void appendPimItem(PIMItem a_PimItem, StringBuffer a_ItemBuffer)
  {
    int a_Value = 0;

    if (a_PimItem == null)
    {
      throw new IllegalArgumentException("the parameter a_PimItem is null in "
          + "getAllFieldsHashCode()");
    }

    // fields filled in the item
    int[] filledFields = a_PimItem.getFields();
    // fields supported by the encoder
    int[] supportedfields = _pimObjectEncoder.getFields().getSupportedFields();

    for (int i = 0; i < supportedfields.length; i++)
    {
      // A failure inside one field is logged and that field is skipped; anything already appended
      // for it stays in the buffer.
      try
      {
        // take all values, convert them to strings,
        // and append them in a StringBuffer

        if (isFilledField(filledFields, supportedfields[i]))
        {
          BSyncDBLogger.debug(">>>Field " + (i + 1) + "/"
              + supportedfields.length + ", Label="
              + _pimList.getFieldLabel(supportedfields[i]));

          // append field number
          a_ItemBuffer.append(supportedfields[i]);

          // append FS (field separator)
          a_ItemBuffer.append((char) 0x1E);

          if (_pimObjectEncoder.getFields().isExtended(supportedfields[i]))
          {
            // get value for this extended field
            String extendedFieldValue = getExtendedFieldValue(a_PimItem, supportedfields[i]);
            if (extendedFieldValue != null && !"".equals(extendedFieldValue))
            {
              a_ItemBuffer.append(extendedFieldValue);
              a_ItemBuffer.append((char) 0x1E);
            }
          }
          else
          {
            for (int j = 0; j < a_PimItem.countValues(supportedfields[i]); j++)
            {
              BSyncDBLogger.debug("Value pos " + j);
              switch (_pimList.getFieldDataType(supportedfields[i]))
              {
                case PIMItem.BINARY:
                {
                  BSyncDBLogger.debug("PIMItem.BINARY");
                }
                  break;

                case PIMItem.BOOLEAN:
                {
                  BSyncDBLogger.debug("PIMItem.BOOLEAN");
                }
                  break;

                case PIMItem.DATE:
                {
                  BSyncDBLogger.debug("PIMItem.DATE. Value="
                      + new Date(a_PimItem.getDate(supportedfields[i], j)));
                  a_ItemBuffer.append(a_PimItem.getDate(supportedfields[i], j));
                  a_ItemBuffer.append((char) 0x1E);

                  a_ItemBuffer.append(getAttributes(a_PimItem,
                      supportedfields[i], j));
                  a_ItemBuffer.append((char) 0x1E);
                }
                  break;

                case PIMItem.INT:
                {
                  BSyncDBLogger.debug("PIMItem.INT. Value="
                      + a_PimItem.getInt(supportedfields[i], j));
                  a_ItemBuffer.append(a_PimItem.getInt(supportedfields[i], j));
                  a_ItemBuffer.append((char) 0x1E);

                  a_ItemBuffer.append(getAttributes(a_PimItem,
                      supportedfields[i], j));
                  a_ItemBuffer.append((char) 0x1E);
                }
                  break;

                case PIMItem.STRING:
                {
                  BSyncDBLogger.debug("PIMItem.STRING");
                  String sValue = a_PimItem.getString(supportedfields[i], j);
                  BSyncDBLogger.debug("Value=" + sValue);
                  a_ItemBuffer.append(sValue);
                  a_ItemBuffer.append((char) 0x1E);

                  a_Value = getAttributes(a_PimItem, supportedfields[i], j);
                  BSyncDBLogger.debug("Attributes=" + a_Value);
                  a_ItemBuffer.append(a_Value);
                  a_ItemBuffer.append((char) 0x1E);
                }
                  break;

                case PIMItem.STRING_ARRAY:
                {
                  BSyncDBLogger.debug("PIMItem.STRING_ARRAY");
                  String sValue;

                  String[] a_Items = a_PimItem.getStringArray(
                      supportedfields[i], j);
                  // A null or empty element adds only its separator, so element positions still
                  // shape the string.
                  for (int k = 0; k < a_Items.length; k++)
                  {
                    BSyncDBLogger.debug("Element[" + k + "]");
                    if (a_Items[k] != null
                        && a_Items[k].length() > 0)
                    {
                      sValue = a_Items[k];
                      a_ItemBuffer.append(sValue);
                    }

                    a_ItemBuffer.append((char) 0x1E);
                  }

                  a_ItemBuffer.append(getAttributes(a_PimItem,
                      supportedfields[i], j));
                  a_ItemBuffer.append((char) 0x1E);
                }
                  break;

              }
              a_ItemBuffer.append((char) 0x1E);
            }
          }
        }
      }
      catch (Throwable a_Throwable)
      {
        BSyncDBLogger.debug("getAllFieldsHashCode - "
            + "Can get values of field " + supportedfields[i]);
        BSyncDBLogger.debug(a_Throwable);
      }
    }

  }


  /**
   * Returns 0 when the item rejects the field or index, so attributes never stop the hashing.
   */
  public int getAttributes(PIMItem a_PimItem, int a_FieldId, int a_ValueIndex)
  {
    int nAttributes;

    try
    {
      nAttributes = a_PimItem.getAttributes(a_FieldId, a_ValueIndex);
    }
    catch (IllegalArgumentException e)
    {
      nAttributes = 0;
    }
    catch (IndexOutOfBoundsException e)
    {
      nAttributes = 0;
    }
    catch (UnsupportedFieldException e)
    {
      nAttributes = 0;
    }


    return nAttributes;
  }


  /**
   * Subclasses return a new empty item, which setPimItem fills and commits on an add.
   */
  abstract protected PIMItem createItem();


  /**
   * setPimItem replaces ClientId with the new item's id. The returned TSyncId carries that id and
   * the hash code, which is 0 when _useHashCode is false. Any error other than SyncException
   * becomes ITEM_INVALID.
   */
  public TSyncId addEntry(TSyncId a_ParentId, TSyncItem a_SyncItem)
    throws SyncException
  {
    BSyncDBLogger.debug("addEntry()");

    long hashcode;
    try
    {
      hashcode = setPimItem(a_SyncItem, false);
      return new TSyncId(a_SyncItem.ClientId, null, hashcode, false, true);
    }
    catch (SyncException ex)
    {
      BSyncDBLogger.debug("problem adding item " + new String(a_SyncItem.Data));
      BSyncDBLogger.debug(ex);
      throw ex;
    }
    catch (Exception ex)
    {
      BSyncDBLogger.debug("problem adding item " + new String(a_SyncItem.Data));
      BSyncDBLogger.debug(ex);
      throw new SyncException(SyncException.ITEM_INVALID);
    }
  }


  /**
   * Looks up the item by a_SyncItem.ClientId, not by a_Id; a_Id, when given, only receives the new
   * hash code.
   */
  public int replaceEntry(TSyncId a_Id, TSyncItem a_SyncItem)
    throws SyncException
  {
    BSyncDBLogger.debug("replaceEntry() ");

    try
    {
      int hashcode = setPimItem(a_SyncItem, true);
      if (a_Id != null)
      {
        a_Id.setHashcode(hashcode);
      }

      return hashcode;
    }
    catch (SyncException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      BSyncDBLogger.debug("problem replacing item "
          + new String(a_SyncItem.Data));
      BSyncDBLogger.debug(ex);
      throw new SyncException(SyncException.ITEM_INVALID);
    }
  }


  abstract protected void deleteItem(PIMItem a_Item) throws SyncException;


  /**
   * Deletes through the list by the id string, without loading the item.
   */
  public void deleteEntry(TSyncId a_Id) throws SyncException
  {
    BSyncDBLogger.debug("deleteEntry() - Id = " + a_Id.getId());

    _pimList.delete(a_Id.getId());
  }


  public void deleteEntry(String a_Id) throws SyncException
  {
    BSyncDBLogger.debug("deleteEntry() - Id = " + a_Id);

    _pimList.delete(a_Id);
  }


  /**
   * No-op: the connector is not hierarchical.
   */
  public void moveEntry(TSyncId a_Id, TSyncId a_ParentId) throws SyncException
  {
  }


  /**
   * With a uid the id is parsed as a number for a direct lookup; otherwise every item is scanned.
   */
  protected PIMItem getPimItem(String a_sId, boolean a_Load)
  {
    PIMItem currentPIMItem = null;

    if (_useUid)
    {
      BSyncDBLogger.debug("UID supported, so getPimItemByUid()");
      currentPIMItem = getPimItemByUid(a_sId, a_Load);
    }
    else
    {
      BSyncDBLogger.debug("UID not supported, so getPimItemByHashcode()");
      currentPIMItem = getPimItemByHashcode(a_sId);
    }

    return currentPIMItem;
  }


  /**
   * The id must parse as a long, and _pimList must be a ContactList.
   */
  protected PIMItem getPimItemByUid(String a_sId, boolean a_Load)
  {
    long id = Long.parseLong(a_sId);

    return ((ContactList) _pimList).getContact(id, a_Load);
  }


  /**
   * Computes getId for each item in turn and returns the first match, so the cost grows with the
   * list size. Returns null on a PIMException, an empty list or no match.
   */
  protected PIMItem getPimItemByHashcode(String a_sId)
  {
    BSyncDBLogger.debug("getPimItemByHashcode() - id = " + a_sId);

    Enumeration<PIMItem> enumeration;
    try
    {
      enumeration = _pimList.items();
    }
    catch (PIMException pimEx)
    {
      BSyncDBLogger.debug("getPimItemByHashcode() - "
          + "PIMException reason = " + pimEx.getReason());
      BSyncDBLogger.debug(pimEx);
      BSyncDBLogger.debug("/getPimItemByHashcode() - return null");

      return null;
    }

    PIMItem pimItem;
    if (enumeration != null && enumeration.hasMoreElements())
    {
      BSyncDBLogger.debug("/getPimItemByHashcode()");
      while (enumeration.hasMoreElements())
      {
        pimItem = enumeration.nextElement();
        if (a_sId.equals(getId(pimItem)))
        {
          return pimItem;
        }
      }
    }
    else
    {
      BSyncDBLogger.debug("/getPimItemByHashcode() - return null");
    }

    return null;
  }


  /**
   * Always false.
   */
  public boolean hasMoreData()
  {
    return false;
  }


  public String getParameters()
  {
    return null;
  }


  /**
   * Returns the client database name given to the constructor.
   */
  public String getLocalName()
  {
    return _clientDbName;
  }


  public String getFilterRecord()
  {
    return null;
  }


  public TProperty[] getFilterFields()
  {
    return null;
  }


  /**
   * Item status reports are ignored.
   */
  public void itemStatus(TSyncId a_Id, int a_nError)
  {
  }


  /**
   * Loads the field definitions so a failed load flags device info for sending. The sync mode is
   * ignored; the result is true only when the contact count for the context is zero.
   */
  public boolean open(int a_SyncMode) throws SyncException
  {
    BSyncDBLogger.debug("open()");

    // This is to force to get the BFields instance
    initEncoder();

    BFields fields = _pimObjectEncoder.getFields();
    if (fields != null)
    {
      fields.load();

      if (!fields.isLoadSuccessfully())
      {
        _sendDevInf = true;
      }
    }

    BSyncDBLogger.debug("/open() return false");

    return (Contact.getCount((Context) _parameters.Context) == 0);
  }


  public boolean sendDevInf()
  {
    return _sendDevInf;
  }


  /**
   * Each field becomes one property, with a TYPE parameter listing its attributes when it has any.
   * A field with components adds a second property named with the compound prefix. E.g. field "N"
   * with components gives "N" and "X-COMPOUND-N". Returns null when there are no fields.
   */
  protected TSyncCapabilities getSyncCapabilities()
  {
    // This is to force to get the BFields instance
    initEncoder();

    BFields fields = _pimObjectEncoder.getFields();
    if (fields == null)
    {
      return null;
    }

    String[] fieldsName = fields.getFieldsList();
    if (fieldsName == null || fieldsName.length < 1)
    {
      return null;
    }

    TSyncCapabilities sc = new TSyncCapabilities();
    Vector<TProperty> v = new Vector<TProperty>();

    sc.ContentType = _encodingContentType;
    sc.Version = _encodingVersion;
    sc.FieldLevel = false;

    for (int i = 0; i < fieldsName.length; i++)
    {
      TProperty property = new TProperty();
      property.Name = fieldsName[i];

      // Get attributes
      String[] attributesName = fields.getAttributesList(fieldsName[i]);

      if (attributesName != null && attributesName.length > 0)
      {
        property.PropParams = new TPropParam[1];
        property.PropParams[0] = new TPropParam();
        property.PropParams[0].Name = BPimConnector.TYPE;
        property.PropParams[0].ValEnums = attributesName;
      }

      v.addElement(property);

      // Get components for this field
      String[] componentsName = fields.getComponentsList(fieldsName[i]);

      if (componentsName != null && componentsName.length > 0)
      {
        property = new TProperty();
        property.Name = BPimConnector.COMPOUND + fieldsName[i];
        property.ValEnums = componentsName;

        v.addElement(property);
      }
    }

    if (v.size() > 0)
    {
      sc.Properties = new TProperty[v.size()];
      v.copyInto(sc.Properties);
    }

    return sc;
  }


  /**
   * Nothing is reset when the input is incomplete. Otherwise the supported set is cleared and
   * rebuilt from the first capability entry only, then saved.
   */
  public void setDataStore(TDataStore a_DataStore)
  {
    // This is to force to get the BFields instance
    initEncoder();

    BFields fields = _pimObjectEncoder.getFields();

    if ((fields == null) || (a_DataStore == null)
        || (a_DataStore.SyncCapabilities == null)
        || (a_DataStore.SyncCapabilities.length < 1)
        || (a_DataStore.SyncCapabilities[0].Properties == null))
    {
      return;
    }

    fields.resetSupported();

    for (int i = 0; i < a_DataStore.SyncCapabilities[0].Properties.length; i++)
    {
      if (a_DataStore.SyncCapabilities[0].Properties[i] == null
          || a_DataStore.SyncCapabilities[0].Properties[i].Name == null)
      {
        continue;
      }

      // Compound entries only set components; the 11-character prefix is removed to get the field
      // name.
      if (a_DataStore.SyncCapabilities[0].Properties[i].Name.startsWith(BPimConnector.COMPOUND))
      {
        // Get components for this field
        if ((a_DataStore.SyncCapabilities[0].Properties[i].ValEnums != null)
            && (a_DataStore.SyncCapabilities[0].Properties[i].ValEnums.length > 0))
        {
          fields.setSupportedComponents(
              a_DataStore.SyncCapabilities[0].Properties[i].Name.substring(BPimConnector.COMPOUND.length()),
              a_DataStore.SyncCapabilities[0].Properties[i].ValEnums);
        }
      }
      else
      {
        // Plain entries mark the field supported, and any TYPE parameter with values sets its
        // attributes.
        fields.setSupportedField(a_DataStore.SyncCapabilities[0].Properties[i].Name);

        if (a_DataStore.SyncCapabilities[0].Properties[i].PropParams != null)
        {
          for (int j = 0; j < a_DataStore.SyncCapabilities[0].Properties[i].PropParams.length; j++)
          {
            if ((a_DataStore.SyncCapabilities[0].Properties[i].PropParams[j] != null)
                && (BPimConnector.TYPE.equals(a_DataStore.SyncCapabilities[0].Properties[i].PropParams[j].Name))
                && (a_DataStore.SyncCapabilities[0].Properties[i].PropParams[j].ValEnums != null)
                && (a_DataStore.SyncCapabilities[0].Properties[i].PropParams[j].ValEnums.length > 0))
            {
              fields.setSupportedAttributes(
                  a_DataStore.SyncCapabilities[0].Properties[i].Name,
                  a_DataStore.SyncCapabilities[0].Properties[i].PropParams[j].ValEnums);
            }
          }
        }
      }
    }

    fields.save();
  }


  /**
   * Used by appendPimItem for fields the encoder marks extended; null or empty adds no value.
   */
  protected abstract String getExtendedFieldValue(PIMItem a_PimItem, int a_FieldId);


  /**
   * Used by getId as the item id when no uid field exists.
   */
  abstract protected String getDeterminingFieldsHashCode(PIMItem a_PimItem);


  abstract protected String getDisplayName(PIMItem a_PimItem);


  /**
   * Uses the cached item if present, otherwise loads it and throws ITEM_NOT_FOUND when missing.
   * EncodingVersion is always "2.1", not _encodingVersion. Errors other than SyncException become
   * ITEM_ACCESS_ERROR, and the cache is cleared either way.
   */
  public TSyncItem getEntry(String a_Id, int a_SizeMax, boolean a_Partial)
    throws SyncException
  {
    BSyncDBLogger.debug("getEntry()");

    if (_currentPimItem == null)
    {
      _currentPimItem = getPimItem(a_Id, true);

      if (_currentPimItem == null)
      {
        throw new SyncException(SyncException.ITEM_NOT_FOUND);
      }
    }

    try
    {
      TSyncItem resItem = new TSyncItem();
      resItem.EncodingType = _encodingContentType;
      resItem.EncodingVersion = "2.1";
      resItem.ClientId = a_Id;
      resItem.Display = getDisplayName(_currentPimItem);
      resItem.Data = _pimObjectEncoder.encode(_currentPimItem);

      BSyncDBLogger.debug("/getEntry()");

      return resItem;
    }
    catch (SyncException ex)
    {
      BSyncDBLogger.debug(ex);
      throw ex;
    }
    catch (Exception ex)
    {
      BSyncDBLogger.debug(ex);
      throw new SyncException(SyncException.ITEM_ACCESS_ERROR);
    }
    finally
    {
      _currentPimItem = null;
    }
  }


  /**
   * Delegates using the string id.
   */
  public TSyncItem getEntry(TSyncId a_SyncId, int a_SizeMax, boolean a_Partial)
    throws SyncException
  {
    return getEntry(a_SyncId.getId(), a_SizeMax, a_Partial);
  }


  /**
   * On the first call it builds the id list. It then returns the first listed id found in a_Ids,
   * with Pos set to that id's index in the array, or null when none match.
   */
  public TSyncItem getEntry(String[] a_Ids, int a_SizeMax) throws SyncException
  {
    BSyncDBLogger.debug("getEntry()");

    if (_firstGet)
    {
      _firstGet = false;
      this.createListIds(false, 0L);
    }

    String id;
    int i;
    boolean searched;

    while ((id = this.nextId()) != null)
    {
      searched = false;

      for (i = 0; i < a_Ids.length; i++)
      {
        if (a_Ids[i] != null && a_Ids[i].equals(id))
        {
          searched = true;
          break;
        }
      }

      if (searched)
      {
        try
        {
          TSyncItem resItem = new TSyncItem();

          resItem.EncodingType = _encodingContentType;
          resItem.ClientId = a_Ids[i];
          resItem.Display = getDisplayName(_currentPimItem);
          resItem.Data = _pimObjectEncoder.encode(_currentPimItem);
          resItem.Pos = i;
          BSyncDBLogger.debug("/getEntry()");

          return resItem;
        }
        catch (SyncException ex)
        {
          BSyncDBLogger.debug(ex);
          throw ex;
        }
        catch (Exception ex)
        {
          BSyncDBLogger.debug(ex);
          throw new SyncException(SyncException.ITEM_ACCESS_ERROR);
        }
        finally
        {
          _currentPimItem = null;
        }
      }
    }

    return null;
  }


  /**
   * Subclasses adapt a decoded item for the given sync mode.
   */
  protected abstract PIMItem convertItemAfterDecode(int a_SyncMode,
      PIMItem a_PimItem) throws SyncException;


  /**
   * Creates a new item for an add or looks up the existing one for an update, decodes the data
   * into it and commits it. It returns the hash code, or 0 when _useHashCode is false. On a commit
   * failure ClientId gets a fallback id from _virtualId before the exception is thrown.
   */
  protected int setPimItem(TSyncItem a_Item, boolean a_Update)
    throws SyncException
  {
    PIMItem pimItem;
    int hashcode = 0;

    if (!a_Update)
    {
      BSyncDBLogger.debug("setPimItem() - a_Update = " + a_Update
          + " , so createItem()");
      pimItem = createItem();
      BSyncDBLogger.debug("createItem() - OK");
    }
    else
    {
      BSyncDBLogger.debug("setPimItem() - a_Update = " + a_Update
          + " , so getItem()");
      pimItem = getPimItem(a_Item.ClientId, false);
      BSyncDBLogger.debug("getPimItem() - OK");
    }

    // Decoding sits outside the try below, so its exceptions propagate directly to addEntry or
    // replaceEntry.
    _pimObjectEncoder.decode(a_Update, a_Item.Data, pimItem);

    BSyncDBLogger.debug("item decoded");

    try
    {
      pimItem.commit();
      BSyncDBLogger.debug("item has been commited");
    }
    catch (OutOfMemoryError ex)
    {
      BSyncDBLogger.debug("setPimItem() - OutOfMemoryError reason = "
          + ex.getMessage() + " , database is full");
      BSyncDBLogger.debug(ex);

      a_Item.ClientId = Long.toString(_virtualId++);
      throw new SyncException(SyncException.DATABASE_FULL_ERROR, "the database "
          + _clientDbName + " is full.");
    }
    catch (PIMException ex)
    {
      BSyncDBLogger.debug("setPimItem() - PIMException reason = "
          + ex.getReason());
      BSyncDBLogger.debug(ex);

      // Reason code 8 maps to ITEM_LEAVE_FILTER and leaves ClientId unchanged.
      if (ex.getReason() == 8)
      {
        throw new SyncException(SyncException.ITEM_LEAVE_FILTER);
      }

      a_Item.ClientId = Long.toString(_virtualId++);
      throw new SyncException(SyncException.ITEM_CREATION_ERROR);
    }
    catch (Exception ex)
    {
      BSyncDBLogger.debug("setPimItem()");
      BSyncDBLogger.debug(ex);

      a_Item.ClientId = Long.toString(_virtualId++);
      throw new SyncException(SyncException.ITEM_CREATION_ERROR);
    }

    // Get the new id for an add operation
    if (!a_Update)
    {
      try
      {
        // The id is only known after the commit; if reading it fails with
        // IndexOutOfBoundsException, a fallback id is used instead.
        a_Item.ClientId = getId(pimItem);
      }
      catch (IndexOutOfBoundsException ex)
      {
        BSyncDBLogger.debug(ex);
        BSyncDBLogger.debug("nextId() - create new id");
        a_Item.ClientId = Long.toString(_virtualId++);
      }
    }

    if ((_useHashCode) && (pimItem != null))
    {
      // Uses the item's own hashCode, not getAllFieldsHashCode.
      hashcode = pimItem.hashCode();
      BSyncDBLogger.debug("setPimItem() - Id = " + a_Item.ClientId
          + ", Hash code = " + hashcode);
    }

    // Counts successful commits; the count passes 50 on the 51st, which triggers System.gc and
    // restarts the count at 0.
    _count++;

    // Periodically force a gc operation
    if (_count > 50)
    {
      _count = 0;
      System.gc();
    }

    return hashcode;
  }


  /**
   * Uses value 0 of the uid field, or the determining-fields hash when there is no uid. If that
   * yields null, the all-fields hash is used as a decimal string, e.g. -12345 becomes "-12345".
   */
  protected String getId(PIMItem a_PimItem)
  {

    String id = null;

    if (_useUid)
    {
      id = a_PimItem.getString(_uidIndex, 0);
    }
    else
    {
      id = getDeterminingFieldsHashCode(a_PimItem);
    }

    if (id == null)
    {
      id = String.valueOf(getAllFieldsHashCode(a_PimItem));
    }

    return id;
  }

}
