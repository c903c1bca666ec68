package com.meltatra.iabs.ui;

import com.meltatra.iabs.iabsapi.PersonalStore;
import com.meltatra.xslui.ui.FormHandler;
import com.meltatra.xslui.ui.FormTranslatableEntry;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Element;

/** This class is responsible for the processing of form fields
  * used to modify a book
  *
  */
  public class ModifyBookFormHandler extends FormHandler{

      /** 
       *Process the form fields to create an elt, then replace an existing book with this new elt
          * @param request HTTP Servlet Request
        * @param errorRootElt Error Root Element
       */
	
	public boolean process(HttpServletRequest request, Element errorRootElt)
	{
        // Get the prefix
		FormTranslatableEntry fte = null;	
		// The prefix selects which form fields go into the FormTranslatableEntry; it is required.
		String sPrefix = request.getParameter("prefix");
		// get Book ID
		String sEntryID = request.getParameter("entryid");
		//Retrieve the session
		HttpSession session = request.getSession(false);
		if (session == null) {
			_logHandler.error("ModifyBookFormHandler.process: null session");
			return false;
			}
        // Personal Store object initialisation
		PersonalStore pStore = (PersonalStore) session.getAttribute("com.meltatra.iabs.pstore");
		if (pStore == null) {
			_logHandler.error("ModifyBookFormHandler.process: null pStore");
		    return false;
		}

		if(sPrefix == null || sPrefix.equals(""))
		{
			_logHandler.error("ModifyBookFormHandler.Process: Incorrect value for prefix : "+sPrefix);
		    return false;
		}
		try 
		{           
			// The prefixed form fields are translated by _dbTranslation into the element that
			// replaces the book identified by entryid.
			fte = new FormTranslatableEntry(request,sPrefix);
		    if(fte == null)
		    {
				_logHandler.error("ModifyBookFormHandler.Process: Can not create the FormTranslatableEntry");
				return false;
		    }
            Element elt = _dbTranslation.translate(fte);
			if(elt == null)
			{
				_logHandler.error("ModifyBookFormHandler.Process : Element is null");
				return false;
			}				
			pStore.modifyBook(sEntryID, elt);										
			_logHandler.debug("ModifyBookFormHandler.Process : sEntryID = "+sEntryID+" modified");
		}
	    catch(Exception e)
	    {
		// Any exception from building, translating or storing returns false. Failures here are
		// only logged; nothing is written to errorRootElt.
		_logHandler.error("ModifyBookFormHandler.Process : Can not add entry : "+ e.getMessage());
			return false;
	    }
	return true;
	}
}
