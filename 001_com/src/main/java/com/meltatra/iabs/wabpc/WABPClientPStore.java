package com.meltatra.iabs.wabpc;

import com.meltatra.iabs.iabsapi.Book;
import com.meltatra.iabs.iabsapi.ClientPStore;
import com.meltatra.iabs.iabsapi.Entry;
import com.meltatra.iabs.iabsapi.PStoreException;
import com.meltatra.xslui.ui.Logging;
import com.meltatra.xslui.xslutil.XMLDOMBuilder;
import com.meltatra.xslui.xslutil.XMLProcessingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Client side of the personal store over WABP (HTTP). Each call is one request to
 * &lt;server&gt;/wabp/&lt;command&gt;.wabp in the session opened by the login URL, and the
 * reply is the &lt;wabp errorcode="..."&gt; document of the WABP server. A non-zero errorcode
 * reaches the caller as PStoreException with that reason and the rawmsg text.
 */
public class WABPClientPStore implements ClientPStore {

    private static final String UTF8 = "UTF-8";

    /** the server URL in front of /wabp/ */
    private String _baseURL = null;

    /** the ";jsessionid=..." part the login reply gives for the following requests */
    private String _sessionString = null;

    private static XMLDOMBuilder _xmlBuilder = null;

    static {
        try {
            _xmlBuilder = new XMLDOMBuilder(Logging.getLogHandler());
        } catch (XMLProcessingException xpe) {
            Logging.error(Logging.PSTORE, "Couldn't create XMLDOMBuilder: " + xpe.getMessage());
        }
    }

    /**
     * Logs in: loginUrl is the WABP login command with its credentials, e.g.
     * http://host/wabp/login.wabp?username=uid@domain&amp;password=...
     *
     * @exception PStoreException if the URL is no WABP URL or the login fails
     */
    public WABPClientPStore(String loginUrl) throws PStoreException {
        int wabp = loginUrl.indexOf("/wabp/");
        if (wabp < 0) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER, "not a WABP login URL: " + loginUrl);
        }
        _baseURL = loginUrl.substring(0, wabp);
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(loginUrl).openConnection();
            _sessionString = reply(conn).getAttribute("sessionstring");
        } catch (IOException e) {
            throw new PStoreException(PStoreException.CANT_OPEN_PS, "wabp/login: " + e.getMessage());
        }
    }

    // Book Level

    public Book[] listBooks(String bookType) throws PStoreException {
        Element booklist = child(call("list_books", param(null, "booktype", bookType)));
        if (booklist == null) {
            return null;
        }
        Vector books = new Vector();
        for (Node n = booklist.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                books.add(new Book((Element) n));
            }
        }
        return (Book[]) books.toArray(new Book[books.size()]);
    }

    public Book getBook(String bookEntryID) throws PStoreException {
        Element book = child(call("get_book", param(null, "bookid", bookEntryID)));
        return (book == null) ? null : new Book(book);
    }

    public String addBook(Element bookElement) throws PStoreException {
        return call("create_book", xmlParam(null, bookElement)).getAttribute("entryID");
    }

    /** The WABP server checks the order of the XML of every book and entry it stores. */
    public String addBook(Element bookElement, boolean docCheck) throws PStoreException {
        return addBook(bookElement);
    }

    public void modifyBook(String entryID, Element bookElement) throws PStoreException {
        call("modify_book", xmlParam(param(null, "entryid", entryID), bookElement));
    }

    public void modifyBook(String entryID, Element bookElement, boolean docCheck)
        throws PStoreException {
        modifyBook(entryID, bookElement);
    }

    public void deleteBook(String bookEntryID) throws PStoreException {
        call("delete_book", param(null, "bookid", bookEntryID));
    }

    public Book getDefaultBook(String bookType) throws PStoreException {
        Element book = child(call("get_defaultbook", param(null, "booktype", bookType)));
        return (book == null) ? null : new Book(book);
    }

    // Search Operations

    /**
     * Returns the searchresult element; attrlist are the attributes to return, types the entry
     * types to search.
     */
    public Element search(String bookEntryID, String filter, String[] attrlist, String[] types,
        String sortBy) throws PStoreException {
        return child(call("search_entry", searchParams(bookEntryID, filter, attrlist, types,
            sortBy)));
    }

    public String pagedSearch(String bookEntryID, String filter, String[] attrlist,
        String[] types, String sortBy, int entriesPerPage) throws PStoreException {
        StringBuffer params = searchParams(bookEntryID, filter, attrlist, types, sortBy);
        return call("search_entry", param(params, "entriesperpage", String.valueOf(entriesPerPage)))
            .getAttribute("searchid");
    }

    public Element getPagedSearchResult(String searchID, int firstEntry)
        throws PStoreException {
        StringBuffer params = param(null, "searchid", searchID);
        return child(call("getresult", param(params, "firstentry", String.valueOf(firstEntry))));
    }

    public void stopPagedSearch(String searchID) throws PStoreException {
        call("stopsearch", param(null, "searchid", searchID));
    }

    // Entry Level

    public Entry getEntry(String bookEntryID, String entryID) throws PStoreException {
        StringBuffer params = param(param(null, "bookid", bookEntryID), "entryid", entryID);
        Element entry = child(call("get_entry", params));
        return (entry == null) ? null : new Entry(entry);
    }

    public Entry getEntry(String entryID) throws PStoreException {
        return getEntry(null, entryID);
    }

    public String addEntry(String[] bookEntryIDs, Element entryElement) throws PStoreException {
        return addEntry(bookEntryIDs, entryElement, null, true);
    }

    /**
     * Adds the entry to the books under entryID, or a new ID when entryID is null.
     */
    public String addEntry(String[] bookEntryIDs, Element entryElement, String entryID,
        boolean docCheck) throws PStoreException {
        StringBuffer params = param(param(null, "bookid", list(bookEntryIDs)), "entryid", entryID);
        return call("create_entry", xmlParam(params, entryElement)).getAttribute("entryID");
    }

    public void modifyEntry(String bookEntryID, String entryID, Element modifyElt)
        throws PStoreException {
        StringBuffer params = param(param(null, "bookid", bookEntryID), "entryid", entryID);
        call("modify_entry", xmlParam(params, modifyElt));
    }

    public void modifyEntry(String bookEntryID, String entryID, Element modifyElt,
        boolean docCheck) throws PStoreException {
        modifyEntry(bookEntryID, entryID, modifyElt);
    }

    public void modifyEntry(String entryID, Element modifyElt) throws PStoreException {
        modifyEntry(null, entryID, modifyElt);
    }

    public void modifyEntry(String entryID, Element modifyElt, boolean docCheck)
        throws PStoreException {
        modifyEntry(null, entryID, modifyElt);
    }

    public void deleteEntry(String bookEntryID, String entryID) throws PStoreException {
        call("delete_entry", param(param(null, "bookid", bookEntryID), "entryid", entryID));
    }

    // Profile Level

    public Element getProfile(String profileName) throws PStoreException {
        return child(call("get_profile", param(null, "name", profileName)));
    }

    /** Not offered by WABP; always null. */
    public Element getUserProfile(String profileName, boolean modeForce) {
        return null;
    }

    public void modifyProfile(String profileName, Element profileElement)
        throws PStoreException {
        StringBuffer params = param(null, "name", profileName);
        call("modify_profile", param(params, "data", toXML(profileElement)));
    }

    // Group Management and Expansion

    /** Returns false when the entry was a member of the book already. */
    public boolean addBookMember(String bookEntryID, String memberEntryID)
        throws PStoreException {
        StringBuffer params = param(param(null, "bookid", bookEntryID), "entryid", memberEntryID);
        return call("add_bookmember", params).getAttribute("rawmsg").length() == 0;
    }

    /** Returns false when the entry was no member of the book. */
    public boolean removeBookMember(String bookEntryID, String memberEntryID)
        throws PStoreException {
        StringBuffer params = param(param(null, "bookid", bookEntryID), "entryid", memberEntryID);
        return call("remove_bookmember", params).getAttribute("rawmsg").length() == 0;
    }

    public void addGroupMember(String bookEntryID, String groupEntryID, String memberEntryID)
        throws PStoreException {
        addGroupMember(bookEntryID, groupEntryID, new String[] { memberEntryID });
    }

    /** Returns false when the entries were members of the group already. */
    public boolean addGroupMember(String bookEntryID, String groupEntryID,
        String[] memberEntryIDs) throws PStoreException {
        return call("add_groupmember", groupParams(bookEntryID, groupEntryID, memberEntryIDs))
            .getAttribute("rawmsg").length() == 0;
    }

    public void removeGroupMember(String bookEntryID, String groupEntryID,
        String memberEntryID) throws PStoreException {
        removeGroupMember(bookEntryID, groupEntryID, new String[] { memberEntryID });
    }

    /** Returns false when the entries were no members of the group. */
    public boolean removeGroupMember(String bookEntryID, String groupEntryID,
        String[] memberEntryIDs) throws PStoreException {
        return call("remove_groupmember", groupParams(bookEntryID, groupEntryID, memberEntryIDs))
            .getAttribute("rawmsg").length() == 0;
    }

    /**
     * WABP has no expand command: returns a searchresult holding the group entry followed by its
     * members, the entries of any book whose memberofgroup is the group. Nested groups are not
     * expanded; noExpandXPath is not used.
     */
    public Element expandGroup(String bookEntryID, String groupEntryID, String[] types,
        String sortBy, String noExpandXPath) throws PStoreException {
        Element group = getEntry(bookEntryID, groupEntryID).getEntryElement();
        Element result = search("*", "memberofgroup=" + groupEntryID, null, types, sortBy);
        result.insertBefore(result.getOwnerDocument().importNode(group, true),
            result.getFirstChild());
        return result;
    }

    /**
     * Imports the data in format (ldif, csv, vcard) into the book and copies the attributes of
     * the import result (errtype, errnum, nbimported...) onto resElt.
     */
    public void importEntry(String bookEntryID, String importFormat, InputStream in,
        Element resElt) throws PStoreException {
        StringBuffer params = param(param(null, "bookid", bookEntryID), "format", importFormat);
        try {
            params = param(params, "data", new String(in.readAllBytes(), UTF8));
            _xmlBuilder.copyAttributes(call("import", params), resElt);
        } catch (IOException e) {
            throw new PStoreException(PStoreException.UNKNOWN_REASON, "wabp/import: " + e.getMessage());
        } catch (XMLProcessingException e) {
            throw new PStoreException(PStoreException.XML_ERROR, "wabp/import: " + e.getMessage());
        }
    }

    /**
     * Writes the entries of the book that match filter in format (ldif, csv, vcard) to out.
     */
    public void exportEntry(String bookEntryID, String filter, String exportFormat,
        String language, OutputStream out) throws PStoreException {
        StringBuffer params = param(param(null, "bookid", bookEntryID), "filter", filter);
        params = param(param(params, "format", exportFormat), "lang", language);
        try {
            HttpURLConnection conn = open("export", params);
            String type = conn.getContentType();
            if (type != null && type.startsWith("text/xml")) {
                reply(conn); // an error reply
            }
            out.write(conn.getInputStream().readAllBytes());
        } catch (IOException e) {
            throw new PStoreException(PStoreException.UNKNOWN_REASON, "wabp/export: " + e.getMessage());
        }
    }

    /**
     * WABP has no count command: returns the number of entries of all books.
     */
    public int getEntriesCount() throws PStoreException {
        Element result = search("*", "entry/displayname=*", null, null, null);
        return Integer.parseInt(result.getAttribute("totalentries"));
    }

    public void disconnect() throws PStoreException {
        try {
            HttpURLConnection conn = open("logout", null);
            conn.getResponseCode();
            conn.disconnect();
        } catch (IOException e) {
            throw new PStoreException(PStoreException.UNKNOWN_REASON, "wabp/logout: " + e.getMessage());
        }
    }

    // Requests

    private StringBuffer searchParams(String bookEntryID, String filter, String[] attrlist,
        String[] types, String sortBy) {
        StringBuffer params = param(null, "bookid", bookEntryID);
        // The server decodes the filter once more.
        params = param(params, "filter", encode(filter));
        params = param(param(params, "attrlist", list(attrlist)), "type", list(types));
        return param(params, "sortby", sortBy);
    }

    private StringBuffer groupParams(String bookEntryID, String groupEntryID, String[] members) {
        StringBuffer params = param(param(null, "bookid", bookEntryID), "groupid", groupEntryID);
        for (int i = 0; i < members.length; i++) {
            params = param(params, "entryid", members[i]);
        }
        return params;
    }

    /** the data parameter of the create and modify commands, which decode it once more */
    private StringBuffer xmlParam(StringBuffer params, Element element) throws PStoreException {
        return param(params, "data", encode(toXML(element)));
    }

    /** appends name=value to params (a new buffer when null); a null value is left out */
    private static StringBuffer param(StringBuffer params, String name, String value) {
        if (params == null) {
            params = new StringBuffer();
        }
        if (value != null) {
            params.append(params.length() == 0 ? "" : "&").append(name).append('=')
                .append(encode(value));
        }
        return params;
    }

    private static String encode(String value) {
        try {
            return (value == null) ? null : URLEncoder.encode(value, UTF8);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    private static String list(String[] values) {
        if (values == null) {
            return null;
        }
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            s.append(i == 0 ? "" : ",").append(values[i]);
        }
        return s.toString();
    }

    private static String toXML(Element element) throws PStoreException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            XMLDOMBuilder.dumpNode(element, out);
            return out.toString(UTF8);
        } catch (XMLProcessingException e) {
            throw new PStoreException(PStoreException.XML_ERROR, e.getMessage());
        } catch (IOException e) {
            throw new PStoreException(PStoreException.XML_ERROR, e.getMessage());
        }
    }

    /** posts the parameters to the command in the session */
    private HttpURLConnection open(String command, StringBuffer params) throws IOException {
        URL url = new URL(_baseURL + "/wabp/" + command + ".wabp" + _sessionString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = conn.getOutputStream();
        out.write((params == null ? "" : params.toString()).getBytes(UTF8));
        out.close();
        return conn;
    }

    private Element call(String command, StringBuffer params) throws PStoreException {
        try {
            return reply(open(command, params));
        } catch (IOException e) {
            throw new PStoreException(PStoreException.UNKNOWN_REASON, "wabp/" + command + ": " + e.getMessage());
        }
    }

    /** reads the wabp reply; a non-zero errorcode becomes PStoreException */
    private static Element reply(HttpURLConnection conn) throws IOException, PStoreException {
        Document doc = null;
        InputStream in = conn.getInputStream();
        try {
            doc = _xmlBuilder.parse(in, true);
        } catch (XMLProcessingException e) {
            throw new PStoreException(PStoreException.XML_ERROR, "wabp reply: " + e.getMessage());
        } finally {
            in.close();
        }
        Element wabp = doc.getDocumentElement();
        String errorCode = wabp.getAttribute("errorcode");
        if (errorCode.length() > 0 && !errorCode.equals("0")) {
            int reason = Integer.parseInt(errorCode);
            String rawmsg = wabp.getAttribute("rawmsg");
            throw new PStoreException(reason, rawmsg.length() > 0 ? rawmsg
                : PStoreException.getDetailsForReason(reason));
        }
        return wabp;
    }

    /** the first element child, or null */
    private static Element child(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }
}
