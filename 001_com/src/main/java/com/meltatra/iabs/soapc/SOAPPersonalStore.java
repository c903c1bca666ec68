/*
 * Maps the PersonalStore interface onto the SOAP calls of its superclass. It turns Vector field
 * lists into String arrays and puts the server's DOM results under elements the caller supplies.
 * Searches, paged results and group expansion copy the children of the server's result element
 * under the caller's element, and searches also copy its attributes; getEntry copies the whole
 * entry element, appends it and wraps it in a new Entry. One static XMLDOMBuilder, created when
 * the class loads, does every node copy here. Paged searches run in order: searchBook with
 * entriesPerPage returns an id, getResult fetches pages by that id, and stopSearch ends it.
 */
package com.meltatra.iabs.soapc;

import com.meltatra.iabs.iabsapi.Entry;
import com.meltatra.iabs.iabsapi.PStoreException;
import com.meltatra.iabs.iabsapi.PersonalStore;
import com.meltatra.xslui.ui.Logging;
import com.meltatra.xslui.xslutil.XMLDOMBuilder;
import com.meltatra.xslui.xslutil.XMLProcessingException;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*******************************************************************************
 * This implements the PersonalStore interface using SOAP.
 * It accesses a remote SOAP PersonalStore Server.
 *******************************************************************************/

public class SOAPPersonalStore extends SOAPClientPStore
    implements PersonalStore {

  /**
   * Shared by all instances and set once in the static block below; if its construction throws,
   * the error is only logged and no exception leaves class loading.
   */
  private static XMLDOMBuilder _domBuilder = null;

  static {
    try {
      _domBuilder = new XMLDOMBuilder(Logging.getLogHandler());
    } catch(XMLProcessingException e) {
      Logging.error(Logging.PSTORE, 
          "Couldn't create XMLDOMBuilder: " + e.getMessage());
    }
  }

  public SOAPPersonalStore(String baseUrl,
                           String user,
                           String login)
      throws PStoreException {

	super(baseUrl, user, login);

  }


  public SOAPPersonalStore(String baseUrl)
      throws PStoreException { super(baseUrl); }
  /**
   * Only records the path; the factory calls this right after the constructor.
   */
  public void init(File configPath) { _configPath = configPath; }

  public void searchBook(String book,
				         String base,
				         Vector fields,
				         Vector sortFields,
				         String filter,
				         Element element)
		throws PStoreException {

	// A null Vector stays a null array rather than becoming an empty one, so the server call sees
	// null; toArray with a String[0] template needs every element to be a String, or it throws
	// ArrayStoreException.
	String[] fieldsArray = null;
	if (fields != null) {
	  fieldsArray = (String[])fields.toArray(new String[0]);
	}
	String[] sortFieldsArray = null;
	if (sortFields != null) {
	  sortFieldsArray = (String[])sortFields.toArray(new String[0]);
	}
	// When the server returns null, the method returns at once and the caller's element is left
	// unchanged.
	Element searchResultElement = super.search(book, base, fieldsArray, 
											  sortFieldsArray, filter);

	if (searchResultElement == null) {
	  return;
	}

	Document document = element.getOwnerDocument();
	try {
	  // Children are copied before attributes; a failure here leaves any children already appended
	  // in place and skips the attribute copy.
	  copyChildren(searchResultElement, element);
	} catch (XMLProcessingException e) {
	  throw new PStoreException(PStoreException.UNKNOWN_REASON,
		    "soap/searchBook: failed to copy element:" + e.getMessage());
	}

	// copy attributes, like returned count
	try {
	  // setAttributeNode replaces any attribute of the same name that the caller's element already
	  // had, so server values such as the returned count win.
	  copyAttributes(searchResultElement, element);
	} catch (XMLProcessingException e) {
	  throw new PStoreException(PStoreException.UNKNOWN_REASON,
		    "soap/searchBook: failed to copy attributes:" + e.getMessage());
	}
  }

  public String searchBook(String book,
				         String base,
				         Vector fields,
				         Vector sortFields,
				         String filter,
				         int entriesPerPage)
		throws PStoreException {

	String[] fieldsArray = null;
	if (fields != null) {
	  fieldsArray = (String[])fields.toArray(new String[0]);
	}
	String[] sortFieldsArray = null;
	if (sortFields != null) {
	  sortFieldsArray = (String[])sortFields.toArray(new String[0]);
	}
	// No results are fetched here; the returned id is the handle that getResult and stopSearch
	// take later.
	String id = super.pagedSearch(book, base, fieldsArray, sortFieldsArray, 
								  filter, entriesPerPage);
 
    return id;

  }

  public void getResult(String id, int first, Element resultElement)
		  throws PStoreException {

	// The id and first are passed through unchanged to the server, and the page is put under
	// resultElement in the same way as searchBook, children first and then attributes.
	Element getResResultElement = super.getPagedSearchResult(id, first);

	if (getResResultElement == null) {
	  return;
	}

	Document document = resultElement.getOwnerDocument();
	try {
	  copyChildren(getResResultElement, resultElement);
	} catch (XMLProcessingException e) {
	  throw new PStoreException(PStoreException.UNKNOWN_REASON, 
		    "soap/getResult: failed to copy element:" + e.getMessage());
	}

	// copy attributes, like returned count
	try {
	  copyAttributes(getResResultElement, resultElement);
	} catch (XMLProcessingException e) {
	  throw new PStoreException(PStoreException.UNKNOWN_REASON,
		    "soap/searchBook: failed to copy attributes:" + e.getMessage());
	}
  }

  public void stopSearch ( String id ) throws PStoreException {
	// Ends the server-side paged search for this id.
	super.stopPagedSearch ( id );
  }


  public Entry getEntry(String userId, 
                        String entryId, 
                        Element resultElement)
        throws PStoreException {
            
    // Either a null entry or an entry without an element makes this return null and leaves
    // resultElement untouched.
    Entry serverReturnedEntry = super.getEntry(userId,entryId );
    if (serverReturnedEntry == null) {
      return null;
    }

    Element serverReturnedEntryElement  = 
      serverReturnedEntry.getEntryElement();
    if (serverReturnedEntryElement == null) {
      return null;
    }

    com.meltatra.iabs.iabsapi.Entry entry = null;
    Element addedElement = null;
    Document document = resultElement.getOwnerDocument();

    try {
      // The node is built in the caller's document because DOM rejects appending a node owned by
      // another document (WRONG_DOCUMENT_ERR).
      addedElement = (Element)_domBuilder.copyNode(serverReturnedEntryElement,
                                                   document);
    } catch (XMLProcessingException e) {
      throw new PStoreException(PStoreException.UNKNOWN_REASON, 
          	"soap/getEntry: failed to create element:" + e.getMessage());
    }
    resultElement.appendChild(addedElement);
    // The returned Entry is built on the appended element inside the caller's tree, not on the
    // server's element.
    entry = new Entry(addedElement);
    return entry;
  }

  public Entry getEntry(String userId, 
                        Element resultElement)
        throws PStoreException {
            
    // Same steps as the three-argument getEntry; only the server lookup differs, taking just the
    // user id.
    Entry serverReturnedEntry = super.getEntry(userId);
    if (serverReturnedEntry == null) {
      return null;
    }

    Element serverReturnedEntryElement  = 
      serverReturnedEntry.getEntryElement();
    if (serverReturnedEntryElement == null) {
      return null;
    }

    com.meltatra.iabs.iabsapi.Entry entry = null;
    Element addedElement = null;
    Document document = resultElement.getOwnerDocument();

    try {
      addedElement = (Element)_domBuilder.copyNode(serverReturnedEntryElement,
                                                  document);
    } catch (XMLProcessingException e) {
      throw new PStoreException(PStoreException.UNKNOWN_REASON, 
          	"soap/getEntry: failed to create element:" + e.getMessage());
    }
    resultElement.appendChild(addedElement);
    entry = new Entry(addedElement);
    return entry;
  }


  public void expandGroup(String book,
                          String base,
                          Vector fields,
                          String addressId,
			  String groupAttr,
                          Element element)
                throws PStoreException {

	Element resultElement = null;

	String[] fieldsArray = null;
	if (fields != null) {
	  fieldsArray = (String[])fields.toArray(new String[0]);
	}
        // Only the children of the result are copied below; unlike the search methods, its
        // attributes are not carried over.
        resultElement = super.expandGroup(book, base,
                                          fieldsArray,
                                          addressId, groupAttr);
	if (resultElement == null) {
	  return;
	}

	Document document = element.getOwnerDocument();
	try {
	  copyChildren(resultElement, element);
	} catch (XMLProcessingException e) {
	  throw new PStoreException(PStoreException.UNKNOWN_REASON, 
	      "soap/expandGroup: failed to create element:" + e.getMessage());
	}
  }


  public void expandGroups(Element searchResultElement,
                           Vector addresses,
			   String parentDn,
			   String groupAttr)
                throws PStoreException {

  }


  // utility method to copy every child node of one node ("from")
  // into the document of another node ("to") and append it there.
 private void copyChildren(Node from, Node to)
	  throws XMLProcessingException {
	Document document = to.getOwnerDocument();

	NodeList fromChildNodes = from.getChildNodes();
	// getLength is read again on each pass; appending to "to" does not change the "from" list, so
	// the loop visits each original child once.
	for (int i = 0;  
		 (fromChildNodes.getLength() != 0) && (i < fromChildNodes.getLength());
		 i++) {

	  // Null items are skipped, and a null copy below is not appended, so "to" may receive fewer
	  // nodes than "from" holds.
	  if (fromChildNodes.item(i) == null) continue;

	  Node copyNode = _domBuilder.copyNode(fromChildNodes.item(i), document);
	  if (copyNode != null) {
		to.appendChild(copyNode);
	  }
	}
  }

  // utility method to copy all the attributes from one element ("from")
  // to another element ("to").
  private void copyAttributes(Element from, Element to)
	  throws XMLProcessingException {
	Document document = to.getOwnerDocument();

	NamedNodeMap fromAttributes = from.getAttributes();
	
	// Each attribute is copied into the target's document and set with setAttributeNode, replacing
	// a same-named attribute on "to".
	for (int i = 0; i < fromAttributes.getLength(); i++) {

	  Attr copyNode = 
	    (Attr)_domBuilder.copyNode(fromAttributes.item(i), document);
	  if (copyNode != null) {
		to.setAttributeNode(copyNode);
	  }
	}
  }

  public String addProfile( Element profileElement )
	throws PStoreException {
	return null;
  }

  // The SOAP service takes no order check and no entry ID: the overloads below that carry
  // them call the plain service methods, and the server picks the entry ID.
  public String addBook(Element bookElement, boolean docCheck) throws PStoreException {
	return addBook(bookElement);
  }

  public void modifyBook(String entryID, Element bookElement, boolean docCheck)
		throws PStoreException {
	modifyBook(entryID, bookElement);
  }

  public String addEntry(String[] bookEntryIDs, Element entryElement, String entryID,
		boolean docCheck) throws PStoreException {
	return addEntry(bookEntryIDs, entryElement);
  }

  public void modifyEntry(String bookEntryID, String entryID, Element modifyElt,
		boolean docCheck) throws PStoreException {
	modifyEntry(bookEntryID, entryID, modifyElt);
  }

  public void modifyEntry(String entryID, Element modifyElt, boolean docCheck)
		throws PStoreException {
	modifyEntry(entryID, modifyElt);
  }

  // The service adds and removes one group member per call.
  public boolean addGroupMember(String bookEntryID, String groupEntryID,
		String[] memberEntryIDs) throws PStoreException {
	// An empty array makes no calls and returns true; if one call throws, the loop stops and the
	// members added before it stay added.
	for (int i = 0; i < memberEntryIDs.length; i++) {
	  addGroupMember(bookEntryID, groupEntryID, memberEntryIDs[i]);
	}
	return true;
  }

  public boolean removeGroupMember(String bookEntryID, String groupEntryID,
		String[] memberEntryIDs) throws PStoreException {
	// Same per-member pattern as addGroupMember: earlier removals stand if a later one throws, and
	// an empty array returns true without calls.
	for (int i = 0; i < memberEntryIDs.length; i++) {
	  removeGroupMember(bookEntryID, groupEntryID, memberEntryIDs[i]);
	}
	return true;
  }

  // Not offered by the SOAP service; the same answers as the WABP client gives.
  public void expandGroup(String bookEntryID, Element groupElement, Vector expandedAttrs,
		Vector multiValuedAttrs, String sortBy, Element resElt) throws PStoreException {
  }

  public void searchDeletedEntries(boolean searchForDeletedEntries) {
  }

  public int purgeEntries(String bookEntryID, boolean isPurgeWholeBook, int tableUsed,
		int numDays) throws PStoreException {
	return 0;
  }

  public Hashtable purgeAll(int days) throws PStoreException {
	return null;
  }

  public Element getUserPrefs() {
	return null;
  }

  public void disconnect() throws PStoreException {
        // Delegates to the superclass to close the SOAP connection.
        super.disconnect();
  }

  private SOAPClientPStore _SoapClient = null;
  private File _configPath;
}
