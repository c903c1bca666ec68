package com.meltatra.xslui.auth;

import java.io.File;

/**
 * Creates UserSession objects. The class is named in configuration (usersession.class), built
 * with its no-argument constructor and initialised with init before use.
 */
public interface UserSessionFactory {

    /** reads the factory configuration; returns false when the factory can't be used */
    public boolean init(File config);

    /** returns the session of userId in domain, or null when the user is unknown */
    public UserSession newUserSession(String userId, String domain);

    /**
     * Same, with one more user key: the LDAP factory takes the user's base DN here, the XML
     * factory a password.
     */
    public UserSession newUserSession(String userId, String userKey, String domain);
}
