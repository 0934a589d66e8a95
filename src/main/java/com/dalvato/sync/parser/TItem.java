package com.dalvato.sync.parser;

/**
 * Représentation d'un item de synchronisation
 */
public class TItem {

  /* ---- Source et destination de la donnée ---- */
  public TSourceTarget Source;

  public TSourceTarget Target;

  /* ---- informations de la balise Meta ---- */
  public TMetaInf Meta;

  /* ---- indique si la donnée est tronquée ---- */
  public boolean Truncated;

  /**
   * Stays null when absent; TFilter.getItemRecord leaves it null for an empty record.
   */
  public byte[] Data;

  /* ---- Informations du périphérique ---- */
  public TDevInf DevInf;

  /* ---- ensemble des propriétés associées à une donnée ---- */
  public TProperty[] Properties;

  public IEncoderWriter Writer;

  /* ---- parents de la cible et de la source ---- */
  public TSourceTarget TargetParent;

  /**
   * MetaData is separate from Meta; TStatus fills only MetaData for its single item.
   */
  public TSourceTarget SourceParent;

  /* ---- Information supplémentaire facultative indiquée en dehors de la balise Meta ---- */
  public TMetaInf MetaData;
}
