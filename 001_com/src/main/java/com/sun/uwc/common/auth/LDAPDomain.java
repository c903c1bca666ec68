/*
 * Wraps one LDAP directory entry as a domain under a given name, so callers can read the entry's
 * attributes as plain strings. The namespace is worked out once in the constructor: it is the
 * entry's inetDomainBaseDN value when present, otherwise the entry's own DN.
 */
package com.sun.uwc.common.auth;

import java.util.Enumeration;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPEntry;

public class LDAPDomain
        implements Domain {

    public static final String INETDOMAINBASEDN = "inetDomainBaseDN";
    private LDAPEntry _ldapEntry = null;
    private String _domainName = null;
    private String _basedn = null; //domain namespace

    /**
     * Creates a new instance of Domain.
     */
    public LDAPDomain(String domainName, LDAPEntry entry) {
        _domainName = domainName;
        _ldapEntry = entry;

        // The lookup goes through getAttribute, so if the attribute has several values only the
        // first one is used.
        _basedn = getAttribute(INETDOMAINBASEDN);
        if (_basedn == null) {
            // This fallback means getNamespace never yields null as long as the entry has a DN.
            _basedn = _ldapEntry.getDN();
        }
    }

    public String getDomainName() {
        return _domainName;
    }

    /**
     * return the last part of the dn that represents the path to the
     * domain
     */
    public String getNamespace() {
        return _basedn;
    }

    public String getAttribute(String attribute) {
        if (attribute == null) {
            return null;
        }

        LDAPAttribute attr = _ldapEntry.getAttribute(attribute);
        if (attr != null) {
            Enumeration values = attr.getStringValues();

            // Only the first value is returned. An attribute that is present but has no values
            // yields null, the same as a missing attribute.
            if (values.hasMoreElements()) {
                return (String) values.nextElement();
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public String[] getAttributeValues(String attribute) {
        if (attribute == null) {
            return null;
        }

        LDAPAttribute attr = _ldapEntry.getAttribute(attribute);
        if (attr != null) {
            // Unlike getAttribute, this returns every value of the attribute.
            return attr.getStringValueArray();
        } else {
            return null;
        }
    }
}
