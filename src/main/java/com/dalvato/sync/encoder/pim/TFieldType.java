/*
 * Integer codes that classify a field's value type; UNKNOWN is 0 and the defined types run from 1
 * to 6.
 */
package com.dalvato.sync.encoder.pim;

/** class Field Type */
public class TFieldType
{
	public final static int UNKNOWN = 0x00;
	public final static int BINARY = 	0x01;
	public final static int INT= 		0x02;
	public final static int DATE = 		0x03;
	public final static int STRING = 	0x04;
	public final static int STRING_ARRAY = 	0x05;
	public final static int BOOLEAN = 0x06;
}
