package com.dalvato.sync.engine;

public class TUids
{
    /** Id of the item defined by the server (LUID)*/
    public String ServerUid;
    /** Id of the item defined by the client (GUID)*/
    public String ClientUid;

    /**
     * Leaves both ids null until they are assigned.
     */
    public TUids(){}
    
    public TUids(String a_ServerUid, String a_ClientUid)
    {
    	ServerUid = a_ServerUid;
    	ClientUid = a_ClientUid;
    }
            
}
