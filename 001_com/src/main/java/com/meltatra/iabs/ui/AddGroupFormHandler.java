/*
 * Creates a group entry from a submitted form and then adds members to it, in two phases. The
 * first phase translates the prefixed fields, requires a non-blank display name, adds the entry to
 * the books listed in its memberofbook values, and appends a success element. The second phase
 * splits the "idstoadd" parameter on a separator and passes the pieces, the "bookid" parameter and
 * the new entry ID to addGroupMember. A failure in the second phase appends an error element but
 * still returns true, because the group already exists.
 */
package com.meltatra.iabs.ui;

import com.meltatra.iabs.iabsapi.PStoreException;
import com.meltatra.iabs.iabsapi.PersonalStore;
import com.meltatra.xslui.dbtrans.DbTransException;
import com.meltatra.xslui.ui.FormHandler;
import com.meltatra.xslui.ui.FormTranslatableEntry;
import com.meltatra.xslui.xslutil.XPathTools;
import com.meltatra.xslui.xslutil.XSLProcessingException;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AddGroupFormHandler extends FormHandler {

  /**
   * Returns false when validation or the group creation fails, and true once the group entry
   * exists, whether or not its members could be added.
   */
  public boolean process(HttpServletRequest request, Element errorRootElt){

    if(errorRootElt == null){
      _logHandler.error("AddGroupFormHandler.Process: null Error Element");
      return false;
    }
    
    Document errorDoc = errorRootElt.getOwnerDocument();
    
    if(errorDoc == null){
      _logHandler.error("AddGroupFormHandler.Process: null Error Doc");
      return false;
    }
    
    FormTranslatableEntry fte = null;
    // Set by addEntry in the first phase and then read by the member phase. That phase runs only
    // when this value is non-empty.
    String sEntryID = null;
    
    String sPrefix = request.getParameter("prefix");
    String sBookID = request.getParameter("bookid");

    String sIdsToAdd = request.getParameter("idstoadd");
    
    Element errorElt = null;
    
    // The prefix and bookid parameters must be non-empty, while idstoadd must only be present and
    // may be empty. All missing parameters are reported together under one errnum 514 element. For
    // example, a missing prefix together with an empty bookid gives two parameter children.
    if(sPrefix == null || 
       sPrefix.length() == 0 ||
       sBookID == null ||
       sBookID.length() == 0 ||
       sIdsToAdd == null){
      errorElt = errorDoc.createElement("error");
      errorElt.setAttribute("errtype", "2");
      errorElt.setAttribute("errnum", "514");
      if(sPrefix == null || 
	 sPrefix.length() == 0){
	_logHandler.error("AddGroupFormHandler.Process: HTML field prefix is missing or invalid: " + sPrefix);
	Element paramElt = errorDoc.createElement("parameter");
	paramElt.setAttribute("paramname", "prefix");
	errorElt.appendChild(paramElt);
      }
      if(sBookID == null || 
	 sBookID.length() == 0){
	_logHandler.error("AddGroupFormHandler.Process: HTML field bookid is missing or invalid: " + sBookID);
	Element paramElt = errorDoc.createElement("parameter");
	paramElt.setAttribute("paramname", "bookid");
	errorElt.appendChild(paramElt);
      }
      if(sIdsToAdd == null){
	_logHandler.error("AddGroupFormHandler.Process: HTML field idstoadd is missing: " + sIdsToAdd);
	Element paramElt = errorDoc.createElement("parameter");
	paramElt.setAttribute("paramname", "idstoadd");
	errorElt.appendChild(paramElt);
      }
      errorRootElt.appendChild(errorElt);
      return false;
    }
    
    // Get user's session, it should already exists
    HttpSession session = request.getSession(false);
    
    if(session == null){
      _logHandler.error("AddGroupFormHandler.process: null session");
      return false;
    }
    
    // Get handle to PStore object, stored in session
    PersonalStore pStore = (PersonalStore) session.getAttribute("com.meltatra.iabs.pstore");
    
    if(pStore == null){
      _logHandler.error("AddGroupFormHandler.process: null pStore");
      return false;
    }
    
    String dn = null;
    
    if((sPrefix != null) && (!sPrefix.equals(""))){
      try{
	
        fte = new FormTranslatableEntry(request, sPrefix);
	
        if(fte == null){
	  _logHandler.error("AddGroupFormHandler.Process: Can not create the FormTranslatableEntry");
	  return false;
        }
	
        Element elt = _dbTranslation.translate(fte);
	
        if(elt == null) {
	  _logHandler.error("AddGroupFormHandler.Process: Element is null");
	  return false;
        }
	
        // These book IDs are passed to addEntry as read, with no fallback to the bookid parameter.
        String[] bookIDs = XPathTools.getValuesByXPath(elt, "memberofbook");
	
	dn = XPathTools.getValueByXPath(elt, "entry/displayname");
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
	
        sEntryID = pStore.addEntry(bookIDs, elt);
        
	// A null or empty ID from addEntry is logged and returns false without any error element for
	// the page.
	if((sEntryID != null) && (sEntryID.length() > 0)) {
          errorElt = errorDoc.createElement("error");
          
	  // This success element is appended before the members are added, so a later member failure
	  // leaves both this element and an error element under the root.
	  errorElt.setAttribute("errtype", "0");
          errorElt.setAttribute("errnum", "2");
          errorElt.setAttribute("bookid", sBookID);
          errorElt.setAttribute("displayname", dn);
          
	  errorRootElt.appendChild(errorElt);
        } else {
          _logHandler.error("AddGroupFormHandler.Process: Add group failed");
          return false;
        }
      }catch(PStoreException pse){
        _logHandler.error("AddGroupFormHandler.Process: Can not add group : " + pse.getMessage());
        // A quota failure gets errnum 133 with the bare message. Other store failures get 256,
        // with the display name when it has already been read.
        if(pse.getReason() == PStoreException.QUOTA_EXCEEDED) {
	  errorElt = errorDoc.createElement("error");
          errorElt.setAttribute("errtype", "2");
          errorElt.setAttribute("errnum", "133");
          errorElt.setAttribute("rawmsg", pse.getMessage());
          
	  errorRootElt.appendChild(errorElt);
        } else {
          errorElt = errorDoc.createElement("error");
          errorElt.setAttribute("errtype", "2");
          errorElt.setAttribute("errnum", "256");
	  
	  if (dn != null) {
            errorElt.setAttribute("displayname", dn);
          }
          errorElt.setAttribute("rawmsg", "AddGroupFormHandler.Process: Can not add group : " + pse.getMessage());
          errorRootElt.appendChild(errorElt);
        }
        return false;
      } catch (XSLProcessingException xpe) {
        _logHandler.error("AddGroupFormHandler.Process: Error while checking data consistency: " + xpe.getMessage());
        errorElt = errorDoc.createElement("error");
        errorElt.setAttribute("errtype", "2");
        errorElt.setAttribute("errnum", "256");
        
	if (dn != null) {
          errorElt.setAttribute("displayname", dn);
        }
        
	errorElt.setAttribute("rawmsg", "AddGroupFormHandler.Process: Error while checking data consistency: " + xpe.getMessage());
        errorRootElt.appendChild(errorElt);
        return false;
      } catch (DbTransException dbe) {
        _logHandler.error("AddGroupFormHandler.Process: Error while translating form elements into XML tree: " +
			  dbe.getMessage());
        errorElt = errorDoc.createElement("error");
        errorElt.setAttribute("errtype", "2");
        errorElt.setAttribute("errnum", "256");
        
	if (dn != null) {
          errorElt.setAttribute("displayname", dn);
        }
        
	errorElt.setAttribute("rawmsg", "AddGroupFormHandler.Process: Error while translating form elements into XML tree: " + dbe.getMessage());
        errorRootElt.appendChild(errorElt);
        return false;
      }
      
      // With no separator parameter, ";" is used, so "id1;id2" gives two member IDs.
      String delim = request.getParameter("valueseparator");
      if(delim == null || delim.length() == 0){
        delim = ";";
      }
      
      // The separator is matched literally, and String.split drops trailing empty
      // strings. "a;b;c" gives three IDs, while an empty "idstoadd" gives one empty ID.
      String[] idsToAdd = sIdsToAdd.split(Pattern.quote(delim));
      
      try {
        // sEntryID is the non-empty ID of the group just created, because the earlier branch
        // returned on any other value.
        _logHandler.debug("AddGroupFormHandler.Process : Calling " + "addGroupMember('" + sBookID + "','" + sEntryID + "')");
        
	pStore.addGroupMember(sBookID, sEntryID, idsToAdd);

      } catch (PStoreException pse) {
        _logHandler.error("AddGroupFormHandler.Process: Add member to group failed: " + pse.getMessage() +
                                  ": error " + pse.getReason() + ". Last processed entry: " + sEntryID);
        errorElt = errorDoc.createElement("error");
        errorElt.setAttribute("errtype", "2");
        
	// A loop (268) or self-membership (269) error also tries to name the group through a store
	// lookup. If that lookup fails, it is ignored and the element is appended without a
	// displayname. Any other reason gets 266.
	switch (pse.getReason()) {
          case PStoreException.LOOP_DETECTED :
            errorElt.setAttribute("errnum", "268");
            
	    try {
              errorElt.setAttribute("displayname", pStore.getEntry(sBookID, sEntryID).getDisplayName());
            } catch (PStoreException e) {}
            
	    break;
          
	  case PStoreException.CANT_ADD_MEMBER_TO_ITSELF :
            errorElt.setAttribute("errnum", "269");
            try {
              errorElt.setAttribute("displayname", pStore.getEntry(sBookID, sEntryID).getDisplayName());
            } catch (PStoreException e) {}
            
	    break;
          
	  default :
            errorElt.setAttribute("errnum", "266");
        }
        errorRootElt.appendChild(errorElt);
      }
      
      // True is returned even after a member failure, so callers must inspect the appended error
      // elements to learn whether the members were added.
      return true;      
    }
    else {
      // Not reached with an empty prefix, because the parameter check above already returns with
      // errnum 514.
      _logHandler.error("AddGroupFormHandler.Process: Incorrect value for prefix : " + sPrefix);
      return false;
    }   
  }
}
