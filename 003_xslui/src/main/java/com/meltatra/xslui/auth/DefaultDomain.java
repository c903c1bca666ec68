package com.meltatra.xslui.auth;

/**
 * Domain with a fixed name and base DN and no attributes.
 */
public class DefaultDomain implements Domain {
  private String	_domainName = null;
  private String	_basedn = null;

  public 		DefaultDomain(String domain, String basedn) {
    _domainName = domain;
    _basedn = basedn;
  }

  public String		getDomainName() {
    return _domainName;
  }

  public String		getNamespace() {
    return _basedn;
  }

  public String		getAttribute(String attribName) {
    return null;
  }

  public String[]	getAttributeValues(String attribName) {
    return null;
  }

}
