/*
 * Turns a dotted domain name into a DN under the configured DC root and reads that single entry
 * over LDAP. The result is wrapped in an LDAPDomain and cached. The shared instance keeps two
 * caches, one for plain domains and one for user-group domains. The usergroup flag picks both the
 * cache and which set of LDAPConfig connection, bind and search settings is used. Only lookups
 * that succeed are stored, so a domain that failed is queried again on the next call.
 */
package com.sun.uwc.common.auth;

import com.sun.uwc.common.util.UWCLogger;

import java.util.Hashtable;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;

/**
 * Singleton class that maps the domainname to the root of the iPlanet Domain.
 */
public class LDAPDomainMap
        implements DomainMap {

    static Logger authLogger = UWCLogger.getLogger("uwc.common.auth");
    private static LDAPDomainMap instance;
    private LDAPConfig _ldapConfig = null;
    /**
     * Both caches map the domain name, exactly as the caller passed it, to its Domain. Because the
     * key is not normalised, "A.com" and "a.com" are cached as separate entries.
     */
    private Hashtable _domainMap = null;
    private Hashtable _ugDomainMap = null; //cache for user group domains

    /**
     * getInstance is static in order to support singleton behavior
     */
    public static synchronized LDAPDomainMap getInstance(Preferences config) {
        if (instance == null) {
            instance = new LDAPDomainMap(config);
        }
        return instance;
    }

    /**
     * constructor set to protected in order to support singleton
     * behavior
     */
    protected LDAPDomainMap(Preferences config) {
        init(config);
    }

    /**
     * Builds the config and the caches anew, so calling this again drops every cached domain.
     */
    public boolean init(Preferences config) {
        _ldapConfig = new LDAPConfig(config);
        _domainMap = new Hashtable();
        _ugDomainMap = new Hashtable();
        return true;
    }

    public Domain getDomainObject(String domain) {
        return getDomainObject(domain, false);
    }

    public Domain getDomainObject(String domain, boolean usergroup) {
        boolean haderror = false;
        Domain returndomain;
        // A cached domain is returned without opening a connection.
        if ((returndomain = (Domain) (usergroup ? _ugDomainMap : _domainMap).get(domain)) != null) {
            return returndomain;
        }

        String basedn = "dc=";
        String domaindn = null;
        int santaindex = 0;
        int endindex = 0;

        // turn "a.b.c" into "dc=a,dc=b,dc=c"
        while ((endindex = domain.indexOf('.', santaindex)) != -1) {
            basedn = basedn + escapeDNValue(domain.substring(santaindex, endindex)) + ",dc=";
            santaindex = endindex + 1;
        }
        // Each label is escaped before it is joined. For example, "x,y.com" becomes
        // "dc=x\,y,dc=com".
        basedn = basedn + escapeDNValue(domain.substring(santaindex));

        // The configured root for the chosen mode is appended. With a root of "o=internet",
        // "a.com" gives "dc=a,dc=com,o=internet".
        domaindn = basedn + "," + _ldapConfig.getDCRoot(usergroup);

        authLogger.fine("domaindn is " + domaindn);

        LDAPConnection authconn = null;
        LDAPSearchResults res = null;

        try {
            authconn = _ldapConfig.getConnection(usergroup);
        } catch (LDAPException e) {
            authLogger.fine("ldap connect failure: " + e.getMessage());

            // These early returns come before haderror is checked, so a connection failure is
            // never cached.
            return null;
        }
        if (authconn == null) {
            return null;
        }

        try {
            authconn.bind(_ldapConfig.getBindDN(usergroup), _ldapConfig.getBindCred(usergroup));
            authLogger.fine("binddn is " + _ldapConfig.getBindDN(usergroup));
            // SCOPE_BASE reads only the entry at domaindn itself, never its children. So a result
            // exists only if that exact entry exists and matches the domain filter.
            res = authconn.search(domaindn, authconn.SCOPE_BASE, _ldapConfig.getDomainFilter(usergroup), _ldapConfig.getDomainAttrs(usergroup), false);
            LDAPEntry entry = null;
            if (res.hasMoreElements()) {
                entry = res.next();
                returndomain = new LDAPDomain(domain, entry);

            } else {
                authLogger.fine(" Failed. could not find:" + domaindn);

                haderror = true;
            }
        } catch (LDAPException e) {
            authLogger.fine(" Failed. unable to search for domaindn");

            haderror = true;
        } finally {
            try {
                // Runs whether bind and search succeeded or threw, so the connection goes back to
                // LDAPConfig on every path once it was obtained.
                _ldapConfig.closeConnection(authconn, usergroup);
            } catch (Exception e) {
                authLogger.fine(" unable to disconnect");

            }

        }

        //if not have error when looking for the domain and add it to the map
        if (!haderror) {
            // Only a domain that was found reaches this point, so no null value is put into the
            // cache.
            if (!usergroup) {
                _domainMap.put(domain, returndomain);
            } else {
                _ugDomainMap.put(domain, returndomain);
            }
            return returndomain;
        } else {
            return null;
        }
    }

    /**
     * Escapes the characters that have a special meaning in an RDN value.
     */
    private static String escapeDNValue(String value) {
        // The escaping depends on position. A '#' is escaped only as the first character, and a
        // space only at either end. For example, " a#" becomes "\ a#".
        StringBuffer sb = new StringBuffer();
        int len = value.length();
        for (int i = 0; i < len; i++) {
            char c = value.charAt(i);
            if (c == ',' || c == '+' || c == '"' || c == '\\' || c == '<' || c == '>'
                    || c == ';' || c == '=' || (c == '#' && i == 0)
                    || (c == ' ' && (i == 0 || i == len - 1))) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
