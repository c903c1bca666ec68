/*
 * Holds only string constants, none of them computed: keys for user, login, directory, locale,
 * calendar and status values, plus HTTP header names and the gzip token. Code that implements or
 * references the interface shares one spelling for each key.
 */
package com.sun.uwc.common;

/**
 * Interface Is used to maintain All the Session Constant Values.
 */
public interface SessionConstants {

    /**
     * Interface fields are implicitly public, static and final, so these modifiers change nothing.
     * Every value in the interface is distinct, and values are exact, case-sensitive strings, so
     * "bookList" and "booklist" would be different keys.
     */
    public static final String USER_AGENT		= "useragent";
    public static final String ACCEPT_LANG              = "acceptlang";
    public static final String DOMAIN_NAME              = "domainname";
    public static final String USER_NAME		= "username";
    public static final String PASSWORD			= "password";
    public static final String NEW_PASSWORD             = "newpassword";
    public static final String CONFIRM_PASSWORD		= "confirmpassword";
    public static final String BOOK_LIST                = "bookList";
    public static final String DEFAULTVIEW              = "abDefaultView";
    public static final String CHAR_SET_ENCODING        = "charsetenc";
    public static final String USER_DN                  = "userdn";
    public static final String USER_AUTH_DN             = "userauthdn";
    public static final String DOMAIN_DN                = "domaindn";
    public static final String USER_ID                  = "uid";
    public static final String EMAIL                    = "email";
    public static final String CN                       = "cn";
    public static final String USER_LANG                = "userlang";
    public static final String LOCALE                   = "locale";
    public static final String LDAP_AUTH_HOST           = "ldapauthhost";
    public static final String LDAP_AUTH_PORT           = "ldapauthport";
    /* This is the identity session token */
    public static final String IDENTITY_TOKENID  = "identitytokenid";
    /*Following SESSION variables are introduced for handling Anonymous Sessions */
    public static final String ANONYMOUS_CALID = "calid";
    public static final String ANONYMOUS_VIEW = "view";
    public static final String ANONYMOUS_TZID = "tzid";
    public static final String ANONYMOUS_FLAG = "anon";

    /** value which is the invitecount attribute */
    public final static String INVITE_COUNT = "InvitationsCount"; 

    /**
     * These values use dotted, package-style names, which keeps them apart from the short
     * lowercase keys above.
     */
    public static final String CALENDAR_SESSION  = "com.sun.uwc.common.calsession";
    public static final String CALENDAR_STORE    = "com.sun.uwc.common.calstore";
    public static final String CALENDAR_SESSION_INIT = "com.sun.uwc.calclient.init";
    public static final String NEW_SESSION           = "com.sun.uwc.newsession";

    public static final String FORWARD_TO_DEF_CALVIEW   = "forwardtodefview" ;
    public static final String ERROR_MSG = "error-msg";
    public static final String SUBSCRIBED_CALENDARS = "com.sun.uwc.calclient.subscribedcal";
    public static final String OWNED_CALENDARS  = "com.sun.uwc.calclient.ownedcal";
    public static final String CALENDAR_GROUPS  = "com.sun.uwc.calclient.calgroups";
    public static final String MAIL_SERVICE_ENABLED  = "mail.service.enabled";
    public static final String CALENDAR_SERVICE_ENABLED  = "calendar.service.enabled";

    public static final String CLIENTIP = "clientIP";
    public static final String UWC_STATUS = "uwcstatus";
    public static final String IDENTITY_LASTACCESS_GMTTIME = "identitylastaccessGMTtime";


    /**
     * HTTP header names are case-insensitive, so this lowercase spelling still names the
     * Accept-Encoding header; GZIP_CONST is the standard gzip content-coding token that can appear
     * in its value.
     */
    public static final String ACCEPT_ENCODING_CONST = "accept-encoding";
    public static final String GZIP_CONST            = "gzip";
    /**
     * Standard header names in their usual capitalization; a gzip-encoded body's byte length
     * differs from the uncompressed length.
     */
    public static final String CONTENT_LENGTH_CONST  = "Content-Length";
    public static final String CONTENT_ENCODING_CONST = "Content-Encoding";

}
