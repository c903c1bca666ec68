/*
 * Fills the given XML element with the groups that one entry belongs to. It checks the session,
 * element, owner document and session store, then resolves the book: the bookid parameter, else
 * the default book of the type given by the booktype parameter, the booktype attribute or abook,
 * in that order. Books with a non-empty remote URL are read by book and entry ID; others by entry
 * ID alone. Each group ID listed in the entry's membership is looked up and its entry element
 * appended as a child of xmlElt. Most failures only log and return, leaving any groups already
 * appended.
 */
package com.meltatra.iabs.ui;

import com.meltatra.iabs.iabsapi.Book;
import com.meltatra.iabs.iabsapi.Entry;
import com.meltatra.iabs.iabsapi.PStoreException;
import com.meltatra.iabs.iabsapi.PersonalStore;
import com.meltatra.xslui.ui.ElementHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Returns all the groups to which an entry belongs as group members
 *
 */
public class GroupMembershipHandler extends ElementHandler {

    
    /** 
     *Expands the group membership
     */
    public void expand(HttpServletRequest request, Element xmlElt, Element errorRootElt) {

        //Retrieve the session
	    HttpSession session = request.getSession(false);
      // No new session is created here, so a request without an existing session gets nothing
      // added.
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
        
        // Parameter Retrieval
        // Get the entryID of the group to expand
        String sEntryID = request.getParameter("entryid");
        
        // The entry ID is required; without it there is nothing to look up, and unlike the book ID
        // it has no fallback.
        if (sEntryID == null || sEntryID.length() == 0) {
	        _logHandler.error("GroupMembershipHandler.expand: no entryID");
	        return;
        }
        
        // get Book ID
        String sBookID = request.getParameter("bookid");
        if ((sBookID == null) || (sBookID.length() == 0)) {
          // check if booktype parameter is set
          String bookType = request.getParameter("booktype");
          // Parameter wins over the element's booktype attribute, which wins over the abook
          // default; empty values count as absent at each step.
          if ((bookType == null) || (bookType.length()<=0)) {
          // check if booktype attribute is set
            bookType = xmlElt.getAttribute("booktype");
          // if booktype attribute is not set set bookType to default value
            if ((bookType == null) || (bookType.length() <= 0))
            bookType = "abook";
          }
                
          // Use default datatable
          Book defaultBook = null;
          // The lookup failure and a null default book both end the call without marking xmlElt.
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
          // From here on sBookID always holds either the request's book ID or the default book's
          // entry ID.
          sBookID = defaultBook.getEntryID();
        }
        Book curBook = null;
        try{
          // The book is fetched even when its ID came from the default book, because its remote
          // URL decides how the entry is read below.
          curBook = pStore.getBook(sBookID);
        } catch (PStoreException pe) {
          _logHandler.error("GroupMembershipHandler.expand: getBook returned: "
                            +pe.getReason()+" : "+pe.getMessage());
          return;
        }
        if(curBook == null){
          _logHandler.error("GroupMembershipHandler.expand: curBook is null!");
          return;
        }

        Entry curEntry = null;
        // A remote URL of "" is treated like no URL, so such books take the personal branch.
        if((curBook.getBookRemoteURL() != null) && !curBook.getBookRemoteURL().equals(""))       
        {    	
          // Let the PStore get the entry from the external repository
          try {
          // The remote branch passes the book object's own entry ID rather than the request
          // string.
          curEntry = pStore.getEntry(curBook.getEntryID(), sEntryID);
          }
          catch(PStoreException pe){
             _logHandler.error("GroupMembershipHandler.expand: getEntry returned: "
                            + pe.getReason() + " : " + pe.getMessage());
          return;
          }
        }
        else
        {
          // Entry is personal to the user, get it from the PStore
          try {
            // For personal books the store is asked by entry ID only, without naming the book.
            curEntry = pStore.getEntry(sEntryID);
          }
          catch(PStoreException pe){
            _logHandler.error("GroupMembershipHandler.expand: getEntry returned: "
                            + pe.getReason() + " : " + pe.getMessage());
            return;
          }
            
        }

        String[] groupIDs = null;
        groupIDs = curEntry.getGroupMembership();
        // An entry with a null or empty membership array adds no children and sets no error.
        if(groupIDs == null || groupIDs.length <=0)
        {
          // entry does not belong to any groups
          return;
        }

        // Logs the count of membership IDs, including any null or empty ones the loop will skip.
        _logHandler.debug("GroupMembershipHandler.expand: nb memberofgroup : " + groupIDs.length);

        Element memberOfGroupElement = null;
        Entry groupEntry = null;
        Element groupElement = null;
     
        // create the memberofgroup element
        for(int i=0; i< groupIDs.length; i++)
        {
	   // Null or empty group IDs are skipped silently.
	   if(groupIDs[i] != null && groupIDs[i].length() >0)
           {

	      //create a destination entry
	     groupEntry = null;
	     // Both are reset each pass so a value from the previous group cannot leak into this one.
	     groupElement = null;
              
	     try {
	       groupEntry = pStore.getEntry(groupIDs[i], xmlElt);
	     } catch(PStoreException pe) {
	       _logHandler.error("GroupMembershipHandler.expand: getEntry returned: "
                          + pe.getReason() + " : " + pe.getMessage());
            // A group that cannot be fetched is skipped and the remaining groups are still
            // processed.
            continue;
	     }

	     groupElement = groupEntry.getEntryElement();
	     // A null element, by contrast, stops the whole loop, so later groups are not appended.
	     if(groupElement == null)
             {
                _logHandler.error("GroupMembershipHandler.expand: groupElement is null!");
	        return;
             }
              
	    //make the destination entry element a child of groupMembership
	    try {
	       // Appending moves the group's element under xmlElt; a DOM error records its message on
	       // xmlElt and stops.
	       xmlElt.appendChild(groupElement);
	    } catch(DOMException de) {
	       _logHandler.error("GroupMembershipHandler.expand: groupMembership child creation returned: "
			      + de.getMessage());
	       xmlElt.setAttribute("error","Error : " + de.getMessage());
	       return;
	    }
          }
        }
    }
}
