package com.meltatra.iabs.soaps;

import com.meltatra.iabs.coresrv.CorePersonalStore;
import com.meltatra.iabs.coresrv.CorePersonalStoreFactory;
import com.meltatra.iabs.iabsapi.Book;
import com.meltatra.iabs.iabsapi.Entry;
import com.meltatra.iabs.iabsapi.PStoreException;
import com.meltatra.xslui.auth.UserSession;
import com.meltatra.xslui.ui.Logging;
import com.meltatra.xslui.xslutil.XMLDOMBuilder;
import com.meltatra.xslui.xslutil.XMLProcessingException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpSession;

import org.apache.soap.Constants;
import org.apache.soap.rpc.SOAPContext;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One instance serves one user. Its _ps is bound on first use to the UserSession found in the HTTP
 * session. The factory is static and shared by all instances.
 */
public class SOAPPStore {
  // names of result root elements
  public static final String BOOKLIST = "booklist";
  public static final String SEARCHRESULT = "searchresult";
  public static final String RESULT = "result";
  
  private UserSession _userSession = null;
  private CorePersonalStore _ps = null;
  private static CorePersonalStoreFactory _psFactory = new CorePersonalStoreFactory();
  /**
   * This is set only when _psFactory.init succeeds. A failed init leaves it false, so the next
   * request tries again.
   */
  private static volatile boolean _psFactoryInit = false;
  private static XMLDOMBuilder _domBuilder = null;
  static {
    try {
      _domBuilder = new XMLDOMBuilder(Logging.getLogHandler());
    } catch (XMLProcessingException e) {
      Logging.error(Logging.PSTORE, "Couldn't create XMLDOMBuilder: " + e.getMessage());
    }
  }


  public SOAPPStore() {
    _ps = null;
  }

  // operations on books
  /**
   * Lists accessible Book in PersonalStore.
   *   
   * @param context SOAPContext 
   * @param domain Specific realm
   * @return A list of Book represented by the accessible
   *         PersonalStoreEntry in "booklist" format
   * @exception throws PStoreException. 
   */ 
  public Element listBooks(SOAPContext context, String domain)
              throws PStoreException
  {
    // The store is loaded only while _ps is null. After that, this object reuses it for every
    // later call, whatever the session holds then.
    if (_ps == null) {
      loadPS(context);
    }

    //create a separate document, so that the element doesn't contained
    //in the XML file
    Document doc = _domBuilder.newDocument();
    if(doc == null) {
      throw new PStoreException(PStoreException.UNKNOWN_REASON, "soap/listBooks: failed to create document");
    }
    
    //create an element named as booklist
    Element booklist = null;
    try { 
      booklist = doc.createElement(BOOKLIST);
      doc.appendChild(booklist);
    } catch (DOMException dome) {
      throw new PStoreException(PStoreException.UNKNOWN_REASON, "soap/listBooks: failed to create element" + dome.getMessage());
    }
    
    //retrieve all the books
    Book[] books = null;
    books = _ps.listBooks(domain);
    // A null book array gives a null reply, not an empty booklist. An empty array gives an empty
    // booklist.
    if(books == null) {
      return null;
    }
    
    //fill the element
    try {
      Book b = null;
      Element book = null;
      for(int i=0; i<books.length; i++) {
        b = books[i];
        book = b.getEntryElement();
        // The book elements belong to another document. DOM rejects appendChild of a node owned by
        // a different document, so each one is copied into doc first.
        Node node = _domBuilder.copyNode(book, doc);
        booklist.appendChild(node);
      }
    } catch (XMLProcessingException le) {
        throw new PStoreException(PStoreException.UNKNOWN_REASON, "soap/listBooks: failed to add child element" + le.getMessage());
      }
    
    // The returned element is the root of its own new document, which holds only copies of the
    // books.
    return booklist;
  }
  /**
   * Get the Book Entry.
   * 
   * @param SOAPContext context SOAPContext
   * @param bookName unique name of the book
   * @return Element Element of the Book Entry.
   * @exception throws PStoreException 
   */
  public Element getBook(SOAPContext context, String bookName)
              throws PStoreException
  {
    Book book = null;
    if (_ps == null) {
      loadPS(context);
    }
    book = _ps.getBook(bookName);
    // A missing book is returned as null rather than thrown. The getDefaultBook and getEntry
    // methods do the same.
    if (book == null) {
      return null;
    }
    return book.getEntryElement();
  }
  /**
   * Add the Book Entry.
   *
   * @param context SOAPContext
   * @param bookElement Element of book 
   * @return the result of adding the book
   * @exception throws PStoreException 
   */
  public String addBook(SOAPContext context, Element bookElement) 
              throws PStoreException
  {
    if (_ps == null) {
      loadPS(context);
    }
    return _ps.addBook(bookElement);      
  }
  /**
   * Modify the Book Entry.
   * 
   * @param SOAPContext context SOAPContext
   * @param name unique name of the book
   * @param bookElement Element of book
   * @exception throws PStoreException 
   */
  public void modifyBook(SOAPContext context, String name, Element bookElement) 
              throws PStoreException
  {
    if (_ps == null) {
      loadPS(context);
    }
    _ps.modifyBook(name, bookElement);      
  }
  /**
   * Delete the Book Entry.
   * 
   * @param SOAPContext context SOAPContext
   * @param delBook unique name of the book
   * @exception throws PStoreException 
   */
  public void deleteBook(SOAPContext context, String delBook) 
              throws PStoreException
  {
    if (_ps == null) {
      loadPS(context);
    }
    _ps.deleteBook(delBook);            
  }
  /**
   * Get the default Book for entry.
   * 
   * @param SOAPContext context SOAPContext
   * @param domain the specified domain
   * @return Element of the default Book Entry.
   * @exception throws PStoreException
   */ 
  public Element getDefaultBook(SOAPContext context, String domain) 
              throws PStoreException
  {
    Book book = null;
    if (_ps == null) {
      loadPS(context);
    }
    book = _ps.getDefaultBook(domain);
    if (book == null) {
      return null;
    }
    return book.getEntryElement();
  }

  // operations on entries
  /**
   * Searches a Book.
   * 
   * @param context SOAPContext
   * @param bookName The book that will be searched on
   * @param base Passed on to the search
   * @param attributes return the following attributes with the entries returned
   *                   from the search
   * @param sortAttributes Second attribute list passed on to the search
   * @param filter Search filter
   * @return Result of search as a list of entries in "searchresult" format
   * @exception throws PStoreException
   */ 
  public Element search(SOAPContext context, String bookName,
                        String base,
                        String[] attributes,
                        String[] sortAttributes,
                        String filter) 
              throws PStoreException
  {
    if (_ps == null) {
      loadPS(context);
    }
    Document doc = _domBuilder.newDocument();
    if(doc == null) {
      throw new PStoreException(PStoreException.UNKNOWN_REASON, "soap/searchBook: failed to create document");
    }
    
    Element searchresult = null;
    try { 
      searchresult = doc.createElement(SEARCHRESULT);
      doc.appendChild(searchresult);
    } catch (DOMException dome) {
      throw new PStoreException(PStoreException.UNKNOWN_REASON, "soap/searchBook: failed to create element:" + dome.getMessage());
    }
    // A null array is passed on as a null Vector, and an empty array as an empty Vector.
    // searchBook sees the difference.
    Vector attributesVec = null;
    if (attributes != null)
      attributesVec = new Vector(Arrays.asList(attributes));
    Vector sortAttributesVec = null;
    if (sortAttributes != null)
      sortAttributesVec = new Vector(Arrays.asList(sortAttributes));

    // searchBook writes its results straight into searchresult. The element is returned after it
    // has been filled.
    _ps.searchBook(bookName, base, attributesVec, sortAttributesVec, filter, searchresult);
    return searchresult;
  }

  /**
   * This calls the chunkSize overload of searchBook, which returns a String instead of filling an
   * element. That string is returned to the caller unchanged. getPagedSearchResult and
   * stopPagedSearch take a searchId.
   */
  public  String pagedSearch(SOAPContext context, String bookName, 
    String base, String[] attrs, String[] sortAttrs, String filter,
    int chunkSize) throws PStoreException {
  if (_ps == null) {
    loadPS(context);
  }
  Element element = null;
  Vector attrsVec = null;
  if (attrs != null)
      attrsVec = new Vector(Arrays.asList(attrs));
  Vector sortAttrsVec = null;
  if (sortAttrs != null)
      sortAttrsVec = new Vector(Arrays.asList(sortAttrs));
  return _ps.searchBook(bookName, base, attrsVec, sortAttrsVec, filter,
    chunkSize);
  }
 
  /**
   * Results are written into a new "searchresult" root, the same format that search returns.
   * maxEntries is passed on to getResult unchanged.
   */
  public Element getPagedSearchResult(SOAPContext context, String searchId, 
      int  maxEntries) throws PStoreException {
    if (_ps == null) {
      loadPS(context);
    }
    Document doc = _domBuilder.newDocument();
    if(doc == null) {
      throw new PStoreException(PStoreException.UNKNOWN_REASON, 
          "soap/searchBook: failed to create document");
    }
    
    Element searchresult = null;
    try { 
      searchresult = doc.createElement(SEARCHRESULT);
      doc.appendChild(searchresult);
    } catch (DOMException dome) {
      throw new PStoreException(PStoreException.UNKNOWN_REASON, 
        "soap/searchBook: failed to create element:" + dome.getMessage());
    }
    _ps.getResult(searchId, maxEntries, searchresult);
    return searchresult;
  }
  public void stopPagedSearch(SOAPContext context, String searchId) 
    throws PStoreException 
  {
    if (_ps == null) {
      loadPS(context);
    }
    // Like the other operations, this loads the store first if needed, so it needs a logged-in
    // session.
    _ps.stopSearch(searchId);
  }

  /**
   * Find a entry with the specified entryid in the specified book.
   * 
   * @param context SOAPContext
   * @param book The specified book
   * @param entryId Requested entry id
   * @return Element of Entry.
   * @exception throws PStoreException.
   */        
  public Element getEntry(SOAPContext context, String book, String entryId) 
              throws PStoreException
  {
    if (_ps == null) {
      loadPS(context);
    }
    Entry entry = _ps.getEntry(book, entryId);
    if (entry == null) {
      return null;
    }
    return entry.getEntryElement();
  }
  /**
   * Find a entry with the specified entryid in default book.
   * 
   * @param SOAPContext context SOAPContext
   * @param entryId Requested entry id
   * @return Element of Entry.
   * @exception throws PStoreException.
   */
  public Element getEntry(SOAPContext context, String entryId) 
              throws PStoreException
  {
    if (_ps == null) {
      loadPS(context);
    }
    Entry entry = _ps.getEntry(entryId);
    if (entry == null) {
      return null;
    }
    return entry.getEntryElement();
  }
  /**
   * Add entry.
   * 
   * @param SOAPContext context SOAPContext
   * @param keyVar Keys identifying where the entry is added
   * @param entry New Entry
   * @return entryid of the added entry.
   * @exception throws PStoreException.
   */
  public String addEntry(SOAPContext context, String[] keyVar, Element entry) 
              throws PStoreException
  {
    if (_ps == null) {
      loadPS(context);
    }

    String path = null;
    return _ps.addEntry(keyVar, entry);
  }
  /**
   * Modify the Entry in the specified Book
   * 
   * @param SOAPContext context SOAPContext
   * @param bookName The specified book
   * @param entryId The specified entryid.
   * @param delta Modified entry
   * @exception throws PStoreException. 
   */
  public void modifyEntry(SOAPContext context, String bookName, 
                          String entryId, Element delta) 
              throws PStoreException
  {
    if (_ps == null) {
      loadPS(context);
    }
    _ps.modifyEntry(bookName, entryId, delta);
    return;
  }
  /**
   * Modify the Entry in the default Book
   * 
   * @param SOAPContext context SOAPContext
   * @param entryId The specified entryid.
   * @param delta Modified entry
   * @exception throws PStoreException.
   */
  public void modifyEntry(SOAPContext context, String entryId, Element delta) 
              throws PStoreException
  {
    if (_ps == null) {
      loadPS(context);
    }
    _ps.modifyEntry(entryId, delta);
    return;
  }
  /**
   * Delete the entry
   * 
   * @param SOAPContext context SOAPContext
   * @param book The specified book
   * @param entryId The specified entryid.
   * @exception throws PStoreException.
   */
  public void deleteEntry(SOAPContext context, String book,
                          String entryId) 
              throws PStoreException
  {
    if (_ps == null) {
      loadPS(context);
    }
    _ps.deleteEntry(book, entryId);
    return;
  }
   
  // operations on profiles
  /**
   * Get the profile representing properties of domain
   *
   * @param SOAPContext context SOAPContext
   * @return Element of Entry
   * @exception throws PStoreException.
   */
  public Element getProfile(SOAPContext context, String domain) 
              throws PStoreException
  {
    if (_ps == null) {
      loadPS(context);
    }
    Element profileElem = _ps.getProfile(domain);
    return profileElem;
  }
  /**
   * Modify the profile
   * 
   * @param SOAPContext context SOAPContext
   * @param domain The specified domain
   * @param prof Modified profile
   * @exception throws PStoreException.
   */
  public void modifyProfile(SOAPContext context, String domain,
                            Element prof) 
              throws PStoreException
  {
    if (_ps == null) {
      loadPS(context);
    }
    _ps.modifyProfile(domain, prof);
    return;
  }
  /**
   * Add domain in Book access-list
   * 
   * @param SOAPContext context SOAPContext
   * @param domain The specified domain
   * @param book The book in which domain is added
   * @exception throws PStoreException.
   */
  public void addBookMember(SOAPContext context, String book,
                            String domain) 
              throws PStoreException
  {
    if (_ps == null) {
      loadPS(context);
    }
    _ps.addBookMember(book, domain);
    return;
  }
  /**
   * Remove domain from Book access-list
   * 
   * @param SOAPContext context SOAPContext
   * @param domain The specified domain
   * @param book The book from which domain is removed
   * @exception throws PStoreException.
   */
  public void removeBookMember(SOAPContext context, String book,
                               String domain) 
              throws PStoreException
  {
    if (_ps == null) {
      loadPS(context);
    }
    _ps.removeBookMember(book, domain);
    return;
  }

  // group operations
  /**
   * Add a member to a group entry
   * 
   * @param SOAPContext context SOAPContext
   * @param bookName The specified bookName
   * @param entryId The group entry to which the member is added
   * @param member The member to be added to members' list of group
   * @exception throws PStoreException.
   */
  public void addGroupMember(SOAPContext context, String bookName,
                             String entryId, String member) 
              throws PStoreException
  {
    if (_ps == null) {
      loadPS(context);
    }
    _ps.addGroupMember(bookName, entryId, new String[] { member });
    return;
  }
  /**
   * Remove a member from members' list of a group entry
   * 
   * @param SOAPContext context SOAPContext
   * @param bookName The specified bookName
   * @param entryId The group entry from which the member is removed
   * @param member The member to be removed from members' list of group
   * @exception throws PStoreException.
   */
  public void removeGroupMember(SOAPContext context, String bookName,
                                String entryId, String member) 
              throws PStoreException
  {
    if (_ps == null) {
      loadPS(context);
    }
    _ps.removeGroupMember(bookName, entryId, new String[] { member });
    return;
  }

  /**
   * 
   * @param SOAPContext context SOAPContext
   * @param book The specified book
   * @param entryId The group entry to expand
   * @param attributes The attributes of the returned entries
   * @param scope The depth ( All levels or only non-group level entries ) to
   *              search in,
   *              null value indicates all levels.
   * @param filter Filter criteria used for filtering the entries returned during expansion.
   *               Example: (&(Class=Professor)(Name=s*))
   * @return "result" type of group expansion.
   * @exception throws PStoreException.
   */ 
  public Element expandGroup(SOAPContext context, String book, String entryId,
                             String[] attributes, 
                             String scope,
                             String filter) 
              throws PStoreException
  {
    if (_ps == null) {
      loadPS(context);
    }
    Document doc = _domBuilder.newDocument();
    if(doc == null) {
      throw new PStoreException(PStoreException.UNKNOWN_REASON, "soap/searchBook: failed to create document");
    }
    
    Element searchresult = null;
    try { 
      // This root is named "result", not "searchresult", even though the error messages say
      // searchBook.
      searchresult = doc.createElement(RESULT);
      doc.appendChild(searchresult);
    } catch (DOMException dome) {
      throw new PStoreException(PStoreException.UNKNOWN_REASON, "soap/searchBook: failed to create element:" + dome.getMessage());
    }
    Vector attributesVec = null;
    if (attributes != null)
      attributesVec = new Vector(Arrays.asList(attributes));

    _ps.expandGroup(book, entryId, attributesVec, scope, filter, searchresult);
    return searchresult;
  }

  // import and export operations
  public Element importEntry(SOAPContext context, String book,
                             String entryId, Element datahandler)             throws PStoreException
  {
    if (_ps == null) {
      loadPS(context);
    }
    Document doc = _domBuilder.newDocument();
    if(doc == null) {
      throw new PStoreException(PStoreException.UNKNOWN_REASON, "soap/importEntry: failed to create document");
    }
    
    Element searchresult = null;
    try { 
      // This root name is a literal, not one of the class constants.
      searchresult = doc.createElement("SOAPRESULT");
      doc.appendChild(searchresult);
      Element importedEntry = null;
    } catch (DOMException dome) {
      throw new PStoreException(PStoreException.UNKNOWN_REASON, "soap/importEntry: failed to create element:"+dome.getMessage());
    }

    InputStream is = null;
    // The stream is handed to importEntry and is not closed in this method.
    try {
      // the call is literal XML, so the data is not handed in: it is the message's attachment,
      // the part after the envelope
      is = context.getBodyPart(1).getDataHandler().getInputStream();
    } catch (Exception ioe) {
      throw new PStoreException(PStoreException.UNKNOWN_REASON, "soap/importEntry: failed to get InputStream:"+ioe.getMessage());
    }

    // importEntry fills searchresult, and that element is what the client gets back.
    _ps.importEntry(book, entryId, is, searchresult);

    return searchresult;
  }

  public byte[] exportEntry(SOAPContext context, String book, String entryId, 
                            String options, String profile)
              throws PStoreException
  {
    if (_ps == null) {
      loadPS(context);
    }

    // The whole export is held in memory and then returned as one byte array.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    _ps.exportEntry(book, entryId, options, profile, baos);

    return baos.toByteArray();
  } 
  // ping
  public String ping(SOAPContext context, String input)
              throws PStoreException
  {
    // No store is loaded here, so ping works without a logged-in session and echoes input
    // unchanged.
    return input;
  }
  // utility methods
  private void loadPS(SOAPContext context) throws PStoreException {
    if (!_psFactoryInit) {
       initFactory(context);
    }
    HttpSession session = (HttpSession)context.getProperty(Constants.BAG_HTTPSESSION);
    // The user session is read from the HTTP session under this attribute name. Any request
    // without it fails as "login failed".
    _userSession = (UserSession)session.getAttribute("com.meltatra.xslui.ui.usersession");
    if (_userSession == null) {
      throw new PStoreException(PStoreException.UNKNOWN_REASON, "soap/loadPS: login failed");
    }
    // The store is opened for the domain of the logged-in user. The domain arguments of the
    // individual operations do not affect this.
    _ps = (CorePersonalStore) _psFactory.newSessionObject(_userSession, _userSession.getDomain());
    if (_ps == null) {
      throw new PStoreException(PStoreException.UNKNOWN_REASON, "soap/loadPS: failed to load PersonalStore");
    }
  }

  private static synchronized void initFactory(SOAPContext context) throws PStoreException {
    // The flag is checked again here because loadPS tests it before calling, outside this method.
    if (!_psFactoryInit) {
      HttpServlet servlet = (HttpServlet)context.getProperty(Constants.BAG_HTTPSERVLET);
      ServletContext servletContext = servlet.getServletContext();
      String webAppPath = servletContext.getRealPath("/");
      // The config root is WEB-INF/config under the web app's real path. For example, a real path
      // of /srv/app/ gives /srv/app/WEB-INF/config.
      File iabsRoot = new File(webAppPath, "WEB-INF/config");
      // initialize logging
      new Logging(servletContext);

      // The flag takes the result of init, so it becomes true only on success. A false result
      // throws, and the flag stays false.
      _psFactoryInit = _psFactory.init(iabsRoot);
      if(!_psFactoryInit) {
        throw new PStoreException(PStoreException.UNKNOWN_REASON, "soap/initFactory: Can't initialize PS Factory");
      }
    }
  }

  public Integer getEntriesCount(SOAPContext context) throws PStoreException {
    Integer returnResult = null;

    if(_ps == null) {
      loadPS(context);
    }
    // The int count is boxed because the SOAP method returns an Integer.
    returnResult = new Integer(_ps.getEntriesCount());
    return returnResult;
  }

  public void logout(SOAPContext context) throws PStoreException {
    HttpSession session = (HttpSession)context.getProperty(Constants.BAG_HTTPSESSION);
    // Only the HTTP session is invalidated. The _ps and _userSession of this object are left as
    // they are.
    session.invalidate();
  }
}
