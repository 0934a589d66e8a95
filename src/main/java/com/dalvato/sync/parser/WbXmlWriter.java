/*
 * Encodes a WBXML document into an OutputStream. After the output is set, startDocument writes the
 * header; the element, startElement, dataElement and endElement calls then write tag tokens, page
 * switches, inline strings and opaque blocks; endDocument restores the previous code-page state.
 * The writer remembers the current code page, so a switch token is written only when a
 * root-extension tag changes page. _size counts every byte written through the private write
 * methods. Most public methods log IOExceptions through BSyncDBLogger, while the dataElement
 * overloads and writeInteger throw them to the caller.
 */
package com.dalvato.sync.parser;

import com.dalvato.sync.BSyncDBLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * WBXML writer
 */
public class WbXmlWriter {
    /**
     * Code-page state saved by startDocument and restored by endDocument; only one level is kept,
     * so nested documents restore just the state saved by the latest startDocument.
     */
    protected int _oldExtension = -1;
    protected int _oldRootExtension = -1;
	protected int _rootExtension;
    /**
     * Code page of the last tag written with a root-extension switch; compared in startElement and
     * element so that SWITCH_PAGE is written only on a change.
     */
    protected int _currentExtension = 0;
    /**
     * Bytes written since the last setOutput or getData; each private write method adds exactly
     * what it hands to _output.
     */
    protected int _size = 0;
	protected OutputStream _output;

	
    /**
     * Upper bound on the copy buffer in write(InputStream, int); larger inputs are copied in
     * 2048-byte chunks.
     */
    protected static final int MAX_BUFFER_SIZE = 2048;
	
	public WbXmlWriter() {}
	
	public WbXmlWriter(int a_Size) {
		this();
		_output = new ByteArrayOutputStream(a_Size);
	}
	
	/**
	 * Resets the code-page state and the byte count for a new output; _rootExtension is left
	 * unchanged until the next startDocument.
	 */
	public void setOutput(OutputStream a_Output) {
        _oldExtension = -1;
        _oldRootExtension = -1;
		_output = null;
		_output = a_Output;
        _currentExtension = 0;
        _size = 0;
	}
	
	/**
	 * Works only when the output is a ByteArrayOutputStream (the sized constructor or setOutput
	 * with one); any other stream gives a ClassCastException. The buffer and _size are cleared, so
	 * each call returns only bytes written since the previous one.
	 */
	public byte[] getData() {
		byte[] data = ((ByteArrayOutputStream)_output).toByteArray();
        ((ByteArrayOutputStream)_output).reset();
        _size = 0;
		return data;
	}
    
    public int size() {
        return _size;
    }

	//-----------------------------
	// -- Syncml Document
	//-----------------------------

	public void startDocument(int a_Ext, int a_PublicIdentifier, boolean a_Optimize) {
        // The saved values let endDocument put back the page state that was current before this
        // document.
        _oldExtension = _currentExtension;
        _oldRootExtension = _rootExtension;
		_rootExtension = a_Ext;
        _currentExtension = a_Ext;
        // With a_Optimize set, or when no string is found, identifier is null and the numeric
        // public id is written; otherwise id 0 is written and the identifier goes into the string
        // table.
        String identifier = (a_Optimize ? null : SYNCMLENUM.SyncMLParam.getStringIdentifier(a_PublicIdentifier));

        try {
            write(0x02);//WBXML version
            if(identifier == null) {
                writeInteger(a_PublicIdentifier);
            } else {
                writeInteger(0);//UNKNOWN_IDENTIFIER
                // The identifier is the only string-table entry and starts at offset 0, so the
                // index is 0.
                writeInteger(0);//Id Index
            }
            writeInteger(106);//Charset
            if(identifier == null) {
                writeInteger(0);//String Table Length
            } else {
                // The table holds the identifier bytes with no terminating zero byte.
                writeInteger(identifier.length()); //String Table Length
                write(identifier.getBytes());
            }
        } catch(IOException ex) {
            BSyncDBLogger.error(ex);
        }
	}

	public void endDocument() {
        _rootExtension = _oldRootExtension;
        _currentExtension = _oldExtension;
	}

	//--------------
	// Raw writes
	//--------------

	private void write(int a_Byte) throws IOException {
		_output.write(a_Byte);
        _size++;
	}

	private void write(byte[] a_Bytes) throws IOException {
		_output.write(a_Bytes);
        _size += a_Bytes.length;
	}

	private void write(byte[] a_Bytes, int a_Count ) throws IOException {
		_output.write(a_Bytes, 0, a_Count);
        _size += a_Count;
	}

	private void write(byte[] a_Bytes, int a_Offset, int a_Count) throws IOException {
		_output.write(a_Bytes, a_Offset, a_Count);
        _size += a_Count;
	}

	//---------------------
	// Tag Writer
	//---------------------

    public void startElement(int a_Ext, boolean a_rootExt, int a_Id)
    {
        int id = SYNCMLENUM.TagTable.getWbxmlId(a_Ext, a_Id);
        
        try {
            if(a_rootExt) {
                // Example: a root tag in extension 1 while page 0 is current writes 0x00, 0x01,
                // then the tag byte; a second tag in page 1 writes only its tag byte.
                if (_currentExtension != a_Ext) {
                    _currentExtension = a_Ext;
                    write(0);
                    write(a_Ext);//WbxmlExtension public ID
                }
            }
            // Bit 0x40 marks a tag with content, so a matching endElement must follow.
            id |= 0x40;
            write(id);
        }
        catch(IOException ex) {
            BSyncDBLogger.error(ex);
        }
    }
	
	public void endElement(int a_Ext, int a_Id) {		
		try {
			// END (0x01) closes the innermost open tag; a_Ext and a_Id are not written.
			write(0x1);
		}
		catch(IOException ex) {
            BSyncDBLogger.error(ex);
		}
	}

	public void element(int a_Ext, boolean a_rootExt, int a_Id) {
		int id = SYNCMLENUM.TagTable.getWbxmlId(a_Ext, a_Id);
		
		try {
			if(a_rootExt) {
                if (_currentExtension != a_Ext) {
                    _currentExtension = a_Ext;
                    write(0);
                    write(a_Ext);//WbxmlExtension public ID
                }
			}
			// Written without the 0x40 bit: an empty tag that needs no endElement.
			write(id);
		}
		catch(IOException ex) {
            BSyncDBLogger.error(ex);
		}
	}
    
    public void dataElement(String a_Data) throws IOException
    {
        // STR_I: the UTF-8 bytes follow inline, ended by a zero byte written after them.
        write(3);
        try
        {
            write(a_Data.getBytes("UTF-8"));    
        }
        catch(IOException ex)
        {
            BSyncDBLogger.error(ex);
        }
        
        write(0);
    }

	public void dataElement(byte[] a_Data) throws IOException {
        // OPAQUE: a multi-byte length, then exactly that many raw bytes.
        write(0xc3);
        
        writeInteger(a_Data.length);
        write(a_Data);	
	}
    	
    /**
     * Loops because InputStream.read may return fewer bytes than asked; stops early at end of
     * stream and returns the count actually read.
     */
    private int readFully(InputStream a_InputStream, byte[] a_Buffer, int a_Count) throws IOException
    {
        int total = 0;
        while(total < a_Count) {
            int n = a_InputStream.read(a_Buffer, total, a_Count - total);
            if(n < 0) {
                break;
            }
            total += n;
        }
        return total;
    }

    private void write(InputStream a_InputStream, int a_InputSize) throws IOException
    {
        int sizeBuffer;
        int nbCopy;
        int sizeRemaining;
        
        // Example: 5000 bytes gives two 2048-byte copies and a remainder of 904; 100 bytes gives
        // one copy of 100.
        if(a_InputSize > MAX_BUFFER_SIZE) {
            sizeBuffer = MAX_BUFFER_SIZE;
            nbCopy = a_InputSize / MAX_BUFFER_SIZE;
            sizeRemaining = a_InputSize - nbCopy * MAX_BUFFER_SIZE;
        }
        else {
            sizeBuffer = a_InputSize;
            nbCopy = 1;
            sizeRemaining =  0;
        }
        
        byte[] buffer = new byte[sizeBuffer];
        
        for(int i = 0; i < nbCopy; i++) {
            // Only the bytes actually read are written, so a short stream yields fewer bytes than
            // a_InputSize.
            write(buffer, readFully(a_InputStream, buffer, sizeBuffer));
        }
        
        if(sizeRemaining > 0) {
            write(buffer, readFully(a_InputStream, buffer, sizeRemaining));
        }  
    }

    public void dataElement(int a_Size, InputStream a_InputStream, int a_InputSize) throws IOException
    {
        write(0xc3);
        
        // a_Size is the declared length; a_InputSize may be smaller, with the rest appended later
        // through writeBytes.
        writeInteger(a_Size);
        write(a_InputStream, a_InputSize);
    }
    
    public void dataElement(int a_Size, byte[] a_Data, int a_Offset, int a_InputSize) throws IOException
    {
        write(0xc3);
        
        writeInteger(a_Size);
        write(a_Data, a_Offset, a_InputSize);
    }
    
    /**
     * Writes only the opaque header; the caller must write exactly a_Size bytes next, for example
     * through writeBytes.
     */
    public void dataElementHeader(int a_Size)
    {
        try {
            write(0xc3);
            writeInteger(a_Size);
        }
        catch(IOException ex) {
            BSyncDBLogger.error(ex);
        }
    }
    
    public void dataElement(int a_Size, byte[] a_Data) throws IOException
    {
        write(0xc3);
        
        writeInteger(a_Size);
        write(a_Data);
    }
    
	public void startElement(int a_Id) {
		startElement(_rootExtension, true, a_Id);
	}	
	
	public void endElement(int a_Id) {
		endElement(_rootExtension, a_Id);
	}	
    
	public void element(int a_Id, String a_Data) {
		try {
			if(a_Data != null) {
				startElement(_rootExtension, true, a_Id);
				dataElement(a_Data);
				endElement(_rootExtension, a_Id);
			}
			else {
				element(_rootExtension, true, a_Id);
			}
		}
		catch(IOException ex) {
            BSyncDBLogger.error(ex);
		}
	}
    
	public void element(int a_Id, byte[] a_Data) {
		try {
			if(a_Data != null) {
				startElement(_rootExtension, true, a_Id);
				dataElement(a_Data);
				endElement(_rootExtension, a_Id);
			}
			else {
				element(_rootExtension, true, a_Id);
			}
		}
        catch(IOException ex) {
            BSyncDBLogger.error(ex);
        }
	}
    
	public void element(int a_Id, int a_Size, byte[] a_Data)
	{
        if(a_Data != null) {
            try {
                startElement(_rootExtension, true, a_Id);
                dataElement(a_Size, a_Data);
                
                // When only part of the data is written now, the tag stays open so the caller can
                // append the rest and then call endElement.
                if(a_Data.length == a_Size) {
                    endElement(_rootExtension, a_Id);
                }
            }
            catch(IOException ex) {
                BSyncDBLogger.error(ex);
            }
        }
	}
    
	public void element(int a_Id, int a_Size, InputStream a_InputStream, int a_InputSize)
	{
        if(a_InputStream != null) {
            try {
                startElement(_rootExtension, true, a_Id);
                dataElement(a_Size, a_InputStream, a_InputSize);
                
                if(a_InputSize == a_Size) {
                    endElement(_rootExtension, a_Id);
                }
            }
            catch(IOException ex) {
                BSyncDBLogger.error(ex);
            }
        }
	}
    
	public void element(int a_Id, int a_Size, byte[] a_Data, int a_Offset, int a_InputSize)
    {
        if(a_Data != null) {
            try {
                startElement(_rootExtension, true, a_Id);
                dataElement(a_Size, a_Data, a_Offset, a_InputSize);
                
                if(a_InputSize == a_Size) {
                    endElement(_rootExtension, a_Id);
                }
            }
            catch(IOException ex) {
                BSyncDBLogger.error(ex);
            }
        }
    }

	public void element(int a_Id) {
		element(_rootExtension, true, a_Id);
	}

	public void element(int a_Ext, boolean a_rootExt, int a_Id, String a_Data) {
		try {
			if(a_Data != null) {
				startElement(a_Ext, a_rootExt, a_Id);
				dataElement(a_Data);
				endElement(a_Ext, a_Id);
			}
			else {
				element(a_Ext, a_rootExt, a_Id);
			}
		}
		catch(IOException ex) {
            BSyncDBLogger.error(ex);
		}
	}
	
    public void writeBytes(InputStream a_InputStream, int a_InputSize) {
        try {
            write(a_InputStream, a_InputSize);
        }
        catch(IOException ex) {
            BSyncDBLogger.error(ex);
        }
    }
    
	public void writeBytes(byte[] a_bytes)
	{
		try {
			write(a_bytes);
		}
		catch(IOException ex) {
            BSyncDBLogger.error(ex);
		}
	}
    
	public void writeBytes(byte[] a_bytes, int a_Offset, int a_Count)
	{
		try {
			write(a_bytes, a_Offset, a_Count);
		}
		catch(IOException ex) {
            BSyncDBLogger.error(ex);
		}
	}
	
	/**
	 * Writes a WBXML multi-byte integer for non-negative values: 7-bit groups, most significant
	 * first, with 0x80 set on every byte but the last. Example: 300 writes 0x82, 0x2C.
	 */
	public void writeInteger(int a_Integer) throws IOException {
		int i = 0;
		byte buf[] = new byte[5];
		do {
			buf[i++] = (byte)(a_Integer & 0x7f);
			a_Integer >>= 7;
		}
		while (a_Integer != 0);
		
		while (i > 1) 
			this.write(buf[--i] | 0x80);
		this.write(buf[0]);
	}

	/**
	 * Returns the number of bytes writeInteger produces for a non-negative value, for example 2
	 * for 300 and 1 for 0.
	 */
	public static int getSize(long a_Integer) {
		int i = 0;
		
		do {
			i++;
			a_Integer >>= 7;
		}
		while (a_Integer != 0);
		
		return i;
	}
}
