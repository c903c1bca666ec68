package com.meltatra.xslui.auth;

/**
 * A mail domain: its name, the directory subtree (namespace) holding its users, and its
 * attributes.
 */
public interface Domain {

    public String getDomainName();

    /** returns the base DN under which the users of the domain are searched */
    public String getNamespace();

    /** returns the first value of the attribute, or null */
    public String getAttribute(String name);
}
