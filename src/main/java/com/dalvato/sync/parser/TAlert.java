package com.dalvato.sync.parser;

/**
 * Alerte de synchronisation. Cette classe peut également être utilisée
 * pour encapsuler la commande Sync
 */
public class TAlert {

  /**
   * getItem and syncInit copy between Items[0] and these fields, in opposite directions.
   */
  public int CmdId;
  public TSourceTarget Source;
  public TSourceTarget Target;
  public int SyncMode;
  public boolean NoResponse;
  public TItem[] Items;

  /* ---- Champs provenant de la balise Meta de l'item ---- */
  public String LastSync;
  public String NewSync;
  public int MaxObjSize; // taille maximale d'un objet de synchronisation

  public TAlert() {
    Source = new TSourceTarget();
    Target = new TSourceTarget();
  }

  /**
   * Retourne l'item unique contenu dans la commande
   * Utilisé pour les commandes où le nombre d'items est normalement égal à 1
   * On teste l'item du tableau par sécurité
   * @return single item
   */
  public TItem getItem() {
    // When Items has a non-null first element, that item is returned as is, and the alert's own
    // Source, Target and sync fields are ignored.
    TItem firstItem = null;
    if(Items != null && Items.length > 0 && Items[0] != null ) {
      firstItem = Items[0];
    }
    else {
      // Otherwise a fresh item shares Source and Target with the alert. Meta stays null when no
      // anchor and no positive size is set.
      firstItem = new TItem();
      firstItem.Source = Source;
      firstItem.Target = Target;
      if( LastSync != null || NewSync != null ) {
        firstItem.Meta = new TMetaInf();
        firstItem.Meta.Last = LastSync;
        firstItem.Meta.Next = NewSync;
      }
      if( MaxObjSize > 0 ) {
        if( firstItem.Meta == null ) {
          firstItem.Meta = new TMetaInf();
        }
        firstItem.Meta.MaxObjSize = Integer.toString(MaxObjSize);
      }
    }
    return firstItem;
  }

  /**
   * Reverse of getItem: Items must hold a non-null first item, otherwise an exception is thrown.
   */
  public void syncInit() {
    Source = Items[0].Source;
    Target = Items[0].Target;

    if( Items[0].Meta != null ) {
      LastSync = Items[0].Meta.Last;
      NewSync = Items[0].Meta.Next;
      if( Items[0].Meta.MaxObjSize != null ) {
        try {
          MaxObjSize = Integer.parseInt(Items[0].Meta.MaxObjSize);
        } catch (NumberFormatException e) {
          // An unparsable size leaves MaxObjSize at its previous value.
          e.printStackTrace();
        }
      }
    }
  }
}
