/*
 * Deletes the entries selected in a list form from one book and appends a summary element under
 * errorRootElt. Ids come from both selectedentry and alreadyselectedentry, are processed in that
 * order, and are all deleted from the first actionbookid value. Entries that cannot be written or
 * no longer exist are counted as failed and skipped. Any other store error stops the run with
 * errnum 257, and earlier deletions stay in place.
 */
package com.meltatra.iabs.ui;

import com.meltatra.iabs.iabsapi.PStoreException;
import com.meltatra.iabs.iabsapi.PersonalStore;
import com.meltatra.xslui.ui.FormHandler;
import com.meltatra.xslui.ui.FormTranslatableEntry;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DeleteEntriesFormHandler extends FormHandler {

    /**
     * @param request the servlet request
     * @param errorRootElt the element the UI error result is appended to
     * @return true if the entries were processed
     */
    public boolean process(HttpServletRequest request, Element errorRootElt) {
        if (errorRootElt == null) {
            _logHandler.error("DeleteEntriesFormHandler.process: null Error Element");
            return false;
        }
        Document errorDoc = errorRootElt.getOwnerDocument();
        if (errorDoc == null) {
            _logHandler.error("DeleteEntriesFormHandler.process: null Error Doc");
            return false;
        }
        // get the parameters - bookid & entry id
        FormTranslatableEntry fte = null;
        String[] sBookIDs = request.getParameterValues("actionbookid");
        String[] sEntryIDs = request.getParameterValues("selectedentry");
        // already selected entries are deleted too
        String[] alreadySEntryIDs = request.getParameterValues("alreadyselectedentry");

        // get the session
        HttpSession session = request.getSession(/* create: */ false);

        if (session == null) {
            _logHandler.error("DeleteEntriesFormHandler.process: null session");
            return false;
        }
        PersonalStore pStore = (PersonalStore) session.getAttribute("com.meltatra.iabs.pstore");

        if (pStore == null) {
            _logHandler.error("DeleteEntriesFormHandler.process: null pStore");
            return false;
        }

        // j counts deleted entries, f counts tolerated failures, and i is the loop index shared by
        // both loops.
        int i = 0;
	int j = 0;
	int f = 0;
        // Without actionbookid nothing is deleted, and false is returned with no element appended.
        // Only sBookIDs[0] is used; any further values are ignored.
        if (sBookIDs != null) {
            //*** -- Iterate thru the selected entries
            if (sEntryIDs != null && sEntryIDs.length > 0) {
                for (i = 0; i < sEntryIDs.length; i++) {
                    _logHandler.debug("DeleteEntriesFormHandler.process: calling pStore.deleteEntry('" + sBookIDs[0] + "', '" + sEntryIDs[i] + "')");
                    try {
                        pStore.deleteEntry(sBookIDs[0], sEntryIDs[i]);
                    } catch (PStoreException pse) {
                        // NO_WRITE and NO_SUCH_ENTRYID are tolerated: the j-- here cancels the j++
                        // that follows the catch, so the entry is counted only in f.
                        if (pse.getReason() == PStoreException.NO_WRITE ||
                                pse.getReason() == PStoreException.NO_SUCH_ENTRYID) {
			    f++;
			    j--;
			} else {
			    _logHandler.error("DeleteEntriesFormHandler.process: Could not delete " +
					      "Entry : " + pse.getMessage() + " (" + pse.getReason() + ")");
			    Element errorElt = errorDoc.createElement("error");
			    errorElt.setAttribute("errtype", "2");
			    errorElt.setAttribute("errnum", "257");
			    errorElt.setAttribute("rawmsg", "Could not delete Entry: " + pse.getMessage() + " (" + pse.getReason() + ")");
			    errorElt.setAttribute("bookid", sBookIDs[0]);
			    errorRootElt.appendChild(errorElt);
			    // Returning here abandons the remaining ids. If the stop happens in the first
			    // loop, that includes every alreadyselectedentry id.
			    return false;
			}
            	    }
		    // This runs after every attempt that did not return, whether it succeeded or was
		    // tolerated.
		    j++;
                } // for
            } //*** -- if (sEntryIDs
            //Iterate thru already selected entries too
            if (alreadySEntryIDs != null && alreadySEntryIDs.length > 0) {
                for (i = 0; i < alreadySEntryIDs.length; i++) {
                    _logHandler.debug("DeleteEntriesFormHandler.process: calling pStore.deleteEntry('" + sBookIDs[0] + "', '" + alreadySEntryIDs[i] + "')");
                    try {
                        pStore.deleteEntry(sBookIDs[0], alreadySEntryIDs[i]);
                    } catch (PStoreException pse) {
                        if (pse.getReason() == PStoreException.NO_WRITE ||
                                pse.getReason() == PStoreException.NO_SUCH_ENTRYID) {
			    f++;
			    j--;
			} else {
			    _logHandler.error("DeleteEntriesFormHandler.process: Could not delete " +
					      "Entry : " + pse.getMessage() + " (" + pse.getReason() + ")");
			    Element errorElt = errorDoc.createElement("error");
			    errorElt.setAttribute("errtype", "2");
			    errorElt.setAttribute("errnum", "257");
			    errorElt.setAttribute("rawmsg", "Could not delete Entry: " + pse.getMessage() + " (" + pse.getReason() + ")");
			    errorElt.setAttribute("bookid", sBookIDs[0]);
			    errorRootElt.appendChild(errorElt);
			    return false;
			}
            	    }
		    j++;
                } // for
            } //*** -- if (alreadySEntryIDs
            Element errorElt = errorDoc.createElement("error");
            errorElt.setAttribute("errtype", "0");
            errorElt.setAttribute("errnum", "6");
	    // For example, two selected ids and one already-selected id, one of them failing with
	    // NO_WRITE, give number 2 and failed 1. With no ids at all the result is number 0, failed
	    // 0, and true is returned.
	    errorElt.setAttribute("number", String.valueOf(j));
	    errorElt.setAttribute("failed", String.valueOf(f));
	    errorElt.setAttribute("bookid", sBookIDs[0]);
            errorRootElt.appendChild(errorElt);
            return true;
        } else {
	    _logHandler.error("DeleteEntriesFormHandler.process: Can not accept null parameter");
            return false;
	}
    }
}
/*
<error errtype="0" errnum="6" number="" />
<error errtype="2" errnum="257"/>
*/
