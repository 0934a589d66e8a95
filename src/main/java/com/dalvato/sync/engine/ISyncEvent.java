package com.dalvato.sync.engine;

/**
 * Interface of the synchronization engine events client
 */
public interface ISyncEvent
{
    /**
     * This call-back is intended to enable the synchronization engine to warn the user of various events in progress
     * synchronization. In particular, which step is in progress, the treatment of an item, etc.
     * 
     * @param a_SyncState
     *            Indicates step whereabouts.
     * @param a_ResultId
     *            Indicates the result of the treated item or a Suspended or Suspending final synchronization.
     * @param a_SyncInf
     *            Amount of the synchronization.
     * @see TSyncInf
     */
    public void event(int a_SyncState, int a_ResultId, TSyncInf a_SyncInf);

}
