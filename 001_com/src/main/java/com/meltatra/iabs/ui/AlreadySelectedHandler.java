/*
 * Expands a page element with the entries a user has already selected, taken from one or more
 * request fields. Each selected id is translated from the form into an entry against xmlElt, and
 * groups in it can then be expanded through the session's personal store. The fieldname attribute
 * lists the request fields, maxentries caps how many ids are kept, and type and sortby are handed
 * to expandGroups. Setting stopalreadyselected to "1" skips all of it.
 */
package com.meltatra.iabs.ui;

import com.meltatra.iabs.iabsapi.PStoreException;
import com.meltatra.iabs.iabsapi.PersonalStore;
import com.meltatra.xslui.dbtrans.DbTransException;
import com.meltatra.xslui.ui.ElementHandler;
import com.meltatra.xslui.ui.FormTranslatableEntry;

import java.util.ArrayList;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AlreadySelectedHandler extends ElementHandler
{
	/**
	 * Separator for both the fieldname list and the type list.
	 */
	private static final String COMA = ",";
	
	public void expand(HttpServletRequest request, Element xmlElt, Element errorRootElt)
	{
		if (xmlElt == null) {
			_logHandler.error("AlreadySelectedHandler.expand: null XML Element");
			return;
		}

        if (errorRootElt == null) {
            _logHandler.error("AlreadySelectedHandler.expand: null Error Element");
            return;
        }

        Document errorDoc = errorRootElt.getOwnerDocument();
        if (errorDoc == null) {
            _logHandler.error("AlreadySelectedHandler.expand: null Error Doc");
            return;
        }

		Element entryElement = null;
		String sStopAlreadySelected = request.getParameter("stopalreadyselected");
		// This early return comes before the session lookup, so it leaves xmlElt and errorRootElt
		// untouched.
		if ((sStopAlreadySelected != null) && 
			(sStopAlreadySelected.equals("1"))) {
			return;
		}

		// get the session's personal store:
		HttpSession session = request.getSession(false);
		if (session == null) { 
			_logHandler.error("AlreadySelected.expand: null session");
			xmlElt.setAttribute("error", "null session");
			return;
		}

		PersonalStore pStore = (PersonalStore) session.getAttribute("com.meltatra.iabs.pstore");
		if (pStore == null) { 
			_logHandler.error("AlreadySelected.expand: null pStore");
			xmlElt.setAttribute("error", "null pStore");
			return;
		}

		String fieldName = xmlElt.getAttribute("fieldname");
		// fieldname may name several fields, e.g. "a,b" reads both request fields; when empty it
		// defaults to "selectedentry".
		fieldName = ((fieldName == null) || (fieldName.length() <= 0)) ?
			"selectedentry" : fieldName;

		String [] fieldsToRetain = fieldName.split(COMA);

		String sMaxEntries = xmlElt.getAttribute("maxentries");
		int iMaxEntries = 0;

		// A missing or non-numeric maxentries gives 100. "0" is accepted, so any non-empty
		// selection then keeps nothing and reports truncation.
		try { 
			iMaxEntries = ((sMaxEntries != null) && (sMaxEntries.length() > 0)) ?
				Integer.parseInt(sMaxEntries) : 100;

		} catch (NumberFormatException nfe) { 
			iMaxEntries = 100;
		}

		ArrayList selectedList = new ArrayList();
		String [] selectedValues;
		// Values are gathered field by field in fieldname order, so truncation drops ids from the
		// last fields first.
		for(int index = 0 ; index < fieldsToRetain.length ; index++) { 
			selectedValues = request.getParameterValues(fieldsToRetain[index]);
			_logHandler.error("Checking values for  "+fieldsToRetain[index]);
			if(selectedValues != null) { 
				for (int jindex = 0 ; jindex < selectedValues.length ; jindex++) { 
					selectedList.add(selectedValues[jindex]);
				}
			}
		}

		if((selectedList == null) || ((selectedList != null) && selectedList.isEmpty())) { 
			return;
		}
		
		int index = 0;

		String sortBy = xmlElt.getAttribute("sortby");
		if ((sortBy == null) || (sortBy.length() == 0)) {
			sortBy = "+entry/displayname";
		}

		Vector entryType = null;
		String typeList = xmlElt.getAttribute("type");

		// The type list is split by hand, starting from the index of 0 set above. Unlike
		// String.split, this keeps a trailing empty item, so "a,b," gives "a", "b" and "". No type
		// attribute leaves entryType null.
		if ((typeList != null) && (typeList.length() > 0)) {
			int newIndex=0;
			entryType = new Vector();
	
			while ((newIndex = typeList.indexOf(COMA, index)) != -1) {	
				entryType.add(typeList.substring(index, newIndex));
				index = newIndex+1;
			}

			entryType.add(typeList.substring(index));
		}

		boolean expandSelectedGroup = false;
		String field = request.getParameter("expandselectedgroup");
		if(((field != null) && (field.equals("1")))) { 
			expandSelectedGroup = true;
		}
		String noExpandOnXPath = request.getParameter("expandonmissing");
		// An empty expandonmissing becomes null, so expandGroups sees the same value as when the
		// parameter is absent.
		if((noExpandOnXPath != null) && (noExpandOnXPath.length() <= 0)) { 
			noExpandOnXPath = null;
		}
		int nbEntriesToKeep=0;
		// check if number of selected entries exceeds maxEntries
		if(selectedList.size() > iMaxEntries) { 
			nbEntriesToKeep = iMaxEntries;
			// put an error about truncating the selection to maxEntries entries
			Element errorElt = errorDoc.createElement("error");
			errorElt.setAttribute("errtype","1");
			errorElt.setAttribute("errnum","65");
			errorElt.setAttribute("number", String.valueOf(iMaxEntries));
			errorRootElt.appendChild(errorElt);

		} else {
			nbEntriesToKeep = selectedList.size();
		}
		String un;

		// Each id builds a FormTranslatableEntry over the request with prefix "id_<id>_". A
		// translation failure is logged and the loop moves on to the next id.
		for(int i=0 ; i < nbEntriesToKeep ; i++) { 
			un = (String) selectedList.get(i);
			FormTranslatableEntry formEntry = new FormTranslatableEntry(request, "id_"+un+"_");
			try {
				entryElement = _dbTranslation.translate(formEntry, xmlElt);
				_logHandler.error("Gotten entry for - "+un);
			} catch (DbTransException dte) {
				_logHandler.error("AlreadySelectedHandler: failed translate: "+dte+" : "+dte.getMessage());
			}
		}

		// Group expansion runs only when expandselectedgroup is "1", after all translations. A
		// failure here is logged without adding an error element.
		if (expandSelectedGroup) {
			try {
				pStore.expandGroups(xmlElt, entryType, sortBy, noExpandOnXPath);
					
			} catch (PStoreException pe) {
				_logHandler.error("AlreadySelected: expandGroups returned: "+
									pe.getReason()+" : "+pe.getMessage());
				return;
			}
		}
	}
}
