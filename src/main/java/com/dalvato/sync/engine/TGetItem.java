package com.dalvato.sync.engine;

/**
 * Holds a received Get command's message and command references, which a SyncML reply quotes.
 */
public class TGetItem
{
    /** Id of the item in Server format*/
    public String TargetRef;

    /** MsgRef of Get Command*/
    public int MsgRef;

    /** CmdId of Get Command*/
    public int CmdRef;
    
    /** target database id*/
    public String Id;

    public TGetItem(String a_TargetRef, int a_MsgRef, int a_CmdRef, String a_Id)
    {
    	TargetRef = a_TargetRef;
    	MsgRef = a_MsgRef;
    	CmdRef = a_CmdRef;
    	Id = a_Id;
    }
}
