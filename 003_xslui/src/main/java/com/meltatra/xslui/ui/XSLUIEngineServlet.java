/*
 * Drives XSLUI page generation for user sessions: init() swaps in its own property file name
 * before the base init runs, then builds an XSLUIEngine from the config path. It loads one
 * session-object factory for each configured "sessionobjfactory." key into a static table keyed by
 * session id. It also reads the login template, the login path and the webmail host and port. On
 * each request doGet() decides whether the user must log in, either by forwarding to the login
 * path or by rendering the login page. Otherwise it fills any missing per-session objects from the
 * factories and either forwards .jsp URIs or hands the request to the engine. The table and the
 * mail URL are static, so every instance shares them and each init() replaces them.
 */
package com.meltatra.xslui.ui;

import com.meltatra.xslui.auth.UserSession;
import com.meltatra.xslui.tools.LDAPConfigReader;
import com.meltatra.xslui.tools.PropertyReader;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

  	/**
     * XSLUIEngineServlet - servlet class that uses XSLUI to generate the output for
     * a particular session
     */
 public class XSLUIEngineServlet extends XSLServlet {

  public final static String CONFIG_FILENAME = "uwcconfig.properties";
  public final static String CONFIG_LOGINPAGETEMPLATE = "loginpagetemplate";
  public final static String CONFIG_UWCLOGINPATH = "uwcloginpath";
  public final static String CONFIG_MAIL_HOST = "webmail.host";
  public final static String CONFIG_MAIL_PORT = "webmail.port";
  public final static String CONFIG_SSL_ENABLED = "uwcauth.ssl.enabled";
  
  public final static String CONFIG_SESSIONOBJ_PREFIX = "sessionobjfactory.";
  public final static String CONFIG_SESSIONID_SUFFIX = ".sessionid";

  private XSLUIEngine            _xslUIHandler = null;
  /**
   * Maps a session attribute name (the configured session id) to the factory that creates that
   * attribute's value; doGet() iterates it for every logged-in request.
   */
  private static Hashtable       _sessionObjTable = null;
  private String _loginPage;
  private String _uwcloginPath;
  private static String _mailURL;
  private static final String ERROR_TEMPLATE = "error.xml";	
   
     /******************************************************************************
      * HttpServlet overrides
      *****************************************************************************/
     /**
      * init(); - standard servlet init method, gets configPath from servlet config
      * parameters and passes it into the XSLUI module
      */
     public void init(ServletConfig config) throws ServletException {
         
       PropertyReader               propertyReader;                  
         
       // This must come before super.init(), which opens the file named by _config_filename.
       _config_filename = CONFIG_FILENAME;              
       super.init(config);
       
       propertyReader = super.getPropertyReader();	

       if(propertyReader == null)
         throw new ServletException("Couldn't get config from " + CONFIG_FILENAME);

       // create an XSLUI handler
       try {
         _xslUIHandler = new XSLUIEngine(propertyReader.getConfigPath(),
                                         Logging.getLogHandler());
         
       }
       catch(Exception error) {
         Logging.error(Logging.XSLT,
                      "Couldn't create XSLUIEngine: "+error+error.getMessage());
         throw new ServletException("Couldn't create XSLUIEngine: "+error+error.getMessage());
       }

	_sessionObjTable = new Hashtable();
	
       // Each returned name gets the prefix put back to form factoryName, so a name abook reads
       // its session id from "sessionobjfactory.abook.sessionid".
       Enumeration keyList = propertyReader.getKeyProperty(CONFIG_SESSIONOBJ_PREFIX , ".class");
       if(keyList != null) {
	   String factoryName = null;
	   String sessionId = null;
	   Object sessionObject = null;
	   while(keyList.hasMoreElements()) {
	   	factoryName = CONFIG_SESSIONOBJ_PREFIX + 
	   				(String)keyList.nextElement();
	   	sessionId = propertyReader.getStringProperty(factoryName+CONFIG_SESSIONID_SUFFIX,
                                 null);
	   	sessionObject = null;
	   	try {	   	   
	   	      // A failure to build any one factory aborts init() entirely.
	   	      sessionObject = propertyReader.getObjectProperty(factoryName ,
                                 true);
               } catch(Exception e){
			Logging.error(Logging.XSLT,
                      "Exception thrown while creating Factory for: "+factoryName);			
			Logging.errorPrintStackTrace(e);
			throw new ServletException("Exception thrown while creating Factory for: "+factoryName);		   	
	   	}
        
       	   
       	   // A missing session id only logs and skips this factory, even though the factory object
       	   // was already built above.
       	   if(sessionId == null || sessionId.length()<=0) {
			Logging.error(Logging.XSLT,
                      "No sessionid for: "+factoryName);			
	   	   continue;
               }
	
	   // A null factory is fatal, unlike a missing id; if two factories share a session id, the
	   // later one replaces the earlier in the table.
	   if(sessionObject != null) {
	        	_sessionObjTable.put(sessionId,sessionObject);
	   	   	   	  	
	   }else {	   	
		Logging.error(Logging.XSLT,
                      "Couldn't create Factory for: "+factoryName);			
		throw new ServletException("error while creating Factory for: "+factoryName);		   	
	   }
        
      } 
       } else 	
		Logging.error(Logging.XSLT,
                      "No sessionObject defined");
	_loginPage = propertyReader.getStringProperty(CONFIG_LOGINPAGETEMPLATE, "login.xml");
	_uwcloginPath = propertyReader.getStringProperty(CONFIG_UWCLOGINPATH, "/base/UWCMain");
	
	String mailhost = propertyReader.getStringProperty(CONFIG_MAIL_HOST, null);
	String mailport = propertyReader.getStringProperty(CONFIG_MAIL_PORT, null);

	// The SSL flag comes from a servlet context attribute rather than the property file; only
	// "true", in any case, selects https.
	String ssl = (String)config.getServletContext().getAttribute(CONFIG_SSL_ENABLED);
	Logging.trace(Logging.XSLT,"SSL -> " + ssl);
	String protocol = "http";
	if( ssl != null && ssl.equalsIgnoreCase("true") )
		protocol = "https";

	if(mailhost != null)
		_mailURL = protocol + "://" + mailhost;
	if(mailhost != null && mailport != null)
		_mailURL = _mailURL + ":" + mailport; 
     }
 
     /**
       * doGet() - this method is the point of entry into the servlet which can
       * be used in a normal servlet web configuration. POST requests are passed
       * on to it by doPost().
       *
       * If there is no session or user session yet, or the client IP is not valid,
       * integrated logins are forwarded to the UWC login path and other requests
       * are processed with the login page. Otherwise the missing session objects
       * are created before the request is processed.
       */
  	public void doGet(HttpServletRequest request,
                     HttpServletResponse response)
       throws ServletException, java.io.IOException
	{
  
        HttpSession           session = null;
        UserSession           userSession = null;
	int			loginState = 0;
	String			loginPageName = null;
	// set when session objects had to be created for this session
	boolean	makeNewSessionObjects = false;

	//Ask the session object for the session without creating one
	        session = request.getSession(false);
	
		String integration = null;
        	// The session's "integration" value records whether the original login was integrated
        	// and takes priority over the request attribute below.
        	if(session != null)
		{
		        userSession = (UserSession)session.getAttribute("com.meltatra.xslui.ui.usersession");
			// Check if original login had integration parameter
			integration = (String)session.getAttribute("integration");
		}
			
		// Only the exact string "false" forces a new login; a missing attribute is treated as
		// valid.
		String clientIPValid = (String)request.getAttribute("validClientIP");
		String requestURI = request.getRequestURI();
		boolean login = false;
	
		if (session == null || userSession == null)
		{
			login = true;
  		        Logging.trace(Logging.XSLT,
			"<--- Usersession not created yet ---->");
		}
		else if(clientIPValid != null && clientIPValid.equals("false"))
		{
			login = true;
			Logging.error(Logging.XSLT,"<--- Client IP conflict --->");
		}
	
		if (login) {
			
			if (integration == null)
				// Check if request has integration parameter
				integration = (String)request.getAttribute("integration");
			
			if(integration != null)
			{
				// With the default path and request URI "/mail/inbox.xsl", this forwards to
				// "/base/UWCMain?gotoUri=/mail/inbox.xsl".
				StringBuffer gotsUri = new StringBuffer(_uwcloginPath);
				gotsUri.append("?").append("gotoUri").append("=").append(requestURI);
		
				Logging.trace(Logging.XSLT,"Forwarding to -> " + new String(gotsUri));
				getServletContext().getRequestDispatcher(new String(gotsUri)).forward(request,response);
				return;
			}
	
			// URIs ending in "xsl" keep loginPageName null, so the engine gets no login template
			// for them.
			if(!requestURI.endsWith("xsl"))
				loginPageName = _loginPage;
		} else {	
			// Each factory whose attribute is not yet in the session creates its object now. A
			// failure switches the page to the error template but lets the loop continue, and
			// makeNewSessionObjects is still set.
			Enumeration keys = _sessionObjTable.keys();
			String key = null;
			SessionObjectFactory sof = null;
			Object sessionObject = null;
			String domainName = null;
			while(keys.hasMoreElements()) {
				key = (String)keys.nextElement();
				if (session.getAttribute(key) == null)
				{	
					sof = (SessionObjectFactory)_sessionObjTable.get(key);
					domainName = (String)session.getAttribute("domainname");
					sessionObject = sof.newSessionObject(userSession,domainName);
					if(sessionObject != null) {				
						session.setAttribute(key, sessionObject);
					} else {
						Logging.error(Logging.XSLT,
                      				"Can't create SessionObject: "+key + " for user " +
					userSession.getUserId());
						loginPageName = ERROR_TEMPLATE;
					}
					makeNewSessionObjects = true;
				}							
			}
		}
   
        if( loginState == 0) {

        	// "freshlogin" is "true" only on a request that had to create at least one session
        	// object, typically the first one after login.
        	if (session != null) {
        		if (makeNewSessionObjects) {
                		session.setAttribute("com.meltatra.xslui.ui.freshlogin","true");
        		} else
                		session.setAttribute("com.meltatra.xslui.ui.freshlogin","false");
        	}
		
		// The first path segment gets "jsp" appended, e.g. "/mail/inbox.jsp" finds the slash at
		// index 5 and forwards to "/mailjsp/inbox.jsp".
		if(!login && requestURI.endsWith("jsp")) {
			int indexOfThirdSlash = requestURI.indexOf("/", 1);
			String jspDir = requestURI.substring(0,indexOfThirdSlash);
			String forwardURI = jspDir.concat("jsp").concat(requestURI.substring(indexOfThirdSlash));
			 getServletContext().getRequestDispatcher(forwardURI).forward(request,response);
		} else
              _xslUIHandler.process(request, response, loginPageName);
	}

    	} // doGet()
    	
    	/**
    	 * Called when Webcontainer is about to Destroy the servlet
    	 */
    	public void destroy() {
		Logging.trace(Logging.XSLT, "Destroying LDAPPool for Address Book");
		// Releases the LDAP pool held by LDAPConfigReader when the container takes the servlet out
		// of service.
		LDAPConfigReader.destroyPool();
    	}
    	
    	/**
    	 * Returns the webmail URL built from the configured host and port
    	 */
    	public static String getMailURL() {    		
    		// Stays null when no webmail host is configured.
    		return _mailURL;
    	}
    	
    	public static Hashtable getSessionObjectTable() {
    		// Returns the shared static table itself, so changes made by callers affect every
    		// instance of the servlet.
    		return _sessionObjTable;
    	}

 } // class XSLUIEngineServlet
