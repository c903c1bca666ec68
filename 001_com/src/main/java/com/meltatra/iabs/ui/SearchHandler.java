package com.meltatra.iabs.ui;

import com.meltatra.iabs.iabsapi.Book;
import com.meltatra.iabs.iabsapi.PStoreException;
import com.meltatra.iabs.iabsapi.PersonalStore;
import com.meltatra.xslui.ui.ElementHandler;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Expands a presentation element by appending a "searchresult" child and filling it from one book
 * of the session's Personal Store. Failures are reported through an "error" attribute on that
 * element, never through errorRootElt.
 */
public class SearchHandler extends ElementHandler {
  /**
   * Shows how to get field values using request params and element
   * attributes.  The values, extracted using request.getParameter(),
   * are defined in the XSL file, the ones extracted from element
   * attributes are defined in the XML file.
   *
   * In addition, this code shows how to avoid duplicating the default
   * values for the parameters, since it is possible to set a default
   * value for it in the XML file.
   *
   * Note: some parameters should be set in any place except XSL files,
   * such as the user cookie associated with the session.
   *
   * @param request Provides information about the HTTP request.
   *
   * @param xmlElt Presentation Element.
   *
   * @param errorRootElt Error DOM Element to append errors to.
   */
  
  public void expand(HttpServletRequest request, Element xmlElt,
                     Element errorRootElt) {
    
    PersonalStore pStore = null;
    
    // Check the session
    HttpSession session = request.getSession(false);
    if (session == null) {
      _logHandler.error("ExportHandler.expand: null session");
      xmlElt.setAttribute("error", "null session");
      return;
    }
    if (xmlElt == null) {
      _logHandler.error("ExportHandler.expand: null XML Element");
      return;
    }

    Document xmlDoc = xmlElt.getOwnerDocument();
    if (xmlDoc == null) {
      _logHandler.error("ExportHandler.expand: null XML Doc");
      return;
    }

    // Get the Personal Store from the session
    pStore = (PersonalStore) session.getAttribute("com.meltatra.iabs.pstore");
    if (pStore == null) {
      _logHandler.error("SearchHandler.expand: null pStore");
      xmlElt.setAttribute("error", "null pStore");
      return;
    }
    
    String filter;
    // Book type, filter and sort order are resolved the same way: request parameter first, then
    // the element attribute, then a fixed default. An empty string counts as absent at each step.
    String bookType = request.getParameter("booktype");
    
    /*
     * see if the bookType name is the request param (take the request
     * param because front-end says so), if not, then see if the
     * element has an attribute named bookType
     */
    if ((bookType == null) || (bookType.length() <= 0)) {
      bookType = xmlElt.getAttribute("booktype");
      if ((bookType == null) || (bookType.length() <= 0)) {
        /* should we report an error if the param and the attr are empty ? */
        bookType = "abook";
      }
    }
    
    // When no bookid is given, the search runs on the default book of the resolved book type. If
    // that book cannot be found, expansion ends with an error attribute.
    String currentBookID = request.getParameter("bookid");
    if ((currentBookID == null) || (currentBookID.length() == 0)) {
      Book defaultBook;
      // Search default Book
      try {
        defaultBook = pStore.getDefaultBook(bookType);
      } catch (PStoreException pe) {
        _logHandler.error("SearchHandler.expand: couldn't get default Book :" +
                          pe.getReason() + " : " + pe.getMessage());
        xmlElt.setAttribute("error", 
                            "Error " + pe.getReason() + " : " 
                            + pe.getMessage());
        return;
      }
      if (defaultBook == null) {
        _logHandler.error("SearchHandler.expand: no default book");
        xmlElt.setAttribute("error", "no default book");
        return;
      }
      currentBookID = defaultBook.getEntryID();
    }

    filter = request.getParameter("filter");
    if ((filter == null) || (filter.length() == 0)) {
      filter = xmlElt.getAttribute("filter");
      if ((filter == null) || (filter.length() == 0)) {
        // The defaults match every entry that has a display name and sort on that field.
        filter = "entry/displayname=*";
      }
    }

    String sortBy = request.getParameter("sortby");
    if ((sortBy == null) || (sortBy.length() == 0)) {
      sortBy = xmlElt.getAttribute("sortby");
      if ((sortBy == null) || (sortBy.length() == 0)) {
        sortBy = "+entry/displayname";
      }
    }

    Vector entryType = null;
    // The type list comes only from the element attribute, never from the request. It is split on
    // commas, so "a,b" gives ["a", "b"], "a,,b" gives ["a", "", "b"], and a trailing comma adds an
    // empty last item. An absent or empty attribute leaves entryType null.
    String typeList = xmlElt.getAttribute("type");
    if (typeList != null && typeList.length() > 0) {
        int index = 0;
        int newIndex = 0;
        entryType = new Vector();
        while ((newIndex = typeList.indexOf(",", index)) != -1) {
            entryType.add(typeList.substring(index, newIndex));
            index = newIndex + 1;
        }
        entryType.add(typeList.substring(index));
    }

    // Create element search result
    Element searchResult = null;
    try {
      // The result element is attached before the search so that searchBook fills it in place. If
      // the search fails, the empty searchresult stays attached next to the error attribute.
      searchResult = xmlDoc.createElement("searchresult");
      xmlElt.appendChild(searchResult);
    } catch (DOMException de) {
      _logHandler.error("ExportHandler.expand: searchresult creation returned : " +
                        de.getMessage());
      xmlElt.setAttribute("error", "Error : " + de.getMessage());
      return;
    }

    if (searchResult == null) {
      _logHandler.error("ExportHandler.expand: searchResult is null after creation");
      xmlElt.setAttribute("error", "Error: searchResult is null after creation");
      return;
    }

    // Launch search
    try {
      pStore.searchBook(currentBookID, filter, null, entryType, sortBy, searchResult);
    } catch (PStoreException pe) {
      _logHandler.error("SearchHandler.expand: searchBook returned: " +
                        pe.getReason() + " : " + pe.getMessage());
      xmlElt.setAttribute("error", 
                          "Error " + pe.getReason() + ": " + pe.getMessage());
      return;
    }
    return;
  }
}
