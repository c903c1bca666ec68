package com.meltatra.iabs.ui;

import com.meltatra.xslui.ui.ElementHandler;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** This class is responsible for keeping the 
  * id of the entries that are selected by the user
  *
  */
  public class KeptEntriesHandler extends ElementHandler {

        /** 
         *Retains the entries selected by the user
         * @param request HTTP Servlet Request
         * @param xmlElt XML element
	 * @param errorRootElt Error Root Element	 
         */    
       
 	public void expand(HttpServletRequest request, Element xmlElt, Element errorRootElt){

              // This uses only request parameters, so no session or store is needed.
              if (xmlElt == null) {
                _logHandler.error("KeptEntriesHandler.expand: null XML Element");
		return;
              }
              Document xmlDoc = xmlElt.getOwnerDocument();
              if (xmlDoc == null) {
                _logHandler.error("KeptEntriesHandler.expand: null XML Doc");
		return;
              }
 	     // Get the name of the field that retains the id of selected entries		
	     String fieldName = xmlElt.getAttribute("idfieldname");		     	
	     if( fieldName != null && fieldName.length() > 0)	    
	     {
		// A multi-valued parameter gives one entry child per value. For idfieldname="sel" and
		// sel=a&sel=b, this adds two entry elements with entryID "a" and "b".
		String[] selectedIds = request.getParameterValues(fieldName);		
		if(selectedIds == null || selectedIds.length == 0)
			return;
		for(int i=0 ; i< selectedIds.length; i++)
		{
			// Null or empty ids are skipped; duplicates are kept.
			if(selectedIds[i] != null && selectedIds[i].length()>0)
			{	
				try
				{
					Element entryElt = xmlDoc.createElement("entry");	
					entryElt.setAttribute("entryID", selectedIds[i]);
			 		xmlElt.appendChild(entryElt);					     		
				}
				catch(DOMException dome)
				{
					// A DOMException stops the loop; children already appended remain.
					_logHandler.error("KeptEntries.expand: Error creating children");
                                	xmlElt.setAttribute("error", "Error creating children");
					return;
				}	
			}
		}
	
	    }
	    else
	    {
		// A missing idfieldname attribute is reported on xmlElt.
		_logHandler.error("KeptEntries.expand: required attribute fieldname not found");
		xmlElt.setAttribute("error", "Required attribute fieldname not found");	
	    }	  		    	
	}	
}
