package com.meltatra.xslui.auth;

import java.io.File;

/**
 * Looks up Domain objects by domain name.
 */
public interface DomainMap {

    /** reads the configuration from the given properties file; false when it can't be used */
    public boolean init(File propsFile);

    /** returns the domain of that name, or null when it is unknown */
    public Domain getDomainObject(String domainName);
}
