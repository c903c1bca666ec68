/*
 * Deletes a single entry named by the bookid and entryid request parameters. On success it appends
 * a result element (errnum 5) carrying the entry's display name and book id. Every failure path
 * (missing parameters, no session or store, or a store exception) only logs and returns false
 * without appending an element.
 */
package com.meltatra.iabs.ui;

import com.meltatra.iabs.iabsapi.Entry;
import com.meltatra.iabs.iabsapi.PStoreException;
import com.meltatra.iabs.iabsapi.PersonalStore;
import com.meltatra.xslui.ui.FormHandler;
import com.meltatra.xslui.ui.FormTranslatableEntry;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DeleteEntryFormHandler extends FormHandler {
    public boolean process(HttpServletRequest request, Element errorRootElt) {
        if (errorRootElt == null) {
            _logHandler.error("DeleteEntryFormHandler.process: null Error Element");
            return false;
        }
        Document errorDoc = errorRootElt.getOwnerDocument();
        if (errorDoc == null) {
            _logHandler.error("DeleteEntryFormHandler.process: null Error Doc");
            return false;
        }
        // get the parameters - bookid & entry id
        FormTranslatableEntry fte = null;
        String sBookID = request.getParameter("bookid");
        String sEntryID = request.getParameter("entryid");
        // get the session
        HttpSession session = request.getSession(/* create: */ false);
        if (session == null) {
            _logHandler.error("DeleteEntryFormHandler.process: null session");
            return false;
        }
        PersonalStore pStore = (PersonalStore) session.getAttribute("com.meltatra.iabs.pstore");
        if (pStore == null) {
            _logHandler.error("DeleteEntryFormHandler.process: null pStore");
            return false;
        }
        // Only null is rejected here; an empty string is passed to getEntry as is.
        if (sBookID == null || sEntryID == null) {
            _logHandler.error("DeleteEntryFormHandler.process: Can not accept null parameter");
            return false;
        }
        try {
            // The entry is read before it is deleted so its display name is still available for
            // the result. If getEntry throws, deleteEntry is never called.
            Entry curEntry = pStore.getEntry(sBookID, sEntryID);
            String sDisplayName = curEntry.getDisplayName();
            pStore.deleteEntry(sBookID, sEntryID);
            Element errorElt = errorDoc.createElement("error");
            errorElt.setAttribute("errtype", "0");
            errorElt.setAttribute("errnum", "5");
            errorElt.setAttribute("displayname", sDisplayName);
            errorElt.setAttribute("bookid", sBookID);
            errorRootElt.appendChild(errorElt);
            return true;
        } catch (PStoreException pse) {
            _logHandler.error("DeleteEntryFormHandler.process: Could not delete " +
                    "Entry : " + pse.getMessage() + " (" + pse.getReason() + ")");
            return false;
        }
    }
}
// <error errtype="0" errnum="5" displayname=".........." bookid="........"/>
