package com.dalvato.sync.connector;

import com.dalvato.sync.encoder.pim.SyncException;
import com.dalvato.sync.encoder.pim.TSyncId;
import com.dalvato.sync.engine.TSyncItem;
import com.dalvato.sync.parser.TDataStore;
import com.dalvato.sync.parser.TProperty;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

/**
 * Contract between the sync engine and one local data source. BConnectorFactory creates instances,
 * and the contact implementation extends BPimConnector.
 */
public interface IDataConnector {

    /**
     * These keys are interface fields, so they are implicitly public, static and final.
     */
    static String SYNC_EVENT = "SE";

    static String IS_FOR_SYNC = "SYNC";

    static String CANCEL_RESUME = "CR";

    static String UI_PARAMETER_KEY = "UI";

    /**
     * Init the connector with the given parameters
     * 
     * @param parameters
     * @param aInput
     * @throws SyncException
     */
    public void init(Hashtable<String, Object> parameters, DataInputStream aInput) throws SyncException;

    /**
     * Get some specific parameters
     * 
     * @return string that codes TSyncParam
     */
    public String getParameters();

    /**
     * Open the database specified during init process
     * 
     * @param aLastAnchor
     * @throws SyncException
     */
    public boolean open(int aLastAnchor) throws SyncException;

    /**
     * Close the database
     * 
     * @throws SyncException
     */
    public void close(DataOutputStream aOutput) throws SyncException;

    /**
     * Must be performed before database can be closed
     */
    public void terminate();

    /**
     * Retrieve number of entries in the database
     * 
     * @return number of entries in the database
     */
    public int getCount();

    /**
     * Prepares the ids walked by the next...Id and hasNext...Id methods. allIds and since select
     * which entries are listed.
     */
    public void createListIds(boolean allIds, long since) throws SyncException;

    /**
     * Check hasNextFolderId before calling this.
     */
    public TSyncId nextFolderId();

    /**
     * Check hasNextId before calling this.
     */
    public TSyncId nextSyncId();

    public String nextId();

    public boolean hasNextId();

    public boolean hasNextFolderId();

    /**
     * Retrieve a syncml item based on its id
     * 
     * @param id
     * @return a sml SyncItem
     * @throws SyncException
     */
    public TSyncItem getEntry(TSyncId id, int type, boolean withData) throws SyncException;

    /**
     * Create a new entry. Create a new syncml item and return a syncid that
     * uniquely identify this item in the database. The formatting of the item
     * is the responsability of the connector.
     * 
     * @param aDatabase
     *            Parent to add item to
     * @param item
     *            the syncml item
     * @return the sync_id that uniquely identify the item in the db.
     * @throws SyncException
     */
    public TSyncId addEntry(TSyncId aDatabase, TSyncItem item) throws SyncException;

    /**
     * Delete the entry specified by id
     * 
     * @param id
     *            the unique id of the item to delete.
     * @throws SyncException
     */
    public void deleteEntry(TSyncId id) throws SyncException;

    /**
     * Delete the entry specified by extendedId
     * 
     * @param extendedId
     *            the unique id of the item to delete.
     * @throws SyncException
     */
    public void deleteEntry(String extendedId) throws SyncException;

    /**
     * Replace the entry specified by id with data specified by item.
     * 
     * @param id
     * @param item
     * @return The status of the replace operation.
     * @throws SyncException
     */
    public int replaceEntry(TSyncId id, TSyncItem item) throws SyncException;

    /**
     * Inform the connector that replace was successfull or not.
     * 
     * @param id
     * @param status
     */
    public void itemStatus(TSyncId id, int status);

    /**
     * Retrieve a syncml item based on its id and an index in
     * 
     * @param ids
     *            : all ids
     * @param index
     *            : index of the item
     * @return a sml SyncItem
     * @throws SyncException
     */
    public TSyncItem getEntry(String[] ids, int index) throws SyncException;

    /**
     * Retrieve a syncml item based on its id and an index in
     * 
     * @param id
     *            : the parent id
     * @param index
     *            : index of the item
     * @param withData
     *            : indicate if datas are needed
     * @return a sml SyncItem
     * @throws SyncException
     */
    public TSyncItem getEntry(String id, int index, boolean withData) throws SyncException;

    /**
     * Return the status of connector data
     * 
     * @return boolean true if the connector has more data to send false
     *         otherwise
     */
    public boolean hasMoreData();

    /**
     * Get the local filter record.
     * 
     * @return the string representation
     */

    public String getFilterRecord();

    /**
     * Get the filter fields
     * 
     * @return the filter fields
     */
    public TProperty[] getFilterFields();

    /**
     * Get the local name that is a string that uniquely identify the
     * corresponding datastore Ex: ./hkb
     * 
     * @return the local name
     */

    public String getLocalName();

    /**
     * Tells the engine how to handle this connector's items, such as content type, delete style,
     * hierarchy and package size. See TConnectorCapabilities for each flag.
     */
    public TConnectorCapabilities getCapabilities();

    /**
     * Move an entry
     * 
     * @throws SyncException
     */
    public void moveEntry(TSyncId source, TSyncId target) throws SyncException;

    /**
     * Send devinf
     */
    public boolean sendDevInf();

    /**
     * Pairs the connector with the parsed datastore description. getDataStore returns what was set
     * here.
     */
    public void setDataStore(TDataStore dataStore);

    public TDataStore getDataStore();
}
