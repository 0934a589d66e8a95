package com.dalvato.sync.engine;

/**
 * SyncLauncher Interface.
 * Launches and stops a synchronization.
 */
public interface ISyncLauncher
{

	/**
	 * Remote name of the contact database.
	 */
	public static final String DATABASE_CONTACT_NAME = "./Address";
	
	/**
	 * Contact database id.
	 */
	public static final int DATABASE_CONTACT = 2;
	
	
    /**
     * synchronizations Status
     */
	

    public static final int STATUS_BASE = 0x2000;

    /** Base code */
    public static final int STATUS_OK = 0;

    /** Synchronization is stopped by the client */
    public static final int STATUS_STOPPED = STATUS_BASE + 0x5;

    /** General error */
    public static final int STATUS_COMMUNICATION = STATUS_BASE + 0x4;

    /** An internal error has occurred in the synchronization engine */
    public static final int STATUS_INTERNAL = STATUS_BASE + 0x2;

    /** The synchronization engine had not enough memory to achieve its task */
    public static final int STATUS_NOT_ENOUGH_MEMORY = STATUS_BASE + 0x3;

    /** A variable is missing */
    public static final int STATUS_INFORMATION_MISSING = STATUS_BASE + 0x6;

    /** Bad request */
    public static final int STATUS_BAD_REQUEST = STATUS_BASE + 0x7;

    /** Command failed */
    public static final int STATUS_COMMAND_FAILED = STATUS_BASE + 0x8;

    /** Database not found. Database is denied */
    public static final int STATUS_DATABASE_NOT_FOUND = STATUS_BASE + 0x9;

    /** Authentication is missing */
    public static final int STATUS_LOGIN_MISSING = STATUS_BASE + 0xA;

    /** Password is missing */
    public static final int STATUS_PWD_MISSING = STATUS_BASE + 0xB;

    /** URL is missing */
    public static final int STATUS_URL_MISSING = STATUS_BASE + 0xC;

    /** URL is incorrect */
    public static final int STATUS_BAD_URL = STATUS_BASE + 0xD;

    /** Bad user/device */
    public static final int STATUS_FORBIDDEN = STATUS_BASE + 0xE;

    /** Account is invalid */
    public static final int STATUS_NO_REVISION_DATE = STATUS_BASE + 0xF;

    /** Authentication is incorrect */
    public static final int STATUS_BAD_AUTHENTICATION = STATUS_BASE + 0x11;

    /** From : marker is missing or wrong in the SyncML header */
    public static final int STATUS_UNKNOWN_DEVICE = STATUS_BASE + 0x12;
	

    /**
     * Synchronization type param to synchronise method 
     */
    public static final int MODE_CLIENT_2WAY_SYNC			= 200;
    /**
     * Modes are the consecutive values 200 to 205, well below the status codes, which are
     * STATUS_BASE (0x2000, 8192) plus an offset. Each status equals the CLIENTENUM.RetCode
     * constant of the same name; for example, STATUS_STOPPED and RetCode.STOPPED are both 0x2005.
     * The two lists must change together.
     */
    public static final int MODE_SLOW_SYNC       			= 201;
    public static final int MODE_CLIENT_1WAY_SYNC			= 202;
    public static final int MODE_CLIENT_REFRESH_SYNC        = 203; 
    public static final int MODE_SERVER_1WAY_SYNC          	= 204;
	public static final int MODE_SERVER_REFRESH_SYNC        = 205;
	
	/**
	 * Launch a Synchronization
	 * 
	 * @return Result code
	 */
	public abstract int synchronise();
	
	
	/**
	 * Stop synchronization process
	 */
	public abstract void stop();

}
