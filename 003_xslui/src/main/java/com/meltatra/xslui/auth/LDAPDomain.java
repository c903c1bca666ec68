/*
 * Wraps an LDAP entry as a Domain and exposes its attributes as strings. The namespace comes from
 * the entry's inetDomainBaseDN value, or from the entry's own DN when that attribute has no value.
 */
package com.meltatra.xslui.auth;

import java.util.Enumeration;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPEntry;

/**
 * Domain backed by an LDAP entry.
 */

public class LDAPDomain implements Domain {
  public static final String	INETDOMAINBASEDN = 	"inetDomainBaseDN";
  public static final String	INETDOMAINSEARCHFILTER = "inetDomainSearchFilter";

  private LDAPEntry		_ldapEntry = null;
  private String		_domainName = null;
  private String		_basedn = null;

  public 			LDAPDomain(String domainName, LDAPEntry entry) {
    _domainName = domainName;
    _ldapEntry = entry;
    // getAttribute reads _ldapEntry, so the entry must be assigned before this call.
    _basedn = getAttribute(INETDOMAINBASEDN);

    if (_basedn == null)
      _basedn = _ldapEntry.getDN();
  }

  public String			getDomainName() {
    return _domainName;
  }

  public String			getNamespace() {
    return _basedn;
  }

  public String			getAttribute(String attrib) {
    String		value = null;

    if (attrib == null) return value;

    LDAPAttribute	attrValues = _ldapEntry.getAttribute(attrib);

    if (attrValues != null) {
      Enumeration	e = attrValues.getStringValues();
      // Only the first string value is returned; an attribute that is present but has no values
      // gives null, just like a missing one.
      if (e.hasMoreElements() == false)
        return value;
      value = (String)e.nextElement();
    }

    return value;
  }

  public String[]	getAttributeValues(String attrib) {
    String[]		values = null;

    if (attrib == null) return values;

    LDAPAttribute	attrValues = _ldapEntry.getAttribute(attrib);
    if (attrValues != null)
      values = attrValues.getStringValueArray();
    return values;
  }

}
