/*
 * Implements PS_DBPlugin over XML files kept under one root directory. Each store is one XML
 * document whose root element's children are the stored items, and each item carries an entry
 * child whose entryID attribute identifies it. getDBDocument maps a URL's file part onto the root
 * directory, parses the file once and keeps the DOM in _dbCache, so later searches and edits all
 * work on that same in-memory document. Searches split an LDAP-style filter with
 * parseFilterFormula; globalSortSearch uses its first term as an XPath predicate, drops nodes that
 * fail the other terms and can sort the rest, and buildResultDoc copies the hits under the
 * caller's element. Edits change the cached document and write the whole file back only when the
 * root element has commit="1" or the write property is set.
 */
package com.meltatra.iabs.xmlplug;

import com.meltatra.iabs.dbinterface.PS_DBPlugin;
import com.meltatra.iabs.dbinterface.PagedSearch;
import com.meltatra.iabs.dbinterface.piDbException;
import com.meltatra.xslui.auth.UserSession;
import com.meltatra.xslui.tools.PropertyReader;
import com.meltatra.xslui.xslutil.XMLDOMBuilder;
import com.meltatra.xslui.xslutil.XMLProcessingException;
import com.meltatra.xslui.xslutil.XPathTools;
import com.meltatra.xslui.xslutil.XSLProcessingException;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.dgc.VMID;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <B>Database plugin backed by XML files</B>
 */


public class XMLPlugin implements PS_DBPlugin {

    /** XML backend Root Path */
    private String _rootPath;

    /** Memory of opened XML backends */
    private Hashtable _dbCache;

    /** Call to dump method after transaction */
    private boolean _dumpXML;

    /**
     * Shared by every instance and by the static buildResultDoc; it is created by the first
     * constructor, so copyNode and newDocument calls need an XMLPlugin to have been built before
     * them.
     */
    private static XMLDOMBuilder _documentBuilder = null;

    /** Attribute of the root element that holds the default book ID */
    private static final String ATTR_DEFAULTBOOKID = "defaultbookid";


    /**
     * <B>Constructor. </B>
     * <UL>
     * <LI><B>Loads</B> the configuration file</LI>
     * <LI><B>Allocates</B> the cache</LI>
     * </UL>
     *
     * @param dblocation        - directory that contains the configuration file
     * @throws      piDbException
     *
     * @see piDbException
     */
    public XMLPlugin(String dblocation, int seed)
        throws piDbException
    {

        PropertyReader p = null;

        // The configuration is read from db_config.properties directly inside dblocation.
        File f = new File(dblocation, "db_config.properties");

        try{
            p = new PropertyReader(f);
        }
        catch (IOException e) {
            throw new piDbException (3, dblocation + "\\db_config.properties");
        }
        // The write property defaults to false; when true, every add, delete, modify and
        // setDefaultBookID writes the file back, even without commit="1" on the root.
        _dumpXML = (p.getBooleanProperty("write","false"));

        // Base directory for the stores: getDBDocument joins it with the URL's file part, and the
        // write paths concatenate the two strings.
        _rootPath = dblocation;

        _dbCache = new Hashtable();

        // Built once for the class; a failed build leaves it null, so the next constructor tries
        // again.
        if (_documentBuilder == null) {
            try {
                _documentBuilder = new XMLDOMBuilder();
            } catch (XMLProcessingException xpe) {
                throw new piDbException(piDbException.UNKNOWN_REASON, "Failed to initialize _documentBuilder: " + xpe.getMessage());
            }
        }
       }

    /**
     * Checks the arguments and runs globalSortSearch on the cached store document. It then cuts
     * the list to maxResult and copies every remaining entry under resElt, keeping only the
     * returnAtts paths when any are given. The return value is the number of entries copied.
     */
    public int search (
            UserSession piSession,
            String xmlPath,
            String searchFilter,
            Vector returnAtts,
            Vector sortingKey,
            Vector scope,
            Element resElt,
            int maxResult)
    throws piDbException {
        // Initialization
        ArrayList entriesList = new ArrayList();

        Document doc = null;
        doc = this.getDBDocument(xmlPath);

        if (xmlPath == null) throw new piDbException(piDbException.XML_DB_ERROR, "No search file passed !" );

        if (searchFilter == null || searchFilter.length() == 0) {
            throw new piDbException(piDbException.UNKNOWN_REASON, "No search filter passed !" );
        }

        if (resElt == null) throw new piDbException (28, "searchBook: no resElt");
        if (resElt.getOwnerDocument() == null) throw new piDbException (28, "searchBook: resElt not attached to any doc");

        if (doc == null) throw new piDbException(piDbException.XML_DB_ERROR, " Can't find DB for " + xmlPath);

        entriesList = this.globalSortSearch(piSession, doc, searchFilter, sortingKey, scope, maxResult);
        // globalSortSearch hands back every match, so the cap is applied here: with 7 matches and
        // maxResult 5, subList(5, 7).clear() keeps the first 5. A maxResult of 0 or less keeps
        // them all.
        if (maxResult > 0 && entriesList.size() > maxResult) entriesList.subList(maxResult, entriesList.size()).clear();

        // fromIndex 1 and a count of entriesList.size() make buildResultDoc copy the whole,
        // already capped list.
        int res = this.buildResultDoc(entriesList, 1, entriesList.size(), returnAtts, 0, resElt);

        return entriesList.size();
    }

    /**
     * Runs the same validated, filtered and sorted search as search, but appends nothing to a DOM.
     * The whole match list goes to XMLPagedSearch together with the cursor and the paths to
     * return.
     */
    public PagedSearch pagedSearch (
            UserSession piSession,
            String xmlPath,
            String searchFilter,
            Vector returnAtts,
            Vector sortingKey,
            Vector scope,
            int cursor,
            int increment)
    throws piDbException {
        // Initialization
        ArrayList entriesList = new ArrayList();

        Document doc = null;

        if (xmlPath == null) throw new piDbException(piDbException.XML_DB_ERROR, " No file to search in !" );

        if (searchFilter == null || searchFilter.length() == 0) {
            throw new piDbException(piDbException.UNKNOWN_REASON, " No search filter passed !" );
        }

        doc = this.getDBDocument(xmlPath);
        if (doc == null) throw new piDbException(piDbException.XML_DB_ERROR, " Can't find DB for " + xmlPath);

        entriesList = this.globalSortSearch(piSession, doc, searchFilter, sortingKey, scope, increment);
        return new XMLPagedSearch(entriesList, cursor, returnAtts);
    }


    /**
     * Finds the stored item whose entry child has the given entryID and copies that whole item
     * under resElt. It throws 17 when there is no match.
     */
    public void getEntry(
            UserSession piSession,
            String xmlPath,
            String entryToSearch,
            Element resElt,
            int reserved
    ) throws piDbException
    {
        // Initialization
        ArrayList entriesList = new ArrayList();
        String filter = "";
        Vector scope = new Vector();
        // The scope "*" makes globalSortSearch look at every child of the root element.
        scope.add("*");  // dummy scope

        if (xmlPath == null) throw new piDbException(piDbException.INVALID_PARAMETER, " No search file passed !" );

        // check resElt param
        if (resElt == null) throw new piDbException(piDbException.INVALID_PARAMETER, " The result doc hanger is null !");
        if (resElt == null) throw new piDbException (28, "searchBook: no resElt");
        if (resElt.getOwnerDocument() == null) throw new piDbException (28, "searchBook: resElt not attached to any doc");

        if (entryToSearch == null || entryToSearch.length() == 0) {
            throw new piDbException(piDbException.ENTRY_NOT_FOUND, " No entry searched !" );
        }

        filter = filter.concat("entry/@entryID").concat("=").concat(entryToSearch);

        Document doc = null;
        doc = this.getDBDocument(xmlPath);

        if (doc == null) throw new piDbException(77, " Can't find DB for " + xmlPath);

        entriesList = this.globalSortSearch(piSession, doc, filter, null, scope, 0);

        if (entriesList.size() == 0) throw new piDbException (17, " No entry found (" + filter + ") !");

        // Only the first match is copied. Passing null return attributes makes buildResultDoc copy
        // the item with all its content.
        int res = this.buildResultDoc(entriesList, 1, 1, null, 0, resElt);

        return;
    }

    /**
     * Splits &amp;(t1)(t2)... or |(t1)(t2)... into its terms t1, t2..., which may be such
     * formulas themselves; any other formula is one term.
     */
    private Vector parseFilterFormula(String formula) {
        Vector boolFormula = new Vector();

        if (formula.startsWith("&") || formula.startsWith("|")) {
            int depth = 0;
            int idxStart = 0;
            for (int i = 1; i < formula.length(); i++) {
                // The depth counter marks only outermost groups. For &(a=1)(|(b=2)(c=3)) it yields
                // a=1 and |(b=2)(c=3): the inner brackets raise the depth above 1, so they neither
                // start nor end a term. Characters between groups are skipped, and a group that is
                // never closed is not added.
                if (formula.charAt(i) == '(' && depth++ == 0) idxStart = i + 1;
                if (formula.charAt(i) == ')' && --depth == 0) boolFormula.add(formula.substring(idxStart, i));
            }
        } else {
            // A formula without a leading & or | is kept whole as a single term.
            boolFormula.add(formula);
        }
        return boolFormula;
    }

    /** whether the node meets the term; an OR term |(t1)(t2)... when it meets one of its terms */
    private boolean matches(Node node, String term) throws XSLProcessingException {
        // A plain term goes to XPathTools.bracketFormulaMatch after wrapLDAPFilter has quoted its
        // value.
        if (!term.startsWith("|")) return XPathTools.bracketFormulaMatch(node, wrapLDAPFilter(term));
        // Each OR branch is matched recursively, so nested ORs work. The first branch that matches
        // ends the loop.
        Vector terms = parseFilterFormula(term);
        for (int i = 0; i < terms.size(); i++) {
            if (matches(node, (String)terms.get(i))) return true;
        }
        return false;
    }

    /**
     * Quotes everything after the first '=' so that it becomes an XPath string literal: cn=Ann
     * becomes cn='Ann'. A term with no '=' is returned unchanged.
     */
    private String wrapLDAPFilter(String sourceFilter) {

        StringBuffer buf = new StringBuffer(sourceFilter);
        int index = sourceFilter.indexOf("=");

        if (index != -1) {
            buf.insert(index + 1, '\'');
            buf.append('\'');
        }

        return buf.toString();
    }

    /**
     * Returns the matching item nodes, in document order or sorted on the first sorting key. The
     * first term becomes an XPath predicate per scope path, and every later term is then checked
     * node by node. maxResult does not cap the list here; callers trim it.
     */
    private ArrayList globalSortSearch(
            UserSession piSession,
            Document doc,
            String searchFilter,
            Vector sortingKey,
            Vector scope,
            int maxResult
    ) throws piDbException {

        ArrayList xpathResult = new ArrayList();
        int nodeIndex = 0;
        int entryCount = 0;
        String pathXpath = null;
        Vector pathVector = new Vector();
        // A top-level OR is wrapped as &(...) so that it stays one OR term instead of being split
        // into AND terms. For example, |(a=1)(b=2) gives the single term |(a=1)(b=2). The filter
        // must yield at least one term, because get(0) follows.
        Vector boolFormula = this.parseFilterFormula(searchFilter.startsWith("|") ? "&(" + searchFilter + ")" : searchFilter);

        // An OR term cannot serve as an XPath predicate. When the first term is an OR, the search
        // starts from all the entries of the scope and every term is checked afterwards.
        String firstCriteria = this.wrapLDAPFilter((String)boolFormula.get(0));
        // An OR term can't be an XPath predicate: the search then starts from all the entries of
        // the scope and every term is checked below.
        int boolIndex = ((String)boolFormula.get(0)).startsWith("|") ? 0 : 1;

        // A null or empty scope means every child of the root element.
        if (scope == null || scope.size() <= 0) {
            scope = new Vector(1);
            scope.add("*");  // default
        }

        // Build search xpath
        for (nodeIndex = 0; nodeIndex < scope.size(); nodeIndex++) {
            pathXpath = (boolIndex == 0) ? "*/" + scope.get(nodeIndex)
                : this.buildSearchXpath(firstCriteria, (String)scope.get(nodeIndex));

            try {
                // Each scope path adds its nodes to the same xpathResult list, so results from
                // several scopes are joined in scope order.
                XPathTools.getNodesByXPath(doc, pathXpath, xpathResult);
            } catch (Exception e) {
                throw new piDbException(piDbException.UNKNOWN_REASON, " Error while processing path: " + pathXpath + ": " + e.getMessage());
            }
        }

        // Starting ReSearch : look in filter results
        int toDel;
        // boolIndex starts at 1 when the first term was already applied as the predicate, and at 0
        // when it was an OR.
        for (; boolIndex < boolFormula.size(); boolIndex++) {
            try {
                pathXpath = (String)boolFormula.get(boolIndex);
                nodeIndex = 0;
                // Removing a node shifts the next one into nodeIndex, so the index advances only
                // when the node is kept.
                while (nodeIndex < xpathResult.size()) {
                    toDel = 0;
                    if (! matches((Node)xpathResult.get(nodeIndex), pathXpath)) {
                        toDel = 1;
                        xpathResult.remove(nodeIndex);
                    }
                    if (toDel == 0) nodeIndex++;
                }
            } catch (Exception e) {
                throw new piDbException(piDbException.UNKNOWN_REASON, " Error while processing path: " + pathXpath + ": " + e.getMessage());
            }
        }

        // Only the first sorting key is used.
        if (sortingKey != null && sortingKey.size() != 0) {
            String key = sortingKey.elementAt(0).toString();
            boolean order = false;
            // A key of -cn sorts on cn with reverseOrder set, while +cn and cn both sort on cn
            // with it cleared. An empty key string fails at charAt(0).
            if (key.charAt(0) == '-') order = true;
            key = key.charAt(0) == '+' || key.charAt(0) == '-' ? key.substring(1) : key;
            xpathResult = sortNodes(xpathResult, key, order);
        }

        return xpathResult;
    }

    /**
     * Resolves a store URL to a file under _rootPath and returns its parsed DOM from _dbCache,
     * parsing it on first use. It throws 77 when the file does not exist or cannot be parsed.
     */
    public Document getDBDocument(String xmlPath)
    throws piDbException
    {

        Document doc;

        // retrieve info on the DB to search in
        URL url;
        try {
            url = new URL(xmlPath);
        } catch (MalformedURLException e) {
            throw new piDbException(piDbException.XML_DB_ERROR, " Error parsing URL : " + e.getMessage());
        }

        // try to get filename of the URL
        File f = null;
        try {
            f = new File(_rootPath, url.getFile());
        } catch (NullPointerException e) {
            throw new piDbException(77, " Filename is null: " + e.getMessage());
        }

        if (! f.exists()) throw new piDbException(77, " Can not find db file: " + f.getAbsolutePath());

        // The cache key uses forward slashes only, so the same file reached with either separator
        // maps to one cached document.
        String fileName = f.getAbsolutePath().replace('\\', '/');

        doc = (Document) _dbCache.get(fileName);
        // A cache hit returns the same Document instance that earlier calls changed, including
        // changes that were never written to disk.
        if (doc != null) return doc;

        try {
            // Each parse uses its own XMLDOMBuilder rather than the shared static one.
            XMLDOMBuilder dom = new XMLDOMBuilder();
            try {
                doc = dom.parse(fileName);
            } catch (XMLProcessingException e) {
                throw new piDbException (77, " Error parsing the xml file: " + e.getMessage());
            }
        } catch (XMLProcessingException e) {
            throw new piDbException (77, " Can not create DOMBuilder: " + e.getMessage());
        }

        // Nothing in this class ever removes entries from the cache.
        _dbCache.put(fileName, doc);

        return doc;
    }

    private static String buildSearchXpath(
        String criteria,
        String path
    ) {
        String xpathSearch = new String("");

        xpathSearch = xpathSearch.concat(
            "*/").concat(path).concat("[").concat(criteria).concat("]");
        return xpathSearch;
    }

    /**
     * Copies up to maxResult entries of resultList, starting at the 1-based fromIndex, into
     * resElt's document and appends them to resElt. With requestFilters, each copy holds only the
     * nodes those XPaths select. It returns how many entries fall in the requested window.
     */
    public static int buildResultDoc(
            ArrayList resultList,
            int fromIndex,
            int maxResult,
            Vector requestFilters,
            int lastTotal,
            Element resElt)
    throws piDbException {
        // fromIndex is 1-based, so list position entryIndex - 1 is read.
        if (fromIndex < 1) throw new piDbException(piDbException.UNKNOWN_REASON, " The index of the element to search from must be greater or equal to 1");
        Node clonedResultNode = null;
        Node clonedFilterNode = null;
        Node origNodeToCopy = null;
        Node clonedResult = null;
        Node clonedEmptyAttrFilter = null;
        ArrayList resultNodes = new ArrayList();
        String filterValue = new String();
        Node resultNodeToCopy = null;
        int docSize = resultList.size();
        if (resElt == null) throw new piDbException(piDbException.INVALID_PARAMETER, " The result doc hanger is null !");
        if (resElt == null) throw new piDbException (28, "searchBook: no resElt");
        Document doc = resElt.getOwnerDocument();
        if (doc == null) throw new piDbException (28, "searchBook: resElt not attached to any doc");

        int entryIndex = fromIndex;
        int nodeIndex = 0;
        // The window ends at fromIndex + maxResult - 1 or at the list size, whichever comes first.
        for (; entryIndex <= fromIndex + maxResult - 1 && entryIndex <= docSize; entryIndex++) {
            if (requestFilters != null && ! requestFilters.isEmpty()) {
                // A shallow clone keeps the item's name and attributes but none of its children;
                // the selected nodes are added to it below.
                clonedResultNode = ((Node)resultList.get(entryIndex - 1)).cloneNode(false);
                String rootName = (((Node)resultList.get(entryIndex - 1)).getNodeName());
                for (int filterIndex = 0; filterIndex < requestFilters.size(); filterIndex++) {
                    try {
                        // Each filter XPath is evaluated relative to the stored item, not to the
                        // document.
                        resultNodes = XPathTools.getNodesByXPath((Node)resultList.get(entryIndex - 1), (String)requestFilters.get(filterIndex));
                    } catch (XSLProcessingException e) {
                        throw new piDbException(piDbException.UNKNOWN_REASON,
                        " Impossible to retreive a node with filter: " + (String)requestFilters.get(filterIndex) + ": " + e.getMessage());
                    }
                    nodeIndex = 0;
                    for (; nodeIndex < resultNodes.size(); nodeIndex++) {
                        resultNodeToCopy = (Node) resultNodes.get(nodeIndex);
                        // Gets the path from the item down to the hit's parent: "." when the hit
                        // is a direct child of the item, otherwise a path such as a/b.
                        String filterXPath = getXpathFromNode(resultNodeToCopy, rootName);
                        if (filterXPath == ".") {
                            // A direct child is deep-copied straight under the item clone.
                            clonedResult = resultNodeToCopy.cloneNode(true);
                            try {
                                clonedResultNode.appendChild(clonedResult);

                            } catch (DOMException e) {
                                throw new piDbException(piDbException.UNKNOWN_REASON,
                                    " Impossible to append node: " + e.getMessage());
                            }
                        } else
                        {


                            try {
                                // Only the hit's direct parent is rebuilt, as a shallow copy of
                                // the first node at that path, and it is placed directly under the
                                // item clone. A hit at item/a/b/c therefore comes out as item/b/c,
                                // and two hits under one parent get two separate parent copies.
                                clonedEmptyAttrFilter = XPathTools.getFirstNodeByXPath((Node)resultList.get(entryIndex - 1), filterXPath);
                            } catch (XSLProcessingException e) {
                                throw new piDbException(piDbException.UNKNOWN_REASON, " Impossible to retreive a node with XPath: " + (String)requestFilters.get(filterIndex) + ": " + e.getMessage());
                            }
                            clonedEmptyAttrFilter = clonedEmptyAttrFilter.cloneNode(false);
                            if (resultNodeToCopy != null && clonedEmptyAttrFilter != null) {
                                clonedResult = resultNodeToCopy.cloneNode(true);
                                try {
                                    clonedEmptyAttrFilter.appendChild(clonedResult);
                                    clonedResultNode.appendChild(clonedEmptyAttrFilter);
                                } catch (DOMException e) {
                                    throw new piDbException(piDbException.UNKNOWN_REASON, " Impossible to append a node: " + e.getMessage());
                                }
                            } else {
                                throw new piDbException (0, " Error while modifying entry");
                            }
                        }

                    }
                }
                try {
                    // copyNode brings the clone into resElt's document, since nodes of the store
                    // document cannot be appended there directly.
                    origNodeToCopy = _documentBuilder.copyNode(clonedResultNode, doc);
                } catch (XMLProcessingException ex0) {
                    throw new piDbException(piDbException.UNKNOWN_REASON, " Impossible to copy a node: " + ex0.getMessage());
                }
                try {
                    resElt.appendChild(origNodeToCopy);
                } catch (DOMException e) {
                    throw new piDbException(piDbException.UNKNOWN_REASON, " Impossible to append a node: " + e.getMessage());
                }
            } else {
                try {
                    // Without filters, the whole stored item is copied.
                    origNodeToCopy = _documentBuilder.copyNode((Node)resultList.get(entryIndex - 1), doc);
                } catch (XMLProcessingException ex1) {
                    throw new piDbException(piDbException.UNKNOWN_REASON, " Impossible to copy the node in the result tree: " + ex1.getMessage());
                }
                try {
                    resElt.appendChild(origNodeToCopy);
                } catch (DOMException e) {
                    throw new piDbException(piDbException.UNKNOWN_REASON, " Impossible to append the node in the result tree: " + e.getMessage());
                }
            }
        }


        int newTotal;
        // For example, with 10 entries, fromIndex 8 and maxResult 5, 10 < 13 gives 3, the same
        // entries 8, 9 and 10 the loop copied. When the window fits, maxResult is returned.
        if (docSize < fromIndex + maxResult)
            newTotal = docSize - fromIndex + 1;
        else
            newTotal = maxResult;

        return newTotal;
    }

    /**
     * Sorts the nodes on the string value of xpath evaluated in each node. sortArray holds the
     * keys and indexes holds their original positions, so the node list can be rebuilt in key
     * order.
     */
    private static ArrayList sortNodes(
            ArrayList resultNodes,
            String xpath,
            boolean reverseOrder
    ) throws piDbException {
        int docSize = resultNodes.size();
        Node oldNode = null;
        Node newNode = null;
        ArrayList sortedList = new ArrayList();
        String[] sortArray = new String[docSize];
        Node curNode;
        int[] indexes = new int[docSize];
        String keyValue;
        for (int i = 0; i < docSize; i++) {
            indexes[i] = i;
            try {
                keyValue = XPathTools.getValueByXPath((Node)resultNodes.get(i), xpath);
            } catch (XSLProcessingException e) {
                throw new piDbException(piDbException.UNKNOWN_REASON, " Impossible to retreive a node with filter: " + xpath + ": " + e.getMessage());
            }
            // A missing key value sorts as the empty string.
            sortArray[i] = (keyValue != null) ? keyValue : "";
        }
        // quickSort is given the index array along with the keys; the loop below reads the nodes
        // back through those indexes.
        SortUtils.quickSort(sortArray, indexes, 0, docSize - 1, reverseOrder);
        for (int i = 0; i < docSize; i++) {
            sortedList.add(resultNodes.get(indexes[i]));
        }

        return sortedList;
    }

    private static int findLastEntryID(Node node, String DBName, String entryPrefix)
    throws piDbException {
        int value = 0;
        String xpath = new String();
        Vector result = new Vector();
        ArrayList resultNodes = new ArrayList();
        int nodeIndex = 0;
        xpath = xpath.concat(DBName);
        xpath = xpath.concat("/entry[@entryID='");
        xpath = xpath.concat(entryPrefix);
        xpath = xpath.concat("*']/@entryID");
        try {
            resultNodes = XPathTools.getNodesByXPath(node, xpath);
        } catch (XSLProcessingException e) {
            throw new piDbException(piDbException.UNKNOWN_REASON, " Error while processing path: " + xpath + ": " + e.getMessage());
        }
        for (nodeIndex = 0; nodeIndex < resultNodes.size(); nodeIndex++) {
            String nodevalue = ((Node)resultNodes.get(nodeIndex)).getNodeValue();
            // For a value of book 12, the text after the last space is 12. A value with no space
            // is parsed whole, and a non-numeric value throws NumberFormatException.
            String stringindex = nodevalue.substring(nodevalue.lastIndexOf(" ") + 1, nodevalue.length());
            int index = Integer.parseInt(stringindex);
            if (index > value) value = index;
        }

        return value;
    }

    public String addEntry(
            UserSession piSession,
            String xmlPath,
            Element entryElt,
            int reserved)
    throws piDbException {
        // A null entryid makes the full addEntry generate a new ID.
        return addEntry(piSession, xmlPath, entryElt, reserved, null, false);
    }

    /**
     * Adds the entry under the given entryID, or a new one when entryid is null. The XML store
     * has no translation template, so orderCheck has nothing to check.
     */
    public String addEntry(
            UserSession piSession,
            String xmlPath,
            Element entryElt,
            int reserved,
            String entryid,
            boolean orderCheck)
    throws piDbException {


        ArrayList entryNode = null;
        Node toAddNode = null;
        String backendPath = _rootPath;
        Element entryNodes = null;
        String entryID = null;

        if (xmlPath == null) throw new piDbException(piDbException.XML_DB_ERROR, " No XML file passed !");

        if (entryElt == null) throw new piDbException(piDbException.ENTRY_NOT_FOUND, " No entry to add !");

        Document doc = null;
        doc = this.getDBDocument(xmlPath);

        if (doc == null) throw new piDbException(piDbException.XML_DB_ERROR, " Can't find DB for " + xmlPath);

        Element root = doc.getDocumentElement();
        if (root == null) throw new piDbException(piDbException.XML_DB_ERROR, " Couldn't get original document root node!");

        try {
            // The new entry is copied into the store document, because nodes from the caller's
            // document cannot be appended there directly.
            toAddNode = _documentBuilder.copyNode(entryElt, doc);
        } catch (XMLProcessingException e) {
            throw new piDbException (0, " Couldn't copy node: " + e.getMessage());
        }

        try {
            XPathTools.getValueByXPath(toAddNode, "memberofbook");
        } catch (Exception e) {
            throw new piDbException(piDbException.UNKNOWN_REASON, " Error while processing XPath: memberofbook: " + e.getMessage());
        }

        // A VMID string is used as the new ID when none is given.
        entryID = (entryid == null) ? (new VMID()).toString() : entryid;
        try {
            // A caller-supplied ID that already sits on any item's entry child is rejected with
            // ENTRYID_ALREADY_EXISTS. That exception passes through, because only
            // XSLProcessingException is caught here.
            if (entryid != null && XPathTools.getFirstNodeByXPath(doc, buildSearchXpath("entry/@entryID='" + entryid + "'", "*")) != null)
                throw new piDbException(piDbException.ENTRYID_ALREADY_EXISTS, entryid);
        } catch (XSLProcessingException e) {
            throw new piDbException(piDbException.UNKNOWN_REASON, " Error while processing XPath: entry: " + e.getMessage());
        }
        try {
            entryNodes = (Element)XPathTools.getFirstNodeByXPath(toAddNode, "entry");
        } catch (Exception e) {
            throw new piDbException (0, " Error while processing XPath: entry: " + e.getMessage());
        }

        // An item without an entry child gets an empty one, so that every stored item can carry an
        // entryID.
        if (entryNodes == null) {
            Element _entryNodes = doc.createElement("entry");
            try {
                entryNodes = (Element) toAddNode.appendChild(_entryNodes);
            } catch (DOMException e) {
                throw new piDbException(piDbException.UNKNOWN_REASON, " Impossible to append the node in the origin tree: " + e.getMessage());
            }
        }

        try {
            // Any entryID already on the incoming entry child is overwritten with the chosen ID.
            entryNodes.setAttribute ("entryID", entryID);
        } catch (DOMException e) {
            throw new piDbException (0, " Couldn't set value: " + e.getMessage());
        }
        try {
            // The new item goes last among the root's children.
            root.appendChild(toAddNode);
        } catch (DOMException e) {
            throw new piDbException (0, " Impossible to append the node in the origin tree: " + e.getMessage());
        }

        // commit the changes?
        String commit = root.getAttribute("commit");

        // The cached document has already changed at this point, so it keeps the new item even
        // when writing is skipped or fails.
        if ((commit != null && commit.equals("1")) || _dumpXML) {
            // retrieve info on the DB to modify
            URL url;
            try {
                url = new URL(xmlPath);
            } catch (MalformedURLException e) {
                throw new piDbException (77, " Error parsing URL: " + e.getMessage());
            }

            // Plain concatenation: root /data/xmldb and URL file:/users/ann.xml give
            // /data/xmldb/users/ann.xml, the same file getDBDocument read.
            backendPath = backendPath.concat(url.getFile());

            // try to dump whole file
            try {
                XMLDOMBuilder.dumpNode (doc, backendPath);
            } catch (XMLProcessingException e) {
                throw new piDbException (77, " Couldn't dump: " + e.getMessage());
            }
        }

        return entryID;
    }


    /**
     * Removes from the cached store the first root child whose entry child has the given entryID,
     * then writes the file under the same commit rule as addEntry. It throws 17 when no item
     * matches.
     */
    public void deleteEntry(
        UserSession piSession,
        String xmlPath,
        String entryToDel,
        int reserved
    ) throws piDbException {


        ArrayList entriesList = null;
        Node NodeToDel = null;
        String backendPath = _rootPath;
        Node resultNode = null;
        String xpath = null;
        String filter = "";
        if (xmlPath == null) throw new piDbException(piDbException.XML_DB_ERROR, " No search file passed !" );
        if (entryToDel == null || entryToDel.length() == 0) throw new piDbException (17, " No entry to del !");

        Document doc = null;
        doc = getDBDocument(xmlPath);

        if (doc == null) throw new piDbException(piDbException.XML_DB_ERROR, " Can't find DB for " + xmlPath);

        filter = filter.concat("entry/@entryID").concat("=").concat("'").concat(entryToDel).concat("'");
        xpath = buildSearchXpath(filter, "*");
        try {
            resultNode = XPathTools.getFirstNodeByXPath(doc, xpath);
        } catch (Exception e) {
            throw new piDbException (0, " Error while processing path: " + xpath + ": " + e.getMessage());
        }

        if (resultNode == null) throw new piDbException (17, " Entry not found");

        Element root = doc.getDocumentElement();
        root.removeChild(resultNode);

        String commit = root.getAttribute("commit");
        if ((commit != null && commit.equals("1")) || _dumpXML) {
            // retrieve info on the DB to modify
            URL url;
            try {
                url = new URL(xmlPath);
            } catch (MalformedURLException e) {
                throw new piDbException(77, " Error parsing URL: " + e.getMessage());
            }

            backendPath = backendPath.concat(url.getFile());

            // try to dump whole file
            try {
                XMLDOMBuilder.dumpNode (doc, backendPath);
            } catch (XMLProcessingException e) {
                throw new piDbException (77, " Couldn't dump: " + e.getMessage());
            }
        }

        return;
    }

    /**
     * A node counts as empty when it has no children, or when its only child is a text node and
     * the node's string value is empty.
     */
    private boolean checkIfNodeIsEmpty(Node node) {
        NodeList childs = node.getChildNodes();
        int nbrChilds = childs.getLength();
        Node empty = null;
        String firstValue = null;
        // if the node is empty, return true
        if (nbrChilds == 0) return true;
        // if the node has only 1 child and the child is a TextNode
        if (nbrChilds == 1 && childs.item(0).getNodeType() == Node.TEXT_NODE) {
            // If the XPath evaluation fails, firstValue stays null and the node is treated as
            // empty.
            try {
                // evaluate the text value of the node by XPath
             firstValue = XPathTools.getValueByXPath(node, ".");
            } catch (XSLProcessingException xe) {

            }
            // if resultXPath is null, the node is empty
            if (firstValue == null) return true;
            // if the node is empty, return true
            if (firstValue.compareTo("") == 0) return true;
        }
        // else, the node is not empty
        return false;
    }

    /**
     * Removes element nodes that are empty and have no attributes, walking down through all
     * children.
     */
    private void cleanTreeFromEmptyNodes(Node toClean) {
        Node tmp = toClean;
        Node cur = null;
        Node next = null;

        if (toClean.getNodeType() != Node.TEXT_NODE) {
            if (checkIfNodeIsEmpty(toClean)) {
                // An empty element that still has attributes is kept.
                if (toClean.getAttributes().getLength() == 0) {
                    tmp = toClean;
                    cur = toClean.getParentNode();
                    if (cur != null) cur.removeChild(tmp);
                    tmp = cur;
                    // After a removal the parent is checked again, since it may have become empty:
                    // in e/a/b with empty b, b is removed, then a is removed, then e is checked.
                    if (tmp != null && tmp.getNodeType() != Node.TEXT_NODE) cleanTreeFromEmptyNodes(cur);
                }
            }
        }
        // clean all children
        int i = 0;
        cur = toClean.getFirstChild();
        // Every child is cleaned in turn, so empty nodes at any depth are reached.
        while (cur != null) {
            cleanTreeFromEmptyNodes(cur);
            cur = cur.getNextSibling();
        }
    }

    /**
     * Replaces fields of a stored item with those of entryToAdd, one element name at a time. Each
     * name found among entryToAdd's children replaces all old children of that name, while names
     * it lacks stay untouched. Elements left empty and without attributes are then removed.
     */
    private void modifyProcess(
        Document doc,
        Element entryInTree,
        Element entryToAdd
    ) throws piDbException {

        Vector alreadyBuilt = new Vector();
        String curTagName = null;
        try {
            Node cur = entryToAdd.getFirstChild();
            while (cur != null) {

                // next if built already
                curTagName = null;
                if (cur.getNodeType() != Node.ELEMENT_NODE) {
                    cur = cur.getNextSibling();
                    continue;
                }
                curTagName = cur.getNodeName();

                // Each tag name is handled once, at its first occurrence, because all of its nodes
                // are replaced together.
                if (alreadyBuilt.indexOf (curTagName) != -1) {
                    cur= cur.getNextSibling();
                    continue;
                }

                // The lists are filled by XPath lookups by name relative to each item; the
                // insertion point is taken before the old nodes are removed. With old a, b1, b2, c
                // and new b, the position after b2 is c, so the new b lands between a and c.
                ArrayList newCurNodes = null;
                ArrayList oldCurNodes = null;
                // find new CurNodes
                newCurNodes = XPathTools.getNodesByXPath(entryToAdd, curTagName);
                // next if not found
                if (newCurNodes == null) {
                    cur = cur.getNextSibling();
                    continue;
                }
                // find corresponding old nodes
                oldCurNodes = XPathTools.getNodesByXPath(entryInTree, curTagName);
                // the new nodes go where the old ones stood (at the end if there were none)
                Node place = oldCurNodes.size() > 0
                    ? ((Node)oldCurNodes.get(oldCurNodes.size() - 1)).getNextSibling() : null;
                // remove all the old corresponding nodes
                for (int r = 0; r < oldCurNodes.size(); r++)
                    entryInTree.removeChild((Node)oldCurNodes.get(r));
                // rebuild the corresponding nodes
                for (int o = 0; o < newCurNodes.size(); o++) {
                    Node clonedNewNode = null;
                    try {
                        clonedNewNode = _documentBuilder.copyNode((Node)newCurNodes.get(o), doc);
                    } catch (XMLProcessingException e) {
                        throw new piDbException (0, " Couldn't copy node: " + e.getMessage());
                    }
                    // When the insertion point is null, insertBefore appends, which puts new names
                    // at the end.
                    entryInTree.insertBefore(clonedNewNode, place);
                }
                // this node is built
                alreadyBuilt.add (curTagName);
                // next sibling
                cur = cur.getNextSibling();
            }
            // remove all the empty elements but attributes

            cleanTreeFromEmptyNodes(entryInTree);
        } catch (Exception e) {
            // Any failure, including the piDbException thrown by the copy, is reported as code 0
            // with the current tag name.
            throw new piDbException (0, " Error while processing path: " + curTagName + ":" + e.getMessage());
        }
    }


    /**
     * Finds the item whose entry child has the given entryID and merges newEntry into it with
     * modifyProcess. It then writes the file under the same commit rule as addEntry. It throws 17
     * when no item matches.
     */
    public void modifyEntry(
        UserSession piSession,
        String xmlPath,
        String entryToModify,
        Element newEntry,
        int reserved)
    throws piDbException {

        Document doc = null;
        String filter = "";
        String backendPath = _rootPath;
        Element entry = null;

        if (xmlPath == null) throw new piDbException (0, "No search file passed !");
        if (entryToModify == null || entryToModify.length() == 0) throw new piDbException (17,  " No entry to modify !");

        doc = getDBDocument(xmlPath);

        if (doc == null) throw new piDbException (22, " Can't find DB for " + xmlPath);

        filter = filter.concat("entry/@entryID").concat("=").concat("'").concat(entryToModify).concat("'");
        String xpath = buildSearchXpath(filter, "*");

        try {
            entry = (Element) XPathTools.getFirstNodeByXPath(doc, xpath);
        } catch (Exception e) {
            throw new piDbException(piDbException.UNKNOWN_REASON, " Error while processing path: " + xpath + ": " + e.getMessage());
        }

        if (entry == null) throw new piDbException (17, " Entry not found !");

        // The cached document is changed in place before any write is attempted.
        modifyProcess(doc, entry, newEntry);

        Element root = doc.getDocumentElement();
        String commit = root.getAttribute("commit");

        if ((commit != null && commit.equals("1")) || _dumpXML) {
            // retrieve info on the DB to modify
            URL url;
            try {
                url = new URL(xmlPath);
            } catch (MalformedURLException e) {
                throw new piDbException(77, " Error parsing URL: " + e.getMessage());
            }

            backendPath = backendPath.concat(url.getFile());

            // try to dump whole file
            try {
                XMLDOMBuilder.dumpNode (doc, backendPath);
            } catch (XMLProcessingException e) {
                throw new piDbException (77, " Couldn't dump: " + e.getMessage());
            }
        }

        return;
    }


    /**
     * The XML store has no translation template, so orderCheck has nothing to check.
     */
    public void modifyEntry(UserSession piSession, String xmlPath, String entryToModify,
        Element newEntry, int reserved, boolean orderCheck) throws piDbException {
        modifyEntry(piSession, xmlPath, entryToModify, newEntry, reserved);
    }

    /**
     * Entries are removed from the file when deleted, so no deleted entries are kept to be found.
     */
    public void searchDeletedEntries(boolean mustRetreive) {
    }

    /**
     * The members of a group of this store are the entries whose memberofgroup holds its
     * entryID; the store finds them by searching. Nothing is expanded here.
     */
    public int expandGroup(UserSession piSession, Element entry, Vector fields,
        Vector stopAlreadyExpanded, Vector retMembersArray, Element result) throws piDbException {
        return 0;
    }

    /**
     * Entries are removed from the file when deleted, so there is nothing to purge.
     */
    public int purgeEntries(UserSession piSession, String xmlPath, boolean purge_all,
        int olderThan, int maximum) throws piDbException {
        return 0;
    }

    /**
     * No purge is ever recorded by this store, so there is no date to give.
     */
    public String getLastPurgeDate() {
        return null;
    }

    public Hashtable purgeAllUserContacts(UserSession piSession, int maxTimeSlice)
        throws piDbException {
        // An empty table reports that no contacts were purged.
        return new Hashtable();
    }

    /**
     * The default book ID is kept in the defaultbookid attribute of the store's root element.
     */
    public String getDefaultBookID(String xmlPath) throws piDbException {
        Document doc = getDBDocument(xmlPath);
        String bookID = doc.getDocumentElement().getAttribute(ATTR_DEFAULTBOOKID);
        // DOM returns an empty string for a missing attribute; that is reported as null.
        return (bookID.length() == 0) ? null : bookID;
    }

    public void setDefaultBookID(String entryID, String xmlPath) throws piDbException {
        Document doc = getDBDocument(xmlPath);
        Element root = doc.getDocumentElement();
        root.setAttribute(ATTR_DEFAULTBOOKID, entryID);
        // The attribute is set on the cached document. It reaches the file only under the usual
        // commit rule, and getAttribute gives an empty string rather than null when commit is
        // absent.
        if (root.getAttribute("commit").equals("1") || _dumpXML) {
            try {
                XMLDOMBuilder.dumpNode(doc, _rootPath.concat(new URL(xmlPath).getFile()));
            } catch (MalformedURLException e) {
                throw new piDbException(77, " Error parsing URL: " + e.getMessage());
            } catch (XMLProcessingException e) {
                throw new piDbException (77, " Couldn't dump: " + e.getMessage());
            }
        }
    }

    /**
     * Creates the store file from ldapData when none exists yet at _rootPath plus the URL's file
     * part, with a copy of ldapData as the root element. An existing file is left as it is, and
     * the cache is not touched.
     */
    public void openUserStore(UserSession piSession, Element ldapData, String xmlPath, int reserved) throws piDbException {
        String backendPath = _rootPath;
        // retrieve info on the DB to modify
        URL url;

        try {
            url = new URL(xmlPath);
        } catch (MalformedURLException e) {
            throw new piDbException(77, " Error parsing URL: " + e.getMessage());
        }
        backendPath = backendPath.concat(url.getFile());
        File fileBackend = new File(backendPath);
        if (! fileBackend.exists()) {
            try {
                Document doc = _documentBuilder.newDocument();
                Node node = _documentBuilder.copyNode(ldapData, doc);
                doc.appendChild(node);
                XMLDOMBuilder.dumpNode(doc, backendPath);
            } catch (XMLProcessingException e) {
                throw new piDbException (77, " Couldn't dump: " + e.getMessage());
            }
        }

    }

    public void syncStore(UserSession piSession, Element ldapData, String xmlPath) throws piDbException {
        // nothing to do for the XML backend
    }

    /**
     * Builds the slash path of currentNode's ancestors below the node named stopRootNode, leaving
     * out currentNode itself. For c at item/a/b/c with stop item, nodePath grows from / to b// to
     * a/b//; cutting at the last slash gives a/b/, and dropping the final character gives a/b. A
     * direct child of item gives an empty path, which is returned as ".".
     */
    private static String getXpathFromNode(Node currentNode, String stopRootNode) {
        Node parentNode = currentNode.getParentNode();
        String nodePath = "/";
        String parentName = "";
        int idx = 0;
        // The walk also stops at the document's top, where getParentNode returns null.
        while (parentNode != null && parentNode.getNodeName() != stopRootNode) {
            parentName = parentNode.getNodeName();
            parentNode = parentNode.getParentNode();
            nodePath = parentName + "/" + nodePath;
        }
        if (nodePath.lastIndexOf("/") != -1)
            nodePath = nodePath.substring(0, nodePath.lastIndexOf("/"));
        String returnValue;
        if (nodePath.length() == 0)
            returnValue = ".";
        else
            returnValue = nodePath.substring(0, nodePath.length() - 1);

        return returnValue;
    }

    public int getEntriesCount(String xmlPath)
    throws piDbException {
        String xpath = null;
        String searchPath = "";
        String filter = "";
        ArrayList result = new ArrayList();
        filter = filter.concat("entry/@entryID").concat("=").concat("'").concat("*").concat("'");
        xpath = buildSearchXpath(filter, "*");
        if (xmlPath == null) throw new piDbException(piDbException.UNKNOWN_REASON, "No search base !");
        Document doc = this.getDBDocument(xmlPath);
        if (doc == null) throw new piDbException(piDbException.XML_DB_ERROR, " Can't find DB for " + xmlPath);
        try {
            result = XPathTools.getNodesByXPath(doc, xpath);
        } catch (XSLProcessingException e) {
            throw new piDbException(77, "Error while searching in" + xmlPath + " " + e.getMessage());
        }
        if (result != null)
            return result.size();
        else
            return 0;
    }

    public int getEntriesLimit() {
        return 1;
    }
}
