package com.sun.uwc.common.auth;

import com.meltatra.jato.util.NonSyncStringBuffer;
import com.sun.uwc.UWCServletBase;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCPreferences;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Sends a request without a session to the login page, and a request with a session on to its
 * gotoUri target or to the default page, switching scheme and port as the configuration asks.
 */
public class UWCAuthServlet extends HttpServlet {
    
    /** The default URL to redirect to if the client does not send us a
     *  requested location
     */
    private final static  transient String DEFAULT_URL =
            "/base/UWCMain";
    
    /** The URL used solely for the purpose of the login page
     */
    private final static transient String LOGIN_PAGE_URL =
            "/uwc/common/login.jsp";
    
    private final static transient String IDENTITY_LOGIN_PAGE =
            "/UI/Login?service=adminconsoleservice&goto=";
    
    /* Identity server external login URL */
    static String _defaultDomain = null;
    /**
     * These statics are shared by every instance and are overwritten by each init call, so the
     * last servlet initialised decides them for all.
     */
    static String _identityURL = null;
    static boolean _identityEnabled = false;
    static boolean _sslEnabled = false;
    static boolean _sslForAuthOnly = false;
    
    /* Port for Default and SSL */
    static int _uwcPort = 80;
    /**
     * Until init reads the configuration the ports stay at 80 and 443.
     */
    static int _uwcSSLPort = 443;
    
    static Logger authLogger = UWCLogger.getLogger("uwc.common.auth");
    
    /* config filename */
    protected String _config_filename = "uwcauth.properties";
    
    /* config keys */
    public final static String CONFIG_IDENTITY_ENABLED = "uwcauth.identity.enabled";
    public final static String CONFIG_SSL_ENABLED = "uwcauth.ssl.enabled";
    public final static String CONFIG_SSL_AUTH_ONLY = "uwcauth.ssl.authonly";
    public final static String CONFIG_UWC_SSL_PORT = "uwcauth.https.port";
    public final static String CONFIG_UWC_PORT = "uwcauth.http.port";
    public final static String CONFIG_IDENTITY_URL = "uwcauth.identity.login.url";
    public final static String CONFIG_DEFAULT_DOMAIN = "defaultdomain";
    
    
    /*
     * getting configuration info from the preference file
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config); 
            
        authLogger.entering("UWCAuthServlet", "init()");
        
        /* get the pathname of the WEB Context */
        String configPathRoot = config.getInitParameter("configPath");
        Object resource = null;
        // The config root comes from the configPath init parameter, then the context's real path,
        // then the working directory; getRealPath returns null when the web app is not expanded on
        // disk.
        if (configPathRoot == null) {
            configPathRoot = config.getServletContext().getRealPath("/");
            if (configPathRoot == null) {
                configPathRoot = "./";
            }
        }
        authLogger.finest("configPathRoot:" + configPathRoot);
        
        /*
         * look for local-conf/config first, then fall back to WEB-INF/config
         */
        authLogger.fine("get configPath:.....");
        File configPath =
                new File( new File(configPathRoot, "local-conf"), "config");
        
        // local-conf/config wins over WEB-INF/config; if neither is a directory init fails and the
        // servlet is not put into service.
        if (!configPath.isDirectory()) {
            configPath =
                    new File(configPathRoot, "WEB-INF/config");
            if ( !configPath.isDirectory() ) {
                throw new ServletException(
                        "AuthFilter: can't open configuration dir " +
                        configPath.toString());
            }
        }
        authLogger.finest("configPath:" + configPath);
        
        /* load config preference file */
        String configFileFullName = configPath.getPath() + "/" + _config_filename;
        authLogger.fine("load configuration file:" + configFileFullName);
        UWCPreferences rootPrefNoUserPath = UWCPreferences.getSystemRootInstance();
        UWCPreferences uwcauthPref = null;
        // Any exception while loading or reading the file is rethrown with only its message kept,
        // so the servlet does not start.
        try { 
            uwcauthPref = rootPrefNoUserPath.loadNode(configFileFullName, "/");
            _identityEnabled = uwcauthPref.getBoolean(CONFIG_IDENTITY_ENABLED, false);
            _sslEnabled = uwcauthPref.getBoolean(CONFIG_SSL_ENABLED, false); 
            _sslForAuthOnly = uwcauthPref.getBoolean(CONFIG_SSL_AUTH_ONLY, false);
            _uwcSSLPort = uwcauthPref.getInt(CONFIG_UWC_SSL_PORT, 443);	
            _uwcPort = uwcauthPref.getInt(CONFIG_UWC_PORT, 80);	
            // These two stay null when the key is absent, so readers must handle a missing
            // identity URL or default domain.
            _identityURL = uwcauthPref.get(CONFIG_IDENTITY_URL, null);
            _defaultDomain = uwcauthPref.get(CONFIG_DEFAULT_DOMAIN, null);
        } catch (Exception e) {
            //Config file could not be loaded
            throw new ServletException(e.getMessage());
        }
        
        authLogger.exiting("UWCAuthServlet", "init()");
    }

    /**
     * Returns true if the given URI is a path on this server, i.e. it starts
     * with a single slash and contains no control characters.
     */
    private static boolean isLocalPath(String uri) {
        // Refuses "//host" and "/\host", which browsers may read as another host, so the target
        // stays on this server: "/base/x" passes, "//example.org/x" fails.
        if (!uri.startsWith("/") || uri.startsWith("//") || uri.startsWith("/\\")) {
            return false;
        }
        for (int i = 0; i < uri.length(); i++) {
            char c = uri.charAt(i);
            // Control characters and DEL are refused so CR or LF cannot reach the redirect header.
            if (c < 0x20 || c == 0x7f) {
                return false;
            }
        }
        return true;
    }

    /**
     * Handles the HTTP &lt;code&gt;GET&lt;code&gt; method.
     * @param request servlet request
     * @param response servlet response
     */
    public final void doGet(HttpServletRequest request,
            HttpServletResponse response) throws ServletException,
    java.io.IOException {
            // resolve locations
            authLogger.entering("UWCAuthServlet:", "doGet");
            
            // Get contextPath
            String pathInfo = request.getContextPath();
            NonSyncStringBuffer location = new NonSyncStringBuffer("");
            // A root context path "/" becomes "" so that appending a path starting with "/" does
            // not give "//".
            if ((pathInfo == null) ||
                (((pathInfo != null) && pathInfo.equals("/")))) {
                pathInfo = "";
            }
            
            // If there is no session, forward to the login page.
            HttpSession s = request.getSession(false);
            // Obtain the original gotoUri passed to us from the client:
            String origRequestParam = request.getParameter("gotoUri");
            // A gotoUri that is not a local path is dropped and the default page is used instead.
            if ((origRequestParam != null) && !isLocalPath(origRequestParam)) {
                origRequestParam = null;
            }
            String servername = request.getServerName();
            String queryString = request.getQueryString();
            // From here on queryString carries its leading "?".
            if ((queryString != null) && (queryString.length() > 0)) {
                queryString = "?" + queryString;
            }
            
            // getSession(false) creates no session, so no session means not logged in; the login
            // page is reached by a server-side forward, not a redirect.
            if ( s == null) {
                
                // The login page gets the SSL port only when SSL is used for authentication alone
                // and identity login is off.
                if (_sslForAuthOnly && !_identityEnabled) {
                    request.setAttribute("sslAuth", "true");
                    request.setAttribute("sslPort", new Integer(_uwcSSLPort));
                }
                
                location.append(LOGIN_PAGE_URL);
                if (origRequestParam != null) {
                    // If encoding fails, the URL keeps the bare "?gotoUri=" and the login page is
                    // still shown.
                    try {
                        location.append("?");
                        location.append("gotoUri");
                        location.append("=");
                        location.append(java.net.URLEncoder.encode(origRequestParam, "UTF-8"));
                    } catch (Exception e) {
                        // do nothing, fall through
                    }
                }
                
                String locale = request.getHeader("accept-language");
                // Failures are ignored so a resource bundle problem never blocks the login page.
                try {
                    //call this fnc just to render it alive
                    UWCServletBase.configMgr.getUWCResourceBundle(_defaultDomain, locale); 
                } catch (Exception e) {
                    //ignored
                }
                
                // A kinder way to redirect to a different URL
                request.getRequestDispatcher(location.toString()).forward(request, response);
                return;
            }
            
            if (_sslEnabled && !_sslForAuthOnly) { //All URIs will be SSL'd
                location.append("https://");
                location.append(servername);
                location.append(":");
                location.append(_uwcSSLPort);
            }
            if (_sslForAuthOnly) { //Whilst only this URI will be SSL'd
                location.append("http://");
                location.append(servername);
                location.append(":");
                location.append(_uwcPort);
            }
            
            // The gotoUri is appended after the context path, so it is taken as relative to the
            // context.
            if (origRequestParam != null) { 
                location.append(pathInfo);
                location.append(origRequestParam);
                if (_sslForAuthOnly) {
                    response.sendRedirect(response.encodeRedirectURL(location.toString()));
                }
            } else {
                location.append(pathInfo);
                location.append(DEFAULT_URL);
                // In auth-only mode the session id is carried in the URL path so the session is
                // kept after the switch to http.
                if (_sslForAuthOnly) {
                    // This will contain the session id of the user!
                    location.append(";jsessionid=");
                    location.append(s.getId());
                    if((queryString != null) && (queryString.length() > 0)) {
                        location.append(queryString);
                    }
                    // In auth-only mode this is the only redirect sent.
                    response.sendRedirect(response.encodeRedirectURL(location.toString()));
                }
            }
            // This will contain the remote IP address of the user!
            s.setAttribute("clientIP", request.getRemoteAddr());
            // The original query string is added only when going to the default page.
            if (!_sslForAuthOnly) {
                if((queryString != null) && (queryString.length() > 0)
                && (origRequestParam == null)) {
                    location.append(queryString);
                }
                response.sendRedirect(location.toString());
            }
        }

        /**
         * Handles the HTTP &lt;code&gt;POST&lt;code&gt; method.
         * @param request servlet request
         * @param response servlet response
         */
        public final void doPost(HttpServletRequest request,
            HttpServletResponse response)
        throws ServletException, java.io.IOException {
            // POST is handled exactly like GET, so gotoUri may also come from a form body.
            doGet(request, response);
        }
    }
