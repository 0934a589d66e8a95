package com.dalvato.sync.dao;

/**
 * 
 * IPersistenceManager
 * 
 * Interface to allow a standard access to the persistence manager
 * 
 */

public interface IPersistenceManager {

    /**
     * The record is identified by the object's getObjectId.
     */
    public void load(BPersistentObject a_PersistentObject);

    public void save(BPersistentObject a_PersistentObject);

    public void clean(BPersistentObject a_PersistentObject);

    /**
     * Reports whether a stored record exists without reading it.
     */
    public boolean alreadyExist(BPersistentObject a_PersistentObject);

}
