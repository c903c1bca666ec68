package com.meltatra.iabs.coresrv;

import com.meltatra.iabs.dbinterface.DBPlugin;
import com.meltatra.iabs.dbinterface.PS_DBPlugin;
import com.meltatra.iabs.dbinterface.PagedSearch;
import com.meltatra.iabs.dbinterface.piDbException;
import com.meltatra.iabs.iabsapi.Book;
import com.meltatra.iabs.iabsapi.Entry;
import com.meltatra.iabs.iabsapi.Group;
import com.meltatra.iabs.iabsapi.PStoreException;
import com.meltatra.iabs.iabsapi.PersonalStore;
import com.meltatra.iabs.iabsapi.Profile;
import com.meltatra.iabs.iabsutil.ValMailAddress;
import com.meltatra.xslui.auth.UserSession;
import com.meltatra.xslui.dbtrans.DbTranslation;
import com.meltatra.xslui.dbtrans.DbTranslationTable;
import com.meltatra.xslui.ui.Logging;
import com.meltatra.xslui.xslutil.XMLDOMBuilder;
import com.meltatra.xslui.xslutil.XMLProcessingException;
import com.meltatra.xslui.xslutil.XPathTools;
import com.meltatra.xslui.xslutil.XSLProcessingException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class makes APIs available to servlet coders.
 */
public class CorePersonalStore implements PersonalStore {

    /**
     * One DOM builder shared by every instance; the methods below use it to create scratch
     * documents and, in the constructor, to copy book nodes from one document into another.
     */
    private static XMLDOMBuilder _domBuilder = null;

    static {
        // Built once when the class loads, with the shared log handler.
        try {
            _domBuilder = new XMLDOMBuilder(Logging.getLogHandler());
        } catch (XMLProcessingException e) {
        }
    }

    /**
     * Source of the store root, plugin maps, default store document, limits and the import/export
     * object; the constructor refuses to run without it.
     */
    private DBHandler _dbHandler = null;

    // Hashtable of persistent profile
    private HashMap _profileTable = null;
    // the session profiles, kept apart from the stored ones of the same name
    private HashMap _userProfileTable = new HashMap();

    /**
     * Search plugin per book ID, filled on first use by searchBook and expandGroup and reused for
     * that ID afterwards, including the '*' ID. It is never cleared, so a book keeps the plugin
     * found for it the first time.
     */
    private HashMap _searchDbMap = new HashMap();

    // Personal store address
    private String _psRoot = null;

    // Personal Store Database and User Properties
    private PS_DBPlugin _userDB = null;

    /**
     * Profile book found at construction; null when the store has none, in which case getProfile
     * and addProfile return null.
     */
    private Book _profileBook = null;

    // Paged search
    private int _nbPagedSearch = 0;

    // Max number of paged searches
    private int _maxPagedSearch = 0;

    // Table of active paged search
    private HashMap _pagedSearchTable = null;

    /**
     * Plugin map for the user's own store root; the local store plugin and every local book search
     * come from it.
     */
    private DBPluginMap _localDBPluginMap = null;

    /**
     * Session on whose behalf every database call is made; also the source of the store root and
     * quota attributes.
     */
    private UserSession _user;

    /**
     * Holds the store's books; listBooks, getBook and membership validation go through it, and
     * each book add, modify and delete ends with reset so the next lookup sees the change.
     */
    private BookCache _bookCache; // this is the bookcache

    /**
     * Configuration directory set by init; import/export and the preference and profile
     * translation file are resolved against it, so init must run before those calls.
     */
    private File _configPath;

    /**
     * -1 means the count has not been read yet; once read, addBook and addEntry add one and
     * deleteBook and deleteEntry subtract one instead of asking the database again.
     */
    private int _currentEntryCount = -1; // number of entries in the store. Cached.

    /**
     * -1 means no quota; any other value is compared with the entry count before each book or
     * entry is added.
     */
    private int _maxEntryQuota = -1; // max number of entries allowed/user

    /**
     * When false, getEntriesCount rereads the count from the database on every call instead of
     * trusting _currentEntryCount.
     */
    private boolean _entryCache = true;

    private boolean justLoggedIn = true;

    private Profile _userProfile = null;

    /**
     * Translation file path relative to _configPath, used for both user preferences and the user
     * profile.
     */
    private static final transient String _userXlatePath = "htmlforms/entryform";

    /**
     * One-shot flag set by searchDeletedEntries: the next element-filling searchBook passes it to
     * the plugin and clears it before searching.
     */
    private boolean searchdel = false;

    /**
     * Create a personal store.
     */
    public CorePersonalStore(UserSession user, DBHandler dbHandler)
            throws PStoreException {
        // Init _user with the caller's UserSession
        if (null == user) {
            // Builds the store for one session and one handler, both of which must be non-null. A
            // failure to resolve the root, its plugin map or the default store document, or to
            // open the store, ends construction with CANT_OPEN_PS.
            throw new PStoreException(PStoreException.CANT_OPEN_PS,
                    "PersonalStore: UserSession is null");
        }
        _user = user;

        if (null == dbHandler) {
            throw new PStoreException(PStoreException.CANT_OPEN_PS,
                    "CorePersonalStore: no dbHandler defined");
        }
        _dbHandler = dbHandler;
        // Name of the user attribute that may hold the store root URL.
        String psRootName = _dbHandler.getPsRootAttributeName();

        Logging.trace(Logging.PSTORE,
                "CorePersonalStore: If Using psRoot =="
                        + _dbHandler.useUserPsRoot());
        // The root comes from the user's own attribute only when the handler allows it; if the
        // handler disallows it or the attribute is absent, the handler's default pattern for this
        // user is used, and only when that too is null does construction fail.
        if (_dbHandler.useUserPsRoot()) {
            _psRoot = user.getUserAttrib(psRootName);
            Logging.trace(Logging.PSTORE, "Using User's " + psRootName
                    + " == " + _psRoot);
        }

        if (_psRoot == null) {
            _psRoot = _dbHandler.getDefaultPsRootPattern(user);
            if (_psRoot == null) {
                throw new PStoreException(PStoreException.CANT_OPEN_PS,
                        "CorePersonalStore: couldn't get " + psRootName
                                + " attribute for user " + user.getUserId()
                                + "@" + user.getDomain());
            }
        }

        Logging.trace(Logging.PSTORE, "Opening psroot " + _psRoot);
        // The plugin map is resolved from the root URL; the local store plugin and all local
        // searches depend on it.
        _localDBPluginMap = dbHandler.getDBPluginMapFromURL(_psRoot);

        if (_localDBPluginMap == null) {
            Logging.error(Logging.PSTORE,
                    "about to throw exception 1");
            throw new PStoreException(PStoreException.CANT_OPEN_PS,
                    "CorePersonalStore: couldn't get DB for " + _psRoot);
        }
        // The store plugin for the root; every local read and write of this class goes through it.
        _userDB = _localDBPluginMap.getPSDBPlugin(_psRoot);
        // Get the default personal store for the user
        Document defaultPSDoc = dbHandler.getDefaultPS(user);
        // The default document's root element is handed to openUserStore, and its book elements
        // are the source for the remote-book sync below.
        if (defaultPSDoc == null) {
            throw new PStoreException(PStoreException.CANT_OPEN_PS,
                    "CorePersonalStore: couldn't get defaultPS for "
                            + user.getUserId() + "@" + user.getDomain());
        }

        try {
            // Plugin errors are rethrown with both their reason and message so the caller can see
            // why the store could not be opened.
            _userDB.openUserStore(user, defaultPSDoc.getDocumentElement(),
                    _psRoot, 0);
        } catch (piDbException e) {
            throw new PStoreException(PStoreException.CANT_OPEN_PS,
                    "openUserStore failed:" + e.getReason() + ":"
                            + e.getMessage());
        }

        // Paged-search state starts empty; the limit comes from the handler and bounds the ids
        // that the paged searchBook hands out.
        _pagedSearchTable = new HashMap();
        _nbPagedSearch = 0;
        _maxPagedSearch = _dbHandler.getMaxPagedSearch();
        // The book cache is created only after the store is open, since it reads this user's
        // books; it then returns the set of remote book URLs it reports as missing.
        _bookCache = new BookCache(_user, _psRoot, dbHandler);
        Set staleDBMapSet = _bookCache.getMissingDBPluginMaps();

        // Sync the missing remote books from defaultPS into the store
        if (staleDBMapSet != null && staleDBMapSet.size() > 0) {
            // Matching book elements are copied into a scratch element named like the default
            // document's root, so syncStore receives the same root tag carrying only the books to
            // add.
            Document _bookCacheDocToAdd = _domBuilder.newDocument();
            Element dummyElt = _bookCacheDocToAdd.createElement(defaultPSDoc
                    .getDocumentElement().getNodeName());
            Iterator staleMapItr = staleDBMapSet.iterator();
            NodeList bookList = defaultPSDoc.getElementsByTagName("book");
            // For each missing URL, the first book element whose trimmed bookremoteurl equals it
            // ignoring case is copied: ' Dir/A ' matches 'dir/a'. A URL with no matching element
            // adds nothing, and each URL scans the whole book list again.
            for (int i = 0; i < staleDBMapSet.size(); i++) {
                String newBookURL = ((String) staleMapItr.next()).trim();
                if (bookList == null) {
                    break;
                }
                for (int index = 0; index < bookList.getLength(); index++) {
                    Element currBookElement = (Element) bookList.item(index);
                    try {
                        String currBookURL = XPathTools.getValueByXPath(
                                currBookElement, "@bookremoteurl");
                        if (currBookURL != null) {
                            currBookURL = currBookURL.trim();
                            if (newBookURL.equalsIgnoreCase(currBookURL)) {
                                Logging
                                        .trace(
                                                2,
                                                "Found matching Book XPath - "
                                                        + currBookURL);
                                dummyElt.appendChild(_domBuilder.copyNode(
                                        currBookElement, _bookCacheDocToAdd));
                                break;
                            }
                        }
                    } catch (XMLProcessingException e) {
                        // An XPath failure on one book element is logged and the scan goes on with
                        // the next element.
                        Logging.error(Logging.PSTORE,
                                "Can't obtain a valid XML for the missing books");
                    } catch (XSLProcessingException e) {
                        Logging.error(Logging.PSTORE,
                                "Can't obtain a valid XML for the missing books");
                    }
                }
            }
            // A failed sync is only logged; the store still opens, just without those books.
            try {
                _userDB.syncStore(user, dummyElt, _psRoot);
            } catch (piDbException e) {
                Logging.error(Logging.PSTORE,
                        "Failed to sync store for missing books");
            }
        }

        // Entry-count caching is on only when the handler's policy string is exactly "1".
        _entryCache = dbHandler.getEntryCachePolicy().equals("1");
        String maxEntryQuotaStr = _user.getUserAttrib("piMaxStoreEntries");
        // The per-user attribute overrides the handler's limit; its value must be a decimal
        // integer, otherwise parseInt throws NumberFormatException out of the constructor. A
        // result of -1 turns quota checks off.
        _maxEntryQuota = (maxEntryQuotaStr != null) ? Integer
                .parseInt(maxEntryQuotaStr) : _dbHandler.getEntriesLimit();

        _profileTable = new HashMap(); // load the profile

        // Loaded last because it reads the book list from _bookCache; a store without a profile
        // book still opens, with only an error logged.
        _profileBook = getPSProfileBook();
        if (null == _profileBook) {
            Logging.error(Logging.PSTORE,
                    "failed to load profile book");
        }
    }

    /**
     * Returns the number of entries in the local store. With caching on, the database is read only
     * while the count is -1; after a first read of 40 and two addEntry calls it returns 42 without
     * a query. A plugin failure is reported as INVALID_PARAMETER.
     */
    public int getEntriesCount() throws PStoreException {

        // check if the entry count is cached
        if (_currentEntryCount == -1 || !_entryCache) {
            try {
                _currentEntryCount = _userDB.getEntriesCount(_psRoot);
            } catch (piDbException e) {
                throw new PStoreException(PStoreException.INVALID_PARAMETER,
                        "getEntryCountFailed:");
            }
        }
        return _currentEntryCount;
    }

    /**
     * True once the count has reached the quota: with a quota of 500 a count of 499 still accepts
     * one more, after which 500 counts as full, so at most 500 entries are held. Callers test
     * _maxEntryQuota != -1 before calling.
     */
    private boolean checkQuotaFull() throws PStoreException {
        boolean isPStoreFull = false;
        int currentEntryCount = -1;
        /*
         * We just read the entry count stored into the userDB and the
         * maxEntryCount is cached so this is not a big deal.
         */
        currentEntryCount = getEntriesCount();
        if (currentEntryCount >= _maxEntryQuota) {
            isPStoreFull = true;
        }
        return isPStoreFull;
    }

    /**
     * Returns the used share of the quota as a whole percentage when it passes the handler's
     * warning limit, and -1 otherwise, including when there is no quota or the count cannot be
     * read. Example: 90 entries, quota 100 and limit 80 give 90.0 > 80, so 90; with 75 entries the
     * result is -1. The fraction is cut, not rounded, so 2 of 3 gives 66.
     */
    public int getQuotaWarning() {

        // We don't care about the exceptions here
        int retVal = -1;
        double percentageUsage = 0;
        if (_maxEntryQuota == -1) {
            return retVal;
        }
        try {
            double fraction = (double) getEntriesCount() / _maxEntryQuota;
            percentageUsage = fraction * 100;
            if (percentageUsage > _dbHandler.getQuotaWarnLimit()) {
                retVal = (int) percentageUsage;
            }
        } catch (PStoreException ex) {
            Logging.trace(Logging.PSTORE, "failed to get usage" + ex);
        } catch (ArithmeticException ex) {
            Logging.trace(Logging.PSTORE, "failed to get usage" + ex);
        }
        return retVal;
    }

    /**
     * Returns the cached books of one type; an empty or null type is refused rather than taken as
     * every type.
     */
    public Book[] listBooks(String bookType) throws PStoreException {
        if (bookType == null || bookType.length() <= 0) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "listBooks: no bookType");
        }
        return _bookCache.listBooks(bookType);
    }

    // CorePersonalStore needs the configPath for import/export and
    // translation
    public void init(File configPath) {
        // Stores the configuration directory for import/export and for the preference and profile
        // translations.
        _configPath = configPath;
    }

    public void importEntry(String inputFormat, String entryId,
            InputStream inputStream, Element out) throws PStoreException {

        try {
            // The import/export object is fetched for the configuration directory on every call
            // and is given this store. Any exception, checked or not, is turned into
            // UNKNOWN_REASON carrying the original message.
            _dbHandler.getImportExportObj(_configPath).importEntry(this,
                    inputFormat, entryId, inputStream, out);
        } catch (Exception excep) {
            throw new PStoreException(PStoreException.UNKNOWN_REASON,
                    "CorePersonalStore/importEntry: " + excep.getMessage());
        }
    }

    // Call import Export class export
    public void exportEntry(String outputFormat, String displayName,
            String bookdisplayName, String filter, OutputStream out)
            throws PStoreException {
        try {
            // Only IOException is wrapped here; a PStoreException from the exporter and any
            // runtime exception pass through unchanged.
            _dbHandler.getImportExportObj(_configPath).exportEntry(this,
                    outputFormat, displayName, bookdisplayName, filter, out);
        } catch (IOException e) {
            throw new PStoreException(PStoreException.UNKNOWN_REASON,
                    "exportBook: " + e.getMessage());
        }
    }

    /**
     * Looks the book up in the cache; callers in this class treat a null result as an unknown ID
     * and raise their own error code.
     */
    public Book getBook(String bookEntryID) throws PStoreException {
        if (bookEntryID == null || bookEntryID.length() <= 0) {
            throw new PStoreException(PStoreException.NO_SUCH_ENTRYID,
                    "getBook: no bookEntryID");
        }
        return _bookCache.getBook(bookEntryID);
    }

    public String addBook(Element bookElement) throws PStoreException {
        // Adds a book without the doc_check flag; see the two-argument form.
        return addBook(bookElement, false);
    }

    /**
     * Adds a book entry to the local store and returns its new entry ID. The order is quota first,
     * then a non-empty entry/displayname, then a scan of same-type books for that name, and only
     * then the database write, so a rejected book leaves the store untouched.
     */
    public String addBook(Element bookElement, boolean doc_check)
            throws PStoreException {
        String bookEntryID = null;

        if (null == bookElement) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "addBook: null bookElement");
        }

        /*
         * If PStore Quota is Full, Throw an Exception
         */
        String displayName = null;
        if (_maxEntryQuota != -1 && checkQuotaFull()) {
            throw new PStoreException(PStoreException.QUOTA_EXCEEDED,
                    "addBook failed." + "Max allowed: " + _maxEntryQuota);
        }
        // Get the Display Name and throw and exception if it is null or blank
        try {
            displayName = XPathTools.getValueByXPath(bookElement,
                    "entry/displayname");
            if ((displayName == null) || (displayName.length() <= 0)) {
                throw new PStoreException(PStoreException.INVALID_ENTRY,
                        "addBook: Empty/null Display Name");
            }
        } catch (XSLProcessingException xslE) {
            throw new PStoreException(PStoreException.INVALID_XML,
                    "addBook: wrong XPATH:" + xslE.getMessage());
        }
        // Get all the books by calling listBooks
        try {
            // The booktype attribute chooses which books are compared; a book element without it
            // fails inside listBooks with INVALID_PARAMETER. Names are compared case-sensitively,
            // so 'Work' and 'work' can both exist.
            Book[] booksList = listBooks(XPathTools.getValueByXPath(bookElement,
                    "@booktype"));
            for (int i = 0; booksList != null && i < booksList.length; i++) {
                Book ebook = booksList[i];
                if (ebook.getDisplayName().equals(displayName)) {
                    throw new PStoreException(PStoreException.INVALID_ENTRY,
                            "addBook: Duplicate display name.");
                }
            }
        } catch (XSLProcessingException xslE) {
            throw new PStoreException(PStoreException.INVALID_XML,
                    "addBook: wrong XPATH:" + xslE.getMessage());
        }

        // Now do the real addEntry
        String xLatePath = null;
        try {
            int convFlag = 0;
            // Books are written with no translation path, unlike addEntry, which passes its upload
            // field in that place.
            bookEntryID = _userDB.addEntry(_user, _psRoot, bookElement,
                    convFlag, xLatePath, doc_check);
        } catch (piDbException e) {
            // An out-of-order XML report keeps its own code so callers can tell it apart from
            // other database errors.
            if (e.getReason() == piDbException.XML_NOT_IN_ORDER)
                throw new PStoreException(PStoreException.XML_NOT_IN_ORDER);
            throw new PStoreException(PStoreException.DB_ERROR,
                    "addBook failed:" + e.getMessage());
        }

        if (bookEntryID == null || bookEntryID.length() <= 0) {
            throw new PStoreException(PStoreException.DB_ERROR,
                    "addBook returned null entryID");
        }
        // The cached count is adjusted only when it has been read; while it is -1 the next
        // getEntriesCount reads the real count anyway.
        if (_currentEntryCount != -1) {
            _currentEntryCount++;
        }
        // Reset so the next listBooks or getBook sees the new book.
        _bookCache.reset();
        return bookEntryID;
    }

    public void modifyBook(String entryID, Element bookElement)
            throws PStoreException {
        // Modifies a book without the doc_check flag.
        modifyBook(entryID, bookElement, false);
    }

    /**
     * Rewrites a book entry. When the element's entry child has no entryID the given ID is written
     * into it, so the caller's element is changed in place; an entryID already present is kept as
     * it is.
     */
    public void modifyBook(String entryID, Element bookElement, boolean doc_check)
            throws PStoreException {
        if (entryID == null || entryID.length() <= 0) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "modifyBook: null bookEntryID");
        }
        if (bookElement == null) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "modifyBook: null bookElement");
        }
        Element entryElement = null;
        try {
            entryElement = (Element) XPathTools.getFirstNodeByXPath(
                    bookElement, "entry");
        } catch (XSLProcessingException e) {
            throw new PStoreException(PStoreException.INVALID_XML,
                    "modifyBook: wrong XPATH:" + e.getMessage());
        }
        if (entryElement != null) { // The entry exists
            String entryIDFromElement = null;
            try {
                entryIDFromElement = XPathTools.getValueByXPath(bookElement,
                        "entry/@entryID");
            } catch (XSLProcessingException e) {
                throw new PStoreException(PStoreException.INVALID_XML,
                        "modifyBook: wrong XPATH:" + e.getMessage());
            }
            if (entryIDFromElement == null || entryIDFromElement.length() <= 0) {
                // No entry id in the entry
                entryElement.setAttribute("entryID", entryID);
            }

        }
        // Get the Display Name and throw an exception if it is null or blank
        String displayName = null;
        // A book must keep a non-empty display name; unlike addBook, no comparison with other
        // books' names is made here.
        try {
            displayName = XPathTools.getValueByXPath(bookElement,
                    "entry/displayname");
            if ((displayName == null) || (displayName.length() <= 0)) {
                throw new PStoreException(PStoreException.INVALID_ENTRY,
                        "modifyBook: Null/Empty Display Name");
            }
        } catch (XSLProcessingException xslE) {
            throw new PStoreException(PStoreException.INVALID_XML,
                    "addBook: wrong XPATH:" + xslE.getMessage());
        }
        // Now do the modifyBook
        try {
            _userDB.modifyEntry(_user, _psRoot, entryID, bookElement,
                    0, doc_check);
        } catch (piDbException e) {
            if (e.getReason() == piDbException.XML_NOT_IN_ORDER)
                throw new PStoreException(PStoreException.XML_NOT_IN_ORDER);
            throw new PStoreException(PStoreException.DB_ERROR,
                    "modifyBook failed:" + e.getMessage());
        }
        // Reset after the write so the cache reads the changed book again.
        _bookCache.reset();
    }

    /**
     * Deletes a book after handling its members: an entry whose only memberofbook is this book is
     * deleted, while an entry that also belongs to other books just loses this book from its list.
     * The book entry itself goes last because searchBook, deleteEntry and removeMembers all look
     * this book up through getBook, and the cache is reset only once it is gone.
     */
    public void deleteBook(String entryID) throws PStoreException {
        if ((entryID == null) || (entryID.length() <= 0)) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "deleteBook: no bookEntryID");
        }
        Book delBook = getBook(entryID);
        if (delBook == null) {
            throw new PStoreException(PStoreException.NO_SUCH_ENTRYID,
                    "deleteBook: invalid bookEntryID");
        }
        Document searchDoc = _domBuilder.newDocument();
        Element elemRoot = searchDoc.createElement("dummyElement");
        searchDoc.appendChild(elemRoot);
        Vector attrList = new Vector();
        attrList.add("memberofbook");
        attrList.add("entry");
        // Collects every entry listing this book in memberofbook into a scratch document, asking
        // for the membership and entry parts, sorted by display name.
        searchBook(entryID, "memberofbook=" + entryID, attrList, null,
                "entry/displayname", elemRoot);

        try {
            // Picks the collected children whose memberofbook includes this book. When book 7 is
            // deleted, an entry with memberofbook 7 alone is deleted, while one with 7 and 9 is
            // kept and left for removeMembers to strip 7 from.
            ArrayList elementList = XPathTools
                    .getNodesByXPath(elemRoot,
                            new StringBuffer("*").append("[memberofbook='")
                                    .append(entryID).append("']").toString());
            XPathTools.getValuesByXPath(searchDoc, "entry/@entryID");
            String[] bookMembership = null;
            for (int i = 0; i < elementList.size(); i++) {
                Node element = (Node) elementList.get(i);
                bookMembership = XPathTools.getValuesByXPath(element,
                        "memberofbook");
                if (bookMembership.length == 1) { // It's part of only this book
                    // deleteEntry also removes a deleted group from its members' memberofgroup
                    // lists.
                    deleteEntry(entryID, XPathTools.getValueByXPath(element,
                            "entry/@entryID"));
                } // If not only this book, simply remove the membership (and
                // let removeMembers do it)
            }
        } catch (XSLProcessingException excep) {
            throw new PStoreException(PStoreException.INVALID_XML,
                    "deleteBook: " + excep.getMessage());
        }
        // Removes this book from the membership of every entry that remains.
        removeMembers(entryID, delBook);
        try {
            // A book entry the plugin cannot find is reported as NO_SUCH_ENTRYID; any other plugin
            // failure as DB_ERROR.
            _userDB.deleteEntry(_user, _psRoot, entryID, 0);
        } catch (piDbException e) {
            if (e.getReason() == piDbException.ENTRY_NOT_FOUND)
                throw new PStoreException(PStoreException.NO_SUCH_ENTRYID,
                        "deleteBook: No such entryID:" + e.getMessage());
            throw new PStoreException(PStoreException.DB_ERROR,
                    "deleteBook failed:" + e.getMessage());
        }
        if (_currentEntryCount != -1) {
            _currentEntryCount--;
        }
        _bookCache.reset();
    }

    /**
     * Returns the user's default book. Once found it is cached on the instance and returned on
     * every later call, whatever bookType is passed; a null or empty type means "abook".
     */
    public Book getDefaultBook(String bookType) throws PStoreException {
        if ((bookType == null) || (bookType.length() <= 0)) {
            bookType = "abook";
        }
        if (_defaultBook != null) {
            return _defaultBook;
        }
        String defaultBookID = null;
        // The store may already record a default book ID; a read failure is only logged and
        // treated as no recorded ID.
        try {
            // Get the default BookID stored in the store XML element
            defaultBookID = _userDB.getDefaultBookID(_psRoot);
        } catch (piDbException e) {
            Logging.trace(Logging.PSTORE,
                    "getDefaultBook: Error while getting the defaultBookID attribute");
        }

        if (null == defaultBookID || defaultBookID.length() == 0) {

            // With no recorded ID, the first local book of the type wins and otherwise the last
            // book scanned: books [remote A, local B, local C] give B, while [remote A, remote D]
            // give D. The choice is then written into the store, so later sessions take the
            // recorded-ID branch.
            Book[] books = listBooks(bookType);
            if (books == null) {
                Logging.trace(Logging.PSTORE,
                        "getDefaultBook: no book of this type: " + bookType);
                return null;
            }

            for (int i = 0; i < books.length; i++) {
                _defaultBook = books[i];
                /*
                 * If the User has not got any personal book, we return the
                 * directory server book as the default book.
                 */
                if (_defaultBook.getBookRemoteURL() == null) {
                    break;
                }
            }
            // Reached only when the book array is empty, since the loop assigns every book it
            // visits.
            if (_defaultBook == null) {
                Logging.trace(Logging.PSTORE,
                        "getDefaultBook: no Local book found");
                return null;
            }
            /*
             * Store the EntryID of the defaultBook in the Store
             */
            String defaultBookEntryId = _defaultBook.getEntryID();
            Logging.trace(Logging.PSTORE,
                    "Setting Default Book ID in Store (" + _psRoot + ") to "
                            + defaultBookEntryId);
            try {

                // Failing to record the ID is only logged; the chosen book is still returned.
                _userDB.setDefaultBookID(defaultBookEntryId, _psRoot);
            } catch (piDbException e) {
                Logging.trace(Logging.PSTORE,
                        "getDefaultBook: Error while setting the defaultBookID attribute");
            }
        } else {
            // If getBook finds nothing for the recorded ID, null is returned and the next call
            // looks again.
            _defaultBook = getBook(defaultBookID);
        }
        return _defaultBook;
    }

    public void searchBook(String bookEntryID, String filterStr,
            Vector optAttrs, Vector excludedAttrs, String sortBy,
            Element resElt) throws PStoreException {

        // Runs one search and appends the matching entries to resElt, then marks resElt with the
        // book ID, decoded filter, sort key and the 1-based range and total. filterStr arrives
        // URL-encoded, bookEntryID '*' searches the local store without naming one book, and
        // resElt must already belong to a document.
        if (bookEntryID == null || bookEntryID.length() <= 0) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "searchBook: no bookEntryID");
        }
        if (filterStr == null || filterStr.length() <= 0) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "searchBook: no filter");
        }
        if (null == resElt) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "searchBook: no resElt");
        }
        if (resElt.getOwnerDocument() == null) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "searchBook: resElt not attached to any doc");
        }

        Logging.trace(Logging.PSTORE, "searchBook: bookEntryID="
                + bookEntryID + ", filter=" + filterStr + ",sortBy=" + sortBy);

        Vector sortVec = null;
        // The sort key, when given, reaches the plugin as a one-element vector.
        if (sortBy != null) {
            sortVec = new Vector(1);
            sortVec.add(sortBy);
        }

        boolean searchForAll = bookEntryID.equals("*");

        // Check that the bookEntryID corresponds to a valid book
        Book book = null;
        if (searchForAll == false) {
            // A named book must exist; its remote URL then decides which database is searched.
            book = getBook(bookEntryID);
            if (book == null) {
                throw new PStoreException(PStoreException.INVALID_ENTRY,
                        "searchBook: invalid bookEntryID: " + bookEntryID);
            }
        }

        DBPlugin db = null;
        DBPluginMap dbpMap = null;

        // check if it is a remote book or local book
        String psAddress = null;
        if (searchForAll == false) {
            psAddress = book.getBookRemoteURL();
        }

        String decodedFilter = null;
        try {
            // Callers pass filters URL-encoded, so 'cn%3Djo*' decodes to 'cn=jo*'. A malformed
            // escape such as a lone '%' raises IllegalArgumentException, which becomes
            // INVALID_PARAMETER.
            decodedFilter = URLDecoder.decode(filterStr, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException uee) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "searchBook - character encoding for the filter is invalid");
        }
        String filter = null;
        boolean addNewPlugin = false;
        // A plugin cached for this book ID takes priority; the branches below still set the filter
        // and the address searched.
        db = (DBPlugin) _searchDbMap.get(bookEntryID);
        // Remote book: the decoded filter is sent unchanged to the book's own database, and the
        // search is addressed to the book's URL.
        if (psAddress != null) {

            // get db from psAddress
            dbpMap = _dbHandler.getDBPluginMapFromURL(psAddress);

            if (dbpMap == null) {
                Logging.trace(Logging.PSTORE,
                        "psearchBook: couldn't get DBPluginMap for "
                                + psAddress);
                throw new PStoreException(PStoreException.CANT_OPEN_PS,
                        "psearchBook: couldn't get DB for " + psAddress);
            }
            filter = decodedFilter;
            if (null == db) {
                db = dbpMap.getDBPlugin();
                addNewPlugin = true;
            }
        } else {

            // Note: !!! Session is ignored here and local user store will be
            // used
            dbpMap = _localDBPluginMap;
            // A local search is addressed to the user's store root and narrowed to the book's
            // members: book 42 with 'cn=jo*' gives '&(cn=jo*)(memberofbook=42)', and '*' gives the
            // clause memberofbook=*.
            psAddress = _psRoot;

            // restrict the search to the book members
            filter = new StringBuffer("&(").append(decodedFilter).append(")(")
                    .append("memberofbook").append("=").append(bookEntryID)
                    .append(")").toString();

            if (null == db) {
                db = dbpMap.getDBPlugin(_psRoot);
                addNewPlugin = true;
            }
        }
        // now, we have db for the specified bookEntryID, so, just search it
        if (null != db) {
            if (addNewPlugin) {
                _searchDbMap.put(bookEntryID, db);
            }
            // The wildcard minimum comes from the map of the database actually searched and is
            // applied to the caller's decoded filter only, not to the narrowed one, so checkFilter
            // never sees the added book clause.
            int minChar = dbpMap.getMinWildcardSearch();
            dbpMap.isCorporateDir();
            checkFilter(decodedFilter, minChar);
            int totalEntries = 0;
            try {
                // The deleted-entries flag is applied and cleared before the search runs, so it
                // covers exactly one search even when that search fails.
                db.searchDeletedEntries(searchdel);
                searchdel = false;
                totalEntries = db.search(_user, psAddress, filter, optAttrs,
                        sortVec, excludedAttrs, resElt, 0);
            } catch (piDbException e) {
                // A client timeout keeps its own code; every other search failure is reported as
                // INVALID_XML.
                if (e.getReason() == piDbException.CLIENT_TIMEOUT) {
                    throw new PStoreException(PStoreException.CLIENT_TIMEOUT,
                            "searchBook: search failed:" + e.getMessage());
                }
                throw new PStoreException(PStoreException.INVALID_XML,
                        "searchBook: search failed:" + e.getMessage());
            }
            resElt.setAttribute("bookid", bookEntryID);
            resElt.setAttribute("filter", decodedFilter);
            resElt.setAttribute("sortby", sortBy);
            // Results are numbered from 1: 25 hits give firstentry 1 and lastentry 25, and no hits
            // give 0 and 0.
            if (totalEntries > 0) {
                resElt.setAttribute("firstentry", "1");
                resElt.setAttribute("lastentry",
                        String.valueOf(totalEntries));

            } else {
                resElt.setAttribute("firstentry", "0");
                resElt.setAttribute("lastentry", "0");

            }
            resElt.setAttribute("totalentries",
                    String.valueOf(totalEntries));

            // The last purge date is added only when the plugin reports one.
            String lastPurgedate = db.getLastPurgeDate();
            if (lastPurgedate != null) {
                resElt.setAttribute("lastPurgeDate", lastPurgedate);
            }
            Logging.trace(Logging.PSTORE,
                    "searchBook: nb total entries found=" + totalEntries);
        } else {
            // Should not get here
            Logging.error(Logging.PSTORE,
                    "psearchBook: couldn't get DB for " + bookEntryID);
            throw new PStoreException(PStoreException.CANT_OPEN_PS,
                    "psearchBook: couldn't get DB for " + bookEntryID);
        }
    }

    /**
     * @param bookEntryID
     *            ID of a valid book or "*"
     * @param filterStr
     *            LDAP filter
     * @param optAttrs
     *            Vector of optional attributes to return
     * @param excludedAttrs
     *            Vector of excluded attributes to return
     * @param sortBy
     *            attribute to sort by
     * @param nbPerPage
     *            nb entries per page
     * @return a searchID
     */

    public String searchBook(String bookEntryID, String filterStr,
            Vector optAttrs, Vector excludedAttrs, String sortBy, int nbPerPage)
            throws PStoreException {

        // Starts a paged search and returns its id for getResult and stopSearch. Validation,
        // database choice, filter narrowing and the wildcard check follow the element-filling
        // searchBook, but the deleted-entries flag is not applied and nbPerPage must be at least
        // 1.
        if (bookEntryID == null || bookEntryID.length() <= 0) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "psearchBook: no bookEntryID");
        }
        if (filterStr == null || filterStr.length() <= 0) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "psearchBook: no filter");
        }
        if (nbPerPage <= 0) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "psearchBook: invalid entries per page:" + nbPerPage);
        }

        Logging.trace(Logging.PSTORE, "psearchBook: bookEntryID="
                + bookEntryID + ", filter=" + filterStr + ", sortBy=" + sortBy
                + ",entriesPerPage=" + nbPerPage);

        // Check paged search quota and throw an exception if the user
        // has too many searches opened.
        if (_pagedSearchTable.size() > _maxPagedSearch) {
            throw new PStoreException(PStoreException.TOO_MANY_PSEARCH,
                    "psearchBook: too many psearch: " + _pagedSearchTable.size());
        }
        PagedSearch pagedSearch = null;
        String searchID = null;
        Vector sortVec = null;
        if (sortBy != null) {
            sortVec = new Vector(1);
            sortVec.add(sortBy);
        }

        boolean searchAll = bookEntryID.equals("*");
        DBPlugin db = null;

        // Check that the bookEntryID corresponds to a valid book
        Book book = null;
        if (searchAll == false) {
            book = getBook(bookEntryID);
            if (book == null) {
                throw new PStoreException(PStoreException.INVALID_ENTRY,
                        "psearchBook: invalid bookEntryID");
            }
        }

        DBPluginMap dbpMap = null;

        String psAddress = null;
        if (searchAll == false) {
            psAddress = book.getBookRemoteURL();
        }
        String decodedFilter = null;
        try {
            decodedFilter = URLDecoder.decode(filterStr, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException uee) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "searchBook - character encoding for the filter is invalid");
        }
        String filter = null;

        // If the book is remote
        boolean addNewPlugin = false;
        db = (DBPlugin) _searchDbMap.get(bookEntryID);
        if (psAddress != null) {

            // get db from psAddress
            dbpMap = _dbHandler.getDBPluginMapFromURL(psAddress);

            if (dbpMap == null) {
                Logging.trace(Logging.PSTORE,
                        "psearchBook: couldn't get DBPluginMap for "
                                + psAddress);
                throw new PStoreException(PStoreException.CANT_OPEN_PS,
                        "psearchBook: couldn't get DB for " + psAddress);
            }
            filter = decodedFilter;
            if (null == db) {
                db = dbpMap.getDBPlugin();
                addNewPlugin = true;
            }
        } else {

            // Note: !!! Session is ignored here and local user store will be
            // used
            dbpMap = _localDBPluginMap;
            psAddress = _psRoot;

            // restrict the search to the book members
            // DO NOT CHANGE THE FOLLOWING CODE UNLESS YOU KNOW WHAT YOU
            // ARE DOING
            filter = new StringBuffer("&(").append(decodedFilter).append(")(")
                    .append("memberofbook").append("=").append(bookEntryID)
                    .append(")").toString();

            // get the db plugin from the bookEntryID value
            if (null == db) {
                db = dbpMap.getDBPlugin(_psRoot);
                addNewPlugin = true;
            }
        }

        if (null != db) {
            if (addNewPlugin) {
                _searchDbMap.put(bookEntryID, db);
            }
            int minChar = dbpMap.getMinWildcardSearch();
            checkFilter(decodedFilter, minChar);
            try {
                // The plugin's paged search object is stored below with the search parameters in a
                // CoreSearchResult; pages are read from it later through getResult.
                pagedSearch = db.pagedSearch(_user, psAddress, filter,
                        optAttrs, sortVec, excludedAttrs, nbPerPage, 0);
            } catch (piDbException e) {
                if (e.getReason() == piDbException.CLIENT_TIMEOUT) {
                    throw new PStoreException(PStoreException.CLIENT_TIMEOUT,
                            "psearch failed:" + e.getMessage());
                }
                throw new PStoreException(PStoreException.DB_ERROR,
                        "psearch failed:" + e.getMessage());
            }
            // generate a searchID
            _nbPagedSearch++;
            // Ids count up from 1 and skip ids still held in _pagedSearchTable. When the counter
            // reaches _maxPagedSearch it restarts at 0. With a limit of 5, ids run "1" to "4",
            // then the first free one of "0" to "4". If all of those are taken, the id becomes
            // the first free one from "5" up.
            if (_nbPagedSearch == _maxPagedSearch) {
                _nbPagedSearch = 0;
                while ((_nbPagedSearch < _maxPagedSearch)
                        && _pagedSearchTable.containsKey(Integer
                                .toString(_nbPagedSearch))) {
                    _nbPagedSearch++;
                }
            }
            while (_pagedSearchTable.containsKey(Integer
                    .toString(_nbPagedSearch))) {
                _nbPagedSearch++;
            }
            searchID = Integer.toString(_nbPagedSearch);
            // create a search result and add it to the paged search
            // table
            CoreSearchResult result = new CoreSearchResult(bookEntryID,
                    decodedFilter, sortBy, nbPerPage, dbpMap.allowsRandomPaging(),
                    pagedSearch);

            // The table holds the search until stopSearch removes it, and its size is what the
            // open-search limit at the start of this method is checked against.
            _pagedSearchTable.put(searchID, result);

            Logging.trace(Logging.PSTORE, "psearchBook: new searchID="
                    + searchID);
            return searchID;
        }
        // Should not get here
        Logging.error(Logging.PSTORE,
                "psearchBook: couldn't get DB for " + bookEntryID);
        throw new PStoreException(PStoreException.CANT_OPEN_PS,
                "psearchBook: couldn't get DB for " + bookEntryID);
    }

    /**
     * Expands groupElement through the database of the given book and appends the members to
     * resElt, then marks resElt with the book ID, sort key and 1-based range. Unlike searchBook
     * there is no filter and no wildcard check, and a plugin already cached for the book ID is
     * used without reading the book's URL.
     */
    public void expandGroup(String bookEntryID, Element groupElement,
            Vector expandedAttrs, Vector multiValuedAttrs, String sortBy,
            Element resElt) throws PStoreException {

        if (bookEntryID == null || bookEntryID.length() <= 0) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "expandGroup: no bookEntryID");
        }
        if (null == resElt) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "expandGroup: no resElt");
        }
        if (resElt.getOwnerDocument() == null) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "expandGroup: resElt not attached to any doc");
        }

        Logging.trace(Logging.PSTORE, "expandGroup, sortBy=" + sortBy);

        Vector sortVec = null;
        if (sortBy != null) {
            sortVec = new Vector(1);
            sortVec.add(sortBy);
        }

        boolean searchAll = bookEntryID.equals("*");
        DBPlugin db = null;
        // Check that the bookEntryID corresponds to a valid book
        Book book = null;
        if (searchAll == false) {
            book = getBook(bookEntryID);
            if (book == null) {
                throw new PStoreException(PStoreException.INVALID_ENTRY,
                        "expandGroup: invalid bookEntryID: " + bookEntryID);
            }
        }

        // check if it is a remote book or local book
        String psAddress = null;
        DBPluginMap dbpMap = null;
        boolean addNewPlugin = false;
        // The book's URL is read only on a cache miss: a remote book gets the plugin for its URL,
        // a local book or '*' the plugin for the user's store root, and the choice is cached under
        // the book ID.
        db = (DBPlugin) _searchDbMap.get(bookEntryID);
        if (db == null) {

            if (searchAll == false) {
                psAddress = book.getBookRemoteURL();
            }
            if (psAddress != null) {

                dbpMap = _dbHandler.getDBPluginMapFromURL(psAddress);
                if (dbpMap == null) {
                    Logging.trace(Logging.PSTORE,
                            "expandGroup: couldn't get DBPluginMap for "
                                    + psAddress);
                    throw new PStoreException(PStoreException.CANT_OPEN_PS,
                            "expandGroup: couldn't get DB for " + psAddress);
                }

                if (null == db) {
                    db = dbpMap.getDBPlugin();
                    addNewPlugin = true;
                }
            } else {
                dbpMap = _localDBPluginMap;
                if (null == db) {
                    db = dbpMap.getDBPlugin(_psRoot);
                    addNewPlugin = true;
                }
            }
        }
        if (null != db) {

            if (addNewPlugin) {
                _searchDbMap.put(bookEntryID, db);
            }
            int totalEntries = 0;
            try {
                // The plugin appends the expanded members to resElt and returns how many there
                // are.
                totalEntries = db.expandGroup(_user, groupElement,
                        expandedAttrs, sortVec, multiValuedAttrs, resElt);

            } catch (piDbException ex) {
                Logging.error(Logging.PSTORE, "Failed to expand group "
                        + ex.getMessage());
                if (ex.getReason() == piDbException.CLIENT_TIMEOUT) {
                    throw new PStoreException(PStoreException.CLIENT_TIMEOUT,
                            "expandGroup: search failed:" + ex.getMessage());
                }
                throw new PStoreException(PStoreException.DB_ERROR,
                        "expandGroup: search failed:" + ex.getMessage());

            }
            resElt.setAttribute("bookid", bookEntryID);
            resElt.setAttribute("sortby", sortBy);
            if (totalEntries > 0) {
                resElt.setAttribute("firstentry", "1");
                resElt.setAttribute("lastentry",
                        String.valueOf(totalEntries));

            } else {
                resElt.setAttribute("firstentry", "0");
                resElt.setAttribute("lastentry", "0");

            }
            resElt.setAttribute("totalentries",
                    String.valueOf(totalEntries));
        } else {
            //Should not get here
            Logging.error(Logging.PSTORE,
                    "expandGroup: couldn't get DB for " + bookEntryID);
            throw new PStoreException(PStoreException.CANT_OPEN_PS,
                    "expandGroup: couldn't get DB for " + bookEntryID);
        }
    }

    /**
     * Fills resElt with the page of a paged search that starts at firstEntry, then tags it with
     * the search id. An unknown id, such as one already stopped, is refused; the paging itself is
     * done by the stored CoreSearchResult.
     */
    public void getResult(String searchID, int firstEntry, Element resElt)
            throws PStoreException {
        if (searchID == null) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "getResult: null searchID");
        }
        Logging.trace(Logging.PSTORE, "getResult: searchID=" + searchID
                + "firstentry=" + firstEntry);

        CoreSearchResult result = (CoreSearchResult) _pagedSearchTable
                .get(searchID);

        if (result == null) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "getResult: invalid searchID: " + searchID);
        }
        if (null == resElt) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "getResult: no resElt");
        }
        if (resElt.getOwnerDocument() == null) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "getResult: resElt not attached to any doc");
        }

        result.getResult(firstEntry, resElt);
        resElt.setAttribute("searchid", searchID);
    }

    /**
     * Stops one paged search and frees its id, or every open search when searchID is "all"; an
     * unknown id is refused. A freed id can be handed out again by the paged searchBook.
     */
    public void stopSearch(String searchID) throws PStoreException {
        if (searchID == null) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "stopSearch: null searchID");
        }
        CoreSearchResult result = null;
        if (!searchID.equals("all")) {
            result = (CoreSearchResult) _pagedSearchTable.get(searchID);
            if (result == null) {
                throw new PStoreException(PStoreException.INVALID_PARAMETER,
                        "stopSearch: invalid searchID: " + searchID);
            }
            result.stopSearch();
            _pagedSearchTable.remove(searchID);
            return;
        }
        // stop all paged search
        Collection resultColl = _pagedSearchTable.values();
        for (Iterator i = resultColl.iterator(); i.hasNext();) {
            result = (CoreSearchResult) i.next();
            result.stopSearch();
        }
        _pagedSearchTable.clear();
    }

    /**
     * Reads one entry through its book, appends it to resElt and returns it wrapped as a Book,
     * Group or Entry. For a remote book the database for the book's URL is used and the read is
     * addressed to that URL; for a local book the user's store is used. A null result means
     * nothing with that ID was appended.
     */
    public Entry getEntry(String bookEntryID, String entryID, Element resElt)
            throws PStoreException {
        if (bookEntryID == null || bookEntryID.length() <= 0) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "getEntry: no bookEntryID");
        }
        if (entryID == null || entryID.length() <= 0) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "getEntry: no entryID");
        }

        if (null == resElt) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "getEntry: no resElt");
        }
        if (resElt.getOwnerDocument() == null) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "getEntry: resElt not attached to any doc");
        }

        // Check if bookEntryID is valid
        Book book = getBook(bookEntryID);
        if (book == null) {
            throw new PStoreException(PStoreException.NO_SUCH_ENTRYID,
                    "getEntry: invalid bookEntryID");
        }
        // check if the book is a remote book
        String psRootURL = null;
        // A non-null remote URL marks a book as read-only for this class and names the database
        // its entries live in.
        String psAddress = book.getBookRemoteURL();
        DBPlugin userDB = null;
        if (psAddress != null) {
            // retrieve a valid db from psAddress
            userDB = _dbHandler.getDBFromURL(psAddress);

            if (userDB == null) {
                Logging.trace(Logging.PSTORE,
                        "psearchBook: couldn't get DB for " + psAddress);
                throw new PStoreException(PStoreException.CANT_OPEN_PS,
                        "getEntry: couldn't get DB for " + psAddress);
            }
            psRootURL = psAddress;
        } else {
            // Note: !!! Session is ignored here and local user store is used
            // The corresponding plugin is contained in userDB
            psRootURL = _psRoot;
            userDB = _userDB;
        }

        return getEntry(userDB, psRootURL, entryID, resElt);
    }

    /**
     * Reads from the user's own store without checking any book, so no book needs to be known.
     */
    public Entry getEntry(String entryID, Element resElt) throws PStoreException {
        if (entryID == null || entryID.length() <= 0) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "getEntry: no entryID");
        }

        return getEntry(_userDB, _psRoot, entryID, resElt);
    }

    /**
     * Reads into a throwaway document so no caller document is touched; the entry is read through
     * the given book.
     */
    public Entry getEntry(String bookEntryID, String entryID)
            throws PStoreException {
        Entry entry = null;
        Element dummyElt = null;
        Document dummyDoc = _domBuilder.newDocument();
        if (null == dummyDoc) {
            throw new PStoreException(PStoreException.XML_ERROR,
                    "Failed to create dummyDoc");
        }
        try {
            dummyElt = dummyDoc.createElement("dummyElement");
            dummyDoc.appendChild(dummyElt);
        } catch (DOMException e) {
            throw new PStoreException(PStoreException.XML_ERROR,
                    "Failed to append dummyElement to dummyDoc : "
                            + e.getMessage());
        }
        entry = getEntry(bookEntryID, entryID, dummyElt);
        return entry;
    }

    /**
     * Same as the form above, but reads from the user's own store without a book.
     */
    public Entry getEntry(String entryID) throws PStoreException {
        Entry entry = null;
        Element dummyElt = null;
        Document dummyDoc = _domBuilder.newDocument();

        if (null == dummyDoc) {
            throw new PStoreException(PStoreException.XML_ERROR,
                    "Failed to create dummyDoc");
        }

        try {

            dummyElt = dummyDoc.createElement("dummyElement");
            dummyDoc.appendChild(dummyElt);
        } catch (DOMException e) {
            throw new PStoreException(PStoreException.XML_ERROR,
                    "Failed to append dummyElement to dummyDoc : "
                            + e.getMessage());
        }
        entry = getEntry(entryID, dummyElt);
        return entry;
    }

    public String addEntry(String[] bookEntryIDs, Element entryElement)
            throws PStoreException {
        // Adds an entry with no upload field and without doc_check; see the four-argument form.
        return addEntry(bookEntryIDs, entryElement, null, false);
    }

    /**
     * Adds an entry to one or more local books and returns its new entry ID. The entry's
     * memberofbook children are replaced by one per given ID, in order, so the caller's element
     * changes in place. Every ID must pass the book cache's membership check, and only the first
     * book is tested for being remote.
     */
    public String addEntry(String[] bookEntryIDs, Element entryElement,
            String uploadField, boolean doc_check) throws PStoreException {
        String entryID = null;

        if (bookEntryIDs == null || bookEntryIDs.length <= 0) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "addEntry: no bookEntryID");
        }
        if (null == entryElement) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "addEntry: null entryElement");
        }

        // Check if bookEntryID is valid
        if (_bookCache.isBookMembershipValid(bookEntryIDs) == false) {
            throw new PStoreException(PStoreException.NO_SUCH_ENTRYID,
                    "addEntry: invalid bookEntryID");
        }
        /*
         * If PStore Quota is Full, Throw an Exception
         */

        if ((_maxEntryQuota != -1) && checkQuotaFull()) {
            throw new PStoreException(PStoreException.QUOTA_EXCEEDED,
                    "addEntry failed." + "Max allowed : " + _maxEntryQuota);
        }

        Book book = getBook(bookEntryIDs[0]);
        if (book == null) {
            throw new PStoreException(PStoreException.INVALID_ENTRY,
                    "createEntry: invalid bookEntryID");
        }

        // check if the book is remote
        String psAddress = null;
        psAddress = book.getBookRemoteURL();
        if (psAddress != null) {
            throw new PStoreException(PStoreException.NO_WRITE,
                    "addEntry: readonly book for " + psAddress);
        }
        // Note: !!! Session is ignored here and local user store is used
        String psRootURL = null;
        psRootURL = _psRoot;
        PS_DBPlugin userDB = _userDB;
        // Old memberofbook children go first; the new ones are then placed before the first
        // remaining child, so for books [3, 4] the element starts with memberofbook 3 followed by
        // memberofbook 4.
        removeMembershipElement(entryElement, "memberofbook");
        addMembershipElement(entryElement, "memberofbook", bookEntryIDs);
        int convFlag = 0;
        // The upload field is passed to the plugin in the translation-path position.
        String xlatePath = uploadField;
        try {
            entryID = userDB.addEntry(_user, psRootURL, entryElement,
                    convFlag, xlatePath, doc_check);
        } catch (piDbException e) {
            // Two plugin reasons keep their own codes so callers can report them; any other
            // failure becomes DB_ERROR with the plugin's reason number in the message.
            if (e.getReason() == piDbException.XML_NOT_IN_ORDER)
                throw new PStoreException(PStoreException.XML_NOT_IN_ORDER);
            else if (e.getReason() == piDbException.ENTRYID_ALREADY_EXISTS)
                throw new PStoreException(PStoreException.ENTRYID_ALREADY_EXISTS);
            else
                throw new PStoreException(PStoreException.DB_ERROR,
                        "addEntry failed:" + e.getReason() + ":"
                                + e.getMessage());
        }
        if (entryID == null || entryID.length() <= 0) {
            throw new PStoreException(PStoreException.DB_ERROR,
                    "addEntry returned null entryID");
        }
        if (_currentEntryCount != -1) {
            _currentEntryCount++;
        }
        return entryID;
    }

    public void modifyEntry(String bookEntryID, String entryID,
            Element modifyElt) throws PStoreException {
        // Modifies an entry without the doc_check flag.
        modifyEntry(bookEntryID, entryID, modifyElt, false);
    }

    /**
     * Modifies an entry reached through a book, which must exist and be local; the write itself
     * always goes to the user's store root.
     */
    public void modifyEntry(String bookEntryID, String entryID,
            Element modifyElt, boolean doc_check) throws PStoreException {
        if (bookEntryID == null || bookEntryID.length() <= 0) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "modifyEntry: no bookEntryID");
        }
        if (entryID == null || entryID.length() <= 0) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "modifyEntry: no entryID");
        }

        if (null == modifyElt) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "modifyEntry: null modifyElt");
        }
        // Check if bookEntryID is valid
        Book book = getBook(bookEntryID);
        if (book == null) {
            throw new PStoreException(PStoreException.NO_SUCH_ENTRYID,
                    "modifyEntry: invalid bookEntryID");
        }
        // check if the book is remote
        String psAddress = book.getBookRemoteURL();
        if (psAddress != null) {
            throw new PStoreException(PStoreException.NO_WRITE,
                    "modifyEntry: readonly book for " + psAddress);
        }
        // Note: !!! Session is ignored here and local user store is used
        String psRootURL = _psRoot;
        modifyEntry(_userDB, psRootURL, entryID, modifyElt, doc_check);
    }

    public void modifyEntry(String entryID, Element modifyElt)
            throws PStoreException {
        modifyEntry(entryID, modifyElt, false);
    }
    /**
     * Modifies an entry in the user's store with no book check; both the ID and the element are
     * required.
     */
    public void modifyEntry(String entryID, Element modifyElt, boolean doc_check)
            throws PStoreException {
        if (entryID == null || entryID.length() <= 0) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "modifyEntry: no entryID");
        }
        if (null == modifyElt) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "modifyEntry: null modifyElt");
        }

        modifyEntry(_userDB, _psRoot, entryID, modifyElt, doc_check);
    }

    /**
     * Deletes an entry through a local book. The entry is read first, and a group has its ID
     * stripped from every member's memberofgroup before the group itself is deleted, so no member
     * keeps pointing at it. The cached count drops by one only when it has been read.
     */
    public void deleteEntry(String bookEntryID, String entryID)
            throws PStoreException {
        if (bookEntryID == null || bookEntryID.length() <= 0) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "deleteEntry: no bookEntryID");
        }
        if (entryID == null || entryID.length() <= 0) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "deleteEntry: no entryID");
        }

        // check if bookEntryID is valid
        Book book = getBook(bookEntryID);
        if (book == null) {
            throw new PStoreException(PStoreException.NO_SUCH_ENTRYID,
                    "deleteEntry: invalid bookEntryID");
        }
        // check if the book is remote
        String psAddress = book.getBookRemoteURL();
        if (psAddress != null) {
            throw new PStoreException(PStoreException.NO_WRITE,
                    "addEntry: readonly book for " + psAddress);
        }
        // Note: !!! Session is ignored here and local user store is used
        String psRootURL = null;
        psRootURL = _psRoot;

        PS_DBPlugin userDB = _userDB;
        // Reading the entry also proves it exists; a plugin ENTRY_NOT_FOUND surfaces from getEntry
        // as NO_SUCH_ENTRYID.
        Entry entry = getEntry(bookEntryID, entryID);
        if (entry == null) {
            throw new PStoreException(
                    PStoreException.NO_SUCH_ENTRYID,
                    "deleteEntry: getEntry didn't return any entry for "
                            + entryID + ", book: " + bookEntryID);
        }
        // If the entry is group, we need to update other entries
        if (entry instanceof Group) {
            removeMembers(bookEntryID, entry);
        }
        try {
            userDB.deleteEntry(_user, psRootURL, entryID, 0);
        } catch (piDbException e) {
            if (e.getReason() == piDbException.ENTRY_NOT_FOUND)
                throw new PStoreException(PStoreException.NO_SUCH_ENTRYID,
                        "No such entryID:" + e.getMessage());
            if (e.getReason() == piDbException.CLIENT_TIMEOUT)
                throw new PStoreException(PStoreException.CLIENT_TIMEOUT,
                        "delete Entry failed:" + e.getMessage());
            throw new PStoreException(PStoreException.DB_ERROR,
                    "deleteEntry failed:" + e.getMessage());
        }
        if (_currentEntryCount != -1) {
            _currentEntryCount--;
        }
    }

    public String getServerTime() {
        // TO BE_DONE
        return "ServerTime";
    }

    public String getVersion() {
        // TO BE_DONE
        return "VersionNumber";
    }

    /**
     * User preferences, loaded on the first getUserPrefs call and then kept for the life of the
     * store.
     */
    private Element _prefElement = null;

    public Element getUserPrefs() {
        // A null load is not kept, so the next call tries to load again.
        if (_prefElement != null) {
            return _prefElement;
        }
        _prefElement = loadUserPrefs(_user);
        return _prefElement;
    }

    /**
     * Translates the session's preferences to XML with the translation file under the
     * configuration directory. Each failure, whether no translator for the file or any exception
     * during translation, is logged and yields null instead of an exception.
     */
    public Element loadUserPrefs(UserSession sess) {
        UserPrefs2XMLTranslatable sess2xml = new UserPrefs2XMLTranslatable(sess);
        if (null == sess2xml) {
            Logging.error(Logging.PSTORE,
                    "CorePersonalStore:loadUserPrefs - "
                            + "Couldn't create Session2XMLTranslatable");
            return null;
        }
        DbTranslationTable tTable = null;
        Element dbelt = null;

        try {

            tTable = DbTranslationTable.getInstance();
            File xlatePath = new File(_configPath, _userXlatePath);
            DbTranslation obj = tTable.getDbTransObj(xlatePath);

            // get translated doc/element
            if (null == obj) {
                Logging.error(Logging.PSTORE,
                        "CorePersonalStore:loadUserPrefs - "
                                + "Translator is not initialized");
                return null;
            }

            dbelt = obj.translate(sess2xml);
        } catch (Exception e) {
            Logging.error(Logging.PSTORE,
                    "CorePersonalStore:loadUserPrefs - Failure during "
                            + "translation from session -> xml");
            return null;
        }
        return dbelt;
    }

    /**
     * profKey is only the cache key; the element loaded is always the session profile. modeForce
     * reloads it and replaces the cached value.
     */
    public Element getUserProfile(String profKey, boolean modeForce) {
        // A null key gives null without loading. A failed load returns null and is not cached, so
        // a later call loads again even without modeForce.
        if (null == profKey) {
            return null;
        }
        Element cachedElt = (Element) _userProfileTable.get(profKey);
        if (cachedElt != null && !modeForce) {
            return cachedElt;
        }

        Element retElt = loadUserProfile(_user);

        // cache the value in the hashtable
        if (retElt != null) {
            _userProfileTable.put(profKey, retElt);
        }
        return retElt;
    }

    /**
     * Same steps and translation file as loadUserPrefs, but the session is wrapped by
     * Session2XMLTranslatable; each failure gives null.
     */
    public Element loadUserProfile(UserSession sess) {
        Session2XMLTranslatable sess2xml = new Session2XMLTranslatable(sess);
        if (null == sess2xml) {
            Logging.error(Logging.PSTORE,
                    "CorePersonalStore:loadUserProfile - "
                            + "Couldn't create Session2XMLTranslatable");
            return null;
        }
        DbTranslationTable tTable = null;
        Element dbelt = null;

        try {

            tTable = DbTranslationTable.getInstance();
            File xlatePath = new File(_configPath, _userXlatePath);
            DbTranslation obj = tTable.getDbTransObj(xlatePath);

            // get translated doc/element
            if (null == obj) {
                Logging.error(Logging.PSTORE,
                        "CorePersonalStore:loadUserProfile - "
                                + "Translator is not initialized");
                return null;
            }

            dbelt = obj.translate(sess2xml);
        } catch (Exception e) {
            Logging.error(Logging.PSTORE,
                    "CorePersonalStore:loadUserProfile - Failure "
                            + "during translation from session -> xml");
            return null;
        }
        return dbelt;
    }

    /**
     * Returns a stored profile by name, cached in _profileTable after the first successful load.
     * Null is returned, not thrown, when the store has no profile book or no profile of that name,
     * and a null result is not cached.
     */
    public Element getProfile(String profKey) throws PStoreException {
        if (profKey == null) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "getProfile: invalid profileName (null)");
        }

        Element cachedProf = (Element) _profileTable.get(profKey);
        if (cachedProf != null) {
            return cachedProf;
        }
        if (null == _profileBook) {
            return null; // No profiles in store
        }

        Element retVal = loadProfile(_profileBook, profKey);

        if (retVal != null) {
            _profileTable.put(profKey, retVal);
        }
        return retVal;
    }

    /**
     * Replaces a stored profile. The existing profile supplies the entry ID, which is set on the
     * new element's entry child over any ID already there, and the write goes through the profile
     * book; the profile must already exist, which also means the profile book exists.
     */
    public void modifyProfile(String profKey, Element profElt)
            throws PStoreException {
        if (profKey == null) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "setProfile: invalid profileName (null)");
        }
        if (null == profElt) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "setProfile: invalid profileElement (null)");
        }

        Element profile = getProfile(profKey);
        if (profile == null) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "setProfile: invalid profileName (doesn't exist)");
        }

        String entryID = null;
        try {
            entryID = XPathTools.getValueByXPath(profile, "entry/@entryID");
        } catch (XSLProcessingException xslE) {
            throw new PStoreException(PStoreException.INVALID_XML,
                    "modifyProfile: wrong XPATH:" + xslE.getMessage());
        }
        Element entryElt = null;
        try {
            // Input element (profElt) can have any root tag.
            entryElt = (Element) XPathTools.getFirstNodeByXPath(profElt,
                    "entry");
        } catch (XSLProcessingException e) {
            throw new PStoreException(PStoreException.INVALID_XML,
                    "modifyProfile: Could not get element entry :"
                            + e.getMessage());
        }
        if (null != entryElt) {
            try {
                entryElt.setAttribute("entryID", entryID);
            } catch (DOMException e) {
                throw new PStoreException(PStoreException.XML_ERROR,
                        "modifyProfile: Could not append entryid attribute : "
                                + e.getMessage());
            }
        }

        // Modify profile data in CORE
        modifyEntry(_profileBook.getEntryID(), entryID, profElt);

        // Finally, remove it from the Hashtable so that
        // there is no scope for stale values in cache
        _profileTable.remove(profKey);
    }

    /**
     * Adds a local book to one entry's book membership and returns true, or false when the entry
     * already lists that book. The entry is rewritten from its tag and the new list only:
     * memberships [10, 11] plus book 12 give memberofbook 10, 11 and 12.
     */
    public boolean addBookMember(String bookEntryID, String memberEntryID)
            throws PStoreException {
        if (bookEntryID == null || bookEntryID.length() <= 0) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "addBookMember: no bookEntryID");
        }
        if (memberEntryID == null || memberEntryID.length() <= 0) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "addBookMember: no memberEntryID");
        }

        Book book = getBook(bookEntryID);
        if (book == null) {
            throw new PStoreException(PStoreException.NO_SUCH_ENTRYID,
                    "addBookMember: getBook returned null for book "
                            + bookEntryID);
        }
        // check if the book is a remote book
        if (book.getBookRemoteURL() != null) {
            throw new PStoreException(PStoreException.REMOTE_BOOK_NOT_ALLOWED,
                    "addBookMember: can't add a remote book membership: "
                            + bookEntryID);
        }

        // retrieve the source entry in order to get the existing membership and
        // update it
        Entry entry = getEntry(memberEntryID);
        if (entry == null) {
            throw new PStoreException(PStoreException.NO_SUCH_ENTRYID,
                    "addBookMember: getEntry returned null for " + memberEntryID
                            + " book: " + bookEntryID);
        }

        String bookMembership[] = entry.getBookMembership();
        if (bookMembership != null) {
            for (int i = 0; i < bookMembership.length; i++) {
                // Case insensitive compare for bookEntryID
                if (bookEntryID.equalsIgnoreCase(bookMembership[i])) {
                    Logging.trace(Logging.PSTORE,
                            "addBookMember: entryID=" + memberEntryID
                                    + " is already a member of " + bookEntryID);
                    return false;
                }
            }
        }
        // detect loop
        if (memberEntryID.equals(bookEntryID)) {
            throw new PStoreException(PStoreException.CANT_ADD_MEMBER_TO_ITSELF,
                    "addBookMember: loop detected: member:" + memberEntryID
                            + " is same as book");
        }
        // update the book membership
        String[] bookList = null;
        bookMembership = entry.getBookMembership();
        if (bookMembership != null) { // member of books: update book list

            bookList = new String[bookMembership.length + 1];
            int i = 0;
            for (i = 0; i < bookMembership.length; i++) {
                if (bookEntryID.equals(bookMembership[i])) {
                    Logging.trace(Logging.PSTORE,
                            "addBookMember: entryID=" + memberEntryID
                                    + " is already a member of " + bookEntryID);
                    return false;
                }
                bookList[i] = bookMembership[i];
            }
            bookList[i] = bookEntryID;
        } else { // no book membership yet: replace current membership
            bookList = new String[1];
            bookList[0] = bookEntryID;
        }

        // update the database (xml)
        modifyEntry(memberEntryID, buildMembershipElement(entry,
                "memberofbook", bookList));
        return true;
    }

    /**
     * Removes a book from one entry's membership and returns true only when the entry listed that
     * book. Unlike addBookMember, the book does not have to be local.
     */
    public boolean removeBookMember(String bookEntryID, String memberEntryID)
            throws PStoreException {
        if (bookEntryID == null || bookEntryID.length() <= 0) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "removeBookMember: no bookEntryID");
        }
        if (memberEntryID == null || memberEntryID.length() <= 0) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "removeBookMember: no memberEntryID");
        }

        Book book = getBook(bookEntryID);
        if (book == null) {
            throw new PStoreException(PStoreException.NO_SUCH_ENTRYID,
                    "removeBookMember: getBook returned null for book "
                            + bookEntryID);
        }

        Entry entry = getEntry(memberEntryID);
        if (entry == null) {
            throw new PStoreException(PStoreException.NO_SUCH_ENTRYID,
                    "removeBookMember: getEntry returned null for "
                            + memberEntryID + " book: " + bookEntryID);
        }

        return removeMember(bookEntryID, book, entry);
    }

    /**
     * Adds each listed entry to a group in the same book, then writes the group back. The group
     * and every member are read through that book. Each member is written as soon as it is
     * processed, so when a later member fails or is already in the group (which returns false),
     * earlier members keep their new membership.
     */
    public boolean addGroupMember(String bookEntryID, String groupEntryID,
            String[] memberEntryIDs) throws PStoreException {
        if (bookEntryID == null || bookEntryID.length() <= 0) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "addGroupMember: no bookEntryID");
        }
        if (groupEntryID == null || groupEntryID.length() <= 0) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "addGroupMember: no groupEntryID");
        }
        if (memberEntryIDs == null || memberEntryIDs.length == 0) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "addGroupMember: no memberEntryIDs");
        }

        Entry groupEntry = getEntry(bookEntryID, groupEntryID);

        if (groupEntry == null) {
            throw new PStoreException(PStoreException.NO_SUCH_ENTRYID,
                    "addGroupMember: getEntry returned null for group "
                            + groupEntryID + " book: " + bookEntryID);
        }

        if (!(groupEntry instanceof Group)) {
            throw new PStoreException(PStoreException.NOT_A_GROUP,
                    "addGroupMember: the group entry is not a group:"
                            + groupEntryID + ",book:" + bookEntryID);
        }

        for (int i = 0; i < memberEntryIDs.length; i++) {
            String memberEntryID = memberEntryIDs[i];
            // Check if current member is part of the same book
            Entry memberEntry = getEntry(bookEntryID, memberEntryID);

            if (memberEntry == null) {
                throw new PStoreException(PStoreException.NO_SUCH_ENTRYID,
                        "addGroupMember: there is no entry for "
                                + memberEntryID + " in  book: " + bookEntryID);
            }

            // Group nesting is kept free of cycles: a group cannot join itself, nor a group that
            // already sits inside it. If G2's memberofgroup lists G1, adding G1 to G2 finds G1 in
            // G2's membership and throws LOOP_DETECTED.
            if (memberEntry instanceof Group) {
                // detect loop
                if (memberEntryID.equals(groupEntryID)) {
                    throw new PStoreException(
                            PStoreException.CANT_ADD_MEMBER_TO_ITSELF,
                            "addGroupMember: loop detected: member="
                                    + memberEntryID
                                    + " is same as group"
                                    + ",book: "
                                    + bookEntryID);
                }
                // detect loop
                if (isMemberOfGroup(bookEntryID, (Group) memberEntry,
                        groupEntry)) {

                    throw new PStoreException(
                            PStoreException.LOOP_DETECTED,
                            "addGroupMember: loop detected: member="
                                    + memberEntryID + ",group=" + groupEntryID
                                    + ",book: " + bookEntryID);
                }
            }
            // update the group membership
            String[] groupList = null;
            // now, we have to fetch the real entry in order to get the existing
            // membership and update it
            String groupMembership[] = memberEntry.getGroupMembership();
            // The group is appended to the member's list: [5, 6] plus group 9 gives [5, 6, 9], and
            // a member with no groups gets [9]. A member already in the group ends the whole call
            // with false.
            if (groupMembership != null) {
                // member of groups: update group list
                groupList = new String[groupMembership.length + 1];
                int index = 0;
                for (index = 0; index < groupMembership.length; index++) {
                    if (groupEntryID.equals(groupMembership[index])) {
                        Logging.trace(Logging.PSTORE,
                                "addGroupMember: entryID=" + memberEntryID
                                        + " is already a member of "
                                        + groupEntryID);
                        return false;
                    }
                    groupList[index] = groupMembership[index];
                }
                groupList[index] = groupEntryID;
            } else {
                // no group membership yet: replace current membership
                groupList = new String[1];
                groupList[0] = groupEntryID;
            }
            // update the xml
            modifyEntry(bookEntryID, memberEntryID, buildMembershipElement(
                    memberEntry, "memberofgroup", groupList));
        }
        // The group element as read is written back once all its members have been updated.
        Element groupElement = groupEntry.getEntryElement();
        if (groupElement == null) {
            Logging.trace(Logging.PSTORE, "Group Element is null ");
        }
        modifyEntry(bookEntryID, groupEntryID, groupElement);
        return true;
    }

    /**
     * Removes each listed entry from a group in the same book, then writes the group back. The
     * group is recognised by its element tag, compared ignoring case, and a non-group entry is
     * refused with NO_SUCH_ENTRYID; each member's membership is rewritten as it is processed.
     */
    public boolean removeGroupMember(String bookEntryID, String groupEntryID,
            String[] memberEntryIDs) throws PStoreException {
        if (bookEntryID == null || bookEntryID.length() <= 0) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "removeGroupMember: no bookEntryID");
        }
        if (groupEntryID == null || groupEntryID.length() <= 0) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "removeGroupMember: no groupEntryID");
        }
        if (memberEntryIDs == null || memberEntryIDs.length == 0) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "removeGroupMember: no memberEntryID");
        }
        // retrieve the group entry (to remove member from the group)
        Entry groupEntry = getEntry(bookEntryID, groupEntryID);
        if (groupEntry == null) {
            throw new PStoreException(PStoreException.NO_SUCH_ENTRYID,
                    "removeGroupMember: getEntry returned null for group "
                            + groupEntryID + " book: " + bookEntryID);
        }
        if (!groupEntry.getEntryElement().getTagName()
                .equalsIgnoreCase("group")) {
            throw new PStoreException(PStoreException.NO_SUCH_ENTRYID,
                    "removeGroupMember: no such group " + groupEntryID
                            + "in book: " + bookEntryID);
        }
        // Check if current member is part of the same book
        for (int i = 0; i < memberEntryIDs.length; i++) {
            String memberEntryID = memberEntryIDs[i];
            // retrieve the member entry (to remove the group from the member
            // membership)
            Entry memberEntry = getEntry(bookEntryID, memberEntryID);
            if (memberEntry == null) {
                throw new PStoreException(PStoreException.NO_SUCH_ENTRYID,
                        "removeGroupMember: there is no entry for "
                                + memberEntryID + " book: " + bookEntryID);
            }
            Logging.trace(Logging.XSLT,
                    "memberEntry to be removed - " + memberEntryID);
            removeMember(bookEntryID, groupEntry, memberEntry);
        }
        Element groupElement = groupEntry.getEntryElement();
        if (groupElement == null) {
            Logging.trace(Logging.PSTORE, "Group Element is null ");
        }
        modifyEntry(bookEntryID, groupEntryID, groupElement);
        return true;
    }

    /**
     * Reads a group into resElt and flattens it there: its members, and members of nested groups,
     * are appended after it, each entry ID once. multiValuedAttrs is an XPath, and any group with
     * a non-empty value at it is left unexpanded. If the read returns null, resElt is left as the
     * read left it.
     */
    public void expandGroup(String bookEntryID, String groupEntryID,
            Vector expandedAttrs, String sortBy, String multiValuedAttrs,
            Element resElt) throws PStoreException {

        if (bookEntryID == null || bookEntryID.length() <= 0) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "expandGroup: no bookEntryID");
        }
        if (groupEntryID == null || groupEntryID.length() <= 0) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "expandGroup: no entryID");
        }

        if (null == resElt) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "expandGroup: no resElt");
        }
        Document dummyDoc = resElt.getOwnerDocument();
        if (dummyDoc == null) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "expandGroup: resElt not attached to any doc");
        }

        Entry entry = getEntry(bookEntryID, groupEntryID, resElt);
        if (null == entry) {
            return;
        }

        Element entryElement = entry.getEntryElement();

        // The book ID is passed on so nested groups are searched in the same book.
        checkAndExpandGroups(entryElement, bookEntryID, null, expandedAttrs,
                sortBy, multiValuedAttrs, resElt, dummyDoc);

        // Remove the attributes created by searchBook since this is an
        // expand/getEntry on the entry
        if (0 < resElt.getAttribute("bookid").length()) {
            // getAttribute returns an empty string for an absent attribute, so only attributes
            // actually set are removed.
            resElt.removeAttribute("bookid");
        }
        if (0 < resElt.getAttribute("filter").length()) {
            resElt.removeAttribute("filter");
        }
        if (0 < resElt.getAttribute("sortby").length()) {
            resElt.removeAttribute("sortby");
        }
        if (0 < resElt.getAttribute("firstentry").length()) {
            resElt.removeAttribute("firstentry");
        }
        if (0 < resElt.getAttribute("lastentry").length()) {
            resElt.removeAttribute("lastentry");
        }
        if (0 < resElt.getAttribute("totalentries").length()) {
            resElt.removeAttribute("totalentries");
        }

    }

    /**
     * Expands in place every entry already listed directly under rootElt that is a group, taking
     * each group's book from its own memberofbook value; entries repeated across the expansion are
     * removed.
     */
    public void expandGroups(Element rootElt, Vector expandedAttrs,
            String sortBy, String multiValuedAttrs) throws PStoreException {
        if (null == rootElt) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "expandGroups: invalid parentElement (null)");
        }

        Document dummyDoc = rootElt.getOwnerDocument();
        if (dummyDoc == null) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "expandGroups: resElt not attached to any doc");
        }

        // A null entryElement selects the mode that scans every child of rootElt, and with no book
        // ID each group's book comes from its memberofbook.
        checkAndExpandGroups(null, null, null, expandedAttrs, sortBy,
                multiValuedAttrs, rootElt, dummyDoc);
        // Remove the attributes created by searchBook since this is an
        // expand/getEntry on the entry

        if (0 < rootElt.getAttribute("bookid").length()) {
            rootElt.removeAttribute("bookid");
        }
        if (0 < rootElt.getAttribute("filter").length()) {
            rootElt.removeAttribute("filter");
        }
        if (0 < rootElt.getAttribute("sortby").length()) {
            rootElt.removeAttribute("sortby");
        }
        if (0 < rootElt.getAttribute("firstentry").length()) {
            rootElt.removeAttribute("firstentry");
        }
        if (0 < rootElt.getAttribute("lastentry").length()) {
            rootElt.removeAttribute("lastentry");
        }
        if (0 < rootElt.getAttribute("totalentries").length()) {
            rootElt.removeAttribute("totalentries");
        }

    }

    /**
     * Flattens groups into rootElt: with entryElement set it appends that group's members and
     * scans only the new nodes, and with entryElement null it scans every child.
     * processedGroupsHash, shared through the recursion, records each entry ID seen, so a later
     * node with a seen ID is removed; this bounds the recursion even when groups contain each
     * other. Groups found in a scan are expanded only after the scan, one recursive call each.
     */
    private void checkAndExpandGroups(Element entryElement, String bookEntryID,
            HashMap processedGroupsHash, Vector expandedAttrs, String sortBy,
            String multiValuedAttrs, Element rootElt, Document dummyDoc)
            throws PStoreException {
        Node currNode = null;
        String currGroupDispName = null;
        String currEmailAddr = null;

        Vector groupItemsToTraverse = new Vector();

        if (processedGroupsHash == null) {
            processedGroupsHash = new HashMap();
        }
        if (entryElement != null) {
            // single group expansion
            if (hasXPathValue(entryElement, multiValuedAttrs)) { // has multi
                // value then
                return; // return
            }
            // Taken before members are appended so the scan below starts at the first new node;
            // both callers pass a rootElt that already holds the group node, so it is non-null.
            Node lastChild = rootElt.getLastChild();

            String currGroupID = null;
            try {
                currGroupID = XPathTools.getValueByXPath(entryElement,
                        "entry/@entryID");
                if (currGroupID == null || currGroupID.length() <= 0) {
                    throw new PStoreException(PStoreException.INVALID_PARAMETER,
                            "checkAndExpandGroup: no entryID for group");
                }
                // The book comes from the caller, or else from the group's own memberofbook value.
                currGroupDispName = bookEntryID;
                if (currGroupDispName == null) {
                    currGroupDispName = XPathTools.getValueByXPath(
                            entryElement, "memberofbook");
                    if (currGroupDispName == null
                            || currGroupDispName.length() <= 0) {
                        throw new PStoreException(PStoreException.INVALID_PARAMETER,
                                "checkAndExpandGroup: no bookID for group:"
                                        + currGroupID);
                    }
                }
            } catch (XSLProcessingException xslE) {
                throw new PStoreException(PStoreException.INVALID_PARAMETER,
                        "checkExpandGroup: getValueByXPath returned "
                                + xslE.getMessage());
            }

            // Check that the bookEntryID corresponds to a valid book
            Book currBook = null;
            currBook = getBook(currGroupDispName);
            if (currBook == null) {
                throw new PStoreException(PStoreException.INVALID_PARAMETER,
                        "checkAndExpandGroups: " + "invalid bookEntryID: "
                                + currGroupDispName);
            }

            // A group in a remote book is expanded by that book's database; a local group's
            // members come from a local search for memberofgroup equal to its ID, so group 17
            // gives 'memberofgroup=17', which searchBook turns into
            // '&(memberofgroup=17)(memberofbook=*)'.
            if (currBook.getBookRemoteURL() != null) {
                expandGroup(currGroupDispName, entryElement, null,
                        expandedAttrs, sortBy, rootElt);
            } else {
                searchBook("*", new StringBuffer("memberofgroup=").append(
                        currGroupID).toString(), null, expandedAttrs, sortBy,
                        rootElt);
            }
            // Continue with the first node appended by the expansion.
            currNode = lastChild.getNextSibling();

        } else { // all groups expansion
            currNode = rootElt.getFirstChild();
        }
        // Traverse through each of the group items
        while (currNode != null) {
            String curr_entryID = null;
            try {
                curr_entryID = XPathTools.getValueByXPath(currNode,
                        "entry/@entryID");
                if (curr_entryID == null || curr_entryID.length() <= 0) {
                    throw new PStoreException(PStoreException.INVALID_PARAMETER,
                            "checkAndExpandGroup: no entryID for entry");
                }
            } catch (XSLProcessingException xslE) {
                throw new PStoreException(PStoreException.INVALID_PARAMETER,
                        "checkExpandGroup: getValueByXPath returned "
                                + xslE.getMessage());
            }
            // See if the group entry is already processed
            if (processedGroupsHash.get(curr_entryID) == null) {
                // First sighting of this ID: record it, and queue the node for expansion if it is
                // a group element without a multi-value.
                processedGroupsHash.put(curr_entryID, currNode);

                // check if it's a group
                if (!((Element) currNode).getTagName().equals("group")) {
                    // if its not a group then continue expanding
                    currNode = currNode.getNextSibling();
                    continue;
                }

                try {
                    currEmailAddr = XPathTools.getValueByXPath(currNode,
                            "email");
                    currGroupDispName = XPathTools.getValueByXPath(currNode,
                            "entry/displayname");
                } catch (XSLProcessingException xslE) {
                    throw new PStoreException(PStoreException.INVALID_PARAMETER,
                            "checkExpandGroup: getValueByXPath returned "
                                    + xslE.getMessage());
                }
                // If the group doesn't have any multivalues
                // then expand the group unambiguously.
                if (!hasXPathValue(currNode, multiValuedAttrs)) {
                    // collect all the groups and expand them
                    groupItemsToTraverse.add(currNode);
                }
            } else {
                // if its already part of expanded group remove
                // it from the iteration
                Node currRemoveNode = currNode;
                // A repeated ID is taken out of rootElt, and the next sibling is read first
                // because a removed node has none. Expanding G1 gives [G1, A, G2]; G2's members
                // [A, B] are then appended, the second A is removed, and [G1, A, G2, B] remains.
                currNode = currNode.getNextSibling();
                rootElt.removeChild(currRemoveNode);
                continue;
            }
            currNode = currNode.getNextSibling();
        }

        // Traverse the collected groups by deep traversal
        String groupItemBookEntryID = null;
        for (Enumeration itemsEnum = groupItemsToTraverse.elements(); itemsEnum
                .hasMoreElements();) {

            Node currGroupItem = (Node) itemsEnum.nextElement();
            // set bookID
            if (bookEntryID != null) {
                groupItemBookEntryID = bookEntryID;
            } else {
                try {
                    groupItemBookEntryID = XPathTools.getValueByXPath(
                            currGroupItem, "memberofbook");
                    if (groupItemBookEntryID == null
                            || groupItemBookEntryID.length() <= 0) {
                        throw new PStoreException(PStoreException.INVALID_PARAMETER,
                                "checkAndExpandGroup: no bookID for nested group:");
                    }
                } catch (XSLProcessingException xslE) {
                    throw new PStoreException(PStoreException.INVALID_PARAMETER,
                            "checkExpandGroup: getValueByXPath returned "
                                    + xslE.getMessage());
                }
            }
            // Recursively iterate through the group items
            checkAndExpandGroups((Element) currGroupItem,
                    groupItemBookEntryID, processedGroupsHash, expandedAttrs,
                    sortBy, multiValuedAttrs, rootElt, dummyDoc);
        }
    }

    // private wrapper function
    private Entry getEntry(DBPlugin userDB, String psRootURL, String entryID,
            Element resElt)
            throws PStoreException {
        // Asks the plugin to append the entry to resElt and wraps the last child by tag: book,
        // group, or any other tag as a plain Entry. resElt may already hold nodes, as during group
        // expansion, so the wrapped node's entryID is compared with the requested one; if the
        // plugin appended nothing, the last child is an older node, the IDs differ and null is
        // returned, as it is when resElt stays empty.
        Entry entry = null;
        Logging.trace(Logging.PSTORE, "getEntry : Got baseURL="
                + psRootURL + "; entryID=" + entryID + ". Let's get it.");
        Document dummyDoc = resElt.getOwnerDocument();
        try {
            // Plugin reasons map to NO_SUCH_ENTRYID, CLIENT_TIMEOUT or DB_ERROR.
            userDB.getEntry(_user, psRootURL, entryID, resElt, 0);
        } catch (piDbException e) {
            if (e.getReason() == piDbException.ENTRY_NOT_FOUND)
                throw new PStoreException(PStoreException.NO_SUCH_ENTRYID,
                        "getEntry No such entryID: " + e.getMessage());
            if (e.getReason() == piDbException.CLIENT_TIMEOUT)
                throw new PStoreException(PStoreException.CLIENT_TIMEOUT,
                        "getEntry failed:" + e.getMessage());
            throw new PStoreException(PStoreException.DB_ERROR,
                    "getEntry failed: " + e.getMessage());
        }

        Element entryElement = (Element) resElt.getLastChild();

        if (entryElement == null) {
            return null;
        }

        Object obj = null;

        String entryTagName = entryElement.getTagName();
        if ("book".equals(entryTagName)) {
            entry = new Book(entryElement);
        } else if ("group".equals(entryTagName)) {
            entry = new Group(entryElement);
        } else {
            entry = new Entry(entryElement);
        }

        if (entryID.equals(entry.getEntryID())) {
            Logging.trace(Logging.PSTORE, "getEntry : Returning entry");
            return entry;
        } else {
            return null;
        }
    }

    private void modifyEntry(PS_DBPlugin userDB, String baseURL,
            String entryID, Element modifyElt)
            throws PStoreException {
        // Writes without the doc_check flag.
        modifyEntry(userDB, baseURL, entryID, modifyElt, false);
    }

    /**
     * Sets the entryID on modifyElt's first entry child when that child has none, changing the
     * caller's element, and hands the whole element to the plugin; the root tag of modifyElt is
     * not checked. Plugin reasons map to store codes, with any unlisted one as DB_ERROR.
     */
    private void modifyEntry(PS_DBPlugin userDB, String baseURL,
            String entryID, Element modifyElt, boolean doc_check)
            throws PStoreException {
        Element entryElt = null;
        try {
            // Input element (modifyElt) can have any root tag.
            entryElt = (Element) XPathTools.getFirstNodeByXPath(modifyElt,
                    "entry");
        } catch (XSLProcessingException e) {
            throw new PStoreException(PStoreException.INVALID_XML,
                    "modifyEntry: wrong XPATH:" + e.getMessage());
        }
        if (entryElt != null) { // the entry exists
            String entryIDFromElement = null;
            try {
                entryIDFromElement = XPathTools.getValueByXPath(modifyElt,
                        "entry/@entryID");
            } catch (XSLProcessingException e) {
                throw new PStoreException(PStoreException.INVALID_XML,
                        "modifyEntry: wrong XPATH:" + e.getMessage());
            }
            if (entryIDFromElement == null || entryIDFromElement.length() <= 0) {
                // no entryid in the entry: put the entryID
                entryElt.setAttribute("entryID", entryID);
            }
        }
        int convFlag = 0;
        try {
            userDB.modifyEntry(_user, baseURL, entryID, modifyElt, convFlag,doc_check);
        } catch (piDbException e) {
            if (e.getReason() == piDbException.ENTRY_NOT_FOUND)
                throw new PStoreException(PStoreException.NO_SUCH_ENTRYID,
                        "modifyEntry: No such entryID:" + e.getMessage());
            else if (e.getReason() == piDbException.CLIENT_TIMEOUT)
                throw new PStoreException(PStoreException.CLIENT_TIMEOUT,
                        "modifyEntry failed:" + e.getMessage());
            else if (e.getReason() == piDbException.XML_NOT_IN_ORDER)
                throw new PStoreException(PStoreException.XML_NOT_IN_ORDER);
            else
                throw new PStoreException(PStoreException.DB_ERROR,
                        "modifyEntry failed:" + e.getMessage());
        }
    }

    /**
     * Drops parent from child's group or book membership, picked by parent's type, and writes the
     * child back; returns true when parent was listed. Matching slots are set to null and skipped
     * when the element is rebuilt, so [5, 7] without 5 leaves memberofgroup 7, and an emptied list
     * is written as one empty membership element. A child with no membership list is left
     * untouched and false returned.
     */
    private boolean removeMember(String bookEntryID, Entry parent, Entry child)
            throws PStoreException {

        boolean ret = false;
        String parentID = parent.getEntryID();
        String membership[] = null;
        String type = null;
        if (parent instanceof Group) {
            membership = child.getGroupMembership();
            type = "memberofgroup";
        } else if (parent instanceof Book) {
            membership = child.getBookMembership();
            type = "memberofbook";
        } else {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "removeMember: unknown entry type for container:"
                            + parent.getEntryID());
        }

        // looks for the group in the membership
        if (membership != null) {
            int i = 0;

            for (i = 0; i < membership.length; i++) {
                if (parentID.equals(membership[i])) {
                    membership[i] = null;
                    ret = true;
                }
            }
        } else {
            Logging.trace(Logging.PSTORE,
                    "removeMember: entryID=" + child.getEntryID()
                            + " has no membership of " + parentID);
            return ret;
        }
        // rebuild the entry and update it
        Element childElt = buildMembershipElement(child, type, membership);
        modifyEntry(bookEntryID, child.getEntryID(), childElt);
        return ret;
    }

    /**
     * Removes parent from the membership of every entry in the book that lists it, found by a
     * search on memberofgroup or memberofbook equal to parent's ID. Each hit is wrapped as a plain
     * Entry, which is enough because removeMember reads only its ID, membership and tag.
     */
    private void removeMembers(String bookEntryID, Entry parent)
            throws PStoreException {

        String parentID = parent.getEntryID();
        String type = null;

        if (parent instanceof Group) {
            type = "memberofgroup";
        } else if (parent instanceof Book) {
            type = "memberofbook";
        } else {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "removeMembers: unknown entry type for container:"
                            + parent.getEntryID());
        }

        // search all the entries that are members of the parent
        Vector attrList = new Vector();
        // Only the entry part and the membership being changed are requested, which is all
        // removeMember uses.
        attrList.add("entry");
        attrList.add(type);
        Element dummyElt = null;
        Document dummyDoc = _domBuilder.newDocument();
        if (null == dummyDoc) {
            throw new PStoreException(PStoreException.XML_ERROR,
                    "removeMembers: Failed to create dummyDoc");
        }

        try {

            dummyElt = dummyDoc.createElement("dummyElement");
            dummyDoc.appendChild(dummyElt);
        } catch (DOMException e) {
            throw new PStoreException(PStoreException.XML_ERROR,
                    "removeMembers: Failed to append dummyElement to dummyDoc : "
                            + e.getMessage());
        }
        searchBook(bookEntryID, type + "=" + parentID, attrList, null, null,
                dummyElt);

        // The search appends hits as children of the scratch element, and each is handled in
        // document order.
        Element childElt = (Element) dummyElt.getFirstChild();

        // remove the parent from each child's membership
        while (childElt != null) {
            Entry child = new Entry(childElt);
            removeMember(bookEntryID, parent, child);
            childElt = (Element) childElt.getNextSibling();
        }
    }

    /**
     * Builds a new element with the entry's tag whose only children are membership elements of one
     * type; other fields of the entry are not copied, and the entry ID travels separately as
     * modifyEntry's entryID argument. An abperson in books [3, 4] yields abperson with
     * memberofbook 3 and memberofbook 4.
     */
    private Element buildMembershipElement(Entry entry, String type,
            String membership[])
            throws PStoreException {
        Element childEntryElement = null;
        Element childElt = null;
        Document dummyDoc = _domBuilder.newDocument();

        if (null == dummyDoc) {
            throw new PStoreException(PStoreException.XML_ERROR,
                    "buildMember: Failed to create dummyDoc");
        }

        childEntryElement = entry.getEntryElement();
        if (null == childEntryElement) {
            throw new PStoreException(PStoreException.XML_ERROR,
                    "buildMember:Failed to get entry element");
        }

        try {

            String entryTagName = childEntryElement.getTagName();
            childElt = dummyDoc.createElement(entryTagName);
            dummyDoc.appendChild(childElt);

        } catch (DOMException e) {
            throw new PStoreException(PStoreException.XML_ERROR,
                    "buildMember: Failed append tag "
                            + childEntryElement.getTagName() + " : "
                            + e.getMessage());
        }

        addMembershipElement(childElt, type, membership);
        return childElt;
    }

    /**
     * Inserts one element of the given type per non-empty membership value, each before childElt's
     * original first child, so values keep their order and precede existing children; on an empty
     * element they are simply appended. If no value is non-empty, a single empty element of the
     * type is inserted, which is how a cleared membership is written.
     */
    private static void addMembershipElement(Element childElt, String type,
            String membership[])
            throws PStoreException {

        Element membershipElt = null;
        Document dummyDoc = childElt.getOwnerDocument();
        Node attachPoint = childElt.getFirstChild();

        try {

            int mNb = 0;
            boolean found = false;
            // Create all the membership elements and append them to the child
            // element
            if (membership != null) {
                // append the membership and ignore the old one
                for (mNb = 0; mNb < membership.length; mNb++) {
                    if (membership[mNb] == null || membership[mNb].length() <= 0) {
                        continue;
                    }
                    found = true;

                    membershipElt = dummyDoc.createElement(type);
                    childElt.insertBefore(membershipElt, attachPoint);
                    membershipElt.appendChild(dummyDoc
                            .createTextNode(membership[mNb]));
                }
            }
            if (!found) {
                // remove the membership
                membershipElt = dummyDoc.createElement(type);
                childElt.insertBefore(membershipElt, attachPoint);
            }
        } catch (DOMException e) {
            throw new PStoreException(PStoreException.XML_ERROR,
                    "addMember: Failed append tag " + type + " : "
                            + e.getMessage());
        }
    }

    /**
     * Removes every node the XPath selects under childElt; a selected node that is not a direct
     * child makes removeChild throw, which is reported as XML_ERROR.
     */
    private static void removeMembershipElement(Element childElt,
            String xpathStr)
            throws PStoreException {
        try {
            ArrayList xpathNodeList = XPathTools.getNodesByXPath(childElt,
                    xpathStr);
            for (int k = 0; k < xpathNodeList.size(); k++) {
                childElt.removeChild((Node) xpathNodeList.get(k));
            }
        } catch (XSLProcessingException e) {
            throw new PStoreException(PStoreException.INVALID_XML,
                    "removeMember: Failed XPATH for " + xpathStr + " : "
                            + e.getMessage());
        } catch (DOMException e) {
            throw new PStoreException(PStoreException.XML_ERROR,
                    "removeMember: Failed removeChild " + xpathStr + " : "
                            + e.getMessage());
        }
    }

    /**
     * True when entry lies inside group directly or through nested groups: entry's memberofgroup
     * list is searched for group's ID, and otherwise the same test runs on each parent group read
     * through the book. Parents that cannot be read are skipped.
     */
    private boolean isMemberOfGroup(String bookEntryID, Group group, Entry entry) {
        String group_id_list[] = entry.getGroupMembership();

        if (group_id_list == null || group_id_list.length == 0) { // no group
            return false;
        }

        String group_id = group.getEntryID();
        int i = 0;

        // am I member of this group ?
        for (i = 0; i < group_id_list.length; i++) {
            if (group_id.equals(group_id_list[i])) {
                return true;
            }
        }

        // go up the membership and check if the group is at one lower level
        Entry tmp_parent = null;

        for (i = 0; i < group_id_list.length; i++) {
            try {
                tmp_parent = getEntry(bookEntryID, group_id_list[i]);
            } catch (PStoreException e) {
                continue;
            }
            // one lower level
            if (isMemberOfGroup(bookEntryID, group, tmp_parent)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when the XPath gives a non-empty string on elt; a null XPath means no test and gives
     * false.
     */
    private boolean hasXPathValue(Node elt, String xpathStr)
            throws PStoreException {
        String value = null;

        if (xpathStr == null) {
            return false;
        }

        try {
            value = XPathTools.getValueByXPath(elt, xpathStr);
        } catch (XSLProcessingException e) {
            throw new PStoreException(PStoreException.INVALID_XML,
                    "wrong XPATH: " + xpathStr + ":" + e.getMessage());
        }

        if (value != null && value.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Default book, cached by getDefaultBook for the life of the store.
     */
    private Book _defaultBook = null;

    // gets the "iPlanet Applications" profile book by looking at the list
    // of books
    private Book getPSProfileBook() {
        // Picks the profile book: the first book of type "pbook" whose display name equals a fixed
        // name. Null when there are no pbooks or none has that name.
        Book profileBook = null;
        Book listBooks[] = _bookCache.listBooks("pbook");

        // check if there is any pbook
        if (null == listBooks) {
            Logging.trace(Logging.PSTORE, "no profile book defined");
            return null;
        }

        for (int i = 0; i < listBooks.length; i++) {
            Book tmpBook = listBooks[i];
            String bookDispName = tmpBook.getDisplayName();
            if ("iPlanet Applications".equals(bookDispName)) {
                profileBook = tmpBook;
                break;
            }
        }

        if (null == profileBook) {
            Logging.trace(Logging.PSTORE, "no iplanet profile book");
        }

        return profileBook;
    }

    /**
     * Searches the profile book for the entry whose display name is the profile name and returns
     * the first element found, or null. The name is escaped and the filter URL-encoded because
     * searchBook decodes it, so 'a(b)' becomes 'a\(b\)' before encoding. With '=' and '*' escaped,
     * the last '=' that checkFilter looks for is the filter's own, and a '*' in the name is not
     * read as a wildcard.
     */
    private Element loadProfile(Book profileBook, String profileName)
            throws PStoreException {
        Element rootElement = null;
        Document doc = _domBuilder.newDocument();
        Element elt = doc.createElement("docHanger");
        doc.appendChild(elt);

        Vector groupVect = new Vector(1);
        // Passed as the excluded attribute of the search.
        groupVect.add("profileinfo");

        String filter = null;
        try {
            filter = URLEncoder.encode("entry/displayname="
                    + encodeString(profileName, true), "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "Invalid filter character encoding");
        }

        searchBook(profileBook.getEntryID(), filter, null, groupVect, null,
                elt);

        // Return the first element child; there could be some other text
        // children
        NodeList lst = elt.getChildNodes();
        // Skips non-element children such as whitespace text.
        for (int i = 0; i < lst.getLength(); i++) {
            if (lst.item(i).getNodeType() == Node.ELEMENT_NODE) {
                rootElement = (Element) lst.item(i);

                break;
            }
        }

        return rootElement;
    }

    /**
     * Adds a profile as an entry of the profile book and returns its ID, or null when the store
     * has no profile book; the quota and membership rules of addEntry apply.
     */
    public String addProfile(Element profElt) throws PStoreException {
        if (null == _profileBook) {
            return null; // No profiles in store
        }

        String profileID = addEntry(new String[] { _profileBook.getEntryID() },
                profElt);
        return profileID;
    }

    /*
     * this private method verifies that the filter is valid 1 forbids (=*) or
     * (_*) ,only allow real wildcard like: *, e*, *e, e*l verifies that there
     * is in a least minCharSearch before the wildcard character
     * minCharSearch == 0 means no limit for a backend
     */
    private static void checkFilter(String filter, int minCharSearch)
            throws PStoreException {

        // Only the text after the last '=' is examined. With minCharSearch 3, 'cn=*', 'cn=jo*' and
        // 'cn=*jo*' are refused, 'cn=joh*' and 'cn=*doe' pass, and 'cn=j*n' has a middle wildcard
        // that no branch tests, so it passes. With 0, every balanced filter whose last '=' is
        // neither first nor last passes.
        if (!hasBalancedParentheses(filter)) {
            throw new PStoreException(PStoreException.INVALID_FILTER,
                    "checkFilter: bad filter: " + filter);
        }
        int equalPos = filter.lastIndexOf("=");
        // Check for valid filter
        if ((equalPos == -1) || (equalPos == 0)
                || (equalPos == filter.length() - 1)) {
            throw new PStoreException(PStoreException.INVALID_FILTER,
                    "checkFilter: bad filter: " + filter);
        }
        // remove the key word=
        String filterValue = filter.substring(equalPos + 1);
        // check that's not a =* wildcard if we have to check that's there is at
        // least minCharSearch
        if (filterValue.equals("*") && (minCharSearch > 0)) {
            throw new PStoreException(PStoreException.WILDCARD_NOT_ALLOWED,
                    "checkFilter: wildcard not allowed in filter:" + filter
                            + ",Min char =" + minCharSearch);
        }
        // get filter length
        int filterLength = filterValue.length();
        // get the wildcard positon
        int wildCardPst1 = filterValue.indexOf("*");
        int wildCardPst2 = filterValue.lastIndexOf("*");

        // no wildcard: filter is OK
        if ((wildCardPst1 == -1) && (wildCardPst2 == -1)) {
            return;
        }

        // we have a unique wildcard at the end
        if ((wildCardPst1 == wildCardPst2)
                && (wildCardPst1 == (filterLength - 1))) {
            // Verify that the rest of the filter is not shorter than minchar
            if (((filterLength - 1) < minCharSearch)) {
                throw new PStoreException(PStoreException.WILDCARD_NOT_ALLOWED,
                        "checkFilter: wildcard not precise in filter:" + filter
                                + ",Min char =" + minCharSearch);
            }
            return;
        }
        // we have a unique wildcard at the beginning
        if ((wildCardPst1 == wildCardPst2) && (wildCardPst1 == 0)) {
            // first position is wildcard.Verify that the rest of the filter is
            // not shorter than minchar
            if (((filterLength - 1) < minCharSearch)) {
                throw new PStoreException(PStoreException.WILDCARD_NOT_ALLOWED,
                        "checkFilter: wildcard not precise in filter:" + filter
                                + ",Min char =" + minCharSearch);
            }
            return;
        }
        // we have wildcards at the beginning and end
        if ((wildCardPst1 == 0) && (wildCardPst2 == (filterLength - 1))) {
            // Verify that the rest of the filter is not shorter than minchar
            if (((filterLength - 2) < minCharSearch)) {
                throw new PStoreException(PStoreException.WILDCARD_NOT_ALLOWED,
                        "checkFilter: wildcard not precise in filter:" + filter
                                + ",Min char =" + minCharSearch);
            }
            return;
        }
    }

    /*
     * Verifies that every parenthesis of the filter (escaped ones aside) is
     * closed within the filter itself, so that the filter stays a single
     * component when it is combined with other components.
     */
    private static boolean hasBalancedParentheses(String filter) {
        // A backslash skips the next character, so 'cn=a\)' passes; 'cn=a)(uid=*' fails at its
        // first ')' because depth drops below zero, and '(cn=a' fails at the end with depth 1.
        int depth = 0;
        for (int i = 0; i < filter.length(); i++) {
            char c = filter.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
                if (depth < 0) {
                    return false;
                }
            }
        }
        return depth == 0;
    }

    private void checkDuplicate(String entryID, Element entryElement,
            String runMode)
            throws PStoreException {

        int totalEntries = 0;
        String email = null;
        try {
            String name = null;

            // get the name field
            name = XPathTools.getValueByXPath(entryElement,
                    "entry/displayname");
            if (null == name) {
                return;
            }

            // Validate the email addresses
            String entryType = entryElement.getNodeName();
            String[] emailAddrArr = XPathTools.getValuesByXPath(entryElement,
                    "email");
            for (int indx = 0; ((emailAddrArr != null) && (indx < emailAddrArr.length)); indx++) {
                String currEmailAddr = emailAddrArr[indx];
                if (currEmailAddr != null && currEmailAddr.length() > 0 && !isValidEmailAddress(currEmailAddr)) {
                    throw (new PStoreException(PStoreException.INVALID_EMAIL_ADDRESS, "Invalid Email Address Encountered"));
                }
            }
            Vector items = new Vector();
            items.add("entry");
            items.add("email");

            String filter = null;
            String tmpName = encodeString(name, true);
            // form the filter to do the search
            // we will add to this later depending on the entry type

            if (null != tmpName) {
                filter = "entry/displayname" + "=" + tmpName;

                // get the email field
                if (entryType.equals("abperson")) {
                    email = XPathTools.getValueByXPath(entryElement, "email");
                    // we also need to check for a dup email
                    if ((null != email && email.length() > 0)
                            && (runMode.equals("ADD"))) {
                        filter = "&("
                                + filter
                                + ")"
                                + "("
                                + "email" + "=" + email + ")";
                    }
                }

            }
            Document dummyDoc2 = _domBuilder.newDocument();
            Element resElt = dummyDoc2.createElement("dummyElement");
            dummyDoc2.appendChild(resElt);

            String tempFilter = null;
            try {
                tempFilter = URLEncoder.encode(filter, "UTF-8");
            } catch (UnsupportedEncodingException uee) {
                throw new PStoreException(PStoreException.INVALID_PARAMETER,
                        "Invalid filter character encoding");

            }
            this.searchBook("*", tempFilter, items, null, null, resElt);

            // we will get the count in the totalentries attribute
            String totalEntriesStr = XPathTools.getValueByXPath(resElt,
                    "@totalentries");
            String dupEntryID = XPathTools.getValueByXPath(resElt, entryType
                    + "/entry/@entryID");
            totalEntries = Integer.parseInt(totalEntriesStr);
            if (totalEntries == 0) {
                return;
            }
            boolean found = false;
            Node currNode = resElt.getFirstChild();
            String currentNodeName = currNode.getNodeName();

            if ((totalEntries == 1) && (runMode.equals("MOD")) && (entryID != null)
                    && (entryID.equals(dupEntryID))) {
                // Modifying the single matching entry itself
                return;
            }
            if ((totalEntries > 0) && entryType.equals("abperson")) {
                ArrayList abpersonNodeList = XPathTools.getNodesByXPath(resElt,
                        "abperson");
                for (int index = 0; index < abpersonNodeList.size(); index++) {
                    Element abpersonNode = (Element) abpersonNodeList.get(index);
                    String currEmail = XPathTools.getValueByXPath(abpersonNode,
                            "email[@priority=\'1\']");
                    if (true == isEqual(email, currEmail)) {
                        if (runMode.equals("MOD")) {
                            String currEntryID = XPathTools.getValueByXPath(abpersonNode,
                                    "entry/@entryID");
                            if (false == isEqual(currEntryID, entryID)) {
                                found = true;
                                break;
                            }
                        } else {
                            found = true;
                            break;
                        }
                    }
                }
            }
            if ((totalEntries > 0) && (!entryType.equals("abperson"))) {
                ArrayList groupNodeList = XPathTools.getNodesByXPath(resElt,
                        "group");
                if ((null != groupNodeList)
                        && (((groupNodeList.size() > 0) && (runMode.equals("ADD")))
                                || ((groupNodeList.size() > 1) && (runMode.equals("MOD"))))) {
                    found = true;
                }
            }

            if (found) {
                throw new PStoreException(PStoreException.DUPLICATE_ENTRY, tmpName, dupEntryID);
            }
        } catch (XSLProcessingException xslE) {
            throw new PStoreException(PStoreException.INVALID_XML,
                    "entry update failed:" + xslE.getMessage());
        } catch (NumberFormatException e) {
            throw new PStoreException(PStoreException.UNKNOWN_REASON,
                    "entry update failed:" + e.getMessage());
        }
    }

    /**
     * Null is invalid; any other address is judged by ValMailAddress.
     */
    public boolean isValidEmailAddress(String emailAddress) {
        if (null == emailAddress) {
            return false;
        }
        ValMailAddress vl = new ValMailAddress();
        boolean isValid = vl.validate(emailAddress);
        return isValid;
    }
    /**
     * Sets the one-shot flag that the next element-filling searchBook reads and clears; paged
     * searches do not use it.
     */
    public void searchDeletedEntries(boolean searchForDeletedEntries){
        searchdel = searchForDeletedEntries;
    }

    private boolean isEqual(String s1, String s2) {
        return (((s1 != null) && (s1.trim().length() > 0)
                && (s2 != null) && (s2.trim().length() > 0)
                && (s2.equalsIgnoreCase(s1))) 
                || ((s1 == null) && (s2 == null))
                || ((s1 != null) && (s1.trim().length() == 0) && (s2 == null))
                || ((s2 != null) && (s2.trim().length() == 0) && (s1 == null)) 
                || ((s1 != null) && (s1.trim().length() == 0) && (s2 != null) && (s2.trim().length() == 0)));

    }

    /**
     * Asks the store plugin to purge the user's contacts for the given day count and returns the
     * plugin's table as it is; any plugin failure becomes DB_ERROR.
     */
    public Hashtable purgeAll(int days) throws PStoreException {
        Hashtable retval = null;
        try {
            retval = _userDB.purgeAllUserContacts(_user, days);
        } catch (piDbException e) {
            throw new PStoreException(PStoreException.DB_ERROR,
                    "purgeAll failed:" + e.getMessage());
        }
        return retval;
    }

    /**
     * The book must exist and be local, but it is used only for this check: the plugin call gets
     * the user's store root, the whole-book flag, the table selector and the day count, and
     * returns how many entries were purged.
     */
    public int purgeEntries(String bookEntryID, boolean isPurgeWholeBook,
            int tableUsed, int numDays) throws PStoreException {
        int noOfEntriesPurged = 0;

        // Check if bookEntryID is valid
        Book book = getBook(bookEntryID);
        if (book == null) {
            throw new PStoreException(PStoreException.INVALID_PARAMETER,
                    "purgeEntries: invalid bookEntryID");
        }

        // check if the book is remote
        String psAddress = book.getBookRemoteURL();
        if (psAddress != null) {
            throw new PStoreException(PStoreException.NO_WRITE,
                    "purgeEntries: readonly book for " + psAddress);
        }

        // Note: !!! Session is ignored here and local user store is used
        String psRootURL = _psRoot;
        PS_DBPlugin userDB = _userDB;

        try {
            noOfEntriesPurged = userDB.purgeEntries(_user, psRootURL,
                    isPurgeWholeBook, tableUsed, numDays);
        } catch (piDbException e) {

            if (e.getReason() == piDbException.ENTRY_NOT_FOUND)
                throw new PStoreException(PStoreException.NO_SUCH_ENTRYID,
                        "No such entryID:" + e.getMessage());
            if (e.getReason() == piDbException.CLIENT_TIMEOUT)
                throw new PStoreException(PStoreException.CLIENT_TIMEOUT,
                        "purge Entries failed:" + e.getMessage());
            throw new PStoreException(PStoreException.DB_ERROR,
                    "purgeEntries failed:" + e.getMessage());
        }
        return noOfEntriesPurged;
    }

    /**
     * Escapes a value for use inside a filter: backslash, both parentheses, '*' and '=' get a
     * backslash form and every other character is copied as it is. 'a*b=c' becomes 'a\2ab\3dc',
     * and 'x\y' becomes 'x\\y'.
     */
    private String encodeString(String filter, boolean encodeFilterValue) {

        String encodedFilter = new String();
        for (int indx = 0; indx < filter.length(); indx++) {
            char c = filter.charAt(indx);
            switch (c) {
                case '\\':
                    encodedFilter = new StringBuffer(encodedFilter).append(
                            "\\\\").toString();
                    break;
                case '(':
                    encodedFilter = new StringBuffer(encodedFilter).append(
                            "\\(").toString();
                    break;
                case ')':
                    encodedFilter = new StringBuffer(encodedFilter).append(
                            "\\)").toString();
                    break;
                case '*':
                    encodedFilter = new StringBuffer(encodedFilter).append(
                            "\\2a").toString();
                    break;
                case '=':
                    encodedFilter = new StringBuffer(encodedFilter).append(
                            "\\3d").toString();
                    break;
                default:
                    encodedFilter = new StringBuffer(encodedFilter)
                            .append(c).toString();
                    break;
            }
        }
        return encodedFilter;
    }

    public void disconnect() throws PStoreException {

    }
}
