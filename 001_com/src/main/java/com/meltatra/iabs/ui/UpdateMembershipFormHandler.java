/*
 * Brings the book membership of each submitted entry into line with the form. The form sends a
 * comma-separated list of selected book IDs and, for each prefix, the entry's current book IDs
 * under the parameter "<prefix>bookid". The handler adds the entry to every selected book it is
 * not yet in and removes it from every current book that was not selected. Work goes through the
 * PersonalStore kept in the session. On the first store failure it appends an error element under
 * errorRootElt and returns false.
 */
package com.meltatra.iabs.ui;

import com.meltatra.iabs.iabsapi.PStoreException;
import com.meltatra.iabs.iabsapi.PersonalStore;
import com.meltatra.xslui.ui.FormHandler;

import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UpdateMembershipFormHandler extends FormHandler {

  /**
   *  Extracts values of form parameters and updates the membership 
   *	of entries in groups.
   *
   * @param request Provides information about the HTTP request.
   *
   * @param errorRootElt Error DOM Element to append errors to.
   */
  public boolean process(HttpServletRequest request, Element errorRootElt) {

    Element errorElt;
    PersonalStore pStore;
    ArrayList sSelectedBookArray;
    String [] sPrefix;
    String sSelectedBookID;
    String [] sEntryID;
    String tBookID;
 
    // errorRootElt is checked first because its owner document is needed later to build the error
    // element.
    if (errorRootElt == null) {
      _logHandler.error("UpdateMembershipFormHandler.Process: null Error Element");
	    return false;
    }
 
    Document errorDoc = errorRootElt.getOwnerDocument();
    if (errorDoc == null) {
      _logHandler.error("UpdateMembershipFormHandler.Process: null Error Doc");
	    return false;
    }
 
    sPrefix = request.getParameterValues("prefix");
    sSelectedBookID = request.getParameter("selectedbookid");
    sEntryID = request.getParameterValues("entryid");
  
    if ((sPrefix == null) || (sPrefix.length == 0)) {
      _logHandler.error("UpdateMembership.Process : sPrefix is invalid: "+sPrefix);
      return false;
    }

    if ((sSelectedBookID == null) || (sSelectedBookID.length() == 0)) {
      _logHandler.error("UpdateMembershipFormHandler.Process : No Selected BookID's");
      return false;
    }

    if ((sEntryID == null) || (sEntryID.length == 0)) {
      _logHandler.error("UpdateMembershipFormHandler.Process : sEntryID is invalid: "+sEntryID);
      return false;
    }

    // Get the Personal Store from the session
    HttpSession session = request.getSession(false);
    if (session == null) {
      _logHandler.error("UpdateMembershipFormHandler.process: null session");
      return false;
    }
    pStore = (PersonalStore) session.getAttribute("com.meltatra.iabs.pstore");
    if (pStore == null) {
      _logHandler.error("UpdateMembershipFormHandler.process: null pStore");
      return false;
    }

    // StringTokenizer skips empty tokens, so "b1,,b2" yields just b1 and b2. This list is the
    // target membership shared by every prefix.
    StringTokenizer tokens= new StringTokenizer(sSelectedBookID,",");
    sSelectedBookArray = new ArrayList();
    int j=0;
    while(tokens.hasMoreTokens()){
	    sSelectedBookArray.add(tokens.nextToken());
 	    j++;
    } // End of while

    int i,sInd,jInd;
    // Entries are matched by position: sPrefix[i] selects the current-book parameter, and
    // sEntryID[i] is the entry whose membership changes.
    for(i=0;i<sPrefix.length;i++){
	 
      if((sPrefix[i]==null)||(sPrefix[i].equals(""))) {
        _logHandler.error("UpdateMembershipFormHandler.Process: Incorrect value for prefix : " +
                          sPrefix); 
        return false;
      }
      try {
        // For prefix "e1" this reads the parameter "e1bookid", which may hold several values.
        String bookIDParam = sPrefix[i] + "bookid";
        String[] sBookID = request.getParameterValues(bookIDParam);

        if ((sBookID == null) || (sBookID.length == 0)) {
          _logHandler.error("UpdateMembership:Process: Current BookID list is null");
          return false;
        }
        /*Add to Book List*/        
        for(sInd=0;sInd<sSelectedBookArray.size();sInd++){
          // Add pass: a selected book is added only if it is missing from the entry's current
          // list. For example, with selected [b1,b2] and current [b2,b3], only addBookMember(b1,
          // entry) is called.
          tBookID = (String)sSelectedBookArray.get(sInd);
          boolean found = false;
          for(jInd=0;jInd< sBookID.length;jInd++){
	          if(tBookID.equals(sBookID[jInd])){        
	            found = true;
	          }
          } // End of for
          if(!found){
            pStore.addBookMember(tBookID,sEntryID[i]);
          }
        } // End of for

        /*Delete from Book List*/
        for(sInd=0;sInd<sBookID.length;sInd++){
          // Delete pass, the mirror of the add pass: with the same example only b3 is removed, and
          // b2 is left untouched because it is in both lists.
          boolean found = false;
          for(jInd=0;jInd<sSelectedBookArray.size();jInd++){
	         tBookID = (String) sSelectedBookArray.get(jInd);
           if(sBookID[sInd].equals(tBookID)){        
	    	     found = true;
           }
         } // End of for
          if(!found){
            pStore.removeBookMember(sBookID[sInd],sEntryID[i]);
          }
        }  // End of for
      } catch(PStoreException pse) {
        // Changes already made for earlier books or prefixes stay in the store; processing simply
        // stops at the first failure.
        _logHandler.error("UpdateMembershipFormHandler.Process : Can not update entry : "+
                          pse.getMessage());

        errorElt = errorDoc.createElement("error");
        errorElt.setAttribute("errtype", "2");
        errorElt.setAttribute("errnum", "265");
        errorElt.setAttribute("rawmsg","UpdateMembershipFormHandler.Process: Can not update group: "+pse.getMessage());


        // The error goes under the caller's error root so the failure is recorded alongside the
        // false return.
        errorRootElt.appendChild(errorElt);
        return false;
      }
      
    } // End of for 
    return true;   
  } //End of Process. 
  
} //End of class
