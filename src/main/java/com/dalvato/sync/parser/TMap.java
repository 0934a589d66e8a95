/*
 * Plain field holder for a Map command's id, endpoints, credential and items.
 */
package com.dalvato.sync.parser;

public class TMap {

    public int CmdId;
    public TSourceTarget Source;
    public TSourceTarget Target;
    public String Meta;
    public TCredential Credential;
    public TMapItem[] Items;
}
