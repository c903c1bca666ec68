/*
 * Stand-in for the identity management SDK (plain, lets the project's identity code run): a user
 * entry of the directory, its attributes read when asked for.
 */
package com.meltatra.am.sdk;

import netscape.ldap.LDAPDN;
import netscape.ldap.LDAPException;

import stubs.identity.IdentityDirectory;

public class AMUser {

    private final String dn;

    AMUser(String dn) {
        this.dn = dn;
    }

    public String getDN() {
        return dn;
    }

    /**
     * The nearest entry above the user whose name is an o= value, e.g.
     * o=example.com,o=usergroup for uid=alice,ou=People,o=example.com,o=usergroup.
     */
    public String getOrganizationDN() throws AMException {
        String[] rdns = LDAPDN.explodeDN(dn, false);
        for (int i = 1; i < rdns.length; i++) {
            if (rdns[i].toLowerCase().startsWith("o=")) {
                StringBuffer org = new StringBuffer(rdns[i]);
                for (int j = i + 1; j < rdns.length; j++) {
                    org.append(',').append(rdns[j]);
                }
                return org.toString();
            }
        }
        throw new AMException("no organization above " + dn);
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
}
