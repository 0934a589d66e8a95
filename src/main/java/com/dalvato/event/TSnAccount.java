package com.dalvato.event;

/**
 * TSnAccount contain all information about SocialNetworking accounts that engine must load.
 */
public class TSnAccount {
  // ======================================================================================================================
  // ATTRIBUTS
  // ======================================================================================================================
  public String Key;
  /**
   * Bitmask of SocialNetWorkEngine.ID_* values, read from the account's "_type" column.
   */
  public int Providers;
}
