/*
 * Deletes the address book whose id arrives in the entryid request parameter and appends a result
 * element under errorRootElt. The book is read first to capture its display name for the success
 * message (errnum 10). Store failures are sorted by their reason code into separate error numbers.
 */
package com.meltatra.iabs.ui;

import com.meltatra.iabs.iabsapi.Book;
import com.meltatra.iabs.iabsapi.PStoreException;
import com.meltatra.iabs.iabsapi.PersonalStore;
import com.meltatra.xslui.ui.FormHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DeleteBookFormHandler extends FormHandler {

    /**
     * @param   request	    the servlet request
     * @param   errorRootElt	the element the UI error result is appended to
     * @return  true if the book was deleted
     */
    public boolean process(HttpServletRequest request, Element errorRootElt) {
	if (errorRootElt == null) {
	    _logHandler.error("DeleteBookFormHandler.Process: null Error Element");
	    return false;
	}
	Document errorDoc = errorRootElt.getOwnerDocument();

	if (errorDoc == null) {
	    _logHandler.error("DeleteBookFormHandler.Process: null Error Doc");
	    return false;
	}
	// get the parameter - book entry id
	String sEntryID = request.getParameter("entryid");
	// A null or empty id yields an errnum 514 element naming entryid, before any session lookup.
	if (sEntryID == null || sEntryID.length() == 0) {
	    Element errorElt = null;

	    errorElt = errorDoc.createElement("error");
	    errorElt.setAttribute("errtype", "2");
	    errorElt.setAttribute("errnum", "514");
	    
	    _logHandler.error("DeleteBookFormHandler.Process: HTML field entryid is missing or invalid: " + sEntryID);
	    Element paramElt = errorDoc.createElement("parameter");
	    paramElt.setAttribute("paramname", "entryid");

	    errorElt.appendChild(paramElt);
	    errorRootElt.appendChild(errorElt);
	    return false;
	} 
	// get the session
	HttpSession session = request.getSession(/* create: */ false);
	
	// Without a session or a store the method only logs and returns false, appending nothing.
	if (session == null) {
	    _logHandler.error("DeleteBookFormHandler.process: null session");
	    return false;
	}
	PersonalStore pStore = (PersonalStore) session.getAttribute("com.meltatra.iabs.pstore");
	
	if (pStore == null) {
	    _logHandler.error("DeleteBookFormHandler.process: null pStore");
	    return false;
	}

	try {
	    // The name is read before deleteBook is called, while the book still exists. If getBook
	    // throws, deleteBook is never called.
	    Book book = pStore.getBook(sEntryID);
	    String sBookName = book.getDisplayName();
	    pStore.deleteBook(sEntryID);

	    Element errorElt = errorDoc.createElement("error");
	    errorElt.setAttribute("errtype", "0");
	    errorElt.setAttribute("errnum", "10");
	    errorElt.setAttribute("displayname", sBookName);
	    // entryid echoes the deleted book's id back in the success element.
	    errorElt.setAttribute("entryid", sEntryID);
	    errorRootElt.appendChild(errorElt);
	    return true;
	} catch (PStoreException pse) {
	    _logHandler.error("DeleteBookFormHandler.Process : Can not delete address book: " + pse.getMessage());
	    Element errorElt = errorDoc.createElement("error");
	    errorElt.setAttribute("errtype", "2");
	    // Reason codes map to error numbers: NO_SUCH_ENTRYID gives 276, DB_ERROR gives 275, and
	    // any other reason gives 274.
	    switch (pse.getReason()) {    
	    case PStoreException.NO_SUCH_ENTRYID:
		errorElt.setAttribute("errnum", "276");
		break;        
	    case PStoreException.DB_ERROR:
		errorElt.setAttribute("errnum", "275");
		break;
	    default:
		errorElt.setAttribute("errnum", "274");
		break;
	    }
	    // rawmsg repeats the logged text, including the exception message.
	    errorElt.setAttribute("rawmsg", "DeleteBookFormHandler.Process : Can not delete address book: " + pse.getMessage());
	    errorRootElt.appendChild(errorElt);
	    return false;
	}
    }
}
