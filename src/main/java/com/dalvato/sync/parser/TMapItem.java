package com.dalvato.sync.parser;

/**
 * Élément d'une commande Map (association cible / source)
 */
public class TMapItem {

  public TSourceTarget Target;
  public TSourceTarget Source;

  public TMapItem() {
    // Both ends start non-null, so callers can set LocUri directly.
    this.Target = new TSourceTarget();
    this.Source = new TSourceTarget();
  }
}
