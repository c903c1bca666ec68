package com.meltatra.iabs.wabpc;

import com.meltatra.iabs.iabsapi.Entry;
import com.meltatra.iabs.iabsapi.PStoreException;
import com.meltatra.iabs.iabsapi.PersonalStore;
import com.meltatra.xslui.ui.Logging;
import com.meltatra.xslui.xslutil.XMLDOMBuilder;
import com.meltatra.xslui.xslutil.XMLProcessingException;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class <B>WABPPersonalStore</B> implements the iabsapi.PersonalStore
 * interface for a WABP client.
 *
 * Instantiate a new WABPPersonalStore with the provided constructor.
 */
class WABPPersonalStore extends WABPClientPStore
                     implements PersonalStore {
                     
   private WABPClientPStore _wabpClient = null;
   private File _configPath;
   
   // An XMLDOMBuilder that can be used to manipulate XML document
   // trees.
   private static XMLDOMBuilder _domBuilder = null;
   
   static {
      /*
       * Create the XMLDOMBuilder that can be used to manipulate
       * XML trees without having to create the new XMLDOMBuilder
       * in each method.
       */
      try {
         // A failure is only logged, and _domBuilder then stays null for every instance of the
         // class.
         _domBuilder = new XMLDOMBuilder(Logging.getLogHandler());
      } catch(XMLProcessingException xpe) {
         Logging.error(Logging.PSTORE, "Couldn't create XMLDOMBuilder: " + xpe.getMessage());
      }
   }
   
   public String addProfile(Element profileElt) throws PStoreException {return null;}
   
   /**
    * Only stores the path; no other setup happens here.
    */
   public void init(File configPath) {
      _configPath = configPath;
   }
   
   /**
    * Creates a WABP Personal Store object.
    *
    * @param   serverURL a string containing the URL of the 
    *           Personal Store.
    *
    * @exception PStoreException if the Personal Store is not available
    */
  public WABPPersonalStore(String serverURL) throws PStoreException {
      // A PStoreException from the client constructor propagates, so the caller gets no instance.
      super(serverURL);
   }

   /**
    * Search the personal, group, or publishable address book.
    *
    * @see PersonalStore#searchBook
    */
  public void searchBook(String bookEntryID, String filter,
                         Vector retFields, Vector entryType, String sortBy,
                         Element resElt) throws PStoreException {
     // A null Vector stays a null array. toArray(new String[0]) throws ArrayStoreException if any
     // element is not a String.
     String[] sRetFields = null;
     if (retFields != null) {
        sRetFields = (String[]) retFields.toArray(new String[0]);
     }
     String[] sEntryType = null;
     if (entryType != null) {
        sEntryType = (String[]) entryType.toArray(new String[0]);
     }
     Element soapSearchElt = super.search(bookEntryID, filter, sRetFields,
                                          sEntryType, sortBy);
     // A null result leaves resElt untouched and raises no error.
     if (soapSearchElt == null)
        return;
		  
     Document resultTree = resElt.getOwnerDocument();
     Element tmpElt = null;
     try {
        // Children are copied before attributes. If the attribute copy fails, the copied children
        // stay in resElt. Copy failures become PStoreException code 20.
        _domBuilder.copyChildren(soapSearchElt, resElt);
     } catch (XMLProcessingException e) {
	throw new PStoreException(PStoreException.UNKNOWN_REASON, 
                                          "soap/searchBook: failed to copy element:"+
                                          e.getMessage());
     }
     try {
        _domBuilder.copyAttributes(soapSearchElt, resElt);
     } catch (XMLProcessingException e) {
	throw new PStoreException(PStoreException.UNKNOWN_REASON, 
                                          "soap/searchBook: failed to copy attributes:"+
                                          e.getMessage());
     }
  }

  public void searchDeletedEntries(boolean enable) {
  }

   /**
    * Launch a paged search in the personal, group, or publishable address book.
    *
    * @see PersonalStore#searchBook
    *
    * @return the ID of the created paged search if OK
    */
  public String searchBook(String bookEntryID, String filter,
                           Vector retFields, Vector entryType, String sortBy,
                           int entriesPerPage) throws PStoreException {
     String res = null;

     String[] sRetFields = null;
     if (retFields != null) {
        sRetFields = (String[]) retFields.toArray(new String[0]);
     }
     String[] sEntryType = null;
     if (entryType != null) {
        sEntryType = (String[]) entryType.toArray(new String[0]);
     }
     // The search ID from the client is returned unchanged, including null.
     res = super.pagedSearch(bookEntryID, filter, sRetFields,
	  	             sEntryType, sortBy, entriesPerPage);
     return res;
   }

   /**
    * Get the result of a paged search.
    *
    * @see PersonalStore#getResult
    */
   public void getResult(String searchID, int firstEntry, Element resElt)
	throws PStoreException {
     // A null page result leaves resElt untouched.
     Element soapSearchElt = super.getPagedSearchResult(searchID, firstEntry);
     if (soapSearchElt == null)
       return;

     Document resultTree = resElt.getOwnerDocument();
     try {
        _domBuilder.copyChildren(soapSearchElt, resElt);
     } catch (XMLProcessingException e) {
	throw new PStoreException(PStoreException.UNKNOWN_REASON, 
                                          "soap/getResult: failed to copy element:"+
                                          e.getMessage());
     }
     try {
        _domBuilder.copyAttributes(soapSearchElt, resElt);
     } catch (XMLProcessingException e) {
	throw new PStoreException(PStoreException.UNKNOWN_REASON, 
                                          "soap/searchBook: failed to copy attributes:"+
                                          e.getMessage());
     }
   }

	/**
	 * Stops the executing search.
	 *
	 * @see PersonalStore#stopSearch
	 */
	public void stopSearch(String searchID)
		throws PStoreException {
     super.stopPagedSearch(searchID);
   }

   /**
    * Gets the whole XML tree associated to the entry identified by its id 
    * in the specified book.
    *
    * @see PersonalStore#getEntry
    */
   public Entry getEntry(String bookEntryID, String entryID, Element resElt) 
                    throws PStoreException {
     // A null entry or a null entry element returns null and leaves resElt unchanged.
     Entry soapEntry = super.getEntry(bookEntryID, entryID);
     // get the Result Element out of the method result
     if (soapEntry == null)
       return(null);

    Element soapEntryElt = soapEntry.getEntryElement();
    if (soapEntryElt == null) {
      return(null);
    }
    Document resultTree = resElt.getOwnerDocument();
    Element newEntryElt = null;
    try {
       // The copy is made in resElt's owning document because DOM appendChild rejects nodes that
       // belong to another document.
       newEntryElt = (Element) _domBuilder.copyNode(soapEntryElt, 
        	                                    resultTree);
    } catch (XMLProcessingException e) {
       throw new PStoreException(PStoreException.UNKNOWN_REASON, 
                                 "soap/getEntry: failed to create element:"+
                                 e.getMessage());
    }
    // The copy is appended as resElt's last child, and the returned Entry wraps that copy rather
    // than the client's element.
    resElt.appendChild(newEntryElt);
    Entry entry = new Entry(newEntryElt);
    return entry;
   }

   /**
    * Gets the whole XML tree associated to the entry identified by its id.
    *
    * @see PersonalStore#getEntry
    */
   public Entry getEntry(String entryID, Element resElt) 
                    throws PStoreException {
     // Same as the book-scoped getEntry, without a book ID.
     Entry soapEntry = super.getEntry(entryID);
     // get the Result Element out of the method result
     if (soapEntry == null)
       return(null);

    Element soapEntryElt = soapEntry.getEntryElement();
    if (soapEntryElt == null) {
      return(null);
    }
    Document resultTree = resElt.getOwnerDocument();
    Element newEntryElt = null;
    try {
       newEntryElt = (Element) _domBuilder.copyNode(soapEntryElt, 
        	                                    resultTree);
    } catch (XMLProcessingException e) {
       throw new PStoreException(PStoreException.UNKNOWN_REASON, 
                                 "soap/getEntry: failed to create element:"+
                                 e.getMessage());
    }
    resElt.appendChild(newEntryElt);
    Entry entry = new Entry(newEntryElt);
    return entry;
   }

   /**
    * Purges entries; always returns 0.
    */
   public int purgeEntries(String bookId, boolean forcedPurge,
	   	           int purgeInterval, int expirePeriod)
        throws PStoreException {
     return(0);
    }
    
    public Hashtable purgeAll(int prexpire)
            throws PStoreException {
		  // Always returns null, so callers must accept a null table.
		  return(null);
	    }


  /**
   * Get the user's preferences
   * 
   * @return null
   */
   public Element getUserPrefs() {return null;}
  
   /**
    * returns a list of member entry IDs
    *
    * @see PersonalStore#expandGroup
    */
   public void expandGroup(String bookEntryID, String entryID, Vector entryType, 
                           String sortBy, String noExpandOnXPath, 
                           Element result) throws PStoreException {
     Element dummyElement = null;
     String[] sEntryType = null;
     if (entryType != null) {
        sEntryType = (String[]) entryType.toArray(new String[0]);
     }
     // Only the children of the returned element are copied; unlike searchBook, its attributes are
     // not.
     dummyElement = super.expandGroup(bookEntryID, entryID, sEntryType, 
                                      sortBy, noExpandOnXPath);
     
     if (dummyElement == null)
       return;

     Document resultTree = result.getOwnerDocument();
     Element tmpElt = null;
     try {
        _domBuilder.copyChildren(dummyElement, result);
     } catch (XMLProcessingException e) {
	throw new PStoreException(PStoreException.UNKNOWN_REASON, 
                                          "soap/expandGroup: failed to create element:"+
                                          e.getMessage());
     }
  }

   /**
    * returns a list of member entry IDs
    *
    * @see PersonalStore#expandGroup
    */
  public void expandGroup(String bookEntryID, 
                          Element entry, Vector retFields, Vector entryType,
                          String sortBy, Element result) throws PStoreException {
  }  

   /**
    * expand "group" elements contained in given element
    *
    * @see PersonalStore#expandGroup
    */
  public void expandGroups(Element parentElement, Vector entryType, 
                           String sortBy, String noExpandOnXPath) 
                   throws PStoreException {
  }

   /**
    * Notify logoff .
    */
  public void disconnect() throws PStoreException {
      // Delegates logoff to the client.
      super.disconnect();
   }
}
