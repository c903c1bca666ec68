/*
 * Wraps one LDAP directory entry so the translation layer can read it: the object classes of the
 * entry act as its types, and any named attribute gives its string values.
 */
package com.meltatra.iabs.ldapplug;

import com.meltatra.xslui.dbtrans.DbTranslatable;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPEntry;

public class LDAP2XMLTranslatable implements DbTranslatable {
    private LDAPEntry _dbEntry;

    public LDAP2XMLTranslatable(LDAPEntry entry) {
        _dbEntry = entry;
    }

    public String[] getDbTypes() {
        // Both getters return null, not an empty array, when the entry lacks the attribute.
        LDAPAttribute attribute = _dbEntry.getAttribute("objectclass");
        if (attribute == null) {
            return null;
        }
        return attribute.getStringValueArray();
    }

    public String[] getDbValue(String name) {
        LDAPAttribute attribute = _dbEntry.getAttribute(name);
        if (attribute == null) {
            return null;
        }
        return attribute.getStringValueArray();
    }
}
