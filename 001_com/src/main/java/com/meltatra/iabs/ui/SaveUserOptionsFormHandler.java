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

import org.w3c.dom.Element;

/**
 * Handles saving user display preference options to Personal Store.<br>
 */

public class SaveUserOptionsFormHandler extends FormHandler {
	/**
	 * Saves the information to the Personal Store.<br>
	 * It creates a profile if none exists for that DisplayName, otherwise it modifies the existing one.<BR>
	 * 
	 * @param request Provides information about the HTTP request.
	 * @param errorRootElt Error DOM Element to append errors to.
	 * @return True on sucess, false otherwise.
	 */

	public boolean process(HttpServletRequest request, Element errorRootElt) {
		String prefix[] = request.getParameterValues("prefix");
		int i = 0;
		// getSession(false) never creates a session. A request without one fails here rather than
		// working against a fresh session that has no store.
		HttpSession session = request.getSession(false);
		if (session == null) {
			_logHandler.error("SaveUserOptionsFormHandler.process: Couldn't retreive session.");
			return false;
		}
		PersonalStore pStore = (PersonalStore) session.getAttribute("com.meltatra.iabs.pstore");
		if (pStore == null) {
			_logHandler.error("SaveUserOptionsFormHandler.process: Error while initialising pstore.");
			return false;
		}
		if (prefix == null) {
			_logHandler.error("SaveUserOptionsFormHandler.process: No prefix in request.");
			return false;
		}
		// Prefixes are saved in request order. The first failure stops the loop, and profiles
		// already saved for earlier prefixes stay saved.
		for (i = 0; i < prefix.length; i++) {
			if (!processPrefs(pStore, prefix[i], request)) {
				_logHandler.error("SaveUserOptionsFormHandler.process: Error while processing " + prefix[i]);
				return false;
			}
		}
		return true;
	}

	/**
	 * Private method to process and store preferences information to the Personal Store
	 * 
	 * @param pStore PersonalStore object
	 * @param prefix String prefix
	 * @param request Provides information about the HTTP request.
	 * @return True on success, false otherwise.
	 */
	
	private boolean processPrefs(PersonalStore pStore, String prefix, HttpServletRequest request) {
		Element modificatorTree = null;
		String prefs = null;
		FormTranslatableEntry formEntry = new FormTranslatableEntry(request, prefix);
		if (formEntry == null) {
			_logHandler.error("SaveUserOptionsFormHandler.processPrefs: FormEntry could'nt be created for " + prefix);
		}
		try {
			modificatorTree = _dbTranslation.translate(formEntry);
		} catch (DbTransException dte) {
			_logHandler.error("SaveUserOptionsFormHandler.processPrefs: failed translation" + dte + " : " + dte.getMessage());
			return false;
		}
		try {
			// The display name read from the translated tree is the key used both to look up the
			// profile and to modify it.
			prefs = XPathTools.getValueByXPath(modificatorTree, "entry/displayname");
		} catch (XSLProcessingException xe) {
			_logHandler.error("SaveUserOptionsFormHandler.processPrefs: Can't find the node :entry/displayname");
			return false;
		}
		if (prefs == null) {
			_logHandler.error("SaveUserOptionsFormHandler.processPrefs: Didn't find display name");
			return false;
		}
		Element currentProfile = null;
		try {
			currentProfile = pStore.getProfile(prefs);
		} catch (PStoreException pse) {
			// A lookup failure is logged only at debug level and is treated like a missing
			// profile, so the code goes on to create one.
			_logHandler.debug("SaveUserOptionsFormHandler.processPrefs: Can't get profile : " + pse.getMessage());
		}
		// If no profile exists under this display name, the whole translated tree is added as a
		// new profile. Otherwise the tree is applied as a modification to the existing one.
		if (currentProfile == null) {
			try {
				String entryID = pStore.addProfile(modificatorTree);
				// A null entry ID from addProfile counts as failure even when no exception was
				// thrown.
				if (entryID != null) {
					return true;
				} else {
					_logHandler.error("SaveUserOptionsFormHandler.processPrefs: Can't create profile: entryID=null after creation.");
					return false;
				}
			} catch (PStoreException pse) {
				_logHandler.error("SaveUserOptionsFormHandler.processPrefs: Can't create profile : " + pse.getMessage());
				return false;
			}
		} else {
			try {
				pStore.modifyProfile(prefs, modificatorTree);
				return true;
			} catch (PStoreException xe) {
				_logHandler.error("SaveUserOptionsFormHandler.processPrefs: Modify entry returned an error : " + xe.getMessage());
				return false;
			}
		}
	}
} //eoc
