package com.dalvato.sync.parser;

public class TCredential {

  /* ---- champs les plus importants ---- */
  public String Data;
  public String Type;
  public String Format;
  public String Nonce; // from chal element

  /**
   * Converti l'information contenue dans l'objet TCredential en une
   * instance de la classe TMetaInf
   * @return TMetaInf
   */
  public TMetaInf getMetaInf() {
    // Only Type and Format are copied; Data and Nonce stay out of the result.
    TMetaInf metaInf = new TMetaInf();
    metaInf.Type = Type;
    metaInf.Format = Format;
    return metaInf;
  }
}
