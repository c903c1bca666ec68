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

/**
 * <p>Specific to Personal address book application:
 * it handles the modification of an entry through HTML form</p>
 *
 */

public class ModifyEntryFormHandler extends FormHandler{


  /**
   *  Specific to Personal address book application:
   *  It instantiates and initializes specific FormTranslatableEntry and
   *  translates the given form (of type entry modification)
   *  into an entry and updates the entry in the
   *  personal store database of the user
   *  through the personal store api
   *
   *  @param request [I] The given form to translate and modify into
   *                     personal store database
   *  @param errorRootElt [O] Error Element to report errors to caller processor
   *  @return True if process succesfull, False otherwise
   *
   */
  public boolean process
                  (HttpServletRequest request,
                   Element errorRootElt ) {


    // Check that the Error Element is not null
    // otherwise stop processing

    if( errorRootElt == null ) {
      _logHandler.error("ModifyEntryFormHandler.Process: null Error Element");
      return false;
    }

    // Every report element must be created by the same document it is appended to. Without an
    // owner document nothing can be reported, so the handler stops here.
    Document errorDoc = errorRootElt.getOwnerDocument();
    if(errorDoc == null) {
      _logHandler.error("ModifyEntryFormHandler.Process: null Error Doc");
      return false;
    }

    // instantiate and initalize specific HTML customizable
    // translatable to instantiate the appropriate translatable of the form

    FormTranslatableEntry fte = (FormTranslatableEntry)null;

    // extract prefix, bookid and entryid from request

    String sPrefix = request.getParameter("prefix");
    String sBookID = request.getParameter("bookid");
    String sEntryID = request.getParameter("entryid");

    // Prefix, bookid and entryid are all required, and an empty string counts as missing. These
    // failures only log and return false, adding nothing to errorRootElt.
    if(sPrefix == null || sPrefix.length() == 0) {
      _logHandler.error(
        "ModifyEntryFormHandler.Process : sPrefix is invalid: " + sPrefix);
      return false;
    }

    if(sBookID == null || sBookID.length() == 0) {
      _logHandler.error(
        "ModifyEntryFormHandler.Process : sBookID is invalid: " + sBookID);
      return false;
    }

    if(sEntryID == null || sEntryID.length() == 0) {
      _logHandler.error(
        "ModifyEntryFormHandler.Process : sEntryID is invalid: " + sEntryID);
      return false;
    }

    //	determine if there is an existing session.
    //  if there is none then return false

    HttpSession session = request.getSession(false);
    // getSession(false) never creates a session. A request without one cannot reach the
    // PersonalStore kept on it.
    if( session == null ) {
      _logHandler.error("ModifyEntryFormHandler.process: null session");
      return false;
    }

    //	retrieve the PersonalStore instance using the given session

    PersonalStore pStore =
    (PersonalStore)session.getAttribute("com.meltatra.iabs.pstore");
    // The store is only ever taken from the session attribute; the handler never creates one.
    if( pStore == null ) {
      _logHandler.error("ModifyEntryFormHandler.process: null pStore");
      return false;
    }

    // Declared outside the try so the catch blocks can attach the display name. It stays null when
    // the failure comes before the display name is read, such as in translation.
    String dn = null;

    if(sPrefix != null && !sPrefix.equals("")) {
      try {

        // Create specific customizable translatable HTML form
        // translatable

        fte = new FormTranslatableEntry(request, sPrefix);

        if(fte == null) { 
          _logHandler.error("ModifyEntryFormHandler.Process: Can not create the FormTranslatableEntry");
          return false;
        }

        // Convert the given form in user entry XML tree
        Element elt = _dbTranslation.translate(fte);

      // A null translation fails without adding any error element.
      if(elt == null) {
        _logHandler.error("ModifyEntryFormHandler.Process : Element is null");
        return false;
      }

      // Check for valid values:
      //  - for the DisplayName field

      dn = XPathTools.getValueByXPath(elt, "entry/displayname");
      // A missing or empty display name stops the update before the store is touched. The "field"
      // child names "displayname" so the caller can point at the offending input.
      if( dn == null || dn.trim().length() == 0) {

        Element errorElt = errorDoc.createElement("error");
        errorElt.setAttribute("errtype", "2");
        errorElt.setAttribute("errnum", "129");

        Element fieldElt = errorDoc.createElement("field");
        fieldElt.setAttribute("elementname", "displayname");

        errorElt.appendChild(fieldElt);
        errorRootElt.appendChild(errorElt);

        return false;

      }


      // update entry

      pStore.modifyEntry(sBookID, sEntryID, elt);

      // Success

      Element errorElt = errorDoc.createElement("error");
      // Success is reported as an element with errtype "0". It carries the translated tree's tag
      // name and the display name.
      errorElt.setAttribute("errtype", "0");
      errorElt.setAttribute("errnum", "12");
      errorElt.setAttribute("elementname", elt.getTagName());
      errorElt.setAttribute("displayname", dn);

      errorRootElt.appendChild(errorElt);

      return true;



      } catch (PStoreException pse) {

        _logHandler.error("ModifyEntryFormHandler.Process : Can not update entry : " + pse.getMessage());

        Element errorElt = errorDoc.createElement("error");
        errorElt.setAttribute("errtype", "2");

        // Reason 19 passes the store's own message through unchanged under errnum "287". Every
        // other reason gets errnum "265" with a prefixed message.
        if(pse.getReason() == PStoreException.DUPLICATE_ENTRY) {
          errorElt.setAttribute("errnum", "287");
	  errorElt.setAttribute("rawmsg", pse.getMessage());
        }
        else {
          errorElt.setAttribute("errnum", "265");
	  errorElt.setAttribute("rawmsg","ModifyEntryFormHandler.Process: Can not update group: " +
            pse.getMessage());
        }

        if(dn != null) errorElt.setAttribute("displayname", dn);

        errorRootElt.appendChild(errorElt);

        return false;


      } catch (XSLProcessingException xpe) {

          _logHandler.error("ModifyEntryFormHandler.Process: Error while checking data consistency: " +
            xpe.getMessage());

        Element errorElt = errorDoc.createElement("error");
        errorElt.setAttribute("errtype", "2");
        // XPath and translation failures share errnum "256"; only rawmsg tells them apart.
        errorElt.setAttribute("errnum", "256");
        errorElt.setAttribute("rawmsg","ModifyEntryFormHandler.Process: Error while checking data consistency: " +
	 	xpe.getMessage());
        if(dn != null) errorElt.setAttribute("displayname", dn);

        errorRootElt.appendChild(errorElt);

        return false;


      } catch (DbTransException dbe) {

          _logHandler.error("ModifyEntryFormHandler.Process: Error while translating form elements into XML tree: " +
            dbe.getMessage());
        Element errorElt = errorDoc.createElement("error");
        errorElt.setAttribute("errtype", "2");
        errorElt.setAttribute("errnum", "256");
        errorElt.setAttribute("rawmsg","ModifyEntryFormHandler.Process: Error while translating form elements into XML tree: " +
	 dbe.getMessage());
        if(dn != null) errorElt.setAttribute("displayname", dn);
        errorRootElt.appendChild(errorElt);

        return false;

      }


    }
    else {
      _logHandler.error("ModifyEntryFormHandler.Process: Incorrect value for prefix : " + sPrefix);
      return false;
    }

  }


}
