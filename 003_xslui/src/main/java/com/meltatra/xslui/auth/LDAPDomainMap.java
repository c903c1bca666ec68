/*
 * Resolves a domain name to an LDAPDomain. It turns the name's dot-separated labels into a dc= DN
 * under a configured root, reads that one entry with a base-scope search over a pooled connection,
 * and caches each domain it finds by name. init must return true before getDomainObject is called,
 * because the pool, filter, attribute list and cache are only set there; a disabled or unreadable
 * configuration leaves them null. A failed lookup returns null and is not cached, so it is tried
 * again on the next call.
 */
package com.meltatra.xslui.auth;

import com.meltatra.xslui.tools.LDAPPool;
import com.meltatra.xslui.tools.PropertyReader;
import com.meltatra.xslui.ui.Logging;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;

/**
 * Class file used to create a Domain Object
 */
public class LDAPDomainMap implements DomainMap {
  public static final String DOMAINMAPCONFIGPREFIX = "domainmap.";
  public static final String DCROOT = 		DOMAINMAPCONFIGPREFIX+"dcroot";
  public static final String DOMAINATTR = 	DOMAINMAPCONFIGPREFIX+"domainattr";
  public static final String DOMAINFILTER = 	DOMAINMAPCONFIGPREFIX+"domainfilter";
  public static final String ENABLED = 		DOMAINMAPCONFIGPREFIX+"enabled";
  private LDAPPool		_ldapPool = null;
  private String		_dcroot = null;
  private String[]		_domainAttr = null;
  private String		_domainFilter = null;
  private Hashtable		_domainMap = null;

  public 			LDAPDomainMap() {
  }

  public boolean	init(File config) {
    PropertyReader		reader = null;

    try {
      reader = new PropertyReader(config);
    } catch (IOException e) {
      Logging.error(Logging.AUTH, "LDAPDomainMap: Cant read config at: "+
			config.getAbsolutePath()+":"+e.getMessage());
      return false;
    }

    boolean	enabled = reader.getBooleanProperty(ENABLED, "false");
    if (enabled == false)
      return false;

    try {
      _ldapPool = com.meltatra.xslui.tools.LDAPConfigReader.getLDAPPool(reader, DOMAINMAPCONFIGPREFIX);
    } catch (LDAPException e) {
      Logging.error(Logging.AUTH, "LDAPDomainMap: Cant get LDAP pool: "+
			config.getAbsolutePath()+":"+e.getMessage());
      return false;
    }

    _dcroot = reader.getStringProperty(DCROOT, "o=internet");
    // A non-empty root gets a leading comma so it can be appended straight after the last dc
    // component; an empty root leaves the DN ending at the domain's own dc.
    if (_dcroot.length() > 0)
      _dcroot = ","+_dcroot;
    _domainAttr = reader.getStringArrayProperty(DOMAINATTR, 
					LDAPDomain.INETDOMAINBASEDN);
    _domainFilter = reader.getStringProperty(DOMAINFILTER, "objectClass=*");
    _domainMap = new Hashtable();
    return true;
  }

  public Domain		getDomainObject(String domainname) {
    Domain	domain = (Domain)_domainMap.get(domainname);
    if (domain != null)
      return domain;

    // parse domainname
    // match tokens separated by '.' to dc=<token>
    String	dcstring = "dc=";
    int j = 0;
    // Each dot closes one dc= label, and the text after the last dot is appended below; for
    // example "mail.example.com" with the default root becomes
    // "dc=mail,dc=example,dc=com,o=internet".
    for (int i; (i = domainname.indexOf('.', j)) != -1; j = i+1)
      dcstring = dcstring+domainname.substring(j, i)+",dc=";
    String	basedn = dcstring+domainname.substring(j)+_dcroot;


    LDAPConnection	ld = null;
    try {
      ld = _ldapPool.getConnection();
    } catch (LDAPException e) {
      Logging.error(Logging.AUTH, "couldn't get a connection from the pool:"+e.getMessage());
      return null;
    }

    if (ld == null) {
      Logging.error(Logging.AUTH, "couldn't get a connection from the pool: timeout");
      return null;
    }

    try {
      LDAPSearchResults	res = ld.search(basedn,
                                    ld.SCOPE_BASE,
                                    _domainFilter,
                                    _domainAttr,
                                    false);

      if (res.hasMoreElements() == false) {
        Logging.error(Logging.AUTH, "LDAPDomainMap: no result for: "+domainname);
        // The connection is returned to the pool on every exit path: an empty result, a search
        // error, or success.
        _ldapPool.close(ld);
        return null;
      }
      LDAPEntry		entry = res.next();
      domain = new LDAPDomain(domainname, entry);
    } catch (LDAPException e) {
      Logging.error(Logging.AUTH, "LDAPDomainMap: search Returned: "+e.toString()+"for "+domainname);
      _ldapPool.close(ld);
      return null;
    }

    _ldapPool.close(ld);
    // Only successful lookups are stored, and nothing in this class ever removes an entry.
    _domainMap.put(domainname, domain);
    return domain;
  }

}
