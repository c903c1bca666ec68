/*
 * Adds a new entry to one or more books in the user's personal store from a submitted form. Checks
 * run in this order: the error element and its document, then the "prefix" parameter, then the
 * session and the store. The prefixed fields are translated into an XML element. Target books come
 * from its memberofbook values, or else from the actionbookid or bookid request parameter. A
 * non-blank display name is required before addEntry runs. Every outcome is appended under
 * errorRootElt as an "error" element. Success uses errtype "0", and failures use errtype "2" with
 * an errnum chosen from the failure kind.
 */
package com.meltatra.iabs.ui;

import com.meltatra.iabs.iabsapi.PStoreException;
import com.meltatra.iabs.iabsapi.PersonalStore;
import com.meltatra.xslui.dbtrans.DbTransException;
import com.meltatra.xslui.ui.FormHandler;
import com.meltatra.xslui.ui.FormTranslatableEntry;
import com.meltatra.xslui.xslutil.XPathTools;
import com.meltatra.xslui.xslutil.XSLProcessingException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AddEntryFormHandler extends FormHandler {
	    
	/**
	 * Returns true only when the entry is stored and every target book's display name has been
	 * read for the success element.
	 */
	public boolean process(HttpServletRequest request, Element errorRootElt) {
		
		String[] bookIDs;
		// Declared before the try so the catch blocks can attach the display name. It stays null
		// when a failure happens before the XPath lookup below.
		String dn = null;

		if (errorRootElt == null) {
			_logHandler.error("AddEntryFormHandler.Process: null Error Element");
			return false;
		}

		Document errorDoc = errorRootElt.getOwnerDocument();
		if (errorDoc == null) {
			_logHandler.error("AddEntryFormHandler.Process: null Error Doc");
			return false;
		}

		FormTranslatableEntry fte = null;
		String sPrefix = request.getParameter("prefix");
		Element errorElt = null;
		_logHandler.debug("AddEntryFormHandler.Process : sPrefix = " + sPrefix);
		// Unlike the session and store checks, a missing prefix is reported to the page as errnum
		// 514 with a parameter child naming "prefix".
		if(sPrefix == null || sPrefix.length() == 0) {
			errorElt = errorDoc.createElement("error");
			errorElt.setAttribute("errtype", "2");
			errorElt.setAttribute("errnum", "514");
			_logHandler.error("AddEntryFormHandler.Process: HTML field prefix is missing or invalid: " + sPrefix);
			Element paramElt = errorDoc.createElement("parameter");
			paramElt.setAttribute("paramname", "prefix");
			errorElt.appendChild(paramElt);
			errorRootElt.appendChild(errorElt);
			return false;
		}
		else {
			// Get user's session, it should already exists
			HttpSession session = request.getSession(false);

			if (session == null) {
				_logHandler.error("AddEntryFormHandler.process: null session");
				return false;
			}

			// Get handle to PStore object, stored in session
			PersonalStore pStore =
			(PersonalStore) session.getAttribute("com.meltatra.iabs.pstore");

			if (pStore == null) {
				_logHandler.error("AddEntryFormHandler.process: null pStore");
				return false;
			}
		
			try {
				if ((sPrefix != null) && (!sPrefix.equals(""))) {
				fte = new FormTranslatableEntry(request, sPrefix);
	  
				if (fte == null) {
					_logHandler.error("AddEntryFormHandler.Process: Can not create the FormTranslatableEntry");
					return false;
					}

				Element elt = _dbTranslation.translate(fte);
				if (elt == null) {
					_logHandler.error("AddEntryFormHandler.Process : Element is null");
					return false;
				}

				// When the translated entry names no books, the action's book parameter is used.
				// For example, with no memberofbook values, an empty actionbookid and bookid "b7",
				// bookIDs becomes {"b7"}.
				bookIDs = XPathTools.getValuesByXPath(elt, "memberofbook");
				if (bookIDs == null || bookIDs.length == 0) {
					String sBookID = request.getParameter("actionbookid");
					if (sBookID == null || sBookID.length() == 0) {
						sBookID = request.getParameter("bookid");
					}
					// If neither source gives a book, errnum 129 points at the memberofbook field
					// and nothing is stored.
					if (sBookID == null || sBookID.length() == 0) {
						errorElt = errorDoc.createElement("error");
						errorElt.setAttribute("errtype", "2");
						errorElt.setAttribute("errnum", "129");
						Element fieldElt = errorDoc.createElement("field");
						fieldElt.setAttribute("elementname", "memberofbook");
						errorElt.appendChild(fieldElt);
						errorRootElt.appendChild(errorElt);
						return false;
					}
					bookIDs = new String[1];
					bookIDs[0] = sBookID;
				}

				dn = XPathTools.getValueByXPath(elt, "entry/displayname");
				// A null or whitespace-only display name is rejected with errnum 129 before
				// anything is written to the store.
				if (dn == null || dn.trim().length() == 0) {
					errorElt = errorDoc.createElement("error");
					errorElt.setAttribute("errtype", "2");
					errorElt.setAttribute("errnum", "129");
					Element fieldElt = errorDoc.createElement("field");
					fieldElt.setAttribute("elementname", "displayname");
					errorElt.appendChild(fieldElt);
					errorRootElt.appendChild(errorElt);
					return false;
				}
				
				// The entry is added to all target books in one call, and the returned ID is only
				// logged.
				String sEntryID = pStore.addEntry(bookIDs, elt);

				_logHandler.debug("AddEntryFormHandler.Process: sEntryID = " + sEntryID);
				errorElt = errorDoc.createElement("error");

				errorElt.setAttribute("errtype", "0");
				// The bookid attribute carries only the first target book, while booksdisplaynames
				// below lists all of them.
				errorElt.setAttribute("errnum", "3");
				errorElt.setAttribute("elementname", elt.getTagName());
				errorElt.setAttribute("displayname", dn);
				errorElt.setAttribute("bookid", bookIDs[0]);
				// The names are joined with ", ", so IDs {"a","b","c"} named Work, Home and Club
				// give "Work, Home, Club". These lookups run after the entry is stored, so an
				// exception thrown here still lands in the catch blocks below.
				String allBooks = pStore.getBook(bookIDs[0]).getDisplayName();
				for (int k = 1; k < bookIDs.length; k++) {
					allBooks = allBooks + ", " + pStore.getBook(bookIDs[k]).getDisplayName();
				}
				errorElt.setAttribute("booksdisplaynames", allBooks);

				errorRootElt.appendChild(errorElt);

				return true;
				}
				else {
					_logHandler.error("AddEntryFormHandler.Process: Incorrect value " + "for prefix: " + sPrefix);
					return false;
				}
			} catch (PStoreException pse) {
				_logHandler.error("AddEntryFormHandler.Process: Can not add entry: " + pse.getMessage());
				errorElt = errorDoc.createElement("error");
				errorElt.setAttribute("errtype", "2");
				// The reason code picks the errnum: 133 for an exceeded quota, 287 for a duplicate
				// entry and 262 for anything else. The raw message is attached unprefixed.
				if (pse.getReason() == PStoreException.QUOTA_EXCEEDED) {
					errorElt.setAttribute("errnum", "133");
				}
				else {
					if (pse.getReason() == PStoreException.DUPLICATE_ENTRY) {
						errorElt.setAttribute("errnum", "287");
					}
					else {
						errorElt.setAttribute("errnum", "262");
					}
				}
				// The display name is known only if the failure came after it was read, for
				// example from addEntry or a book lookup.
				if (dn != null) {
					errorElt.setAttribute("displayname", dn);
				}
				errorElt.setAttribute("rawmsg", pse.getMessage());
				errorRootElt.appendChild(errorElt);
				return false;
			} catch (XSLProcessingException xpe) {
				_logHandler.error("AddEntryFormHandler.Process: Error while checking data consistency: " + xpe.getMessage());
				errorElt = errorDoc.createElement("error");
				errorElt.setAttribute("errtype", "2");
				errorElt.setAttribute("errnum", "256");
				if (dn != null) {
					errorElt.setAttribute("displayname", dn);
				}
				errorElt.setAttribute("rawmsg", "AddEntryFormHandler.Process: Error while checking data consistency: " + xpe.getMessage());
				errorRootElt.appendChild(errorElt);
				return false;
			} catch (DbTransException dbe) {
				_logHandler.error("AddEntryFormHandler.Process: Error while translating form elements into XML tree: " + dbe.getMessage());
				errorElt = errorDoc.createElement("error");
				errorElt.setAttribute("errtype", "2");
				errorElt.setAttribute("errnum", "256");
				if (dn != null) {
					errorElt.setAttribute("displayname", dn);
				}
				errorElt.setAttribute("rawmsg", "AddEntryFormHandler.Process: Error while translating form elements into XML tree: " + dbe.getMessage());
				errorRootElt.appendChild(errorElt);
				return false;
			} catch (NullPointerException npe) {
				_logHandler.debug("AddEntryFormHandler.Process: Null displayname " + npe.getMessage());
				errorElt = errorDoc.createElement("error");
				errorElt.setAttribute("errtype", "2");
				errorElt.setAttribute("errnum", "256");
				errorElt.setAttribute("rawmsg",
				"AddEntryFormHandler.Process: Null displayname " + npe.getMessage());
				errorRootElt.appendChild(errorElt);
				return false;
			}
		}
	}
}
