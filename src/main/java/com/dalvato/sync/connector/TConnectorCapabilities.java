package com.dalvato.sync.connector;

/**
 * capabilities of the connector.
 * 
 */
public class TConnectorCapabilities {
    /**
     * The ContentType considered by the source. For example text/vcard for a
     * contact
     */
    public String ContentType;

    /**
     * Either the source can accept softdelete (meaning put an attribute to true
     * in the item to tell that it was deleted) or use hard delete (deletes item
     * would then lead to a remove of the item in the distant collection
     */
    public boolean UseSoftDelete;

    /**
     * Is the connector uses mapping file or is it direct field mapping
     */
    public boolean UseMapping;

    /**
     * Each connector says if it needs to hashcode to work or not.
     */
    public boolean UseHashCode;

    /**
     * Some connector might return item truncated. In that case we tell the
     * connector to write back the item.
     * 
     */
    public boolean SupportTruncatedItem;

    /**
     * Is the connector hierarchical.
     * 
     */
    public boolean IsHierarchical;

    /**
     * Some object can only be sent one by one
     * 
     */
    public boolean OneItemPerPackage;

    /**
     * The content type of the folders in this connector.
     * 
     */
    public String FolderContentType;

}
