package com.dalvato.sync.engine;

import com.dalvato.sync.BSyncDBLogger;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Runs one synchronization at a time on a background thread. The settings and the syncing flag are
 * static, so they are shared with whichever instance newInstance created last.
 */
public class SyncLauncher implements Runnable
{
    /**
     * Current instance of synchronization. Only one synchronization is allow at once.
     */
    private static SyncLauncher _instance;

    /**
     * Specify if a synchronization is already launch or not.
     */
    private static boolean _isSyncing = false;

    /**
     * Synchronization settings.
     */
    private static BSyncInfos _syncInfos;

    /**
     * The current syncManager, if a synchronization is launch
     */
    private BSyncManager _syncManager;

    /** the Sync Event slisteners*/
    private ISyncEvent _syncEvent;

    /** Flag for the synchronization : if true, the synchronization will be resume (previous suspension)*/
    private boolean _forceResume;

    /** Flag for the synchronization : if true, the synchronization will be stop if there is no changes in database to be synchronise*/
    private boolean _stopIfNoChange;
    
    /** number of changes*/
    private int _numberOfChanges;

    /** number of started synchronizations not yet finished*/
    private int _count;
    
    /** Thread of this instance */
    private Thread _thread;
    

    /**
     * get the Instance of SyncLauncher
     * @return SyncLauncher
     */
    public static SyncLauncher getInstance()
    {
    	// Null until newInstance has been called.
    	return (_instance);
    }

    public static void newInstance(BSyncInfos a_SyncInfos)
    {
    	// Replaces the current instance without stopping or joining its thread, and overwrites the
    	// static settings that thread reads.
    	_instance = new SyncLauncher(a_SyncInfos);
    }
    
    /**
     * Contructor
     */
    private SyncLauncher(BSyncInfos a_SyncInfos)
    {
        _syncInfos = a_SyncInfos;
        _thread = null;
        // -1 means no session is prepared, so run() builds and initializes a new manager. Any
        // other value makes run() reuse the existing one.
        _numberOfChanges = -1;
    }

    /**
     * remove suspension
     */
    public static void removeSuspendedInfos()
    {
        BSyncManager.removeSuspendedInfos(_syncInfos);
    }
    
    /**
     * Get Suspend status
     * @return boolean
     */
    public static boolean isSuspended()
    {
        // While a sync runs, the live manager is asked. Otherwise a temporary manager with no
        // listener reads the stored suspension state.
        if (_isSyncing && (getInstance()._syncManager != null))
        {
            return (getInstance()._syncManager.isSuspendedByClient());
        }
        else
        {
            BSyncManager syncManager = new BSyncManager(null, _syncInfos);
            return (syncManager.isSuspended());
        }
    }

    /**
     * Start a synchronization in a new thread, after the previous one has ended.
     * 
     * @param a_SyncEvent The SyncEvent listener callback
     */
    public void start(ISyncEvent a_SyncEvent, boolean a_ForceResume, boolean a_StopIfNoChange)
    {
        // Only two calls are accepted while one is unfinished; a third is ignored. Joining the
        // previous thread blocks the caller until that thread ends, so calling start from the sync
        // thread itself, such as from a listener, never returns.
        if (reserveCount())
        {
            waitEndSync();
            _syncEvent = a_SyncEvent;
            _forceResume = a_ForceResume;
            _stopIfNoChange = a_StopIfNoChange;
            _isSyncing = true;

            _thread = new Thread(this);
            _thread.setPriority(Thread.MIN_PRIORITY);
            _thread.start();
        }
    }

    private synchronized boolean reserveCount()
    {
        if (_count > 1)
            return false;
        _count++;
        return true;
    }

    public void stop()
    {
        // Before the manager exists, or after the session ends, this does nothing. Errors from
        // stopping are logged, not thrown.
        if (_syncManager != null)
        {
            try
            {
                _syncManager.stop();
            }
            catch (Throwable t)
            {
            	BSyncDBLogger.error(t);
            }
        }
    }


    
    /**
     * Get the number of PIM Databases to be synchronize
     * @return int
     */
    private int getPimDbCount()
    {
    	int count = 0;
        // Setting 0 here marks the session as prepared.
        _numberOfChanges = 0;

        int[] dbIDs = _syncManager.getDbIds();

        if(dbIDs != null)
        {
            for(int i=0; i<dbIDs.length; i++ )
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Get the number of changes to be synchronize
     */
    private void checkNumberOfChanges()
    {
        _numberOfChanges = 0;

        int[] dbIDs = _syncManager.getDbIds();

        if(dbIDs != null)
        {
            TSyncInf syncInf = new TSyncInf();
            // One TSyncInf is reused for every database, so a listener must copy ItemCount if it
            // needs to keep it.
            for(int i=0; i<dbIDs.length; i++ )
            {
                syncInf.ItemCount = _syncManager.getNumberOfChanges(dbIDs[i]);
                _numberOfChanges += syncInf.ItemCount;
                if(_syncEvent != null)
                    _syncEvent.event(CLIENTENUM.SyncState.NUMBER_OF_CHANGES, dbIDs[i], syncInf);
            }
        }
    }

    /**
     * run SyncLauncher Thread
     * 
     * @see java.lang.Runnable#run()
     */
    public void run()
    {
        do
        {
            if(_numberOfChanges == -1)
            {
                // The listener is called without a null check, so start() needs a non-null
                // listener.
                _syncEvent.event(CLIENTENUM.SyncState.INITIALIZING, 0, null);
                _syncManager = new BSyncManager(_syncEvent, _syncInfos);
                if(_forceResume) //If previus sync was stopped, so the sync resume immediately
                {
                	BSyncDBLogger.debug("previous sync was stopped, so resume the sync");
                	
                	Hashtable<String, Object> CoParams = new Hashtable<String, Object>(_syncInfos.getLastSyncInfos().getNbDatabases());
                	for (Enumeration<TDataBaseParameters> e = _syncInfos.getLastSyncInfos().getDatabases(); e.hasMoreElements();)
                	{
                		TDataBaseParameters p = e.nextElement();
                		// Hashtable rejects null keys and values, so databases without a remote
                		// name or connector parameters are left out of the resume map.
                		if(p != null && p.RemoteName != null && p.ConnectorParameters != null)
                		{
                			CoParams.put(p.RemoteName, p.ConnectorParameters);
                		}
                	}
                	_syncManager.resume(CoParams);
                }
                else
                {
                    _syncManager.initialize();
                }
                _syncEvent.event(CLIENTENUM.SyncState.INIT_STAGE_COUNT, getPimDbCount(), null);
                
                // A client stop during initialize or resume ends here with RetCode.STOPPED
                // (0x2005). The state is reset so the next start builds a new manager.
                if(_syncManager.isSuspendedByClient()) // Syncml Session has been stopped on user request
                {
                	_syncInfos.getLastSyncInfos().setLastSyncError(CLIENTENUM.RetCode.STOPPED);
                    _syncEvent.event(CLIENTENUM.SyncState.SUSPENDED, CLIENTENUM.RetCode.STOPPED, null);
                    _isSyncing = false;
                    _syncManager = null;
                    _numberOfChanges = -1;
                    synchronized (this) { _count--; }
                    return;
                }
                if(_stopIfNoChange)
                    checkNumberOfChanges();
                if(_syncInfos.getLastSyncInfos().getLastSyncType() == CLIENTENUM.SyncTypes.BACKUP &&
                        _numberOfChanges == 0 &&
                        _stopIfNoChange)
                {
                    _syncEvent.event(CLIENTENUM.SyncState.END, CLIENTENUM.RetCode.NO_ITEM, null);
                    _isSyncing = false;
                    synchronized (this) { _count--; }
                    return;
                }
            }


            int nErr = _syncManager.synchronise();
            if(_syncManager.isSuspendedByServer())
            {
                _forceResume = true;
                _numberOfChanges = -1;
            }
            if(_syncManager.isSuspendedByServer())
            {
                continue;                           // Syncml Session has been suspended by the server. Resume it immediately
            }
            else
            {
                // State is cleared before the final event, so the listener already sees
                // isSyncing() return false.
                _isSyncing = false;
                _numberOfChanges = -1;
                synchronized (this) { _count--; }
                if(_syncManager.isSuspended())      // Syncml Session has been suspended on user request
                {
                    // The manager is dropped before the event, so calling stop() from the listener
                    // does nothing.
                    _syncManager = null;
                    _syncEvent.event(CLIENTENUM.SyncState.SUSPENDED, nErr, null);
                    return;
                }
                else                                // Syncml Session has been completed
                {
                    _syncManager = null;
                    _syncEvent.event(CLIENTENUM.SyncState.END, nErr, null);
                    return;
                }
            }
        }while(true);
    }

    /**
     * reset numberOfChange value
     */
    public void resetNumberOfChanges()
    {
        // Makes the next run() build and initialize a fresh manager.
        _numberOfChanges = -1;
    }

    /**
     * return status of synchronization
     * @return <code>true</code> if a synchronization is running
     */
    public boolean isSyncing()
    {
        return _isSyncing;
    }

    /**
     * Wait for the end of the synchronization thread
     */
    public void waitEndSync()
    {
        if (_thread != null)
        {
            try
            {
                // If the join is interrupted, the error is only logged and the reference is
                // dropped anyway. A new thread can then start while the old one is still running.
                _thread.join();
            }
            catch (Exception e)
            {
            	BSyncDBLogger.error(e);
            }
            _thread = null;
        }
    }
    
 }
