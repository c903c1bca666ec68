/*
 * Copies entries chosen in a list form into the user's default address book and reports the
 * outcome as an error element appended under errorRootElt. The single method checks its inputs and
 * merges the two request arrays of entry ids. It then looks up the default book from the
 * PersonalStore kept in the session. For each id it reads the source entry, strips the server-set
 * fields and adds the entry to the destination. Group entries are skipped and only raise a
 * warning, and a store or XPath failure on one entry is recorded without stopping the loop.
 */
package com.meltatra.iabs.ui;

import com.meltatra.iabs.iabsapi.Book;
import com.meltatra.iabs.iabsapi.Entry;
import com.meltatra.iabs.iabsapi.PStoreException;
import com.meltatra.iabs.iabsapi.PersonalStore;
import com.meltatra.xslui.ui.FormHandler;
import com.meltatra.xslui.ui.FormTranslatableEntry;
import com.meltatra.xslui.xslutil.XPathTools;
import com.meltatra.xslui.xslutil.XSLProcessingException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CopyEntriesFormHandler extends FormHandler {

    /**
     * @param   request	    the servlet request
     * @param   errorRootElt	the element the UI error result is appended to
     * @return  true if the copy was carried out
     */
    public boolean process(HttpServletRequest request, Element errorRootElt) {
	if (errorRootElt == null) {
	    _logHandler.error("CopyEntriesFormHandler.process: null Error Element");
	    return false;
	}
	Document errorDoc = errorRootElt.getOwnerDocument();

	if (errorDoc == null) {
	    _logHandler.error("CopyEntriesFormHandler.process: null Error Doc");
	    return false;
	}

	// get the session
	HttpSession session = request.getSession(/* create: */ false);
	
	if (session == null) {
	    _logHandler.error("CopyEntriesFormHandler.process: null session");
	    return false;
	}
	PersonalStore pStore = (PersonalStore) session.getAttribute("com.meltatra.iabs.pstore");
	
	if (pStore == null) {
	    _logHandler.error("CopyEntriesiFormHandler.expand: null pStore");
	    return false;
	}
	// get the parameters - selected entry ids
	FormTranslatableEntry fte = null;

        String dstBookID = null;
        // This fixed book type is passed to getDefaultBook, so the destination is never taken from
        // the request.
        String bookType = "abook";

	String[] sEntryID = request.getParameterValues("selectedentry");
        String[] alreadySEntryID = request.getParameterValues("alreadyselectedentry");
        int length = 0;
        // The merged array holds both lists back to back: selectedentry {a, b} and
        // alreadyselectedentry {c} give length 3 and srcEntryID {a, b, c}. If neither parameter is
        // present there is nothing to copy, and false is returned with no error element.
        if(sEntryID != null) length = sEntryID.length;
        if(alreadySEntryID != null) length = length + alreadySEntryID.length;

        if(length == 0) return false;

        String[] srcEntryID = new String[length];

        int jindex = 0;
        if(sEntryID != null) {
            for(int index = 0; index < sEntryID.length; index++) {
                srcEntryID[jindex++] = sEntryID[index];
            }
        }
        if(alreadySEntryID != null) {
            for(int index = 0; index < alreadySEntryID.length; index++) {
                srcEntryID[jindex++] = alreadySEntryID[index];
            }
        }

        Book defaultBook = null;
        try {
            defaultBook  = pStore.getDefaultBook(bookType);
        } catch (PStoreException pe) {
            _logHandler.error("BookEntriesHandler: listBooks returned: " + pe.getReason() + " : " + pe.getMessage());
            return false;
        }

        if (defaultBook == null) {
            _logHandler.error("BookEntryHandler: null defaultBook");
            return false;
        }
        // The rest of the method treats the default book's entry id as the destination book id.
        dstBookID = defaultBook.getEntryID();

        Element errorElt = null;
	boolean paramIsMissing = false;
        // Missing inputs produce one error element (errnum 514) with a parameter child for each
        // missing value, and it is appended only after all the checks have run.
        if (dstBookID == null || dstBookID.length() == 0 ||
	    srcEntryID == null || srcEntryID.length == 0) {
	    paramIsMissing = true;
	    errorElt = errorDoc.createElement("error");
	    errorElt.setAttribute("errtype", "2");
	    errorElt.setAttribute("errnum", "514");
	}
	if (dstBookID == null || dstBookID.length() == 0) {
	    _logHandler.error("CopyEntriesFormHandler.process: HTML Parameter dstbookid is missing");
	    Element paramElt = errorDoc.createElement("parameter");
	    paramElt.setAttribute("paramname", "dstbookid");
	    errorElt.appendChild(paramElt);
	}
	if (srcEntryID == null || srcEntryID.length == 0) {
	     _logHandler.error("CopyEntriesFormHandler.process: HTML Parameter entryid is missing");
	     Element paramElt = errorDoc.createElement("parameter");
	     paramElt.setAttribute("paramname", "dstbookid");
	     errorElt.appendChild(paramElt);
        }
	if (paramIsMissing == true) {
	    errorRootElt.appendChild(errorElt);
	    return false;
	}
        _logHandler.error("No of Selected Entries is " + length);
        String dstEntryID = null;
	Entry dstEntry = null;
        Element entryElt = null;

        boolean errorOccured = false;
        boolean warn = false;
        int copiedEntries = 0;
	for(int i=0; i<srcEntryID.length; i++) {
            // each selected entry carries its source book id in the
            // request parameter id_<entryid>_bookid; the entry is read from
            // there and added to the default book

	try {
                // If the form lacks the matching field, srcBookID is null and is passed to
                // getEntry as is.
                String srcBookID = request.getParameter("id_"+srcEntryID[i]+"_bookid");
            
                Entry srcEntry = pStore.getEntry(srcBookID, srcEntryID[i]);

                entryElt = srcEntry.getEntryElement();

            // if entry is a group - we don't copy it.

            String elt_name = entryElt.getNodeName();
            System.out.println("Entry type - " + elt_name);
            // Groups are not copied and copiedEntries is not incremented for them. Setting warn
            // makes the final result a warning (errtype 1, errnum 13) instead of a success.
            if(elt_name.equals("group")) {
                warn = true;
                continue; //***-> go to the next selected entry
            }

// server gives us undeletable and unchangeable fields like creationdate and lastmodifieddate
            Node childNode = XPathTools.getFirstNodeByXPath(entryElt, "entry/creationdate");
            Node parentNode = childNode != null ? childNode.getParentNode() : null;
            if (parentNode != null) {
                parentNode.removeChild(childNode);
            }
            childNode = XPathTools.getFirstNodeByXPath(entryElt, "entry/lastmodifieddate");
            parentNode = childNode != null ? childNode.getParentNode() : null;
            if (parentNode != null) {
                parentNode.removeChild(childNode);
            }
            
// remove entryID attribute from the element
            ((Element) XPathTools.getFirstNodeByXPath(entryElt, "entry")).removeAttribute("entryID");
  

	    String[] bookIDs = new String[1];
	    bookIDs[0] = dstBookID;
	    // addEntry takes an array of book ids, and here the array holds only the destination.
	    dstEntryID = pStore.addEntry(bookIDs, entryElt);

	    dstEntry = pStore.getEntry(dstBookID, dstEntryID);
            copiedEntries++;
		} catch (PStoreException pse) {
			    _logHandler.error("CopyEntriesFormHandler.process: Can't copy entry: " + pse.getMessage());
			    errorElt = errorDoc.createElement("error");
			    errorElt.setAttribute("errtype", "2");
			    errorElt.setAttribute("errnum", "273");
                            errorOccured = true;
        } catch (XSLProcessingException xse) {
		       _logHandler.error("CopyEntriesFormHandler.process: Error while accessing entry element: " + xse.getMessage());
		       errorElt = errorDoc.createElement("error");
		       errorElt.setAttribute("errtype", "2");
		       errorElt.setAttribute("errnum", "256");
                       errorOccured = true;
        }
    }
        // With no failures the result reports nbcopied. For example, three ids with one group give
        // errtype 1, errnum 13, nbcopied 2; with no group the result is errtype 0, errnum 9.
        if(!errorOccured) {
	errorElt = errorDoc.createElement("error");
            if(warn) {
                errorElt.setAttribute("errtype", "1");
                errorElt.setAttribute("errnum", "13");
            } else {
                errorElt.setAttribute("errtype", "0");
                errorElt.setAttribute("errnum", "9");
            }
            errorElt.setAttribute("nbcopied", String.valueOf(copiedEntries));
        }

	// The method returns true once the loop has run, even if some entries failed. Failures show
	// only in the appended element, which then carries no nbcopied.
	errorRootElt.appendChild(errorElt);
	return true;
    }
}
