package com.dalvato.sync.parser;

/**
 * Information sur la source ou cible d'une donnée de synchronisation
 * (URI, nom et filtre éventuel)
 *
 */
public class TSourceTarget {

  /**
   * All three fields start null, including Filter.
   */
  public String LocUri;

  public String LocName;

  public TFilter Filter;

}
