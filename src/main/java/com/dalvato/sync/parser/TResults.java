package com.dalvato.sync.parser;

/**
 * Commande Results
 */
public class TResults extends TCmd {

  public int CmdRef;
  public int MsgRef;

  /* ---- Champs provenant de la balise Meta ---- */
  public TMetaInf Meta;

  /* ---- Champs provenant de la commande Results ---- */
  public String TargetRef;

  public TResults() {
    NoResponse = false;
  }

  /**
   * NoResponse is not set here, but it still stays false from the field default.
   */
  public TResults(String a_TargetRef) {
    TargetRef = a_TargetRef;
  }
}
