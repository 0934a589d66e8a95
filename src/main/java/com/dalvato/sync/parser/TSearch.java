/*
 * Plain holder of Search command fields, with NoResponse and NoResults flags, without behavior.
 */
package com.dalvato.sync.parser;

public class TSearch {

  public int CmdId;

  public boolean NoResponse;

  public boolean NoResults;

  public String Lang;

  public TMetaInf Meta;

  public String Data;

  public TSourceTarget Source;

  public TSourceTarget Target;

}
