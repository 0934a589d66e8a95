package com.dalvato.sync.parser;

/**
 * Information correspondant au début d'une commande Sync dans l'algorithme
 * de synchronisation
 */
public class TStartSync {

  /* ---- Source de la synchronisation ---- */
  public TSourceTarget Source;

  /* ---- Cible sur laquelle la donnée doit être synchronisée ---- */
  public TSourceTarget Target;

  /* ---- Identifiant de la commande de synchronisation ---- */
  public int CmdId;

  /* ---- Indication d'absence de réponse ---- */
  public boolean NoResponse;

  /* ---- Nombre de modifications à synchroniser ---- */
  public int NumberOfChanges;

  /* ---- Taille maximum des objets de synchronisation ---- */
  public int MaxObjSize;

  public int ItemsCount;

  /**
   * Construction par défaut de l'objet
   */
  public TStartSync() {
  }

  /**
   * Unlike the default constructor, which leaves Source and Target null, this one allocates both;
   * ItemsCount stays zero.
   */
  public TStartSync(String a_SourceLocUri, String a_TargetLocUri, int a_NumberOfChanges, int a_MaxObjSize, int a_CmdId) {
    Source = new TSourceTarget();
    Target = new TSourceTarget();
    Source.LocUri = a_SourceLocUri;
    Target.LocUri = a_TargetLocUri;
    NumberOfChanges = a_NumberOfChanges;
    MaxObjSize = a_MaxObjSize;
    CmdId = a_CmdId;
  }

  /**
   * Converti l'information contenue dans l'objet TStartSync en une instance de la
   * classe TMetaInf, ou null si MaxObjSize n'est pas renseigné
   * @return TMetaInf
   */
  public TMetaInf getMetaInf() {
    // A MaxObjSize of 0 or below gives no Meta. For 4096 the Meta carries the string "4096"; no
    // other field is included.
    TMetaInf metaInf = null;
    if( MaxObjSize > 0) {
      metaInf = new TMetaInf();
      metaInf.MaxObjSize = Integer.toString(MaxObjSize);
    }
    return metaInf;
  }
}
