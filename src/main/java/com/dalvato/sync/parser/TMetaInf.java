package com.dalvato.sync.parser;

/**
 * Représentation d'informations supplémentaires
 * Cette classe encapsule les informations provenant de la
 * balise Meta de façon à simplifier leur utilisation
 */
public class TMetaInf {

  /**
   * Sizes are kept as strings; callers convert them with Integer or Long.
   */
  public String Format;
  public String NextNonce;
  public String Type;
  public String Version;
  public String Next;
  public String Last;
  public String MaxObjSize;
  public String Size;
  public String MaxMsgSize;
  public String EMI;
  public boolean FieldLevel;

}
