/*
 * Stores BPersistentObject data in private files of an Android Context, one file per object named
 * by its object id. load hands the file stream to the object's reader. On any exception it applies
 * the object's defaults and marks the load as failed. save writes only when the object reports a
 * change and clears that flag after a successful write. clean deletes the file, and alreadyExist
 * scans the context's file list for the id.
 */
package com.dalvato.sync.dao.file;

import android.content.Context;

import com.dalvato.sync.BSyncDBLogger;
import com.dalvato.sync.dao.BPersistentObject;
import com.dalvato.sync.dao.IPersistenceManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BPersistenceManager implements IPersistenceManager {

    /**
     * The context supplies file open, delete and listing. It is set once from the constructor.
     */
    private Context _context;

    public BPersistenceManager(Object a_Parameter) {
        super();
        // A parameter that is not a Context throws ClassCastException here.
        this._context = (Context) a_Parameter;
    }

    public void load(BPersistentObject a_PersistentObject) {
        FileInputStream inputStream = null;
        DataInputStream input = null;
        BSyncDBLogger.debug("load infos for " + a_PersistentObject.getObjectId());

        try {
            // The object id is used directly as the file name, so each object needs a distinct id
            // that is usable as a file name.
            inputStream = _context.openFileInput(a_PersistentObject.getObjectId());

            if (inputStream == null) {
                BSyncDBLogger.debug("No record found for recordStore " + a_PersistentObject.getObjectId());
            } else {
                input = new DataInputStream(inputStream);
                // The object must read fields in the same order its writeInfosToOutputStream wrote
                // them.
                a_PersistentObject.readInfosFromInputStream(input);
                inputStream.close();
            }

            // This line is also reached when the null branch logged that no record exists, so that
            // case counts as a successful load too.
            a_PersistentObject.setLoadedSuccesfully(true);

        } catch (Exception e) {
            BSyncDBLogger.debug("Can not get infos for " + this.getClass().getName() + ":" + e.getMessage());

            BSyncDBLogger.debug("RecordStoreException => deleteSettings()  " + a_PersistentObject.getObjectId());

            // Fall back to default values
            a_PersistentObject.setDefaultValues();
            // A missing file, or a read that fails partway through, ends here with defaults
            // applied and the load marked as failed.
            a_PersistentObject.setLoadedSuccesfully(false);
        } finally {
            // Closing the DataInputStream also closes the file stream it wraps.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    BSyncDBLogger.debug("IOException: can not close inpuStream");
                }
            }

        }

    }

    /**
     * Save information in the storage system
     */
    public void save(BPersistentObject a_PersistentObject) {
        FileOutputStream outputStream = null;
        DataOutputStream output = null;

        BSyncDBLogger.debug("save() " + a_PersistentObject.getObjectId());

        // Unchanged objects are skipped, so callers must call setHasChanged(true) after a
        // modification for save to write anything.
        if (a_PersistentObject.hasChanged()) {

            try {
                // MODE_PRIVATE replaces any existing content of the file rather than appending to
                // it.
                outputStream = _context.openFileOutput(a_PersistentObject.getObjectId(), Context.MODE_PRIVATE);
                output = new DataOutputStream(outputStream);
                a_PersistentObject.writeInfosToOutputStream(output);
                BSyncDBLogger.debug("Infos saved");
                // The flag is cleared only after a complete write. After an exception it stays
                // set, so a later save writes again.
                a_PersistentObject.setHasChanged(false);

            } catch (Exception e) {

                BSyncDBLogger.debug("Can not save " + a_PersistentObject.getObjectId() + ":" + e.getMessage());
                BSyncDBLogger.debug(e);
            } finally {
                // Each stream is closed in its own try, so a failing close is only logged and does
                // not skip the other close.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        BSyncDBLogger.debug("IOException: can not close ByteArrayOutputStream ");
                    }
                }
                if (output != null) {
                    try {
                        output.close();

                    } catch (IOException e) {
                        BSyncDBLogger.debug("IOException: can not close DataOutputStream ");
                    }
                }
            }
        } else {
            BSyncDBLogger.debug("No need to save infos " + a_PersistentObject.getObjectId() + ", they haven't changed");

        }
    }

    /**
     * Delete the infos stored in the storage system
     */
    public void clean(BPersistentObject a_PersistentObject) {
        // The result of deleteFile is ignored, so deleting a file that does not exist passes
        // silently.
        _context.deleteFile(a_PersistentObject.getObjectId());
    }

    public boolean alreadyExist(BPersistentObject a_PersistentObject) {

        // The loop stops at the first name equal to the object id. A null listing or no match
        // returns false.
        String[] recordNames = _context.fileList();

        boolean recordExist = false;

        if (recordNames != null) {
            for (int i = 0; i < recordNames.length; i++) {
                if (recordNames[i] != null && recordNames[i].equals(a_PersistentObject.getObjectId())) {
                    recordExist = true;
                    break;
                }

            }
        }

        return recordExist;
    }
}
