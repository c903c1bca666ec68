/*
 * Builds a book from a DOM element: the Entry superclass first reads the entry id, display name
 * and memberships, then this constructor reads the book type, the local and remote URLs and the
 * page size from the same element. Missing values fall back to defaults, and malformed ones
 * surface as PStoreException with INVALID_XML, so a Book that is constructed always has a
 * non-empty type and a page size.
 */
package com.meltatra.iabs.iabsapi;

import com.meltatra.xslui.xslutil.XPathTools;
import com.meltatra.xslui.xslutil.XSLProcessingException;

import org.w3c.dom.Element;

public class Book extends Entry {

    public static final String ELT_BOOK = "book";

    public static final String ATTR_BOOKTYPE = "booktype";

    public static final String ATTR_WILDCARDSEARCH = "wildcardsearch";
    public static final String ATTR_CORPORATE_DIRECTORY = "corporatedir";

    public static final String XPATH_BOOKTYPE = "@" + ATTR_BOOKTYPE;

    public static final String BOOKTYPE_ABOOK = "abook";
    public static final String BOOKTYPE_PBOOK = "pbook";

    public static final String ATTR_BOOKURL = "bookurl";
    public static final String XPATH_BOOKURL = "@" + ATTR_BOOKURL;

    public static final String ATTR_BOOKREMOTEURL = "bookremoteurl";
    public static final String XPATH_BOOKREMOTEURL = "@" + ATTR_BOOKREMOTEURL;

    public static final String XPATH_CORPORATE_DIR = "@" + ATTR_CORPORATE_DIRECTORY;

    public static final String ELT_LAYOUTINFO = "layoutinfo";

    public static final String ATTR_ENTRIESPERPAGE = "entriesperpage";
    public static final String XPATH_ENTRIESPERPAGE = ELT_LAYOUTINFO + "/@" + ATTR_ENTRIESPERPAGE;

    private String _bookType = null;
    private String _bookRemoteURL = null;
    private String _bookURL = null;
    private int _entriesPerPage = 0;

    public Book(Element bookElement) throws PStoreException {
        // Runs first and throws unless the element holds entry/@entryID, so a book element must
        // carry the same entry child as any other entry.
        super(bookElement);

        String numEntriesStr = null;

        try {
            _bookType = XPathTools.getValueByXPath(bookElement, XPATH_BOOKTYPE);
            _bookURL = XPathTools.getValueByXPath(bookElement, XPATH_BOOKURL);
            _bookRemoteURL = XPathTools.getValueByXPath(bookElement, XPATH_BOOKREMOTEURL);
            numEntriesStr = XPathTools.getValueByXPath(bookElement, XPATH_ENTRIESPERPAGE);
            // A null lookup gives the default of 25 per page; a value that is present but empty or
            // non-numeric, such as "ten", makes parseInt throw, which is reported below as
            // INVALID_XML together with the offending text.
            if (numEntriesStr != null) {
                _entriesPerPage = Integer.parseInt(numEntriesStr);
            } else {
                _entriesPerPage = 25;
            }
        } catch (NumberFormatException e) {
            throw new PStoreException(PStoreException.INVALID_XML, "wrong entriesperpage:"
                + numEntriesStr);
        } catch (XSLProcessingException e) {
            throw new PStoreException(PStoreException.INVALID_XML, "wrong XPATH:" + e.getMessage());
        }
        // Checked after the try, so it applies only once every lookup has succeeded; an absent or
        // empty booktype becomes "abook" by default.
        if (_bookType == null || _bookType.length() <= 0) {
            _bookType = BOOKTYPE_ABOOK; //default
        }

    }

    public String getBookType() {
        return _bookType;
    }

    public String getBookURL() {
        return _bookURL;
    }

    public String getBookRemoteURL() {
        return _bookRemoteURL;
    }

    public int getEntriesPerPage() {
        return _entriesPerPage;
    }

}
