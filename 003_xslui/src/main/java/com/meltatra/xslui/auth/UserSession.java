package com.meltatra.xslui.auth;

/**
 * The authenticated user of a request, as the UI handlers and the personal store see it.
 */
public interface UserSession {

    /** returns the user id (uid) */
    public String getUserId();

    /** returns the domain name of the user */
    public String getDomain();

    /** returns the preferred language of the user */
    public String getPreferredLanguage();

    /** returns the distinguished name the implementation keeps for the user */
    public String getDN();

    /** returns a user attribute, or null when the user has none of that name */
    public String getUserAttrib(String name);
}
