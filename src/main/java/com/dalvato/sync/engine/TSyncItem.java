package com.dalvato.sync.engine;

import com.dalvato.sync.parser.IEncoderWriter;
import com.dalvato.sync.parser.TOutputStream;

/**
 * A plain mutable holder with no constructor. Numbers start at 0, booleans at false and references
 * at null until set.
 */
public class TSyncItem
{
    /** current state*/
    public int State;

    /** item size on the server */
    public long Size;

    /** data offset */
    public long Offset;

    /** if true, it is a folder*/
    public boolean Folder;

    /** Client Id */
    public String ClientId;

    /** Server Id */
    public String ServerId;

    /** Client Parent Id */
    public String ClientParentId;

    /** Server Parent Id */
    public String ServerParentId;

    /** Client datas */
    public byte[] Data;

    /** buffer position :*/
    public int Pos;

    /**
     * Pos is an int position within the Data buffer, while Size and Offset are longs.
     */
    public boolean Truncated;

    /** encoder writer : see IEncoderWriter interface*/
    public IEncoderWriter Writer;

    /** item information :*/
    public String Display;

    /** encoding type for sending datas */
    public String EncodingType;
    
    /** encoded version for sending datas */
    public String EncodingVersion;

    /** for field level capability?*/
    public boolean FieldLevel;

    public TOutputStream Output;
}
