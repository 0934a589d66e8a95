/*
 * Receives decoded SyncML commands one call at a time, with message start and end, and a Sync
 * opening and closing around the commands it holds.
 */
package com.dalvato.sync.parser;

/**
 * Commands decoded by BSyncMLReader
 */
public interface ISyncHandler {
	public void listSyncCmd(TSyncCmd a_Item);

	public void alert(TAlert a_Param);

	public void startSync(TStartSync a_Start);

	public void endSync();

	public void status(TStatus a_Status);

	public void startMessage(TSyncHeader a_Header);

	public void map(TMap a_Param);

	public void put(TPut a_Param);

	public void get(TGet a_Param);

	public void results(TResults a_Param);

	public void endMessage(boolean a_Final);
}
