package com.dalvato.sync.parser;

/**
 * Information correspondant à une commande de synchronisation
 * (Exemple : ajout d'un contact)
 */
public class TSyncCmd extends TCmd {

  /* ---- Type de la commande (Replace, Add, Delete, etc) ---- */
  public int Cmd;

  public int MsgId;

  /* ---- Suppression douce (soft delete) ---- */
  public boolean SoftDelete;

  /**
   * Constructeur
   * @param a_Cmd
   */
  public TSyncCmd(int a_Cmd) {
    // The other TCmd fields, including Items, stay unset, and getMetaInf needs Items before it can
    // be called.
    Cmd = a_Cmd;
  }
}
