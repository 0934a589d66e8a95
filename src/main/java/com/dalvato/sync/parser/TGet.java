package com.dalvato.sync.parser;

/**
 * Information correspondant à une commande Get dans l'algorithme
 * de synchronisation (Exemple : device info)
 */
public class TGet {

  public int CmdId;

  public String Type;

  public String EMI;

  public boolean NoResponse;

  public TItem[] Items;

  public String Lang;

  public int MsgId;

  /**
   * Converti l'information contenue dans l'objet TGet en une instance de la classe
   * TMetaInf, ou null si aucun champ n'est renseigné
   * @return TMetaInf
   */
  public TMetaInf getMetaInf() {
    // Returns null when both Type and EMI are null; a Meta is created for whichever one is set.
    TMetaInf metaInf = null;
    if( Type != null ) {
      metaInf = new TMetaInf();
      metaInf.Type = Type;
    }
    if( EMI != null ) {
      if( metaInf == null ) {
        metaInf = new TMetaInf();
      }
      metaInf.EMI = EMI;
    }
    return metaInf;
  }
}
