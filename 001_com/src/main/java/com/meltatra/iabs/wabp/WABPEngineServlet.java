package com.meltatra.iabs.wabp;

import com.meltatra.xslui.auth.UserSession;
import com.meltatra.xslui.tools.PropertyReader;
import com.meltatra.xslui.ui.Logging;
import com.meltatra.xslui.ui.SessionObjectFactory;
import com.meltatra.xslui.ui.XSLServlet;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Class <B>WABPEngineServlet</B> is the main servlet to handle the
 * WABP requests.
 * It is an extension of XSLServlet, in order to get the configuration data 
 * from the UWC properties.
 * It instanciates a <B>WABPEngine</B> to process the requests, and 
 * makes sure that the configured Session Objects are created if not yet
 * previously created.
 */
public class WABPEngineServlet extends XSLServlet {

   /* configuration file names and sections */
   public static final String CONFIG_FILENAME = "uwcconfig.properties";
   public static final String CONFIG_SESSIONOBJ_PREFIX = "sessionobjfactory.";
   public static final String CONFIG_SESSIONID_SUFFIX = ".sessionid";

   private WABPEngine _wabpHandler = null;
   private Hashtable _sessionObjTable = null;

   /**
    * Initializes this servlet
    *
    * @param config the servlet configuration object
    * @exception ServletException if an error occurs
    */
   public void init(ServletConfig config) throws ServletException {
      // Assigned before super.init(config) so that the inherited initialization reads this file;
      // the property reader fetched next depends on it.
      _config_filename = CONFIG_FILENAME;
      super.init(config);
      PropertyReader pd = super.getPropertyReader();
      // A null reader aborts init, and the container then never puts the servlet into service.
      if (pd == null)
         throw new ServletException("Couldn't get config from " + 
                                    CONFIG_FILENAME);
      try {
         // Any failure building the engine is logged and rethrown as ServletException, so the
         // servlet cannot run without a WABPEngine.
         _wabpHandler = new WABPEngine(pd.getConfigPath(),
                                       Logging.getLogHandler());
      } catch (Exception ioe) {
         Logging.error(Logging.WABP,
                       "Couldn't create WABPEngine: " + ioe + ioe.getMessage());
         throw new ServletException("Couldn't create WABPEngine: " + ioe + ioe.getMessage());
      }
      // list of SessionObjectFactories
      _sessionObjTable = new Hashtable();
      // A null enumeration means no factories are configured; this is only logged, and requests
      // are still served without session objects.
      Enumeration propEnum = pd.getKeyProperty(CONFIG_SESSIONOBJ_PREFIX,".class");
      if (propEnum != null) {
         String entry_name = null;
         Object sof = null;
         while (propEnum.hasMoreElements()) {
            // Each key is rebuilt as prefix plus name, e.g. "sessionobjfactory.x"; its id is then
            // read from "sessionobjfactory.x.sessionid".
            entry_name = CONFIG_SESSIONOBJ_PREFIX + 
                         (String) propEnum.nextElement();
            String sessionid = pd.getStringProperty(entry_name + 
                                                    CONFIG_SESSIONID_SUFFIX,
                                                    null);
            sof = null;
            // One factory that throws while being created fails the whole init, not just that
            // entry.
            try {
               sof = pd.getObjectProperty(entry_name,
                                          true);
            } catch (Exception e) {
               Logging.error(Logging.WABP, "Exception thrown while " + "creating Factory for: " + entry_name);
               Logging.errorPrintStackTrace(e);
               throw new ServletException("Exception thrown while " + 
                                          "creating Factory for: " + 
                                          entry_name);
            }
            // A missing or empty sessionid only logs and skips the entry, even though the factory
            // was already created. A duplicate sessionid replaces the earlier factory.
            if (sessionid != null && sessionid.length() > 0) {
               if (sof != null) {
                  _sessionObjTable.put(sessionid, sof);
               } else {
                  Logging.error(Logging.WABP, 
                                "Couldn't create Factory for: " + entry_name);
                  throw new ServletException("error while creating Factory for: " + entry_name);
               }
            } else {
               Logging.error(Logging.WABP, 
                             "No sessionid for: " + entry_name);
            }
         }
      } else {
         Logging.error(Logging.WABP, "No sessionObject defined");
      }
   }

   /**
    * Respond to an HTTP-GET request from a client
    *
    * @param request the client's HTTP-GET request of type HttpServletRequest
    * @param response the server's HTTP-GET response of type HttpServletResponse
    * @exception ServletException if an error occurs
    * @exception IOException if an error occurs
    */
   public void doGet(HttpServletRequest request, HttpServletResponse response)
              throws ServletException, IOException {

      // Passing false never creates a session, so requests without one reach the engine with no
      // user.
      HttpSession session = request.getSession(false);
      String uri = request.getRequestURI();
      // A path parameter such as ";jsessionid=..." (the login's sessionstring) is no part of it.
      if (uri.indexOf(';') >= 0) uri = uri.substring(0, uri.indexOf(';'));
      // The command is the last path segment, e.g. "/wabp/search.wabp" gives "search.wabp". A
      // trailing "/" gives "", and a URI without "/" is used whole.
      String cmdPage = uri.substring(uri.lastIndexOf("/")+1);

      UserSession user = null;

      if (session != null) {
	 user = (UserSession) session.getAttribute("com.meltatra.xslui.ui.usersession");
      }

           
      if (user == null) {
	 Logging.trace(Logging.DATABASE, "User Session is null");
      } else {
	 Logging.trace(Logging.DATABASE, "User Session is not null");
	 // Check if any SessionObjects need to be created and stuffed into
	 // the HttpSession (if not already created).

	 Enumeration sessionObjIDs = _sessionObjTable.keys();
	 while (sessionObjIDs.hasMoreElements()) {
	    String sessionID = (String)sessionObjIDs.nextElement();
	    // The session is non-null here because the user came from it.
	    Object obj = session.getAttribute(sessionID);
	    if (obj == null) { 
	       // can't find SO in session:
	       // create a new SessionObject with the registered Factory
	       SessionObjectFactory sessObjFactory = (SessionObjectFactory)
            	                             _sessionObjTable.get(sessionID);
	       // Each factory runs at most once per session and id while it keeps returning non-null.
	       // The cast fails if the configured class is not a SessionObjectFactory.
	       obj = sessObjFactory.newSessionObject(user, user.getDomain());
	       // A null object is not stored, so creation is tried again on the next request.
	       if (obj != null) {
		  session.setAttribute(sessionID, obj);
    	       } else {
  		  Logging.error(Logging.DATABASE, 
  			        "Can't create SessionObject: " + sessionID + 
			        " for user " + user.getUserId());
	       }
	    }
         }
      }
            
      // Runs whether or not a user or its session objects exist.
      _wabpHandler.process(request, response, cmdPage);
   }
}
