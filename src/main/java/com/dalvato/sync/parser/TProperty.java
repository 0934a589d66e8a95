package com.dalvato.sync.parser;

/**
 * Propriété d'une donnée à synchroniser
 */
public class TProperty {

  /* ---- Nom affiché ---- */
  public String DisplayName;

  /* ---- le nom de l'attribut comme dans vCal par exemple ---- */
  public String Name;

  public String Type;

  /* ---- Taille maximale d'une valeur d'attribut ---- */
  public int MaxSize;

  /* ---- La valeur ne doit pas être tronquée ---- */
  public boolean NoTruncate;
  /**
   * MaxSize and MaxOccur start at zero, which cannot be told apart from an explicit zero.
   */
  public int MaxOccur;
  public String[] ValEnums;
  public TPropParam[] PropParams;
}
