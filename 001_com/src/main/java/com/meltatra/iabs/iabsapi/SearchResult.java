/*
 * Names the XML elements and attributes of plain and paged search results, so code that builds or
 * reads these documents shares one spelling; the class has no state and no methods.
 */
package com.meltatra.iabs.iabsapi;

public class SearchResult {

    public static final String ELT_PAGEDSEARCHRESULT = "pagedsearchresult";

    public static final String ELT_SEARCHRESULT = "searchresult";

    public static final String ATTR_ENTRYNUMBER = "entrynumber";
    public static final String ATTR_SEARCHID = "searchid";
    /**
     * The constant is named BOOKENTRYID, but the attribute it spells in the XML is "bookid".
     */
    public static final String ATTR_BOOKENTRYID = "bookid";
    public static final String ATTR_TYPE = "type";
    public static final String ATTR_TYPES_FOR_GROUP = "groupentrytype";
    public static final String ATTR_FILTER = "filter";
    public static final String ATTR_SORTBY = "sortby";

    public static final String ATTR_FIRSTENTRY = "firstentry";
    public static final String ATTR_LASTENTRY = "lastentry";

    public static final String ATTR_ENTRIESPERPAGE = "entriesperpage";
    public static final String ATTR_TOTALENTRIES = "totalentries";

    public static final String ATTR_EXPAND = "expand";

}
