package com.dalvato.sync.parser;

/**
 * Paramètre de la propriété d'une donnée de synchro
 */
public class TPropParam {

  /* ---- Nom affiché ---- */
  public String DisplayName;

  /* ---- le nom du paramètre comme dans vCal par exemple ---- */
  public String Name;
  /**
   * There is no constructor; Type and ValEnums stay null until set.
   */
  public String Type;
  public String[] ValEnums;
}
