package com.dalvato.sync.parser;

/**
 * Information correspondant à une commande Put
 *
 */
public class TPut {

  public int CmdId;
  public boolean NoResponse;
  public TDevInf DevInf;
  public String Type;
  public String Lang;
  public TSourceTarget Source;

  /**
   * Constructeur par défaut
   */
  public TPut() {
    DevInf = new TDevInf();
    Source = new TSourceTarget();
    NoResponse = false;
  }

  /**
   * Converti l'information contenue dans l'objet TPut en une instance de la
   * classe TMetaInf, ou null si le type n'est pas renseigné
   * @return TMetaInf
   */
  public TMetaInf getMetaInf() {
    // A null Type yields null even though an instance was allocated; Lang and NoResponse never
    // reach the Meta.
    TMetaInf metaInf = new TMetaInf();
    if (Type != null) {
      metaInf.Type = Type;
    }
    else {
      metaInf = null;
    }
    return metaInf;
  }

  /**
   * Converti l'information contenue dans l'objet TPut en une instance de la
   * classe TItem
   * @return TItem
   */
  public TItem getItem() {
    // Shares the Source reference; Target, Meta and DevInf stay unset in the item.
    TItem item = new TItem();
    // Seule la source est renseignée
    item.Source = Source;
    return item;
  }
}
