package com.dalvato.sync.engine;

/**
 * Used as the value type of the ItemsStatus and FoldersStatus tables.
 */
public class TSyncResult
{
    /** item id*/
    public String Id;
    /** error type*/
    public int Type;
    /** error number*/
    public int nError;
}
