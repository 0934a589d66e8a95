package com.dalvato.sync.parser;

/**
 * Format d'une donnée de synchro (type de contenu et version)
 */
public class TEncodingInf {

  /**
   * There is no constructor, so both fields stay null until set.
   */
  public String ContentType;
  public String Version;

}
