package com.dalvato.sync.parser;

/**
 * Balise du langage WBXML
 */
public class TTag {

  public int Id;

  /**
   * A Java byte is signed, so codes above 127 read as negative.
   */
  public byte Wbxml;

  /**
   * Constructeur
   * @param a_Id
   * @param a_Wbxml
   */
  public TTag(int a_Id, byte a_Wbxml) {
    Id = a_Id;
    Wbxml = a_Wbxml;
  }
}
