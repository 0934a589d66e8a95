package com.dalvato.sync.engine;

/**
 * Syncml Client enumerations and numeric constants
 */
public final class CLIENTENUM
{
    /**
     * Database IDs
     */
    public static class DatabaseId
    {
        /** Undefined database id */
        public static final int UNDEFINED = 0x00000000;

        /*
         * Phonebook
         */

        /** Phone book managed by client */
        public static final int PHONEBOOK = 0x00000200;

        /** Contact manager */
        public static final int CONTACT = UNDEFINED | 0x00000002;

        /*
         * Media management
         */

        /** Files identifier value */
        public static final int FILE = UNDEFINED | 0x00000001;

        /** Photos identifier value */
        public static final int PHOTO = FILE;

        /** Smartphone multimedia base value */
        public static final int MEDIA = UNDEFINED | 0x00000020;

        /** Video base value */
        public static final int VIDEO = UNDEFINED | 0x00000040;

        /** Music base value */
        public static final int MUSIC = UNDEFINED | 0x00000080;

        /** Photo, video or music album */
        public static final int ALBUM = UNDEFINED | 0x00008000;

        /*
         * Application messages
         */

        /** Advert */
        public static final int ADVERT = UNDEFINED | 0x00000100;

        /** Mail */
        public static final int EMAIL = UNDEFINED | 0x00010000;

        /** Short message */
        public static final int MESSAGES = UNDEFINED | 0x00000400;

        /*
         * Lists
         */

        /** List/release */
        public static final int LIST = UNDEFINED | 0x00000010;

        /*
         * Planning
         */

        /** Planning base value */
        public static final int EVENT = UNDEFINED | 0x00000004;

        /** Planning note */
        public static final int NOTES = UNDEFINED | 0x00004000;

        /** Task database identifier */
        public static final int TASK = UNDEFINED | 0x00000008;

        /*
         * Social networks
         */

        /** My Profile */
        public static final int MYPROFILE = UNDEFINED | 0x00000800;

        /** Social friends network */
        public static final int MYFRIENDS = UNDEFINED | 0x00001000;

        /** Personal Planning: updated state messages */
        public static final int MYEVENTS = UNDEFINED | 0x00004000;

        /** Social network: upgrades manager */
        public static final int MYHISTORY = UNDEFINED | 0x00002000;
    }

    /** ID of SyncML database */
    public static class DatabaseTypeId
    {
        /**
         * Event subtypes count up from 0: MEETING is 1, BIRTHDAY 2 and MEMO 3. Each constant adds
         * one to the one before, so inserting a value shifts every later one.
         */
        public static final int EVENT_UNDEFINED = 0;

        /** Planning: appointment management */
        public static final int EVENT_MEETING = EVENT_UNDEFINED + 1;

        /** Plannning: birthday management*/
        public static final int EVENT_BIRTHDAY = EVENT_MEETING + 1;

        /** Plannning: memo management */
        public static final int EVENT_MEMO = EVENT_BIRTHDAY + 1;

        /**
         * The undefined non-event types continue the same sequence: FILE 4, CONTACT 5, TASK 6. All
         * type ids share one numbering, so no two are equal.
         */
        public static final int FILE_UNDEFINED = EVENT_MEMO + 1;

        public static final int CONTACT_UNDEFINED = FILE_UNDEFINED + 1;

        public static final int TASK_UNDEFINED = CONTACT_UNDEFINED + 1;

        /*
         * Conversion method
         */
        public static final String toString(int a_DatabaseTypeId)
        {
            // Only the three event subtypes have names. EVENT_UNDEFINED and the FILE, CONTACT and
            // TASK undefined types return null, so callers must accept null.
            String DatabaseTypeName = null;

            switch (a_DatabaseTypeId)
            {
            // These names must match the ones parseInt accepts. BIRTHDAY is written as ANNIVERSARY
            // and MEETING as APPOINTMENT.
            case EVENT_BIRTHDAY:
                DatabaseTypeName = "ANNIVERSARY";
                break;

            case EVENT_MEETING:
                DatabaseTypeName = "APPOINTMENT";
                break;

            case EVENT_MEMO:
                DatabaseTypeName = "MEMO";
                break;

            default: // case EVENT_UNDEFINED:
                break;
            }
            return (DatabaseTypeName);
        }

        /*
         * Conversion method
         */
        public static final int parseInt(String a_DatabaseTypeName)
        {
            // Null, empty and unknown names all give EVENT_UNDEFINED (0). Case is ignored, so
            // "memo" gives EVENT_MEMO (3). The FILE, CONTACT and TASK values never come back from
            // a round trip through toString, because toString returns null for them.
            int DatabaseTypeId = EVENT_UNDEFINED;

            if (a_DatabaseTypeName != null)
            {
                if (a_DatabaseTypeName.equalsIgnoreCase("APPOINTMENT"))
                {
                    DatabaseTypeId = EVENT_MEETING;
                }
                else if (a_DatabaseTypeName.equalsIgnoreCase("ANNIVERSARY"))
                {
                    DatabaseTypeId = EVENT_BIRTHDAY;
                }
                else if (a_DatabaseTypeName.equalsIgnoreCase("MEMO"))
                {
                    DatabaseTypeId = EVENT_MEMO;
                }
            }
            return (DatabaseTypeId);
        }
    }

    /**
     * log status
     */
    public static class ItemStatus
    {
        /**
         * Item status codes run from 0 to 2. OK matches RetCode.OK (0), but COMMAND_FAILED here is
         * 1, not RetCode.COMMAND_FAILED (0x2008).
         */
        public static final int OK = 0;
        public static final int COMMAND_FAILED = 1;
        public static final int SENDING = 2;
    }

    /**
     * Synchronisation state variables
     */
    public static class SyncState
    {
        /** Initialization step */
        public static final int INITIALIZING = 0;
        /** Connection to server step */
        public static final int CONNECTING = INITIALIZING + 1;
        /** Authentication step */
        public static final int AUTHENTICATING = CONNECTING + 1;
        /** Sending device information step */
        public static final int SENDING_INFOS = AUTHENTICATING + 1;
        /** Sending modification step */
        public static final int SENDING_ITEMS = SENDING_INFOS + 1;
        /** Receiving modifications step */
        public static final int RECEIVING_ITEMS = SENDING_ITEMS + 1;
        /** Suspending step */
        public static final int SUSPENDING = RECEIVING_ITEMS + 1;
        /** Suspended step */
        public static final int SUSPENDED = SUSPENDING + 1;
        /** Just before ending */
        public static final int END = SUSPENDED + 1;
        /** Slow synchronization step */
        public static final int SLOW_SYNC = END + 1;
        /** Modified pim database */
        public static final int PIM_MODIFICATION = SLOW_SYNC + 1;
        /** Number of modifications step */
        public static final int NUMBER_OF_CHANGES = PIM_MODIFICATION + 1;
        /** Sending number of modifications step */
        public static final int SENDING_NUMBER_OF_CHANGES = NUMBER_OF_CHANGES + 1;
        /** Receiving number of modifications step */
        public static final int RECEIVING_NUMBER_OF_CHANGES = SENDING_NUMBER_OF_CHANGES + 1;
        /** Finalizing step */
        public static final int FINALIZING = RECEIVING_NUMBER_OF_CHANGES + 1;
        /** New Item for sending step */
        public static final int NEW_ITEM_FOR_SENDING = FINALIZING + 1;
        /** Start Sync step */
        public static final int START_SYNC = NEW_ITEM_FOR_SENDING + 1;
        /** Start a new stage */
        public static final int INIT_STAGE_COUNT = START_SYNC + 2;
        /** Prepare the next stage */
        public static final int INIT_NEXT_STAGE = INIT_STAGE_COUNT + 1;
        /** Next value for the next stage */
        public static final int INIT_NEXT_VALUE = INIT_NEXT_STAGE + 1;
        /** End Sync step */
        public static final int END_SYNC = START_SYNC + 1;

        /** Connector has send an event */
        public static final int CONNECTOR_CUSTOM = 100;
    }

    /**
     * Synchronisation return codes
     */
    public static class RetCode
    {
        /** Base code */
        public static final int BASE = 0x2000;
        /** Success */
        public static final int OK = 0;

        /** Synchronization is stopped by the client */
        public static final int STOPPED = BASE + 0x5;

        /** General error */
        public static final int COMMUNICATION = BASE + 0x4;
        /** An internal error has occurred in the synchronization engine */
        public static final int INTERNAL = BASE + 0x2;
        /** The synchronization engine had not enough memory to achieve its task */
        public static final int NOT_ENOUGH_MEMORY = BASE + 0x3;
        /** A variable is missing */
        public static final int INFORMATION_MISSING = BASE + 0x6;
        /** Bad request */
        public static final int BAD_REQUEST = BASE + 0x7;
        /** Command failed */
        public static final int COMMAND_FAILED = BASE + 0x8;
        /** Database not found. Database is denied */
        public static final int DATABASE_NOT_FOUND = BASE + 0x9;
        /** Authentication is missing */
        public static final int LOGIN_MISSING = BASE + 0xA;
        /** Password is missing */
        public static final int PWD_MISSING = BASE + 0xB;
        /** URL is missing */
        public static final int URL_MISSING = BASE + 0xC;
        /** URL is incorrect */
        public static final int BAD_URL = BASE + 0xD;
        /** Bad user device */
        public static final int FORBIDDEN = BASE + 0xE;
        /** Account is invalid */
        public static final int NO_REVISION_DATE = BASE + 0xF;
        /** Authentication is incorrect */
        public static final int BAD_AUTHENTICATION = BASE + 0x11;
        /** From : marker is missing or wrong in the SyncML header */
        public static final int UNKNOWN_DEVICE = BASE + 0x12;
        /** Not any response. Startup */
        public static final int NO_RESPONSE = BASE + 0x13;
        /** Database client is full */
        public static final int DATABASE_CLIENT_FULL = BASE + 0x14;
        /** No item. Sending item stage */
        public static final int NO_ITEM = BASE + 0x16;
        /** Server error */
        public static final int SERVER = BASE + 0x15;
        /** A new critical version is avalaible */
        public static final int NEW_CRITICAL_VERSION = BASE + 0x17;
        /** Using data network */
        public static final int NETWORK_ROAMING = BASE + 0x18;
        /** Using WiFi network */
        public static final int NETWORK_WIFI = BASE + 0x19;
        /** Network is unavailable */
        public static final int NETWORK_UNAVAILABLE = BASE + 0x1A;
    }

    /**
     * Synchronization types
     */
    public static class SyncTypes
    {
        /**
         * BACKUP is 0 and RESTORE is 1. SyncLauncher compares the last sync type with BACKUP to
         * decide whether a sync with no changes can stop early.
         */
        public static final int BACKUP = 0;
        public static final int RESTORE = BACKUP + 1;
    }

    /**
     * Result indexes
     */
    public static class Results
    {
        /** 0 : Added items */
        public static final int ADDED = 0;
        /** 1 : Deleted items */
        public static final int DELETED = ADDED + 1;
        /** 2 : Updated items */
        public static final int UPDATED = DELETED + 1;
        /** 3 : Number of command types */
        public static final int CMD_TYPE_COUNT = UPDATED + 1;

        /** 2 : Number of successful client modifications */
        public static final int CLIENT_OK = 2;
        /** 3 : total number of client modifications */
        public static final int CLIENT_TOTAL = CLIENT_OK + 1;
        /** 0 : Number of successful server modifications */
        public static final int SERVER_OK = 0;
        /** 1 : total number of server modifications */
        public static final int SERVER_TOTAL = SERVER_OK + 1;
        /**
         * The count is taken from the highest index, CLIENT_TOTAL (3), which gives 4 slots: server
         * ok 0, server total 1, client ok 2, client total 3. It stays right only while
         * CLIENT_TOTAL is the largest of these indexes. Command indexes (0 to 2) are a separate
         * set whose values overlap these; for example, UPDATED and CLIENT_OK are both 2.
         */
        public static final int HOST_TYPE_COUNT = CLIENT_TOTAL + 1;
    }

    /**
     * log types
     */
    public static class ResultType
    {
        /**
         * Server and client variants alternate, so even values are server-side and odd values
         * client-side. Dividing a value by 2 gives the matching Results command index: ADD 0,
         * DELETE 1, UPDATE 2.
         */
        public static final int ADD_ON_SERVER = 0;
        public static final int ADD_ON_CLIENT = ADD_ON_SERVER + 1;
        public static final int DELETE_ON_SERVER = ADD_ON_CLIENT + 1;
        public static final int DELETE_ON_CLIENT = DELETE_ON_SERVER + 1;
        public static final int UPDATE_ON_SERVER = DELETE_ON_CLIENT + 1;
        /**
         * RESULT_TYPE_COUNT is 6, and TYPE_UNKNOWN equals it. TYPE_UNKNOWN therefore falls just
         * outside a table sized by RESULT_TYPE_COUNT.
         */
        public static final int UPDATE_ON_CLIENT = UPDATE_ON_SERVER + 1;
        /** Number of types */
        public static final int RESULT_TYPE_COUNT = UPDATE_ON_CLIENT + 1;
        /** "Unknown" Type*/
        public static final int TYPE_UNKNOWN = RESULT_TYPE_COUNT;
    }
}
