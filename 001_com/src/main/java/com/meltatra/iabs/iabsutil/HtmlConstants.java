package com.meltatra.iabs.iabsutil;

/**
 * Names of request parameters read from and written into URLs. Changing a value breaks every
 * client request that still sends the old name.
 */
public interface HtmlConstants {

    // Parameter used for the connection and authentication
    public static final String LOGIN                = "login";
    public static final String PASSWORD             = "password";
    public static final String SESSIONID            = "sessionid";

    public static final String BOOKTYPE             = "booktype";
    public static final String SEARCHID             = "searchid";
    public static final String STOPSEARCH           = "stopsearch";
    public static final String FILTER               = "filter";
    public static final String SORTBY               = "sortby";
    public static final String ENTRIESPERPAGE       = "entriesperpage";
    public static final String FIRSTENTRY           = "firstentry";

    // parameters for create/modify/move/copy entries and UI for message feedback
    public static final String BOOKID               = "bookid";
    // used to specify where the action is going to take place
    public static final String ACTIONBOOKID         = "actionbookid";
    // to coomunicate with the client for index/menu access
    // (i.e. and only for create entry UI )
    public static final String ENTRY_TYPES_FOR_GROUP     = "groupentrytypes";
    public static final String SELECTEDENTRY        = "selectedentry";
    public static final String ALREADYSELECTEDENTRY = "alreadyselectedentry";
    public static final String EXPANDSELECTEDGROUP  = "expandselectedgroup";
    public static final String EXPANDONMISSING  = "expandonmissing";
    /**
     * The parameter name is "selectedbookid", singular, although the constant is plural. Clients
     * must send that exact string.
     */
    public static final String SELECTEDBOOKIDS = "selectedbookid";
    public static final String ENTRYID              = "entryid";
    public static final String EXPANDEDGROUP        = "expandedgroup";

    // added to allow group expansion
    public static final String EXPANDGROUP            = "expandgroup";
    public static final String EXPANDGROUPFORACTION   = "expandgroupforaction";

    // for import
    public static final String IDSTOADD             = "idstoadd";
    public static final String IDSTORMV             = "idstormv";
    public static final String IMPORTFORMAT         = "importformat";
    public static final String FILE                 = "file";
    public static final String DATA                 = "data";
    public static final String VALUESEPARATOR       = "valueseparator";

    // for search data WABP doesn't pass back as a parameter
    public static final String PREFIX               = "prefix";
    public static final String STOPALREADYSELECTED  = "stopalreadyselected";

    // for the copy
    public static final String SRCBOOKID            = "srcbookid";
    public static final String DSTBOOKID            = "dstbookid";

    /**
     * HTTP status 200, held as an int, unlike the string constants around it.
     */
    public static final int    OK                   = 200;
    public static final String TRUE                 = "true";
    public static final String FALSE                = "false";

    // some URL building isn't always as easy as we would expect it
    public static final String QUERY_START_SEPARATOR         = "?";
    /**
     * Joined as in "?bookid=b1&entryid=e2".
     */
    public static final String QUERY_NAMEVALUE_SEPARATOR     = "=";
    public static final String QUERY_PARAMETER_SEPARATOR     = "&";

    // need a parameter for that
    public static final String PURGEALL             = "purgeAllUserContacts";

   // Showing Configuration flag
    public static final String SHOW_CONF            =   "wcfg_showconf";

}
