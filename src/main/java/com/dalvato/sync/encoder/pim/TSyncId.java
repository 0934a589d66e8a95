/*
 * Records one item's sync identity: its id, parent id, modification date, hashcode, folder and
 * filter flags, an opaque parameters object and a change state taken from the STATE constants. The
 * constructors fill different subsets of these fields, and any field a constructor skips keeps its
 * declared default (null, 0, false or STATE_NO_CHANGE). The id, folder flag and filter flag are
 * fixed once the object is built. The other fields have setters and can change later.
 */
package com.dalvato.sync.encoder.pim;

/** class SyncId */
public class TSyncId 
{
	public static final int STATE_NO_CHANGE = 0x00;
	public static final int STATE_NEW = 0x01;
	public static final int STATE_UPDATED = 0x02;
	public static final int STATE_DELETED = 0x03;
	public static final int STATE_TRUNCATED = 0x04;

	protected String _id = null;
	protected String _parentId = null;
	protected long _modificationDate = 0;
	protected long _hashcode = 0;
	protected Object _parameters = null;
	protected boolean _folder = false;
	protected boolean _inFilter = false;
	protected int _state = STATE_NO_CHANGE;

	/**
	 * Only constructor that sets every field except the modification date and state.
	 */
	public TSyncId(String a_Id, String a_ParentId, long a_Hashcode, boolean a_Folder,
			boolean a_inFilter, Object a_Parameters) 
	{
		_id = a_Id;
		_parentId = a_ParentId;
		_hashcode = a_Hashcode;
		_folder = a_Folder;
		_inFilter = a_inFilter;
		_parameters = a_Parameters;
	}
	
	/**
	 * Same as the previous constructor, but parameters stay null.
	 */
	public TSyncId(String a_Id, String a_ParentId, long a_Hashcode, boolean a_Folder, boolean a_inFilter) 
	{
		_id = a_Id;
		_parentId = a_ParentId;
		_hashcode = a_Hashcode;
		_folder = a_Folder;
		_inFilter = a_inFilter;
	}

	/**
	 * The constructors from here on always make a non-folder item that is in the filter and has no
	 * parent.
	 */
	public TSyncId(String a_Id, Object a_Parameters) 
	{
		_id = a_Id;
		_parentId = null;
		_folder = false;
		_inFilter = true;
		_parameters = a_Parameters;
	}
	
	/**
	 * Overload resolution matters here: new TSyncId("a", 5, p) passes an int and reaches the state
	 * constructor below, so a modification date must be passed as a long, for example 5L.
	 */
	public TSyncId(String a_Id, long a_ModificationDate, Object a_Parameters) 
	{
		_id = a_Id;
		_parentId = null;
		_modificationDate = a_ModificationDate;
		_folder = false;
		_inFilter = true;
		_parameters = a_Parameters;
	}

	public TSyncId(String a_Id, int a_State, Object a_Parameters) 
	{
		_id = a_Id;
		_parentId = null;
		_folder = false;
		_inFilter = true;
		_parameters = a_Parameters;
		_state = a_State;
	}

	/**
	 * The parameters object stays null here, unlike the neighbouring constructors.
	 */
	public TSyncId(String a_Id, long a_ModificationDate, long a_Hashcode) 
	{
		_id = a_Id;
		_parentId = null;
		_modificationDate = a_ModificationDate;
		_hashcode = a_Hashcode;
		_folder = false;
		_inFilter = true;
	}
	
	public String getId()
	{
		return _id;
	}
	
	public String getParentId()
	{
		return _parentId;
	}

	public void setParentId(String a_ParentId)
	{
		_parentId = a_ParentId;
	}

	public void setHashcode(long a_HashCode) 
	{
		_hashcode = a_HashCode;
	}
	
	public long getHashcode() 
	{
		return _hashcode;
	}

	public void setModificationDate(long a_ModificationDate) 
	{
		_modificationDate = a_ModificationDate;
	}
	
	public long getModificationDate() 
	{
		return _modificationDate;
	}

	public boolean isFolder() 
	{
		return _folder;	
	}
	
	public boolean isInFilter() 
	{
		return _inFilter;	
	}
	
	public void setParameters(Object a_Param)
	{
		_parameters = a_Param;
	}
	
	public Object getParameters()
	{
		return _parameters;
	}
	
	public int getState()
	{
		return _state;
	}
	
	public void setState(int a_NewState)
	{
		_state = a_NewState;
	}
};
