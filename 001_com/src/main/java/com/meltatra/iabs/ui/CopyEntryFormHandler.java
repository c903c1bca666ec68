/*
 * Copies one entry, named by the srcbookid and entryid request parameters, into the book named by
 * dstbookid, and appends a result element under errorRootElt. The parameters are checked before
 * the session is touched, so a missing value is reported even when there is no session. The entry
 * is read from the PersonalStore in the session, and its server-set dates and entryID are removed
 * before it is added to the destination. The new entry is then read back to report its display
 * name, and store and XPath failures each map to their own errnum with the exception text in
 * rawmsg.
 */
package com.meltatra.iabs.ui;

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

public class CopyEntryFormHandler extends FormHandler {

    /**
     * @param   request	    the servlet request
     * @param   errorRootElt	the element the UI error result is appended to
     * @return  true if the entry was copied
     */
    public boolean process(HttpServletRequest request, Element errorRootElt) {
	if (errorRootElt == null) {
	    _logHandler.error("CopyEntryFormHandler.process: null Error Element");
	    return false;
	}
	Document errorDoc = errorRootElt.getOwnerDocument();

	if (errorDoc == null) {
	    _logHandler.error("CopyEntryFormHandler.process: null Error Doc");
	    return false;
	}

	// get the parameters - bookid & entry id
	FormTranslatableEntry fte = null;
	
	String srcBookID = request.getParameter("srcbookid");
	String dstBookID = request.getParameter("dstbookid");
	String srcEntryID = request.getParameter("entryid");

	Element errorElt = null;
	boolean paramIsMissing = false;
	// All missing values are gathered under one errnum 514 element. For example, if only dstbookid
	// is missing, the element gets a single parameter child named dstbookid.
	if (srcBookID == null || srcBookID.length() == 0 ||
	    dstBookID == null || dstBookID.length() == 0 ||
	    srcEntryID == null || srcEntryID.length() == 0) {
	    paramIsMissing = true;
	    errorElt = errorDoc.createElement("error");
	    errorElt.setAttribute("errtype", "2");
	    errorElt.setAttribute("errnum", "514");
	}
	if (srcBookID == null || srcBookID.length() == 0) {
	    _logHandler.error("CopyEntryFormHandler.process: HTML Parameter srcbookid is missing");
	    Element paramElt = errorDoc.createElement("parameter");
	    paramElt.setAttribute("paramname", "srcbookid");
	    errorElt.appendChild(paramElt);
	}
	if (dstBookID == null || dstBookID.length() == 0) {
	    _logHandler.error("CopyEntryFormHandler.process: HTML Parameter dstbookid is missing");
	    Element paramElt = errorDoc.createElement("parameter");
	    paramElt.setAttribute("paramname", "dstbookid");
	    errorElt.appendChild(paramElt);
	}
	if (srcEntryID == null || srcEntryID.length() == 0) {
	     _logHandler.error("CopyEntryFormHandler.process: HTML Parameter entryid is missing");
	     Element paramElt = errorDoc.createElement("parameter");
	     paramElt.setAttribute("paramname", "entryid");
	     errorElt.appendChild(paramElt);
        }
	if (paramIsMissing == true) {
	    errorRootElt.appendChild(errorElt);
	    return false;
        }
	// get the session
	HttpSession session = request.getSession(/* create: */ false);
	
	// When the session or store lookup fails, the method only logs and returns false, appending no
	// element, unlike the parameter checks above.
	if (session == null) {
	    _logHandler.error("DeleteEntriesFormHandler.process: null session");
	    return false;
	}
	PersonalStore pStore = (PersonalStore) session.getAttribute("com.meltatra.iabs.pstore");
	
	if (pStore == null) {
	    _logHandler.error("DeleteEntriesFormHandler.process: null pStore");
	    return false;
	}

	// Any PStoreException from getEntry, addEntry or the read-back ends the copy with errnum 273.
	// The entry may already have been added when the read-back is what fails.
	try {
	    Entry srcEntry = pStore.getEntry(srcBookID, srcEntryID);

            Element entryElt = srcEntry.getEntryElement();

// server gives us undeletable and unchangeable fields like creationdate and lastmodifieddate
            Node childNode = XPathTools.getFirstNodeByXPath(entryElt, "entry/creationdate");
            Node parentNode = childNode != null ? childNode.getParentNode() : null;
            if (parentNode != null) {
                // Each date field is removed only when the XPath finds it, so an entry without one
                // passes through unchanged.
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
	    String dstEntryID = pStore.addEntry(bookIDs, entryElt);
	    // The copy is read back from the destination book to supply the displayname reported
	    // below.
	    Entry dstEntry = pStore.getEntry(dstBookID, dstEntryID);
	    _logHandler.debug("CopyEntryFormHandler.Process: dstEntryID = " + dstEntryID);
	    errorElt = errorDoc.createElement("error");
	    errorElt.setAttribute("errtype", "0");
	    errorElt.setAttribute("errnum", "9");
	    // elementname is taken from the source element's tag name.
	    errorElt.setAttribute("elementname", entryElt.getTagName());
	    errorElt.setAttribute("displayname", dstEntry.getDisplayName());
	    errorElt.setAttribute("bookid", dstBookID);
	    errorRootElt.appendChild(errorElt);
	    return true;
	} catch (PStoreException pse) {
	    _logHandler.error("CopyEntryFormHandler.process: Can't copy entry: " + pse.getMessage());
	    errorElt = errorDoc.createElement("error");
	    errorElt.setAttribute("errtype", "2");
	    errorElt.setAttribute("errnum", "273");
	    // rawmsg carries the same text as the log line, including the exception message.
	    errorElt.setAttribute("rawmsg", "CopyEntryFormHandler.process: Can't copy entry: " + pse.getMessage());
	    errorRootElt.appendChild(errorElt);
	    return false;
        } catch (XSLProcessingException xse) {
		       _logHandler.error("CopyEntryFormHandler.process: Error while accessing entry element: " + xse.getMessage());
		       errorElt = errorDoc.createElement("error");
		       errorElt.setAttribute("errtype", "2");
		       errorElt.setAttribute("errnum", "256");
		       errorElt.setAttribute("rawmsg", "CopyEntryFormHandler.process: Error while accessing entry element: " + xse.getMessage());
		       errorRootElt.appendChild(errorElt);
		       return false;
        }
    }
}
