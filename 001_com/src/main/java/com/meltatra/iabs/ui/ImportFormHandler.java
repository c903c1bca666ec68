/*
 * Imports entries uploaded in a multipart form into a book of the session's personal store. init
 * runs first, requiring the parent initialisation and a config path. process then takes the
 * uploaded file stream, book ID and import format, hands them to the store together with a fresh
 * error element, and always attaches that element under the error root. The element gets
 * importtype and bookid attributes on both outcomes; a thrown exception adds errtype 2, errnum 271
 * and nbimported 0, and process returns false.
 */
package com.meltatra.iabs.ui;

import com.meltatra.iabs.iabsapi.PersonalStore;
import com.meltatra.xslui.tools.MultipartHttpServletRequest;
import com.meltatra.xslui.tools.PropertyReader;
import com.meltatra.xslui.ui.FormHandler;
import com.meltatra.xslui.xslutil.XSLXMLLogHandler;

import java.io.File;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *
 * Handle the processing for importing entries into the
 * personal store.
 */
public class ImportFormHandler extends FormHandler
{
	/**
	 * Set only by init; process does not read it.
	 */
	private File _configPathRoot;	
	public boolean init( String actionName, PropertyReader propertyReader, XSLXMLLogHandler logHandler)
	{
	   // If the parent initialisation fails, nothing else is set and the handler reports failure.
	   boolean init = super.init(actionName, propertyReader, logHandler);
	   if(init != true)
	   {
		return false;
	   }
	   // The log handler is reassigned after the parent call, and a missing config path makes init
	   // return false.
	   _configPathRoot = propertyReader.getConfigPath();    
	    _logHandler = logHandler;
	    if(_configPathRoot == null)
	    {
		logHandler.error("ImportHandler.init: Could'nt retreive path to import config file");
		return false;
	    }
	    return true;
	    
	}    	
	
       /** 
       * Process the request to import the entries
       * @param request HTTP Servlet Request
       * @param errorRootElt Error Root Element
       * @return boolean true or false
       */	     			
	public boolean process(HttpServletRequest request, Element errorRootElt)
	{
	     // The error root is checked first because every outcome past this point appends an error
	     // element to it.
	     if (errorRootElt == null) {
	    _logHandler.error("ImportHandler.process: null Error Element");
		return false;
      	     }
	     Document errorDoc = errorRootElt.getOwnerDocument();
              if (errorDoc == null) {
		_logHandler.error("ImportHandler.process: null Error Doc");
		return false;
              }	     
              // Parameter retrieval
	      String bookid = request.getParameter("bookid");
	      // Neither bookid nor importformat is validated; null values reach importEntry and the
	      // attribute calls as they are.
	      String importFormat = request.getParameter("importformat");
	      // Retrieve the import stream
	      MultipartHttpServletRequest multiRequest = (MultipartHttpServletRequest) request;
	      // The cast requires a multipart request and throws ClassCastException for any other
	      // kind; the form field must be named file.
	      InputStream in =  multiRequest.getFileParameter("file");
	      if(in == null)
	      {
	      	_logHandler.error("ImportHandler.process: null import stream");
		return false;
	      }
	      //Retrieve the session
	      HttpSession session = request.getSession(false);
              // The upload stream is read before the session is checked, so a missing session is
              // reported only after a file was found.
              if (session == null) {
                _logHandler.error("ImportHandler.process: Couldn't retreive session.");
		return false;
              }

	      PersonalStore pStore = (PersonalStore)  session.getAttribute("com.meltatra.iabs.pstore");
              if (pStore == null) 
              {
			_logHandler.error("ImportHandler.process: Error while initialising pstore.");
			return false;
              }
	      // Create the element to hold import information
	                    
		Element errorElt =  errorDoc.createElement("error");	
	      try 
	      {
        		// The store receives the error element to fill in; the code here adds only the
        		// book ID and format afterwards.
        		pStore.importEntry(bookid, importFormat, in, errorElt);
				
	      }
	      catch(Exception e)
	      {  
	          // if reach here, it means a fatal error happened somewhere when parsing import entries...
			_logHandler.error("ImportHandler.Process : problem reading an entry : "+ e.getMessage());
			// Any exception, including runtime ones, is reported as error 271 with zero entries
			// imported.
			errorElt.setAttribute("errtype", "2");
			errorElt.setAttribute("errnum", "271");
			errorElt.setAttribute("nbimported", "0");
	                errorElt.setAttribute("importtype", importFormat);
	                errorElt.setAttribute("bookid", bookid);
	                errorRootElt.appendChild(errorElt);
			return false;
	      }
	      // On success the element is still appended under errorRootElt, carrying whatever
	      // importEntry set plus these two attributes.
	      errorElt.setAttribute("importtype", importFormat);
	      errorElt.setAttribute("bookid", bookid);
	      errorRootElt.appendChild(errorElt);
	      return true;
	}
}
