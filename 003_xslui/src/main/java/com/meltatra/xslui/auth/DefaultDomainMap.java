/*
 * Maps a single configured domain name to a fixed DefaultDomain. init reads the name and base DN
 * from a property file, and getDomainObject then answers only that name.
 */
package com.meltatra.xslui.auth;

import com.meltatra.xslui.tools.PropertyReader;
import com.meltatra.xslui.ui.Logging;

import java.io.File;
import java.io.IOException;

/**
 * DomainMap that knows a single domain read from the configuration.
 */
public class DefaultDomainMap implements DomainMap {
  public static final String DEFAULTDOMAINMAPCONFIGPREFIX = "defaultdomainmap." ;
  public static final String DOMAINNAME = "defaultdomainmap.domainname";
  public static final String LDAPBASEDN = "defaultdomainmap.ldapbasedn";

  private Domain	_domain = null;
  private String	_domainName = null;

  public 		DefaultDomainMap() {
  }

  public boolean	init(File config) {
    PropertyReader		reader = null;

    try {
      reader = new PropertyReader(config);
    } catch (IOException e) {
      Logging.error(Logging.AUTH, "DefaultDomainMap: Cant read config at: " +
			config.getAbsolutePath()+":"+e.getMessage());
      return false;
    }

    // Missing properties fall back to these defaults, so init returns false only when the file
    // cannot be read.
    _domainName = reader.getStringProperty(DOMAINNAME, "domain.example");
    String	basedn = reader.getStringProperty(LDAPBASEDN, "o=domain.example");

    _domain = new DefaultDomain(_domainName, basedn);
    return true;
  }

  public Domain		getDomainObject(String domainname) {
    // The match is exact and case-sensitive; any other name, including null, yields null, and
    // calling this before a successful init throws because _domainName is still null.
    if (_domainName.equals(domainname))
      return _domain;

    return null;
  }
}
