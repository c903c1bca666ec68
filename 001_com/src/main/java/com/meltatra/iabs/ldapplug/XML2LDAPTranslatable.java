/*
 * Collects LDAP attributes built from XML-side values into lists that the caller supplies and
 * later reads. Values go into the add list, and attribute names to delete go into an optional
 * remove list. Names in the skip set are dropped.
 */
package com.meltatra.iabs.ldapplug;

import com.meltatra.xslui.dbtrans.XML2DbTranslatable;

import java.util.ArrayList;
import java.util.HashSet;

import netscape.ldap.LDAPAttribute;

public
class XML2LDAPTranslatable implements XML2DbTranslatable
{
    public XML2LDAPTranslatable(ArrayList ldapAttrs, HashSet skipAttrs) {
        _ldapAttrs = ldapAttrs;
        _skipAttrs = skipAttrs;
    }

    public XML2LDAPTranslatable(ArrayList ldapAttrs, ArrayList ldapRemoveAttrs, HashSet skipAttrs)
    {
        _ldapAttrs = ldapAttrs;
        _ldapRemoveAttrs = ldapRemoveAttrs;
        _skipAttrs = skipAttrs;
    }

    public
    void setDbType( String type ) {
        LDAPAttribute attribute  = new LDAPAttribute("objectclass", type);
        // The comparison ignores case. Every type except piTypeBook also gets piEntry as a second
        // object class value.
        if (!type.equalsIgnoreCase("piTypeBook")) {
            attribute.addValue("piEntry");
        }
        _ldapAttrs.add(attribute);
    }

    public void setDbValues(String name,
                            String[] values) {
        if (values.length == 0) {
            return;
        }

        // Only the lower-cased name is looked up, so the skip set must hold lower-case names.
        if (_skipAttrs.contains(name.toLowerCase())) {
            return;
        }

        LDAPAttribute attribute = new LDAPAttribute(name);

        String value = null;
        for (int i = 0; i < values.length; i++) {
            value = values[i];
            if (value != null) {
                // Counts leading spaces so that a value made only of spaces is passed on as null.
                // The empty string has a count of zero and is kept as it is.
                int wscount = 0;
                while (wscount < value.length()
                        && value.charAt(wscount) == ' ') {
                    wscount++;
                }
                if (wscount > 0
                        && value.length() == wscount) {
                    value = null;
                }
                attribute.addValue(value);
            }
        }

        if (value != null) {
            _ldapAttrs.add(attribute);
        }
    }

    public void removeDbValues(String name) {
        // Removals are recorded only when the three-argument constructor supplied a remove list.
        // Otherwise they are silently ignored.
        if (_ldapRemoveAttrs != null) {
            LDAPAttribute attribute = new LDAPAttribute(name);
            _ldapRemoveAttrs.add(attribute);
        }
    }

    private ArrayList _ldapAttrs = null;
    private ArrayList _ldapRemoveAttrs = null;
    private HashSet _skipAttrs = null;
}
