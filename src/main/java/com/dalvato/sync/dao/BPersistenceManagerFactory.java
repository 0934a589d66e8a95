package com.dalvato.sync.dao;

import com.dalvato.sync.dao.file.BPersistenceManager;

/**
 * 
 * PersistenceManagerFactory
 * 
 * This class would allows to customize the storage or persistence method for a
 * BPersistentObject object. Current implementation is based on application
 * private files.
 * 
 */
public class BPersistenceManagerFactory {
    /**
     * Always returns the file-based manager. a_Parameter must be an Android Context because that
     * manager casts it.
     */
    public static final IPersistenceManager createInstance(Object a_Parameter) {
        return new BPersistenceManager(a_Parameter);
    }
}
