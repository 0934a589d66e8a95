/*
 * Declares typed access to an item's fields: a field holds values read or removed by index and
 * added with an attributes int, and commit can fail with a PIMException.
 */
package com.dalvato.sync.pim;

/**
 * Common item contract. Contact is the implementation used for contacts.
 */
public interface PIMItem {
	/**
	 * Value kind codes; BINARY, DATE, INT, STRING and STRING_ARRAY match the kinds of the add and
	 * get methods below.
	 */
	public static final int BINARY = 0;
	public static final int BOOLEAN = 1;
	public static final int DATE = 2;
	public static final int INT = 3;
	public static final int STRING = 4;
	public static final int STRING_ARRAY = 5;

	public void addBinary(int a_Field, int a_Attributes, byte[] a_Value, int a_Offset, int a_Length);

	public void addDate(int field, int attributes, long value);

	public void addInt(int field, int attributes, int value);

	public void addString(int a_Field, int a_Attributes, String a_Value);

	public void addStringArray(int a_Field, int a_Attributes, String[] a_Value);

	/**
	 * The cause of a failure is an int that PIMException.getReason returns.
	 */
	public void commit() throws PIMException;

	public int countValues(int a_Field);

	public int getAttributes(int a_Field, int a_Index);

	public byte[] getBinary(int a_Field, int a_Index);

	public long getDate(int field, int index);

	public int[] getFields();

	public int getInt(int a_Field, int a_Index);

	public PIMList getPIMList();

	public String getString(int a_Field, int a_Index);

	public String[] getStringArray(int a_Field, int a_Index);

	public void removeValue(int a_Field, int a_Index);
}
