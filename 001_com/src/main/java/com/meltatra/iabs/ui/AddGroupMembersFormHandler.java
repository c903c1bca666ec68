/*
 * Handles a form post that adds one or more members to a group entry in the session's personal
 * store. It reports the outcome as an "error" element appended under errorRootElt, and returns
 * true only on success. The request must carry bookid, entryid and idstoadd. idstoadd is split on
 * the valueseparator parameter into the id array passed to addGroupMember. After validation
 * passes, success and every store failure write one error element: errtype "0" on success, "2" on
 * failure. Its displayname comes from the group entry when that entry can be read.
 */
package com.meltatra.iabs.ui;

import com.meltatra.iabs.iabsapi.Entry;
import com.meltatra.iabs.iabsapi.PStoreException;
import com.meltatra.iabs.iabsapi.PersonalStore;
import com.meltatra.xslui.ui.FormHandler;
import com.meltatra.xslui.ui.FormTranslatableEntry;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AddGroupMembersFormHandler extends FormHandler 
{	

	public boolean
	process(HttpServletRequest request, Element errorRootElt)
	{
        if (errorRootElt == null) { 
            _logHandler.error("AddGroupFormHandler.Process: null Error Element");
            return(false);
        }

        Document errorDoc = errorRootElt.getOwnerDocument();
        if (errorDoc == null) { 
            _logHandler.error("AddGroupFormHandler.Process: null Error Doc");
            return(false);
        }

		FormTranslatableEntry fte = null;
		// get the values from the form:
		String sBookID = request.getParameter("bookid");
		String sEntryID = request.getParameter("entryid");
		String sIdsToAdd = request.getParameter("idstoadd");

        // All three fields are checked first so that one error element can list every bad field.
        // bookid and entryid must be non-empty, but idstoadd only needs to be present, so an empty
        // string passes and later splits to a single empty id. For example, a missing entryid and
        // idstoadd give one errnum 514 element with two parameter children.
        if ((sEntryID == null) || (sEntryID.length() == 0) ||
			(sBookID == null) || (sBookID.length() == 0) || 
			(sIdsToAdd == null)) {

            Element errorElt = null;

            errorElt = errorDoc.createElement("error");
            errorElt.setAttribute("errtype","2");
            errorElt.setAttribute("errnum","514");

            if ((sEntryID == null) || (sEntryID.length() == 0)) {
                _logHandler.error("AddGroupFormHandler.Process: HTML field entryid is missing or invalid: "+sEntryID);

                Element paramElt = errorDoc.createElement("parameter");
                paramElt.setAttribute("paramname","entryid");
                errorElt.appendChild(paramElt);
            }

            if ((sBookID == null) || (sBookID.length() == 0)) {
                _logHandler.error("AddGroupFormHandler.Process: HTML field bookid is missing or invalid: "+sBookID);

                Element paramElt = errorDoc.createElement("parameter");
                paramElt.setAttribute("paramname","bookid");
                errorElt.appendChild(paramElt);
            }

            if (sIdsToAdd == null) {
                _logHandler.error("AddGroupFormHandler.Process: HTML field idstoadd is missing: "+sIdsToAdd);

                Element paramElt = errorDoc.createElement("parameter");
                paramElt.setAttribute("paramname","idstoadd");
                errorElt.appendChild(paramElt);
            }

            errorRootElt.appendChild(errorElt);
            return(false);
        }


        // get the session's personal store:
        HttpSession session = request.getSession(false);
        if (session == null) { 
            _logHandler.error("AddGroupMembersFormHandler.process: null session");
            return(false);
        }

        PersonalStore pStore = (PersonalStore) session.getAttribute("com.meltatra.iabs.pstore");
        if (pStore == null) { 
            _logHandler.error("AddGroupMembersFormHandler.process: null pStore");
            return(false);
        }

		// An absent or empty valueseparator falls back to ";".
		String delim = request.getParameter("valueseparator");
		String sCurID = null;
		if ((delim == null) || (delim.length() == 0)) {
			delim = ";";
		}

		// The separator is matched literally. With ";", "a;;b" gives ["a","","b"],
		// trailing empty items are dropped, and "" gives [""].
		String [] idsToAdd = sIdsToAdd.split(java.util.regex.Pattern.quote(delim));

		Element errorElt = null;
		try {

			// The entry is read before the add so its display name is ready for the success
			// element. If this read throws, addGroupMember is not called and the catch reports the
			// failure instead.
			Entry eEntry = pStore.getEntry(sBookID,sEntryID);
			_logHandler.debug("AddGroupMembersFormHandler.Process : Calling addGroupMember('"+sBookID+"','"+sEntryID+"'");

			pStore.addGroupMember(sBookID,sEntryID,idsToAdd);

		    errorElt = errorDoc.createElement("error");
			errorElt.setAttribute("errtype","0");
		    errorElt.setAttribute("errnum","4");

			errorElt.setAttribute("displayname", eEntry.getDisplayName());
			errorElt.setAttribute("bookid",sBookID);
			errorRootElt.appendChild(errorElt);

			return (true);

		} catch (PStoreException pse) { 
           
			_logHandler.error("AddGroupMembersFormHandler.Process: Add member to group failed: "+pse.getMessage()+": error "+pse.getReason());

			errorElt = errorDoc.createElement("error");
			errorElt.setAttribute("errtype","2");

			// Only the loop and add-to-itself reasons re-read the group to return its display
			// name. If that second read fails, its exception is swallowed and the error goes out
			// without displayname. Any other reason gets errnum 266.
			switch (pse.getReason()) { 
				case PStoreException.LOOP_DETECTED:
					errorElt.setAttribute("errnum","268");
					// return entry display name:
					try { 
						Entry eEntry = pStore.getEntry(sBookID,sEntryID);
						errorElt.setAttribute("displayname",eEntry.getDisplayName());
					} catch (PStoreException xpse) {
					}
					break;
				case PStoreException.CANT_ADD_MEMBER_TO_ITSELF:
					errorElt.setAttribute("errnum","269");
					// return entry display name:
					try { 
						Entry eEntry = pStore.getEntry(sBookID,sEntryID);
						errorElt.setAttribute("displayname",eEntry.getDisplayName());
					} catch (PStoreException xpse) {
					}

					break;
				default: 
					errorElt.setAttribute("errnum","266");
					break;

			}

			// rawmsg and the append run for every reason, so each failed store call yields exactly
			// one error element and a false result.
			errorElt.setAttribute("rawmsg","AddGroupMembersFormHandler.Process: Can not add member(s) to group : "+pse.getMessage());
			errorRootElt.appendChild(errorElt);

			return (false);
		} 
    }
}
