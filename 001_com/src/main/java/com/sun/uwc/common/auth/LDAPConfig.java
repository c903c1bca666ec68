/*
 * Reads LDAP connection, domain-lookup and cookie settings from a Preferences node into static
 * fields, so every instance shares one configuration loaded by the first constructed instance. Two
 * parallel sets are kept: the auth set, read under the "ldapauth." keys and falling back to the
 * "ldapusersession." keys, and the "ug" set, read only from "ldapusersession." keys. Most
 * accessors take a boolean uguser flag that picks which set answers. getConnection and
 * closeConnection are meant to be used as a pair with the same flag, since one side opens direct
 * connections and the other borrows from a shared pool.
 */
package com.sun.uwc.common.auth;

import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.ldap.LDAPPool;
import com.sun.uwc.common.ldap.LdapSslSocketFactoryImpl;
import com.sun.uwc.common.util.UWCLogger;

import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;

/**
 * Read the configuration and provide it to the
 * <code>LDAPDomainMap</code> and <code>LDAPAuthFilter</code>.
 */
public class LDAPConfig {

    /**
     * Key prefixes joined with the suffix constants below, e.g. AUTH_PREFIX + LDAPHOST gives the
     * key "ldapauth.ldaphost".
     */
    public static final String AUTH_PREFIX = "ldapauth.";
    public static final String UG_PREFIX = "ldapusersession.";

    public static final String LDAPHOST = "ldaphost";
    public static final String LDAPPORT = "ldapport";
    public static final String ENABLE_SSL = "enablessl";
    public static final String LDAPDCROOT = "dcroot";
    public static final String LDAP_BINDDN = "ldapbinddn";
    public static final String LDAP_BINDCRED = "ldapbindcred";
    public static final String LDAPDOMAINFILTER = "domainfilter";
    public static final String LDAPDOMAINATTR = "domainattr";
    public static final String DEFAULT_DOMAIN = "defaultdomain";
    public static final String UWC_AUTH = "uwcauth.";
    public static final String CONFIG_COOKIEDOMAIN = "cookiedomain";
    public static final String CONFIG_COOKIEPATH = "cookiepath";
    public static final String CONFIG_APPPREFIX = "appprefix";
    public static final String CONFIG_APPID = "appid";

    // Properties from config file
    protected static boolean _initialized = false;
    /**
     * Auth-set values, filled by init; the host stays null when neither host key is present.
     */
    protected static String _ldapHost = new String();
    protected static int _ldapPort = 389;
    protected static boolean _useSSL = false;
    protected static String _ldapdcRoot = null;
    protected static String _ldapbinddn = null;
    protected static String _ldapbindcred = null;
    protected static String _ldapDomainAttr = null;
    protected static String _defaultdomain = null;
    protected static String _ldapDomainFilter = null;
    protected static String[] domainAttrs = null;

    /**
     * "ug" set values, filled by initUG only from "ldapusersession." keys, with no fallback.
     */
    protected static String _ugldapHost = new String();
    protected static int _ugldapPort = 389;
    protected static boolean _uguseSSL = false;
    protected static String _ugldapdcRoot = null;
    protected static String _ugldapbinddn = null;
    protected static String _ugldapbindcred = null;
    protected static String _ugldapDomainAttr = null;
    protected static String _ugdefaultdomain = null;
    protected static String _ugldapDomainFilter = null;
    protected static String[] ugdomainAttrs = null;

    /**
     * Cookie template and domain shared by all instances; getUWCCookie clones the template, so the
     * template itself never carries a session id.
     */
    private static Cookie _uwcCookie = null;
    private static String cookieDomain = null;

    /**
     * Constructor invoked will load the properties from
     * the properties file
     * @param preferences - properties file to be loaded 
     */
    public LDAPConfig(Preferences preferences) {
        // The static flag makes loading happen once per class, so later constructions ignore the
        // preferences they are given.
        if (!_initialized) {
            init( preferences);
            initUG(preferences);

        }
    }

    /**
     * Initialize the properties table
     * @param preferences - contains the properties
     */
    protected void init(Preferences preferences) {
        Logger authLogger = UWCLogger.getLogger("uwc.common.auth"); 

        // The default domain is read without a prefix and is used by LDAPAuthFilter for logins
        // without an "@" when no host-derived domain is found.
        _defaultdomain = preferences.get(DEFAULT_DOMAIN, "portal.example");
        authLogger.fine(" Read "+DEFAULT_DOMAIN+ ":"+_defaultdomain);
        // A present "ldapauth." host selects the auth-prefixed keys for all auth settings;
        // otherwise every auth setting comes from the "ldapusersession." keys, making both sets
        // equal.
        _ldapHost = preferences.get(AUTH_PREFIX+LDAPHOST,null);
        if (_ldapHost != null) {
            authLogger.fine(" Read ldap host:"+_ldapHost);
            _ldapPort = preferences.getInt(AUTH_PREFIX+LDAPPORT, 389);
            authLogger.fine(" Read ldap port:"+_ldapPort);
            _useSSL = preferences.getBoolean(AUTH_PREFIX+ENABLE_SSL, false);
            _ldapdcRoot = preferences.get(AUTH_PREFIX+LDAPDCROOT, "o=internet");
            authLogger.fine(" Read ldap dcroot:"+_ldapdcRoot);
            _ldapbinddn = preferences.get(AUTH_PREFIX+LDAP_BINDDN, null);
            _ldapbindcred = preferences.get(AUTH_PREFIX+LDAP_BINDCRED, null);
            _ldapDomainAttr = preferences.get(AUTH_PREFIX+LDAPDOMAINATTR, 
                "inetDomainBaseDN,inetDomainStatus,inetDomainSearchFilter,domainUidSeparator,preferredLanguage");
            authLogger.fine(" Read ldap domainAttr:"+_ldapDomainAttr);            
            _ldapDomainFilter  = preferences.get(AUTH_PREFIX+LDAPDOMAINFILTER, 
                  "(|(objectclass=inetDomain)(objectclass=inetDomainAlias))");
            authLogger.fine(" read ldap domainfilter:"+_ldapDomainFilter);           
        } else {
            // The fallback reads the same suffixes under UG_PREFIX, with the same defaults as the
            // auth branch.
            _ldapHost = preferences.get(UG_PREFIX+LDAPHOST,null);
            authLogger.fine(" Read ldap host:"+_ldapHost);
            _ldapPort = preferences.getInt(UG_PREFIX+LDAPPORT, 389);
            authLogger.fine(" Read ldap port:"+_ldapPort);
            _useSSL = preferences.getBoolean(UG_PREFIX+ENABLE_SSL, false);
            _ldapdcRoot = preferences.get(UG_PREFIX+LDAPDCROOT, "o=internet");
            authLogger.fine(" Read ldap dcroot:"+_ldapdcRoot);
            _ldapbinddn = preferences.get(UG_PREFIX+LDAP_BINDDN, null);
            _ldapbindcred = preferences.get(UG_PREFIX+LDAP_BINDCRED, null);
            _ldapDomainAttr = preferences.get(UG_PREFIX+LDAPDOMAINATTR,
                "inetDomainBaseDN,inetDomainStatus,inetDomainSearchFilter,domainUidSeparator,preferredLanguage");
            authLogger.fine(" Read ldap domainAttr:"+_ldapDomainAttr);
            _ldapDomainFilter  = preferences.get(UG_PREFIX+LDAPDOMAINFILTER,
                  "(|(objectclass=inetDomain)(objectclass=inetDomainAlias))");
            authLogger.fine(" read ldap domainfilter:"+_ldapDomainFilter);   
        }

          // The comma list becomes the attribute array; the default string yields five names, and
          // no whitespace is trimmed around entries.
          domainAttrs=_ldapDomainAttr.split(",");

        // These keys are built with UWC_AUTH rather than the CONFIG_ constants, giving e.g.
        // "uwcauth.appprefix".
        String appPrefix = preferences.get(UWC_AUTH+"appprefix", "ssogrp1");
        authLogger.finest("appPrefix is : "+appPrefix);

        String appID = preferences.get(UWC_AUTH+"appid", "uwc");
        authLogger.finest("appID is : "+appID);

        cookieDomain = preferences.get(UWC_AUTH+"cookiedomain", "web.example");
        authLogger.finest("cookieDomain is : "+cookieDomain);

        String cookiePath = preferences.get(UWC_AUTH+"cookiepath", "/");

        // With the defaults the cookie name is "ssogrp1" + "-" + "uwc" = "ssogrp1-uwc".
        String cookieName = new StringBuffer().
             append(appPrefix).append("-").append(appID).toString();

        // Created with an empty value; the value is filled with the session id only in the clones
        // made by getUWCCookie.
        _uwcCookie = new Cookie(cookieName,"");
        _uwcCookie.setPath(cookiePath);

        // Set only after all auth and cookie fields are assigned.
        _initialized = true;
    }

    protected void initUG(Preferences preferences) {
          // Read independently of which branch init took, so the "ug" set always reflects the
          // "ldapusersession." keys.
          _ugldapHost = preferences.get(UG_PREFIX+LDAPHOST,null);
           _ugldapPort = preferences.getInt(UG_PREFIX+LDAPPORT, 389);
            _uguseSSL = preferences.getBoolean(UG_PREFIX+ENABLE_SSL, false);
            _ugldapdcRoot = preferences.get(UG_PREFIX+LDAPDCROOT, "o=internet");
            _ugldapbinddn = preferences.get(UG_PREFIX+LDAP_BINDDN, null);
            _ugldapbindcred = preferences.get(UG_PREFIX+LDAP_BINDCRED, null);
            _ugldapDomainAttr = preferences.get(UG_PREFIX+LDAPDOMAINATTR,
                "inetDomainBaseDN,inetDomainStatus,inetDomainSearchFilter,domainUidSeparator,preferredLanguage");
            _ugldapDomainFilter  = preferences.get(UG_PREFIX+LDAPDOMAINFILTER,
                  "(|(objectclass=inetDomain)(objectclass=inetDomainAlias))"); 
          // Same comma split as the auth set, producing the array returned by
          // getDomainAttrs(true).
          ugdomainAttrs=_ugldapDomainAttr.split(",");
    }


    /**
     * returns LDAPConnection object
     * @return LDAPConnection object
     * @exception LDAPException
     */
    public LDAPConnection getConnection(boolean uguser) throws LDAPException {
        LDAPConnection ld = null;

        // The auth path opens a new connection on every call, with an SSL socket factory when
        // enablessl is true; it is connected but not bound, so callers such as LDAPAuthFilter must
        // authenticate it themselves.
        if (!uguser) {
            if (!_useSSL) {
                ld = new LDAPConnection();
            } else {
                ld = new LDAPConnection(new LdapSslSocketFactoryImpl());
            }
            ld.connect(_ldapHost, _ldapPort);
        } else {
            // The "ug" path borrows from the application-wide pool instead of opening a
            // connection.
            LDAPPool ldapPool = UWCApplicationHelper.getLDAPPool();

            // A missing pool is reported as an LDAPException, the same type a failed connect
            // raises.
            if (ldapPool == null)
                throw new LDAPException("LDAP pool not created yet.");

            try {                
                ld = ldapPool.getConnection();
            } catch (LDAPException e) {
                throw e;
            }
        }

        return ld;
    }

    /**
     * Close the LDAPConnection 
     * @param LDAPConnection object 
     * @exception LDAPException
     */
    public void closeConnection(LDAPConnection ld, boolean uguser) throws LDAPException {
        // Pooled connections are handed back to the pool; when the pool is absent the call does
        // nothing.
        if (uguser) {
            LDAPPool ldapPool = UWCApplicationHelper.getLDAPPool();
            if (ldapPool == null)
                    return;

            if(ld != null)
                ldapPool.close(ld);
        } else if(ld.isConnected()) {
            // Direct connections are disconnected only while still connected.
            ld.disconnect();
        }
    }

    /**
     * returns DC root attribute 
     * @return String
     */
    public String getDCRoot(boolean uguser) {
         // Each getter with a uguser flag returns the "ug" value for true and the auth value for
         // false.
         return uguser ? _ugldapdcRoot : _ldapdcRoot;
    }

    /**
     * returns domain filter 
     * @return String
     */
    public String getDomainFilter(boolean uguser) {
        return uguser ? _ugldapDomainFilter : _ldapDomainFilter;
    }

    /**
     * returns array of domain Attr required 
     * @return String[]
     */
    public String[] getDomainAttrs(boolean uguser) {
        return uguser ? ugdomainAttrs : domainAttrs;
    }

    /**
     * returns Default domain from the preferences file for all users who
     *  use only the users or user ids as login names                            
     * @return String
     */
    public String getDefaultDomain() {
        return _defaultdomain;
    }

    /**
     * returns the RDN attribute to be used as the user id                         
     * @return String
     */
    public String getRdnAttribute(String objectType) {
        // Matching ignores case, so "user" and "USER" both give "uid"; any unrecognised type also
        // falls back to "uid". objectType must be non-null.
        if (objectType.equalsIgnoreCase("USER")) {
            return "uid";
        } else if(objectType.equalsIgnoreCase("DOMAIN")) {
            return "o";
        } else if(objectType.equalsIgnoreCase("DOMAINORGANIZATION")) {
            return "ou";
        } else {
            return "uid";
        }
    }

    /**
     * returns status of a domain                                  
     * @return String
     */
    public String getStatusAttr(String objectType) {
        // Only USER and DOMAIN map to a status attribute; any other type yields null, which
        // callers must handle.
        if (objectType.equalsIgnoreCase("USER")) {
            return "inetuserstatus";
        } else if(objectType.equalsIgnoreCase("DOMAIN")) {
            return "inetdomainstatus";
        } 
        return null;
    }

    /**
     * returns bind DN
     * @return String
     */
    public String getBindDN(boolean uguser) { 
        return uguser ? _ugldapbinddn : _ldapbinddn;
    }

    /**
     * returns bind credentials
     * @return String
     */
    public String getBindCred(boolean uguser) {
        return uguser ? _ugldapbindcred : _ldapbindcred;
    }

    /**
     * returns Hostname
     * @return String
     */
    public String getAuthHost() {
        return _ldapHost;
    }

    /**
     * returns Port
     * @return String
     */
    public String getAuthPort() {
        // The int port is returned as text, e.g. 389 becomes "389".
        return Integer.toString(_ldapPort);
    }

    
    /**
     * returns UWC Cookie
     * @return Cookie
     */
    public Cookie getUWCCookie(HttpSession s) {
        // Cloning leaves the shared template untouched, so concurrent sessions each get their own
        // cookie value.
        Cookie temp = (Cookie)_uwcCookie.clone();
        temp.setValue(s.getId());
        return temp;
    }

    /**
     * returns UWC Cookie for the server domain
     * @return Cookie
     */
    public Cookie getUWCCookie(HttpSession s, String domain) {
        Cookie temp = (Cookie)_uwcCookie.clone();
        // The configured domain is set only when it occurs anywhere within the given host, e.g.
        // host "mail.web.example" contains "web.example"; otherwise the cookie carries no domain
        // and stays host-only.
        if (domain.indexOf(cookieDomain) != -1)
          temp.setDomain(cookieDomain);
        temp.setValue(s.getId());
        return temp;
    }
}
