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
 * <p>
 * Specific to Personal address book application: it handles the modification of
 * a group/address list through HTML form.
 * </p>
 *
 */

public class ModifyGroupFormHandler extends FormHandler {

  /**
   * Specific to Personal address book application: It handles the modification
   * of a group/address list through HTML form. It performs the modification in
   * the user personal store using translatables (db level) and then modifies the
   * members of the group
   *
   * @param request
   *          [I] The given form to translate and modify in personal store
   *          database
   * @param errorRootElt
   *          [O] Error Element to report errors to caller processor
   * @return True if process succesfull, False otherwise
   * 
   */
  public boolean process(HttpServletRequest request, Element errorRootElt) {

    // Check that the Error Element is not null
    // otherwise stop processing

    if (errorRootElt == null) {
      _logHandler.error("ModifyGroupFormHandler.process: null Error Element");
      return false;
    }

    // Error and status elements must be created by the document that owns errorRootElt; without it
    // nothing can be reported.
    Document errorDoc = errorRootElt.getOwnerDocument();
    if (errorDoc == null) {
      _logHandler.error("ModifyGroupFormHandler.process: null Error Doc");
      return false;
    }

    // instantiate and initalize specific HTML customizable
    // translatable.
    // It is used to instantiate the appropriate translatable of the form.

    FormTranslatableEntry fte = (FormTranslatableEntry) null;

    // extract prefix, bookid, entryid and member ids from request

    String sPrefix = request.getParameter("prefix");
    String sBookID = request.getParameter("bookid");
    String sEntryID = request.getParameter("entryid");
    String sIdsToAdd = request.getParameter("idstoadd");
    String sIdsToRmv = request.getParameter("idstormv");


    // idstoadd must be present but may be empty, while idstormv is not required. Each missing
    // field adds its own "parameter" child to one error element, so the caller sees every missing
    // field at once.
    if (sEntryID == null || sEntryID.length() == 0 || 
        sPrefix == null || sPrefix.length() == 0 ||
        sBookID == null || sBookID.length() == 0 ||
        sIdsToAdd == null) {

      Element errorElt = null;

      errorElt = errorDoc.createElement("error");
      errorElt.setAttribute("errtype", "2");
      errorElt.setAttribute("errnum", "514");

      if (sEntryID == null || sEntryID.length() == 0) {
        _logHandler
            .error("AddGroupFormHandler.Process: HTML field entryid is missing or invalid: "
                + sEntryID);
        Element paramElt = errorDoc.createElement("parameter");
        paramElt.setAttribute("paramname", "entryid");
        errorElt.appendChild(paramElt);
      }

      if (sPrefix == null || sPrefix.length() == 0) {
        _logHandler
            .error("AddGroupFormHandler.Process: HTML field prefix is missing or invalid: "
                + sPrefix);
        Element paramElt = errorDoc.createElement("parameter");
        paramElt.setAttribute("paramname", "prefix");
        errorElt.appendChild(paramElt);
      }

      if (sBookID == null || sBookID.length() == 0) {
        _logHandler
            .error("AddGroupFormHandler.Process: HTML field bookid is missing or invalid: "
                + sBookID);
        Element paramElt = errorDoc.createElement("parameter");
        paramElt.setAttribute("paramname", "bookid");
        errorElt.appendChild(paramElt);
      }

      if (sIdsToAdd == null) {
        _logHandler
            .error("AddGroupFormHandler.Process: HTML field idstoadd is missing: "
                + sIdsToAdd);
        Element paramElt = errorDoc.createElement("parameter");
        paramElt.setAttribute("paramname", "idstoadd");
        errorElt.appendChild(paramElt);
      }

      // idstormv is listed only when another field has already failed; on its own its absence
      // never rejects the request.
      if (sIdsToRmv == null) {
        _logHandler
            .error("AddGroupFormHandler.Process: HTML field idstormv is missing: "
                + sIdsToRmv);
        Element paramElt = errorDoc.createElement("parameter");
        paramElt.setAttribute("paramname", "idstormv");
        errorElt.appendChild(paramElt);
      }

      errorRootElt.appendChild(errorElt);

      return false;
    }

    //determine if there is an existing session.
    //if there is none then return false

    HttpSession session = request.getSession(false);
    // getSession(false) never creates a session, so a request without one cannot reach the stored
    // PersonalStore.
    if (session == null) {
      _logHandler.error("ModifyGroupFormHandler.process: null session");
      return false;
    }

    //retrieve the PersonalStore instance using the given session

    PersonalStore pStore = (PersonalStore) session
        .getAttribute("com.meltatra.iabs.pstore");
    if (pStore == null) {
      _logHandler.error("ModifyGroupFormHandler.process: null pStore");
      return false;
    }

    // check for valid form

    String dn = null;

    if (sPrefix != null && !sPrefix.equals("")) {

      // try to update the group entry

      try {

        // instantiate and initialize appropriate HTML form customizable
        // translatable

        fte = new FormTranslatableEntry(request, sPrefix);
        if (fte == null) {
          _logHandler
              .error("ModifyGroupFormHandler.Process: Can not create the FormTranslatableEntry");
          return false;
        }

        // Convert the given form in user entry XML tree

        Element elt = _dbTranslation.translate(fte);

        if (elt == null) {
          _logHandler
              .error("ModifyGroupFormHandler.Process : Element is null");
          return false;
        }

        // Check for valid values:
        //  DisplayName field

        dn = XPathTools.getValueByXPath(elt, "entry/displayname");

        // A missing or empty display name stops processing before the entry or its members are
        // touched.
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

        // update the group entry

        pStore.modifyEntry(sBookID, sEntryID, elt);


      } catch (PStoreException pse) {

        _logHandler
            .error("ModifyGroupFormHandler.Process: Can not update entry: " +
            pse.getMessage());

        Element errorElt = errorDoc.createElement("error");
        errorElt.setAttribute("errtype", "2");
        // Any store failure while updating the group entry maps to errnum "264", whatever its
        // reason.
        errorElt.setAttribute("errnum", "264");
        errorElt.setAttribute("rawmsg","ModifyGroupFormHandler.Process: Can not update group: " +
            pse.getMessage());

        if (dn != null)
          errorElt.setAttribute("displayname", dn);

        errorRootElt.appendChild(errorElt);

        return false;

      } catch (XSLProcessingException xpe) {

        _logHandler
            .error("ModifyGroupFormHandler.Process: Error while checking data consistency: "
                + xpe.getMessage());

        Element errorElt = errorDoc.createElement("error");
        errorElt.setAttribute("errtype", "2");
        errorElt.setAttribute("errnum", "256");
        errorElt.setAttribute("rawmsg","ModifyGroupFormHandler.Process: Error while checking data consistency: "
                + xpe.getMessage());

        if (dn != null)
          errorElt.setAttribute("displayname", dn);

        errorRootElt.appendChild(errorElt);

        return false;

      } catch (DbTransException dbe) {

        _logHandler
            .error("ModifyGroupFormHandler.Process: Error while translating form elements into XML tree: "
                + dbe.getMessage());

        Element errorElt = errorDoc.createElement("error");
        errorElt.setAttribute("errtype", "2");
        errorElt.setAttribute("errnum", "256");
        errorElt.setAttribute("rawmsg","ModifyGroupFormHandler.Process: Error while translating form elements into XML tree: "+ dbe.getMessage());

        if (dn != null)
          errorElt.setAttribute("displayname", dn);

        errorRootElt.appendChild(errorElt);

        return false;
      }

    } else {
      _logHandler
          .error("ModifyGroupFormHandler.Process: Incorrect value for prefix : "
              + sPrefix);
      return false;
    }

    // check for value separator

    String delim = request.getParameter("valueseparator");
    // By this point the group entry has already been modified. A member failure below returns
    // false without undoing that change. The separator defaults to ";". It is matched literally, so
    // characters such as "|" or "." separate ids as they are. Trailing empty pieces
    // are dropped: "a;b;;" gives {"a","b"}, but "a;;b" gives {"a","","b"}.
    if (delim == null || delim.length() == 0) {
      delim = ";";
    }

    // Convert the list of IDs to take into account in the add group members
    // operation into an array of String

    String[] idsToAdd = null;
    // A blank or whitespace-only list leaves the array null, so the store call is skipped. A
    // non-blank list is not trimmed, so "a; b" yields " b" with its leading space.
    if (sIdsToAdd != null && sIdsToAdd.trim().length() > 0) {
      idsToAdd = sIdsToAdd.split(java.util.regex.Pattern.quote(delim));
    }

    // Convert the list of IDs to take into account in the remove group members
    // operation into an array of String

    String[] idsToRmv = null;
    if (sIdsToRmv != null && sIdsToRmv.trim().length() > 0) {
      idsToRmv = sIdsToRmv.split(java.util.regex.Pattern.quote(delim));
    }

    // Additions run before removals. If adding fails, removal is never attempted.
    if (idsToAdd != null) {

      // perform the add group members operation

      try {

        _logHandler
            .debug("ModifyGroupFormHandler.Process : Calling addGroupMember('"
                + sBookID + "','" + sEntryID + "')");
        _logHandler.debug("ModifyGroupFormHandler.Process : Entries - " +
            idsToAdd.length);

        pStore.addGroupMember(sBookID, sEntryID, idsToAdd);

      } catch (PStoreException pse) {

        _logHandler
            .error("ModifyGroupFormHandler.Process: Add member to group failed: "
                + pse.getMessage() + " (" + pse.getReason()
                + "). Last entry processed: " + sEntryID);

        Element errorElt = errorDoc.createElement("error");
        errorElt.setAttribute("errtype", "2");

        // Reasons 11 and 13 get their own errnum plus the group's display name. Looking the name
        // up is best effort: a store failure there only leaves the attribute out, and the original
        // error is still reported.
        switch (pse.getReason()) {
          case PStoreException.LOOP_DETECTED:
            errorElt.setAttribute("errnum", "268");
            try {
              errorElt.setAttribute("displayname",
                  pStore.getEntry(sBookID, sEntryID).getDisplayName());
            } catch (PStoreException t) {
            }
            break;
          case PStoreException.CANT_ADD_MEMBER_TO_ITSELF:
            errorElt.setAttribute("errnum", "269");
            try {
              errorElt.setAttribute("displayname",
                  pStore.getEntry(sBookID, sEntryID).getDisplayName());
            } catch (PStoreException t) {
            }
            break;
          default:
            errorElt.setAttribute("errnum", "266");
            break;
        }

        // The id named as "last entry processed" is sEntryID, the group being changed, not the
        // member whose addition failed.
        errorElt.setAttribute("rawmsg",
          "ModifyGroupFormHandler.Process: Add member to group failed: " +
          pse.getMessage() + " (" + pse.getReason() +
          "). Last entry processed: " + sEntryID);

        errorRootElt.appendChild(errorElt);

        return false;

      }
    }

    if (idsToRmv != null) {

      // perform the remove group members operation

      try {

        _logHandler
            .debug("ModifyGroupFormHandler.Process : Calling removeGroupMember('"
                + sBookID + "','" + sEntryID + ")");
        _logHandler.debug("ModifyGroupFormHandler.Process : Entries - " +
            idsToRmv.length);

        pStore.removeGroupMember(sBookID, sEntryID, idsToRmv);

      } catch (PStoreException pse) {

        _logHandler
            .error("ModifyGroupFormHandler.Process: Remove member from group failed: "
                + pse.getMessage() + " (" + pse.getReason()
                + "). Last entry processed: " + sEntryID);

        Element errorElt = errorDoc.createElement("error");
        errorElt.setAttribute("errtype", "2");
        // Removal failures always report errnum "267" whatever the reason, with the group's
        // display name added only if it can be fetched.
        errorElt.setAttribute("errnum", "267");
        try {
          errorElt.setAttribute("displayname",
              pStore.getEntry(sBookID, sEntryID).getDisplayName());
        } catch (PStoreException t) {
        }
        errorElt.setAttribute("rawmsg","ModifyGroupFormHandler.Process: Remove member from group failed: " +
            pse.getMessage() + " (" + pse.getReason() +"). Last entry processed: " + sEntryID);

        errorRootElt.appendChild(errorElt);

        return false;
      }
    }

    // Reached only when the entry update and every requested member change succeeded. errtype "0"
    // marks a status rather than an error, and no display name is attached.
    Element errorElt = errorDoc.createElement("error");
    errorElt.setAttribute("errtype", "0");
    errorElt.setAttribute("errnum", "11");

    errorRootElt.appendChild(errorElt);

    return true;
  }
}
