package com.meltatra.iabs.soapc;

import com.meltatra.iabs.iabsapi.Book;
import com.meltatra.iabs.iabsapi.ClientPStore;
import com.meltatra.iabs.iabsapi.Entry;
import com.meltatra.iabs.iabsapi.PStoreException;
import com.meltatra.xslui.xslutil.XMLDOMBuilder;
import com.meltatra.xslui.xslutil.XMLProcessingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import org.apache.soap.Fault;
import org.apache.soap.SOAPException;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;
import org.apache.soap.transport.http.SOAPHTTPConnection;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Client side of the personal store, speaking Apache SOAP RPC over HTTP. Every operation goes
 * through the single Call held in _call. Each method overwrites its method name, encoding style
 * and parameters before invoking, so one instance runs one request at a time; concurrent use of
 * one instance would mix those settings between requests. Every failure reaches the caller as
 * PStoreException, with code 20 for transport errors and for faults that carry no usable detail
 * element.
 */
public class SOAPClientPStore implements ClientPStore
{
    public static final String PSTOREURN = "urn:PersonalStore";
    public static final String BOOKLIST = "booklist";

    private URL _serverURL = null;
    /**
     * Target object URI as it stood right after construction. Both genException overloads write it
     * back onto _call, so a failed request cannot change where the next one is sent.
     */
    private String _fullTargetURI = null;
    /**
     * Reused for every request. Method name, encoding style and parameter list stay on it after a
     * call, so any new method must set all three before invoke or it sends what the previous
     * request left behind.
     */
    private Call _call = null;

    /**
     * Sets up the transport with HTTP credentials. A null serverURL falls back to the local
     * rpcrouter address. A URL that does not parse raises PStoreException with code 20, and the
     * message shows the URL string as passed in.
     */
    public SOAPClientPStore(String serverURL, String userName, String password)
        throws PStoreException
    {
        try {
            if (serverURL != null) {
                _serverURL = new URL(serverURL);
            } else {
                _serverURL = new URL("http://localhost/soap/rpcrouter");
            }
        }
        catch (MalformedURLException mue) {
            throw new PStoreException(
                PStoreException.UNKNOWN_REASON,
                "Malformed URL (" + serverURL + "): " + mue.getMessage());
        }

        // Create transport
        SOAPHTTPConnection connection = new SOAPHTTPConnection();//Create the delevery Transport
        // Keeps the HTTP session between requests, so later calls on this client reuse the session
        // set up by the first one. disconnect turns this off again after a successful logout.
        connection.setMaintainSession(true);
        connection.setUserName(userName);
        connection.setPassword(password);

        _call = new Call();
        _call.setSOAPTransport(connection);
        _call.setTargetObjectURI(PSTOREURN);
        // Read after setTargetObjectURI so the saved value is the one genException restores.
        _fullTargetURI = _call.getFullTargetObjectURI();
    }
    
    /**
     * Same as the three-argument constructor, except that no user name or password is set on the
     * transport.
     */
    public SOAPClientPStore(String serverURL)
        throws PStoreException
    {
        try {
            if (serverURL != null) {
                _serverURL = new URL(serverURL);
            } else {
                _serverURL = new URL("http://localhost/soap/rpcrouter");
            }
        }
        catch (MalformedURLException mue) {
            throw new PStoreException(
                PStoreException.UNKNOWN_REASON,
                "Malformed URL (" + serverURL + "): " + mue.getMessage());
        }

        // Create transport
        SOAPHTTPConnection connection = new SOAPHTTPConnection();//Create the delevery Transport
        connection.setMaintainSession(true);

        _call = new Call();
        _call.setSOAPTransport(connection);
        _call.setTargetObjectURI(PSTOREURN);
        _fullTargetURI = _call.getFullTargetObjectURI();
    }
    
    
    public SOAPClientPStore(String serverURL, String userName, String password,String proxyauth)
    throws PStoreException
	{
		try {
			if (serverURL != null) {
				String proxURL = serverURL + "?proxyauth="+proxyauth;
		   	 	_serverURL = new URL(proxURL);
			} else {
		   	_serverURL = new URL("http://localhost/soap/rpcrouter");
			}
		}
		catch (MalformedURLException mue) {
	    	// The message shows serverURL as passed in, without the appended proxyauth part.
	    	throw new PStoreException(
		PStoreException.UNKNOWN_REASON,
		"Malformed URL (" + serverURL + "): " + mue.getMessage());
		}

		// Create transport
		SOAPHTTPConnection connection = new SOAPHTTPConnection();//Create the delevery Transport
		connection.setMaintainSession(true);
		connection.setUserName(userName);
		connection.setPassword(password);

		_call = new Call();
		_call.setSOAPTransport(connection);
		_call.setTargetObjectURI(PSTOREURN);
		_fullTargetURI = _call.getFullTargetObjectURI();
    }


    /**
     * Same as calling the three-argument constructor.
     */
    public static SOAPClientPStore getConnection(String serverURL, String userName, String password)
        throws PStoreException
    {
        return new SOAPClientPStore(serverURL, userName, password);
    }

    /**
     * Same as calling the four-argument constructor, with proxyauth appended to the URL.
     */
    public static SOAPClientPStore getConnection(String serverURL, String userName, String password,String proxyauth)
    throws PStoreException
	{
		return new SOAPClientPStore(serverURL, userName, password,proxyauth);
	}

    public void importEntry(String bookEntryID,
        String importFormat,
        InputStream inData,
        org.w3c.dom.Element impErrs) throws PStoreException
    {
        _call.setMethodName("importEntry");
        // The pattern throughout this class is that the call-level encoding is literal XML for
        // every method that reads a DOM Element back, and SOAP encoding for methods returning a
        // String, byte array, Integer or nothing. Each Parameter still names its own encoding.
        _call.setEncodingStyleURI("http://xml.apache.org/xml-soap/literalxml");

        Vector params = new Vector();
        // The first argument of each Parameter is its wire name. These names are what goes out in
        // the request and do not always match the Java argument names.
        params.addElement(new Parameter("bookEntryID", String.class, bookEntryID, "http://schemas.xmlsoap.org/soap/encoding/"));
        params.addElement(new Parameter("importFormat", String.class, importFormat, "http://schemas.xmlsoap.org/soap/encoding/"));
        params.addElement(new Parameter("inData", InputStream.class, inData, "http://schemas.xmlsoap.org/soap/encoding/"));
        _call.setParams(params);
        Response resp;
        try {
            // SOAPAction is left empty. The operation is selected by the method name set on _call
            // and the fixed target object URI.
            resp = _call.invoke(_serverURL, "");
        } catch (SOAPException e) {
            throw genException(e);
        }

        if (resp.generatedFault()) {
            throw genException(resp.getFault());
        }

        Parameter ret = resp.getReturnValue();
        org.w3c.dom.Element results = (org.w3c.dom.Element) ret.getValue();

        // Copy 'attributes' into impErrs.
        try {
            XMLDOMBuilder domBuilder = new XMLDOMBuilder();
            domBuilder.copyAttributes(results,impErrs);
        }
        catch (XMLProcessingException xpe) {
            // XML copy failures are reported with the same code 20 as transport errors.
            throw new PStoreException(PStoreException.UNKNOWN_REASON,xpe.getMessage());
        }
    }

    //
    // exportEntry: Export an entry to an external form.
    // The data may be further filtered and translated
    // by specifying exportFormat.
    //
    // Throws: PStoreException
    //
    public void exportEntry(String bookEntryID,
        String filter,
        String exportFormat,
        String version,
        OutputStream outData) throws PStoreException
    {
        _call.setMethodName("exportEntry");
        _call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");
        Vector params = new Vector();
        params.addElement(new Parameter("bookEntryID", String.class, bookEntryID, "http://schemas.xmlsoap.org/soap/encoding/"));
        params.addElement(new Parameter("filter", String.class, filter, "http://schemas.xmlsoap.org/soap/encoding/"));
        params.addElement(new Parameter("exportFormat", String.class, exportFormat, "http://schemas.xmlsoap.org/soap/encoding/"));
        // The version argument goes out under the wire name "language".
        params.addElement(new Parameter("language", String.class, version, "http://schemas.xmlsoap.org/soap/encoding/"));
        _call.setParams(params);

        Response resp = null;
        try {
            resp = _call.invoke(_serverURL, "");
        } catch (SOAPException e) {
            throw genException(e);
        }

        if (resp.generatedFault()) {
            throw genException(resp.getFault());
        }

        Parameter ret = resp.getReturnValue();
        // The whole exported payload arrives as one byte array and is written in a single call.
        // outData is neither flushed nor closed here, so the caller keeps ownership of the stream.
        byte[] rawdata = (byte[])ret.getValue();
        try {
            outData.write(rawdata);
        }
        catch (IOException ioe) {
            throw new PStoreException(PStoreException.UNKNOWN_REASON, ioe.getMessage());
        }
    }

    //
    // Returns a list of books in the PStore.
    //
    public Book[] listBooks(String bookType) throws PStoreException
    {
        Book[] books = null;

        _call.setMethodName("listBooks");
        _call.setEncodingStyleURI("http://xml.apache.org/xml-soap/literalxml");

        Vector params = new Vector();
        params.addElement(new Parameter("bookType", String.class, bookType, "http://schemas.xmlsoap.org/soap/encoding/"));
        _call.setParams(params);

        Response resp = null;
        try {
            resp = _call.invoke(_serverURL, "");
        } catch (SOAPException e) {
            throw genException(e);
        }

        if (resp.generatedFault()) {
            throw genException(resp.getFault());
        }

        Parameter ret = resp.getReturnValue();
        Element response = (Element) ret.getValue();
        // The method returns null when the server sends no element.
        if (response == null)
            return null;

        NodeList nodes = response.getChildNodes();
        int cnt = nodes.getLength();
        // A response element with no children leaves books null. Callers therefore see null both
        // for a missing response and for an empty list, never a zero-length array.
        if (nodes != null && cnt > 0) {
            books = new Book[cnt];
            for (int i = 0; i < cnt; i++) {
                // One Book per child node, in document order.
                books[i] = new Book((Element) nodes.item(i));
            }
        }

        return books;
    }

    ///////////////////////////////////////////////////////////////////////
    //
    // Book Management Methods
    //
    ///////////////////////////////////////////////////////////////////////

    //
    // Operations on Books:
    //
    // getBook: Gets a particular book and returns it.
    // addBook: Creates a new book. The caller must supply all of the
    //          attributes for the book (it's picky that way).
    // modifyBook: Modifies a book. Only the fields set in the attrs are
    //          modified.
    // deleteBook: Deletes a book.
    //
    //
    //

    public Book getBook(
        String bookEntryID) throws PStoreException
    {
        _call.setMethodName("getBook");
        _call.setEncodingStyleURI("http://xml.apache.org/xml-soap/literalxml");
        Vector params = new Vector();
        params.addElement(new Parameter("bookEntryID", String.class, bookEntryID, "http://schemas.xmlsoap.org/soap/encoding/"));
        _call.setParams(params);

        Response resp;
        try {
            resp = _call.invoke(_serverURL, "");
        } catch (SOAPException e) {
            throw genException(e);
        }

        Element result = null;
        Book book = null;

        if (!resp.generatedFault()) {
            Parameter ret = resp.getReturnValue();
            result = (Element) ret.getValue();
            // A missing result element gives null rather than an exception.
            if (result == null)
                return null;
            book = new Book(result);
        } else {
            throw genException(resp.getFault());
        }

        return book;
    }

    // addBook: Creates a new book. The caller must supply all of the
    //          attributes for the book.

    public String addBook(
        Element attrs)
    throws PStoreException
    {
        String result = "";

        _call.setMethodName("addBook");
        _call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");
        Vector params = new Vector();
        // An Element argument is sent as literal XML even though the call itself uses SOAP
        // encoding; the two are set independently.
        params.addElement(new Parameter("bookElement", Element.class, attrs, "http://xml.apache.org/xml-soap/literalxml"));
        _call.setParams(params);
        Response resp;
        try {
            resp = _call.invoke(_serverURL, "");
        } catch (SOAPException e) {
            throw genException(e);
        }
        if (!resp.generatedFault()) {
            Parameter ret = resp.getReturnValue();
            // The server's return value is cast to String, so a non-String reply raises
            // ClassCastException here.
            result = (String) ret.getValue();

        } else {
            throw genException(resp.getFault());
        }
        return result;
    }

    // modifyBook: Modifies a book. Only the fields set in the attrs are
    //          modified.
    public void modifyBook(
        String bookEntryID,
        Element attrs) throws PStoreException
    {
        _call.setMethodName("modifyBook");
        _call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");
        Vector params = new Vector();
        params.addElement(new Parameter("bookEntryID", String.class, bookEntryID, "http://schemas.xmlsoap.org/soap/encoding/"));
        params.addElement(new Parameter("bookElement", Element.class, attrs, "http://xml.apache.org/xml-soap/literalxml"));
        _call.setParams(params);
        Response resp;
        try {
            resp = _call.invoke(_serverURL, "");
        } catch (SOAPException e) {
            throw genException(e);
        }
        if (resp.generatedFault()) {
            throw genException(resp.getFault());
        }

    }

    // deleteBook: Deletes an book.
    public void deleteBook(
        String bookEntryID) throws PStoreException
    {
        _call.setMethodName("deleteBook");
        _call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");
        Vector params = new Vector();
        params.addElement(new Parameter("bookEntryID", String.class, bookEntryID, "http://schemas.xmlsoap.org/soap/encoding/"));
        _call.setParams(params);
        Response resp;
        try {
            resp = _call.invoke(_serverURL, "");
        } catch (SOAPException e) {
            throw genException(e);
        }
        if (resp.generatedFault()) {
            throw genException(resp.getFault());
        }

    }

    ///////////////////////////////////////////////////////////////////
    //
    // getDefaultBook -
    //
    // retrieves the default book for the specified book type,
    // or null if the server returns none.
    //
    ///////////////////////////////////////////////////////////////////

    public Book getDefaultBook(String objclass)
    throws PStoreException {
        Element result = null;
        _call.setMethodName("getDefaultBook");
        _call.setEncodingStyleURI("http://xml.apache.org/xml-soap/literalxml");
        Vector params = new Vector();
        params.addElement(new Parameter("bookType", String.class, objclass, "http://schemas.xmlsoap.org/soap/encoding/"));
        _call.setParams(params);
        Response resp;
        try {
            resp = _call.invoke(_serverURL, "");
        }
        catch (SOAPException e) {
            throw genException(e);
        }

        Book book = null;

        if (!resp.generatedFault()) {
            Parameter ret = resp.getReturnValue();
            result = (Element) ret.getValue();
            // A missing result element gives null rather than an exception, as in getBook.
            if (result == null)
                return null;
            book = new Book(result);
        }
        else {
            throw genException(resp.getFault());
        }

        return book;
    }

    ///////////////////////////////////////////////////////////////////////
    //
    // Entry Methods
    //
    ///////////////////////////////////////////////////////////////////////

    //
    // Entry Methods:
    //
    // search: Searches an entry to return a subtree of the
    //          search-result format.
    // pagedSearch: Returns a handle to an open search. Results can be
    //          retrieved with subsequent calls to getPagedSearchResult.
    // getPagedSearchResult: Gets a search result (see search, below).
    // stopPagedSearch: Stops a paged search.
    // getEntry: Gets a particular entry and returns it.
    // addEntry: Creates a new entry. The caller must supply all of the
    //          attributes for the entry (it's picky that way).
    // modifyEntry: Modifies an entry. Only the fields set in the attrs are
    //          modified.
    // deleteEntry: Deletes an entry.
    //
    //

    //
    // search:
    //
    // bookEntryID  The ID of the book to be searched
    // filter       An XPath search filter expression. If empty or null, all sub-entries
    //              will be returned.
    // retFields    An ordered list of XPath expressions to be returned for each entry in the
    //              search result set (if empty, all fields are returned)
    // entryType   specified to search for a subset of entry types
    //             (Null or empty searches for all entry types)
    // sortedBy    specifies the XPath by which the result should be sorted
    //
    // Returns: the search result as an XML element.
    //
    // Throws: PStoreException

    public Element search(String bookEntryID,
        String filter,
        String[] retFields,
        String[] objclasses,
        String sortBy /* attorder */)
    throws PStoreException
    {
        _call.setMethodName("search");
        _call.setEncodingStyleURI("http://xml.apache.org/xml-soap/literalxml");
        Vector params = new Vector();
        // search and pagedSearch send "bookEntryId" with a lowercase "d", while other methods send
        // "bookEntryID". The wire names are kept exactly as written.
        params.addElement(new Parameter("bookEntryId", String.class, bookEntryID, "http://schemas.xmlsoap.org/soap/encoding/"));
        params.addElement(new Parameter("filter", String.class, filter, "http://schemas.xmlsoap.org/soap/encoding/"));
        params.addElement(new Parameter("retFields", String[].class, retFields, "http://schemas.xmlsoap.org/soap/encoding/"));
        // objclasses goes out under the wire name "entryType".
        params.addElement(new Parameter("entryType", String[].class, objclasses, "http://schemas.xmlsoap.org/soap/encoding/"));
        params.addElement(new Parameter("sortBy", String.class, sortBy, "http://schemas.xmlsoap.org/soap/encoding/"));
        _call.setParams(params);

        Response resp;
        try {
            resp = _call.invoke(_serverURL, "");
        }
        catch (SOAPException e) {
            throw genException(e);
        }

        if (!resp.generatedFault()) {
            Parameter ret = resp.getReturnValue();
            // The element is returned as the server sent it, so it may be null.
            return (Element)ret.getValue();
        } else {
            throw genException(resp.getFault());
        }
    }

    //
    // pagedSearch:
    //
    // Begins a paged search on the server-side, and returns
    // a handle to the search result. Contents of this paged
    // search can be retrieved using subsequent calls to
    // getPagedSearchResult (passing in this handle) and
    // terminated with a call to stopPagedSearch.
    //
    // The arguments for a pagedSearch are as follows:
    //
    // bookEntryID  The entry under which to perform the search
    // filter       An XPath search filter expression. If empty or null, all sub-entries
    //              will be returned.
    // retFields    An ordered list of XPath expressions to be returned for each entry in the
    //              search result set (if empty, all fields are returned)
    // entryType   specified to search for a subset of entry types
    //             (Null or empty searches for all entry types)
    // sortedBy    specifies the XPath by which the result should be sorted
    // and entriesPerPage, which governs the number of entries that will
    // be returned per call to getPagedSearchResult.
    //
    // Throws: PStoreException
    //
    public String pagedSearch(String bookEntryID,
        String filter,
        String[] retFields,
        String[] objclasses,
        String sortBy,
        int entriesPerPage)
    throws PStoreException
    {
        _call.setMethodName("pagedSearch");
        _call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");
        Vector params = new Vector();
        params.addElement(new Parameter("bookEntryId", String.class, bookEntryID, "http://schemas.xmlsoap.org/soap/encoding/"));
        params.addElement(new Parameter("filter", String.class, filter, "http://schemas.xmlsoap.org/soap/encoding/"));
        params.addElement(new Parameter("retFields", String[].class, retFields, "http://schemas.xmlsoap.org/soap/encoding/"));
        params.addElement(new Parameter("entryType", String[].class, objclasses, "http://schemas.xmlsoap.org/soap/encoding/"));
        params.addElement(new Parameter("sortBy", String.class, sortBy, "http://schemas.xmlsoap.org/soap/encoding/"));
        // The int is boxed because Parameter carries an Object value.
        params.addElement(new Parameter("entriesPerPage", Integer.class, new Integer(entriesPerPage), "http://schemas.xmlsoap.org/soap/encoding/"));
        _call.setParams(params);

        Response resp;
        try {
            resp = _call.invoke(_serverURL, "");
        }
        catch (SOAPException e) {
            throw genException(e);
        }

        if (!resp.generatedFault()) {
            Parameter ret = resp.getReturnValue();
            // The returned handle is what getPagedSearchResult and stopPagedSearch take as
            // searchResultHandle.
            return (String)ret.getValue();
        }
        else {
            throw genException(resp.getFault());
        }
    }

    //
    // getPagedSearchResult: Gets a search result (see search, above)
    // associated with the specified searchResultHandle, starting
    // at firstEntryToRetrieve.
    // Throws: PStoreException
    //
    public Element getPagedSearchResult(
        String searchResultHandle,
        int firstEntryToRetrieve)
    throws PStoreException
    {
        _call.setMethodName("getPagedSearchResult");
        _call.setEncodingStyleURI("http://xml.apache.org/xml-soap/literalxml");
        Vector params = new Vector();
        params.addElement(new Parameter("searchID", String.class, searchResultHandle, "http://schemas.xmlsoap.org/soap/encoding/"));
        params.addElement(new Parameter("firstEntry", Integer.class, new Integer(firstEntryToRetrieve), "http://schemas.xmlsoap.org/soap/encoding/"));
        _call.setParams(params);

        Response resp;
        try {
            resp = _call.invoke(_serverURL, "");
        }
        catch (SOAPException e) {
            throw genException(e);
        }

        if (!resp.generatedFault()) {
            Parameter ret = resp.getReturnValue();
            return (Element)ret.getValue();
        }
        else {
            throw genException(resp.getFault());
        }
    }

    //
    // stopPagedSearch: Stops a paged search specified by searchResultHandle.
    // Throws: PStoreException
    //
    public void stopPagedSearch(
        String searchResultHandle)
    throws PStoreException
    {
        _call.setMethodName("stopPagedSearch");
        _call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");
        Vector params = new Vector();
        params.addElement(new Parameter("searchID", String.class, searchResultHandle, "http://schemas.xmlsoap.org/soap/encoding/"));
        _call.setParams(params);
        Response resp;
        try {
            resp = _call.invoke(_serverURL, "");
        }
        catch (SOAPException e) {
            throw genException(e);
        }
        if (resp.generatedFault()) {
            throw genException(resp.getFault());
        }

    }

    //
    // getEntry: Gets a particular entry and returns it.
    //
    // bookEntryID - the book in which the entry resides
    // entryID -     the entry to get
    //
    // Throws: PStoreException
    //
    // Returns null if the server returns no entry.
    //

    public Entry getEntry(
        String bookEntryID,
        String entryID)
    throws PStoreException
    {

        _call.setMethodName("getEntry");
        _call.setEncodingStyleURI("http://xml.apache.org/xml-soap/literalxml");
        Vector params = new Vector();
        params.addElement(new Parameter("bookEntryID", String.class, bookEntryID, "http://schemas.xmlsoap.org/soap/encoding/"));
        params.addElement(new Parameter("entryID", String.class, entryID, "http://schemas.xmlsoap.org/soap/encoding/"));
        _call.setParams(params);
        Response resp;
        try {
            resp = _call.invoke(_serverURL, "");
        }
        catch (SOAPException e) {
            throw genException(e);
        }

        Element response = null;
        Entry result = null;
        if (!resp.generatedFault()) {
            Parameter ret = resp.getReturnValue();
            response = (Element) ret.getValue();
            // A missing result element gives null rather than an exception.
            if (response == null)
                return null;
            result = new Entry(response);
        }
        else {
            throw genException(resp.getFault());
        }

        return result;
    }

    //
    // getEntry: Gets a particular entry and returns it.
    //
    // entryID - the entry to get
    //
    // Throws: PStoreException
    //
    public Entry getEntry(
        String entryID)
    throws PStoreException
    {
        _call.setMethodName("getEntry");
        _call.setEncodingStyleURI("http://xml.apache.org/xml-soap/literalxml");
        Vector params = new Vector();
        params.addElement(new Parameter("entryID", String.class, entryID, "http://schemas.xmlsoap.org/soap/encoding/"));
        _call.setParams(params);
        Response resp;
        try {
            resp = _call.invoke(_serverURL, "");
        }
        catch (SOAPException e) {
            throw genException(e);
        }
        Element response = null;
        Entry result = null;
        if (!resp.generatedFault()) {
            Parameter ret = resp.getReturnValue();
            response = (Element) ret.getValue();
            if (response == null)
                return null;
            result = new Entry(response);
        }
        else {
            throw genException(resp.getFault());
        }

        return result;
    }

    //
    // addEntry: Creates a new entry. The caller must supply all of the
    //          attributes for the entry.
    //
    // INPUT: bookEntryIDs: An array of bookEntryIDs in which to add
    // the entry, and an XML Entry DOM holding the attributes of
    // the new entry.
    //
    // Returns: A string containing the entryID of the created entry.
    //
    // Throws: PStoreException
    //
    public String addEntry(
        String[] bookEntryIDs,
        Element entryData) throws PStoreException
    {
        String result = "";

        _call.setMethodName("addEntry");
        _call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");
        Vector params = new Vector();
        params.addElement(new Parameter("bookEntryIDs", String[].class, bookEntryIDs, "http://schemas.xmlsoap.org/soap/encoding/"));
        params.addElement(new Parameter("entryElement", Element.class, entryData, "http://xml.apache.org/xml-soap/literalxml"));
        _call.setParams(params);
        Response resp;
        try {
            resp = _call.invoke(_serverURL, "");
        }
        catch (SOAPException e) {
            throw genException(e);
        }
        if (!resp.generatedFault()) {
            Parameter ret = resp.getReturnValue();
            // The entry ID of the new entry, cast from the server's return value.
            result = (String) ret.getValue();
        }
        else {
            throw genException(resp.getFault());
        }

        return result;
    }

    //
    // modifyEntry: Modifies an entry. Only the fields set in the attrs 
    // are modified.
    //
    // bookEntryID -  The book in which the entry resides
    //
    // entryID -  The entry to modify
    //
    // entryData - set of attributes to change.
    //
    // Throws: PStoreException
    //
    public void modifyEntry(
        String bookEntryID,
        String entryID,
        Element entryData)
    throws PStoreException
    {

        _call.setMethodName("modifyEntry");
        _call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");
        Vector params = new Vector();
        params.addElement(new Parameter("bookEntryID", String.class, bookEntryID, "http://schemas.xmlsoap.org/soap/encoding/"));
        params.addElement(new Parameter("entryID", String.class, entryID, "http://schemas.xmlsoap.org/soap/encoding/"));
        params.addElement(new Parameter("modifyElt", Element.class, entryData, "http://xml.apache.org/xml-soap/literalxml"));
        _call.setParams(params);
        Response resp;
        try {
            resp = _call.invoke(_serverURL, "");
        }
        catch (SOAPException e) {
            throw genException(e);
        }

        if (resp.generatedFault()) {
            throw genException(resp.getFault());
        }
    }

    //
    // modifyEntry: Modifies an entry. Only the fields set in the attrs 
    // are modified.
    //
    // entryID -  The entry to modify, passed in
    //
    // entryData - set of attributes to change.
    //
    // Throws: PStoreException
    //
    public void modifyEntry(
        String entryID,
        Element entryData)
    throws PStoreException
    {
        _call.setMethodName("modifyEntry");
        _call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");
        Vector params = new Vector();
        params.addElement(new Parameter("entryID", String.class, entryID, "http://schemas.xmlsoap.org/soap/encoding/"));
        params.addElement(new Parameter("modifyElt", Element.class, entryData, "http://xml.apache.org/xml-soap/literalxml"));
        _call.setParams(params);
        Response resp;
        try {
            resp = _call.invoke(_serverURL, "");
        }
        catch (SOAPException e) {
            throw genException(e);
        }

        if (resp.generatedFault()) {
            throw genException(resp.getFault());
        }
    }

    //
    // deleteEntry: Deletes an entry
    //
    // bookEntryID -  The Book in which the entry resides
    //
    // entryID -      The ID of the entry to delete
    //
    // Throws: PStoreException
    //
    public void deleteEntry(
        String bookEntryID,
        String entryID)
    throws PStoreException
    {
        _call.setMethodName("deleteEntry");
        _call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");
        Vector params = new Vector();
        params.addElement(new Parameter("bookEntryID", String.class, bookEntryID, "http://schemas.xmlsoap.org/soap/encoding/"));
        params.addElement(new Parameter("entryID", String.class, entryID, "http://schemas.xmlsoap.org/soap/encoding/"));
        _call.setParams(params);
        Response resp;
        try {
            resp = _call.invoke(_serverURL, "");
        }
        catch (SOAPException e) {
            throw genException(e);
        }

        if (resp.generatedFault()) {
            throw genException(resp.getFault());
        }
    }



    ///////////////////////////////////////////////////////////////////////
    //
    // Profile Methods
    //
    ///////////////////////////////////////////////////////////////////////

    //
    // getProfile: Get a particular profile.
    //
    // Throws: PStoreException
    //
    // Returns: An XML representation of the desired profile.
    //

    public Element getProfile(
        String profileName)
    throws PStoreException
    {
        Element profile = null;
        _call.setMethodName("getProfile");
        _call.setEncodingStyleURI("http://xml.apache.org/xml-soap/literalxml");
        Vector params = new Vector();
        params.addElement(new Parameter("profileName", String.class, profileName, "http://schemas.xmlsoap.org/soap/encoding/"));
        _call.setParams(params);
        Response resp;
        try {
            resp = _call.invoke(_serverURL, "");
        }
        catch (SOAPException e) {
            throw genException(e);
        }

        if (!resp.generatedFault()) {
            Parameter ret = resp.getReturnValue();
            // The profile element is returned as the server sent it, so it may be null.
            profile = (Element) ret.getValue();
        }
        else {
            throw genException(resp.getFault());
        }

        return profile;
    }

    // getUserProfile: Not supported by this client; always returns null.
    //
    public Element getUserProfile(String filename, boolean status)
    {
        return null;
    }


    //
    // modifyProfile: Modify a particular profile - the changes specified
    // in profileChanges are made to the specified profile.
    //
    // Throws: PStoreException
    //
    public void modifyProfile(
        String profileName,
        Element profileChanges)
    throws PStoreException
    {
        _call.setMethodName("modifyProfile");
        _call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");
        Vector params = new Vector();
        params.addElement(new Parameter("profileName", String.class, profileName, "http://schemas.xmlsoap.org/soap/encoding/"));
        params.addElement(new Parameter("profileElement", Element.class, profileChanges, "http://xml.apache.org/xml-soap/literalxml"));
        _call.setParams(params);
        Response resp;
        try {
            resp = _call.invoke(_serverURL, "");
        }
        catch (SOAPException e) {
            throw genException(e);
        }

        if (resp.generatedFault()) {
            throw genException(resp.getFault());
        }
    }

    ////////////////////////////////////////////////////////////////////////
    //
    // Book and Group methods
    //
    ////////////////////////////////////////////////////////////////////////

    //
    // addBookMember: Adds member to the list of sub-books
    // of the bookEntryID book. This way it becomes a symlink.
    //
    // bookEntryID: the book to which member should be added
    // memberEntryID: the "link" to be created
    //
    // Throws: PStoreException
    //
    // Returns: true; the service doesn't tell whether the entry was a member already.
    //
    public boolean addBookMember(
        String bookEntryID,
        String memberEntryID) throws PStoreException
    {
        _call.setMethodName("addBookMember");
        _call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");
        Vector params = new Vector();
        params.addElement(new Parameter("bookEntryID", String.class, bookEntryID, "http://schemas.xmlsoap.org/soap/encoding/"));
        params.addElement(new Parameter("memberEntryID", String.class, memberEntryID, "http://schemas.xmlsoap.org/soap/encoding/"));
        _call.setParams(params);
        Response resp;
        try {
            resp = _call.invoke(_serverURL, "");
        }
        catch (SOAPException e) {
            throw genException(e);
        }

        if (resp.generatedFault()) {
            throw genException(resp.getFault());
        }
        return true;
    }

    //
    // removeBookMember: Removes member from the list of sub-books
    // of the bookEntryID book.
    //
    // bookEntryID: the book from which member should be removed
    // memberEntryID: the "link" to be removed
    //
    // Throws: PStoreException
    //
    // Returns: true; the service doesn't tell whether the entry was a member.
    //
    public boolean removeBookMember(
        String bookEntryID,
        String memberEntryID) 
    throws PStoreException
    {
        _call.setMethodName("removeBookMember");
        _call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");
        Vector params = new Vector();
        params.addElement(new Parameter("bookEntryID", String.class, bookEntryID, "http://schemas.xmlsoap.org/soap/encoding/"));
        params.addElement(new Parameter("memberEntryID", String.class, memberEntryID, "http://schemas.xmlsoap.org/soap/encoding/"));
        _call.setParams(params);
        Response resp;
        try {
            resp = _call.invoke(_serverURL, "");
        }
        catch (SOAPException e) {
            throw genException(e);
        }

        if (resp.generatedFault()) {
            throw genException(resp.getFault());
        }
        return true;
    }

    //
    // addGroupMember: Adds memberEntryID as a
    // member to the specified group
    //
    // bookEntryID - Book under which group resides
    //
    // groupEntryID - the group being modified
    //
    // memberEntryID - member to be add to the group
    //
    // Throws: PStoreException
    //
    public void addGroupMember(
        String bookEntryID,
        String groupEntryID,
        String memberEntryID) 
    throws PStoreException
    {
        _call.setMethodName("addGroupMember");
        _call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");
        Vector params = new Vector();
        params.addElement(new Parameter("bookEntryID", String.class, bookEntryID, "http://schemas.xmlsoap.org/soap/encoding/"));
        params.addElement(new Parameter("groupEntryID", String.class, groupEntryID, "http://schemas.xmlsoap.org/soap/encoding/"));
        params.addElement(new Parameter("memberEntryID", String.class, memberEntryID, "http://schemas.xmlsoap.org/soap/encoding/"));
        _call.setParams(params);
        Response resp;
        try {
            resp = _call.invoke(_serverURL, "");
        }
        catch (SOAPException e) {
            throw genException(e);
        }

        if (resp.generatedFault()) {
            throw genException(resp.getFault());
        }
    }

    //
    // removeGroupMember: Removes the member, specified by memberEntryID,
    // from the specified group
    //
    // bookEntryID - Book under which group resides
    //
    // groupEntryID - the group being modified
    //
    // memberEntryID - member to be removed from the group
    //
    // Throws: PStoreException
    //
    public void removeGroupMember(
        String bookEntryID,
        String groupEntryID, 
        String memberEntryID) 
    throws PStoreException
    {
        _call.setMethodName("removeGroupMember");
        _call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");
        Vector params = new Vector();
        params.addElement(new Parameter("bookEntryID", String.class, bookEntryID, "http://schemas.xmlsoap.org/soap/encoding/"));
        params.addElement(new Parameter("groupEntryID", String.class, groupEntryID, "http://schemas.xmlsoap.org/soap/encoding/"));
        params.addElement(new Parameter("memberEntryID", String.class, memberEntryID, "http://schemas.xmlsoap.org/soap/encoding/"));
        _call.setParams(params);
        Response resp;
        try {
            resp = _call.invoke(_serverURL, "");
        }
        catch (SOAPException e) {
            throw genException(e);
        }
        if (resp.generatedFault()) {
            throw genException(resp.getFault());
        }
    }

    //
    // expandGroup: Given a group entry ID, expand it. Returns an element
    //          representing the entries the group consists of
    //
    // bookEntryID - Book under which the group being expanded resides
    //
    // entryID - the group being expanded
    //
    // entryType - filters by entry type
    //
    // sortedBy - attribute to sort by
    //
    // noExpandOnXPath - return the group without expanding the member
    //                   that matches the xpaths specified
    //
    // Throws: PStoreException
    //

    public Element expandGroup(
        String bookEntryID,
        String groupEntryID,
        String[] entryType,
        String sortBy,
        String noExpandOnXPath)
    throws PStoreException
    {
        Element result = null;
        _call.setMethodName("expandGroup");
        _call.setEncodingStyleURI("http://xml.apache.org/xml-soap/literalxml");
        Vector params = new Vector();
        params.addElement(new Parameter("bookEntryID", String.class, bookEntryID, "http://schemas.xmlsoap.org/soap/encoding/"));
        // groupEntryID goes out under the wire name "entryID".
        params.addElement(new Parameter("entryID", String.class, groupEntryID, "http://schemas.xmlsoap.org/soap/encoding/"));
        params.addElement(new Parameter("entryType", String[].class, entryType, "http://schemas.xmlsoap.org/soap/encoding/"));
        params.addElement(new Parameter("sortBy", String.class, sortBy, "http://schemas.xmlsoap.org/soap/encoding/"));
        params.addElement(new Parameter("noExpandOnXPath", String.class, noExpandOnXPath, "http://schemas.xmlsoap.org/soap/encoding/"));
        _call.setParams(params);
        Response resp;
        try {
            resp = _call.invoke(_serverURL, "");
        } catch (SOAPException e) {
            throw genException(e);
        }

        // The element is returned as the server sent it, so it may be null.
        if (!resp.generatedFault()) {
            Parameter ret = resp.getReturnValue();
            result = (Element) ret.getValue();
        }
        else {
            throw genException(resp.getFault());
        }

        return result;
    }

    //
    // ping: Returns back the passed in string.
    //
    // Throws: PStoreException
    //
    public String ping(String echo)
    throws PStoreException
    {
        // The result is whatever String the server echoes back, which may differ from echo.
        String result = null;
        _call.setMethodName("ping");
        _call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");
        Vector params = new Vector();
        params.addElement(new Parameter("echo", String.class, echo, "http://schemas.xmlsoap.org/soap/encoding/"));
        _call.setParams(params);
        Response resp;
        try {
            resp = _call.invoke(_serverURL, "");
        }
        catch (SOAPException e) {
            throw genException(e);
        }

        if (!resp.generatedFault()) {
            Parameter ret = resp.getReturnValue();
            result = (String) ret.getValue();
        }
        else {
            throw genException(resp.getFault());
        }

        return result;
    }

    ////////////////////////////////////////////////////////////////////////
    //
    // Utility methods
    //
    ////////////////////////////////////////////////////////////////////////

    private PStoreException genException(SOAPException e) {
        // Runs on every transport failure, before the exception is built, so the next request on
        // this client again targets the URI captured in the constructor.
        _call.setFullTargetObjectURI(_fullTargetURI); // restore the full target object URI
        // A null exception gets a fixed message instead of a call to getFaultCode on null.
        if ( e != null ) {
            return new PStoreException(
                PStoreException.UNKNOWN_REASON, "Caught SOAPException (" +
                e.getFaultCode() + "): " + e.getMessage());
        } else {
            return new PStoreException(
                PStoreException.UNKNOWN_REASON, "Caught null SOAPException");
        }
    }


    /**
     * Turns a server fault into PStoreException, preferring the error the server put in the fault
     * detail over a generic code 20.
     */
    private PStoreException genException(Fault f)
    {
        int          errorCode = 20;
        String       msg = "no details";
        Element      detail = null;
        PStoreException result = null;

        // Same reset as for transport errors, done whether or not the fault is null.
        _call.setFullTargetObjectURI(_fullTargetURI); // restore the full target object URI
        if ( f != null ) {
            msg = "Generated fault: " + f.getFaultString() + " (" +
                f.getFaultCode() + ")";
            Vector v = f.getDetailEntries();
            if ( v != null && !v.isEmpty() ) {
                // Only the first detail entry is examined, and only when it is a DOM Element. It
                // is handed to PStoreException.elementToException so the server's own error
                // reaches the caller.
                Object vElem = v.firstElement();
                if ( vElem instanceof Element ) {
                    detail = (Element)vElem;
                    result = PStoreException.elementToException(detail);
                }
            }
        } else {
            msg = "Caught null Fault";
        }
        // Falls back to code 20 when there was no fault, no Element detail, or the conversion gave
        // null. For example, a fault with string "Not found" and code "SOAP-ENV:Server" yields
        // "Generated fault: Not found (SOAP-ENV:Server)".
        if ( result == null ) {
            result = new PStoreException(
                errorCode, msg);
        }

        return result;
    }

    public int getEntriesCount() throws PStoreException {
        _call.setMethodName("getEntriesCount");
        _call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");
        _call.setParams(new Vector());
        Response resp;
        try {
            resp = _call.invoke(_serverURL, "");
        }
        catch (SOAPException e) {
            throw genException(e);
        }
        if (!resp.generatedFault()) {
            Parameter ret = resp.getReturnValue();
            // The server's return value is cast to Integer and unboxed.
            return ((Integer) ret.getValue()).intValue();
        }
        else {
            throw genException(resp.getFault());
        }
    }

    /**
     * Sends "logout" on the session kept since construction.
     */
    public void disconnect() throws PStoreException {
        _call.setMethodName("logout");
        _call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");
        _call.setParams(new Vector());
        Response resp;

        try {
            resp = _call.invoke(_serverURL, "");
        }
        catch (SOAPException e) {
            throw genException(e);
        }
        // Session keeping is switched off only after a logout without a fault. A failed logout
        // throws and leaves the session kept.
        if (resp.generatedFault()) {
            throw genException(resp.getFault());
        }
        else {
            ((SOAPHTTPConnection)_call.getSOAPTransport()).setMaintainSession(false);
        }
    }
}
