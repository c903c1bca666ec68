/*
 * Fills a page element with a single address-book entry from the session's personal store, named
 * by the entryid request parameter. The book comes from the bookid parameter or, when that is
 * absent, from the user's default book of the requested type. islocal="1" on the element makes the
 * lookup use the entry id alone. Lookup failures add an error element with the entry and book ids;
 * missing inputs are only logged.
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

//*****************************************************************************

// class BookEntryHandler: class that provides expand() implementation
// to display an entry associated to an addr book
//
//*****************************************************************************

public class BookEntryHandler  extends ElementHandler 
{


	// ************************************************************************

	// Method expand()

	// name expand
	// param HttpServletRequest request 
	// param output-param Element xmlElt: the element that will be expanded
	// param Element errorRootElt: the element errors are appended to

	// ************************************************************************

	public void
	expand(HttpServletRequest request, Element xmlElt, Element errorRootElt)
	{
		// get the handle to the session's pstore
		HttpSession session = request.getSession(false);
		// Each guard returns with only a log line, so the page gets neither content nor an error
		// element when the session, elements or store are missing.
		if (session == null) {
			_logHandler.error("BookEntryHandler.expand: null session");
			return;
		}

		if (xmlElt == null) {
			_logHandler.error("BookEntryHandler.expand: null XML Element");
			return;
		}

		if (errorRootElt == null) {
			_logHandler.error("BookEntryHandler.expand: null Error Element");
			return;
		}

		Document xmlDoc = xmlElt.getOwnerDocument();
		if (xmlDoc == null) {
			_logHandler.error("BookEntryHandler.expand: null XML Doc");
			return;
		}

		Document errorDoc = errorRootElt.getOwnerDocument();
		if (errorDoc == null) {
			_logHandler.error("BookEntryHandler.expand: null Error Doc");
			return;
		}

		PersonalStore pStore = (PersonalStore) session.getAttribute("com.meltatra.iabs.pstore");
		if (pStore == null) {
			_logHandler.error("BookEntryHandler.expand: null pStore");
			return;
		}

		boolean bIsLocal = false;
		String sIsLocal = xmlElt.getAttribute("islocal");
		// The flag is set only for the exact value "1"; values such as "true" or "yes" leave it
		// false.
		bIsLocal = ((sIsLocal != null) && (sIsLocal.length() == 1) && (sIsLocal.equals("1")));
		
		// check if a bookid has been passed in the request
		String sBookID = request.getParameter("bookid");
		if ((sBookID == null) || (sBookID.length() == 0)) {
			// none has been passed, get the user's default addr book
			String bookType = request.getParameter("booktype");
			// Book type is taken from the request first, then from the element's booktype
			// attribute, then "abook", so a request value overrides the page's setting.
			if ((bookType == null) || (bookType.length() <= 0)) {
				bookType = xmlElt.getAttribute("booktype");
				if ((bookType == null) || (bookType.length() <= 0)) {
					bookType = "abook";
				}
			}

			Book defaultBook = null;
			try {
				// A failure to get the default book, or a null book, ends the method with only a
				// log entry.
				defaultBook = pStore.getDefaultBook(bookType);
			} catch (PStoreException pe) {
				_logHandler.error("BookEntryHandler: listBooks returned: "+
									pe.getReason()+" : "+pe.getMessage());
				return;
			}
			if (defaultBook == null) {
				_logHandler.error("BookEntryHandler: null defaultBook");
				return;
			}

			// The default book's entry id serves as the book id. In local mode it is used only in
			// the error report.
			sBookID = defaultBook.getEntryID();
		}

		// entryid is checked after the book is resolved, so the default-book lookup still runs for
		// a request that carries no entry id.
		String sEntryID = request.getParameter("entryid");
		if ((sEntryID == null) || (sEntryID.length() == 0)) {
			_logHandler.error("BookEntryHandler.expand: no entryID");
			return;
		}

		try {
			Entry entry = null;

			// Unlike BookEntriesHandler, getEntry is given xmlElt itself as its target element
			// rather than a new child.
			if (bIsLocal) {
				entry = pStore.getEntry(sEntryID, xmlElt);

			} else {
				entry = pStore.getEntry(sBookID,sEntryID, xmlElt);
			}

		 } catch (PStoreException pe) {
			_logHandler.error("BookEntryHandler.expand: getEntry returned: "+pe.getReason()+": "+
				pe.getMessage());

			// Both ids go into the error, so the report names the exact entry and book whether the
			// book came from the request or from the default.
			Element errorElt = errorDoc.createElement("error");
			errorElt.setAttribute("errtype","2");
			errorElt.setAttribute("errnum","270");
			errorElt.setAttribute("rawmsg","BookEntryHandler.expand: getEntry returned: "+pe.getReason()+": "+
				pe.getMessage());
			errorElt.setAttribute("entryid",sEntryID);
			errorElt.setAttribute("bookid",sBookID);
			errorRootElt.appendChild(errorElt);

			return;
		}
	 }
}
