package com.meltatra.xslui.ui;

import com.meltatra.xslui.auth.UserSession;

import java.io.File;

/**
 * Creates an object that lives in the HTTP session of each user, such as the personal store.
 * Configured as sessionobjfactory.&lt;n&gt;.class with its .sessionid and .configpath.
 */
public interface SessionObjectFactory {

    /** reads the factory configuration; returns false when the factory can't be used */
    public boolean init(File configPath);

    /** returns the session object of the user, or null when it can't be created */
    public Object newSessionObject(UserSession user, String domain);

    /** returns the store location (psRoot) a user without one gets, or null */
    public String getDefaultPsRoot(UserSession user);
}
