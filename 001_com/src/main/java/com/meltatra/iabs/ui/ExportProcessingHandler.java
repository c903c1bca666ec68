/*
 * Streams the entries of one book to the response output in a chosen format. The store comes from
 * the session, the book from the bookid request parameter, and filter, format and language from
 * attributes of the first export element in the XML document, each with a default when absent. A
 * missing prerequisite or a store failure ends the call after a log line, without this method
 * writing anything to the stream itself.
 */
package com.meltatra.iabs.ui;

import com.meltatra.iabs.iabsapi.PStoreException;
import com.meltatra.iabs.iabsapi.PersonalStore;
import com.meltatra.xslui.ui.ProcessingHandler;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** This class is responsible to handle the processing for Exporting entries
 *
 */
public class ExportProcessingHandler extends ProcessingHandler {


  /** 
   *Exports an entry for the given output stream
   * @param request HTTP Servlet Request
   * @param xmlDoc xml Document
   * @param outputStream output stream
   */
    public void process(HttpServletRequest request, Document xmlDoc, OutputStream outputStream) 
    {
        HttpSession session = request.getSession(false);
        if (session == null)
        {
            _logHandler.error("ExportProcessingHandler.process: Couldn't retreive session.");
            return;
        }
        PersonalStore pStore = (PersonalStore)  session.getAttribute("com.meltatra.iabs.pstore");
        if (pStore == null)
        {
            _logHandler.error("pStore object found null");
            return;
        }        
        // Get Book ID
        String bookId = request.getParameter("bookid");
        // Only a missing parameter is rejected; an empty bookid passes through to exportEntry
        // unchanged.
        if (bookId == null)
        {
            _logHandler.error("bookid is null");
            return;
        }                 
        //Get the export node
        NodeList listofnodes = xmlDoc.getElementsByTagName("export");
         if (listofnodes == null || listofnodes.getLength() == 0)
        {
            _logHandler.error("export element not found");
            return;
        }
        // When the document holds several export elements, only the first in document order is
        // read.
        Node exportnode = listofnodes.item(0);
        NamedNodeMap attrlist = exportnode.getAttributes();
        // Get filter
        String filter = null;        
        Node filternode = attrlist.getNamedItem("filter");
        if (filternode != null)
        {
            filter = filternode.getNodeValue();
        }
        // An absent filter attribute and an empty one are both replaced by the default filter on
        // display name.
        if (filter == null || filter.length() == 0)
            filter = "entry/displayname=*";
        // Get format
        String format = null;
        Node formatnode = attrlist.getNamedItem("format");
        if (formatnode != null)
        {
            format = formatnode.getNodeValue();
        }
        // The same absent-or-empty rule applies to format, which defaults to ldif.
        if (format == null || format.length() == 0)
            format = "ldif";
        
        // Get lang
        String language = null;
        Node langnode = attrlist.getNamedItem("lang");
        if (langnode != null)
        {
            language = langnode.getNodeValue();
        }
        // Unlike filter and format, only a missing lang falls back to us; an attribute lang="" is
        // passed on as an empty string.
        if (language == null)
            language = "us";                
        // Call the exportEntry API.
        try 
        {        
            // The store writes the export straight into the caller's stream; this method neither
            // flushes nor closes it.
            pStore.exportEntry(bookId, filter, format, language, outputStream);  
        }
        catch(PStoreException pse)
        {   
             // The failure is only logged with its message, without the reason code, and no error
             // element is produced for the page.
             _logHandler.error("PStoreExection in ExportProcessingHandler:process " +pse.getMessage());
                return;
        }
    }          

}
