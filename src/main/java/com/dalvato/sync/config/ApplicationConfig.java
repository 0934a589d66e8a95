package com.dalvato.sync.config;

/**
 * Plain holder of client settings with public fields and no defaults, so strings and arrays start
 * null and numbers start at zero.
 */
public class ApplicationConfig {

    public String VERSION; 	 				// SYNCML CLIENT VERSION INFORMATION
    public String PRODUCT_NAME;				// SYNCML CLIENT PRODUCT NAME
    public String LANGUAGE;	  				// SYNCML CLIENT LANGUAGE 
	
	public String DBS_AUTO_SYNCED;	
	
    public int DBS_SYNCED;
    public int DBS;
    public long MAX_FILE_SIZE;
    
    public int ADAPTATIVE_DELAY;
    public int RETRY_DELAY;
    
    public int CONNECTION_TIME_OUT;
    
    // boolean value for backup management
    public boolean BACKUP_MODE;

    
    public boolean  NO_DEVINF;
    
    public boolean SYNCML_LIGHT;
    
    
    public boolean ADD_MSG_ID_PARAMETER;
    
    public String[] EXT_PHOTO;
    public String[] EXT_VIDEO;
    public String[] EXT_MUSIC;
}
