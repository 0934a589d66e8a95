package com.dalvato.sync.engine;

import com.dalvato.sync.parser.TProperty;

import java.util.Hashtable;

/**
 * DataBase definition structure
 */
public class TDataBaseParameters
{
    /** Remote name of the database (idem LocURI field) */
    public String RemoteName;

    /** Object passed by client through event handler, not used by sync engine */
    public Object ConnectorParameters;

    /** Database type */
    public int DbId;

    /** Number of synchronization tasks */
    public int nSyncTask;

    /** Filter fields, only those properties are used as filters for getChange */
    public TProperty[] FilterFields;

    /** Server and client uid pairs */
    public TUids[] Uids;

    public int LastError;
    
    /**
     * Field used to filter getChange
     */
    public String FilterRecord;
    /**
     * internal use
     */
    public int[][] ResultsValues;

    
    /**
     * Status records keyed by string, each holding a TSyncResult, the same type FoldersStatus
     * uses. As a Hashtable it rejects null keys and null values.
     */
    public Hashtable<String, TSyncResult> ItemsStatus;
    
    /**
     * internal use
     */
    public Hashtable<String, TSyncResult> FoldersStatus;
}
