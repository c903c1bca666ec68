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

/** Returns all the members of a given group entry
 *
 */
public class GroupMembersHandler extends ElementHandler {

    
    /** 
     *Expands the group members
     * @param request HTTP Servlet Request
     * @param xmlElt XML element
     * @param errorRootElt Error Root Element
     */
    public void expand(HttpServletRequest request, Element xmlElt, Element errorRootElt) {
        
        //Retrieve the session
	    HttpSession session = request.getSession(false);
      if (session == null) {
        _logHandler.error("GroupMembershipHandler.expand: null session");
        return;
      }
      if (xmlElt == null) {
        _logHandler.error("GroupMembershipHandler.expand: null XML Element");
        return;
      }
      Document xmlDoc = xmlElt.getOwnerDocument();
      if (xmlDoc == null) {
        _logHandler.error("GroupMembershipHandler.expand: null XML Doc");
        return;
      }
            // Personal Store object initialisation
      PersonalStore pStore = (PersonalStore) session.getAttribute("com.meltatra.iabs.pstore");
      if (pStore == null) {
        _logHandler.error("GroupMembershipHandler.expand: null pStore");
	    return;
      }

        // Get the entryID of the group to expand
        String sEntryID = request.getParameter("entryid");
        // A missing entryid is reported on xmlElt as an "error" attribute, not only in the log.
        if (sEntryID == null || sEntryID.length() == 0) {
	        _logHandler.error("GroupMembershipHandler.expand: no entryID");
            xmlElt.setAttribute("error", "Error: No entryID provided");
	        return;
        }
        
        // Parameter Retrieval
        // get Book ID
        String sBookID = request.getParameter("bookid");
        // The book is resolved in this order: the bookid parameter, the booktype parameter, the
        // element's booktype attribute, then "abook".
        if ((sBookID == null) || (sBookID.length() == 0)) {
	  // check if booktype parameter is set
	  String bookType = request.getParameter("booktype");
	  if ((bookType == null) || (bookType.length()<=0)) {
	  // check if booktype attribute is set
	    bookType = xmlElt.getAttribute("booktype");
	  // if booktype attribute is not set set bookType to default value
	    if ((bookType == null) || (bookType.length() <= 0)) 
	    bookType = "abook";
	  }
	     		
	  // Use default datatable 
	  Book defaultBook = null;
	  try{
	        defaultBook = pStore.getDefaultBook(bookType);
	  } catch(PStoreException pe) {
            _logHandler.error("GroupMembershipHandler.expand: listBooks returned: "
			  + pe.getReason() + " : " + pe.getMessage());
	    return;
	  }
	  if (defaultBook == null) { 
	    _logHandler.error("GroupMembershipHandler.expand: null defaultBook");
	    return;
	  }
	  sBookID = defaultBook.getEntryID();
        }
            Book curBook = null;  
            try {
	            // Get remoteURL for the book to determine if it is external (LDAP) or not, and to retrieve mapping if necessary
	            curBook = pStore.getBook(sBookID);
            } catch(PStoreException pe) {
	            // A getBook failure is only logged, but a null book is also reported on xmlElt.
	            _logHandler.error("GroupMembershipHandler.expand: getBook returned: "
			+ pe.getReason() + " : " + pe.getMessage());
	            return;
            }
            if (curBook == null){
                _logHandler.error("GroupMembershipHandler.expand: curBook is null!");
                xmlElt.setAttribute("error", "Error: Current Book is null");
                return;
            }
            String baseURL = null;
            baseURL = curBook.getBookRemoteURL(); 

                
        // Get the sort by fctn if present
        String sortBy = xmlElt.getAttribute("sortby");
        if (sortBy == null || sortBy.length() == 0) {
	      sortBy = "+entry/displayname"; // set default sort on the displayname...
        }

        // Get the list of entry type reqested  (for example: individual, group)
        Vector entryType = null;
        // Splits on commas without trimming, for example "individual,group" gives two types.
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
            // Any non-null remote URL, including "", expands through the fetched group entry. A
            // null URL searches the personal store by membership instead.
            if(baseURL != null)
            {
                // external repository not using IplanetAB: must get entry first and then expand group
                // note: need current Book remoteURL to make the right expandGroup() method call
                Entry groupEntry= pStore.getEntry(sBookID, sEntryID);
                pStore.expandGroup(sBookID, groupEntry.getEntryElement(), null, entryType, sortBy, xmlElt);
            }
            else
            {
                // using our DM
                pStore.searchBook("*","memberofgroup="+sEntryID, null, entryType, sortBy, xmlElt ); 
            }
        } catch(PStoreException pe){
	        // Store failures from either path are written onto xmlElt as an "error" attribute.
	        _logHandler.error("GroupMembersHandler.expand: searchBook returned: "
			+ pe.getReason() + " : " + pe.getMessage());
            xmlElt.setAttribute("error", "Error "+pe.getReason()+" : " + pe.getMessage());
	        return;
        }
    }

}
