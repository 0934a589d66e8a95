/*
 * Plain data holder for one database's synchronisation record, filled from a database history row:
 * identity, mode, status code, and server and client added, deleted and updated counts with their
 * totals.
 */
package com.dalvato.sync.service;

/**
 * Représente l'historique pour une base de données
 */
public class TVoxSyncDatabaseHistory {
	public int DbId;
	public String Database;
	public int SyncMode;
	public int Error;

	public int ServerAdded;
	public int ServerDeleted;
	public int ServerUpdated;
	public int ServerAddedTotal;
	public int ServerDeletedTotal;
	public int ServerUpdatedTotal;

	public int ClientAdded;
	public int ClientDeleted;
	public int ClientUpdated;
	public int ClientAddedTotal;
	public int ClientDeletedTotal;
	public int ClientUpdatedTotal;
	
}
