package com.dalvato.sync.dao;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 
 * BPersistentObject
 * 
 * abstract class for objects stored through a persistence manager
 * 
 */
public abstract class BPersistentObject {

    /**
     * Is the Object has changed.
     * 
     */
    protected boolean _hasChanged;

    /**
     * Is the load was successfully
     * 
     */
    protected boolean _loadedSuccesfully;

    /**
     * PersistenceManager used to load/save the object parameters
     * 
     */
    protected IPersistenceManager _persistenceManager;

    /**
     * Constructor
     * 
     * @param a_Parameter
     *            parameter given to the persistence manager factory
     */
    protected BPersistentObject(Object a_Parameter) {
        // The manager is fixed at construction, so load, save and clean all use the a_Parameter
        // given here.
        _persistenceManager = BPersistenceManagerFactory.createInstance(a_Parameter);
    }

    /**
     * Returns the object Id
     * 
     * @return Current Object Id
     */
    public abstract String getObjectId();

    /**
     * @return Customized Object Id
     */
    public String getCustomizedObjectId() {
        // Default hook returns no customized id. Subclasses override it together with
        // setObjectIdCustomPrefix.
        return null;
    }

    /**
     * Default does nothing.
     */
    public void setObjectIdCustomPrefix(String a_ObjectIdPrefix) {
    }

    /**
     * Returns if the object has changed
     * 
     * @return true if the object has changed, false otherwise
     */
    public boolean hasChanged() {
        // save() writes nothing while this is false.
        return _hasChanged;
    }

    /**
     * Returns the load state of the object
     * 
     * @return true if the object is loaded successfully, false otherwise
     */
    public boolean isLoadSuccessfully() {
        return _loadedSuccesfully;
    }

    /**
     * Informs that the object has changed
     * 
     * @param a_Changed
     *            true if changed false otherwise
     */
    public void setHasChanged(boolean a_Changed) {
        // Set this to true after editing fields, or save() skips the write. The file manager
        // resets it to false only after a complete write.
        _hasChanged = a_Changed;
    }

    /**
     * Loads the object
     * 
     * To invoke the persistence manager load method
     * 
     */
    public void load() {
        // Never throws. On any failure the file manager applies setDefaultValues and marks the
        // load unsuccessful. Check isLoadSuccessfully afterwards.
        _persistenceManager.load(this);
    }

    /**
     * Saves the object
     * 
     * To invoke the persistence manager save method
     * 
     */
    public void save() {
        _persistenceManager.save(this);
    }

    /**
     * Informs that the load have succeeded or not
     * 
     * @param a_Loaded
     *            true if the object was loaded successfully, false otherwise
     */
    public void setLoadedSuccesfully(boolean a_Loaded) {
        _loadedSuccesfully = a_Loaded;
    }

    /**
     * Removes the object from the persistent layer
     */
    public void clean() {
        // Deletes the stored record named by getObjectId. A later load then falls back to
        // defaults.
        _persistenceManager.clean(this);

    }

    /**
     * Reads the object parameters from the persistence/storage layer provided
     * by the concrete manager
     * 
     * @param a_Input
     *            the persistence/storage InputStream
     * @throws IOException
     */
    public abstract void readInfosFromInputStream(DataInputStream a_Input) throws IOException;

    /**
     * Sets the default values
     * 
     */
    public abstract void setDefaultValues();

    /**
     * Writes the object parameters to the persistence/storage layer provided by
     * the concrete manager
     * 
     * @param a_Output
     *            the persistence/storage OutputStream
     * @throws IOException
     */
    public abstract void writeInfosToOutputStream(DataOutputStream a_Output) throws IOException;
}
