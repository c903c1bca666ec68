/*
 * Names of profile and book elements and attributes, XPath fragments built from them, and fixed
 * display names for special books.
 */
package com.meltatra.iabs.iabsutil;

public interface XMLConstants {

    // used in import export function
    public final static String ELT_EXPANDEDGROUPS          =  "expandedgroups";
    public final static String ELT_EXPANDEDGROUP            = "expandedgroup";
    //end of used in import export

    public final static String ELT_PROFILEINFO              =  "profileinfo";
    public final static String ELT_XMLPROFILE               =  "xmlprofile";
    public final static String ELT_TEXTPROFILE              =  "textprofile";

    public final static String ELT_DEFAULTBOOK              =  "defaultbook";
    /**
     * Evaluates to the relative path "xmlprofile/defaultbook", which selects a defaultbook child
     * of an xmlprofile element.
     */
    public final static String XPATH_DEFAULTBOOK            =
                              ELT_XMLPROFILE + "/" + ELT_DEFAULTBOOK;

    public final static String ATTR_BOOKENTRYID             = "bookid";
    public final static String XPATH_BOOKENTRYID            =
                               "@"+ATTR_BOOKENTRYID;


    // quite a special book
    // make an exception in modifybook and deletebook command
	// should be an entity.xml file listing the local book
	static public final String IPLANET_PBOOK_DISPLAYNAME = "iPlanet Applications";

    static public final String IPLANET_PSTORE_PBOOK_DISPLAYNAME = "iPlanet Personal Store";

    public final static String ATTR_PROFILETYPE             = "profiletype";
    public final static String PROFILE_SESSION_TYPE         = "sessionprofile";
    public final static String PROFILE_PSTORE_TYPE          = "pstoretype";

    public final static String ATTR_FIELDNAME               =  "fieldname";
    public final static String ATTR_IDFIELDNAME             = "idfieldname";
    public final static String ATTR_MAXENTRIES              = "maxentries";
    public final static String ATTR_ISLOCAL                 = "islocal";

    /**
     * The attribute text is "name", not "profilename".
     */
    public final static String ATTR_PROFILENAME             = "name";
    public final static String ATTR_REFRESH_PROFILE         = "reload";
    public final static String ATTR_COMMIT                  = "commit";
    /**
     * Same text "error" as ErrConstants.ELT_ERROR, but this constant names an attribute and that
     * one names an element.
     */
    public final static String ATTR_ERROR                   = "error";

}
