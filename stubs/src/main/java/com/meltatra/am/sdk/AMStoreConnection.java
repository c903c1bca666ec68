/*
 * Stand-in for the identity management SDK (plain, lets the project's identity code run): the
 * organizations and users of the directory (stubs.identity.IdentityDirectory), for the holder of
 * a valid token. An organization serves the domains of its associatedDomain and
 * sunPreferredDomain values.
 */
package com.meltatra.am.sdk;

import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenManager;

import netscape.ldap.LDAPException;

import stubs.identity.IdentityDirectory;

public class AMStoreConnection {

    public AMStoreConnection(SSOToken token) throws SSOException {
        if (!SSOTokenManager.getInstance().isValidToken(token)) {
            throw new SSOException("token is not valid");
        }
    }

    public AMOrganization getOrganization(String dn) {
        return new AMOrganization(dn);
    }

    /**
     * The DN of the organization serving domain, searched under startDN (null: the whole
     * directory).
     */
    public String getOrganizationDN(String domain, String startDN) throws AMException {
        String d = IdentityDirectory.escape(domain);
        String dn;
        try {
            dn = IdentityDirectory.find(startDN == null ? "" : startDN,
                "(|(associatedDomain=" + d + ")(sunPreferredDomain=" + d + "))");
        } catch (LDAPException e) {
            throw new AMException(e.toString());
        }
        if (dn == null) {
            throw new AMException("no organization for the domain " + domain);
        }
        return dn;
    }

    public AMUser getUser(String dn) {
        return new AMUser(dn);
    }
}
