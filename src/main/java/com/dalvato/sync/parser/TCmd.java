package com.dalvato.sync.parser;

/**
 * Champs communs à certaines commandes
 */
public class TCmd {

  /* ---- Champs provenant de la balise Meta ---- */
  public String EncodingType;
  public String EncodingVersion;
  public boolean FieldLevel;

  public int CmdId;

  public boolean NoResponse;
  public TItem[] Items;

  /* ---- Taille et position des données tronquées ---- */
  public long Size;
  public long Offset;

  /**
   * Réunit les informations provenant de la commande et les champs de header
   * dans une seule instance de TMetaInf
   * @return TMetaInf
   */
  public TMetaInf getMetaInf() {
    // Always returns a new instance, never null, unlike TGet or TPut.
    TMetaInf metaInf = new TMetaInf();

    metaInf.Type = EncodingType;
    metaInf.Version = EncodingVersion;

    // Si la donnée est tronquée, la taille est transmise
    // ainsi que le champ EMI correspondant à la position
    if( Items[0].Truncated ) {
      if( Size > 0 ) {
        metaInf.Size = Long.toString(Size);
      }

      if( Offset > 0 ) {
        metaInf.EMI = Long.toString(Offset);
      }
    }

    // Mode champ par champ
    if( FieldLevel  ) {
      metaInf.FieldLevel = true;
    }

   return metaInf;
  }
}
