package com.sun.uwc.common;

import com.meltatra.jato.CompleteRequestException;
import com.meltatra.jato.RequestContext;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.util.NonSyncStringBuffer;
import com.sun.uwc.UWCServletBase;
import com.sun.uwc.common.ldap.LDAPPool;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCPreferences;
import com.sun.uwc.common.util.UWCUtils;

import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This class provides convenience methods for the UWC modules
 * to access Application objects such as UWCPreferences
 */

public class UWCApplicationHelper
{    
    // **** Static Members ****
    private static final Logger _log = UWCLogger.getLogger("uwc.common");

    private static UWCPreferences    _appPref = null;
    private static UWCPreferences    _appAuthPref = null;
    private static ServletContext    _appContext;
    private static int _ldapAuthPort = -1;
    private static String _ldapAuthHost = null;
    private static int _ugLdapPort = -1;
    private static String _ugLdapHost = null;    
    private static String _wcapProvider = null;
    private static int _wcapPort = -1;
    private static String _wcapHost = null;
    private static LDAPPool _ldappool = null;
    private static String _renderHTML;
    private static String _mailComposeUrl;
    private static String _abLogoutUrl;
    private static String _abServerUrl;
    private static String _abLoginUrl;
    private static Vector _invalidIdentityTokens = new Vector();
    private static String _virtualDomainMode;
    private static String _mailCookieName;


    /** Creates new UWCApplicationHelper */
    private UWCApplicationHelper()
    {
    }

    // **** Public Static Methods ************************************************

    /**
     * this method is called to set the servlet context in this class
     * so that we can get the app properties
     *
     * @param context app context
     */
    public static void setApplicationContext(ServletContext context)
    {
        _appContext = context;
    }

    public static boolean isIdentityEnabled()
    {
        return UWCServletBase.isIdentityEnabled();
    }

    public static Vector getInvalidIdentityTokens()
    {
        return _invalidIdentityTokens;
    }


    /**
     * This method returns the application preferences
     * This method must be called only after the UWCConfigManager
     * has finished loading the app configuration files,
     * otherwise the return object might be empty.
     *
     * @return UWCPreferences representing the application's preferences
     */
    public static UWCPreferences getApplicationPreferences() throws UWCException
    {
        if (_appPref == null)
            _appPref = UWCServletBase.configMgr.getUWCConfigProperties();
        return _appPref;
    }

    /**
     * This method returns the application authentication preferences
     * This method must be called only after the UWCConfigManager
     * has finished loading the app configuration files,
     * otherwise the return object might be empty.
     *
     * @return UWCPreferences representing the application's authentication preferences
     */
    public static UWCPreferences getApplicationAuthPreferences() throws UWCException
    {
        if (_appAuthPref == null)
            _appAuthPref = UWCServletBase.configMgr.getUWCAuthConfigProperties();
        return _appAuthPref;
    }

    /**
     * Common LDAP Connection Pool
     */
    public static LDAPPool getLDAPPool() {
        if (_ldappool == null)
            _ldappool = (LDAPPool)_appContext.
                                getAttribute("com.sun.uwc.common.ldappool");
        return _ldappool;
    }


    /**
     * Get the default Home Page URL, which can be configured in the application
     * preferences. If the user is logged in to Messaging, the URL is prefixed
     * with the messaging history url, else the uwc default home page url is used
     *
     * @param request HttpServletRequest
     */	
	public static String getHomePageUrl(HttpServletRequest request) {
		String url = null;
		String msgSvcUrl = null;
		HttpSession session = request.getSession(false);
		String isAnon = (String) session.getAttribute("anon");
		
		if (isAnon == null) {
			// Not anon user. Check if mail enabled.
			msgSvcUrl = (String) session.getAttribute("mail.service.enabled");
			if ((msgSvcUrl == null) || (!msgSvcUrl.equals("true"))) {
				msgSvcUrl = null;	// Mail not enabled, service url is null
			} else {
				// Mail service enabled, service url is filled in
                msgSvcUrl = request.getSession().getAttribute("mailurl")
                    + "/history.html?home?";
                // append requestHost
                String requestHost = request.getRequestURL().toString();
                // trim everything after the host 3 slashes later
                int idx = requestHost.indexOf("/"
                    , requestHost.indexOf("//")+2);
                msgSvcUrl += requestHost.substring(0, idx);
            }
        }
		try {
			UWCPreferences appPreferences = getApplicationPreferences();
			if (null != appPreferences) {
				url = appPreferences.get("uwc.homepageurl", null);
            }
        } catch (UWCException ue) {
            if (IS_SEVERE_LVL_LOGGABLE)
                _log.severe("\t Error in getting the Application preferences: " + ue.getMessage());
        }

        if (url == null) {
            // No preference is set. Use default values.
            if (msgSvcUrl != null) {
                String mailurl = (String) session.getAttribute("mailurl");
                return mailurl + "/history.html?cfg.msc?fromuwc=1";
            } else
                url = getContextURI(request) + "/base/UWCMain";
        }
		if (msgSvcUrl != null)
			url = msgSvcUrl + url;
		if (IS_FINEST_LVL_LOGGABLE)
			_log.finest("getHomePageUrl(): Returning: " + url);
		return url;
	}

    /**
     * Method to get AB service URL
     */
    public static String getABURL() {
        if (_abServerUrl == null) {
            String port = null;
            String host = null;
            String proto = null;
            try {
                UWCPreferences appPreferences = getApplicationPreferences();
                host = appPreferences.get("ab.host", null);
                port = appPreferences.get("ab.port", null);
                String appname = appPreferences.get("ab.appcontextpath", null);
                int sslenabled = appPreferences.getInt("uwc.enable.ssl", 0);
                String SSL_PROTOCOL="s";
                proto = "http" + ((sslenabled == 1)?SSL_PROTOCOL:"");
                _abServerUrl = proto+"://" + host + ":" + port + appname;
            } catch (UWCException ue) {
                if (IS_SEVERE_LVL_LOGGABLE)
                    _log.severe("\t Error in getting the Application preferences: " + ue.getMessage());
            }
        }
        _log.finest("getABURL: Returning: " + _abServerUrl);
        return _abServerUrl;
    }
    
    public static String getABLogoutURL() {
        if (_abLogoutUrl == null) {
            String port = null;
            String host = null;
            String proto = null;
            try {
                UWCPreferences appPreferences = getApplicationPreferences();
                host = appPreferences.get("ab.host", null);
                port = appPreferences.get("ab.port", null);
                String appName = appPreferences.get("ab.appcontextpath", null);
                int sslEnabled = appPreferences.getInt("uwc.enable.ssl", 0);
                String SSL_PROTOCOL = "s";
                proto = "http" + ((sslEnabled == 1)?SSL_PROTOCOL:"");
                _abLogoutUrl = proto + "://" + host + ":" + port + "/" + appName +"/logout.xml?";
            } catch (UWCException ue) {
                if (IS_SEVERE_LVL_LOGGABLE)
                    _log.severe("\t Error in getting the Application preferences: " + ue.getMessage());
            }
        }                
        return _abLogoutUrl;
    } 

    /**
     * get the context path of uwc app
     */
    public static String getContextURI(HttpServletRequest request) {
        String contextURI = request.getContextPath();
        if(contextURI.equals("/")) {
            contextURI = ""; 
        }
        return contextURI;
    }
    /**
     * Method to get the Logout URL
     * If the mail service is enabled, the mail service logout url is
     * returned, else the uwc logout url
     */
    public static String getLogoutURL(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		String msgSvcUrl = (String) session.getAttribute("mail.service.enabled");
		String logoutUrl = null;

		if (msgSvcUrl == null  || (msgSvcUrl != null && msgSvcUrl.length() <= 0)){
			msgSvcUrl = "false";
		} 
		if (msgSvcUrl.equalsIgnoreCase("true")){
			logoutUrl = getMailLogoutURL(request);
		} else {
			logoutUrl = getContextURI(request)+ "/base/UWCMain?op=logout";
		}
		return logoutUrl;
	}
	
    public static String getMailLogoutURL(HttpServletRequest request) {
        String mailSrvURL = null;
        mailSrvURL = getMailURL(request);
        String logoutUrl = mailSrvURL + "/cmd.msc?mbox=&cmd=logout&laurel=on&sid=";
        return logoutUrl;
    }
    
    /**
     * Method to get AB Login URL
     */
    public static String getABLoginURL() {
        if (_abLoginUrl == null) {
            String port = null;
            String host = null;
            String proto = null;
            try {
                UWCPreferences appPreferences = getApplicationPreferences();
                host = appPreferences.get("ab.host",null);
                port = appPreferences.get("ab.port", null);
                String appname = appPreferences.get("ab.appcontextpath", null);
                int sslenabled = appPreferences.getInt("uwc.enable.ssl", 0);
                String SSL_PROTOCOL = "s"; 
                proto = "http" + ((sslenabled == 1)?SSL_PROTOCOL:"");
                _abLoginUrl = proto+"://" + host + ":"+ port + "/" + appname + 
                    "/login.xml?";
            } catch (UWCException ue) {
                _abLoginUrl = null;
                if (IS_SEVERE_LVL_LOGGABLE)
                    _log.severe("\t Error in getting the Application preferences: " + ue.getMessage());                                	
            } 		
        }
        return _abLoginUrl;
    }

    /**
     * Method to get the Mail server URL
     */
    public static String getMailURL(HttpServletRequest request) {
        String mailSrvURL = null;        
        // host from the request, port from the application preferences
        String port = null;
        String host = null;
        int sslenabled = 0;
        String SSL_PROTOCOL="s";
        String proto;

        host = request.getHeader("Host");
        int port_location = host.indexOf(":");
        if (port_location != -1) {
            host = host.substring(0, port_location);            
        }
        try {
            UWCPreferences uwcPreferences = getApplicationPreferences();
            port = uwcPreferences.get("webmail.port", null);
			UWCPreferences authPref = getApplicationAuthPreferences();
			sslenabled = authPref.getBoolean("uwcauth.ssl.enabled", false)?1:0;
			proto = "http" + ((sslenabled == 1)?SSL_PROTOCOL:"");
            mailSrvURL = proto + "://" + host + ":" + port;
        } catch (UWCException ue) {
            mailSrvURL = null;
            if (IS_SEVERE_LVL_LOGGABLE)
                _log.severe("\t Error in getting the Application preferences: " + ue.getMessage());                                	
        } 
        return mailSrvURL;
    }
    
    /**
     * Method to get the Mail login URL
     */
    public static String getMailLoginURL(RequestContext reqContext) {
        String mailSrvURL = null;

        mailSrvURL = getMailURL(reqContext.getRequest());
        String calMbrVal = (String)reqContext.getRequest().getSession(false).
            getAttribute("calendar.service.enabled");
        if ((calMbrVal != null) && calMbrVal.equalsIgnoreCase("true")) {
            mailSrvURL += "?argv=laurel=on%26cal=1";
        } else {
            mailSrvURL += "?argv=laurel=on%26cal=0";
        }
        return mailSrvURL;
    }

    /**
     * Method to get the Mail help URL
     */
    public static String getMailHelpURL(RequestContext reqContext) {
        String mailSrvURL = null;
        mailSrvURL = getMailURL(reqContext.getRequest());
        String mailHelpUrl = mailSrvURL + "/" +
            UWCUserHelper.getPreferredLanguage(reqContext) + "/help/topics.html";
        return mailHelpUrl;
    }
    
    /**
     * Method to get the Mail Compose URL
     */
    public static String getMailComposeURL() {
        if (_mailComposeUrl == null) {
            String port = null;
            String host = null;
            String proto;
            String SSL_PROTOCOL="s";
            int sslenabled = 0;
            try {
                UWCPreferences appPreferences = getApplicationPreferences();   
                host = appPreferences.get("webmail.host",null);
                port = appPreferences.get("webmail.port", null);
                sslenabled = appPreferences.getInt("uwc.enable.ssl", 0);
                proto = "http" + ((sslenabled == 1)?SSL_PROTOCOL:"");
                if ((host != null) && (port != null)) {
                    _mailComposeUrl = proto+"://" + host + ":"+ port +
                        "?argv=view=compose&argv=laurel=on"; 
                }
            } catch (UWCException ue) {
                if (IS_SEVERE_LVL_LOGGABLE)
                    _log.severe("\t Error in getting the Application preferences: " + ue.getMessage());                   
            }
        }		
        return _mailComposeUrl;
    }

    /**
     * Method to get the WCAP Host name
     */
    public static String getWCAPHost() {
        if (_wcapHost == null) {
            try {
                UWCPreferences appPreferences = getApplicationPreferences();
                _wcapHost = appPreferences.get("calendar.wcap.host", null);
            } catch (UWCException ue) {
                if (IS_SEVERE_LVL_LOGGABLE)
                    _log.severe("\t Error in getting the Application preferences: " + ue.getMessage());                   
            }
        }
        return _wcapHost;
    }

    /**
     * Method to get the RenderHTML option
     */
    public static boolean getRenderHTML() {
        if (_renderHTML == null) {
            try {
                UWCPreferences appPreferences = getApplicationPreferences();
                _renderHTML = appPreferences.get("uwc.renderhtml", null);
            } catch (UWCException ue) {
                if (IS_SEVERE_LVL_LOGGABLE)
                    _log.severe("\t Error in getting the Application preferences: " + ue.getMessage());                   
            }
        }
        if (_renderHTML != null) {
            _renderHTML = _renderHTML.trim();
            if (_renderHTML.equalsIgnoreCase("y"))
                return true;
        }
        return false;
    }

    /**
     * Method to get the WCAP Host port
     */
    public static int getWCAPPort() {
        if (_wcapPort == -1) {
            try {
                UWCPreferences appPreferences = getApplicationPreferences();
                _wcapPort = appPreferences.getInt("calendar.wcap.port", -1);
                return _wcapPort;
                        
            } catch (UWCException ue) {
                if (IS_SEVERE_LVL_LOGGABLE)
                    _log.severe("\t Error in getting the Application preferences: " + ue.getMessage());                   
            }
        }
        return _wcapPort;
    }

    /**
     * Method to get the WCAP Provider
     */
    public static String getWCAPProvider() {
        if (_wcapProvider == null) {
            try {
                UWCPreferences appPreferences = getApplicationPreferences();
                _wcapProvider = appPreferences.
                            get("calendar.jcapi.serviceclass.socs", null);
            } catch (UWCException ue) {
                if (IS_SEVERE_LVL_LOGGABLE)
                    _log.severe("\t Error in getting the Application preferences: " + ue.getMessage());                   
            }
        }
        return _wcapProvider;
    }
    
    /**
     * Method to get the Mail Cookie Name
     */
    public static String getMailCookieName() {
        if(_mailCookieName == null) {
            UWCPreferences appPreferences = null;
            String cookieName = null;
            try {
                appPreferences = getApplicationAuthPreferences();
                cookieName = appPreferences.get("uwcauth.appprefix", "ssogrp1");
                String appid = appPreferences.get("messagingsso.appid", "ims");
                _mailCookieName = cookieName + "-" + appid;
            } catch (UWCException ue) {
                if (IS_SEVERE_LVL_LOGGABLE) {
                    _log.severe("\t Error in getting the Application preferences: " 
                    + ue.getMessage());                   
                }
            }
        }
        return _mailCookieName;
    }    
    
    /**
     * Method to get the LDAP Auth Host name
     */
    public static String getLDAPAuthHost() {
        if (_ldapAuthHost == null) {
            try {
                UWCPreferences authPref = getApplicationAuthPreferences();
                _ldapAuthHost = authPref.get("ldapauth.ldaphost", null);
            } catch (UWCException ue) {
                if (IS_SEVERE_LVL_LOGGABLE)
                    _log.severe("\t Error in getting the Application preferences: " + ue.getMessage());                   
            }
        }
        return _ldapAuthHost;
    }


    /**
     * Method to get the LDAP Auth Host port
     */
    public static int getLDAPAuthPort() {
        if (_ldapAuthPort == -1) {
            try {
                UWCPreferences authPref = getApplicationAuthPreferences();
                _ldapAuthPort = authPref.getInt("ldapauth.ldapport", 389);
                return _ldapAuthPort;
            } catch (UWCException ue) {
                if (IS_SEVERE_LVL_LOGGABLE)
                    _log.severe("\t Error in getting the Application preferences: " + ue.getMessage());                   
            }
        }
        return _ldapAuthPort;
    }


    /**
     * Method to get the UserGroup LDAP Host name
     */
    public static String getUserGroupLdapHost() {
        if (_ugLdapHost == null) {
            try {
                UWCPreferences authPref = getApplicationAuthPreferences();
                _ugLdapHost = authPref.get("ldapusersession.ldaphost", null);
            } catch (UWCException ue) {
                if (IS_SEVERE_LVL_LOGGABLE)
                    _log.severe("\t Error in getting the Application preferences: " + ue.getMessage());                   
            }
        }
        return _ugLdapHost;
    }

    /**
     * Method to get the UserGroup LDAP Host port
     */
    public static int getUserGroupLdapPort() {
        if (_ugLdapPort == -1) {
            try {
                UWCPreferences authPref = getApplicationAuthPreferences();
                _ugLdapPort = authPref.getInt("ldapusersession.ldapport", 389);
                return _ugLdapPort;                               
            } catch (UWCException ue) {
                if (IS_SEVERE_LVL_LOGGABLE)
                    _log.severe("\t Error in getting the Application preferences: " + ue.getMessage());                   
            }
        }
        return _ugLdapPort;
    }
    
    // **** Public Static Methods to go to UWC Error Views ******************

    /**
     * This method is used to go to the Error View from the Model/View
     * layers.
     *
     * @param req request object
     * @param errorKey Key to be displayed on the error Page
     * @param resourceBundle name of the Resource file
     *        (not needed if the Key is preconfigured with the module identifier,
     *        sush as uwcbe-popup-xxx )
     */
    public static void gotoErrorView(RequestContext req, String errorKey,
                                        String resourceBundle)
                throws ModelControlException
    {
        gotoErrorView(req, errorKey, resourceBundle, false);
    }

    /**
     * This method is used to go to the Error View from the Model/View
     * layers.
     *
     * @param req request object
     * @param errorKey Key to be displayed on the error Page
     * @param resourceBundle name of the Resource file
     *        (not needed if the Key is preconfigured with the module identifier,
     *        sush as uwcbe-popup-xxx )
     * @param showInPopup whether to show the error message in the popup page
     */
    public static void gotoErrorView(RequestContext req, String errorKey,
                                        String resourceBundle, boolean showInPopup)
                throws ModelControlException
    {
        /* Call the UWCBadRequest view, which handles all such error report */
        try {
			if (showInPopup)
			{
				HttpServletRequest httpReq = req.getRequest();
				httpReq.setAttribute("ispopup", "true");
			}

            UWCApplicationHelper.forwardToErrorPage(req, errorKey, resourceBundle);
        } catch (ServletException se) {
            if (IS_WARNING_LVL_LOGGABLE)
                _log.warning("forwardToErrorPage() failed with exception: " + se);
            String errorString =
                    UWCUserHelper.getLocalizedLabel(req, errorKey, resourceBundle);
            if (null == errorString)
                errorString =
                    UWCUserHelper.getLocalizedLabel(req, "cant-serve-request",
                                                    "uwc-common-error-");
            if (null == errorString)
                errorString = DEFAULT_MESSAGE;

            /* This is the last resort, where we can't find even the generic key
             * cant-serve-request", in which case throwing ModelControlException
             * will take the user to the default error page */
            throw new ModelControlException(errorString);
        }
    }

    /**
     * This method is used to forward request to the Error View from Jsps
     *
     * @param req request object
     * @param errorKey Key to be displayed on the error Page
     * @param resourceBundle name of the Resource file
     *        (not needed if the Key is preconfigured with the module identifier,
     *        sush as uwcbe-popup-xxx )
     */
    public static void forwardToErrorPage(RequestContext req, String errorKey,
                                        String resourceBundle) throws ServletException {
        String errorString = (resourceBundle == null ? "" : resourceBundle) + errorKey;
        req.getRequest().setAttribute(
                "UWCFullPageErrorDescription", errorString);
        forwardToURI(req, ERROR_PAGE_URI);
    }


    /**
     * This method is used to Forward the request to the Error View from JSPs also
     *
     * @param req request object
     * @param errorKey Key to be displayed on the error Page
     * NOTE : resourceBundle will always be "uwc-common-error-" 
     */
    public static void forwardToErrorPage(RequestContext req, String errorKey) {
        String resourceKey = null;
        try {
            resourceKey = "uwc-common-error-" + errorKey;
            req.getRequest().setAttribute("UWCFullPageErrorDescription",
                                             resourceKey);
            forwardToURI(req, ERROR_PAGE_URI);
        } catch(ServletException se)
        {
            _log.info("[Error:forwardtoErrorPage] - We got error here");
        }
    }
    
    /**
     * This method is used to go to the Error View from the Model/View
     * layers using RedirectToErrorPage with direct URL.
     *
     * @param req request object
     * @param errorKey Key to be displayed on the error Page
     * @param resourceBundle name of the Resource file
     *        (not needed if the Key is preconfigured with the module identifier,
     *        sush as uwcbe-popup-xxx )
     */
    public static void RedirectToErrorPage(RequestContext req, String errorKey,
                                           String resourceBundle)
                throws ServletException
    {
        NonSyncStringBuffer redirectUrl = new NonSyncStringBuffer(getContextURI(req.getRequest()));
        redirectUrl.append(ERROR_PAGE_URI);
        redirectUrl.append("?");
        redirectUrl.append("UWCFullPageErrorDescription");
        redirectUrl.append("=");
        String errorString = (resourceBundle == null ? "" : resourceBundle) + errorKey;
        redirectUrl.append(errorString);        
        redirectToURL(req, redirectUrl.toString());
    }

    /**
     * This method is used to force redirect to the Login Page
     * when the session token is invalid.
     *
     * @param req request object
     */
    public static void redirectToLogin(RequestContext req)
        throws ServletException {
        String loginUri = (new StringBuffer()).append(
                req.getRequest().getContextPath()).append("/uwc/common/login.jsp")
                                                  .toString();
        redirectToURL(req, loginUri);
    }

    /**
     * This method is used to redirect to the passed URL
     *
     * @param req request object
     * @param protocol the protocol
     * @param urlstr to which this has to be redirected
     */
    public static void redirectToURL(RequestContext req, String protocol, String urlstr)
            throws ServletException {
        String urlString = (new StringBuffer()).append(protocol).append(":").append(urlstr)
                                               .toString();
        redirectToURL(req, urlString);
    }
    /**
     * This method is used to redirect to the passed URL
     *
     * @param req request object
     * @param urlstr to which this has to be redirected
     */
    public static void redirectToURL(RequestContext req, String urlString)
            throws ServletException {
        try {
            try {
                req.getResponse().sendRedirect(urlString);
            } catch (Exception e) {
                throw new ServletException(e.getMessage());
            }
        } catch (ServletException se) {
            throw se;
        } catch (Throwable t) {
            // any other failure still completes the request
            throw new CompleteRequestException();
        }
        throw new CompleteRequestException();
    }

    /**
     * This method is used to redirect to the specified URI
     *
     * @param req request object
     * @param uri to which this has to be redirected
     */
    public static void redirectToURI(RequestContext req, String uri)
            throws ServletException {
        String ctxPrefix = UWCUtils.getContextPathPrefix(req);
        String urlString = (new StringBuffer()).append(ctxPrefix).append(uri)
                                               .toString();
        redirectToURL(req, urlString);
    }

    /**
     * This method is used to forward to the specified URI
     *
     * @param req request object
     * @param uri to which this has to be forwarded
     */
    public static void forwardToURI(RequestContext req, String uri)
            throws ServletException {
    	String urlString = uri;
        forwardToURL(req, urlString);
    }

    public static void forwardToURL(RequestContext req, String forwardStr)
                        throws ServletException {
        try {
           try {
               HttpServletResponse resp = req.getResponse();
               HttpServletRequest httpReq = req.getRequest();
               javax.servlet.RequestDispatcher view 
                                = httpReq.getRequestDispatcher(forwardStr);
               view.forward(httpReq, resp);
           } catch (Exception e) {
               throw new ServletException(e.getMessage());
           }
        } catch(ServletException se) {
            throw se;
        } catch(Throwable t) {
            // any other failure still completes the request
            throw new CompleteRequestException();
        }
        // The request is complete once forwarded
        throw new CompleteRequestException();
    }

    
    /**
     * This method is used to redirect to the Default View
     *
     * @param req request object
     * @param includePreservedParams if want to preserved the last request
     *        this flag will appended the last requested parameters to the
     *        redirected URL and forward it to the default view. This is
     *        done to help preserve any state, and hence decipher future
     *        destination of the user
     */
    public static void redirectToDefaultView(RequestContext req,
                                    boolean includePreservedParams)
            throws ModelControlException
    {
        try {
            NonSyncStringBuffer destInfo = new NonSyncStringBuffer(DEFAULT_VIEW_URI);
            // Add Any additional params if needed
            if (includePreservedParams) {
                String addnParams = getQueryString(req.getRequest(), false);
                if ((null != addnParams) && (addnParams.length() > 0)) {
                    destInfo.append("&");
                    destInfo.append(addnParams);
                }
            }
            redirectToURI(req, destInfo.toString());
        } catch (ServletException se) {
            throw new ModelControlException(se.getMessage());
        }
    }

    /**
     * Construct the query string from the given request
     *
     * @param request HttpServletRequest
     * @param includeQuestionMark if true the first char is a '?'
     */
    public static String getQueryString(HttpServletRequest request,
                                        boolean includeQuestionMark) {
        StringBuffer qs = new StringBuffer();

        // Append any additional parms
        Enumeration reqParams = request.getParameterNames();

        if (null != reqParams) {
            while (reqParams.hasMoreElements()) {
                if (includeQuestionMark && (qs.indexOf("?") < 0))
                    qs.append("?");

                String reqParamName = (String)reqParams.nextElement();
                qs.append(reqParamName).append("=");

                String reqParamValue = request.getParameter(reqParamName);
                qs.append(reqParamValue).append("&");
            }
            int length = qs.length();
            if (length > 0)
                return (new String(qs.substring(0, length-1)));
            return (new String(qs));
        }
        return (new String(qs));
    }

    /**
     * Method to get the Virtual Domain Mode
     */
    public static boolean isVirtualDomainEnabled()
    {
        if(null == _virtualDomainMode) {
            UWCPreferences authPref = UWCServletBase.configMgr.getUWCAuthConfigProperties();
            if(null != authPref) {
                _virtualDomainMode = new String(authPref.get(IS_VIRTUAL_DOMAIN_ENABLED, "n"));
            }
        }
        if(null != _virtualDomainMode) {
            _virtualDomainMode = _virtualDomainMode.trim();
        }
        if(null != _virtualDomainMode && _virtualDomainMode.equalsIgnoreCase("y")) {
            return true;
        } else {
            return false;
        }
    }

    // **** Constants ************************************************************
    private static final String LOGIN_PAGE_URI = "/uwc/common/login.jsp";
    private static final String ERROR_PAGE_URI = "/base/SysError";
    private static final String DEFAULT_VIEW_URI = "base/UWCMain?forwardtodefview=true";
    private static final String DEFAULT_MESSAGE =
            "Application is unable to serve request. Contact your administrator.";
    private static final String IS_VIRTUAL_DOMAIN_ENABLED = "virtualdomain.mode";
    
    public static final boolean IS_SEVERE_LVL_LOGGABLE     =
                                        _log.isLoggable(Level.SEVERE);
    public static final boolean IS_WARNING_LVL_LOGGABLE    =
                                        _log.isLoggable(Level.WARNING);
    public static final boolean IS_INFO_LVL_LOGGABLE       =
                                        _log.isLoggable(Level.INFO);
    public static final boolean IS_FINE_LVL_LOGGABLE       =
                                        _log.isLoggable(Level.FINE);
    public static final boolean IS_FINEST_LVL_LOGGABLE     =
                                        _log.isLoggable(Level.FINEST);    
}
