package com.dalvato.sync.parser;

/**
 * Descriptif d'une base de données au niveau de l'appareil
 */
public class TDataStore {

  /**
   * There is no constructor, so Memory and every array field stay null until set, and int fields
   * start at zero.
   */
  public String SourceRef;

  public String DisplayName;

  /* ---- Informations relatives à la mémoire de la base ---- */
  public TDSMem Memory;

  /* ---- Taille maximale autorisée pour un guid ---- */
  public int MaxGuidSize; // optional

  public TSyncCapabilities[] SyncCapabilities;

  public int[] SyncModes;

  public TEncodingInf[] Decoding;

  public TEncodingInf[] Encoding;

  public TEncodingInf DecodingPref;

  public TEncodingInf EncodingPref;

  public TFilterCapabilities FilterCapabilities;

  public TEncodingInf FilterRx;

  public boolean SupportHierarchicalSync;
}
