/*
 * Stand-in helper, part of the identity/SSO SDK stand-ins (com.meltatra.sso, com.meltatra.am.sdk,
 * com.sun.identity.authentication): the directory they check passwords against and read entries
 * from, at the system properties identity.directory.host and identity.directory.port (default
 * 127.0.0.1:1389, the directory stand-in). One connection per call, closed after it.
 */
package stubs.identity;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;

public final class IdentityDirectory {

    private IdentityDirectory() {
    }

    /**
     * A connection bound as dn with password, or anonymous when dn is null. The caller
     * disconnects it.
     */
    public static LDAPConnection connect(String dn, String password) throws LDAPException {
        LDAPConnection ld = new LDAPConnection();
        ld.connect(System.getProperty("identity.directory.host", "127.0.0.1"),
            Integer.getInteger("identity.directory.port", 1389).intValue());
        if (dn != null) {
            try {
                ld.authenticate(3, dn, password);
            } catch (LDAPException e) {
                ld.disconnect();
                throw e;
            }
        }
        return ld;
    }

    /**
     * The entry's attributes, each name (case ignored) to the Set of its string values.
     */
    public static Map read(String dn) throws LDAPException {
        LDAPConnection ld = connect(null, null);
        try {
            Map attributes = new TreeMap(String.CASE_INSENSITIVE_ORDER);
            for (Enumeration e = ld.read(dn).getAttributeSet().getAttributes(); e.hasMoreElements();) {
                LDAPAttribute attribute = (LDAPAttribute) e.nextElement();
                HashSet values = new HashSet();
                for (Enumeration v = attribute.getStringValues(); v.hasMoreElements();) {
                    values.add(v.nextElement());
                }
                attributes.put(attribute.getName(), values);
            }
            return attributes;
        } finally {
            ld.disconnect();
        }
    }

    /**
     * The first value of the entry's attribute, or "" when it has none.
     */
    public static String value(String dn, String name) throws LDAPException {
        java.util.Set values = (java.util.Set) read(dn).get(name);
        return values == null || values.isEmpty() ? "" : (String) values.iterator().next();
    }

    /**
     * The DN of the first entry under base (the whole directory when base is "") that matches
     * filter, or null.
     */
    public static String find(String base, String filter) throws LDAPException {
        LDAPConnection ld = connect(null, null);
        try {
            LDAPSearchResults results = ld.search(base, LDAPConnection.SCOPE_SUB, filter,
                new String[] { LDAPConnection.NO_ATTRS }, false);
            return results.hasMoreElements() ? results.next().getDN() : null;
        } finally {
            ld.disconnect();
        }
    }

    /**
     * value with the characters that are special in a search filter escaped.
     */
    public static String escape(String value) {
        StringBuffer escaped = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '*' || c == '(' || c == ')' || c == 0) {
                escaped.append('\\').append(Integer.toHexString(0x100 | c).substring(1));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
