package com.meltatra.xslui.ui;

import com.meltatra.xslui.dbtrans.DbTransException;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

/**
 * handler for form fields in the XML document
 *
 */ 

public class EntryContextHandler extends ElementHandler {
    

    /**
     * does the expansion required by the element
     *
     * @param request from client
     * @param child XML element to expand
     * @param root XML element corresponding to the page
     *
     */
    public void expand(HttpServletRequest request,
                       Element child, Element root) {
        FormTranslatableEntry xlatableEntry = null;
        String formEntryName, prefix;

        if (child == null) {
            _logHandler.error("EntryContextHandler.expand: null XML Element");
            return;
        }

        /* get to the formentryname attribute */
        formEntryName = child.getAttribute("formentryname");
        if ((formEntryName == null) || (formEntryName.length() == 0)) {
            _logHandler.error("EntryContext.expand: no formentryname");
            return;
        }

        prefix = child.getAttribute("formentryprefix");
        if ((prefix == null) || (prefix.length() == 0)) {
            _logHandler.error("EntryContext.expand: no formentryprefix");
            return;
        }

        /**
		 * copy the tabid request parameter onto the element
		 */
		String tabid = request.getParameter("tabid");

		if( tabid != null && (tabid.length() > 0))
			child.setAttribute("tabid", tabid);

		
        xlatableEntry = new FormTranslatableEntry(
                                    formEntryName, request, prefix);

        try {
            _dbTranslation.translate(xlatableEntry,
                                     child);
        } catch (DbTransException excptn) {
            // reason 8 is not reported as an error
            if (excptn.getReason() != DbTransException.NO_FIELD_MATCH)
                _logHandler.error("EntryContextHandler : failed translation for : " + prefix + " : " + excptn + " : " + excptn.getMessage());
        }
        return;
    }
}
