package com.dalvato.sync.parser;

/**
 * Extension au langage WBXML (paire de ids)
 */
public class TWbXmlExtension {

  public int IdIdentifier;

  public int Extension;

  /**
   * Both values are stored as given, without any range check.
   */
  public TWbXmlExtension(int a_IdIdentifier, int a_Extension) {
    IdIdentifier = a_IdIdentifier;
    Extension = a_Extension;
  }
}
