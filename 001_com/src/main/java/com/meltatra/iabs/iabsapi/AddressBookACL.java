package com.meltatra.iabs.iabsapi;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The access rights of an entry, read from its &lt;acl&gt; element: one
 * &lt;ace user="uid@domain" rights="..."/&gt; child per user.
 */
public class AddressBookACL {

    public static final String ELT_ACE = "ace";
    public static final String ATTR_USER = "user";
    public static final String ATTR_RIGHTS = "rights";

    /** rights by user fully qualified name */
    private HashMap _rights = new HashMap();

    public AddressBookACL(Element acl) {
        for (Node n = acl.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ELT_ACE.equals(n.getNodeName())) {
                Element ace = (Element) n;
                _rights.put(ace.getAttribute(ATTR_USER), ace.getAttribute(ATTR_RIGHTS));
            }
        }
    }

    /** true when the ACL has an entry for the user */
    public boolean isUserPermExists(String fqn) {
        return _rights.containsKey(fqn);
    }

    /** returns the rights of the user, or null when the ACL has no entry for the user */
    public String getPermissions(String fqn) {
        return (String) _rights.get(fqn);
    }
}
