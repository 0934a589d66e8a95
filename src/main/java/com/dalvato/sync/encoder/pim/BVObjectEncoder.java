package com.dalvato.sync.encoder.pim;

import com.dalvato.sync.BSyncDBLogger;
import com.dalvato.sync.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Vector;

/**
 * Abstract class to convert a PIM data into a vObject data, or the opposite.
 * Some functions are abstract and have to be defined in extended classes.
 */
public abstract class BVObjectEncoder {

  /** BEGIN tag */
  private String   _vobjectHeader;
  
  /** END tag */
  private String   _vobjectFooter;

  /** Description of the supported fields */
  protected BFields _fields;

  private BQPEncoder _qpEncoder;

  private static final byte[] TYPE = "TYPE=".getBytes();
  private static final byte[] ENCODING = "ENCODING=".getBytes();
  private static final byte[] CHARSET = "CHARSET=".getBytes();
  private static final byte[] UTF8 = "UTF-8".getBytes();
  private static final byte[] BASE64 = "BASE64".getBytes();
  private static final byte[] QUOTED_PRINTABLE = "QUOTED-PRINTABLE".getBytes();
  private static final byte[] CODES = "0123456789ABCDEF".getBytes();

  /**
   * The default constructor, to initialize the encoder with BEGIN and END tags.
   */
  public BVObjectEncoder(String a_VObjectHeader, String a_VObjectFooter) {
    _vobjectHeader = a_VObjectHeader;
    _vobjectFooter = a_VObjectFooter;
    _qpEncoder = new BQPEncoder();
  }

  /**
   * Get the BFields of this encoder
   * 
   * @return The BFields
   */
  public BFields getFields() {
    return _fields;
  }

  /**
   * Check if a field with its type is supported.
   * 
   * @param a_FieldId
   *          Field to check
   * @param a_AttributesId
   *          Attribute to check
   * 
   * @return true if supported, false if BFields was not initialized
   */
  public boolean isSupported(int a_FieldId, int a_AttributesId) {
    return getFields() != null ? _fields.isSupported(a_FieldId, a_AttributesId) : false;
  }

  /**
   * Check if a field is updatable.
   * 
   * @param a_FieldId
   *          Field to check
   * 
   * @return true if updatable, false if BFields was not initialized
   */
  protected boolean isUpdatable(int a_FieldId) {
    return getFields() != null ? _fields.isUpdatable(a_FieldId) : false;
  }

  /** Get field name */
  protected String getFieldName(int a_FieldId) {
    return getFields() != null ? _fields.getFieldName(a_FieldId) : null;
  }

  /** Get attribute name */
  protected String getAttributesName(int a_FieldId, int a_AttributesId) {
    return getFields() != null ? _fields.getAttributesName(a_FieldId, a_AttributesId) : null;
  }

  /** Get fieldId for the given fieldName */
  protected int getFieldId(String a_FieldName) {
    return getFields() != null ? _fields.getFieldId(a_FieldName) : -1;
  }

  /** Get attributeId for the given fieldName and attributesName */
  protected int getAttributesId(String a_FieldName, String a_AttributesName) {
    return getFields() != null ? _fields.getAttributesId(a_FieldName, a_AttributesName) : -1;
  }

  /**
   * Get the revision field ID.
   * The revision field is neither removed before an update nor set when decoding.
   * 
   * @return The revision field ID, or -1 if there is no revision field
   */
  protected int getRevisionId() {
    return -1; 
  }

  /**
   * To encode a Date to a string UTC format
   * 
   * @param a_Date
   *          A Date to encode
   * @return The string in UTC format, or null if not a good format 
   */
  protected abstract String dateToUTC(Date a_Date);

  /**
   * This function calls following functions
   * 1- getFilledFields
   * 2- countValues
   * 3- getFieldType (for each field)
   * 4- getAttributes (for each value)
   * 5- get or getBinary (for each supported value)
   * 6- checkUnsupported (for each unsupported value)
   * 
   * @return The encoded item
   * @throws SyncException
   */
  protected byte[] encode() throws SyncException {
    // Value type codes used here, in get() and in decode(): 0 no value, 1 binary, 2 integer, 3
    // date, 4 string, 5 string array, 6 boolean.
    ByteArrayOutputStream data = new ByteArrayOutputStream(250);
    int[] fields = getFilledFields();
    int count, fieldType, attributes;

    try {
      data.write(_vobjectHeader.getBytes("US-ASCII"));

      String value;
      byte[] bValue = null;
      
      for (int i = 0; i < fields.length; i++) {
        try {
          count = countValues(fields[i]);
          BSyncDBLogger.debug("countValues for field " + fields[i] + "=" + count);

          fieldType = getFieldType(fields[i]);
          BSyncDBLogger.debug("fieldType for field " + fields[i] + "=" + fieldType);

          // 0: no value type
          if (fieldType != TFieldType.UNKNOWN) {
            for (int j = 0; j < count; j++) {
              attributes = getAttributes(fields[i], j);
              BSyncDBLogger.debug("attributes for field " + fields[i] + "=" + attributes);

              if (isSupported(fields[i], attributes)) {
                try {
                  // 1: binary value
                  if (fieldType == TFieldType.BINARY) {
                    bValue = getBinary(fields[i], j);
                    // Null or empty values write no line.
                    if (bValue != null && bValue.length > 0)
                      encode(data, fields[i], attributes, null, bValue);
                  } else {
                    value = get(fieldType, fields[i], j);
                    if (value != null && value.length() > 0) {
                      encode(data, fields[i], attributes, value, null);
                    }
                  }
                } catch (SyncException e) {
                  // A failed value is skipped, and later values of the same field are still
                  // written.
                  BSyncDBLogger.debug(e.getMessage() + ", continue to encode field at position +1");
                }
              } else {
                // The subclass gets the whole field list and the output stream, so it can write a
                // replacement line.
                checkUnsupported(fields, data, fields[i], attributes);
                continue;
              }
            }
          }
        } catch (Exception e) {
          // Any failure within one field, such as a null string array, drops the rest of that
          // field, and encoding goes on. Only stream errors abort the whole item.
          BSyncDBLogger.debug(e.getMessage() + ", continue to encode other fields");
          continue;
        }
      }

      data.write(_vobjectFooter.getBytes("US-ASCII"));
      return data.toByteArray();
    } catch (UnsupportedEncodingException e) {
      BSyncDBLogger.debug(e);
      throw new SyncException(SyncException.ITEM_ACCESS_ERROR);
    } catch (IOException e) {
      BSyncDBLogger.debug(e);
      throw new SyncException(SyncException.ITEM_ACCESS_ERROR);
    } finally {
      fields = null;
      try {
        data.close();
      } catch (IOException e) {
        BSyncDBLogger.debug(e);
      }
    }
  }

  /** Get the a_Index-th value of a field as a string, according to its value type */
  protected String get(int a_FieldType, int a_FieldId, int a_Index) {
    String s;
    int i;
    String val;

    switch (a_FieldType) {
    case TFieldType.BOOLEAN: // boolean
      s = getBoolean(a_FieldId, a_Index);
      break;

    case TFieldType.DATE: // date
      // dateToUTC may return null, and then the value is left out.
      s = dateToUTC(getDate(a_FieldId, a_Index));
      break;

    case TFieldType.INT: // integer
      s = String.valueOf(getInt(a_FieldId, a_Index));
      break;

    // Components are joined with "\;" even when empty, so their positions stay fixed: {"",
    // "Smith"} becomes "\;Smith". If every component is empty, the result is null and no line is
    // written.
    case TFieldType.STRING_ARRAY: // string array
      String[] l_vals = getStringArray(a_FieldId, a_Index);
      StringBuffer b = new StringBuffer(300);
      boolean empty = true;

      for (i = 0; i < l_vals.length; i++) {
        if (i > 0) {
          b.append("\\;");
        }

        val = l_vals[i];

        if (val != null && val.length() > 0) {
          b.append(val);
          empty = false;
        }
      }

      if (empty) {
        s = null;
      } else {
        s = b.toString();
      }

      break;

    case TFieldType.STRING: // string
      s = getString(a_FieldId, a_Index);
      break;

    default:
      s = null;
    }

    return s;
  }

  /** Write one field line: name, type, encoding and value */
  protected void encode(OutputStream a_Out, int a_FieldId, int a_AttributesId, String a_Value,
      byte[] a_Data) throws SyncException {
    String fn = getFieldName(a_FieldId);

    // Without a field name nothing is written, not even the line ending.
    if ((fn == null) || (fn.length() < 1)) {
      return;
    }

    try {
      a_Out.write(fn.getBytes("US-ASCII"));

      String an = getAttributesName(a_FieldId, a_AttributesId);

      // A null attribute name writes no TYPE parameter.
      if (an != null) {
        a_Out.write(';');
        a_Out.write(TYPE);
        a_Out.write(an.getBytes("US-ASCII"));
      }

      if (a_Data != null) {
        a_Out.write(';');
        a_Out.write(ENCODING);
        a_Out.write(BASE64);
        a_Out.write(':');
        // The Base64 text goes out on a single line. No soft breaks are inserted into it.
        a_Value = Base64.encodeBytes(a_Data);

        if (a_Value != null) {
          a_Out.write(a_Value.getBytes("US-ASCII"));
        }
      } else {
        escape(a_Out, a_Value, isCompound(a_FieldId));
      }

      a_Out.write(13);
      a_Out.write(10);
    } catch (UnsupportedEncodingException e) {
      BSyncDBLogger.debug(e);
      throw new SyncException(SyncException.ITEM_ACCESS_ERROR);
    } catch (IOException e) {
      BSyncDBLogger.debug(e);
      throw new SyncException(SyncException.ITEM_ACCESS_ERROR);
    }
  }

  /** Encode the string using the given OutputStream and escape if needed the string data. */
  private void escape(OutputStream a_Out, String a_Value, boolean a_Compound) throws SyncException
  {
      int cnt = 0;
      boolean toEscape = false;
      byte[] data;

      try
      {

          //
          // UTF encoding
          //
          data = a_Value.getBytes("UTF-8");

          //
          // check if we need to escape the string
          //
          for (int i = 0; i < data.length; i++)
          {
              // Java bytes are signed, so every UTF-8 byte above 0x7F is negative and is caught by
              // the "< 32" test.
              if (data[i] < 32 || data[i] > 127)
              {
                  toEscape = true;
                  break;
              }
          }
          
          // Values longer than 75 bytes are also sent quoted-printable, so that soft line breaks
          // may be inserted.
          if (data.length > 75)
          {
              toEscape = true;
          }

          if (toEscape)
          {
              a_Out.write(';');
              a_Out.write(CHARSET);
              a_Out.write(UTF8);
              a_Out.write(';');
              a_Out.write(ENCODING);
              a_Out.write(QUOTED_PRINTABLE);
          }

          a_Out.write(':');

          // Compound values swap their escaping here. A bare ';' is written as "\;", and the "\;"
          // joiner built by get() is written as a plain ';' separator. For example, {"", "Smith"}
          // is joined as "\;Smith" and goes out as ";Smith", while "a;b" inside one component goes
          // out as "a\;b".
          for (int i = 0; i < data.length; i++)
          {
              if (data[i] == ';')
              {
                  if (a_Compound)
                  {
                      cnt = addNewLineIfNeeded(a_Out, cnt, 1);
                      a_Out.write('\\');
                  }

                  cnt = addNewLineIfNeeded(a_Out, cnt, 1);
                  a_Out.write(data[i]);
              }
              else if (data[i] == '\\')
              {
                  // quoted ';' character?
                  if (a_Compound && (i + 1) < data.length && data[i + 1] == ';')
                  {
                      i++;
                  }

                  cnt = addNewLineIfNeeded(a_Out, cnt, 1);
                  a_Out.write(data[i]);
              }
              else
              {
                  if (toEscape)
                  {
                      if (data[i] == '=' || (data[i] < 32 || data[i] > 127))
                      {
                          // A CR or LF in the value is written as an encoded CRLF followed by a
                          // soft line break, so the value goes on on the next physical line. Six
                          // columns are reserved for "=0D=0A".
                          if (data[i] == '\r' || data[i] == '\n')
                          {
                              cnt = addNewLineIfNeeded(a_Out, cnt, 6);
                              a_Out.write('=');
                              a_Out.write('0');
                              a_Out.write('D');
                              a_Out.write('=');
                              a_Out.write('0');
                              a_Out.write('A');
                              a_Out.write('=');
                              a_Out.write('\r');
                              a_Out.write('\n');

                              // A CRLF pair is emitted once, not as two line breaks.
                              if (data[i] == '\r' && i + 1 < data.length && data[i + 1] == '\n')
                              {
                                  i++;
                              }
                          }
                          else
                          {
                              cnt = addNewLineIfNeeded(a_Out, cnt, 3);
                              a_Out.write('=');
                              // Masking after the shift removes the sign extension of negative
                              // bytes. For example, 0xC3 is -61, -61 >> 4 is -4, and -4 & 0xF is
                              // 12, which gives "=C3". So "é" (C3 A9) comes out as "=C3=A9".
                              a_Out.write(CODES[(data[i] >> 4) & 0xF]);
                              a_Out.write(CODES[data[i] & 0xF]);
                          }
                      }
                      else
                      {
                          cnt = addNewLineIfNeeded(a_Out, cnt, 1);
                          a_Out.write(data[i]);
                      }
                  }
                  else
                  {
                      cnt = addNewLineIfNeeded(a_Out, cnt, 1);
                      a_Out.write(data[i]);
                  }
              }
          }
      }
      catch (UnsupportedEncodingException e)
      {
          BSyncDBLogger.debug(e);
          throw new SyncException(SyncException.ITEM_ACCESS_ERROR);
      }
      catch (IOException e)
      {
          BSyncDBLogger.debug(e);
          throw new SyncException(SyncException.ITEM_ACCESS_ERROR);
      }
  }

  /** Write a soft line break if the line would get longer than 76 characters */
  private int addNewLineIfNeeded(OutputStream a_Out, int a_Count, int a_Size) throws IOException
  {
      // Example: with 75 columns used, a 3-byte "=XX" does not fit (78 > 75), so a soft break is
      // written and the count restarts at 3. An escape sequence is never split across lines.
      if ((a_Count + a_Size) > 75)
      {
          // the 76 character limit for a line includes the = sign used at the end
          a_Out.write('=');
          a_Out.write('\r');
          a_Out.write('\n');
          a_Count = 0;
      }

      return a_Count + a_Size;
  }

  /** Create a substring from the a_Data byte array, starting at a_Offset, and compare the result with a_Pattern */
  private boolean startsWith(byte[] a_Data, int a_Offset, byte[] a_Pattern)
  {
      int i = 0;

      for (; a_Offset < a_Data.length && i < a_Pattern.length; a_Offset++, i++)
      {
          if (a_Data[a_Offset] != a_Pattern[i])
          {
              return false;
          }
      }

      return true;
  }

  /** According to the position of parameters : get charset, encoding and the field's value type */
  private void setParameters(byte[] a_Data, TField a_Field, int[] a_Params, int a_ParamCount) throws UnsupportedEncodingException {
    // a_Params[i] is the ';' before a parameter, so +1 is its first byte. Matching is byte-exact,
    // so parameter names and values must be upper case.
    for (int i = 0; i < a_ParamCount; i++)
    {
        //a_Data = "encoding=BASE64"
        if (startsWith(a_Data, a_Params[i] + 1, ENCODING))
        {
            //a_Data = BASE64
            if (startsWith(a_Data, a_Params[i] + ENCODING.length + 1, BASE64))
            {
                a_Field.B64 = true;
            }
            //a_Data = QUOTED-PRINTABLE
            else if (startsWith(a_Data, a_Params[i] + ENCODING.length + 1, QUOTED_PRINTABLE))
            {
                a_Field.QP = true;
            }

            continue;
        }
        
        //a_Data = charset=UTF-8
        if (startsWith(a_Data, a_Params[i] + 1, CHARSET))
        {
            //a_Data = UTF-8
            if (startsWith(a_Data, a_Params[i] + CHARSET.length + 1, UTF8))
            {
                // Only UTF-8 is recognized. Any other charset leaves UTF8 false, and the value is
                // then read as US-ASCII.
                a_Field.UTF8 = true;
                continue;
            }
        }
        
        //a_Data = TYPE=WORK
        if (startsWith(a_Data, a_Params[i] + 1, TYPE))
        {
            // The parameter ends at the next recorded separator, which for the last one is the
            // ':'. A parameter without the "TYPE=" prefix sets nothing.
            a_Field.Type = new String(a_Data, a_Params[i] + TYPE.length + 1, a_Params[i + 1] - a_Params[i] - TYPE.length - 1, "US-ASCII");
        }
    }
  }

  /** Get the next data field to proceed */
  protected boolean nextField(byte[] a_Data, TField a_Field) throws SyncException
  {
      a_Field.Name = null;
      a_Field.Type = null;
      a_Field.B64 = false;
      a_Field.QP = false;
      a_Field.UTF8 = false;
      a_Field.Value = -1;

      int i = a_Field.Next;
      int next = -1;
      int count = 0;
      int[] params = new int[10];

      // This scans from Next until the CR that ends a value, or until the end of data. next then
      // holds that position.
      while (next == -1)
      {
          if (i >= a_Data.length)
          {
              next = i;
              break;
          }

          switch (a_Data[i])
          {
              // QP is already known when the value's CR is reached, because setParameters ran at
              // the ':'. A CR right after '=' then continues the value.
              case '\r':
              
                  // if no value, try next field
                  if (a_Field.Value == -1)
                  {
                      // A line without ':' is skipped whole. Next moves past its CRLF, and the
                      // parameter count restarts so the old entries get overwritten.
                      a_Field.Next = i + 2;
                      i++;
                      count = 0;
                      break;
                  }

                  // quoted printable multilined value?
                  if (i > 0 && a_Data[i - 1] == '=' && a_Field.QP)
                  {
                      // soft line break, the value goes on
                  }
                  else
                  {
                      next = i;
                  }

                  break;

              case ':':

                  if (a_Field.Value == -1)
                  {
                      // set value location and stop
                      a_Field.Value = i + 1;
                      // The ':' position closes the last parameter. setParameters uses a_Params[i
                      // + 1] as the end of each parameter.
                      params[count] = i;
                      
                      try{
                        setParameters(a_Data, a_Field, params, count);
                      }
                      catch(UnsupportedEncodingException e){
                        a_Field.Next  = next+2;
                        return nextField(a_Data, a_Field);
                      }
                  }

                  break;

              case ';':

                  if (a_Field.Value == -1)
                  {
                      // search param locations
                      params[count] = i;
                      count++;

                      // The array grows as soon as it is full, so params[count] always has a free
                      // slot for the ':' position stored when the parameter list ends.
                      if (count == params.length)
                      {
                          int[] p2 = new int[params.length + 10];

                          for (int j = 0; j < count; j++)
                          {
                              p2[j] = params[j];
                          }

                          params = p2;
                          p2 = null;
                      }
                  }

                  break;
          }

          i++;
      }

      if (a_Field.Value == -1)
      {
          return false;
      }

      // get field name
      try
      {
          // params[0] is the first ';', or the ':' when there are no parameters, so the name is
          // the text from the line start up to that byte.
          a_Field.Name = new String(a_Data, a_Field.Next, params[0] - a_Field.Next, "US-ASCII");
      }
      catch (UnsupportedEncodingException e)
      {
          a_Field.Next = next + 2;
          return nextField(a_Data, a_Field);
      }

      // When fewer than 3 bytes follow the value's CR, or the line is unterminated, this line is
      // not returned as a field.
      if ((a_Data.length - next) < 3)
      {
          return false;
      }

      // Next now points at the CR that ends the value. Callers add 2 to step over the CRLF.
      a_Field.Next = next;

      return true;
  }

  /** Decode the string according the given a_UTF8 and a_Compound parameters */
  private String[] tokenize(byte[] a_Data, int a_Start, int a_End, boolean a_UTF8, boolean a_Compound)
  {
      // This reverses escape(). In a compound value "\;" gives a literal ';' and a bare ';' starts
      // a new component; outside compounds, bytes are copied as they are. Example: "a\;b;c" gives
      // {"a;b", "c"}. For quoted-printable fields it runs on the decoded bytes, so separators are
      // looked for after decoding. An empty range returns null.
      String[] ret = null;
      
      Vector<String> v = new Vector<String>();
      ByteArrayOutputStream ba = new ByteArrayOutputStream(1024);

      for (int i = a_Start; i < a_End; i++)
      {
          if (a_Data[i] == '\\')
          {
              // escaped ';' in a compound value
              if (a_Compound && (a_End - i) >= 2 && a_Data[i + 1] == ';')
              {
                  // The bounds check keeps a trailing backslash from reading past a_End.
                  i++;
              }

              ba.write(a_Data[i]);
          }
          else if (a_Compound && a_Data[i] == ';')
          {
              try
              {
                  if (a_UTF8)
                  {
                      v.addElement(new String(ba.toByteArray(), "UTF-8"));
                  }
                  else
                  {
                      v.addElement(new String(ba.toByteArray(), "US-ASCII"));
                  }
              }
              catch (UnsupportedEncodingException e)
              {
                  BSyncDBLogger.debug(e);
                  // An undecodable component becomes "", so later components keep their positions.
                  v.addElement("");
              }

              ba.reset();
          }
          else
          {
              ba.write(a_Data[i]);
          }
      }

      // The last component is always added for a non-empty range, so "a;" yields {"a", ""}.
      if (a_End > a_Start)
      {
          try
          {
              if (a_UTF8)
              {
                  v.addElement(new String(ba.toByteArray(), "UTF-8"));
              }
              else
              {
                  v.addElement(new String(ba.toByteArray(), "US-ASCII"));
              }
          }
          catch (UnsupportedEncodingException e)
          {
              BSyncDBLogger.debug(e);
              v.addElement("");
          }
      }

      if (v.size() > 0)
      {
          ret = new String[v.size()];
          v.copyInto(ret);
      }

      v = null;
      ba = null;

      return ret;
  }

  /** Remove all fields that can be updated */
  private void removeFields()
  {
      int[] fields = getFilledFields();

      if (fields != null)
      {
          int revisionId = getRevisionId();
          for (int i = 0; i < fields.length; i++)
          {
              // Attribute 0 is the value decode() uses for a field sent without a TYPE parameter.
              if (revisionId != fields[i] &&  isSupported(fields[i], 0) && isUpdatable(fields[i]))
              {
                  removeField(fields[i]);
              }
          }
      }
  }

  /** Decode a_Data and set the values of the supported fields; returns the item type */
  protected int decode(boolean a_ForUpdate, byte[] a_Data) throws SyncException
  {
      // The mode is set before removeFields and the setters, so subclasses see it during both.
      setForUpdate(a_ForUpdate);

      if (a_ForUpdate)
      {
          // Clearing the updatable fields first means any updatable field absent from a_Data ends
          // up removed. The revision field is kept.
          removeFields();
      }

      TField field = new TField();
      String[] value;
      int pos;
      int attributesId;

      field.Next = 0;

      while (true)
      {
          if (nextField(a_Data, field))
          {
              // message is invalid
              if (field.Value == -1)
              {
                  break;
              }

              // invalid field position, goto next
              if (field.Value >= field.Next)
              {
                  // A Value equal to Next means the ':' was directly followed by a CR, i.e. an
                  // empty value, which is skipped. Each skip steps over the CRLF. At the end of
                  // data Next is left as is, so the next nextField call stops.
                  if (field.Next < a_Data.length)
                  {
                      field.Next += 2;
                  }

                  continue;
              }

              // find field id
              pos = getFieldId(field.Name);

              // field not supported, goto next
              if (pos == -1)
              {
                  if (field.Next < a_Data.length)
                  {
                      field.Next += 2;
                  }

                  continue;
              }

              // find attribute
              if (field.Type != null)
              {
                  attributesId = getAttributesId(field.Name, field.Type);

                  // attribute not supported
                  if (attributesId == -1)
                  {
                      if (field.Next < a_Data.length)
                      {
                          field.Next += 2;
                      }

                      continue;
                  }
              }
              else
              {
                  attributesId = 0;
              }

              // check if this field is supported
              // and if the field need to be set (updatable)
              if (!isSupported(pos, attributesId) || (a_ForUpdate && !isUpdatable(pos)))
              {
                  if (field.Next < a_Data.length)
                  {
                      field.Next += 2;
                  }

                  continue;
              }

              value = null;

              // field is BASE64 encoded
              if (field.B64)
              {
                  // decode and set the value
                  byte[] b = Base64.decode(a_Data, field.Value, field.Next - field.Value);
                  // The range ends at the CR, so the line break is not part of the decoded data.
                  setBinary(pos, attributesId, b);
              }
              // not encoded in BASE64
              else
              {
                  // field is QuotedPrintable Encoded?
                  if (field.QP)
                  {
                      // decode the whole, possibly multilined, value
                      byte[] b = _qpEncoder.decode(a_Data, field.Value, field.Next);

                      // tokenize
                      value = tokenize(b, 0, b.length, field.UTF8, isCompound(pos));
                  }
                  // other encoding
                  else
                  {
                      // tokenize
                      value = tokenize(a_Data, field.Value, field.Next, field.UTF8, isCompound(pos));
                  }
              }

              // if some values encoded, set them
              if (value != null && value.length >= 1)
              {
                  boolean empty = true;

                  // check if a value is not empty
                  for (int i = 0; i < value.length; i++)
                  {
                      if (value[i] != null && value[i].length() > 0)
                      {
                          empty = false;
                          break;
                      }
                  }

                  // we have at least 1 value
                  if (!empty)
                  {
                      try
                      {
                          // Scalar types take only value[0]. Binary values are set above only when
                          // BASE64 is given; otherwise type 1 sets nothing.
                          switch (getFieldType(pos))
                          {
                              case TFieldType.BOOLEAN: // boolean
                                  setBoolean(pos, attributesId, value[0]);
                                  break;
      
                              case TFieldType.STRING: // string
                                  setString(pos, attributesId, value[0]);
                                  break;
      
                              case TFieldType.DATE: // date
                                  // the revision field is not set
                                  if (pos!=getRevisionId()) {
                                      setDate(pos, attributesId, value[0]);
                                  }
                                  break;
      
                              case TFieldType.INT: // integer
                                  setInt(pos, attributesId, value[0]);
                                  break;
      
                              case TFieldType.STRING_ARRAY: // string array
                                  setStringArray(pos, attributesId, value);
                                  break;
      
                              default:
                                  break;
                          }
                      }
                      catch (Exception e)
                      {
                          // A failing setter is logged, and decoding goes on with the next field.
                          BSyncDBLogger.debug("decode - problem setting value to field " + pos +
                                  "/" + getFieldName(pos));
                          BSyncDBLogger.debug(e); //causes of the exception can be trace down here
                      }
                  }
              }

              if (field.Next < a_Data.length)
              {
                  field.Next += 2;
              }
          }
          else
          {
              break;
          }
      }
      return getItemType();
  }

  /**
   * Set the update flag.
   * This flag is used when calling decode() function to decode and 
   * set only updatable data.
   * This function is called at the beginning of decode() with its a_ForUpdate value.
   * 
   * @param a_ForUpdate
   *          true if we decode record (update()), else false
   * 
   */
  protected abstract void setForUpdate(boolean a_ForUpdate);

  /**
   * Handle a field value whose attributes are not supported while encoding
   * 
   * @param a_FieldId
   *          Field Id to check
   * @param a_FieldType 
   * 
   * @throws SyncException
   */
  protected abstract void checkUnsupported(int[] fields, OutputStream out, int a_FieldId, int a_FieldType) throws SyncException;

  /** Get the value type for the given field */
  protected abstract int getFieldType(int a_FieldId);

  /** Count the number of values for a field */
  protected abstract int countValues(int a_FieldId);

  /** Get the attributes of the index-th value for a field */
  protected abstract int getAttributes(int a_FieldId, int a_Index);

  /** Get the a_Index-th value for a field, as a boolean string */
  protected abstract String getBoolean(int a_FieldId, int a_Index);

  /** Get the a_Index-th value for a field, as a date */
  protected abstract Date getDate(int a_FieldId, int a_Index);

  /** Get the a_Index-th value for a field, as a integer */
  protected abstract int getInt(int a_FieldId, int a_Index);

  /** Get the a_Index-th value for a field, as a string */
  protected abstract String getString(int a_FieldId, int a_Index);

  /** Get the a_Index-th value for a field, as a array of string */
  protected abstract String[] getStringArray(int a_FieldId, int a_Index);

  /** Get the a_Index-th value for a field, as binary data */
  protected abstract byte[] getBinary(int a_FieldId, int a_Index);

  /** Get the filled fields */
  protected abstract int[] getFilledFields();

  /** Remove the field */
  protected abstract void removeField(int a_FieldId);

  /** Set a boolean in the fields */
  protected abstract void setBoolean(int a_FieldId, int a_Attributes, String a_Value);

  /** Set a date in the fields */
  protected abstract void setDate(int a_FieldId, int a_Attributes, String a_Value);

  /** Set a integer in the fields */
  protected abstract void setInt(int a_FieldId, int a_Attributes, String a_Value);

  /** Set a string in the fields */
  protected abstract void setString(int a_FieldId, int a_Attributes, String a_Value);

  /** Set a string array in the fields */
  protected abstract void setStringArray(int a_FieldId, int a_Attributes, String[] a_Value);

  /** Set a binary data in the fields */
  protected abstract void setBinary(int a_FieldId, int a_Attributes, byte[] a_Value);

  protected abstract int getItemType();

  /** Check if the field is a compound or not */
  protected boolean isCompound(int a_FieldId) { return false; }

  /** Inner data class */
  private class TField
  {
      /**
       * Value is the offset of the first value byte, or -1 until a ':' is seen. Next is where the
       * scan starts and, after nextField, the offset of the CR ending the value.
       */
      private int Value;

      private int Next;

      private boolean B64;

      private boolean UTF8;

      private boolean QP;

      private String Name;

      private String Type;
  }
}
