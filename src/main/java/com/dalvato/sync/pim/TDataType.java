/*
 * Mutable pair of an integer type code and its string data.
 */
package com.dalvato.sync.pim;

public class TDataType { 
	public int Type; 
	public String Data; 
}
