/*
 * Holds the constants for SyncML 1.2 documents in WBXML form: version and namespace strings, WBXML
 * public identifiers, extension numbers, the library's own integer tag ids, and one table per
 * extension that maps each tag id to a one-byte WBXML code. TagTable picks a table either by
 * Extension number or by namespace string, and then does a linear search in one direction or the
 * other. getWbxmlId turns a tag id into the code to write, and getSyncMlId turns a code that has
 * been read back into a tag id. The static descriptors at the top tie a public identifier to the
 * extension whose table its tags use. Nothing here changes after class initialization, so calls
 * can come in any order.
 */
package com.dalvato.sync.parser;

/**
 * Final, and with only static members, so every use goes through the class name, and the nested
 * classes are static and need no outer instance.
 */
public final class SYNCMLENUM {

    /**
     * Each descriptor pairs a WBXML public identifier from SyncMLParam with the Extension number
     * that getTable(int) switches on, so one object carries both the identifier a document
     * declares and the code page its tags use; METAINF has no descriptor here and its table is
     * reached through getTable directly.
     */
    static public TWbXmlExtension SyncMlExtension = new TWbXmlExtension(
            (SyncMLParam.WBXML_SYNCML_IDENTIFIER_12), Extension.SYNCML);
    /**
     * Its identifier is one of the two that getStringIdentifier turns into a DTD public name, the
     * DevInf one.
     */
    static public TWbXmlExtension DevInfExtension = new TWbXmlExtension(
            (SyncMLParam.WBXML_DEVINF_IDENTIFIER_12), Extension.DEVINF);
    /**
     * getStringIdentifier returns null for this identifier, so only the Extension number gives
     * this descriptor a use, selecting the File table in getTable(int).
     */
    static public TWbXmlExtension FileExtension = new TWbXmlExtension(
            (SyncMLParam.WBXML_FILE_IDENTIFIER_12), Extension.FILE);
    /**
     * Folder has no namespace string in SyncMLParam, so its table is reachable only through
     * Extension.FOLDER and the int overload of getTable.
     */
    static public TWbXmlExtension FolderExtension = new TWbXmlExtension(
            (SyncMLParam.WBXML_FOLDER_IDENTIFIER_12), Extension.FOLDER);
    /**
     * Its numeric identifier cannot tell it apart from DevInfExtension, so the Extension number,
     * EMAIL rather than DEVINF, is what sends lookups to the Email table instead of Devinf.
     */
    static public TWbXmlExtension EmailExtension = new TWbXmlExtension(
            (SyncMLParam.WBXML_EMAIL_IDENTIFIER_12), Extension.EMAIL);
    /**
     * The identifier is split over two source lines, but it is the same two-argument construction
     * as the others, pairing the Phonebook identifier with Extension.PHONEBOOK.
     */
    static public TWbXmlExtension PhonebookExtension = new TWbXmlExtension(
            (SyncMLParam.WBXML_PHONEBOOK_IDENTIFIER_12),
            Extension.PHONEBOOK);
    /**
     * Event is the last descriptor and uses the highest Extension number, 7, which is still inside
     * the range that getTable(int) handles.
     */
    static public TWbXmlExtension EventExtension = new TWbXmlExtension(
            (SyncMLParam.WBXML_EVENT_IDENTIFIER_12), Extension.EVENT);

    /**
     * This class contains all strings depending on the current protocol
     * version. It allows to make easier a more general implementation of the
     * library which will accept multiple SyncML protocol versions.
     */
    public static class SyncMLParam {

        // Version
        /** SyncML version as string */
        public static final String VERSION = "1.2";

        /** SyncML version declaration */
        public static final String VERSION_PROTO = "SyncML/1.2";

        // xmlns,namespaces
        /** SYNCML namespace */
        public static final String NAME_SPACE_SYNCML_12 = "SYNCML:SYNCML1.2";

        /** DevInf namespace */
        public static final String NAME_SPACE_DEVINF_12 = "syncml:devinf";

        /** MetaInf namespace */
        public static final String NAME_SPACE_METAINF_12 = "syncml:metinf";

        // XML id
        /** XMLID for syncml elements */
        public static final String XML_SYNCML_IDENTIFIER_12 = "-//SYNCML//DTD SyncML 1.2//EN";

        /** XMLID for DevInf elements */
        public static final String XML_DEVINF_IDENTIFIER_12 = "-//SYNCML//DTD DevInf 1.2//EN";

        /** Target as string for DevInf elements */
        public static final String DEVINF_TARGET_12 = "./devinf12";

        /** Content type for DevInf elements */
        public static final String DEVINF_CONTENT_TYPE_12 = "application/vnd.syncml-devinf+wbxml";

        // wbxml Id
        /** WBXML id for SyncML elements */
        public static final int WBXML_SYNCML_IDENTIFIER_12 = 0x1201;

        /** WBXML id for DevInf elements */
        public static final int WBXML_DEVINF_IDENTIFIER_12 = 0x1203;

        /** WBXML id for Email elements */
        public static final int WBXML_EMAIL_IDENTIFIER_12 = 0x1203;

        /** WBXML id for File elements */
        public static final int WBXML_FILE_IDENTIFIER_12 = 0x1202;

        /** WBXML id for Folder elements */
        public static final int WBXML_FOLDER_IDENTIFIER_12 = 0x1204;

        /** WBXML id for Phonebook elements */
        public static final int WBXML_PHONEBOOK_IDENTIFIER_12 = 0x1205;

        /** WBXML id for Event elements */
        public static final int WBXML_EVENT_IDENTIFIER_12 = 0x1207;

        /**
         * Returns the XML document identifier associated with the given WBXML
         * element identifier.
         * 
         * @param a_Identifier Identifier of an XML ELEMENT, such as
         *            WBXML_SYNCML_IDENTIFIER_12 or WBXML_DEVINF_IDENTIFIER_12
         * @return The XML public name for the given ID, or null if unknown.
         */
        public static String getStringIdentifier(int a_Identifier) {
            // Only the SyncML and DevInf identifiers have an XML public name. The Email identifier
            // has DevInf's value and gives its name; the File, Folder, Phonebook and Event
            // identifiers, and any other value, give null, so callers must handle null.
            String l_Identifier;
            // Example: 0x1201 matches here and returns the SyncML DTD name, while 0x1204 matches
            // neither branch and falls through to null.
            if (WBXML_SYNCML_IDENTIFIER_12 == a_Identifier) {
                l_Identifier = XML_SYNCML_IDENTIFIER_12;
            } else if (WBXML_DEVINF_IDENTIFIER_12 == a_Identifier) {
                l_Identifier = XML_DEVINF_IDENTIFIER_12;
            } else {
                // An unknown identifier gives null, not an empty string, so callers can test for
                // it with a plain null check.
                l_Identifier = null;
            }
            // There is a single exit point, so all three outcomes pass through this one return.
            return l_Identifier;
        }
    }

    /**
     * WbXml extension identifiers, used to select the tag table of an
     * extension.
     */
    public static class Extension {
        /** No extension */
        public static final int SYNCML = 0;

        /** for SyncML meta information */
        public static final int METAINF = 1;

        /** for DeviceInformation extension */
        public static final int DEVINF = 2;

        /**
         * These numbers are the case labels in getTable(int), so each must stay a distinct
         * compile-time constant; two equal values would stop that switch from compiling.
         */
        public static final int FILE = 3;

        public static final int FOLDER = 4;

        public static final int EMAIL = 5;

        public static final int PHONEBOOK = 6;

        /**
         * EVENT is the largest number, and any value above it or below 0 makes getTable(int)
         * return null, so getWbxmlId and getSyncMlId then return 0.
         */
        public static final int EVENT = 7;

    }

    /** SyncML tag identifiers */
    public static class XltTagID {
        /** Undefined */
        public static final int TN_UNDEF = 0;

        /** Add */
        public static final int TN_ADD = 1;

        /** Alert */
        public static final int TN_ALERT = 2;

        /** Archive */
        public static final int TN_ARCHIVE = 3;

        /** Atomic */
        public static final int TN_ATOMIC = 4;

        /** Atomic-End */
        public static final int TN_ATOMIC_END = 5;

        /** Chal */
        public static final int TN_CHAL = 6;

        /** Cmd */
        public static final int TN_CMD = 7;

        /** CmdId */
        public static final int TN_CMDID = 8;

        /** CmdRef */
        public static final int TN_CMDREF = 9;

        /** Copy */
        public static final int TN_COPY = 10;

        /** Cred */
        public static final int TN_CRED = 11;

        /** Data */
        public static final int TN_DATA = 12;

        /** Delete */
        public static final int TN_DELETE = 13;

        /** Exec */
        public static final int TN_EXEC = 14;

        /** Final */
        public static final int TN_FINAL = 15;

        /** Get */
        public static final int TN_GET = 16;

        /** Item */
        public static final int TN_ITEM = 17;

        /** Lang */
        public static final int TN_LANG = 18;

        /** LocName */
        public static final int TN_LOCNAME = 19;

        /** LocUri */
        public static final int TN_LOCURI = 20;

        /** Map */
        public static final int TN_MAP = 21;

        /** MapItem */
        public static final int TN_MAPITEM = 22;

        /** Meta */
        public static final int TN_META = 23;

        /** MsgID */
        public static final int TN_MSGID = 24;

        /** MsgRef */
        public static final int TN_MSGREF = 25;

        /** NoResp */
        public static final int TN_NORESP = 26;

        /** NoResults */
        public static final int TN_NORESULTS = 27;

        /** Put */
        public static final int TN_PUT = 28;

        /** Replace */
        public static final int TN_REPLACE = 29;

        /** RespURI */
        public static final int TN_RESPURI = 30;

        /** Results */
        public static final int TN_RESULTS = 31;

        /** Search */
        public static final int TN_SEARCH = 32;

        /** Sequence */
        public static final int TN_SEQUENCE = 33;

        /** Sequence-End */
        public static final int TN_SEQUENCE_END = 34;

        /** SessionID */
        public static final int TN_SESSIONID = 35;

        /** SFTDel */
        public static final int TN_SFTDEL = 36;

        /** Source */
        public static final int TN_SOURCE = 37;

        /** SourceRef */
        public static final int TN_SOURCEREF = 38;

        /** Status */
        public static final int TN_STATUS = 39;

        /** Sync */
        public static final int TN_SYNC = 40;

        /** SyncBody */
        public static final int TN_SYNCBODY = 41;

        /** SyncHdr */
        public static final int TN_SYNCHDR = 42;

        /** SyncML */
        public static final int TN_SYNCML = 43;

        /** Sync-End */
        public static final int TN_SYNC_END = 44;

        /** Target */
        public static final int TN_TARGET = 45;

        /** TargetRef */
        public static final int TN_TARGETREF = 46;

        /** VerDTD */
        public static final int TN_VERSION = 47;

        /** VerProto */
        public static final int TN_PROTO = 48;

        /**
         * Tag ids are unique across the whole class, not just within a code page, which is why the
         * lookups take a single int id; past 48 the ids are handed out out of order, so MOREDATA's
         * 101 sits between DevInf numbers.
         */
        public static final int TN_MOREDATA = 101;

        /**
         * Declaration order has no effect: MOVE is 121 yet is declared before SOURCEPARENT at 119
         * and TARGETPARENT at 120, and only the values matter to the tables.
         */
        public static final int TN_MOVE = 121;

        public static final int TN_SOURCEPARENT = 119;

        public static final int TN_TARGETPARENT = 120;

        /** DEVINF TagIDs */
        public static final int TN_DEVINF_CTCAP = 65;

        /**
         * The DevInf ids form one block from 65 to 99 and then continue in the gaps of the shared
         * range from 103 upward.
         */
        public static final int TN_DEVINF_CTTYPE = 66;

        public static final int TN_DEVINF_DATASTORE = 67;

        public static final int TN_DEVINF_DATATYPE = 68;

        public static final int TN_DEVINF_DEVID = 69;

        public static final int TN_DEVINF_DEVINF = 70;

        public static final int TN_DEVINF_DEVTYP = 71;

        public static final int TN_DEVINF_DISPLAYNAME = 72;

        public static final int TN_DEVINF_DSMEM = 73;

        public static final int TN_DEVINF_EXT = 74;

        public static final int TN_DEVINF_FWV = 75;

        public static final int TN_DEVINF_HWV = 76;

        public static final int TN_DEVINF_MAN = 77;

        public static final int TN_DEVINF_MAXGUIDSIZE = 78;

        public static final int TN_DEVINF_MAXID = 79;

        public static final int TN_DEVINF_MAXMEM = 80;

        public static final int TN_DEVINF_MOD = 81;

        public static final int TN_DEVINF_OEM = 82;

        public static final int TN_DEVINF_PARAMNAME = 83;

        public static final int TN_DEVINF_PROPNAME = 84;

        public static final int TN_DEVINF_RX = 85;

        public static final int TN_DEVINF_RXPREF = 86;

        public static final int TN_DEVINF_SHAREDMEM = 87;

        public static final int TN_DEVINF_MAXSIZE = 88;

        public static final int TN_DEVINF_SOURCEREF = 89;

        public static final int TN_DEVINF_SWV = 90;

        public static final int TN_DEVINF_SYNCCAP = 91;

        public static final int TN_DEVINF_SYNCTYPE = 92;

        public static final int TN_DEVINF_TX = 93;

        public static final int TN_DEVINF_TXPREF = 94;

        public static final int TN_DEVINF_VALENUM = 95;

        public static final int TN_DEVINF_VERCT = 96;

        public static final int TN_DEVINF_VERDTD = 97;

        public static final int TN_DEVINF_XNAM = 98;

        public static final int TN_DEVINF_XVAL = 99;

        /**
         * Although it is declared among the DevInf ids, this id is mapped in the SyncML table,
         * with code 51, and not in Devinf.
         */
        public static final int TN_NUMBEROFCHANGES = 100;

        public static final int TN_DEVINF_UTC = 103;

        public static final int TN_DEVINF_NOFM = 104;

        public static final int TN_DEVINF_LARGEOBJECT = 105;

        /**
         * FILTER, RECORD, FILTERTYPE and FIELD are likewise mapped in the SyncML table, with codes
         * 54, 55, 56 and 53.
         */
        public static final int TN_FILTER = 106;

        public static final int TN_RECORD = 107;

        /**
         * The same element name gets two ids, 108 here for the MetInf page and 117 for DevInf,
         * because each page's table needs its own entry: Metinf gives 108 code 22 and Devinf gives
         * 117 code 51.
         */
        public static final int TN_METINF_FIELDLEVEL = 108;

        public static final int TN_DEVINF_FIELDLEVEL = 117;

        public static final int TN_DEVINF_PROPERTY = 109;

        public static final int TN_DEVINF_PROPPARAM = 110;

        public static final int TN_DEVINF_MAXOCCUR = 111;

        public static final int TN_DEVINF_NOTRUNCATE = 113;

        public static final int TN_DEVINF_RXFILTER = 114;

        public static final int TN_DEVINF_FILTERCAP = 115;

        public static final int TN_DEVINF_FILTERKEYWORD = 116;

        public static final int TN_DEVINF_HIERARCHICALSYNC = 118;

        public static final int TN_FILTERTYPE = 122;

        public static final int TN_FIELD = 123;

        /** FILE TagIDs */
        public static final int TN_FILE = 124;

        /**
         * The File ids run from 124 to 136 and skip 130, and the File table likewise skips code
         * 11, jumping from UID at 10 to BODY_SIZE at 12.
         */
        public static final int TN_FILE_NAME = 125;

        public static final int TN_FILE_BODY = 126;

        public static final int TN_FILE_SIZE = 127;

        public static final int TN_FILE_MODIFICATION_DATE = 128;

        public static final int TN_FILE_UID = 129;

        public static final int TN_FILE_BODY_SIZE = 131;

        public static final int TN_FILE_TITLE = 132;

        public static final int TN_FILE_DESCRIPTION = 133;

        public static final int TN_FILE_TAGS = 134;

        public static final int TN_FILE_PUBLISHERS = 135;

        public static final int TN_FILE_TRANSFORM = 136;

        /** FOLDER TagIDs */
        public static final int TN_FOLDER = 137;

        public static final int TN_FOLDER_NAME = 138;

        public static final int TN_FOLDER_MODIFICATION_DATE = 139;

        /** EMAIL TagIDs */
        public static final int TN_EMAIL = 140;

        /**
         * The Email ids follow the same pattern as File, and the Email table skips code 11 in the
         * same way.
         */
        public static final int TN_EMAIL_FROM = 141;

        public static final int TN_EMAIL_BODY = 142;

        public static final int TN_EMAIL_SIZE = 143;

        public static final int TN_EMAIL_MODIFICATION_DATE = 144;

        public static final int TN_EMAIL_UID = 145;

        public static final int TN_EMAIL_BODY_SIZE = 146;

        public static final int TN_EMAIL_SUBJECT = 147;

        public static final int TN_EMAIL_TO = 148;

        public static final int TN_EMAIL_CC = 149;

        /**
         * The Email ids carry on at 184 and 185, after the Event block, but the Email table gives
         * them codes 16 and 17, right after CC at 15, because a tag's place in its table sets its
         * code, not its id order.
         */
        public static final int TN_EMAIL_FLAGS = 184;

        public static final int TN_EMAIL_ATTACHEMENTS = 185;

        /** PHONEBOOK TagIDs */
        public static final int TN_PHONEBOOK = 150;

        /**
         * In the Phonebook table, LOCATION (157) gets code 11 and URLS (156) gets code 12, so in
         * this table the order of codes does not follow the order of ids.
         */
        public static final int TN_PHONEBOOK_TEXT = 151;

        public static final int TN_PHONEBOOK_IMAGE_PROFILE = 152;

        public static final int TN_PHONEBOOK_IMAGE_MOOD = 153;

        public static final int TN_PHONEBOOK_REV_TEXT = 154;

        public static final int TN_PHONEBOOK_ALIAS = 155;

        public static final int TN_PHONEBOOK_URLS = 156;

        public static final int TN_PHONEBOOK_LOCATION = 157;

        public static final int TN_PHONEBOOK_REV_OTHERS = 158;

        public static final int TN_PHONEBOOK_REV_PROFILE = 159;

        public static final int TN_PHONEBOOK_REV_MOOD = 160;

        public static final int TN_PHONEBOOK_PROFILE_NAME = 161;

        public static final int TN_PHONEBOOK_PROFILE_ORG = 162;

        public static final int TN_PHONEBOOK_PROFILE_TITLE = 163;

        public static final int TN_PHONEBOOK_PROFILE_MOBILEPHONE = 164;

        public static final int TN_PHONEBOOK_PROFILE_HOMEPHONE = 165;

        public static final int TN_PHONEBOOK_PROFILE_WORKPHONE = 166;

        public static final int TN_PHONEBOOK_PROFILE_DEFAULTEMAIL = 167;

        public static final int TN_PHONEBOOK_PROFILE_HOMEEMAIL = 168;

        public static final int TN_PHONEBOOK_PROFILE_WORKEMAIL = 169;

        public static final int TN_PHONEBOOK_PROFILE_BIRTHDAY = 170;

        public static final int TN_PHONEBOOK_PROFILE_REV = 171;

        public static final int TN_PHONEBOOK_PROFILE_THEME = 172;

        public static final int TN_PHONEBOOK_PROFILE = 173;

        /** EVENT TagIDs */
        public static final int TN_EVENT = 174;

        /**
         * The Event ids run without gaps from 174 to 183 and map in order to codes 5 through 14.
         */
        public static final int TN_EVENT_THUMBNAILS = 175;

        public static final int TN_EVENT_PROVIDER = 176;

        public static final int TN_EVENT_COUNT = 177;

        public static final int TN_EVENT_REV = 178;

        public static final int TN_EVENT_TYPE = 179;

        public static final int TN_EVENT_COMMENTS = 180;

        public static final int TN_EVENT_PHOTO_URLS = 181;

        public static final int TN_EVENT_THUMBNAIL_URLS = 182;

        public static final int TN_EVENT_USER = 183;

        /** MetaInf extension TagIDs */
        public static final int TN_METINF_ANCHOR = 49;

        /**
         * The MetInf ids run from 49 to 64 in declaration order, and the Metinf table maps them to
         * codes 5 to 20 in that same order.
         */
        public static final int TN_METINF_EMI = 50;

        public static final int TN_METINF_FORMAT = 51;

        public static final int TN_METINF_FREEID = 52;

        public static final int TN_METINF_FREEMEM = 53;

        public static final int TN_METINF_LAST = 54;

        public static final int TN_METINF_MARK = 55;

        public static final int TN_METINF_MAXMSGSIZE = 56;

        /**
         * MAXOBJSIZE falls outside the 49 to 64 block, at 102, but the Metinf table still places
         * it right after VERSION, with code 21.
         */
        public static final int TN_METINF_MAXOBJSIZE = 102;

        public static final int TN_METINF_MEM = 57;

        public static final int TN_METINF_METINF = 58;

        public static final int TN_METINF_NEXT = 59;

        public static final int TN_METINF_NEXTNONCE = 60;

        public static final int TN_METINF_SHAREDMEM = 61;

        public static final int TN_METINF_SIZE = 62;

        public static final int TN_METINF_TYPE = 63;

        public static final int TN_METINF_VERSION = 64;

    }

    /**
     * Contains all the tag identifiers table associated to the Wbxml
     * extensions.
     */
    public static class TagTable {

        /**
         * SyncML tag modifications
         */
        private static TTagParam Syncml[] = {
                new TTagParam(XltTagID.TN_ADD, (byte) 5),
                new TTagParam(XltTagID.TN_ALERT, (byte) 6),
                new TTagParam(XltTagID.TN_ARCHIVE, (byte) 7),
                new TTagParam(XltTagID.TN_ATOMIC, (byte) 8),
                new TTagParam(XltTagID.TN_CHAL, (byte) 9),
                new TTagParam(XltTagID.TN_CMD, (byte) 10),
                new TTagParam(XltTagID.TN_CMDID, (byte) 11),
                new TTagParam(XltTagID.TN_CMDREF, (byte) 12),
                new TTagParam(XltTagID.TN_COPY, (byte) 13),
                new TTagParam(XltTagID.TN_CRED, (byte) 14),
                new TTagParam(XltTagID.TN_DATA, (byte) 15),
                new TTagParam(XltTagID.TN_DELETE, (byte) 16),
                new TTagParam(XltTagID.TN_EXEC, (byte) 17),
                new TTagParam(XltTagID.TN_FINAL, (byte) 18),
                new TTagParam(XltTagID.TN_GET, (byte) 19),
                new TTagParam(XltTagID.TN_ITEM, (byte) 20),
                new TTagParam(XltTagID.TN_LANG, (byte) 21),
                new TTagParam(XltTagID.TN_LOCNAME, (byte) 22),
                new TTagParam(XltTagID.TN_LOCURI, (byte) 23),
                new TTagParam(XltTagID.TN_MAP, (byte) 24),
                new TTagParam(XltTagID.TN_MAPITEM, (byte) 25),
                new TTagParam(XltTagID.TN_META, (byte) 26),
                new TTagParam(XltTagID.TN_MSGID, (byte) 27),
                new TTagParam(XltTagID.TN_MSGREF, (byte) 28),
                new TTagParam(XltTagID.TN_NORESP, (byte) 29),
                new TTagParam(XltTagID.TN_NORESULTS, (byte) 30),
                new TTagParam(XltTagID.TN_PUT, (byte) 31),
                new TTagParam(XltTagID.TN_REPLACE, (byte) 32),
                new TTagParam(XltTagID.TN_RESPURI, (byte) 33),
                new TTagParam(XltTagID.TN_RESULTS, (byte) 34),
                new TTagParam(XltTagID.TN_SEARCH, (byte) 35),
                new TTagParam(XltTagID.TN_SEQUENCE, (byte) 36),
                new TTagParam(XltTagID.TN_SESSIONID, (byte) 37),
                new TTagParam(XltTagID.TN_SFTDEL, (byte) 38),
                new TTagParam(XltTagID.TN_SOURCE, (byte) 39),
                new TTagParam(XltTagID.TN_SOURCEREF, (byte) 40),
                new TTagParam(XltTagID.TN_STATUS, (byte) 41),
                new TTagParam(XltTagID.TN_SYNC, (byte) 42),
                new TTagParam(XltTagID.TN_SYNCBODY, (byte) 43),
                new TTagParam(XltTagID.TN_SYNCHDR, (byte) 44),
                new TTagParam(XltTagID.TN_SYNCML, (byte) 45),
                new TTagParam(XltTagID.TN_TARGET, (byte) 46),
                new TTagParam(XltTagID.TN_TARGETREF, (byte) 47),
                new TTagParam(XltTagID.TN_VERSION, (byte) 49),
                new TTagParam(XltTagID.TN_PROTO, (byte) 50),
                new TTagParam(XltTagID.TN_NUMBEROFCHANGES, (byte) 51),
                new TTagParam(XltTagID.TN_MOREDATA, (byte) 52),
                new TTagParam(XltTagID.TN_FIELD, (byte) 53),
                new TTagParam(XltTagID.TN_FILTER, (byte) 54),
                new TTagParam(XltTagID.TN_RECORD, (byte) 55),
                new TTagParam(XltTagID.TN_FILTERTYPE, (byte) 56),
                new TTagParam(XltTagID.TN_SOURCEPARENT, (byte) 57),
                new TTagParam(XltTagID.TN_TARGETPARENT, (byte) 58),
                new TTagParam(XltTagID.TN_MOVE, (byte) 59) };

        /**
         * Meta inf tag Modifications
         */
        private static TTagParam Metinf[] = {
                new TTagParam(XltTagID.TN_METINF_ANCHOR, (byte) 5),
                new TTagParam(XltTagID.TN_METINF_EMI, (byte) 6),
                new TTagParam(XltTagID.TN_METINF_FORMAT, (byte) 7),
                new TTagParam(XltTagID.TN_METINF_FREEID, (byte) 8),
                new TTagParam(XltTagID.TN_METINF_FREEMEM, (byte) 9),
                new TTagParam(XltTagID.TN_METINF_LAST, (byte) 10),
                new TTagParam(XltTagID.TN_METINF_MARK, (byte) 11),
                new TTagParam(XltTagID.TN_METINF_MAXMSGSIZE, (byte) 12),
                new TTagParam(XltTagID.TN_METINF_MEM, (byte) 13),
                new TTagParam(XltTagID.TN_METINF_METINF, (byte) 14),
                new TTagParam(XltTagID.TN_METINF_NEXT, (byte) 15),
                new TTagParam(XltTagID.TN_METINF_NEXTNONCE, (byte) 16),
                new TTagParam(XltTagID.TN_METINF_SHAREDMEM, (byte) 17),
                new TTagParam(XltTagID.TN_METINF_SIZE, (byte) 18),
                new TTagParam(XltTagID.TN_METINF_TYPE, (byte) 19),
                new TTagParam(XltTagID.TN_METINF_VERSION, (byte) 20),
                new TTagParam(XltTagID.TN_METINF_MAXOBJSIZE, (byte) 21),
                new TTagParam(XltTagID.TN_METINF_FIELDLEVEL, (byte) 22) };

        /**
         * Dev inf tag Modifications
         */
        private static TTagParam Devinf[] = {
                new TTagParam(XltTagID.TN_DEVINF_CTCAP, (byte) 5),
                new TTagParam(XltTagID.TN_DEVINF_CTTYPE, (byte) 6),
                new TTagParam(XltTagID.TN_DEVINF_DATASTORE, (byte) 7),
                new TTagParam(XltTagID.TN_DEVINF_DATATYPE, (byte) 8),
                new TTagParam(XltTagID.TN_DEVINF_DEVID, (byte) 9),
                new TTagParam(XltTagID.TN_DEVINF_DEVINF, (byte) 10),
                new TTagParam(XltTagID.TN_DEVINF_DEVTYP, (byte) 11),
                new TTagParam(XltTagID.TN_DEVINF_DISPLAYNAME, (byte) 12),
                new TTagParam(XltTagID.TN_DEVINF_DSMEM, (byte) 13),
                new TTagParam(XltTagID.TN_DEVINF_EXT, (byte) 14),
                new TTagParam(XltTagID.TN_DEVINF_FWV, (byte) 15),
                new TTagParam(XltTagID.TN_DEVINF_HWV, (byte) 16),
                new TTagParam(XltTagID.TN_DEVINF_MAN, (byte) 17),
                new TTagParam(XltTagID.TN_DEVINF_MAXGUIDSIZE, (byte) 18),
                new TTagParam(XltTagID.TN_DEVINF_MAXID, (byte) 19),
                new TTagParam(XltTagID.TN_DEVINF_MAXMEM, (byte) 20),
                new TTagParam(XltTagID.TN_DEVINF_MOD, (byte) 21),
                new TTagParam(XltTagID.TN_DEVINF_OEM, (byte) 22),
                new TTagParam(XltTagID.TN_DEVINF_PARAMNAME, (byte) 23),
                new TTagParam(XltTagID.TN_DEVINF_PROPNAME, (byte) 24),
                new TTagParam(XltTagID.TN_DEVINF_RX, (byte) 25),
                new TTagParam(XltTagID.TN_DEVINF_RXPREF, (byte) 26),
                new TTagParam(XltTagID.TN_DEVINF_SHAREDMEM, (byte) 27),
                new TTagParam(XltTagID.TN_DEVINF_MAXSIZE, (byte) 28),
                new TTagParam(XltTagID.TN_DEVINF_SOURCEREF, (byte) 29),
                new TTagParam(XltTagID.TN_DEVINF_SWV, (byte) 30),
                new TTagParam(XltTagID.TN_DEVINF_SYNCCAP, (byte) 31),
                new TTagParam(XltTagID.TN_DEVINF_SYNCTYPE, (byte) 32),
                new TTagParam(XltTagID.TN_DEVINF_TX, (byte) 33),
                new TTagParam(XltTagID.TN_DEVINF_TXPREF, (byte) 34),
                new TTagParam(XltTagID.TN_DEVINF_VALENUM, (byte) 35),
                new TTagParam(XltTagID.TN_DEVINF_VERCT, (byte) 36),
                new TTagParam(XltTagID.TN_DEVINF_VERDTD, (byte) 37),
                new TTagParam(XltTagID.TN_DEVINF_XNAM, (byte) 38),
                new TTagParam(XltTagID.TN_DEVINF_XVAL, (byte) 39),
                new TTagParam(XltTagID.TN_DEVINF_UTC, (byte) 40),
                new TTagParam(XltTagID.TN_DEVINF_NOFM, (byte) 41),
                new TTagParam(XltTagID.TN_DEVINF_LARGEOBJECT, (byte) 42),
                new TTagParam(XltTagID.TN_DEVINF_PROPERTY, (byte) 43),
                new TTagParam(XltTagID.TN_DEVINF_PROPPARAM, (byte) 44),
                new TTagParam(XltTagID.TN_DEVINF_MAXOCCUR, (byte) 45),
                new TTagParam(XltTagID.TN_DEVINF_NOTRUNCATE, (byte) 46),
                new TTagParam(XltTagID.TN_DEVINF_RXFILTER, (byte) 48),
                new TTagParam(XltTagID.TN_DEVINF_FILTERCAP, (byte) 49),
                new TTagParam(XltTagID.TN_DEVINF_FILTERKEYWORD, (byte) 50),
                new TTagParam(XltTagID.TN_DEVINF_FIELDLEVEL, (byte) 51),
                new TTagParam(XltTagID.TN_DEVINF_HIERARCHICALSYNC, (byte) 52) };

        /**
         * File tag Modifications
         */
        private static TTagParam File[] = {
                new TTagParam(XltTagID.TN_FILE, (byte) 5),
                new TTagParam(XltTagID.TN_FILE_NAME, (byte) 6),
                new TTagParam(XltTagID.TN_FILE_BODY, (byte) 7),
                new TTagParam(XltTagID.TN_FILE_SIZE, (byte) 8),
                new TTagParam(XltTagID.TN_FILE_MODIFICATION_DATE, (byte) 9),
                new TTagParam(XltTagID.TN_FILE_UID, (byte) 10),
                new TTagParam(XltTagID.TN_FILE_BODY_SIZE, (byte) 12),
                new TTagParam(XltTagID.TN_FILE_TITLE, (byte) 13),
                new TTagParam(XltTagID.TN_FILE_DESCRIPTION, (byte) 14),
                new TTagParam(XltTagID.TN_FILE_TAGS, (byte) 15),
                new TTagParam(XltTagID.TN_FILE_PUBLISHERS, (byte) 16),
                new TTagParam(XltTagID.TN_FILE_TRANSFORM, (byte) 17) };

        /**
         * Folder tag Modifications
         */
        private static TTagParam Folder[] = {
                new TTagParam(XltTagID.TN_FOLDER, (byte) 5),
                new TTagParam(XltTagID.TN_FOLDER_NAME, (byte) 6),
                new TTagParam(XltTagID.TN_FOLDER_MODIFICATION_DATE, (byte) 7) };

        /**
         * Email tag Modifications
         */
        private static TTagParam Email[] = {
                new TTagParam(XltTagID.TN_EMAIL, (byte) 5),
                new TTagParam(XltTagID.TN_EMAIL_FROM, (byte) 6),
                new TTagParam(XltTagID.TN_EMAIL_BODY, (byte) 7),
                new TTagParam(XltTagID.TN_EMAIL_SIZE, (byte) 8),
                new TTagParam(XltTagID.TN_EMAIL_MODIFICATION_DATE, (byte) 9),
                new TTagParam(XltTagID.TN_EMAIL_UID, (byte) 10),
                new TTagParam(XltTagID.TN_EMAIL_BODY_SIZE, (byte) 12),
                new TTagParam(XltTagID.TN_EMAIL_SUBJECT, (byte) 13),
                new TTagParam(XltTagID.TN_EMAIL_TO, (byte) 14),
                new TTagParam(XltTagID.TN_EMAIL_CC, (byte) 15),
                new TTagParam(XltTagID.TN_EMAIL_FLAGS, (byte) 16),
                new TTagParam(XltTagID.TN_EMAIL_ATTACHEMENTS, (byte) 17) };

        /**
         * Phonebook tag Modifications
         */
        private static TTagParam Phonebook[] = {
                new TTagParam(XltTagID.TN_PHONEBOOK, (byte) 5),
                new TTagParam(XltTagID.TN_PHONEBOOK_TEXT, (byte) 6),
                new TTagParam(XltTagID.TN_PHONEBOOK_IMAGE_PROFILE, (byte) 7),
                new TTagParam(XltTagID.TN_PHONEBOOK_IMAGE_MOOD, (byte) 8),
                new TTagParam(XltTagID.TN_PHONEBOOK_REV_TEXT, (byte) 9),
                new TTagParam(XltTagID.TN_PHONEBOOK_ALIAS, (byte) 10),
                new TTagParam(XltTagID.TN_PHONEBOOK_LOCATION, (byte) 11),
                new TTagParam(XltTagID.TN_PHONEBOOK_URLS, (byte) 12),
                new TTagParam(XltTagID.TN_PHONEBOOK_REV_OTHERS, (byte) 13),
                new TTagParam(XltTagID.TN_PHONEBOOK_REV_PROFILE, (byte) 14),
                new TTagParam(XltTagID.TN_PHONEBOOK_REV_MOOD, (byte) 15),
                new TTagParam(XltTagID.TN_PHONEBOOK_PROFILE_NAME, (byte) 16),
                new TTagParam(XltTagID.TN_PHONEBOOK_PROFILE_ORG, (byte) 17),
                new TTagParam(XltTagID.TN_PHONEBOOK_PROFILE_TITLE, (byte) 18),
                new TTagParam(XltTagID.TN_PHONEBOOK_PROFILE_MOBILEPHONE, (byte) 19),
                new TTagParam(XltTagID.TN_PHONEBOOK_PROFILE_HOMEPHONE, (byte) 20),
                new TTagParam(XltTagID.TN_PHONEBOOK_PROFILE_WORKPHONE, (byte) 21),
                new TTagParam(XltTagID.TN_PHONEBOOK_PROFILE_DEFAULTEMAIL, (byte) 22),
                new TTagParam(XltTagID.TN_PHONEBOOK_PROFILE_HOMEEMAIL, (byte) 23),
                new TTagParam(XltTagID.TN_PHONEBOOK_PROFILE_WORKEMAIL, (byte) 24),
                new TTagParam(XltTagID.TN_PHONEBOOK_PROFILE_BIRTHDAY, (byte) 25),
                new TTagParam(XltTagID.TN_PHONEBOOK_PROFILE_REV, (byte) 26),
                new TTagParam(XltTagID.TN_PHONEBOOK_PROFILE_THEME, (byte) 27),
                new TTagParam(XltTagID.TN_PHONEBOOK_PROFILE, (byte) 28) };

        /**
         * Event tag Modifications
         */
        private static TTagParam Event[] = {
                new TTagParam(XltTagID.TN_EVENT, (byte) 5),
                new TTagParam(XltTagID.TN_EVENT_THUMBNAILS, (byte) 6),
                new TTagParam(XltTagID.TN_EVENT_PROVIDER, (byte) 7),
                new TTagParam(XltTagID.TN_EVENT_COUNT, (byte) 8),
                new TTagParam(XltTagID.TN_EVENT_REV, (byte) 9),
                new TTagParam(XltTagID.TN_EVENT_TYPE, (byte) 10),
                new TTagParam(XltTagID.TN_EVENT_COMMENTS, (byte) 11),
                new TTagParam(XltTagID.TN_EVENT_PHOTO_URLS, (byte) 12),
                new TTagParam(XltTagID.TN_EVENT_THUMBNAIL_URLS, (byte) 13),
                new TTagParam(XltTagID.TN_EVENT_USER, (byte) 14) };

        /**
         * Returns the tag modification table associated to the given extension
         * xml uri.
         * 
         * @param a_Ext A string uri defining the WbXml extension which tag
         *            table has to be returned.
         * @return The tag table associated to the given Extension or null if
         *         the given extension is unknown
         */
        static public TTagParam[] getTable(String a_Ext) {
            // Only three namespaces are recognized, and the match ignores case, so "syncml:devinf"
            // and "SYNCML:DEVINF" both select Devinf; a_Ext must not be null, because
            // equalsIgnoreCase is called on it and would throw NullPointerException.
            TTagParam[] l_Ext;
            if (a_Ext.equalsIgnoreCase(SyncMLParam.NAME_SPACE_SYNCML_12)) {
                l_Ext = Syncml;
            } else if (a_Ext.equalsIgnoreCase(SyncMLParam.NAME_SPACE_METAINF_12)) {
                l_Ext = Metinf;
            } else if (a_Ext.equalsIgnoreCase(SyncMLParam.NAME_SPACE_DEVINF_12)) {
                l_Ext = Devinf;
            } else {
                // Any other string, including a namespace for File, Folder, Email, Phonebook or
                // Event, gives null, because SyncMLParam defines no namespace string for those
                // five extensions.
                l_Ext = null;
            }
            // The shared static array itself is returned, not a copy, so callers must treat it as
            // read-only or every later lookup will see their changes.
            return l_Ext;
        }

        /**
         * Returns the tag modification table associated to the given
         * extensionid.
         * 
         * @param a_Ext One of the Extension identifiers
         * @return The tag table associated to the given Extension or null if
         *         the given extension is unknown
         */
        static public TTagParam[] getTable(int a_Ext) {
            // It starts as null so that the default branch, taken for any number outside 0 to 7,
            // leaves it null.
            TTagParam[] l_Return = null;

            switch (a_Ext) {
            case Extension.SYNCML:
                l_Return = Syncml;
                break;
            // METAINF has no TWbXmlExtension descriptor, but its table can still be reached here,
            // and through the namespace string overload.
            case Extension.METAINF:
                l_Return = Metinf;
                break;
            case Extension.DEVINF:
                l_Return = Devinf;
                break;
            // FILE through EVENT have no namespace string, so this overload is the only way to
            // reach their tables.
            case Extension.FILE:
                l_Return = File;
                break;
            case Extension.FOLDER:
                l_Return = Folder;
                break;
            case Extension.EMAIL:
                l_Return = Email;
                break;
            case Extension.PHONEBOOK:
                l_Return = Phonebook;
                break;
            case Extension.EVENT:
                l_Return = Event;
                break;
            default:
                break;
            }

            // As in the string overload, the caller gets the shared array and not a copy.
            return l_Return;
        }

        /**
         * Returns the wbxml tag Id associated to the given syncml tag id in
         * the tag modification table referenced by the given extension type.
         * 
         * @param a_Ext An enum identifying theWbXml extension table to use.
         * @param a_SyncMlId The syncml tag id to search in the given
         *            extension's table
         * @return The wbxml tag id, or 0 if not found
         */
        static public int getWbxmlId(int a_Ext, int a_SyncMlId) {
            // The table comes from getTable(int), so an unknown a_Ext gives null and the search is
            // skipped.
            TTagParam[] l_TagsArray = getTable(a_Ext);
            // A result of 0 means not found, and it cannot be confused with a real code, because
            // every table's codes start at 5; in WBXML the codes 0 to 4 are global tokens rather
            // than tags.
            int l_WbxmlId = 0;
            if (l_TagsArray != null) {
                // This is a linear scan where the first match wins; in every table, both the ids
                // and the codes are distinct, so the order of entries does not matter, but a
                // repeated id added later would be hidden by the earlier entry.
                for (int i = 0; i < l_TagsArray.length; i++) {
                    // Example: getWbxmlId(Extension.DEVINF, TN_DEVINF_DEVID) scans Devinf, matches
                    // id 69 at the fifth entry, and returns 9.
                    if (l_TagsArray[i].SyncMlId == a_SyncMlId) {
                        l_WbxmlId = l_TagsArray[i].WbxmlId;
                        break;
                    }
                }
            }
            // Ids that no table holds, such as TN_UNDEF, TN_ATOMIC_END, TN_SEQUENCE_END and
            // TN_SYNC_END, return 0, and so does a valid id looked up under the wrong extension,
            // such as TN_FILE_NAME with Extension.SYNCML.
            return l_WbxmlId;
        }

        /**
         * Works as the inverse of getWbxmlId, turning a code read under page a_Ext into a tag id;
         * the same code means a different tag on each page (5 is TN_ADD in SyncML but
         * TN_METINF_ANCHOR in Metinf), so the caller must keep track of which extension is active.
         */
        static public int getSyncMlId(int a_Ext, int a_WbxmlId) {
            TTagParam[] l_TagsArray = getTable(a_Ext);
            // The not-found value 0 equals XltTagID.TN_UNDEF, so an unknown code, or an unknown
            // extension, reads back as the undefined tag.
            int l_SyncMlId = 0;
            if (l_TagsArray != null) {
                for (int i = 0; i < l_TagsArray.length; i++) {
                    // Example: getSyncMlId(Extension.SYNCML, 45) reaches the TN_SYNCML entry and
                    // returns 43, while getSyncMlId(Extension.SYNCML, 48) matches nothing, because
                    // the SyncML codes jump from 47 to 49.
                    if (l_TagsArray[i].WbxmlId == a_WbxmlId) {
                        l_SyncMlId = l_TagsArray[i].SyncMlId;
                        // The first match ends the scan, which is correct as long as each code
                        // appears only once in its table.
                        break;
                    }
                }
            }
            // Codes in a table's gaps, such as 11 for FILE or EMAIL or 47 for DEVINF, and codes
            // beyond a table's last entry all return 0.
            return l_SyncMlId;
        }
    }

}
