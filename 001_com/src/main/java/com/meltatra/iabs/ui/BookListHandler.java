package com.meltatra.iabs.ui;

import com.meltatra.iabs.iabsapi.Book;
import com.meltatra.iabs.iabsapi.PStoreException;
import com.meltatra.iabs.iabsapi.PersonalStore;
import com.meltatra.xslui.ui.ElementHandler;
import com.meltatra.xslui.xslutil.XMLProcessingException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

// ****************************************************************************

// class BookListHandler: class that provides expand() implementation
// to display the list of books of a given type;
// type can be passed as param, and default is abook 
//
// ****************************************************************************

public class BookListHandler  extends ElementHandler 
{

	// ************************************************************************

	// Method expand()

	// name expand
	// param HttpServletRequest request
	// param output-param Element xmlElt: the element that will be expanded
	// param Element errorRootElt: the error element

	// ************************************************************************
	public void expand(HttpServletRequest request, Element xmlElt, Element errorRootElt)
	{
		// get the handle to the session's pstore
		HttpSession session = request.getSession(false);
		// This handler takes no errorRootElt. Every failure below is only logged and produces no
		// error element.
		if (session == null) {
			_logHandler.error("BookListHandler.expand: null session");
			return;
		}

		if (xmlElt == null) {
			_logHandler.error("BookListHandler.expand: null XML Element");
			return;
		}

		Document xmlDoc = xmlElt.getOwnerDocument();
		if (xmlDoc == null) {
			_logHandler.error("BookListHandler.expand: null XML Doc");
			return;
		}

		PersonalStore pStore = (PersonalStore) session.getAttribute("com.meltatra.iabs.pstore");
		if (pStore == null) {
			_logHandler.error("BookListHandler.expand: null pStore");
			return;
		}

		// The book type is taken from the request parameter first, then from the element
		// attribute, then defaults to "abook".
		String bookType = request.getParameter("booktype");
		if ((bookType == null) || (bookType.length() <= 0)) {
			bookType = xmlElt.getAttribute("booktype");
			if ((bookType == null) || (bookType.length() <= 0)) {
				bookType = "abook";
			}
		}

		Book[] bookArray;
		try {
			bookArray = pStore.listBooks(bookType);
		} catch (PStoreException pe) {
			_logHandler.error("BookListHandler: listBooks returned: "+pe.getReason()+" : "+pe.getMessage());
			return;
		}

		int index = 0;
		Book currentBook;
		Node childNode = null;
		try {
			for(index = 0;index < bookArray.length; index++)
			{
				currentBook = bookArray [index];
				// Each book's element is copied into xmlDoc before being appended, because a DOM
				// node from another document cannot be appended directly.
				childNode = _domBuilder.copyNode(currentBook.getEntryElement(),xmlDoc);
				xmlElt.appendChild(childNode);	
			}
		} catch (XMLProcessingException xpe) 
		{
			// A copy failure ends the loop. Books copied before it stay appended to xmlElt.
			_logHandler.error("IabablistHandler: Error while copying: "+xpe.getMessage());
		}
	}
}
