/*
 * Adds a new book to the user's personal store from a submitted form, and reports the outcome both
 * as the boolean result and as "error" elements appended under errorRootElt. The session, the
 * error element, its owner document and the store held in the session are checked first. The
 * request fields selected by the "prefix" parameter are then translated into an XML element, which
 * must carry a non-blank display name before the book is added. An errtype of "0" marks success
 * and "2" marks a failure with an errnum code. Missing infrastructure and a bad prefix are only
 * logged.
 */
package com.meltatra.iabs.ui;

import com.meltatra.iabs.iabsapi.Book;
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

public class AddBookFormHandler extends FormHandler {

  /**
   * Returns true only after the book is stored and the success element is appended. The session is
   * fetched without creating one, so a request with no session, or a session without the store
   * attribute, returns false and appends no error element.
   */
  public boolean process(HttpServletRequest request, Element errorRootElt){
	
    FormTranslatableEntry fte = null;
    
    String sPrefix = request.getParameter("prefix");
    // Get user's session, it should already exists
    HttpSession session = request.getSession(false);
    
    if(session == null){
      _logHandler.error("AddBookFormHandler.process: null session");
      return false;
    }
    
    if(errorRootElt == null){
      _logHandler.error("AddBookFormHandler.process: null Error Element");
      return false;
    }
    
    // New error elements are created from this owner document because the DOM refuses to append a
    // node that belongs to another document.
    Document errorDoc = errorRootElt.getOwnerDocument();
    
    if(errorDoc == null){
      _logHandler.error("AddBookFormHandler.process: null Error Doc");
      return false;
    }
    
    // Get handle to PStore object, stored in session
    PersonalStore pStore = (PersonalStore) session.getAttribute("com.meltatra.iabs.pstore");
    
    if(pStore == null){
      _logHandler.error("AddBookFormHandler.process: null pStore");
      return false;
    }
    
    try{
	// A missing or empty prefix skips to the else branch below, which logs the problem and returns
	// false without adding an error element.
	if((sPrefix != null) && (!sPrefix.equals(""))){

	    fte = new FormTranslatableEntry(request, sPrefix);
	  
	    if(fte == null){
		_logHandler.error("AddBookFormHandler.Process: Can not create the " + "FormTranslatableEntry");
		return false;
	    }

	    Element elt = _dbTranslation.translate(fte);
	    
	    if (elt == null) {
		_logHandler.error("AddBookFormHandler.Process: dbTranslation rendered null");
		return false;
	    }
      
	    // The XPath is resolved relative to the translated element. A null value, or one that is
	    // only whitespace such as "  ", yields errnum 129 naming the displayname field, and
	    // nothing is stored.
	    String dn = XPathTools.getValueByXPath(elt, "entry/displayname");

	    if (dn == null || dn.trim().length() == 0) {
		Element errorElt = errorDoc.createElement("error");
		errorElt.setAttribute("errtype", "2");
		errorElt.setAttribute("errnum", "129");
		Element fieldElt = errorDoc.createElement("field");
		fieldElt.setAttribute("elementname", "displayname");
		errorElt.appendChild(fieldElt);
		errorRootElt.appendChild(errorElt);
		return false;
	    }

	    // The new ID is used to read the book back, so the success element carries the display
	    // name as the store holds it.
	    String sEntryID = pStore.addBook(elt);           

	    Book eBook = pStore.getBook(sEntryID);
	    _logHandler.debug("AddBookFormHandler.Process: sEntryID = " + sEntryID);
	    Element errorElt = errorDoc.createElement("error");
      
	    errorElt.setAttribute("errtype", "0");
	    errorElt.setAttribute("errnum", "1");
	    errorElt.setAttribute("displayname", eBook.getDisplayName());
      
	    errorRootElt.appendChild(errorElt);
		
	    return true;
	    }
	  else{
	      _logHandler.error("AddBookFormHandler.Process: Incorrect value for " + 	"prefix : " + sPrefix);
	      return false;
	      }
    }catch(PStoreException pse){
	_logHandler.error(this.getClass().toString() + ".Process: Can not add entry: " + pse.getMessage());
	// A quota failure gets errnum 133 with the bare exception message, and any other store failure
	// gets 260 with a prefixed message. Both cases return false.
	if(pse.getReason() == PStoreException.QUOTA_EXCEEDED){
	    Element errorElt = errorDoc.createElement("error");
	    errorElt.setAttribute("errtype", "2");
	    errorElt.setAttribute("errnum", "133");
	    errorElt.setAttribute("rawmsg", pse.getMessage());
	    errorRootElt.appendChild(errorElt);
	    }
	else {
	    Element errorElt = errorDoc.createElement("error");
		errorElt.setAttribute("errtype", "2");
		errorElt.setAttribute("errnum", "260");
		errorElt.setAttribute("rawmsg","AddBookFormHandler.Process: Can not add entry: " + pse.getMessage());
		errorRootElt.appendChild(errorElt);
	    }
		return false;
	} catch (XSLProcessingException xpe) {
				_logHandler.error("AddBookFormHandler.Process: Error while checking data consistency: " + xpe.getMessage());
				Element errorElt = errorDoc.createElement("error");
				errorElt.setAttribute("errtype", "2");
				errorElt.setAttribute("errnum", "256");
				errorElt.setAttribute("rawmsg", "AddBookFormHandler.Process: Error while checking data consistency: " + xpe.getMessage());
				errorRootElt.appendChild(errorElt);
				return false;
			} catch (DbTransException dbe) {
				_logHandler.error("AddBookFormHandler.Process: Error while translating form elements into XML tree: " +
					dbe.getMessage());
				Element errorElt = errorDoc.createElement("error");
				errorElt.setAttribute("errtype", "2");
				errorElt.setAttribute("errnum", "256");
				errorElt.setAttribute("rawmsg", "AddBookFormHandler.Process: Error while translating form elements into XML tree: " + dbe.getMessage());
				errorRootElt.appendChild(errorElt);
				return false;
			}
	}
}
