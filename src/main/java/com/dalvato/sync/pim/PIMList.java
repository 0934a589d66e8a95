/*
 * Declares the list operations the sync code calls on a store of PIM items: category management,
 * field and attribute metadata, item enumeration, id enumeration and deletion by id. ContactList
 * implements it here, and PIM.openPIMList returns one for CONTACT_LIST.
 */
package com.dalvato.sync.pim;

import com.dalvato.sync.encoder.pim.TSyncId;

import java.util.Enumeration;

public interface PIMList {
	public static final String UNCATEGORIZED ="";

	public void addCategory(String category);

	/***
	 * Closes a list
	 * @throws PIMException 
	 */
	public void close() throws PIMException ;

	/**
	 * In ContactList the id must be a decimal long string.
	 */
	public void delete(String id);

	public void deleteCategory(String category, boolean deleteUnassignedItems);

	public String getArrayElementLabel(int stringArrayField, int arrayElement);

	public String getAttributeLabel(int attribute);

	public String[] getCategories();

	public int getFieldDataType(int field);

	public String getFieldLabel(int field);

	public String getName();

	public Object getParameters();

	public int[] getSupportedArrayElements(int stringArrayField);

	public int[] getSupportedAttributes(int field);

	public int[] getSupportedFields();

	/**
	 * In ContactList, fillMode goes straight to ContactIdEnumeration: 0 yields ids carrying only a
	 * hash code, and any other value yields ids carrying the loaded Contact.
	 */
	public Enumeration<TSyncId> ids(int fillMode) throws PIMException;

	public boolean isCategory(String category);

	public boolean isSupportedArrayElement(int stringArrayField, int arrayElement);

	public boolean isSupportedAttribute(int field, int attribute);

	public boolean isSupportedField(int field);

	public Enumeration<PIMItem> items() throws PIMException ;

	public Enumeration<PIMItem> items(PIMItem matchingItem) throws PIMException ;

	public Enumeration<PIMItem> items(String matchingValue)throws PIMException ;

	public Enumeration<PIMItem> itemsByCategory(String category)throws PIMException ;

	public int maxCategories();

	public int maxValues(int field);

	public void renameCategory(String currentCategory, String newCategory);

	public int stringArraySize(int stringArrayField);
}
