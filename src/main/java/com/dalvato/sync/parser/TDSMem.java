package com.dalvato.sync.parser;

/**
 * Contraintes de mémoire pour stocker les identifiants des éléments
 */
public class TDSMem {

  /* ---- Indique si la base est utilisée par plusieurs périphériques ---- */
  public boolean Shared;

  /* ---- Mémoire maximale de la base ---- */
  public int MaxMem;

  /* ---- Identifiant maximum susceptible d'être utilisé par la base de synchro ---- */
  public int MaxId;
}
