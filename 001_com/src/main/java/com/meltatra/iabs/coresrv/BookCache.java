/*
 * Keeps a per-user cache of address books read from a personal-store database plugin, keyed by
 * book entry ID. The constructor picks the plugin that serves psRoot and loads the books at once.
 * listBooks filters by type, sorts by display name and memoizes the array for each type until
 * reset reloads the table and drops those arrays. While loading, each book element gets URL,
 * wildcard-search and corporate-directory attributes, and remote books are matched against the
 * configured plugin map URLs. URLs that no book matched stay in the set that
 * getMissingDBPluginMaps returns.
 */
package com.meltatra.iabs.coresrv;

import com.meltatra.iabs.dbinterface.PS_DBPlugin;
import com.meltatra.iabs.dbinterface.piDbException;
import com.meltatra.iabs.iabsapi.Book;
import com.meltatra.iabs.iabsapi.PStoreException;
import com.meltatra.xslui.auth.UserSession;
import com.meltatra.xslui.tools.Comparer;
import com.meltatra.xslui.tools.QuickSort;
import com.meltatra.xslui.ui.Logging;
import com.meltatra.xslui.xslutil.XMLDOMBuilder;
import com.meltatra.xslui.xslutil.XMLProcessingException;
import com.meltatra.xslui.xslutil.XPathTools;
import com.meltatra.xslui.xslutil.XSLProcessingException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BookCache {
    /**
     * One builder is shared by every instance; if it cannot be created the error is only logged
     * and the field stays null.
     */
    private static XMLDOMBuilder _domBuilder = null;

    static {
        try {
            _domBuilder = new XMLDOMBuilder(Logging.getLogHandler());
        } catch (XMLProcessingException xmlpe) {
            Logging.error(Logging.PSTORE, "Couldn't create XMLDOMBuilder: "+xmlpe.getMessage());
        }
    }

    private DBHandler _dbHandler = null;
    /**
     * Maps book entry ID to Book; each load builds a new map and swaps it in whole.
     */
    private HashMap _bookTable = null;
    /**
     * Sorted Book arrays memoized per book type; they must be dropped whenever _bookTable is
     * reloaded.
     */
    private HashMap _listBookTable = null;
    /**
     * Configured plugin map URLs, minus the local store URL, for which the last load found no
     * remote book.
     */
    private Set _missingBooks; 

    private String _psRoot = null;
    private PS_DBPlugin _userDB = null;
    private DBPluginMap _localDBPluginMap = null;
    private UserSession _user;
    private boolean _requireSync = false;

    private static final transient String LOCAL_STORE_URL = "ldap://";

    public BookCache(UserSession user,String psRoot,DBHandler dbHandler)
            throws PStoreException {

		_user = user;
		_psRoot = psRoot;
		_dbHandler = dbHandler;
        // To support multiple db plugins, pick the plugin map serving psRoot
        _localDBPluginMap =
            _dbHandler.getDBPluginMapFromURL(_psRoot);

		// The plugin chosen here is the one loadBookList searches for the user's books.
		_userDB = _localDBPluginMap.getPSDBPlugin(_psRoot);

		// load the books, this is mandatory
		loadBookList();

		_listBookTable = new HashMap();
    }

    // note: can return null if no book.
    public Book[] listBooks(String bookType) {
        // A cache hit returns the same shared array instance on every call.
        Book[] result = (Book[]) _listBookTable.get(bookType);
        if (result != null)
            return result;
        
        ArrayList l = new ArrayList();
        
        for (Iterator iter = _bookTable.values().iterator(); 
                iter.hasNext(); ) {
            Book book = (Book) iter.next();
            
            // bookType must be non-null, since equals is called on it.
            if (!bookType.equals(book.getBookType()))
                continue;
            
            l.add(book);
        }

        // An empty result is not memoized, so a type with no books is rescanned on every call.
        if (l.size() == 0)
            return null;
        
        QuickSort.sort(l, new BookComparer(), null);
        
        result = (Book[]) l.toArray(new Book[0]);
        _listBookTable.put(bookType, result);
        
        return result;
    }


    public Book getBook(String bookEntryID) {
        return ((Book) _bookTable.get(bookEntryID));
    }

    /**
     * reload the book list cache.
     * Has to used after a change in book membership
     */
    public void reset()
        throws PStoreException {
    
        // The new book table is loaded first; only then are the per-type arrays dropped, so the
        // next listBooks rebuilds from the new table.
        loadBookList();
        _listBookTable.clear();
    }

    /**
     * Returns true for an empty array; a single unknown ID makes it false.
     */
    public boolean isBookMembershipValid(String[] membership) {

        for (int i = 0; i < membership.length; i++) {
            if (_bookTable.get(membership[i]) == null)
                return false;
        }
        return true;
    }


    private void loadBookList() throws PStoreException {
        HashMap bookTable = new HashMap();
        Hashtable DBPluginMaps= null;

        // Cloning keeps the removals made below through the key set from changing the handler's
        // own map.
        DBPluginMaps = (Hashtable)_dbHandler.getDBPluginMaps().clone();

        Logging.trace(Logging.XSLT, "DBPluginMaps - "
                + DBPluginMaps.toString());
        // If there are configured books from external LDAP Servers
        if (DBPluginMaps != null) {
            _missingBooks = DBPluginMaps.keySet();
        }
        for (Iterator iter = _missingBooks.iterator(); iter.hasNext();) {
            String url = (String)iter.next();
            Logging.trace(Logging.XSLT, "URL (before)- " + url);
        }
        // remove registered plugin map corresponding to Local Portal Server
        // LDAPD database, not to be considered as a remote book.
        if (_missingBooks.contains(LOCAL_STORE_URL)) {
            _missingBooks.remove(LOCAL_STORE_URL);
        }
        for (Iterator iter = _missingBooks.iterator(); iter.hasNext();) {
            String url = (String)iter.next();
            Logging.trace(Logging.XSLT, "URL (after removing local)- " + url);
        }

        // build a doc to store the result of the search
        Document xmlDoc = _domBuilder.newDocument();
        Element elt = xmlDoc.createElement("docHanger");
        xmlDoc.appendChild(elt);

        Vector attList = new Vector(1);
        attList.add("book");

        try {
            // Finds every entry with a display name, asks for the book attribute, and appends each
            // result as a child of the docHanger element.
            _userDB.search(_user, _psRoot, "entry/displayname=*",
                               (Vector) null, (Vector) null, attList, elt,0);
        }
        catch (piDbException exc) {
            throw new PStoreException(PStoreException.DB_ERROR, 
				"BookCache: search failed:"+exc.getMessage());
        }

        NodeList list = elt.getChildNodes();
    	for (int i =0; i < list.getLength(); i++) {
    		// Skips text and other non-element children, such as whitespace.
    		if (list.item(i).getNodeType() != Node.ELEMENT_NODE)
            		continue;
            	Element entry = (Element) list.item(i);
            	String bookEntryID = null, bookRemoteUrl = null;
		int wildcardsearchvalue;
		DBPluginMap localMap = null;
            	try {
                	bookEntryID = XPathTools.getValueByXPath(entry,
                                                         "entry/@entryID");
                        bookRemoteUrl = XPathTools.getValueByXPath(entry,
                                                         "@bookremoteurl");
            	} catch (XSLProcessingException e) {
                	throw new PStoreException(PStoreException.INVALID_XML,
                                      "BookCache: wrong XPATH: "+e.getMessage());
            	}
            	// An entry with no ID aborts the whole load, and the previous _bookTable stays in
            	// use.
            	if (bookEntryID == null || bookEntryID.length() <= 0)
                	throw new PStoreException(PStoreException.INVALID_XML,
                                            "BookCache:no entryID found in book");


            	// Only local books, which have no remote URL, get a generated bookurl.
            	if (bookRemoteUrl == null)
                	entry.setAttribute("bookurl", getBookURL(_user, bookEntryID));
            	// Starts from the local map's minimum; a remote book with its own plugin map
            	// overrides it below.
            	wildcardsearchvalue = _localDBPluginMap.getMinWildcardSearch();

		// A remote book whose URL resolves to a map takes that map's wildcard minimum, is flagged
		// corporatedir if the map says so, and strikes its URL from _missingBooks. A remote book
		// with no map is left out of the table.
		if(bookRemoteUrl != null && (localMap =_dbHandler.getDBPluginMapFromURL(bookRemoteUrl))!=null){
            		wildcardsearchvalue = localMap.getMinWildcardSearch();
			if(localMap.isCorporateDir())
				entry.setAttribute("corporatedir","true");
            		if (_missingBooks.contains(bookRemoteUrl)) {
                		_missingBooks.remove(bookRemoteUrl);
            		}
		} else if(bookRemoteUrl != null) {
			// remote book without a configured plugin map is skipped
			continue;
		}
		entry.setAttribute("wildcardsearch", String.valueOf(wildcardsearchvalue));
		 
            	// If two entries share an ID, the later one replaces the earlier.
            	bookTable.put(bookEntryID, new Book(entry));
    	}
            
        // The new table is swapped in only after every entry has been processed.
        _bookTable = bookTable;
        for (Iterator iter = _missingBooks.iterator(); iter.hasNext();) {
            String url = (String)iter.next();
            Logging.trace(Logging.XSLT, "URL (after removing existing remote books)- " + url);
        }
        
        // book list loaded
    }


    public Set getMissingDBPluginMaps() {
        // This is the live set, and the next load replaces it.
        return _missingBooks;
    }

    
    private String getBookURL(UserSession session, String bookEntryID) {
        String urlPrefix = _dbHandler.getPsURLPrefix();
    
    	return urlPrefix+":///"+session.getDomain()+"/"
	    +session.getUserId()+"/"+bookEntryID;
    }

    
    private class BookComparer implements Comparer {
        
        /**
         * Orders by display name with String.compareTo, which is case-sensitive. userData is
         * ignored, and a null first display name always returns -1.
         */
        public int compare(Object userData, Object oElt1, Object oElt2) {
            
            Book elt1 = (Book) oElt1;
            Book elt2 = (Book) oElt2;
            
            String key1 = elt1.getDisplayName();
            String key2 = elt2.getDisplayName();
            if (key1 != null)
		return key1.compareTo(key2);

	    return -1;
    	}
    }

}
