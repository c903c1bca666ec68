/*
 * Stand-in for the identity management SDK (plain, lets the project's identity code run): an
 * organization entry of the directory, its attributes read when asked for.
 */
package com.meltatra.am.sdk;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import netscape.ldap.LDAPException;

import stubs.identity.IdentityDirectory;

public class AMOrganization {

    private final String dn;

    AMOrganization(String dn) {
        this.dn = dn;
    }

    /**
     * Attribute name to the Set of its values.
     */
    public Map getAttributes() throws AMException {
        try {
            return IdentityDirectory.read(dn);
        } catch (LDAPException e) {
            throw new AMException(e.toString());
        }
    }

    public Set getAttribute(String name) throws AMException {
        Set values = (Set) getAttributes().get(name);
        return values == null ? new HashSet() : values;
    }

    /**
     * The first value, or "" when there is none.
     */
    public String getStringAttribute(String name) throws AMException {
        try {
            return IdentityDirectory.value(dn, name);
        } catch (LDAPException e) {
            throw new AMException(e.toString());
        }
    }

    /**
     * The user of the organization with the uid, searched under base (null: the whole
     * organization).
     */
    public AMUser getUser(String uid, String base) throws AMException {
        String userDN;
        try {
            userDN = IdentityDirectory.find(base == null ? dn : base,
                "(uid=" + IdentityDirectory.escape(uid) + ")");
        } catch (LDAPException e) {
            throw new AMException(e.toString());
        }
        if (userDN == null) {
            throw new AMException("no user " + uid + " in " + dn);
        }
        return new AMUser(userDN);
    }

    public String toString() {
        return dn;
    }
}
