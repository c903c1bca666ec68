/*
 * Turns address-book HTTP requests into calls on a PersonalStore kept in the HttpSession, and
 * answers with a wabp XML document. process is the single entry point: it builds the root element,
 * normalizes the command name, checks the client IP flag and the session, runs the handler whose
 * command name matches, and records errorcode and rawmsg attributes on the root.
 * writeOutToResponse then serializes the document as XML or as a script page. Handlers read
 * request parameters, fetch the store and throw PStoreException, whose numeric reason becomes the
 * reported error code. Purge settings are read from the properties file into static fields shared
 * by every engine instance.
 */
package com.meltatra.iabs.wabp;

import com.meltatra.iabs.iabsapi.Book;
import com.meltatra.iabs.iabsapi.Entry;
import com.meltatra.iabs.iabsapi.PStoreException;
import com.meltatra.iabs.iabsapi.PersonalStore;
import com.meltatra.xslui.auth.UserSession;
import com.meltatra.xslui.tools.MultipartHttpServletRequest;
import com.meltatra.xslui.tools.PropertyReader;
import com.meltatra.xslui.tools.StringUtils;
import com.meltatra.xslui.ui.Logging;
import com.meltatra.xslui.xslutil.XMLDOMBuilder;
import com.meltatra.xslui.xslutil.XMLProcessingException;
import com.meltatra.xslui.xslutil.XSLXMLLogHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * WABPEngine is the primary class of the WABPServlet and WABP product. Its
 * function is to marshall the request into the engine and produce the WABP XML
 * response.
 */
public class WABPEngine {
	
	/**
	 * Tag of the response root element; import_entry also uses it for the element the store fills
	 * with its import report, which then becomes the response root.
	 */
	private static final String WABPTAG = "wabp";
	/**
	 * Book type used when a request names none; delete_book and import_entry use it
	 * unconditionally to find the default book, whatever booktype the request carries.
	 */
	private static final String DEFAULT_BOOKTYPE = "abook";	
	/**
	 * Name of the element list_books wraps the books in before process copies it under the
	 * response root.
	 */
	private static final String BOOKLIST = "booklist";
	private static final int DEBUG = 0;
	/**
	 * Format used by import and export when the format parameter is absent or empty; export_abook
	 * maps it, like any format it does not recognize, to the .ldif file extension.
	 */
	private static final String DEFAULT_IMPORTEXPORT_FORMAT = "ldif";	
	
    /** The name of the configuration file(uwcconfig.properties). . */
	public static final String CONFIG_FILENAME = "uwcconfig.properties";
	/** WABP version property. */	
	public static final String WABP_VERSION_PROPERTY = "addressbook.wabp.version";
	/**
	 * Root attribute names under which get_version.wabp and get_servertime.wabp return their
	 * single value.
	 */
	public static final String VERSION = "version";
	public static final String SERVERTIME = "servertime";
	/**
	 * Property keys read by the constructor into the static purge fields below.
	 */
	public static final String	AUTO_PURGE_ENABLED = "auto_purge_enabled";
	public static final String	MANUAL_PURGE_ENABLED = "manual_purge_enabled";
	public static final String	PURGE_INTERVAL = "purge_interval";
	public static final String	EXPIRE_PERIOD = "expire_period";	
	
	private File _configPath;
    /**
     * These statics are set only by the first engine whose configuration load succeeds, because
     * loading is guarded by _propertyReader being null; every later instance shares the same
     * values.
     */
    private static boolean _autoPurgeEnabled;
    private static boolean _manualPurgeEnabled;
    /**
     * Defaults are 0 for the expire period and 30 for the purge interval; both are handed to the
     * store unchanged, so their units are whatever PersonalStore gives them.
     */
    private static int _expirePeriod;
    private static int _purgeInterval;
    
	/**
	 * Shared by all instances and non-null after the first successful load; get_version reads from
	 * it on each call.
	 */
	private static PropertyReader _propertyReader = null;	     
    /**
     * Target of an in-container forward for logout.wabp when a session exists; once forwarded,
     * process returns without writing anything itself.
     */
    private final static String LOGOUT_URL = 
    	"/base/UWCMain?op=logout&gotoUri=/wabp/logout.wabp";
    
  	/** Create an WABPEngine, loading all required resources
   	 *
   	 * @param configPath The top level application directory
   	 *
   	 * @param logHandler The configured logging service handler
   	 *
   	 * @exception IOException Configuration files were not accessible
   	 */
	public WABPEngine(File configPath, XSLXMLLogHandler logHandler) throws IOException {
		// The log handler must be set before the DOM builder is created below, since the builder
		// is given it.
		_logHandler = logHandler;
		_configPath = configPath;

        //load the property file in PropertyReader
        if(_propertyReader == null){
			try {
                // The reader is assigned only when the file opens, so if construction throws here
                // _propertyReader stays null and the next engine constructed tries the load again.
                _propertyReader = new PropertyReader(configPath, CONFIG_FILENAME);
						
		    // A missing key falls back to its default: auto purge off, manual purge on, expire
		    // period 0, purge interval 30.
		    _autoPurgeEnabled = 
                        _propertyReader.getBooleanProperty(
                            AUTO_PURGE_ENABLED, "false");
		    _manualPurgeEnabled = 
                        _propertyReader.getBooleanProperty(
                            MANUAL_PURGE_ENABLED, "true");
		    _expirePeriod = 
                        _propertyReader.getIntProperty(EXPIRE_PERIOD, 0);
		    _purgeInterval = 
                        _propertyReader.getIntProperty(PURGE_INTERVAL, 30);
			} catch (IOException ex) {
				// The rethrown IOException names the file and directory so the caller can see
				// which lookup failed; the constructor aborts and the engine is not usable.
				throw new IOException(
                    "WABPEngine: can't open configuration file " +
                    CONFIG_FILENAME + " in " + configPath.toString() + 
                    " : " + ex.getMessage());		
			}
		} 

        // initialize _xmlBuilder
		try {
			// Each engine owns one DOM builder; every response document, every handler's scratch
			// document and every parsed request body in this class comes from it.
			_xmlBuilder = new XMLDOMBuilder(_logHandler);
		} catch (XMLProcessingException xpe) {
			throw new IOException("WABPEngine.process: Couldn't create XMLDOMBuilder: " + xpe.getMessage());
		}
		// Server time is formatted in GMT whatever the host time zone, which matches the literal Z
		// the pattern appends.
		_isoFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
	}	
	
	/**
	 * Traces request line, headers and parameters to the WABP log for every command; header values
	 * are printed except cookie and authorization, which become four asterisks, and a parameter
	 * named password in any letter case is left out entirely.
	 */
	private void dump(HttpServletRequest req) {
		String name;
		String value;
		String vals[];
		StringBuffer s;
		int i;
		
		Logging.trace(Logging.WABP,"Begin request: " + 
				  "Method:" + req.getMethod());
		Logging.trace(Logging.WABP,"URL the client used to make request:" + 
				  req.getRequestURL().toString());
		Logging.trace(Logging.WABP,"request's URL from protocol upto the the querystring:" + 
				  req.getRequestURI());
		
		/* let's not print out the password */
		if(req.getRequestURI().indexOf("login.wabp") == -1){
			// The check is a substring match on the URI, so any path containing login.wabp, not
			// just the exact command, has its query string withheld.
			Logging.trace(Logging.WABP,"query string:" + req.getQueryString());
		}
		
		Logging.trace(Logging.WABP,"headers:");
		for (Enumeration e = req.getHeaderNames(); e.hasMoreElements();) {
			name = (String)e.nextElement();
			value = req.getHeader(name);
			// keep session cookies and credentials out of the log
			if (name.equalsIgnoreCase("cookie") || name.equalsIgnoreCase("authorization")) {
				value = "****";
			}
			Logging.trace(Logging.WABP,name + " = " +value);
		}
		Logging.trace(Logging.WABP,"multivalued parameters will be seperated with ;");
		for (Enumeration e = req.getParameterNames(); e.hasMoreElements();) {
			name = (String)e.nextElement();
			if(name.equalsIgnoreCase("password")){
				continue;
			}
			vals = req.getParameterValues(name);
			// Values of a multi-valued parameter each get a trailing semicolon, so tags=a&tags=b
			// logs as tags = a;b; and a single value x logs as x;
			s = new StringBuffer();
			for (i = 0; i < vals.length; i++) {
				s.append(vals[i]).append(";");
			}
			Logging.trace(Logging.WABP,name + " = " +s.toString());
		}
		Logging.trace(Logging.WABP,"End request");
	}
	
  	/** Process a request by the WABPServlet, returning the results of the
   	 * request in the submitted HttpServletResponse object
   	 *
   	 * @param request An HttpServletRequest containing all relevant request
   	 * information
   	 *
   	 * @param response An HttpServletResponse object that will be used to
   	 * return the response(WABP-XML) to the client
   	 *
   	 * @param cmdPage The command being processed
   	 */
	public void process(
			HttpServletRequest request,		
			HttpServletResponse response, 
			String cmdPage) throws IOException {		
		
		// first set the default part of the result
		boolean isError = false;
		// Start from success: code 0 and an empty message; handlers overwrite both, and isError
		// alone decides at the end whether rawmsg is written.
		String errorCode = String.valueOf(0);
		String errorMsg = new String();

		// Logging happens before any validation, so rejected and unknown commands are traced too.
		dump(request);

		// If appropriate create an XML docuemnt to build the response from
		Document wabpDoc = _xmlBuilder.newDocument();
		Element wabpElt = null;
		boolean sessionRequired = true;
		
		try{
                        // If the root element cannot be created, process returns without writing
                        // any response body at all.
                        wabpElt = wabpDoc.createElement(WABPTAG);
		}catch (DOMException e){
			Logging.error(Logging.WABP,"WABPEngine.process: Could not create WabpRootElt: " + e.getMessage());
			return;		
		}
		
		// normalize the command page to the .wabp extension
		if(!cmdPage.endsWith(".wabp")){
			// Examples: search_entry.do becomes search_entry.wabp, list_books becomes
			// list_books.wabp; a dot at index 0 is not treated as an extension, so .x becomes
			// .x.wabp.
			int separator = cmdPage.lastIndexOf(".");
			if(separator > 0){ // we have a extension other than .wabp
				cmdPage = cmdPage.substring(0, separator) + ".wabp";
			}else{
				cmdPage += ".wabp"; // no extension at all
			}
		}
		// Only the exact string false blocks the request; the exception thrown below is caught by
		// the outer handler, which recognizes this case by re-reading the attribute and reports
		// code 66.
		String validClientIP=(String)request.getAttribute("validClientIP");
		try{
			boolean isCommandFound = false;
			if(validClientIP!=null&&validClientIP.equals("false")){
				throw new Exception("Client IP conflict.");
			}
			// getSession(false) never creates a session, so session is null for clients without
			// one; each handler repeats this lookup itself.
			HttpSession session = request.getSession(false);
			// login.wabp only reports existing state: it succeeds when the session already carries
			// a UserSession. Without one it sets code 1 but leaves isError false, so the reply has
			// errorcode 1 and no rawmsg; with no session at all the later session check replaces
			// this with code 23.
			if(cmdPage.equals("login.wabp")){
                                isCommandFound = true;

				UserSession userSession = null;
				if( session != null) {
					userSession = (UserSession) session.getAttribute("com.meltatra.xslui.ui.usersession");
				}
				if(userSession == null) {
					errorCode = String.valueOf(1);
					errorMsg = PStoreException.getDetailsForReason(1);					
				} else {	
					// encodeURL("/") appends a session id when the container rewrites URLs;
					// dropping the leading slash leaves only that suffix, e.g. /;jsessionid=ABC
					// gives ;jsessionid=ABC. An empty result means nothing was added, and the
					// suffix is then built from the session id directly.
					String encodedURL = response.encodeURL("/").substring(1);
					if (encodedURL == null || encodedURL.equals("")){						
						encodedURL = ";jsessionid="+request.getSession(false).getId();
					}
					wabpElt.setAttribute("sessionstring",encodedURL);

					// The login purge is unforced, so the manual-purge switch does not apply and
					// the store may decline based on the purge interval; a null element means no
					// PurgeCount attribute, and failures are only logged so the login still
					// succeeds.
					if(_autoPurgeEnabled){ /* Auto Purge is enabled */
						try{
							/* not a forced purge */
							purge_entries(request,false,null);
						} catch(PStoreException pse){
							_logHandler.error("WABPEngine.login.wabp:autopurge:"+pse.getMessage());
						}
					}
				}	
			}
			
			// get_version and get_servertime clear sessionRequired so they answer without a
			// session; a version failure is always reported as 288, not the exception's reason.
			if(cmdPage.equals("get_version.wabp")){
				isCommandFound = true;
                                sessionRequired = false;

				try{
					String version = get_version();
					wabpElt.setAttribute(VERSION, version);
				} catch (PStoreException pse) {
					isError = true;
					errorCode = "288";
					errorMsg  = pse.getMessage();
					Logging.error(Logging.WABP,"WABPEngine.process: exception in get_version.wabp "  + errorMsg);
				}
                        }

			if(cmdPage.equals("get_servertime.wabp")) {
				isCommandFound = true;
                                sessionRequired = false;

				// The value is written straight to the root; see get_servertime for its shape.
				String servertime = get_servertime();
				wabpElt.setAttribute(SERVERTIME,servertime);
			}
			
			// With a session, the request is forwarded and process returns; without one it clears
			// sessionRequired, and since no branch below matches it, the reply is errorcode 0.
			if(cmdPage.equals("logout.wabp")){
				isCommandFound = true;

                                if (session != null) {							
                                        // forward to the logout handler
                                        RequestDispatcher reqDisp = request.getRequestDispatcher(LOGOUT_URL);
                                        reqDisp.forward(request,response);
                                        return;
                                }

                                sessionRequired = false;
			}

	 		// all commands from here on require a valid session
			if(session == null && sessionRequired){
				// Code 23 is reported for every command that needs a session when none exists; the
				// session-free commands above cleared sessionRequired and so fall into the else
				// branch, where none of them has a handler.
				errorCode = String.valueOf(23);
				errorMsg = PStoreException.getDetailsForReason(23);
				isError = true;
			} else {	
				// Each branch has the same shape: call the handler, attach its result, and turn a
				// PStoreException into isError with the exception's numeric reason as errorcode.
				// The checks are plain ifs, but command names are distinct, so at most one runs.
				if(cmdPage.equals("list_books.wabp")) {
					isCommandFound = true;

					try {
						Element resultElt = list_books(request);
						if (resultElt != null) {
							// copyNode is needed because the handler built its element in a
							// different Document, and DOM does not allow appending a node owned by
							// another document.
							wabpElt.appendChild(_xmlBuilder.copyNode(resultElt, wabpDoc));
						}
					} catch (PStoreException pse) {
						isError = true;
						errorCode = Integer.toString(pse.getReason());
						errorMsg = pse.getMessage();
					}
				}

				if(cmdPage.equals("search_entry.wabp")) {
					isCommandFound = true;
		
					try {
						// A non-empty entriesperpage switches to the paged search, so the reply
						// carries only a searchid attribute and no searchresult child; pages are
						// then fetched with getresult.wabp.
						String entriesPerPage = request.getParameter("entriesperpage");
						if (entriesPerPage != null && entriesPerPage.length() != 0) {
							// this is a paged multiple search, return searchID only!
							String searchID = search_entry(request,entriesPerPage );
							wabpElt.setAttribute("searchid", searchID);
						} else {						
							// Unlike list_books, the result is appended without a null check;
							// search_entry always returns the element it created.
							Element resultElt = search_entry(request);
							wabpElt.appendChild(_xmlBuilder.copyNode(resultElt,wabpDoc));
						}	
					} catch(PStoreException pse) {
						isError = true;
						errorCode = Integer.toString(pse.getReason());
						errorMsg = pse.getMessage();
					}	
				}
				
				if(cmdPage.equals("getresult.wabp")) {
					isCommandFound = true;

					try {
						Element resultElt = getresult(request);
						wabpElt.appendChild(_xmlBuilder.copyNode(resultElt,wabpDoc));
					} catch(PStoreException pse) {
						isError = true;
						errorCode = Integer.toString(pse.getReason());
						errorMsg = pse.getMessage();
					}	
				}
			
				if(cmdPage.equals("create_entry.wabp")) {
					isCommandFound = true;

					try {
						String entryid = new String();
						entryid = create_entry(request);				
						// The new id is published as entryID with a capital ID, while the modify
						// commands below use lowercase entryid.
						wabpElt.setAttribute("entryID", entryid);	
					} catch(PStoreException pse) {
						isError = true;
						errorCode = Integer.toString(pse.getReason());
						errorMsg = pse.getMessage();
					}
				}	
				
				if(cmdPage.equals("create_book.wabp")) {
					isCommandFound = true;

					String entryid = new String();
					try {
						entryid = create_book(request);
						wabpElt.setAttribute("entryID", entryid);
					} catch (PStoreException pse) {
						isError = true;
						errorCode = Integer.toString(pse.getReason());
						errorMsg = pse.getMessage();
					}
				}
			
				if(cmdPage.equals("get_entry.wabp")) {
					isCommandFound = true;

					try {
						Element resultElt = get_entry(request);
						wabpElt.appendChild(_xmlBuilder.copyNode(resultElt, wabpDoc));
					} catch (PStoreException pse){
						isError = true;
						errorCode = Integer.toString(pse.getReason());
						errorMsg = pse.getMessage();
					}	
				}
		
				if(cmdPage.equals("delete_book.wabp")) {
					isCommandFound = true;

					try {
						delete_book(request);
					} catch (PStoreException pse) {
						isError = true;
						errorCode = Integer.toString(pse.getReason());
						errorMsg = pse.getMessage();
					}	
				}
			
				if(cmdPage.equals("delete_entry.wabp")) {
					isCommandFound = true;

					try {
						delete_entry(request);
					} catch(PStoreException pse) {
						isError = true;
						errorCode = Integer.toString(pse.getReason());
						errorMsg = pse.getMessage();
					}	
				
				}	
			
				// Manual purges and the all-users purge are both gated by the manual-purge setting
				// inside the called methods.
				if(cmdPage.equals("purge_entries.wabp")) {  // purge
					isCommandFound = true;

					try {
						// purge for all users when the parameter flag is passed
						String purgeAll = request.getParameter("purgeAllUserContacts");
						// purgeAllUserContacts=true in any letter case routes to purgeAll, which
						// writes one attribute per store result; any other value runs a forced
						// purge of one book and writes PurgeCount.
						if(purgeAll != null && purgeAll.equalsIgnoreCase("true")){
							purgeAll(request,wabpElt); // purge for all users
						}else{	
							purge_entries(request,true,wabpElt); 
						}	
					} catch(PStoreException pse) {
						isError = true;
						errorCode = Integer.toString(pse.getReason());
						errorMsg = pse.getMessage();
					}	
				}
			
				if(cmdPage.equals("modify_entry.wabp")) {
					isCommandFound = true;

					try {
						String entryID = modify_entry(request);
						wabpElt.setAttribute("entryid", entryID);
					}catch(PStoreException pse) {
						isError = true;
						errorCode = Integer.toString(pse.getReason());
						errorMsg = pse.getMessage();
					}
				}

				if(cmdPage.equals("modify_book.wabp")) {
					isCommandFound = true;

					try {
						String entryID = modify_book(request);
						wabpElt.setAttribute("entryid", entryID);
					}catch(PStoreException pse) {
						isError = true;
						errorCode = Integer.toString(pse.getReason());
						errorMsg = pse.getMessage();
					}
				}
			
				if(cmdPage.equals("add_bookmember.wabp")) {
					isCommandFound = true;

					try {
						// A false return is not an error: isError stays false, so the reply
						// carries errorcode 0 together with this rawmsg text. The three membership
						// commands below behave the same way.
						if(!add_bookmember(request)) {
							errorMsg = "Entry is already a member";
							wabpElt.setAttribute("rawmsg", errorMsg);
						}
					} catch (PStoreException pse) {
						isError = true;
						errorCode = Integer.toString(pse.getReason());
						errorMsg = pse.getMessage();
					}
				}
			
				if(cmdPage.equals("add_groupmember.wabp")) {
					isCommandFound = true;

					try {
						if(!add_groupmember(request)) {
							errorMsg = "Entry is already a member";
							wabpElt.setAttribute("rawmsg", errorMsg);
						}
					} catch (PStoreException pse) {
						isError = true;
						errorCode = Integer.toString(pse.getReason());
						errorMsg = pse.getMessage();
					}
				}	
			
				if(cmdPage.equals("remove_bookmember.wabp")) {
					isCommandFound = true;

					try {
						if(!remove_bookmember(request)) {
							errorMsg = "Entry is already not a member";
							wabpElt.setAttribute("rawmsg", errorMsg);
						}
					} catch (PStoreException pse) {
						isError = true;
						errorCode = Integer.toString(pse.getReason());
						errorMsg = pse.getMessage();
					}
				}

				if(cmdPage.equals("remove_groupmember.wabp")) {
					isCommandFound = true;

					try {
						if(!remove_groupmember(request)) {
							errorMsg = "Entry is already not a member";
							wabpElt.setAttribute("rawmsg", errorMsg);
						}
					} catch (PStoreException pse) {
						isError = true;
						errorCode = Integer.toString(pse.getReason());
						errorMsg = pse.getMessage();
					}
				}

				if(cmdPage.equals("import.wabp")) {
					isCommandFound = true;

                                        try {
						// A successful import replaces the root with a copy of the element the
						// store filled, writes it and returns, so no errorcode attribute is added
						// by process. If importEntry throws, wabpElt is still the original root
						// and the normal error path below runs.
						Element resultElt = import_entry(request);
						wabpElt = (Element)_xmlBuilder.copyNode(resultElt, wabpDoc);
						wabpDoc.appendChild(wabpElt);
						writeOutToResponse(request,response,wabpDoc,cmdPage);
						return;
					} catch (PStoreException pse) {
						isError = true;
						errorCode = Integer.toString(pse.getReason());
						errorMsg = pse.getMessage();
						Logging.error(Logging.WABP,"MARO: WABPEngine: " + errorMsg + " " + errorCode);
					}
				}	
			
				if(cmdPage.equals("export.wabp")) {
					isCommandFound = true;

					try {
						// export_abook writes the exported file directly to the response, so on
						// success process returns without producing any XML.
						export_abook(request, response);
						return;
					} catch(PStoreException pse) {
						isError = true;
						errorCode = Integer.toString(pse.getReason());							
						errorMsg = pse.getMessage();
					}	
				}
                             
				if(cmdPage.equals("get_book.wabp")) {
					isCommandFound = true;

					try {
						Element resultElt = get_book(request);
						if (resultElt != null) {
							wabpElt.appendChild(_xmlBuilder.copyNode(resultElt, wabpDoc));
						}
					} catch(PStoreException pse) {
						isError = true;
						errorCode = Integer.toString(pse.getReason());
						errorMsg = pse.getMessage();
					}	
				}
			
				if(cmdPage.equals("get_defaultbook.wabp")) {
					isCommandFound = true;
 
					try {
						Element resultElt = get_defaultbook(request);
						if (resultElt != null) {
							wabpElt.appendChild(_xmlBuilder.copyNode(resultElt, wabpDoc));
						}
					} catch (PStoreException pse) {
						isError = true;
						errorCode = Integer.toString(pse.getReason());
						errorMsg = pse.getMessage();
						Logging.error(Logging.WABP,"WABPEngine.process: exception in get_defaultbook.wabp "  + errorMsg);
					}
				}	
				
				if(cmdPage.equals("get_userprefs.wabp")) {
					isCommandFound = true;

					try {
						Element resultElt = get_userprefs(request);
						if (resultElt != null) {
							wabpElt.appendChild(_xmlBuilder.copyNode(resultElt, wabpDoc));
						}
					} catch (PStoreException pse) {
						isError = true;
						errorCode = Integer.toString(pse.getReason());
						errorMsg = pse.getMessage();
						Logging.error(Logging.WABP,"WABPEngine.process: exception in get_userprefs.wabp "  + errorMsg);
					}
				}

				if(cmdPage.equals("get_profile.wabp")) {
					isCommandFound = true;

					try {
						Element resultElt = get_profile(request);
						if (resultElt != null) {
							wabpElt.appendChild(_xmlBuilder.copyNode(resultElt, wabpDoc));
						}
					} catch (PStoreException pse) {
						isError = true;
						errorCode = Integer.toString(pse.getReason());
						errorMsg = pse.getMessage();
					}
				}

				if(cmdPage.equals("modify_profile.wabp")) {
					isCommandFound = true;

					try {
						modify_profile(request);
					} catch (PStoreException pse) {
						isError = true;
						errorCode = Integer.toString(pse.getReason());
						errorMsg = pse.getMessage();
					}
				}

				if(cmdPage.equals("stopsearch.wabp")) {
					isCommandFound = true;

					try {
						StopSearch(request);
					} catch (PStoreException pse) {
						isError = true;
						errorCode = Integer.toString(pse.getReason());
						errorMsg = pse.getMessage();
					}
				}	
			}

			// isError is checked first so an earlier failure such as the missing-session code 23
			// is not overwritten by 290.
			if (!isError && !isCommandFound) {
				isError = true;
				errorCode = "290";
				errorMsg  = "Invalid Command.";
			}
		}catch (Exception e) {
			// Every non-PStoreException lands here, including NumberFormatException from numeric
			// parameters, exceptions from the logout forward and the client IP rejection; all are
			// reported as 289 except the IP case.
			Logging.error(Logging.WABP,"WABPEngine: " +  e.getMessage());
			dump_stack (e);
			isError = true;

			if(validClientIP != null && validClientIP.equals("false")){
				errorCode = "66";
				errorMsg = "Client IP conflict";
			}else{
				errorCode = "289";
				errorMsg = "Server can't anwser the query. Try Later.";
			}
		}
		
		// The root is attached only now, after every handler has finished with it; on the error
		// path of import.wabp it is still the original root created above.
		wabpDoc.appendChild(wabpElt);
			
		// On success only errorcode is set, which may sit beside a rawmsg already written by a
		// membership command.
		if(!isError){
			wabpElt.setAttribute("errorcode",errorCode);
		} else {
			try {
				wabpElt.setAttribute("errorcode", errorCode);
				wabpElt.setAttribute("rawmsg",errorMsg);
			} catch (DOMException e) {
				Logging.error(Logging.WABP,"WABPEngine.process: Could not create WabpErrorElt: " + e.getMessage());
				return;				
			}
		}
		
		// Write failures are logged and swallowed, so once a document exists process does not
		// propagate them.
		try {
			writeOutToResponse(request, response, wabpDoc, cmdPage);
		} catch(IOException e){
			Logging.error(Logging.WABP,"WABPEngine: problem writing to response");
		}	
	}
	
	
	/**
	 * This method returns the books in the addressbook.
	 * 
	 * @param request The client request.
	 * @return The booklist element holding the books, or null if there are none.
	 */
	public Element list_books(HttpServletRequest request) throws PStoreException {
		// booktype falls back to abook only when absent; an empty value is passed to listBooks as
		// it is.
		PersonalStore pStore = loadPS(request);
		String booktype = request.getParameter("booktype");		
		if (booktype == null) {
			booktype = DEFAULT_BOOKTYPE;
		}
		
		// The booklist element lives in its own scratch document and is copied once more by
		// process into the response document.
		Document dummyDoc = _xmlBuilder.newDocument();
		if(dummyDoc == null){
			throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabp/list_books: failed to create document");
		}
		
		Element dummyElement=null;
		try {
			dummyElement = dummyDoc.createElement(BOOKLIST);
			dummyDoc.appendChild(dummyElement); // appending the list to document
		} catch (DOMException e) {
			throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabp/list_books: failed to create element" + e.getMessage());
		}
			
		// A null array makes the method return null and the reply has no booklist child; an empty
		// array gives an empty booklist element.
		Book[] bookArray = pStore.listBooks(booktype);
		
		if (bookArray == null)
			return null; 
		else {
			try{
				Book currentBook = null;
				Node childNode = null;
				// Each book contributes its entry element; any copy failure aborts the whole list
				// with INVALID_XML rather than returning a partial list.
				for (int i=0; i < bookArray.length; i++){
					currentBook = bookArray[i];
					childNode = _xmlBuilder.copyNode(currentBook.getEntryElement(),dummyDoc);
					
					dummyElement.appendChild(childNode);
				}
					
				return dummyElement;
			}catch(XMLProcessingException xpe){
				Logging.trace(Logging.WABP,"Exception: " + xpe.getMessage());
				throw new PStoreException(PStoreException.INVALID_XML,"wabp/list_books: failed to add child element" + xpe.getMessage());				
			}	
		}
	}
	
	/**
	 * Search the result from the addressbook <BR>
	 * Paged search requests are handled by the entries-per-page variant,
	 * which returns a searchID whose results are fetched by getresult.
	 * 
	 * @param request The client request.
	 * 
	 * @return The search result element.
	 */	
    public Element search_entry(HttpServletRequest request) throws PStoreException {
		PersonalStore pStore = loadPS(request);
		// Without bookid, the default book of the requested type is searched, with abook used when
		// booktype is absent or empty; a store failure or missing default book becomes
		// UNKNOWN_REASON carrying the store's reason in its text.
		String bookId = request.getParameter("bookid");
		if (bookId == null) {
			String bookType = request.getParameter("booktype");
			if(bookType==null||bookType.length()<=0){
				bookType=DEFAULT_BOOKTYPE;
			}
			Book defaultBook = null;
			try {
                defaultBook = pStore.getDefaultBook(bookType);
			} catch (PStoreException pe) {
				throw new PStoreException(PStoreException.UNKNOWN_REASON,"PagedSearchResultHdler.expand : couldn't get default Book :"+ pe.getReason() + " : " + pe.getMessage());
			}					
		
			if (defaultBook == null) {
				throw new PStoreException(PStoreException.UNKNOWN_REASON,"PagedSearchResultHandler.expand: no default book");
			}
			bookId = defaultBook.getEntryID();
		}		
		String filter = request.getParameter("filter");
		String searchDeleted = request.getParameter("searchdeleted");

		// An absent or empty filter matches on entry/displayname with a wildcard value.
		if(filter == null || filter.length() == 0) { // default filter
			filter = "entry/displayname=*";
		}

		String sortBy = request.getParameter("sortby");

		Vector entryType = null;
		// type and attrlist are comma-separated lists split without trimming or dropping empties:
		// a,b gives [a, b] and a, gives [a, ""]; an absent or empty parameter leaves the vector
		// null.
		String typeList = request.getParameter("type");

		if(typeList != null && typeList.length() > 0){
			int index = 0;
			int newIndex = 0;
			entryType = new Vector();

			while ((newIndex = typeList.indexOf(",",index)) != -1){
				entryType.add(typeList.substring(index, newIndex));
				index = newIndex + 1;
			}
			entryType.add(typeList.substring(index));
		}
		
		Document dummyDoc = _xmlBuilder.newDocument();
		if (dummyDoc == null) {
			throw new PStoreException(PStoreException.UNKNOWN_REASON, "wabp/search_entry: failed to create document");
		}
			
		Vector returnattrs = null;
		String attrList = request.getParameter("attrlist");
			
		if (attrList != null && attrList.length()>0) {
			int index = 0;
			int newIndex = 0;
			returnattrs = new Vector();
			while ((newIndex = attrList.indexOf(",", index)) != -1) {
				returnattrs.add(attrList.substring(index, newIndex));	
				index = newIndex + 1;
			}
			returnattrs.add(attrList.substring(index));	

		}

		Element searchResult = dummyDoc.createElement("searchresult");

		dummyDoc.appendChild(searchResult);
		
		// Only true is ever passed to the store here; any other value leaves its deleted-entry
		// setting as it was.
		if (searchDeleted!=null&&searchDeleted.equalsIgnoreCase("true")) {
			pStore.searchDeletedEntries(true);
		} 
					
		searchResult.setAttribute("bookid", bookId);
		searchResult.setAttribute("filter", filter);
		searchResult.setAttribute("sortby", sortBy); // sortby and filter are added to the result as documentation - nothing else.

		// The store fills searchResult in place, so the bookid, filter and sortby attributes set
		// above stay on the element returned to process.
		pStore.searchBook(bookId, filter, returnattrs, entryType, sortBy, searchResult);
		return searchResult;
	}

    /**
     * Reads the store straight from the session rather than through loadPS, so no UserSession is
     * required. booktype is passed as given, even when absent, and a missing default book yields
     * null, which leaves the reply without a child.
     */
    public Element get_defaultbook(HttpServletRequest request) throws PStoreException{
		HttpSession session = request.getSession(false);
                if (session == null) {
                        _logHandler.error("WABPEngine.get_defaultbook: Couldn't retreive session.");
                        throw new PStoreException(PStoreException.INVALID_PARAMETER, "WABPEngine.get_defaultbook: Couldn't retreive session");
                }

                PersonalStore pStore = (PersonalStore)session.getAttribute("com.meltatra.iabs.pstore");
		String bookType=request.getParameter("booktype");

		Book result=null;
		result=pStore.getDefaultBook(bookType);

		if (result==null) {
			return null;
		}
		return result.getEntryElement();
	}

	/**
	 * Unlike get_defaultbook, a null preferences element is an INVALID_PARAMETER error rather than
	 * an empty result; the element is returned as the store gives it.
	 */
	public Element get_userprefs(HttpServletRequest request) throws PStoreException {
		HttpSession session = request.getSession(false);
                if (session == null) {
                        _logHandler.error("WABPEngine.get_userprefs: Couldn't retreive session.");
                        throw new PStoreException(PStoreException.INVALID_PARAMETER, "WABPEngine.get_userprefs: Couldn't retreive session");
                }

                PersonalStore pStore = (PersonalStore)session.getAttribute("com.meltatra.iabs.pstore");

		Element result=null;
		result=pStore.getUserPrefs();

		if (result==null) {
			throw new PStoreException(PStoreException.INVALID_PARAMETER, "WABPEngine.get_userpreferences: Couldn't get User Prefereces");
		}
		return result;
	}

	/**
	 * bookid is passed as given, even null; a book the store does not return is logged and
	 * answered with null, so the reply is errorcode 0 with no child.
	 */
	public Element get_book(HttpServletRequest request) throws PStoreException {
		HttpSession session = request.getSession(false);
                if (session == null) {
                        _logHandler.error("WABPEngine.get_book: Couldn't retreive session.");
                        throw new PStoreException(PStoreException.INVALID_PARAMETER, "WABPEngine.get_book: Couldn't retreive session");
                }

                PersonalStore pStore = (PersonalStore)session.getAttribute("com.meltatra.iabs.pstore");
		String Bookid=request.getParameter("bookid");

		Book result=null;
		result=pStore.getBook(Bookid);

		if (result==null) {
			_logHandler.error("WABPEngine.get_book: Couldn't retreive Book.");
			return null;
		}

		return result.getEntryElement();
	}	

	/**
	 * name is passed to getProfile as given, even when absent; a null profile leaves the reply
	 * without a child element.
	 */
	public Element get_profile(HttpServletRequest request) throws PStoreException {
		HttpSession session = request.getSession(false);
		if(session == null) {
			_logHandler.error("WABPEngine.get_profile: Couldn't retreive session.");
			throw new PStoreException(PStoreException.INVALID_PARAMETER, "WABPEngine.get_profile: Couldn't retreive session");
		}
		PersonalStore pStore = (PersonalStore)session.getAttribute("com.meltatra.iabs.pstore");

		String profilename = null;

		profilename = request.getParameter("name");

		Element result = null;
		result = pStore.getProfile(profilename);
		return result;
	}

	/**
	 * The XML body comes from the data parameter, turned into bytes with the platform default
	 * charset and not URL-decoded, or else from the multipart file part; a request that is not
	 * multipart fails the cast and reports INVALID_XML.
	 */
	public void modify_profile(HttpServletRequest request) throws PStoreException {

		String profilename = request.getParameter("name");

		if (profilename == null) {
		    throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabp/modify_profile: profilename is missing");
		}

		String data = request.getParameter("data");

		InputStream in = null;
		try{
			if(data!=null){
				in = new ByteArrayInputStream(data.getBytes());
			}else{
				MultipartHttpServletRequest mRequest = (MultipartHttpServletRequest)request;
				in = mRequest.getFileParameter("file");
			}
		    }catch(Exception e){
			throw new PStoreException(PStoreException.INVALID_XML, "wabp/modify_profile: error in getting XML file");
		}

		if (in == null){	
		    throw new PStoreException(PStoreException.INVALID_XML, "wabp/modify_profile: empty input");
		}

		if (in == null) {
			_logHandler.error("WABPEngine.modify_profile: null file");
			throw new PStoreException(PStoreException.INVALID_PARAMETER, "WABPEngine.modify_profile: no xml data");
		}

		// The session is checked only after the body is obtained, so a missing name or body is
		// reported before a missing session.
		HttpSession session = request.getSession(false);
		if(session == null) {
			_logHandler.error("WABPEngine.modify_profile: Couldn't retreive session.");
			throw new PStoreException(PStoreException.INVALID_PARAMETER, "WABPEngine.modify_profile: Couldn't retreive session");
		}		
		PersonalStore pStore = (PersonalStore)session.getAttribute("com.meltatra.iabs.pstore");				

		Document EntryDoc=null;
		Element  Entryroot=null;

		try{

			EntryDoc = _xmlBuilder.parse(in, true);
			Entryroot = EntryDoc.getDocumentElement();
			// The parsed document's root element is handed to the store as the profile content;
			// parse errors become INVALID_XML.
			pStore.modifyProfile(profilename, Entryroot);
		}catch(XMLProcessingException xpe){
				Logging.trace(Logging.WABP,"Exception: " + xpe.getMessage());
				throw new PStoreException(PStoreException.INVALID_XML,"wabp/modify_profile: failed to add child element" + xpe.getMessage());			
		}	
	}

	/**
	 * The book id falls back to the abook default, whatever booktype says. The body comes from the
	 * data parameter, else a plain file parameter, else the multipart file part, in that order;
	 * string bodies use the platform default charset and are not URL-decoded.
	 */
	public Element import_entry(HttpServletRequest request) throws PStoreException {
		String bookID = request.getParameter("bookid");

		PersonalStore pStore = loadPS(request);
		// fall back to the default book id
		if (bookID == null || bookID.length() == 0 ) {
			Book defaultBook = null;
			try{
				defaultBook = pStore.getDefaultBook(DEFAULT_BOOKTYPE);
			} catch (PStoreException pse) {
				throw new PStoreException(pse.getReason(), "wabp/import_entry : " + pse.getDetails());
			}
			if (defaultBook == null) {
				throw new PStoreException(PStoreException.INVALID_ENTRY, "wabp/import_entry: no default book");
			}						
			bookID = defaultBook.getEntryID();
		}						

		String importFormat = request.getParameter("format");

		if (importFormat == null || importFormat.length() == 0) {
			importFormat = DEFAULT_IMPORTEXPORT_FORMAT;
		}
		String data = request.getParameter("data");
		if (data == null)
		    data = request.getParameter("file");
		InputStream inStream = null;
		try{
			if(data != null){
				inStream = new ByteArrayInputStream(data.getBytes());
			}else{
				MultipartHttpServletRequest mRequest = (MultipartHttpServletRequest)request;
				inStream = mRequest.getFileParameter("file");
			}
		}catch(Exception e){
			_logHandler.error(e.getMessage());
			throw new PStoreException(PStoreException.INVALID_XML, "wabp/import_entry: error in getting XML file");
		}
		
		if (inStream == null){
			throw new PStoreException(PStoreException.INVALID_XML, "wabp/import_entry: empty input");
		}

		// The store writes its import report into importElt, a fresh wabp element; process then
		// makes a copy of it the response root.
		Document dummyDoc = _xmlBuilder.newDocument();
		if (dummyDoc == null) {
			throw new PStoreException(PStoreException.XML_ERROR, "wabp/getresult: failed to create document");
		}

		Element importElt = dummyDoc.createElement(WABPTAG);
                try {
			pStore.importEntry(bookID, importFormat, inStream, importElt);
			return importElt;
		}catch(PStoreException pse){
			// Store exceptions keep their own reason code; any other exception from the import
			// becomes UNKNOWN_REASON.
			throw new PStoreException(pse.getReason(), "wabp/import_entry: " + pse.getMessage());
		}catch(Exception e){
			throw new PStoreException(PStoreException.UNKNOWN_REASON, "wabp/import_entry: " + e.getMessage());
		}
	}

	/**
	 * Streams a book export into the response instead of XML. Example: format=vcard gives
	 * Content-Type application/vcard and filename export.vcf; formats starting with csv give .csv,
	 * and every other format, including the ldif default, gives .ldif. lang defaults to us, and
	 * bookid is required.
	 */
	public void export_abook(HttpServletRequest request, HttpServletResponse response) throws PStoreException {
		HttpSession session = request.getSession(false);
		OutputStream out = null;
		if(session == null) {
			_logHandler.error("WABPEngine.create_entry: Couldn't retreive session.");
			throw new PStoreException(PStoreException.INVALID_PARAMETER, "WABPEngine.create_entry: Couldn't retreive session");
		}		
		PersonalStore pStore = 
		    (PersonalStore)
                        session.getAttribute("com.meltatra.iabs.pstore");
		String bookId = request.getParameter("bookid");
		if (bookId == null){
			throw new PStoreException(PStoreException.UNKNOWN_REASON,"bookid is null");
		}
		String filter = request.getParameter("filter");

		if( filter == null || filter.length() == 0) {
			filter="entry/displayname=*";
		}

		String format = request.getParameter("format");
                
		if (format == null || format.length() == 0) {
		    format = new String(DEFAULT_IMPORTEXPORT_FORMAT);
		}

		String language = request.getParameter("lang");
 
		if ( language == null ) {
	            language = "us";
                }

		String extension = null;

		if ( format.startsWith("csv") ) {
		    extension = ".csv";
                } else if (format.startsWith("vcard")) {
		    extension = ".vcf";
		} else {
		    extension = ".ldif";
		}

		String filename = new String("export" + extension);
		String contentType = new String("application" + "/" + format);
                response.setContentType(contentType);

		// The disposition is inline with a fixed name; the store writes the content through the
		// servlet output stream, which is closed afterwards.
		response.setHeader("Content-Disposition",
		    "inline;filename=\"" + filename + "\"");
		try {

	            out = response.getOutputStream();
		    pStore.exportEntry(bookId,filter,format,language,out);
		    out.close();
                } catch (IOException ioe) {
		    // Only IOException from the stream is converted, to UNKNOWN_REASON; store exceptions
		    // propagate with their own reason.
		    throw new PStoreException(PStoreException.UNKNOWN_REASON,
		    "io exception");
                }
																							 
        }

    /**
     * Paged variant of search_entry with the same book, filter, type and attrlist handling, except
     * that sortby defaults to +entry/displayname and the store returns a search id instead of
     * filling an element.
     */
    public String search_entry(HttpServletRequest request, String entriesperpage) throws PStoreException {  
		PersonalStore pStore = loadPS(request);
		String bookId = request.getParameter("bookid");
		if (bookId == null) {
			String bookType = request.getParameter("booktype");
			if(bookType == null || bookType.length() <= 0){
				bookType=DEFAULT_BOOKTYPE;
			}
			Book defaultBook=null;
			try{
				defaultBook=pStore.getDefaultBook(bookType);
			}catch(PStoreException pe){
				throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabp/search_entry(entriesperpage) : couldn't get default Book :"+pe.getReason()+" : "+pe.getMessage());
			}
		
			if (defaultBook==null) {
				throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabp/search_entry(entriesperpage): no default book");
			}
			
			bookId=defaultBook.getEntryID();
		}
		
		String filter = request.getParameter("filter");
		if( filter == null || filter.length() == 0){
			filter="entry/displayname=*";
		}

		String sortBy = request.getParameter("sortby");
		
		if( sortBy == null || sortBy.length() == 0){
			sortBy="+entry/displayname";
		}

		
		Vector entryType=null;
		String typeList=request.getParameter("type");
 
		if(typeList != null && typeList.length() > 0) {
			int index = 0;
			int newIndex = 0;
			entryType = new Vector();			

			while ((newIndex = typeList.indexOf(",",index)) != -1){
				entryType.add(typeList.substring(index, newIndex));
				index = newIndex + 1;					
			}				
			entryType.add(typeList.substring(index));	
		}	
				 
        Vector returnattrs = null;
       
		String attrList = request.getParameter("attrlist");
        if (attrList != null && attrList.length() > 0) {
			int index = 0;
			int newIndex = 0;
			returnattrs = new Vector();

			while ((newIndex = attrList.indexOf(",", index)) != -1){
				returnattrs.add(attrList.substring(index, newIndex));
				index = newIndex + 1;
            }

			returnattrs.add(attrList.substring(index));

		}
		
		String searchID = null;

		// entriesperpage is non-empty here; non-numeric text throws NumberFormatException, which
		// process reports as 289.
		int intEntriesPerPage = Integer.parseInt(entriesperpage);

		searchID=pStore.searchBook(bookId, filter, returnattrs, entryType,sortBy,intEntriesPerPage);
			
		return searchID;
	}
			
    /**
     * Fetches one page of a paged search into a fresh searchresult element, starting at
     * firstentry, which defaults to 1; non-numeric firstentry surfaces in process as 289, like
     * entriesperpage.
     */
    public Element getresult(HttpServletRequest request) throws PStoreException {
        
		String searchID = request.getParameter("searchid");
		if(searchID == null || searchID.length()==0){
			throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabp/getresult: No searchID");
		}else {
			PersonalStore pStore = loadPS(request);
			String firstEntry = request.getParameter("firstentry");
			if (firstEntry == null || firstEntry.length() == 0) {
				firstEntry = "1";
			}
			Document dummyDoc = _xmlBuilder.newDocument();
			if(dummyDoc==null){
				throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabp/getresult: failed to create document");
			}

			Element searchResult = dummyDoc.createElement("searchresult");
			dummyDoc.appendChild(searchResult);
			pStore.getResult(searchID,Integer.parseInt(firstEntry),searchResult);

			// stopsearch=1 ends the search after this page has been fetched, so the page is still
			// returned; any other value keeps the search open for further getresult calls.
			String stopSearch = request.getParameter("stopsearch");

			if(stopSearch != null && stopSearch.equals("1")){
				pStore.stopSearch(searchID);
			}

			return searchResult;
		}
	}

    /**
     * Requires a non-empty searchid, as getresult does, and asks the store to end that search; the
     * reply is just errorcode 0.
     */
    public void StopSearch(HttpServletRequest request) throws PStoreException {
        
		String searchID = request.getParameter("searchid");
		if(searchID==null || searchID.length()==0){
			throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabp/getresult: No searchID");
		}else {
			PersonalStore pStore = loadPS(request);
					    pStore.stopSearch(searchID);
	    }
	}
	
	/**
	 * This method creates an entry in the specified books.<BR>
	 * The book ids are mandatory.
	 * 
	 * @param request The client request, carrying the book ids and the entry XML.
	 * 
	 * @return The id of the created entry.
	 */
    public String create_entry(HttpServletRequest request) throws PStoreException {
		// A data parameter is URL-decoded as UTF-8 and re-encoded as UTF-8 bytes; without it the
		// multipart file part is used, and a request that is not multipart becomes
		// INVALID_PARAMETER.
		InputStream in = null;
			
		String data = request.getParameter("data");

		if(data != null){
				
			try {
					data = URLDecoder.decode(data, "UTF-8");
					in = new ByteArrayInputStream(data.getBytes("UTF-8"));
				}
				catch (UnsupportedEncodingException ue){
					throw new PStoreException(PStoreException.INVALID_ENTRY,"wabp/create_entry: " + ue.getMessage());
				}
		}else{
			try{
				MultipartHttpServletRequest mRequest = (MultipartHttpServletRequest)request;
				in = mRequest.getFileParameter("file"); 
			}catch(Exception e){
				throw new PStoreException(PStoreException.INVALID_PARAMETER,"wabp/create_entry: error in getting XML file");
			}			
		}

		if (in == null){
			throw new PStoreException(PStoreException.INVALID_PARAMETER,"wabp/create_entry: empty XML input");
		}
		
		Document EntryDoc = null;
		Element  Entryroot = null;
			
		if (in == null) {
			throw new PStoreException(PStoreException.INVALID_PARAMETER,"WABPEngine.create_entry: no xml data");
		}

		String bookIDString=request.getParameter("bookid");
		// bookid is turned into an array by StringUtils; at least one id is required, otherwise
		// MISSING_PARAMETER, and the whole array goes to addEntry.
		String [] bookIDs =StringUtils.stringToStringArray(bookIDString);
			
		if((bookIDs != null) &&  (bookIDs.length >= 1)) {
			// entryid is optional and passed to addEntry as given, possibly null.
			String entry_id = request.getParameter("entryid");
			HttpSession session = request.getSession(false);
			if(session == null) {	
				throw new PStoreException(PStoreException.INVALID_PARAMETER,"WABPEngine.create_entry: Couldn't retreive session");
			}
			PersonalStore pStore = (PersonalStore)session.getAttribute("com.meltatra.iabs.pstore");				

			try{
				// Parsing happens only after the book ids and the session are confirmed; parse
				// errors become INVALID_XML.
				EntryDoc = _xmlBuilder.parse(in, true);
				Entryroot = EntryDoc.getDocumentElement();
					
			}catch(XMLProcessingException xpe){
				throw new PStoreException(PStoreException.INVALID_XML,"wabp/create_entry: failed to add child element" + xpe.getMessage());				
			}

			String entryId = pStore.addEntry(bookIDs, Entryroot, entry_id, true);   
			return entryId;
		}else{
			throw new PStoreException(PStoreException.MISSING_PARAMETER,"wabp/create_entry: bookID is missing");
		}
	}
		
	/**
	 * Takes the body the same way as create_entry; a missing session reports DEFAULT_PSROOT_ERROR
	 * here, and the parsed root goes to addBook, whose returned id becomes the entryID attribute.
	 */
	public String create_book(HttpServletRequest request) throws PStoreException {
		InputStream in = null;
		Document EntryDoc = null;
		Element  Entryroot = null;
                String data = request.getParameter("data");
                if(data != null){
		    try {	
			data = URLDecoder.decode(data, "UTF-8");
			in = new ByteArrayInputStream(data.getBytes("UTF-8"));
                    }catch (UnsupportedEncodingException ue){	
			throw new PStoreException(PStoreException.INVALID_ENTRY, "wabp/create_book: " + ue.getMessage());
                    }
                }else{
			try{
				MultipartHttpServletRequest mRequest = (MultipartHttpServletRequest)request;
				in = mRequest.getFileParameter("file");
			}catch(Exception e){
				throw new PStoreException(PStoreException.INVALID_PARAMETER, "wabp/create_book: error in getting XML file");
			}	
		}
	
		if (in == null){
			throw new PStoreException(PStoreException.INVALID_PARAMETER,"WABPEngine.create_book: no xml data");
		}

		HttpSession session = request.getSession(false);
		if(session == null){
                    throw new PStoreException(PStoreException.DEFAULT_PSROOT_ERROR,"WABPEngine.create_book: Couldn't retreive session");
                }
		PersonalStore pStore = (PersonalStore)session.getAttribute("com.meltatra.iabs.pstore");				

		try{
		    EntryDoc = _xmlBuilder.parse(in, true);
                    Entryroot = EntryDoc.getDocumentElement();
                }catch(XMLProcessingException xpe){
			Logging.trace(Logging.WABP,"Exception: " + xpe.getMessage());
			throw new PStoreException(PStoreException.INVALID_XML,"wabp/create_book: failed to add child element" + xpe.getMessage());
		}

		String EntryId = pStore.addBook(Entryroot,true);				
		return EntryId;
		
	}

	/**
	 * This method deletes the specified book. The default book can't be deleted.
	 * 
	 * @param request The client request, carrying the book id to delete.
	 */
	public void delete_book(HttpServletRequest request) throws PStoreException{
		HttpSession session = request.getSession(false);
		if(session == null) {
			_logHandler.error("WABPEngine.delete_book: Couldn't retreive session.");
			throw new PStoreException(PStoreException.INVALID_PARAMETER, "WABPEngine.delete_book: Couldn't retreive session");
		}		
                PersonalStore pStore = (PersonalStore)session.getAttribute("com.meltatra.iabs.pstore");
                String Bookid=request.getParameter("bookid");
                // An absent or empty bookid is logged and rejected with INVALID_PARAMETER before
                // the store is asked anything.
                if(Bookid!=null&&Bookid.length()>0){
			Book defaultBook=null;
			try{
				defaultBook=pStore.getDefaultBook(DEFAULT_BOOKTYPE);
			}catch(PStoreException pe){
				throw new PStoreException(PStoreException.UNKNOWN_REASON,pe.getReason()+" : "+pe.getMessage());
			}
			if (defaultBook==null) {
				throw new PStoreException(PStoreException.UNKNOWN_REASON,"no default book");
			}
				
			// The abook default book is looked up on every call and compared without regard to
			// case, so naming it in any letter case is refused before deleteBook runs; default
			// books of other types are not checked.
			String defaultBookId=defaultBook.getEntryID();
				
			if (Bookid.equalsIgnoreCase(defaultBookId)) {
				throw new PStoreException(PStoreException.INVALID_PARAMETER,"WABPEngine.delete_book:WABPEngine.delete_book: Can't delete def ault book");					
			}

			pStore.deleteBook(Bookid);
                }else{
                        _logHandler.error("WABPEngine.delete_book: Bookid  not present/null");
                        throw new PStoreException(PStoreException.INVALID_PARAMETER,"WABPEngine.delete_book: no bookEntryID");
                }
	}


	/**
	 * This method delete the specified entry from the book.
	 * 
	 * @param request The client request, carrying the book id and the
	 * entry id to delete. Both are mandatory.
	 */
	public void delete_entry(HttpServletRequest request) throws PStoreException{
		
		HttpSession session = request.getSession(false);
		if(session == null) {
			_logHandler.error("WABPEngine.delete_entry: Couldn't retreive session.");
			throw new PStoreException(PStoreException.INVALID_PARAMETER, "WABPEngine.delete_entry: Couldn't retreive session");
		}

		PersonalStore pStore = (PersonalStore)session.getAttribute("com.meltatra.iabs.pstore");
		String Bookid=request.getParameter("bookid");
		// Both ids must be non-empty; bookid is checked first, so a request missing both is
		// reported as missing the book id.
		if(Bookid!=null&&Bookid.length()>0){
			String Entryid=request.getParameter("entryid");
			if(Entryid!=null&&Entryid.length()>0){
				pStore.deleteEntry(Bookid,Entryid);
			}else{
				_logHandler.error("WABPEngine.delete_entry: Entryid  not present/null");
				throw new PStoreException(PStoreException.INVALID_PARAMETER,"WABPEngine.delete_entry: no EntryID");				
			}
		}else{
			_logHandler.error("WABPEngine.delete_entry: Bookid  not present/null");
			throw new PStoreException(PStoreException.INVALID_PARAMETER,"WABPEngine.delete_entry: no bookEntryID");	
		}
    }

  /**
   * dump stacktrace to the log handler.
   * 
   * @param e The exception that was raised.
   */	
	private void dump_stack (Exception e) {
		// Logs one line per frame as class.method@line between start and end markers; the
		// exception message itself is logged by process before calling this.
		_logHandler.error("*** Start Stack Trace ******");
		StackTraceElement[] frames = e.getStackTrace();
		for (int i = 0; i < frames.length; i++) {
			StackTraceElement frame = frames[i];
			_logHandler.error(frame.getClassName() + "." + frame.getMethodName() +
				 "@" +  frame.getLineNumber());
        			}
		_logHandler.error("****** End Stack Trace ******");
    }
	

	/**
	 * This method purges all entries that are marked as deleted.
	 * 
	 * @param request The client request.
	 * @param forcedPurge Boolean value which determines whether the
     *        purge interval and count is to be checked.
     * @param wabpElt The XML element to store the results; it can be null.
	 */
	public void purge_entries(HttpServletRequest request,
        boolean forcedPurge, Element wabpElt) throws PStoreException {
		// expirePeriod starts from the configured value and may be replaced per request below.
		int count = 0;
		int expirePeriod = _expirePeriod;  
		
		// Forced purges, as used by purge_entries.wabp, need manual purge enabled; the unforced
		// login purge skips this check.
		if(forcedPurge && !_manualPurgeEnabled) {
			/* Manual Purge Any thing is disabled */
			throw new PStoreException(PStoreException.UNKNOWN_REASON, 
                            "wabp/purge_entries: Purge facility is disabled");
		}
	
		HttpSession session = request.getSession(false);
		if(session == null) {
			_logHandler.error("WABPEngine.delete_entry: Couldn't retreive session.");
			throw new PStoreException(PStoreException.INVALID_PARAMETER, "WABPEngine.delete_entry: Couldn't retreive session");
		}

		PersonalStore pStore = (PersonalStore)session.getAttribute("com.meltatra.iabs.pstore");	

		// a request specific expire period overrides the configured one
		String expparam = 
                    request.getParameter("expireperiod");

		// expireperiod must parse as an int: expireperiod=7 replaces the configured value for this
		// call only, while text such as 7d throws NumberFormatException, which process reports as
		// 289.
		if(expparam!=null&&expparam.length()>0){
			expirePeriod = Integer.parseInt(expparam);
		}

		// Book resolution follows search_entry: bookid when present, else the default book of
		// booktype, or of abook when booktype is absent or empty.
		String bookId = request.getParameter("bookid");
		if (bookId == null) {
			String bookType = request.getParameter("booktype");
			if(bookType==null||bookType.length()<=0){
				bookType=DEFAULT_BOOKTYPE;
			}
			Book defaultBook=null;
			try{
				defaultBook=pStore.getDefaultBook(bookType);
			}catch(PStoreException pe){
				throw new PStoreException(PStoreException.UNKNOWN_REASON,pe.getReason()+" : "+pe.getMessage());
			}
		
			if (defaultBook==null){
				throw new PStoreException(PStoreException.UNKNOWN_REASON,"no default book");
			}			
			bookId=defaultBook.getEntryID();
		}
		
    	// The configured purge interval is always used; the count the store returns is published
    	// as PurgeCount only when an element was given.
    	count = pStore.purgeEntries(bookId, forcedPurge, 
            _purgeInterval, expirePeriod);
        if(wabpElt != null) {
            wabpElt.setAttribute("PurgeCount", String.valueOf(count));
        }
	}
	
	/**
	 * Store-wide purge gated only by the manual-purge setting, with the same per-request
	 * expireperiod override as purge_entries; each entry of the returned table becomes one
	 * attribute on the root.
	 */
	private void purgeAll(HttpServletRequest request, Element wabpElt) throws PStoreException{

		if(!_manualPurgeEnabled) {
			/* Manual Purge Any thing is disabled */
			throw new PStoreException(PStoreException.UNKNOWN_REASON, 
                            "wabp/purge_entries: Purge facility is disabled");
		}

		HttpSession session = request.getSession(false);
		int expirePeriod = _expirePeriod;  
		
		if(session == null) {
			_logHandler.error("WABPEngine.delete_entry: Couldn't retreive session.");
			throw new PStoreException(PStoreException.INVALID_PARAMETER, "WABPEngine.delete_entry: Couldn't retreive session");
		}

		String expparam = request.getParameter("expireperiod");
		if(expparam!=null&&expparam.length()>0){
			expirePeriod = Integer.parseInt(expparam);
		}
	
		PersonalStore pStore = (PersonalStore)session.getAttribute("com.meltatra.iabs.pstore");    
		Hashtable status = pStore.purgeAll(expirePeriod);
		Enumeration e = status.keys();
		while(e.hasMoreElements()) {
			// Example: key x=abc,y with value 5 gives attribute abc="purgeCount=5". A key with no
			// comma makes substring throw, and a non-String value fails the cast; both reach
			// process as 289.
			String key = (String)e.nextElement();
			String val = (String)status.get(key);
			// attribute name is the part of the key between '=' and ','
			wabpElt.setAttribute(
                                key.substring(key.indexOf('=')+1,key.indexOf(',')),
                                "purgeCount=" + val);
		}
	}

	/**
	 * This method provides the entry information
	 * requested in a detailed dom document.
	 * 
	 * @param request The client request, carrying the entry id and
	 * optionally the book id.
	 * 
	 * @return The whole entry. 
	 */
	public Element get_entry(HttpServletRequest request)	throws PStoreException {
	
		// Requires a session and a non-empty entryid; the entry's element is returned for process
		// to copy into the reply.
		HttpSession session = request.getSession(false);
		if(session == null) {
			_logHandler.error("WABPEngine.get_entry: Couldn't retreive session.");
			throw new PStoreException(PStoreException.INVALID_PARAMETER, "WABPEngine.delete_entry: Couldn't retreive session");
		}

                PersonalStore pStore = (PersonalStore)session.getAttribute("com.meltatra.iabs.pstore");
		String Bookid=request.getParameter("bookid");
		String Entryid=request.getParameter("entryid");

		Entry result=null;
		// Without bookid the store looks the entry up by id alone; with it, inside that book. An
		// empty bookid is not null, so it takes the two-argument path.
		if(Entryid!=null&&Entryid.length()>0){
			if(Bookid==null){
				result=pStore.getEntry(Entryid);
			}else{
				result=pStore.getEntry(Bookid,Entryid);
			}
			// A missing entry is an INVALID_PARAMETER error, unlike get_book, which answers with
			// no child.
			if (result==null) {
				_logHandler.error("WABPEngine.get_entry: Couldn't retreive Entry.");
				throw new PStoreException(PStoreException.INVALID_PARAMETER,"WABPEngine.get_entry: Couldn't retreive Entry");
			}
			return result.getEntryElement();
		}else{
			_logHandler.error("WABPEngine.get_entry: Entryid  not present/null");
			throw new PStoreException(PStoreException.INVALID_PARAMETER,"WABPEngine.get_entry: no EntryID");				
		}
	}

	/**
	 * This method will add an entry to a book.
	 * 
	 * @param request The client request, carrying the book id and entry id.
	 * 
	 * @return false if the entry is already a member.
	 */
	public boolean add_bookmember(HttpServletRequest request) throws PStoreException {

		// bookid and then entryid must be non-empty, each failing with MISSING_PARAMETER; the
		// store's boolean is returned unchanged, and process turns false into a rawmsg note.
		HttpSession session = request.getSession(false);

		if(session == null) {
			_logHandler.error("WABPEngine.add_bookmember: Couldn't retreive session.");
			throw new PStoreException(PStoreException.INVALID_PARAMETER, "WABPEngine.add_bookmember: Couldn't retreive session");
		}

		PersonalStore pStore = (PersonalStore)session.getAttribute("com.meltatra.iabs.pstore");
		String Bookid=request.getParameter("bookid");

		if(Bookid!=null&&Bookid.length()>0){
			String Entryid=request.getParameter("entryid");
			if (Entryid!=null&&Entryid.length()>0) {
                            if(session == null) {
                                _logHandler.error("WABPEngine.add_bookmember: Couldn't retreive session.");
                                throw new PStoreException(PStoreException.INVALID_PARAMETER, "WABPEngine.add_bookmember: Couldn't retreive session");
                            }
                                return pStore.addBookMember(Bookid, Entryid);
                        }else{
				_logHandler.error("WABPEngine.add_bookmember: Entryid  not present/null");
				throw new PStoreException(PStoreException.MISSING_PARAMETER,"WABPEngine.add_bookmember: no EntryID");
			}
		} else {	
			_logHandler.error("WABPEngine.add_member: Bookid  not present/null");
			throw new PStoreException(PStoreException.MISSING_PARAMETER,"WABPEngine.add_bookmember: no bookEntryID");
		}
	}

	/**
	 * This method will add entries to a Group.
	 * 
	 * @param request The client request, carrying the book id, group id
	 * and entry ids.
	 * 
	 * @return false if the entries are already members.
	 */
	public boolean add_groupmember(HttpServletRequest request) throws PStoreException {

		// bookid, entryid and groupid are checked in that order, each failing with
		// INVALID_PARAMETER when absent or empty.
		HttpSession session = request.getSession(false);
		if(session == null) {
			_logHandler.error("WABPEngine.add_groupmember: Couldn't retreive session.");
			throw new PStoreException(PStoreException.INVALID_PARAMETER, "WABPEngine.add_groupmember: Couldn't retreive session");
		}

		PersonalStore pStore = (PersonalStore)session.getAttribute("com.meltatra.iabs.pstore");
		String Bookid=request.getParameter("bookid");

		if(Bookid!=null&&Bookid.length()>0){
			// entryid may repeat: entryid=a&entryid=b gives [a, b], and all of them go to
			// addGroupMember in one call.
			String[] Entryid=request.getParameterValues("entryid");
			if (Entryid!=null&&Entryid.length!=0) {
				String Groupid=request.getParameter("groupid");
				if(Groupid!=null&&Groupid.length()>0){
					return pStore.addGroupMember(Bookid, Groupid, Entryid);
				}else{
					_logHandler.error("WABPEngine.add_groupmember: Groupid  not present/null");
					throw new PStoreException(PStoreException.INVALID_PARAMETER,"WABPEngine.add_groupmember: no groupID");				
				}
			}else{
				_logHandler.error("WABPEngine.add_groupmember: Entryid  not present/null");
				throw new PStoreException(PStoreException.INVALID_PARAMETER,"WABPEngine.add_groupmember: no EntryID");				
			}
		}else{
			_logHandler.error("WABPEngine.add_groupmember: Bookid  not present/null");
			throw new PStoreException(PStoreException.INVALID_PARAMETER,"WABPEngine.add_groupmember: no bookEntryID");	
		}
	}

	/**
	 * This method will remove an entry from a book.
	 * 
	 * @param request The client request, carrying the book id and entry id.
	 * 
	 * @return false if the entry is already not a member.
	 */
	public boolean remove_bookmember(HttpServletRequest request) throws PStoreException {

		// Same checks and MISSING_PARAMETER codes as add_bookmember; false from the store means
		// the entry was not a member.
		HttpSession session = request.getSession(false);
		if(session == null) {
			_logHandler.error("WABPEngine.remove_bookmember: Couldn't retreive session.");
			throw new PStoreException(PStoreException.INVALID_PARAMETER, "WABPEngine.remove_bookmember: Couldn't retreive session");
		}
		PersonalStore pStore = (PersonalStore)session.getAttribute("com.meltatra.iabs.pstore");
		String Bookid=request.getParameter("bookid");
		if(Bookid!=null&&Bookid.length()>0){
			String Entryid=request.getParameter("entryid");
			if(Entryid!=null&&Entryid.length()>0){
				return pStore.removeBookMember(Bookid,Entryid);
			}else{
				_logHandler.error("WABPEngine.remove_bookmember: Entryid  not present/null");
				throw new PStoreException(PStoreException.MISSING_PARAMETER,"WABPEngine.remove_bookmember: no EntryID");				
			}
		}else{
			_logHandler.error("WABPEngine.remove_bookmember: Bookid  not present/null");
			throw new PStoreException(PStoreException.MISSING_PARAMETER,"WABPEngine.remove_bookmember: no bookEntryID");	
		}
	}

	/**
	 * This method will remove entries from a group.
	 *	 
	 * @return false if the entries are already not members.
	 */
	public boolean remove_groupmember(HttpServletRequest request) throws PStoreException {

		// Mirrors add_groupmember: several entryid values remove several members in one call, and
		// missing pieces report INVALID_PARAMETER.
		HttpSession session = request.getSession(false);
		if(session == null) {
			_logHandler.error("WABPEngine.remove_groupmember: Couldn't retreive session.");
			throw new PStoreException(PStoreException.INVALID_PARAMETER, "WABPEngine.remove_member: Couldn't retreive session");
		}
		PersonalStore pStore = (PersonalStore)session.getAttribute("com.meltatra.iabs.pstore");
		String Bookid=request.getParameter("bookid");
		if(Bookid!=null&&Bookid.length()>0){
			String[] Entryids=request.getParameterValues("entryid");

			// The condition holds exactly when the array is non-null and non-empty.
			if(Entryids!=null&&(Entryids==null||Entryids.length!=0)){
				String Groupid=request.getParameter("groupid");

				if(Groupid!=null&&Groupid.length()>0){
					return pStore.removeGroupMember(Bookid,Groupid,Entryids);
				}else{
					_logHandler.error("WABPEngine.remove_groupmember: Groupid  not present/null");
					throw new PStoreException(PStoreException.INVALID_PARAMETER,"WABPEngine.remove_groupmember: no GroupID");				
				}
			}else{
				_logHandler.error("WABPEngine.remove_groupmember: Entryid  not present/null");
				throw new PStoreException(PStoreException.INVALID_PARAMETER,"WABPEngine.remove_groupmember: no EntryID");				
			}
		}else{
			_logHandler.error("WABPEngine.remove_groupmember: Bookid  not present/null");
			throw new PStoreException(PStoreException.INVALID_PARAMETER,"WABPEngine.remove_groupmember: no bookEntryID");	
		}
	}

	/**
	 * This method will modify the attributes of an entry.
	 * 
	 * @param request The client request, carrying the book id, the entry id
	 * and the XML with all the modifications. Both ids are mandatory.
	 * 
	 * @return The id of the modified entry.
	 */
	public String modify_entry(HttpServletRequest request) throws PStoreException {

		String bookID = request.getParameter("bookid");
		String entryID = request.getParameter("entryid");
		// entryid is checked before bookid, and both only for null, so empty strings reach the
		// store.
		if (entryID == null) {
		    throw new PStoreException(PStoreException.MISSING_PARAMETER,"wabp/modify_entry: entryID is missing");
		}

		if (bookID == null) {
		    throw new PStoreException(PStoreException.MISSING_PARAMETER,"wabp/modify_entry: bookID is missing");
		}

		String data = request.getParameter("data");
		InputStream inStream = null;
		if(data != null){
			try {
				// Same body handling as create_entry: URL-decoded as UTF-8, else the multipart
				// file part.
				data = URLDecoder.decode(data, "UTF-8");
				inStream = new ByteArrayInputStream(data.getBytes("UTF-8"));
			}catch (UnsupportedEncodingException ue){					 
			  throw new PStoreException(PStoreException.INVALID_ENTRY,"wabp/modify_entry: " + ue.getMessage());
			}
		}else{
			try{
				MultipartHttpServletRequest mRequest = (MultipartHttpServletRequest)request;
				inStream = mRequest.getFileParameter("file"); 
			}catch(Exception e){
				throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabp/modify_entry: error in getting XML file");
			}			
		}

		if (inStream == null){
			throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabp/modify_entry: empty XML input");
		}		

		// The store is loaded only after the body is obtained; parse failures of any kind become
		// UNKNOWN_REASON.
		PersonalStore pStore = loadPS(request);
		Document dummyDoc = null;
		try{
			dummyDoc 
                            = _xmlBuilder.parse(inStream, true);
		} catch (Exception e) {
			throw new PStoreException(PStoreException.UNKNOWN_REASON,
                            "wabp/modify_entry: " + e.getMessage());
		}

		Element modifyElt = dummyDoc.getDocumentElement();
		if (bookID == null) {
		    pStore.modifyEntry(entryID, modifyElt, true);
                } else {
		    pStore.modifyEntry(bookID, entryID, modifyElt, true);
		}
		// The id echoed back is the one from the request, not a value returned by the store.
		return entryID;
	}

	/**
	 * Like modify_entry but keyed only by entryid; the parsed root goes to modifyBook, and the
	 * request's entryid is echoed back.
	 */
	public String modify_book(HttpServletRequest request) throws PStoreException {
		String entryID = request.getParameter("entryid");
		if (entryID == null) {
		    throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabp/modify_book: entryID is missing");
		}		

		String data = request.getParameter("data");
		InputStream inStream = null;
		if(data != null){
			try {
				data = URLDecoder.decode(data,"UTF-8");
				inStream = new ByteArrayInputStream(data.getBytes("UTF-8"));
			} catch(UnsupportedEncodingException ue){					 
			  throw new PStoreException(PStoreException.INVALID_ENTRY,"wabp/modify_book: " + ue.getMessage());
			}
		}else{
			try{
				MultipartHttpServletRequest mRequest = (MultipartHttpServletRequest)request;
				inStream = mRequest.getFileParameter("file"); 
			}catch(Exception e){
				throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabp/modify_book: error in getting XML file");
			}			
		}
		
		if (inStream == null){
		    throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabp/modify_book: empty XML input");
		}

		PersonalStore pStore = loadPS(request);
		Document dummyDoc = null;
		try{
			dummyDoc = _xmlBuilder.parse(inStream,true);
		} catch (Exception e){
			throw new PStoreException(PStoreException.UNKNOWN_REASON,
                            "wabp/modify_book: " + e.getMessage());
		}

		Element modifyElt = dummyDoc.getDocumentElement(); 
		pStore.modifyBook(entryID, modifyElt, true);
		return entryID;
	}
	
	/**
	 * Web Address Book Version number of the underlying server implementation.
	 * 
	 */
	public String get_version()  throws PStoreException {

		// Read from the shared property reader on each call; an absent property raises
		// NO_WABP_VERSION, which process reports as 288.
		String version = 
                    _propertyReader.getStringProperty(WABP_VERSION_PROPERTY, null);
		if (version == null) {
			throw new PStoreException(PStoreException.NO_WABP_VERSION, "wabp/get_version: No WABP Version");
		}
		return version;
	}

	/**
	 * Current server time in the ISO format.
	 */
	public String get_servertime(){
		// Result is fourteen digits, year through second in GMT, followed by a literal Z.
		Calendar cal = new GregorianCalendar();
		return _isoFormatter.format(cal.getTime());
	}

	/*
	 * Utility function to load the PersonalStore.
	 * 1. check the UserSession
	 * 2. Get PersonalStore from the HttpSession	 
	 * 
	 */
	private PersonalStore loadPS(HttpServletRequest request)
        	throws PStoreException{
		// Assumes a session exists; process calls this only after its session check. A UserSession
		// must be present even though only the PersonalStore is returned, and the store itself is
		// returned as found, possibly null.
		HttpSession session = request.getSession(false);		
		UserSession userSession = 
                    (UserSession)
                        session.getAttribute("com.meltatra.xslui.ui.usersession");

		if(userSession == null) {
			throw new PStoreException(PStoreException.UNKNOWN_REASON, "wabp: Null UserSesion - login failed");
		}

		PersonalStore pStore = 
                    (PersonalStore)
                        session.getAttribute("com.meltatra.iabs.pstore");
		return pStore;
	}
	
	/*
	 * This function outputs the XML based request.
	 * 
    	*/
	private void writeOutToResponse(
            HttpServletRequest request, 
            HttpServletResponse response, 
            Document wabpDoc,
            String cmdPage) throws IOException {
		
		// fmt-out sets the content type: absent or empty gives text/xml;charset=UTF-8,
		// fmt-out=text/plain gives text/plain;charset=UTF-8, and js in any letter case switches to
		// the script page.
		String fmtOut = request.getParameter("fmt-out");
		String contentType = "text/xml";

		if( fmtOut != null && fmtOut.length() > 0 ) {
			contentType = fmtOut;  // default content type is text/xml
		}				

		// Javascript output only when requested
		if( ! contentType.equalsIgnoreCase("js") ) {	
			String contentTypeString = contentType + ";" +  "charset" + "=UTF-8";	
			response.setContentType(contentTypeString);

			// Lastly dump to the output stream
			OutputStream out = response.getOutputStream();	

 			// The stream is closed whether or not serialization succeeds; a serialization error is
 			// rethrown as IOException, which process logs.
 			try{
                            XMLDOMBuilder.dumpNode(wabpDoc,out);           
			}catch(Exception e){
			    throw new IOException("WABPEngine.process: Error outputing XML: " + e.getMessage());
			}finally{	
				out.close();	
			}
                } else { // JavaScript
            		setJSOutput(request, response, wabpDoc,cmdPage);
		}	
	}

	/**
	 * Renders the reply as an HTML page whose script declares one variable per root attribute and
	 * then calls back into the parent frame. Example: list_books.wabp with errorcode 0 prints var
	 * errno='0', var errmsg='', var errorcode='0' and parent.list_booksCB();.
	 */
	private void setJSOutput(
            HttpServletRequest request, 
            HttpServletResponse response, 
            Document wabpDoc,
            String cmdPage) throws IOException{	
		
		String contentType ="text/html;charset=UTF-8";
		response.setContentType(contentType); 

		ServletOutputStream out = response.getOutputStream();

		String userAgent = request.getHeader("User-Agent");
		// Without a User-Agent header the content type is set but no body is written.
		if(userAgent == null ){
			return;
		}
	
		out.println("<html> <body> <script>");
		if(userAgent.indexOf("MSIE") == -1){ // Document domain fix
			out.println("document.domain = document.domain");
		}
	
		Element wabpElt = wabpDoc.getDocumentElement();

		// errno and errmsg repeat errorcode and rawmsg under fixed names; DOM getAttribute gives
		// an empty string for an absent attribute, so errmsg is empty on success.
		out.println("var errno='" + jsEscape(wabpElt.getAttribute("errorcode")) + "'");
		out.println("var errmsg='" + jsEscape(wabpElt.getAttribute("rawmsg")) + "'");

		NamedNodeMap attrList = wabpElt.getAttributes();
		int len = attrList.getLength();

		for(int i = 0 ; i < len ; i++){
			Node attr = attrList.item(i);				
			// Values pass through jsEscape; attribute names are written as they are.
			out.println("var "+ attr.getNodeName() + "=" + "'" +jsEscape(attr.getNodeValue()) + "'");
		}
		
		// The callback name is the command up to its first dot with every character outside
		// letters, digits and underscore replaced, e.g. get-book.wabp gives parent.get_bookCB().
		out.println("parent." + cmdPage.substring(0,cmdPage.indexOf('.')).replaceAll("[^A-Za-z0-9_]", "_") + "CB();");
		out.println("</script> </body> </html>");
	}

	// escapes a value for use inside a single-quoted JavaScript string in a script block
	private static String jsEscape(String value) {
		// Only backslash, single quote, less-than, line feed and carriage return change; for
		// example it's<b> becomes it\'s\x3cb>. A null value is returned as null.
		if (value == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '<': sb.append("\\x3c"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Instance state set by the constructor: the handler used for most error logging, the builder
	 * behind every document, and the server-time formatter that the constructor switches to GMT.
	 */
	private XSLXMLLogHandler _logHandler = null;
	private XMLDOMBuilder _xmlBuilder = null;
	private SimpleDateFormat _isoFormatter = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
}
