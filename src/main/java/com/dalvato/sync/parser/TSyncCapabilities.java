package com.dalvato.sync.parser;

/**
 * Capacités de synchronisation pour un type de contenu
 */
public class TSyncCapabilities {

  public String ContentType;

  public String Version;

  /**
   * There is no constructor; the arrays start null and FieldLevel starts false.
   */
  public boolean FieldLevel;

  public String[] ValEnums;

  public TProperty[] Properties;
}
