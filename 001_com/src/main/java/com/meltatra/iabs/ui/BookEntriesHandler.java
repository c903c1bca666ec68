/*
 * Expands a page element with one "bookentry" child for each value of the selectedentry request
 * parameter, each filled by a getEntry call on the session's personal store. The book comes from
 * the bookid parameter or, when that is absent, from the default book of the requested type. With
 * islocal set to "1" on the element, the lookup uses the entry id alone. A failing lookup stops
 * the loop and appends one error element naming that entry and book.
 */
package com.meltatra.iabs.ui;

import com.meltatra.iabs.iabsapi.Book;
import com.meltatra.iabs.iabsapi.Entry;
import com.meltatra.iabs.iabsapi.PStoreException;
import com.meltatra.iabs.iabsapi.PersonalStore;
import com.meltatra.xslui.ui.ElementHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BookEntriesHandler  extends ElementHandler 
{

	public void
	expand(HttpServletRequest request, Element xmlElt, Element errorRootElt)
	{

		// get the handle to the session's pstore
		HttpSession session = request.getSession(false);
		if (session == null) {
			_logHandler.error("BookEntriesHandler.expand: null session");
			return;
		}

		if (xmlElt == null) {
			_logHandler.error("BookEntriesHandler.expand: null XML Element");
			return;
		}

		if (errorRootElt == null) {
			_logHandler.error("BookEntryHandler.expand: null Error Element");
			return;
		}

		Document xmlDoc = xmlElt.getOwnerDocument();
		if (xmlDoc == null) {
			_logHandler.error("BookEntriesHandler.expand: null XML Doc");
			return;
		}

		Document errorDoc = errorRootElt.getOwnerDocument();
		if (errorDoc == null) {
			_logHandler.error("BookEntriesHandler.expand: null Error Doc");
			return;
		}

		PersonalStore pStore = (PersonalStore) session.getAttribute("com.meltatra.iabs.pstore");
		if (pStore == null) {
			_logHandler.error("BookEntriesHandler.expand: null pStore");
			return;
		}

		boolean bIsLocal = false;
		String sIsLocal = xmlElt.getAttribute("islocal");
		// islocal counts only when it is exactly "1".
		bIsLocal = ((sIsLocal != null) && (sIsLocal.length() == 1) && (sIsLocal.equals("1")));
		
		// check if a bookid has been passed in the request
		String sBookID = request.getParameter("bookid");
		// Book type falls back from the booktype parameter to the element's booktype attribute,
		// then to "abook". A failure or null result here returns after logging, without an error
		// element. The book id is resolved even in local mode, where it is used only in the error
		// report.
		if ((sBookID == null) || (sBookID.length() == 0)) {
			// none has been passed, get the user's default addr book
			String bookType = request.getParameter("booktype");
			if ((bookType == null) || (bookType.length() <= 0)) {
				bookType = xmlElt.getAttribute("booktype");
				if ((bookType == null) || (bookType.length() <= 0)) {
					bookType = "abook";
				}
			}

			Book defaultBook = null;
			try {
				defaultBook = pStore.getDefaultBook(bookType);
			} catch (PStoreException pe) {
				_logHandler.error("BookEntriesHandler: listBooks returned: "+
									pe.getReason()+" : "+pe.getMessage());
				return;
			}
			if (defaultBook == null) {
				_logHandler.error("BookEntryHandler: null defaultBook");
				return;
			}

			sBookID = defaultBook.getEntryID();
		}

		String[] sEntryID = request.getParameterValues("selectedentry");
		if ((sEntryID == null) || (sEntryID.length == 0)) {
			_logHandler.error("BookEntriesHandler.expand: no entryIDs");
			return;
		}

		// index is declared outside the try so the catch can name the entry that failed. With ids
		// a, b, c and b failing, the bookentry for a stays appended, the error names b, and c is
		// never read.
		int index = 0;
		try {
			for(;index < sEntryID.length; index++) {
				Entry entry = null;

				// Each entry gets a fresh element from xmlElt's own document. It is appended only
				// after getEntry returns, so a failed lookup adds no child for that id.
				Element entryElt = xmlDoc.createElement("bookentry");

				if (bIsLocal) {
					entry = pStore.getEntry(sEntryID[index], entryElt);

				} else {
					entry = pStore.getEntry(sBookID,sEntryID[index], entryElt);
				}
	
				xmlElt.appendChild(entryElt);
	
			}
	
		} catch (PStoreException pe) {
			_logHandler.error("BookEntriesHandler.expand: getEntry returned: "+pe.getReason()+": "+
				pe.getMessage());

			Element errorElt = errorDoc.createElement("error");
			errorElt.setAttribute("errtype","2");
			errorElt.setAttribute("errnum","270");
			errorElt.setAttribute("rawmsg","BookEntryHandler.expand: getEntry returned: "+pe.getReason()+": "+
				pe.getMessage());
			errorElt.setAttribute("entryid", sEntryID[index]);
			errorElt.setAttribute("bookid",sBookID);
			errorRootElt.appendChild(errorElt);

			return;
		}
	 }
}
