package com.dalvato.sync.parser;

/**
 * Information correspondant à une commande Status dans l'algorithme
 * de synchronisation
 */
public class TStatus {

  /* ---- Identifiant de la commande Status ---- */
  public int CmdId;

  /* ---- Code retour ---- */
  public int RetCode;

  /* ---- Type de la commande concernée ---- */
  public int Cmd;

  /* ---- Source correspondante à la commande ---- */
  public String SourceRef;

  /* ---- Cible de la commande ---- */
  public String TargetRef;

  /* ---- Identifiant de la commande d'envoi ---- */
  public int CmdRef;

  /* ---- Identifiant de message de la commande d'envoi ---- */
  public int MsgRef;

  /* ---- Challenge d'authentification ---- */
  public TMetaInf Chal;

  /* ---- informations diverses associées au status ---- */
  public TItem[] Items;

  /**
   * Constructeur par défaut
   */
  public TStatus() {
    // Do nothing
  }

  /**
   * Constructeur basé sur une commande sync
   * @param a_RetCode
   * @param a_SyncItem
   * @param a_MsgRef
   */
  public TStatus(int a_RetCode, TSyncCmd a_SyncItem, int a_MsgRef) {

    // a_SyncItem needs a non-null Items array whose first item has non-null Source and Target,
    // otherwise a NullPointerException or an index error is thrown.
    RetCode = a_RetCode;
    Cmd = a_SyncItem.Cmd;
    CmdRef = a_SyncItem.CmdId;
    MsgRef = a_MsgRef;
    // Only the first item's URIs are used, even when the command holds several items.
    SourceRef = a_SyncItem.Items[0].Source.LocUri;
    TargetRef = a_SyncItem.Items[0].Target.LocUri;
  }

  /**
   * Constructeur réduit aux informations principale de la commande
   * @param a_RetCode
   * @param a_Cmd
   * @param a_CmdRef
   * @param a_MsgRef
   * @param a_SourceRef
   */
  public TStatus(int a_RetCode, int a_Cmd, int a_CmdRef, int a_MsgRef, String a_SourceRef) {

    // TargetRef, Chal and Items stay null with this constructor.
    RetCode = a_RetCode;
    Cmd = a_Cmd;
    CmdRef = a_CmdRef;
    MsgRef = a_MsgRef;
    SourceRef = a_SourceRef;
  }

  /**
   * Constructeur de la commande de status complet
   * @param a_RetCode
   * @param a_Cmd
   * @param a_CmdRef
   * @param a_MsgRef
   * @param a_SourceRef
   * @param a_TargetRef
   * @param a_Chal
   * @param a_ItemData
   * @param a_ItemMeta
   */
  public TStatus(int a_RetCode, int a_Cmd, int a_CmdRef, int a_MsgRef, String a_SourceRef, String a_TargetRef, TMetaInf a_Chal, TMetaInf a_ItemData, String a_ItemMeta) {

    RetCode = a_RetCode;
    Cmd = a_Cmd;
    CmdRef = a_CmdRef;
    MsgRef = a_MsgRef;
    SourceRef = a_SourceRef;
    TargetRef = a_TargetRef;
    Chal = a_Chal;
    // Items stays null without a_ItemData. Otherwise it holds one item whose MetaData, not Meta,
    // carries the data.
    if( a_ItemData != null ) {
      Items = new TItem[1];
      Items[0] = new TItem();
      Items[0].MetaData = a_ItemData;
    }
  }

  /**
   * Renvoi le code retour associé à l'objet
   * @return int
   */
  public int getRetCode() {
    return RetCode;
  }
}
