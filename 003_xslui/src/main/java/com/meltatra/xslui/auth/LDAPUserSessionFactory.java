/*
 * Builds LDAPUserSession objects by searching an LDAP directory through a connection pool. init
 * must run first. It reads the default search-filter template and the attributes to fetch, builds
 * the pool, and loads a domain map from LDAP or, failing that, a DefaultDomainMap.
 * newUserSession(userName, domain) looks up the domain, takes its namespace as the search base and
 * its filter template or the default, fills in the user and the domain, and wraps the first entry
 * found. Each path that took a connection returns it to the pool before it returns.
 */
package com.meltatra.xslui.auth;

import com.meltatra.xslui.tools.LDAPConfigReader;
import com.meltatra.xslui.tools.LDAPPool;
import com.meltatra.xslui.tools.PropertyReader;
import com.meltatra.xslui.ui.Logging;

import java.io.File;
import java.io.IOException;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.LDAPv3;

public class LDAPUserSessionFactory implements UserSessionFactory {

    public static final String LDAPUSERSESSIONCONFIGPREFIX="ldapusersession.";
    public static final String DEFAULTUGFILTER=LDAPUSERSESSIONCONFIGPREFIX +
						"defaultugfilter";
    public static final String UGATTR=LDAPUSERSESSIONCONFIGPREFIX + "ugattr";
    /**
     * Filter template that may contain the %U, %V and %% placeholders, expanded by buildFilter.
     */
    private String _defaultUGFilter=null;
    /**
     * Attributes requested in each search; it stays null when the property is unset, and null is
     * then passed as the attribute list.
     */
    private String[] _ugAttr;
    private LDAPPool _ldapPool=null;
    private DomainMap _domainMap = null;

    /**
     * Returns false if the config file cannot be read or the pool cannot be created; _ldapPool is
     * set only when the pool is built.
     */
    public boolean init(File configFile) {
	PropertyReader reader=null;
	try {
	    reader=new PropertyReader(configFile);
	} catch(IOException e) {
	    Logging.error(Logging.AUTH,
			       "LDAPUserSessionFac: Cant read config at: " +
			       configFile.getAbsolutePath()+
			       ":"+e.getMessage());
	    return false;
	}

	// Read default UG Filter from
	// configuration file otherwise use "uid=%U".
	_defaultUGFilter=reader.getStringProperty(DEFAULTUGFILTER,"uid=%U");
	_ugAttr=reader.getStringArrayProperty(UGATTR,null);

	// create LDAP pool with the configuration file
	try {
	    _ldapPool=LDAPConfigReader.getLDAPPool(reader,
						   LDAPUSERSESSIONCONFIGPREFIX);
	} catch(LDAPException e) {
	    Logging.error(Logging.AUTH,
			      "LDAPUserSessionFac: Cant get LDAP pool: " +
			      configFile.getAbsolutePath()+
			      ":"+e.getMessage());
	    return false;
	}

	// read domain map,
	// By default read domains from LDAP and if that doesnt work
	// read it from a file
	_domainMap = new LDAPDomainMap();
	// LDAPDomainMap is tried first; it is replaced by a DefaultDomainMap, initialised from the
	// same file, only when its init reports failure.
	if(!_domainMap.init(configFile)) {
	    _domainMap = new DefaultDomainMap();
	    _domainMap.init(configFile);
	}
	return true;
    }

    /**
     * Searches the whole subtree under baseDN with no filter and wraps the first entry returned,
     * tagged with the plain domain string. Returns null when the pool gives no connection, the
     * search throws or nothing is found.
     */
    public UserSession newUserSession(String userName, String baseDN,
				      String domain){
	LDAPConnection conn=null;
	LDAPUserSession result=null;

	// get connection from pool
	try{
	    conn=_ldapPool.getConnection();
	} catch(LDAPException e){
	    Logging.error(Logging.AUTH,
			      "couldnt get a connection from the pool:"+
			       e.getMessage());
	    return null;
	}
	// A null connection from the pool is treated as a wait that timed out.
	if(conn==null){
	    Logging.error(Logging.AUTH, "couldnt get a connection from the pool: time out");
	    return null;
	}

	String searchBase=baseDN;

        try{
            LDAPSearchResults allResults=conn.search(searchBase,
                                                     LDAPv3.SCOPE_SUB,
                                                     null, // filter
                                                     _ugAttr,
                                                     false);

            // return first response found
            while(allResults.hasMoreElements()){
                LDAPEntry currentEntry = allResults.next();
                result = new LDAPUserSession(currentEntry, domain);
		break;
            }
        }
        catch(LDAPException exce){

            Logging.error(Logging.AUTH,
				  "LDAPUserSessionFac: search Returned: " +
				  exce.toString());
            _ldapPool.close(conn);
            return null;
        }
        _ldapPool.close(conn);
	return result;
    }

    /**
     * Returns null when the domain is unknown to the map, no connection is available, or the
     * search fails or finds nothing. Example: user "alice" in a domain with no
     * inetDomainSearchFilter attribute and the default "uid=%U" searches "uid=alice" under that
     * domain's namespace.
     */
    public UserSession newUserSession(String userName, String domain) {
	LDAPConnection conn=null;
	LDAPUserSession result=null;

	// Build filter
	Domain ldapDomain =_domainMap.getDomainObject(domain);
	if(ldapDomain==null) return null;
	String searchBase=ldapDomain.getNamespace();
	// A per-domain filter template takes precedence over the configured default.
	String searchFilter = ldapDomain.getAttribute("inetDomainSearchFilter");
	if(searchFilter==null){
	    searchFilter=_defaultUGFilter;
	}
	searchFilter=buildFilter(searchFilter,userName,domain);

	// get connection from pool
	try{
	    conn=_ldapPool.getConnection();
	} catch(LDAPException e){
	    Logging.error(Logging.AUTH,
			   "couldnt get a connection from the pool:"+
			       e.getMessage());
	    return null;
	}
	if(conn==null){
	    Logging.error(Logging.AUTH,  "couldnt get a connection from the pool: time out");
	    return null;
	}

        try{
            LDAPSearchResults allResults=conn.search(searchBase,
                                                     LDAPv3.SCOPE_SUB,
                                                     searchFilter,
                                                     _ugAttr,
                                                     false);

            // return first response found in the correct domain
            while(allResults.hasMoreElements()){
                LDAPEntry currentEntry = allResults.next();
                // Only the first matching entry is used. The session keeps the Domain object so
                // that its attributes can serve as the language fallback.
                result = new LDAPUserSession(currentEntry, ldapDomain);
		break;
            }
            if(result==null) {
		Logging.error(Logging.AUTH,
				      "LDAPUserSessionFac: no result for: " +
				      userName +
				      " in domain "+domain);
		_ldapPool.close(conn);
		return null;
	    }
        }
        catch(LDAPException exce){

            Logging.error(Logging.AUTH,
			      "LDAPUserSessionFac: search Returned: "+
			      exce.toString()+"for "+userName+" in domain "
			      +domain);
            _ldapPool.close(conn);
            return null;
        }
        _ldapPool.close(conn);
	return result;
    }

    /**
     * Copies the template one character at a time, replacing %U with the escaped uid, %V with the
     * escaped domain and %% with a single %. A % that is the last character is copied as is. A %
     * followed by any other character drops both characters. Example: "(&(uid=%U)(dom=%V))" with
     * uid "a*" and domain "x" gives "(&(uid=a\2a)(dom=x))".
     */
    private String buildFilter(String template, String uid, String domain) {
	String filter="";
	for(int i=0;i<template.length();i++) {
	    if(template.charAt(i)=='%' && i+1<template.length()) {
		i++;
		switch(template.charAt(i)) {
		case 'U':
		    filter+=ldapescape(uid);
		    break;
		case 'V':
		    filter+=ldapescape(domain);
		    break;
		case '%':
		    filter+='%';
		    break;
		}
	    } else {
		filter+=template.charAt(i);
	    }
	}
	return filter;
    }

    /**
     * Replaces parentheses, asterisk and backslash with a backslash and two hex digits, so a value
     * such as "*" is matched literally instead of acting as a wildcard; null becomes an empty
     * string.
     */
    private String ldapescape(String str) {
	if(str==null) return "";
	String result="";
	for(int i=0;i<str.length();i++) {
	    char c=str.charAt(i);
	    switch(c) {
	    case '(':
		result+="\\28";
		break;
	    case ')':
		result+="\\29";
		break;
	    case '*':
		result+="\\2a";
		break;
	    case '\\':
		result+="\\5c";
		break;
	    default:
		result+=str.charAt(i);
		break;
	    }
	}
	return result;
    }
 }
