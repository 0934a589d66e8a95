package com.dalvato.sync.parser;

/**
 * Fin d'un message de synchronisation
 * Le champ Final correspond à la présence de la balise Final
 */
public class TEndMessage {

  /**
   * Stays false unless set; the class holds no other state.
   */
  public boolean Final;

}
