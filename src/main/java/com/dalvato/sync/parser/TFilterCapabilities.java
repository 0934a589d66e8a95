/*
 * Plain holder of a filter's type, version, property names and keywords.
 */
package com.dalvato.sync.parser;

public class TFilterCapabilities {

  public String Type;
  public String Version;
  public String[] PropNames;
  public String[] KeyWords;
}
