package com.dalvato.sync.encoder.pim;

import com.dalvato.sync.BSyncDBLogger;

public class BVObjectTokenizer extends BStringTokenizer {

  /**
   * The provided data to this parser
   * It's a pim data in a string format to tokenize
   */
  public BVObjectTokenizer(String a_VObjectData) {
	super(a_VObjectData, "\r\n", false);
  }

  /**
   * Check if more fields remain to be parsed
   */
  public boolean hasMoreFields() {
    return hasMoreElements();
  }

  /**
   * Get the next parsed data
   */
  public TVObjectField getNextField() {
    return parseField(nextElement());
  }

  /**
   * Parse the string and put its information into the TVObjectField
   */
    private TVObjectField parseField(String a_Field)
    {
        TVObjectField parsedField = null;
        // An empty line yields null rather than a field.
        if (a_Field == null || a_Field.length() <= 0)
        {
            return parsedField;
        }
        
        parsedField = new TVObjectField();
        int firstSep = a_Field.indexOf(':');
        String info;
        String token;
        
        // split the field into info (name and parameters) and value
        if (firstSep != -1)
        {
            // Only the first ':' splits, so the value may itself contain ':'. A line without ':'
            // gets an empty value.
            info = a_Field.substring(0, firstSep);
            a_Field = a_Field.substring(firstSep + 1);
        }
        else
        {
            info = a_Field;
            a_Field = "";
        }
        
        
        BStringTokenizer stInfo = new BStringTokenizer(info, ";", true);
        
        //Get the info field name
        parsedField.Name = stInfo.getNextToken();
        while (stInfo.hasMoreElements())
        {
            token = stInfo.nextElement();
            if (token.startsWith("TYPE="))
            {
                //Get the type
                parsedField.Type = token.substring("TYPE=".length());
            }
            else if (token.startsWith("CHARSET="))
            {
                //Get the charset
                parsedField.Charset = token.substring("CHARSET=".length());
            }
            else if (token.startsWith("ENCODING="))
            {
                //Get the encoding
                parsedField.Encoding = token.substring("ENCODING=".length());
            }
            else
            {
                // check if TYPE has alredy been added
                if (parsedField.Type == null)
                {
                    // A parameter without a known prefix is taken as a type. Several are joined
                    // with ';', so "TEL;WORK;VOICE" gives Type "WORK;VOICE".
                    parsedField.Type = token;
                }
                else 
                {
                    parsedField.Type += ";" + token;
                }
            }
        }
        
        BSyncDBLogger.debug("parseField() - Info: " + info);
        
        // The encoding match is case-sensitive.
        if (parsedField.Encoding != null && parsedField.Encoding.equals("QUOTED-PRINTABLE"))
        {
            //Replace the soft lines break
            int softBreak;
            StringBuffer newValue = new StringBuffer();
            String subStr = a_Field;
            // Lines ending with '=' are joined by pulling the following lines from this same
            // tokenizer, so those lines are never returned as fields of their own. The trailing
            // '=' is dropped, but the value is not otherwise decoded here.
            while (subStr.length() != 0 && subStr.endsWith("="))
            {
                softBreak = subStr.length() - 1;
                newValue.append(subStr.substring(0, softBreak));
                if (hasMoreElements())
                {
                    subStr = nextElement();
                }
                else
                {
                    subStr = "";
                }
            }
            newValue.append(subStr);
            a_Field = newValue.toString();
        }
        
        BSyncDBLogger.debug("parseField() - Value: " + a_Field);
        
        //Get the values using ; as a separator
        BStringTokenizer st = new BStringTokenizer(a_Field, ";", true);
        int nbValue = 0;
        
        // The array is sized by the token count up front and filled in order.
        parsedField.Value =  new String[st.getNbTokens()];
        
        while (st.hasMoreElements()) {
            parsedField.Value[nbValue++] = st.nextElement();
        }
        st = null;
        stInfo = null;
        return parsedField;
  }
}
