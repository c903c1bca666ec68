package com.meltatra.iabs.ui;

import com.meltatra.iabs.iabsapi.PersonalStore;
import com.meltatra.xslui.ui.ElementHandler;
import com.meltatra.xslui.xslutil.XMLProcessingException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML Element Handler that adds the user's profile to the XML
 */
public class ProfileHandler extends ElementHandler {
	/**
	 * Expand the XML element by adding copies of the children of the
	 * user's profile element
	 * @param request the HttpServletRequest object
	 * @param xmlElt the XML Element to expand
	 * @param errorRootElt the XML Element that can be used as a parent for Elements
	 * that contain possible errors
	 */
	public void expand(HttpServletRequest request, Element xmlElt, Element errorRootElt) {
		// Failures in this handler are only logged. No error element is ever added.
		String profileName;
		String profileType;
		String attrValue = null;
		
		// Get the Session
		HttpSession session = request.getSession(false);
		if (session == null) {
			_logHandler.error("ProfileHandler.expand: null session");
			return;
		}
		
		// Check params
		if (xmlElt == null) {
			_logHandler.error("ProfileHandler.expand: null XML Element");
			return;
		}
		Document xmlDoc = xmlElt.getOwnerDocument();
		if (xmlDoc == null) {
			_logHandler.error("ProfileHandler.expand: null XML Doc");
			return;
		}

		// Get the pStore 
		PersonalStore pStore = 
			(PersonalStore) session.getAttribute("com.meltatra.iabs.pstore");
		if (pStore == null) {
			_logHandler.error("ProfileHandler.expand: null pStore");
			return;
		}

		// This is the same default profile name that PagedSearchHandler reads the page size from.
		profileName = xmlElt.getAttribute("name");
		if (profileName == null || profileName.length() <= 0) {
			profileName = "iPlanet Applications";
		}

		profileType = xmlElt.getAttribute("profiletype");

        // Any "integration" session attribute forces the session profile, whatever profiletype
        // says.
        attrValue = (String)session.getAttribute("integration");
        if (attrValue != null)
            profileType = "sessionprofile";

		if (profileType == null || profileType.length() <= 0) {
			profileType = "pstoretype";
		}

		// Get the right profile
		Element profileEntryElement = null;

		if (profileType.equals("sessionprofile")) {
			// Get entry from session cache
			String doReload = xmlElt.getAttribute("reload");
			// Any non-empty reload value, even "false", passes true.
			if (doReload != null && doReload.length() > 0) {
				profileEntryElement = pStore.getUserProfile(profileName, true);
			} else {
                profileEntryElement = pStore.getUserProfile(profileName, false);
            }
        } else {
            try {
                // Get profile element entry fetched from pStore
                profileEntryElement = pStore.getProfile (profileName);
            } catch (Exception e) {
                _logHandler.error("ProfileHandler.expand: returned: " +
                        e.getMessage());
				return;
			}
		}

		// A missing profile leaves the element unchanged.
		if (profileEntryElement == null) {
			return;
		}

		// Get the children of the profile element entry fetched from pStore
		try {
			// Nodes from the profile's document cannot be appended to xmlElt directly, so each one
			// is copied into xmlDoc first. If a copy fails, the loop stops and the children
			// already copied stay attached.
			NodeList nl = profileEntryElement.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				Node childNode = _domBuilder.copyNode(nl.item(i), xmlDoc);
				xmlElt.appendChild(childNode);
			}
		} catch (XMLProcessingException xpe) {
			_logHandler.error("ProfileHandler.expand: Error while copying: " +
					xpe.getMessage());
		}
	}

}
