package com.meltatra.iabs.ui;

import com.meltatra.iabs.iabsapi.Book;
import com.meltatra.iabs.iabsapi.Entry;
import com.meltatra.iabs.iabsapi.PStoreException;
import com.meltatra.iabs.iabsapi.PersonalStore;
import com.meltatra.xslui.ui.ElementHandler;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Returns entry for a given group entry
 *
 */
public class ExpandedGroupMembersHandler extends ElementHandler {

    
    /** 
     *Expands the group members
     * @param request HTTP Servlet Request
     * @param xmlElt XML element
     * @param errorRootElt Error Root Element
     */
    public void expand(HttpServletRequest request, Element xmlElt, Element errorRootElt) {

      //Retrieve the session
	    HttpSession session = request.getSession(false);
      // getSession(false) never creates a session, so a request without one stops here. This and
      // the other early checks only log; neither element is changed.
      if (session == null) {
        _logHandler.error("ExpandedGroupMembersHandler.expand: null session");
        return;
      }
      if (xmlElt == null) {
        _logHandler.error("ExpandedGroupMembersHandler.expand: null XML Element");
        return;
      }
      if (errorRootElt == null) {
          _logHandler.error("ExpandedGroupMembersHandler.expand: null Error Element");
          return;
      }
      Document xmlDoc = xmlElt.getOwnerDocument();
      if (xmlDoc == null) {
        _logHandler.error("ExpandedGroupMembersHandler.expand: null XML Doc");
        return;
      }
      Document errorDoc = errorRootElt.getOwnerDocument();
      if (errorDoc == null) {
          _logHandler.error("ExpandedGroupMembersHandler.expand: null Error Doc");
          return;
      }

      // Personal Store object initialisation
      PersonalStore pStore = (PersonalStore) session.getAttribute("com.meltatra.iabs.pstore");
        if (pStore == null) {
          _logHandler.error("ExpandedGroupMembersHandler.expand: null pStore");
      return;
      }

     // check if we should expand a group
     boolean expandSelectedGroup = false;
     // check if pstore.expandgroupforaction is set to 1
     String field = request.getParameter("expandgroupforaction");
     // Expansion happens only when expandgroupforaction is exactly "1". Any other value, or no
     // value, returns without writing anything to xmlElt or the error document.
     if ((field != null) && (field.equals("1")) ) {
        expandSelectedGroup = true;
     } else {
         return;
     }
     
      // Parameter Retrieval
      // get Book ID
      String sBookID = request.getParameter("bookid");
      // The book is resolved in this order: the bookid parameter, the booktype parameter, the
      // element's booktype attribute, then "abook". Without a bookid, the default book of that
      // type supplies the id.
      if ((sBookID == null) || (sBookID.length() == 0)) {
        // check if booktype parameter is set
        String bookType = request.getParameter("booktype");
        if ((bookType == null) || (bookType.length() <= 0)) {
          // check if booktype attribute is set
          bookType = xmlElt.getAttribute("booktype");
          // if booktype attribute is not set set bookType to default value
          if ((bookType == null) || (bookType.length() <= 0))
            bookType = "abook";
        }

        // Use default datatable
        Book defaultBook = null;
        try {
          defaultBook = pStore.getDefaultBook(bookType);
        } catch (PStoreException pe) {
          _logHandler.error("ExpandedGroupMembersHandler: listBooks returned: "
              + pe.getReason() + " : " + pe.getMessage());
          return;
        }
        if (defaultBook == null) {
          _logHandler.error("ExpandedGroupMembersHandler: null defaultBook");
          return;
        }
        sBookID = defaultBook.getEntryID();
      }
        
        // Get the entryID of the group to expand
        String sEntryID = request.getParameter("entryid");
        if (sEntryID == null || sEntryID.length() == 0) {
          _logHandler.error("ExpandedGroupMembersHandler.expand: no entryID");
	  return;
        }
        
        // Get the sort by fctn if present
        String sortBy = xmlElt.getAttribute("sortby");
        // The sort string is passed unchanged to expandGroup.
        if (sortBy == null || sortBy.length() == 0) {
	  sortBy = "+entry/displayname"; // set default sort on the displayname...
        }
        
        // Get the list of entry type reqested  (for example: individual, group)
        Vector entryType = null;
        // Type filter: "individual,group" becomes ["individual", "group"]. Values are not trimmed,
        // so "a,,b" keeps an empty middle item and a trailing comma adds a final empty string.
        // entryType stays null when the attribute is absent or empty.
        String typeList = xmlElt.getAttribute("type");
        if (typeList != null && typeList.length() > 0)
        {
            int index = 0;
            int newIndex = 0;
            entryType = new Vector();
            while((newIndex = typeList.indexOf(",", index)) != -1)
            {
	        entryType.add(typeList.substring(index,newIndex));
	        index = newIndex+1; // jump the delimiter
            }
            entryType.add(typeList.substring(index));
        }

        try {
          if(expandSelectedGroup)
          {
            // Get remoteURL for the book to determine if it is external (LDAP) or not
            Book curBook = pStore.getBook(sBookID);
            String baseURL = curBook.getBookRemoteURL();
            
            // Only a null remote URL takes the path that passes the entry id. Any non-null URL,
            // even an empty one, takes the path that fetches the entry and passes its element.
            if(baseURL == null)
            {
              // expand the group using abook
              // note: need current Book remoteURL to make the right expandGroup() method call
              pStore.expandGroup(sBookID, sEntryID, entryType, sortBy, null,  xmlElt);
            } 
            else
            {
              // expand the group using a datatable
              Entry groupEntry = pStore.getEntry(sBookID, sEntryID);
              // A null group entry appends nothing and records no error.
              if(groupEntry != null)
                pStore.expandGroup(sBookID, groupEntry.getEntryElement(), null, entryType, sortBy, xmlElt);
	    }
          }
        } catch(PStoreException pe){
          _logHandler.error("ExpandedGroupMembersHandler.expand: getEntry returned: "
			    + pe.getReason() + ": " + pe.getMessage());
          // A store failure from getBook, getEntry or expandGroup is reported as an error element
          // in the error document, with errnum 270 and the entry and book ids.
          Element errorElt = errorDoc.createElement("error");
          errorElt.setAttribute("errtype", "2");
          errorElt.setAttribute("errnum", "270");
          errorElt.setAttribute("rawmsg", "ExpandedGroupMembersHandler: getEntry returned: " +pe.getReason() +": " + pe.getMessage());
          errorElt.setAttribute("entryid", sEntryID);
          errorElt.setAttribute("bookid", sBookID);
          errorRootElt.appendChild(errorElt);
          return;
        }
    }

}
