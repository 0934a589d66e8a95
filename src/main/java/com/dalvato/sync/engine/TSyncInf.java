package com.dalvato.sync.engine;

/**
 * Information that can be returned by Sync Engine through event handler
 */
public class TSyncInf
{
    /** Display name of the Item beeing Sync*/
    public String Display;

    /** Id of the item in Server format*/
    public String ItemId;

    /** for getChangeDB : item size*/
    public long Size;
    /** for getItem : item size*/
    public long SendedSize;

    /** number of changes */
    public int ItemCount;

    /** number of subfolder for the specified folder node */
    public int FolderCount;

    /** number of items sent */
    public int SendedItem;

    /** number of folders sent */
    public int SendedFolder;

    /** indicate if the node is a folder*/
    public boolean Folder;

    /** internal use for sending data*/
    public Object CustomParameter;
    
    
    /**
     * generic constructor
     */
    public TSyncInf(){}
    
    /**
     * Constructor
     * @param a_Parameter internal use
     */
    public TSyncInf(Object a_Parameter)
    {
        // The other fields keep their defaults: null, 0 or false.
        CustomParameter = a_Parameter;
    }

    /**
     * clear datas in object
     */
    public void clear()
    {
    	// Folder and CustomParameter are kept, so only the reported values are reset.
    	Display = null;
    	ItemId = null;
    	Size = 0;
    	SendedSize = 0;
    	ItemCount = 0;
    	FolderCount = 0;
    	SendedItem = 0;
    	SendedFolder = 0;
    }
    
    /**
     * check if some values are set
     * @return boolean
     */
    public boolean isEmpty()
    {
    	// Folder and CustomParameter are ignored here, as in clear(), so isEmpty() is true right
    	// after clear().
    	return Display == null && ItemId == null && Size == 0 && SendedSize == 0 &&
    			ItemCount == 0 && FolderCount == 0 && SendedItem == 0 && SendedFolder == 0;
    }

}
