/*
 * Wraps a DOM element that describes an address book entry, and reads its id, display name and
 * memberships once, at construction, through XPath lookups relative to that element. The two
 * public lookup helpers turn XSL processing failures into PStoreException with INVALID_XML and
 * name the failing path. As a result, every reader of the element, the Book subclass included,
 * reports a bad XPath the same way. Fields not cached here stay reachable through getEntryElement.
 */
package com.meltatra.iabs.iabsapi;

import com.meltatra.xslui.xslutil.XPathTools;
import com.meltatra.xslui.xslutil.XSLProcessingException;

import org.w3c.dom.Element;

public class Entry {

    public static final String ELT_ENTRY = "entry";

    public static final String XPATH_ENTRY = ELT_ENTRY;

    public static final String ELT_ABPERSON = "abperson";

    public static final String ELT_GROUP = "group";

    public static final String ATTR_ENTRYID = "entryID";
    /**
     * The id, name and date paths go through an entry child, so they expect the element passed in
     * to be the entry's parent, while the email and membership paths are read directly off that
     * element.
     */
    public static final String XPATH_ENTRYID = XPATH_ENTRY + "/@" + ATTR_ENTRYID;

    public static final String ELT_DISPLAYNAME = "displayname";
    public static final String XPATH_DISPLAYNAME = XPATH_ENTRY + "/" + ELT_DISPLAYNAME;

    public static final String ELT_CREATIONDATE = "creationdate";
    public static final String XPATH_CREATIONDATE = XPATH_ENTRY + "/" + ELT_CREATIONDATE;

    public static final String ELT_LASTMODIFIEDDATE = "lastmodifieddate";
    public static final String XPATH_LASTMODIFIEDDATE = XPATH_ENTRY + "/" + ELT_LASTMODIFIEDDATE;

    public static final String ELT_EMAIL = "email";
    public static final String XPATH_EMAIL = "email";

    public static final String ELT_MEMBEROFGROUP = "memberofgroup";
    public static final String XPATH_MEMBEROFGROUP = ELT_MEMBEROFGROUP;

    public static final String ELT_MEMBEROFBOOK = "memberofbook";
    public static final String XPATH_MEMBEROFBOOK = ELT_MEMBEROFBOOK;

    private Element _entryElement = null;
    private String _entryID = null;
    private String _entryName = null;
    private String[] _groupMembership = null;
    private String[] _bookMembership = null;

    public Entry(Element elem) throws PStoreException {
        _entryElement = elem;

        // Reads the id before anything else, so a missing or empty entryID fails at once and no
        // Entry with a null id is ever returned.
        _entryID = getValueByXPath(XPATH_ENTRYID);
        if (_entryID == null || _entryID.length() <= 0) {
            throw new PStoreException(PStoreException.INVALID_XML, "no entryID for entry");
        }
        _entryName = getValueByXPath(XPATH_DISPLAYNAME);
        // The arrays are stored as the lookup returns them; the getters below hide the empty case.
        _groupMembership = getValuesByXPath(XPATH_MEMBEROFGROUP);
        _bookMembership = getValuesByXPath(XPATH_MEMBEROFBOOK);

    }

    public String getEntryID() {
        return _entryID;
    }

    public String getDisplayName() {
        return _entryName;
    }

    public String[] getBookMembership() {
        // An empty array is reported as null, so callers need to test only for null, never for
        // length zero.
        if (_bookMembership == null || _bookMembership.length <= 0) {
            return null;
        }
        return _bookMembership;
    }

    public String[] getGroupMembership() {
        if (_groupMembership == null || _groupMembership.length <= 0) {
            return null;
        }
        return _groupMembership;

    }

    public Element getEntryElement() {
        return _entryElement;
    }

    /**
     * Used by the constructor and open to callers for further fields; an unparseable path such as
     * "entry/[" would come back as INVALID_XML with the path in the message.
     */
    public String getValueByXPath(String xPathStr) throws PStoreException {
        String rc = null;

        try {
            rc = XPathTools.getValueByXPath(_entryElement, xPathStr);
        } catch (XSLProcessingException e) {
            throw new PStoreException(PStoreException.INVALID_XML, "wrong XPath:" + xPathStr + ":"
                + e.getMessage());
        }
        return rc;

    }

    public String[] getValuesByXPath(String xPathStr) throws PStoreException {
        String[] rc = null;
        try {
            rc = XPathTools.getValuesByXPath(_entryElement, xPathStr);

        } catch (XSLProcessingException e) {
            throw new PStoreException(PStoreException.INVALID_XML, "wrong XPath:" + xPathStr + ":"
                + e.getMessage());
        }
        return rc;
    }

    /**
     * Returns the display name, which is null when the entry has none, so string concatenation
     * with an Entry then prints "null".
     */
    public String toString() {
        return _entryName;
    }
}
