package com.dalvato.sync.parser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;

/**
 * WbXml parser
 */
public class WbXmlParser {
	
	/**
	 * Class used to keep in memory tag properties (ID, end, extension ID, attribute, content...)
	 */
	private class Tag {
		public int tagId;
		public boolean end;
		public int extension;
		public Hashtable<Integer, Attribute> attributes;
		public boolean hasAttribute;
		public boolean hasContent;
		public boolean pushExtension;
		public boolean rootExtension;
				
		public Tag() {
			attributes = new Hashtable<Integer, Attribute>();
		}
	}
	
	/**
	 * Class used to keep in memory attribute properties (key, value)
	 */
	public class Attribute {
		public Integer id;
		public String key;
		public String value;	
	}
	
	/**
	 * Class used to keep in memory token properties (type, tag, data)
	 */
	private class Token {
        public static final int TAG = 0;
        public static final int STRING_DATA = 1;
        public static final int BYTES_DATA = 2;
        public int type;//Token.TAG, Token.STRING_DATA, Token.BYTES_DATA
        public Tag tag;
        public String stringData;
        public byte[] bytesData;
	}
	
	/**
	 * SyncMLParser WBXML constants
	 */
	public static final byte SWITCH_PAGE = 0x0;
	public static final byte END = 0x1;
	public static final byte ENTITY = 0x2;
	public static final byte STR_I = 0x3;
	public static final byte LITERAL = 0x4;
	public static final byte EXT_I_0 = 0x40;
	public static final byte EXT_I_1 = 0x41;
	public static final byte EXT_I_2 = 0x42;
	public static final byte EXT_T_0 = (byte)0x80;
	public static final byte EXT_T_1 = (byte)0x81;
	public static final byte EXT_T_2 = (byte)0x82;
	public static final byte STR_T = (byte)0x83;
	public static final byte EXT_0 = (byte)0xC0;
	public static final byte EXT_1 = (byte)0xC1;
	public static final byte EXT_2 = (byte)0xC2;
	public static final byte TERM_STR = (byte)0x0;
	public static final byte OPAQUE = (byte)0xC3;
	public static final byte UNKNOWN_PUBLIC_IDENTIFIER = (byte)0x1;
	
	/**
	 * Stores WBXML information, public identifier, charset, stringTable...
	 */
	protected byte _version;
	protected int _publicIdentifier;
	protected int _publicIdentifierIndex;
	protected int _charset;
	
	protected int _pos;
	protected int _size;
	protected Hashtable<Integer, String> _stringTable;
	protected InputStream _dataInput;
	protected IWbXmlEvent _wbxmlEvent;
    protected TOutputStream _outputStream;
	protected TWbXmlExtension _wbxmlExtension;
	protected Stack<Tag> _stackTag;
	protected Stack<Extension> _stackExtension;
	protected Extension _currentExtension;
	protected Tag _currentTag;
    protected int _sizeData;


	/** Structure to hold info for an extension level */
	private class Extension
	{
		public int id;
		public int position;// position in _stackTag rather than position in size of event list
 
		public Extension()
		{
			id = 0;
			position = 0;
		}
 
		public Extension(int a_Id, int a_Position)
		{
			id = a_Id;
			position = a_Position;
		}
	}
	
	/**
	 * Set current WBXML event
	 * 
     * @param a_WbXmlEvent : new WBXML event that replaces the current one
	 */
	public void setWbXmlEvent(IWbXmlEvent a_WbXmlEvent) {	
		_wbxmlEvent = a_WbXmlEvent;		
	}
		
	/**
	 * Constructor
	 * 
     * @param a_WbXmlEvent : Class used to manage WBXML events callback (startElement, dataElement, endElement)
     * @param a_WbxmlExtension : WBXML extension identifier
	 */
	public WbXmlParser(IWbXmlEvent a_WbXmlEvent, TWbXmlExtension a_WbxmlExtension) {
		_wbxmlEvent = a_WbXmlEvent;
		_stringTable = new Hashtable<Integer, String>();
		_stackTag = new Stack<Tag>();
		_stackExtension = new Stack<Extension>();
		_currentExtension = new Extension();
		_wbxmlExtension = a_WbxmlExtension;
	}

	/**
	 * Get WBXML Tag
	 * 
     * @param a_UInt8 : Id used to define TAG properties
     * @return TAG properties
     * @throws IOException
	 */
	private Tag getNextTag(byte a_UInt8) throws IOException {
		// The low 6 bits hold the tag code, bit 0x80 flags attributes, bit 0x40 flags content
		Tag result;
		Attribute attr;
		byte u_int8;		
		if(a_UInt8 == END) {
			result = _stackTag.pop();
			result.end = true;
		}
		else {
			result = new Tag();
			u_int8 = a_UInt8;
			result.extension = _currentExtension.id;
			result.tagId = (byte)(u_int8 & 0x3F);//0x3F	
			if((u_int8 & 0x80) != 0) {//0x80 : 10000000
				result.hasAttribute = true;
			}
			if((u_int8 & 0x40) != 0) {//0x40 : 01000000 !!!Tag has content
				if(_currentExtension.position == _stackTag.size()) {
					result.rootExtension = true;
				}
				result.hasContent = true;
				_stackTag.push(result);
				}
			if(result.hasAttribute) {
				// Attributes
				u_int8 = getByte();
				while(u_int8 != END) {
                    while (u_int8 == SWITCH_PAGE) {
						// PROCESS ATTRIBUTE SWITCH_PAGE
						u_int8 = getByte();				
						u_int8 = getByte();
					}
					attr = new Attribute();
					if(u_int8 == LITERAL) {
						attr.key = getString(getInteger());// By now string id only
						attr.id = new Integer(u_int8);
					}
					else {
						attr.id = new Integer(u_int8);
					}
					u_int8 = getByte();
                    while (((u_int8 & 0xFF) >= 128) || (u_int8 == SWITCH_PAGE) || (u_int8 == ENTITY) || (u_int8 == STR_I) || (u_int8 == STR_T) 
                            || ((u_int8 >= 64) && (u_int8 <= 66)) || ((u_int8 >= -128) && (u_int8 <= -126))) {
                        switch (u_int8) {
						case SWITCH_PAGE :
							// PROCESS ATTRIBUTE SWITCH_PAGE
							u_int8 = getByte();
							break;

						case ENTITY :
							getInteger();
							break;

                        case STR_I :
							attr.value = getString();
							break;

						case STR_T : // string table reference
							attr.value = getString(getInteger());
							break;
						
						case EXT_T_0 :
						case EXT_T_1 :
						case EXT_T_2 :
						case EXT_0 :
						case EXT_1 :
						case EXT_2 :
						case OPAQUE :
						case EXT_I_0 :
						case EXT_I_1 :
						case EXT_I_2 :
							//Nothing to do, not used;
							break;

						default :
							u_int8 &= 0x7F;
							u_int8 -= 5;

							if(u_int8 == -1)
                    		// 0x01 "END" never reaches here !!!!
							    getInteger();

							break;
						}
					
						u_int8 = getByte();
					}

					result.attributes.put(attr.id, attr);
				}
			}
		}
		return result;
	}

	/**
	 * Get one byte from stream
	 * 
	 * @return one byte data
     * @throws IOException
	 */
	private byte getByte() throws IOException {
		int value = _dataInput.read();
		if(value < 0) {
			throw new EOFException();
		}
		_pos++;
		return (byte)value;
	}

	/**
	 * Get one integer from stream
     * 
     * @return integer data
     * @throws IOException
     */
	private int getInteger() throws IOException {
		int result = 0;
        byte u_int8;
		do {
			u_int8 = getByte();
			result <<= 7;
			result |= (u_int8 & 0x7F);
		}
		while((u_int8 & 0x80) != 0); // mask 0xxx xxxx, 0 means lastbyte flag		

		return result;
	}

	/**
	 * Get string from stream
     * 
     * @return string data
     * @throws IOException
	 */
	private String getString() throws IOException {
		String result;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte u_int8;
		do {
			u_int8 = getByte();
			if(u_int8 != TERM_STR) {
				buffer.write(u_int8);
			}
		}while(u_int8 != TERM_STR);

		result = new String(buffer.toByteArray(), "UTF-8");
		return result;
	}

	/**
	 * Get string from stream, stringTable contains strings of the WBXML
     * 
     * @param a_Index
     * @return string data
	 */
	private String getString(int a_Index) {
        return (_stringTable == null) ? null : _stringTable.get(new Integer(a_Index));
	}

	/**
	 * Get bytes from stream
	 * 
     * @return data read, or null when it was copied to the output stream
     * @throws IOException
	 */
	private byte[] getBytes() throws IOException {
		int length = getInteger();
		byte[] result;
		long current = 0;
		
		if(length < 0) {
			throw new IOException();
		}
		
		if(length > _size - _pos) {
			_sizeData = length;
			length = Math.max(0, _size - _pos);
		}
		else {
			_sizeData = -1;
		}

		if(_outputStream == null) {
		    result = new byte[length];		
    		for(int i = 0; i < result.length; i++)
    			result[i] = getByte();
		}
        else {
            int sizeRead;
            if(length > 5000)
                sizeRead = 5000;
            else
                sizeRead = length;
            // Copy in chunks of at most 5000 bytes
            byte[] buffer = new byte[sizeRead];			
            do
            {
                int read = _dataInput.read(buffer, 0, sizeRead);
                if (read < 0) {
                    throw new IOException();
                }
                
                current += read;
                _pos += read;
                _outputStream.currentSize += read;
                if(_outputStream.currentSize > _outputStream.totalSize) {
                    read -= _outputStream.currentSize - _outputStream.totalSize;
                    _outputStream.currentSize = _outputStream.totalSize;
                }
                _outputStream.outputStream.write(buffer, 0, read);
                
                if (current < length) {
                    if ((length - current) > buffer.length) {
                        sizeRead = buffer.length;
                    }
                    else {
                        sizeRead = (int) (length - current);
                    }
                }
            } while (current < length);
            
            result = null;
		}

		return result;
	}

	/**
	 * Get bytes from stream
	 * 
	 * @param a_Size
     * @return data read
     * @throws IOException
	 */
	private byte[] getBytes(int a_Size) throws IOException {
		int length;
		
		if(a_Size > _size - _pos) {
			_sizeData = a_Size;
			length = _size - _pos;
		}
		else {
			length = a_Size;
			_sizeData = -1;
		}		
		byte[] result = new byte[length];		
		for(int i = 0; i < result.length; i++)
			result[i] = getByte();			
		return result;
	}

	/**
	 * Get next token
     * 
     * @return next token
	 * @throws IOException 
	 */
	private Token getNextToken() throws IOException {
		byte u_int8;
		Token token = new Token();
		
		u_int8 = getByte();
		
		if(u_int8 == STR_I) {
			token.type = Token.STRING_DATA;
			token.stringData = getString();
		}
		else if(u_int8 == STR_T) {
			token.type = Token.STRING_DATA;
			token.stringData = getString(getInteger());
		}
		else if(u_int8 == OPAQUE) {
			token.type = Token.BYTES_DATA;
			token.bytesData = getBytes();
		}
		else {
			if(u_int8 == SWITCH_PAGE) {// 0x00
				byte extId = getByte();
				if(extId != _currentExtension.id) {

					/**
					 * If the extension does not match the current one, we will
					 * need to check the list to see if we have retrieved tag
					 * codes from this extension already.
					 */
					if(_stackExtension.size() == 0 || _stackExtension.peek().id != extId) {
						_stackExtension.push(_currentExtension);
						_currentExtension = new Extension(extId, _stackTag.size());
						if(_currentTag != null) {
							_currentTag.pushExtension = true;
						}
					}
					else {
						_currentExtension = _stackExtension.pop();
					}
				}
				u_int8 = getByte();
			}
        
			token.type = Token.TAG;
			token.tag = getNextTag(u_int8);
			_currentTag = token.tag;
		}
		return token;
	}

	/**
	 * Parse data (WBXML), call EventCallback 
	 * 
	 * @param a_StreamData
     * @throws IOException
	 */
	private void parse(InputStream a_StreamData) throws IOException { 
		_currentExtension = null;
		_dataInput = a_StreamData;
		int tableLen;
		
		//WBXML Version
		_version = getByte();

		//Public Id
		_publicIdentifier = getInteger();
		if(_publicIdentifier == 0x0) {
			_publicIdentifierIndex = getInteger();
		}

		//Charset
		_charset = getInteger();

		//StringTable length
		tableLen = getInteger();
		if(tableLen < 0 || tableLen > _size - _pos) {
			throw new IOException();
		}
        
		/** See if a known public identifier has been set by the WbxmlExtension */
		if(_publicIdentifier > 0 && _publicIdentifier == _wbxmlExtension.IdIdentifier) {
			_currentExtension = new Extension(_wbxmlExtension.Extension, 0);
		}


		/** StringTable */
		if(tableLen > 0) {
			byte[] stringTable = new byte[tableLen];
			for(int i = 0; i < tableLen; i++)
				stringTable[i] = getByte();
			StringBuffer buffer = new StringBuffer(tableLen);
			int startIndex = 0;
			for(int i = 0; i < tableLen; i++) {
				if(stringTable[i] == 0) {
					if(buffer.length() > 0) {
						_stringTable.put(new Integer(startIndex), new String(stringTable, startIndex, buffer.length(), "UTF-8"));
						buffer = new StringBuffer(tableLen);
					}	
				}
				else {
					if(buffer.length() == 0) {
						startIndex = i;
					}	
					buffer.append((char)stringTable[i]);
				}
			}
			if(buffer.length() > 0) {
				_stringTable.put(new Integer(startIndex), new String(stringTable, startIndex, buffer.length(), "UTF-8"));
			}

			/**
			 * If a public identifier number has not been set then find it in
			 * the string table. If it is still unknown, we will throw an
			 * exception.
			 */
			if(_publicIdentifier == 0 && _stringTable.size() > 0 && _currentExtension == null)
			{
                if (_stringTable.get(new Integer(_publicIdentifierIndex)).equalsIgnoreCase("-//SYNCML//DTD SyncML 1.2//EN"))
                {
                    _currentExtension = new Extension(SYNCMLENUM.Extension.SYNCML, 0);
                }
                else if (_stringTable.get(new Integer(_publicIdentifierIndex)).equalsIgnoreCase("-//SYNCML//DTD DevInf 1.2//EN"))
                {
                    _currentExtension = new Extension(SYNCMLENUM.Extension.DEVINF, 0);
                }
			}
		}

		if(_currentExtension == null) {
			throw new IOException();
		}
		
		process();
	}

	/**
	 * Process parsed data and call appropriate callback 
     * 
	 * @throws IOException
	 */
	private void process() throws IOException {
		Token token;		
        boolean suspended = false;
		while(_pos < _size && !suspended) {
			token = getNextToken();
			switch(token.type) {
			case Token.TAG :
				if(token.tag.end) {
					_wbxmlEvent.endElement(token.tag.extension, token.tag.tagId);					
				}
				else {
					_outputStream = _wbxmlEvent.startElement(token.tag.extension, token.tag.rootExtension, token.tag.tagId, token.tag.attributes);					
					if(!token.tag.hasContent) {
						_wbxmlEvent.endElement(token.tag.extension, token.tag.tagId);
					}
				}
				break;
			case Token.STRING_DATA :
                if (_wbxmlEvent.dataElement(token.stringData))
                {
                    suspended = true;
                }
                
				break;
			case Token.BYTES_DATA :
                if (_sizeData == -1)
                {
                    _wbxmlEvent.dataElement(token.bytesData);
                }
                else
                {
                    _wbxmlEvent.dataElement(token.bytesData, _sizeData);
                    if (token.bytesData != null)
                        _sizeData -= token.bytesData.length;
                }
                
				break;				
			}
		}
	}

	/**
	 * Parse a buffer
	 * 
	 * @param a_Buffer
     * @throws IOException
	 */
	public void parseBuffer(byte[] a_Buffer) throws IOException {
		_size = a_Buffer.length;
		_pos = 0;
		parse(new ByteArrayInputStream(a_Buffer));
	}

	/**
	 * Parse a stream
	 * 
	 * @param a_Stream
	 * @param a_Size
     * @throws IOException
	 */
	public void parseStream(InputStream a_Stream, int a_Size) throws IOException {
		_size = a_Size;
		_pos = 0;
		parse(a_Stream);
	}
    
    public void resume() throws IOException
    {
        process();
    }
    
    public void resume(byte[] a_Buffer) throws IOException
    {
        _size = a_Buffer.length;
        _pos = 0;
        _dataInput = new ByteArrayInputStream(a_Buffer);
        byte[] result = getBytes(_sizeData);
        if (_sizeData == -1)
        {
            _wbxmlEvent.dataElement(result);
            process();
        }
        else
        {
            _wbxmlEvent.dataElement(result, _sizeData);
            _sizeData -= result.length;
        }
    }
    
    public static class WbXmlVersions {
        public static final int VERSION11 = 1;
    }
}
