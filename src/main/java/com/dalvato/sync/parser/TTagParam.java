package com.dalvato.sync.parser;

/**
 * Paramètres de la balise WBXML correspondante
 */
public class TTagParam {
  public int SyncMlId;

  /**
   * A Java byte is signed, so codes above 127 read as negative.
   */
  public byte WbxmlId;

  public TTagParam(int a_SyncMlId, byte a_WbxmlId) {
    SyncMlId = a_SyncMlId;
    WbxmlId = a_WbxmlId;
  }
}
