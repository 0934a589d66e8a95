package com.dalvato.sync.parser;

/**
 * Entête de message de synchronisation
 * Similaire à la balise SyncHdr
 */
public class TSyncHeader {

  public String VersionDtd;
  public String VersionProto;
  public String SessionId;
  public int MsgId;
  public int MaxMsgSize;
  public int MaxObjSize;

  public String ResponseUri;
  public TSourceTarget Source;
  public TSourceTarget Target;
  /**
   * Flags is an Integer and may be null, unlike the int fields.
   */
  public Integer Flags;

  public TCredential Credential;


  /**
   * Converti l'information contenue dans l'objet TSyncHeader en une instance de TMetaInf,
   * ou null si aucune taille n'est renseignée
   * @return TMetaInf
   */
  public TMetaInf getMetaInf() {
    // Returns null when neither size is positive. For MaxMsgSize 8192 and MaxObjSize 0, only the
    // message size is set.
    TMetaInf metaInf = new TMetaInf();
    boolean empty = true;
    if( this.MaxMsgSize > 0 ) {
      metaInf.MaxMsgSize = Integer.toString(this.MaxMsgSize);
      empty = false;
    }
    if( this.MaxObjSize > 0 ) {
      metaInf.MaxObjSize = Integer.toString(this.MaxObjSize);
      empty = false;
    }
    return empty ? null : metaInf;
  }
}
