package com.dalvato.sync.encoder.pim;

/**
 * Plain holder with public fields, all starting null.
 */
public class TVObjectField 
{
    public String Name = null;		// name of the field
    public String Type = null;		// the type of this field
    public String Encoding = null;
    public String Charset = null;
	public String[] Value = null;		// parameters to the field
};
