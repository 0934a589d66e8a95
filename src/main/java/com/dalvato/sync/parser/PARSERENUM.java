/*
 * Integer constants and static helpers for a sync message parser, grouped in three nested classes
 * that hold no state, so their methods can be called in any order. SyncCmd turns command element
 * names into ids and back, SyncMode sorts sync mode codes into groups and turns a fast mode into
 * its slow counterpart, and RetCode keeps internal return codes apart from numeric status codes.
 */
package com.dalvato.sync.parser;

public final class PARSERENUM {
    /**
     * For the CmdID
     */
    public static class SyncCmd {
        public final static int Unknown = 0;
        public final static int Alert = 1;
        public final static int StartSync = 2;
        public final static int Delete = 3;
        public final static int Replace = 4;
        public final static int Map = 5;
        public final static int Put = 6;
        public final static int Get = 7;
        public final static int Add = 8;
        public final static int Result = 9;
        public final static int StartMessage = 10;
        public final static int EndSync = 11;
        public final static int EndMessage = 12;
        public final static int Status = 13;
        public final static int Move = 14;
        public final static int Search = 15;
        
        /**
         * Maps a command id to its element name, where some names differ from the constant names:
         * StartSync gives "Sync", Result gives "Results" and StartMessage gives "SyncHdr".
         * EndSync, EndMessage, Status and any id outside 0 to 15 reach the default label, which
         * shares the Unknown body and gives "Unknown".
         */
        public final static String toString(int a_Cmd) {
            String l_Cmd;
            
            switch (a_Cmd) {
            case SyncCmd.Alert:
                l_Cmd = "Alert";
                break;
            case SyncCmd.StartSync:
                l_Cmd = "Sync";
                break;
            case SyncCmd.Add:
                l_Cmd = "Add";
                break;
            case SyncCmd.Delete:
                l_Cmd = "Delete";
                break;
            case SyncCmd.Replace:
                l_Cmd = "Replace";
                break;
            case SyncCmd.Get:
                l_Cmd = "Get";
                break;
            case SyncCmd.Put:
                l_Cmd = "Put";
                break;
            case SyncCmd.Result:
                l_Cmd = "Results";
                break;
            case SyncCmd.Map:
                l_Cmd = "Map";
                break;
            case SyncCmd.StartMessage:
                l_Cmd = "SyncHdr";
                break;
            case SyncCmd.Move:
                l_Cmd = "Move";
                break;
            case SyncCmd.Search:
                l_Cmd = "Search";
                break;
            default:
            case SyncCmd.Unknown:
                l_Cmd = "Unknown";
               break;
            }
            
            return l_Cmd;
        }

        /**
         * Inverse of toString, using exact, case-sensitive compareTo checks in turn, so a null
         * argument throws NullPointerException. It handles the same twelve names that toString
         * produces, so a round trip keeps them: parseInt("Results") gives 9, and toString(9) gives
         * "Results". Any other text, including "Status", gives Unknown.
         */
        public final static int parseInt(String a_Cmd) {
            int l_CmdId;

            if (0 == a_Cmd.compareTo("SyncHdr")) {
                l_CmdId = SyncCmd.StartMessage;
            } else if (0 == a_Cmd.compareTo("Alert")) {
                l_CmdId = SyncCmd.Alert;
            } else if (0 == a_Cmd.compareTo("Put")) {
                l_CmdId = SyncCmd.Put;
            } else if (0 == a_Cmd.compareTo("Results")) {
                l_CmdId = SyncCmd.Result;
            } else if (0 == a_Cmd.compareTo("Get")) {
                l_CmdId = SyncCmd.Get;
            } else if (0 == a_Cmd.compareTo("Add")) {
                l_CmdId = SyncCmd.Add;
            } else if (0 == a_Cmd.compareTo("Replace")) {
                l_CmdId = SyncCmd.Replace;
            } else if (0 == a_Cmd.compareTo("Delete")) {
                l_CmdId = SyncCmd.Delete;
            } else if (0 == a_Cmd.compareTo("Move")) {
                l_CmdId = SyncCmd.Move;
            } else if (0 == a_Cmd.compareTo("Sync")) {
                l_CmdId = SyncCmd.StartSync;
            } else if (0 == a_Cmd.compareTo("Search")) {
                l_CmdId = SyncCmd.Search;
            } else if (0 == a_Cmd.compareTo("Map")) {
                l_CmdId = SyncCmd.Map;
            } else {
                l_CmdId = SyncCmd.Unknown; 
            }

            return l_CmdId;
        }
    }

    /**
     * For the Sync modes
     */
    public static class SyncMode {
        public final static int UNDEFINED = 0;
        public final static int INFORMATIONAL = 101;
        public final static int CLIENT_2WAY_SYNC = 200;
        public final static int SLOW_SYNC = 201;
        public final static int CLIENT_1WAY_SYNC = 202;
        public final static int CLIENT_REFRESH_SYNC = 203;
        public final static int SERVER_1WAY_SYNC = 204;
        public final static int SERVER_REFRESH_SYNC = 205;
        public final static int NEXT_PACKAGE = 222;
        public final static int SUSPEND = 224;
        public final static int RESUME = 225;
        
        /**
         * Outside the 2xx range that the helpers below test, so toSlowSync returns these values
         * unchanged and every is-test returns false for them.
         */
        public final static int SERVER_GET_ITEMS = 2001;
        public final static int SERVER_GET_NUMBER_OF_CHANGES = 2002;
        
        /**
         * Maps each fast mode to its slow or refresh counterpart: 200 becomes 201, 202 becomes 203
         * and 204 becomes 205. Every other value, including modes that are already slow, is
         * returned as given, so a second call changes nothing.
         */
        public final static int toSlowSync(int a_SyncMode) {
            int l_SyncMode = a_SyncMode;
            
            switch (a_SyncMode) {
            case SyncMode.CLIENT_2WAY_SYNC:
                l_SyncMode = SyncMode.SLOW_SYNC;
                break;

            case SyncMode.CLIENT_1WAY_SYNC:
                l_SyncMode = SyncMode.CLIENT_REFRESH_SYNC;
                break;

            case SyncMode.SERVER_1WAY_SYNC:
                l_SyncMode = SyncMode.SERVER_REFRESH_SYNC;
                break;

            default:
                break;
            }

            return l_SyncMode;
        }
        
        /**
         * True exactly for the three values that toSlowSync can produce from a fast mode, so
         * isSlowMode(toSlowSync(m)) is true for m = 200, 202 or 204.
         */
        public final static boolean isSlowMode(int a_SyncMode) {
            return ((a_SyncMode == SyncMode.SLOW_SYNC)
                    || (a_SyncMode == SyncMode.CLIENT_REFRESH_SYNC)
                    || (a_SyncMode == SyncMode.SERVER_REFRESH_SYNC));
        }
        
        /**
         * Server one-way and server refresh form one group; the two-way modes 200 and 201 are in
         * neither this group nor the export group.
         */
        public final static boolean isImportMode(int a_SyncMode) {
            return ((a_SyncMode == SyncMode.SERVER_1WAY_SYNC)
                    || (a_SyncMode == SyncMode.SERVER_REFRESH_SYNC));
        }
        
        public final static boolean isExportMode(int a_SyncMode) {
            return ((a_SyncMode == SyncMode.CLIENT_1WAY_SYNC)
                    || (a_SyncMode == SyncMode.CLIENT_REFRESH_SYNC));
        }

        /**
         * True only when both modes fall in the server group (204, 205) or both fall in the client
         * group (202, 203), so the fast or slow variant doesn't matter. For example, (204, 205)
         * gives true, but (200, 200) gives false because two-way modes belong to neither group, so
         * equal values alone are not enough.
         */
        public final static boolean isSameMode(int a_SyncMode1, int a_SyncMode2) {
            return ((((a_SyncMode1 == SyncMode.SERVER_1WAY_SYNC)
                        || (a_SyncMode1 ==SyncMode.SERVER_REFRESH_SYNC))
                    && ((a_SyncMode2 == SyncMode.SERVER_1WAY_SYNC)
                        || (a_SyncMode2 ==SyncMode.SERVER_REFRESH_SYNC)))
                    || (((a_SyncMode1 == SyncMode.CLIENT_1WAY_SYNC)
                        || (a_SyncMode1 == SyncMode.CLIENT_REFRESH_SYNC))
                        && ((a_SyncMode2 == SyncMode.CLIENT_1WAY_SYNC)
                        || (a_SyncMode2 == SyncMode.CLIENT_REFRESH_SYNC))));
        }
    }
    
    /**
     * Return code
     */
    public static class RetCode {
        // Return code 
        public final static int OK = 0;
        /**
         * Internal codes are offsets from BASE (0x3000 = 12288), so EOF is 12290 and they can't
         * collide with the status values 200 to 508 below. Offsets are set one by one rather than
         * in declaration order, so a new code needs an offset not already taken; 2 and 4 to 9 are
         * in use.
         */
        public final static int BASE = 0x3000;

        public final static int BUFFER_FULL = BASE + 5;
        public final static int BUFFER_NOT_INITIALIZED = BASE + 6;
        public final static int EOF = BASE + 2;
        public final static int NOT_FOUND = BASE + 7;                    // Return code
        public final static int RESP_BAD_REQUEST = BASE + 4;
        public final static int BAD_PROTOCOL = BASE + 8;
        public final static int BUFFER_ALREADY_USED = BASE + 9;

        /**
         * Numeric status values, kept apart from the BASE range; OK (0) and STATUS_OK (200) are
         * different constants and are not interchangeable.
         */
        public static final int STATUS_OK = 200;
        public static final int ADDED = 201;
        public static final int AUTH_OK = 212;
        public static final int ITEM_BUFFERED = 213;

        public static final int CONFLICT_MERGE = 207;
        public static final int CONFLICT_CLIENT_WINS = 208;
        public static final int CONFLICT_DUP = 209;
        public static final int NOT_EXECUTED = 215;

        /**
         * Unlike the other conflict outcomes at 207 to 209, this one sits in the 4xx block with
         * the other failure values.
         */
        public static final int CONFLICT_SERVER_WINS = 409;
        public static final int NOT_AUTHORIZED = 401;
        public static final int NOT_SUPPORTED = 406;
        public static final int UNSUPPORTED_MEDIA = 415;
        public static final int ALREADY_EXIST = 418;
        public static final int DEVICE_FULL = 420;
        public static final int SIZE_MISMATCH = 424;

        public static final int COMMAND_FAILED = 500;
        public static final int REFRESH_REQUIRED = 508;
    }
}
