/*
 * Shared string names and codes for XML status feedback: element and attribute names, severity
 * values, and numeric message codes stored as strings. The codes fall in bands: informational
 * 0..13, warnings 64..67, client-side errors 0 and 128..133, processing errors 256..291, and
 * servlet-level errors 512..514.
 */
package com.meltatra.iabs.iabsutil;

public class ErrConstants {


    /**
     * XML element names; each value is the literal tag text that appears in the document.
     */
    public final static String ELT_ERROR                = "error";
    public final static String ELT_ERRORMESSAGES        = "errormessages";
    public final static String ELT_FIELD                = "field";
    public final static String ELT_PARAMETER            = "parameter";

    /**
     * Attribute names. The XML carries the value, not the constant's name; for example,
     * ATTR_ERRORNUM writes "errnum".
     */
    public final static String ATTR_BOOKID          = "bookid";
    public final static String ATTR_DISPLAYNAME     = "displayname";

    public final static String ATTR_ENTRYID             = "entryid";
    public final static String ATTR_ERRORNUM            = "errnum";
    public final static String ATTR_ERRORTYPE           = "errtype";
    public final static String ATTR_NUMBER              = "number";
    public final static String ATTR_FAILED              = "failed";

    //exported
    public final static String ATTR_RAWMSG              = "rawmsg";
    public final static String ATTR_ELTNAME             = "elementname";
    public final static String ATTR_IMPORTTYPE          = "importtype";
    public final static String ATTR_NBIMPORTED          = "nbimported";
    public final static String ATTR_LASTIMPORTED        = "lastimported";
    public final static String ATTR_NBBADENTRIES        = "nbbadentries";

    //added for book properties
    public final static String ATTR_PARAMNAME        = "paramname";

    //added for entry copy
    public final static String ATTR_WABPERRORNUM        = "errorcode";
    /**
     * ATTR_WABPERRORNUM just above is the attribute "errorcode", a different attribute from
     * ATTR_ERRORNUM's "errnum".
     */
    public final static String ATTR_ENTRIES_COPIED      = "nbcopied";

    //added for book import
    public final static String ATTR_BOOKSDISPLAYNAMES    = "booksdisplaynames";
    public final static String ATTR_BOOKSLASTDISPLAYNAME = "bookslastdisplayname";
    public final static String ATTR_QUOTAEXCDWHILEIMPORT = "quotaexceedwhileimport";

    // Error Type
    public final static String TYPE_ERROR        = "2";
    /**
     * Severity values: "0" info, "1" warning, "2" error. As strings they compare character by
     * character, not numerically.
     */
    public final static String TYPE_INFO         = "0";
    public final static String TYPE_WARNING      = "1";

    // Informational messages

    public final static String IMPORT_SUCCESS            = "0";
    /**
     * The informational codes carry the values 1..12 in declaration order here. IMPORT_SUCCESS
     * above uses "0", the same text as ERR_UNKNOWN_ERROR, so a code string alone does not show
     * which constant produced it.
     */
    public final static String INFO_CREATE_BOOK_SUCCESS  = "1";
    public final static String INFO_CREATE_GROUP_SUCCESS = "2";
    public final static String INFO_CREATE_ENTRY_SUCCESS = "3";
    public final static String INFO_ADDTOGROUP_SUCCESS   = "4";
    public final static String INFO_DELENTRY_SUCCESS     = "5";
    public final static String INFO_DELENTRIES_SUCCESS     = "6";

    // was used only in importing functionnality

    public final static String INFO_NO_WILDCARD_SEARCH   = "7";
    public final static String INFO_IMORT_SUCCESS        = "8";
    public final static String INFO_COPY_ENTRY_SUCCESS   = "9";
    /**
     * Declared between 9 and 10 but numbered 13, so the next free informational value is 14, not
     * 11.
     */
    public final static String INFO_COPY_ENTRY_WARNING =  "13";
    public final static String INFO_DELBOOK_SUCCESS      = "10";

    public final static String INFO_MODIFY_GROUP_SUCCESS   = "11";
    public final static String INFO_MODIFY_ENTRY_SUCCESS   = "12";

    // Some errors are so expected that they are not really errors
    // They are considered as warnings

    public final static String WARN_IMPORT_HALF_SUCCESS             = "64";
    /**
     * Warnings start at 64, above every informational code, so the values 14..63 are unused.
     */
    public final static String WARN_TOO_MANY_ALREADY_SEL            = "65";
    public final static String WARN_CLIENT_IP_CONFLICT              = "66";
    public final static String WARN_QUOTA_EXCEEDED                  = "67";

    // Error messages

    // global client side error code
    public final static String ERR_UNKNOWN_ERROR               = "0";
    /**
     * Because the values are strings, a text comparison misorders them: "128" sorts before "64".
     * Parse them to int before any range test.
     */
    public final static String ERR_DATA_ENTRY_ERROR            = "128";
    public final static String ERR_REQUIRED_INFO_MISSING       = "129";
    public final static String QUOTA_EXCEEDED                  = "133";

    // general processing error
    public final static String ERR_PROCESSING_ERROR            = "256";
    /**
     * Processing errors are numbered contiguously from 256 to 291 in declaration order, so the
     * next free value is 292.
     */
    public final static String ERR_DELENTRIES_FAILED           = "257";
    public final static String ERR_NO_DEFAULT_AB               = "258";
    public final static String ERR_CANT_OPEN_BOOK              = "259";
    public final static String ERR_CANT_CREATE_BOOK            = "260";
    public final static String ERR_CANT_CREATE_GROUP           = "261";
    public final static String ERR_CANT_CREATE_ENTRY           = "262";
    public final static String ERR_CANT_UPDATE_BOOK            = "263";
    public final static String ERR_CANT_UPDATE_GROUP           = "264";
    public final static String ERR_CANT_UPDATE_ENTRY           = "265";
    public final static String ERR_CANT_ADD_GROUP_MEMBER       = "266";
    public final static String ERR_CANT_RMV_GROUP_MEMBER       = "267";
    public final static String ERR_LOOP_IN_GROUP               = "268";
    public final static String ERR_CANT_ADD_GROUP_TO_ITSELF    = "269";
    public final static String ERR_BAD_ENTRYID                 = "270";
    public final static String ERR_FAILED_TRANS                = "271";
    public final static String ERR_EMPTY_IMPORTED_AB           = "272";
    public final static String ERR_CANT_COPY_ENTRY             = "273";
    public final static String ERR_CANT_DELETE_BOOK            = "274";
    public final static String ERR_CANT_DELETE_BOOK_DB         = "275";
    public final static String ERR_CANT_DELETE_BOOK_BAD_ID     = "276";
    public final static String ERR_LISTBOOK_FAILED             = "277";
    public final static String ERR_SEARCHENTRY_FAILED          = "278";
    /**
     * ERR_GET_RESULT_FAILED ("279") and ERR_GETRESULT_FAILED ("281") differ in name only by an
     * underscore but carry different codes, so each use must pick the intended one.
     */
    public final static String ERR_GET_RESULT_FAILED           = "279";
    public final static String ERR_LOGIN_FAILED                = "280";
    public final static String ERR_GETRESULT_FAILED            = "281";
    public final static String ERR_CANT_ADD_BOOK_MEMBER        = "282";
    public final static String ERR_CANT_RMV_BOOK_MEMBER        = "283";
    public final static String ERR_CANT_GET_ENTRY              = "284";
    public final static String ERR_IMPORT_FAILED               = "285";
    public final static String ERR_CLIENT_TIMEOUT              = "286";
    public final static String ERR_DUPLICATE_ENTRY             = "287";
    public final static String ERR_NO_WABP_VERSION             = "288";
    public final static String ERR_SERVER_UNAVAILABLE          = "289";
    public final static String ERR_INVALID_COMMAND             = "290";
    public final static String ERR_SOME_GROUP_EXPAND           = "291";

    // Error with servlet should really be handled already
    public final static String ERR_UNRECOVERABLE_ERROR         = "512";
    /**
     * Servlet-level errors occupy 512..514, above every processing error.
     */
    public final static String ERR_SESSION_EXPIRED             = "513";
    public final static String ERR_HTML_PARAM_MISSING          = "514";


}
