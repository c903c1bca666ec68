/*
 * Servlet base class for the web application, built on the imported framework's
 * ApplicationServletBase, which drives the request lifecycle through the overridden hooks below.
 * init loads uwcauth.properties once per class loader into static fields, builds an LDAP pool that
 * it publishes in the servlet context, and starts the config manager and PAB migration setup. For
 * each request, initializeRequestContext handles the logout and RedirectToLogin operations and
 * installs the model and view-bean managers; the session hooks then send session-less requests to
 * the auth module, fill a new session with domain, language, LDAP and service data, and put
 * resource-bundle models on the session. onAfterRequest clears request references from the
 * preference models, and destroy stops migration and the pool. The static fields are shared by
 * every instance of this class.
 */
package com.sun.uwc;

import com.meltatra.jato.ApplicationServletBase;
import com.meltatra.jato.ModelManager;
import com.meltatra.jato.ModelTypeMap;
import com.meltatra.jato.RequestContext;
import com.meltatra.jato.RequestContextImpl;
import com.meltatra.jato.RequestHandler;
import com.meltatra.jato.ViewBeanManager;
import com.meltatra.jato.util.NonSyncStringBuffer;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.auth.Domain;
import com.sun.uwc.common.auth.LDAPConfig;
import com.sun.uwc.common.auth.LDAPDomainMap;
import com.sun.uwc.common.ldap.LDAPPool;
import com.sun.uwc.common.model.ABUserPreferencesModel;
import com.sun.uwc.common.model.CalUserPreferencesModel;
import com.sun.uwc.common.model.MailUserPreferencesModel;
import com.sun.uwc.common.model.UWCResourceBundleModel;
import com.sun.uwc.common.model.UserPreferencesModel;
import com.sun.uwc.common.util.MigratePab;
import com.sun.uwc.common.util.UWCConfigManager;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCPreferences;
import com.sun.uwc.common.util.UWCUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;

/**
 * The <code>UWCServletBase</code> servlet is responsible for initializing UWC
 * configurations, creating and initializing the request context and request handlers.
 * Ensures the correct viewbean is invoked for the appropriate url.
 */
public class UWCServletBase extends ApplicationServletBase {

    /**
     * Model Type Map
     */
    private static ModelTypeMap MODEL_TYPE_MAP;
    /**
     * Default UWC Module name.
     */
    public static final String DEFAULT_MODULE_URL = "base";
    /**
     * class name
     */
    private static final String CLASS_NAME = "UWCServletBase";
    /**
     * Webapp WEB-INF path
     */

    private static final String APP_WEB_PATH = "WEB-INF";
    
    /**
     * CN
     */    
    private static final String USER_CN = "CN";
    
    /**
     * ;lang-
     */
    private static final String LANG_SUFFIX = ";lang-";
    
    /**
     * MAIL param
     */
    private static final String MAIL_DEPLOYED_PARAM = "mail.deployed";
    
    /**
     * CALENDAR param
     */
    private static final String CALENDAR_DEPLOYED_PARAM = "calendar.deployed";
    
    /**
     * domain status string
     */
    private static final String INET_DOMAIN_STATUS = "inetDomainStatus";
    
    /**
     * Auth Module Name
     */
    private static final String AUTH_URL = "auth";
    
    /**
     * Config file path
     */
    private static final String CONFIG_PATH  = "config";

    /**
     * PAB Migration required
     */
    private static final String PAB_MIG_REQUIRED = "pab_mig_required";    
    
    /**
     * PAB Migration file name
     */
    private static final String PAB_MIG_FNAME = "migrate.properties";    
    
    /**
     * Underscore "_"
     */
    private static final String UNDERSCORE = "_";

    /**
     * Hyphen "-"
     */
    private static final String HYPHEN = "-";    
    
    /*
     * LDAP Values/Strings
     */
    private static final String USER_LDAPPOOL_MIN = "ldapusersession.ldappoolmin";
    /**
     * These keys are read from the loaded uwcauth.properties node by initLDAPPool, which also
     * supplies a default for each one that is absent.
     */
    private static final String USER_LDAPPOOL_MAX = "ldapusersession.ldappoolmax";
    private static final String USER_LDAPPOOL_TIMEOUT = "ldapusersession.ldappooltimeout";
    private static final String USER_LDAP_HOST = "ldapusersession.ldaphost";
    private static final String USER_LDAP_PORT = "ldapusersession.ldapport";
    private static final String USER_LDAP_AUTHDN = "ldapusersession.ldapbinddn";
    private static final String USER_LDAP_AUTHCRED = "ldapusersession.ldapbindcred";
    private static final String USER_LDAP_VERSION = "3";      
    private static final String USER_LDAP_SSLENABLE_FLAG = "ldapusersession.ldapsslenabled";

    /**    
     * Identity only enabled
     */
    public static final String CONFIG_IDENTITY_ENABLED = "uwcauth.identity.enabled";

    /**     
     * SSL enabled for Authentication only
     */
    public static final String CONFIG_AUTH_ONLY_SSL_ENABLED = "uwcauth.ssl.authonly";
    
    /**     
     * SSL enabled for UWC/Mail/Calendar/Address Book
     */
    public static final String CONFIG_SSL_ENABLED = "uwcauth.ssl.enabled";
        
    
    /**
     * whether application is initialized or not
     */
    private static boolean _appInit = false;

    /**
     * Fully qualified package name of the class.
     */
    public static String PACKAGE_NAME =
        getPackageName(UWCServletBase.class.getName());
    
    /* Uwc Config manager instance */
    public static UWCConfigManager configMgr = new UWCConfigManager();

    /* base auth config */
    protected static UWCPreferences _authConfig;

    /* identity enabled */
    private static boolean _identityEnabled = false;        
    
    /* SSL enabled only for authentication */
    private static boolean _sslAuthOnly = false;    
    
    /* SSL enabled */
    protected static  boolean _sslEnabled = false;
    
    /* UWC Logger */
    private Logger _uwcLogger = UWCLogger.getLogger("uwc");    

    /*
     * State whether pab migration to take place or not.
     */
    private static boolean _pabMig = false;
    
    /**
     * Initialize the application. Loads the authentication configuration,
     * the LDAP pool, the UWC configuration and the PAB migration settings.
     */
    public void init(ServletConfig servletConfig)
      throws javax.servlet.ServletException {
	// The base class setup runs on every servlet instance, even when the application-wide part
	// below is skipped.
	super.init(servletConfig);
        
        // _appInit is static, so the configuration below is loaded once per class loader however
        // many servlets extend this class; the flag is set only after every step succeeds, so a
        // failed init leaves it false and a later init tries again.
        if(!_appInit) {
            _uwcLogger.fine("UWCServletBase: Initializing application..");
            /*Get the Web Application root path*/
            String fileSep = File.separator;
            // The WEB-INF directory is found under the webapp's real root path; the config
            // directory used below is this path plus "/config".
            String uwcBasePath = servletConfig.getServletContext().getRealPath("/") +
                                 fileSep + APP_WEB_PATH;
            /*Set the Servlet Context for obtaining application paramaters */
            ServletContext servletContext =
                                servletConfig.getServletContext();
            // The context is registered with the helper first, so the static helper calls made
            // later in this class can read application parameters.
            UWCApplicationHelper.setApplicationContext(servletContext);
            
            try {
                /* Identity enabled status obtained from auth config */
                _authConfig = UWCPreferences.getSystemRootInstance(uwcBasePath + "/" + CONFIG_PATH);
                // loadNode yields null when the properties node cannot be loaded, which aborts
                // init. Otherwise _authConfig is replaced by the uwcauth.properties node, and
                // every later read, including getLoadedUserConfig, uses that node.
                if ((_authConfig = _authConfig.loadNode("uwcauth.properties", "/")) == null) {
                    throw new ServletException(
                        "Error in loading the authentication configuration file");
                }

                // Each flag is false when its key is missing from the file.
                _identityEnabled = _authConfig.getBoolean(CONFIG_IDENTITY_ENABLED, false);

                _sslAuthOnly = _authConfig.getBoolean(CONFIG_AUTH_ONLY_SSL_ENABLED, false);                
                _sslEnabled = _authConfig.getBoolean(CONFIG_SSL_ENABLED, false);                
                // The SSL flag is stored as the string "true" or "false" so that other components
                // can read it from the servlet context.
                servletContext.setAttribute(CONFIG_SSL_ENABLED, String.valueOf(_sslEnabled));
                /* Initialize LDAP Pool */
                LDAPPool ldapPool = initLDAPPool();                
                // The pool is published under this attribute name; destroy later obtains it back
                // through UWCApplicationHelper.getLDAPPool.
                servletContext.setAttribute("com.sun.uwc.common.ldappool", ldapPool);
                
                /* Intialize UWC Config Manager */                
                configMgr.init(uwcBasePath);
                
                /* Intialize PAB Migration */
                initPabMig((uwcBasePath + "/" + CONFIG_PATH), ldapPool);
                // The flag is set only here, after the pool, config manager and migration setup
                // have all completed.
                _appInit = true;
                _uwcLogger.fine("UWCServletBase: Initializing application..Done");
            } catch (UWCException uwce) {
                if (_uwcLogger.isLoggable(Level.SEVERE)) {
                    _uwcLogger.severe(uwce.getMessage());
                }
                throw new ServletException (uwce.getMessage());
            }
        } else {
            // A second servlet instance reaches this branch and reuses the static state loaded by
            // the first.
            _uwcLogger.fine("UWCServletBase: Application already initialized..");
        }
        // The static map is rebuilt on every init, including when the application was already
        // initialized, so all instances share the map built by the last init.
        MODEL_TYPE_MAP = new ModelTypeMapImpl();
    }

    /*
     * Initialize Request Context 
     */
    protected void initializeRequestContext(RequestContext context) {
        // The base context setup runs before the logout checks, so the helper calls below get an
        // initialized context.
        super.initializeRequestContext(context);       
        _uwcLogger.entering(CLASS_NAME, "initializeRequestContext");

        // The op parameter is honoured only when a session already exists; without one, "logout"
        // and "RedirectToLogin" are ignored and the managers are installed as usual.
        if ((context.getRequest().getSession(false) != null))  {
            String op = context.getRequest().getParameter("op");

            // The comparison is exact and case-sensitive; for example, op=Logout does not match
            // and the request proceeds normally.
            if (op != null && op.equals("logout")) {
                try {
                    // A successful logout returns before the ModelManager and ViewBeanManager are
                    // installed, so no view processing is set up for this request.
                    UWCUserHelper.logout(context);
                    return;
                } catch (Exception ex) {
                    if (_uwcLogger.isLoggable(Level.SEVERE))
                        _uwcLogger.severe("[Error:initializeRequestContext] - " + ex.getMessage());
                    // If logout fails, the request goes to an error view built from the key
                    // "server-misconfig" and the prefix "uwc-calclient-error-".
                    try {
                        UWCApplicationHelper.gotoErrorView(context,
                                                           "server-misconfig",
                                                           "uwc-calclient-error-");
                        // This return is reached only when the error view was shown. If
                        // gotoErrorView itself throws, that exception is discarded and execution
                        // falls through to install the managers.
                        return;
                    } catch (Exception ex1) {
                        // will be discarded.
                    }
                }
            }else if(null != op && op.equals("RedirectToLogin")){
                try{
                    // This uses the same pattern as logout: success returns early, failure shows
                    // the error view, and a failure of the error view falls through.
                    UWCUserHelper.redirectToLogin(context);
                    return;
                }catch (Exception ex) {
                    if (_uwcLogger.isLoggable(Level.SEVERE))
                        _uwcLogger.severe("[Error:initializeRequestContext] - " + ex.getMessage());
                    try {
                        UWCApplicationHelper.gotoErrorView(context,
                                                           "server-misconfig",
                                                           "uwc-calclient-error-");
                        return;
                     }  catch(Exception ie) {
                    }

                }
            }
        }
        // create a ModelManager
        ModelManager mm = new ModelManager(context, MODEL_TYPE_MAP);
        ((RequestContextImpl)context).setModelManager(mm);

        // create a ViewBeanManager
        ViewBeanManager vbm = new ViewBeanManager(context, PACKAGE_NAME);
        ((RequestContextImpl)context).setViewBeanManager(vbm);

        // The exit is logged only on the normal path; the early returns for logout and
        // RedirectToLogin skip it.
        _uwcLogger.exiting(CLASS_NAME, "initializeRequestContext");
    }

    /**
     * initialize user preferences
     */
    protected void onNewSession(RequestContext context)
      throws javax.servlet.ServletException {
        // This hook runs the one-time setup for a session that isNewSession has reported as new.
        _uwcLogger.entering(CLASS_NAME, "onNewSession");

        try {
            // No session is created here. If none exists, the first session access below throws a
            // NullPointerException, which the catch at the end turns into the server-misconfig
            // error page.
            HttpSession session = context.getRequest().getSession(false);

            /*
             * Check 'anon=true' parameter in the request or session. 'anon=true'
             * marks an anonymous session.
             */
            String anonTrue = context.getRequest().getParameter("anon");
            // A session is anonymous when the request parameter anon is exactly "true", or else
            // when the session attribute anon is exactly "true". The request parameter is checked
            // first, so anon=false in the request still lets a session value of "true" apply.
            boolean isAnon = false;

            if ((anonTrue != null)
                    && (anonTrue.equals("true"))) {
                isAnon = true;
            } else {
                String sAnon = (String) session.getAttribute("anon");
                if ((sAnon != null) && (sAnon.equals("true"))) {
                    isAnon = true;
                }
            }

            // The domain name selects the domain configuration, resource bundle and theme, and the
            // LDAP domain object below.
            String domainName = UWCUserHelper.getDomain(context);
            /*
             * Load Application properties for the current domain
             */
            configMgr.loadDomainConfig(domainName);
            /*
             * Mail-url set in UWC Session
             */
            session.setAttribute("mailurl", 
                UWCApplicationHelper.getMailURL(context.getRequest()));
              
            // Initialize common user Preferences
            UserPreferencesModel usrPrefModel = UWCUserHelper.getUserPrefModel(context);
            // Common preferences are initialized on the user's preference model before any
            // language or service data is read.
            usrPrefModel.initializeCommonPreferences();      
           
            if (_uwcLogger.isLoggable(Level.INFO)) {
                // This is logged only when INFO is enabled, which avoids building the protocol
                // string otherwise.
                _uwcLogger.info("[----- Common Preferences Initialized ------]");
                _uwcLogger.info("Protocol: " + context.getRequest().getProtocol());
            }

            /*
             * Preferred language determined using either userpreferredlanguage 
             * or preferred locale (if identity is enabled)
             */
            String prefLang = UWCUserHelper.getPreferredLanguage(context);           
            // The preferred locale is used only when identity mode is on and no preferred language
            // was found. In every other case prefLang stays as returned, possibly null.
            if (prefLang == null && _identityEnabled) {
                String prefLocale = UWCUserHelper.getPreferredLocale(context);

                if (prefLocale != null) {
                    prefLang = prefLocale;
                }
            }
 
            /*
             * Load User Resource Bundle
             */
            String lang = configMgr.loadResourceBundle(domainName, prefLang, 
                          UWCUserHelper.getAcceptLanguage(context));

            // loadResourceBundle picks the language from the preference and the Accept-Language
            // value. When it returns null, userlang is not set, the theme is loaded with a null
            // language, and the CN lookup below skips the language-tagged attribute.
            if (lang != null) {
                session.setAttribute("userlang", lang);
            }
            /*
             * Load Theme App Resource Bundle.
             */
            configMgr.loadTheme(domainName, lang);
            /*
             * Get Loaded UWCConfig
             */
            UWCPreferences uwcConfigProps = configMgr.getUWCConfigProperties();

            // The LDAP lookups in this block run only for non-anonymous sessions when identity
            // mode is off. Identity-mode sessions get only the deployment checks further down.
            if (!_identityEnabled && !isAnon) {
                
                // Both the LDAP settings and the domain map are built from the same
                // uwcauth.properties node that init loaded.
                LDAPConfig ldapConfig = new LDAPConfig(_authConfig);
                Domain domain = LDAPDomainMap.getInstance(_authConfig).getDomainObject(domainName, true);
                // Without a domain object, the user cannot be looked up. The method forwards to
                // the error page and returns, which skips every later step, including clientIP and
                // the exit log.
                if (domain == null) {
                    if (_uwcLogger.isLoggable(Level.SEVERE)) {
                        _uwcLogger.severe("Error" + "[" + "onNewSession" + "]" +
                                          " - domain object of the user not " +
                                          "configured properly");
                    }
                    UWCApplicationHelper.forwardToErrorPage(context, 
                                                            "server-misconfig");
                    return;
                }

                // Get User Entry from the LDAP
                LDAPEntry entry = 
                    UWCUserHelper.getUserEntry(UWCUserHelper.getUIDOnly(context),
                                               domain, ldapConfig, false);
                // A missing user entry is handled like a missing domain: the method forwards to
                // the error page and returns at once.
                if (entry == null) {
                    if (_uwcLogger.isLoggable(Level.SEVERE)) {
                        _uwcLogger.severe("Error" + "[" + "onNewSession" + "]" +
                                          " - user entry could not be obtained");
                    }
                    UWCApplicationHelper.forwardToErrorPage(context, 
                                                            "server-misconfig");
                    return;
                }

                /* 
                 * Store LDAP Dn
                 */
                session.setAttribute("userdn", entry.getDN());
                
                /*
                 * Get CN ( username) attribute. Priority for CN with lang tag    
                 */
                LDAPAttribute cnAttr = null;
                
                if (lang != null) {
                    // A language-tagged CN is preferred. For example, lang "fr" looks up the
                    // attribute "CN;lang-fr", and the plain "CN" is used only when that attribute
                    // is absent.
                    cnAttr = entry.getAttribute(USER_CN + LANG_SUFFIX + lang);
                }
                
                /* user cn with no language tag */
                if (cnAttr == null) {
                    cnAttr = entry.getAttribute(USER_CN);
                }
                
                /* Store cn val in UWC Session */
                if (cnAttr != null) {
                    // Only the first value of a multi-valued CN is stored. If neither attribute
                    // exists, username is left unset.
                    session.setAttribute("username",
                                         cnAttr.getStringValueArray()[0]);
                }

                /*
                 * Check domain status
                 */
                String domainStatus = domain.getAttribute(INET_DOMAIN_STATUS);
                // An inactive domain, compared ignoring case, disables both services for every
                // user in it, whatever the user entry says.
                if (domainStatus != null && domainStatus.equalsIgnoreCase("inactive")) {                    
                    session.setAttribute("mail.service.enabled", "false");
                    session.setAttribute("calendar.service.enabled", "false");
                } else {
         
                    // For an active domain, each service flag comes from the user entry, the
                    // domain, and whether the service is marked deployed in the UWC config, which
                    // counts as not deployed when the key is missing.
                    session.setAttribute("mail.service.enabled",                       
                            String.valueOf(
                            UWCUserHelper.getMailServiceStatus(entry, domain,                                                
                            uwcConfigProps.getBoolean(MAIL_DEPLOYED_PARAM, false))));
                    
                    session.setAttribute("calendar.service.enabled",
                            String.valueOf(
                            UWCUserHelper.getCalendarServiceStatus(entry, domain,
                            uwcConfigProps.getBoolean(CALENDAR_DEPLOYED_PARAM, false))));
                }
                
                /*
                 * When SSL is used for authentication only, the session
                 * cookie is reissued on path '/'.
                 */
                if (_sslAuthOnly) {
                    if (_uwcLogger.isLoggable(Level.FINE)) {
                        _uwcLogger.fine("SSL is Enabled for Auth Only...");                        
                    }                    
                    // A new cookie with the current session id and path "/" makes the browser send
                    // the session id on every path of the host.
                    Cookie cookie = new Cookie(
                        "JSESSIONID", session.getId());
                    cookie.setPath("/");                   
                    context.getResponse().addCookie(cookie);
                }
            }

            // In identity mode, a service flag is set to "false" only when that service is not
            // deployed. Otherwise the attribute is left as it was.
            if (_identityEnabled && !isAnon) {
                if (!uwcConfigProps.getBoolean(MAIL_DEPLOYED_PARAM, false)) {
                    session.setAttribute("mail.service.enabled", "false");
                }

                if (!uwcConfigProps.getBoolean(CALENDAR_DEPLOYED_PARAM, false)) {
                    session.setAttribute("calendar.service.enabled", "false");
                }
            }

            /*
             * For authentication user, initiate PAB migration.
             */
            if (!isAnon && _pabMig) {
                System.currentTimeMillis();
                // Migration starts once for each new authenticated session, and only when
                // initPabMig enabled it during init.
                MigratePab.startMigration(UWCUserHelper.getUIDOnly(context), 
                    domainName, UWCUserHelper.getUserDN(context));
            }
            
            /*
             * Store the client IP address in the session.
             */
            session.setAttribute("clientIP", context.getRequest().getRemoteAddr());            
        } catch (Exception e) {
            // Any failure in session setup is logged, its stack trace is printed, and the user is
            // sent to the server-misconfig error page instead of the request failing.
            if (_uwcLogger.isLoggable(Level.SEVERE)) {
                _uwcLogger.severe("Error" + "[" + "onNewSession" + "]" + " - " +
                                  e.getMessage());
            }
            UWCUtils.printStackTrace(e);
            UWCApplicationHelper.forwardToErrorPage(context, 
                                                    "server-misconfig");
        }

        // The exit is logged after the catch as well, but not after the early returns for a
        // missing domain or user entry.
        _uwcLogger.exiting(CLASS_NAME, "onNewSession");
    }

    /**
     * invoked when the session times out.
     */

    protected void onSessionTimeout(RequestContext context)
      throws javax.servlet.ServletException {
        // The timeout is handled only when there is no session. sendToAuth is called without the
        // goto query, so the original query string is not carried over, except for the anonymous
        // case.
        _uwcLogger.entering(CLASS_NAME, "onSessionTimeout");
                        
        if (context.getRequest().getSession(false) == null) {
               try {
                sendToAuth(context, false);
              } catch(ServletException se) {
                if(_uwcLogger.isLoggable(Level.SEVERE))
                    _uwcLogger.severe("Error" + "[" + "OnIntitalizeRequest" +
                                      "]" + " - " + se.getMessage());
                // A failed redirect to auth falls back to the error page.
                UWCApplicationHelper.forwardToErrorPage(context, 
                                                        "server-misconfig");
              }
            }
    }

    /**
     * Returns false when a session exists, otherwise whether the requested
     * session id is invalid. Called from the base class.
     */
    protected boolean isSessionTimedOut(RequestContext context, String name) {
        // The check uses getSession(false), so it never creates a session.
        HttpSession sess = context.getRequest().getSession(false);
        _uwcLogger.info("[isSessionTimedOut: Client Session - "); 
        // An existing session is never treated as timed out.
        if (sess != null) {
            return false;
        } else {
            _uwcLogger.info("[isSessionTimedOut: Client Session - " +  (!context.getRequest().isRequestedSessionIdValid()));
            // Without a session, the result is the negation of isRequestedSessionIdValid. An
            // expired session cookie gives true, and a request with no session id also gives true,
            // because the servlet API reports no requested id as not valid.
            return !(context.getRequest()).isRequestedSessionIdValid();
        }
    }

    /*
     * Checks if the current session is newly created
     */
    protected boolean isNewSession(RequestContext context) {
        // The base class result is discarded; only the marker attribute checked below decides the
        // answer.
        super.isNewSession(context);
        _uwcLogger.entering(CLASS_NAME, "isNewSession()");
        /*
         * Return false if there is no session
         */
        HttpSession session = context.getRequest().getSession(false);
        // Without a session there is nothing to initialize, so the request is never reported as
        // new.
        if (session == null) {
            return false;
        } else {
            String newSession = 
                (String)session.getAttribute("com.sun.uwc.newsession");

            // The marker must be the exact string "true".
            if (newSession != null &&
                newSession.equals("true")) {
                // The marker is removed on first sight, so each session is reported as new only
                // once and onNewSession's setup is not repeated.
                context.getRequest().getSession(false).removeAttribute("com.sun.uwc.newsession");
                _uwcLogger.exiting(CLASS_NAME, "isNewSession()");
                return true;
            } else {
                _uwcLogger.exiting(CLASS_NAME, "isNewSession()");
                return false;
            }
        }
    }
    
    /**
     * Sends the request to the auth servlet when there is no session,
     * otherwise puts the resource bundle models on the session.
     */
    protected void onInitializeHandler(RequestContext context,
                                       RequestHandler handler)
      throws javax.servlet.ServletException {
        // Every handler needs a session; a request without one is redirected to the auth module
        // with its query kept as gotoUri.
        HttpSession session = context.getRequest().getSession(false);

        if (session == null) {
            try {
                sendToAuth(context, true);
                return;
            } catch (ServletException se) {
                if (_uwcLogger.isLoggable(Level.SEVERE)) {
                    _uwcLogger.severe("Error" + "[" + "onInitializeHandler" +
                                      "]" + " - " + se.getMessage());
                }
                UWCApplicationHelper.forwardToErrorPage(context, 
                                                        "server-misconfig");
                return;
            }
        }

        try {
            // Put the resource bundle models on session
            UWCResourceBundleModel i18nResModel =
                (UWCResourceBundleModel)context.getModelManager().getModel(UWCResourceBundleModel.class,
                                                                          "i18nModel", true,
                                                                          true);
            // The isLoaded guard means each bundle is loaded only while its model is still empty.
            // The i18n model uses the user's bundle and language, the skin model uses the theme
            // preferences, and the app model uses the application preferences.
            if (!i18nResModel.isLoaded()) {
                i18nResModel.loadResourceBundle(UWCUserHelper.getResourceBundle(context),
                                                UWCUserHelper.getUserLanguage(context));
            }

            UWCResourceBundleModel skinResModel =
                (UWCResourceBundleModel)context.getModelManager().getModel(UWCResourceBundleModel.class,
                                                                          "skinModel", true,
                                                                          true);
            if (!skinResModel.isLoaded()) {
                skinResModel.loadResourceBundle(UWCUserHelper.getThemePreferences(context));
            }

            UWCResourceBundleModel appResModel =
                (UWCResourceBundleModel)context.getModelManager().getModel(UWCResourceBundleModel.class,
                                                                          "appModel", true,
                                                                          true);
            if (!appResModel.isLoaded()) {
                appResModel.loadResourceBundle(UWCApplicationHelper.getApplicationPreferences());
            }
            // The three models are put on the session on every request under the same names used
            // to fetch them.
            session.setAttribute("i18nModel", i18nResModel);
            session.setAttribute("skinModel", skinResModel);
            session.setAttribute("appModel", appResModel);
        } catch (Exception e) {
            // A failure in loading any bundle sends the user to the server-misconfig error page.
            if (_uwcLogger.isLoggable(Level.SEVERE)) {
                _uwcLogger.severe("Error" + "[" + "initializeRequestContext" +
                                  "]" + " - " + e.getMessage());
            }
            UWCApplicationHelper.forwardToErrorPage(context, 
                                                    "server-misconfig");
        }
    }

    /**
     * When request handler is not specified in the url displays
     * error page.
     */
    public void onRequestHandlerNotSpecified(RequestContext context) throws javax.servlet.ServletException {

        // Requests without a session get no error page here; the session hooks handle them.
        if (context.getRequest().getSession(false) == null) {
            return;
        }
        // if the requestHandler is not specified
        // redirect the request to the resource-not-found error page
        UWCApplicationHelper.RedirectToErrorPage(context, 
                                                 "rsrc-not-found", 
                                                 "uwc-common-");
    }

    /**
     * When request handler is not specified/found in a jato component
     * displays error page.
     */
    protected void onRequestHandlerNotFound(RequestContext context,
                                            String handlerName) throws javax.servlet.ServletException {
        // A handler that was named but not found is treated the same way as one that was not
        // specified.
        onRequestHandlerNotSpecified(context);
    }

    /**
     * Initializes ldap pool object. Called from init.
     */
    private LDAPPool initLDAPPool() throws UWCException {
        try {            
            // When keys are absent, the pool falls back to 30 minimum and 100 maximum connections,
            // a timeout of 30, port 389 and no SSL. The host, bind DN and credential default to
            // null.
            return new LDAPPool(_authConfig.getInt(USER_LDAPPOOL_MIN, 30),
                                _authConfig.getInt(USER_LDAPPOOL_MAX, 100),
                                _authConfig.getInt(USER_LDAPPOOL_TIMEOUT, 30),
                                _authConfig.get(USER_LDAP_HOST, null),
                                _authConfig.getInt(USER_LDAP_PORT, 389),
                                _authConfig.get(USER_LDAP_AUTHDN, null),
                                _authConfig.get(USER_LDAP_AUTHCRED, null),
                                _authConfig.getInt(USER_LDAP_VERSION, 3), 
                                _authConfig.getBoolean(USER_LDAP_SSLENABLE_FLAG, false));
        } catch (LDAPException le) {
            if (_uwcLogger.isLoggable(Level.SEVERE))
                _uwcLogger.severe("Couldn't create pool:  " + le.getMessage());
            // An LDAP failure while building the pool is wrapped as LDAPPOOL_INIT_FAILED, which
            // init turns into a ServletException.
            throw new UWCException(UWCException.LDAPPOOL_INIT_FAILED, 
                                   le.getMessage());
        }
    }

    /*
     * Pab Migration is set or not
     */
    private void initPabMig(String configPath, LDAPPool ldapPool) {
        // Migration is wanted unless the key is explicitly false. _pabMig becomes true only when
        // MigratePab.initGlobals also succeeds with the config directory and the new pool;
        // otherwise it stays false and onNewSession never starts a migration.
        if (_authConfig.getBoolean(PAB_MIG_REQUIRED, true)) {
            if (MigratePab.initGlobals(configPath, ldapPool)) {
                _pabMig = true;
            }
        }
    }        
             
    /*
     * Sends to Auth Validation Servlet.
     */
    private void sendToAuth(RequestContext reqCxt, boolean addGotoQuery)
      throws javax.servlet.ServletException {
        // Nothing happens unless the request has no session. In that case, a stale session cookie
        // is deleted and the browser is redirected to the auth module.
        _uwcLogger.entering(CLASS_NAME, "sendToAuth()");

        // clear the session cookie and redirect to the auth servlet.
        if (reqCxt.getRequest().getSession(false) == null) {
            /* Get cookie value and reset */
            Cookie[] cks = reqCxt.getRequest().getCookies();
            boolean jsFound = false;
            int i;
            // The loop stops at the first cookie named JSESSIONID, compared ignoring case, so i
            // still indexes that cookie afterwards. A null cookie array ends the loop at once.
            for (i = 0; (cks != null) && (i < cks.length); i++) {
                if (cks[i].getName().equalsIgnoreCase("JSESSIONID")) {
                    jsFound = true;
                    break;
                }
            }
            if (jsFound) {
                // A cookie with the same name, a null value, path "/" and a max age of 0 tells the
                // browser to delete its stored cookie.
                Cookie c = new Cookie(cks[i].getName(), null);
                c.setPath("/");
                c.setMaxAge(0);
                reqCxt.getResponse().addCookie(c);                
            }
     
            NonSyncStringBuffer redirectUrl;
            HttpServletRequest hreq = reqCxt.getRequest();

            /* 'anon' parameter check */
            String anonParam = hreq.getParameter("anon");

            UWCUtils.getContextPathPrefix(reqCxt);           
                 
            // The redirect URL starts with the context path prefix, and "auth" is appended below.
            redirectUrl = 
                new NonSyncStringBuffer(UWCUtils.getContextPathPrefix(reqCxt));              
                 
            String gotoParam = hreq.getParameter("gotoUri");

            /*
             * If gotoParam is the Wabp module's logout (WABPEngine's logout.wabp
             * ends the session through UWCMain with it) then forward it to gotoParam URI.
             */
            if ("/wabp/logout.wabp".equals(gotoParam)) {
                UWCApplicationHelper.forwardToURI(reqCxt, gotoParam);
                return;
            }
            
            /* Auth Url attached */
            redirectUrl.append(AUTH_URL);

            // For an anonymous request, the URL becomes "auth?anon=true&", so any later parameter
            // follows the "&".
            if (anonParam != null && anonParam.equals("true")) {
                redirectUrl.append("?");
                redirectUrl.append("anon");
                redirectUrl.append("=");
                redirectUrl.append("true");
                redirectUrl.append("&");
            }

            /*
             * 'addGotoQuery' true indicates that query string could be there, so
             * forward the query string as a 'goto' parameter to the auth servlet
             */
            String query = hreq.getQueryString();
            // For example, with request URI /uwc/mail, query a=1&b=2 and no anon parameter, the
            // URL becomes auth?gotoUri=/uwc/mail?a%3D1%26b%3D2. Only the query is encoded, so its
            // "&" and "=" stay inside the one gotoUri value.
            if (addGotoQuery) {
                if (query != null && query.length() > 0) {
                    String uri = reqCxt.getRequest().getRequestURI();

                    // the '?' is already present when the anon parameter was added
                    if (anonParam == null || !anonParam.equals("true")) {
                        redirectUrl.append("?");
                    }
                    redirectUrl.append("gotoUri");
                    redirectUrl.append("=");

                    String gotoUrl = uri + "?";

                    /*
                     * The query-string is URL-encoded and forwarded in the
                     * 'goto' parameter.
                     */
                    try {
                        // UTF-8 is a charset that every Java platform supports, so the fallback to
                        // the raw query is not expected to run.
                        gotoUrl += URLEncoder.encode(query, "UTF-8");
                    } catch (UnsupportedEncodingException ue) {
                        gotoUrl += query;
                    }
                    redirectUrl.append(gotoUrl);
                }
            } else {
                // Without goto handling, the raw query is kept only for anonymous requests. It
                // follows the "&" added above, so a query of anon=true gives
                // auth?anon=true&anon=true.
                if (query != null && query.length() > 0 &&
                    anonParam != null && anonParam.equals("true")) {
                    redirectUrl.append(query);
                }
            }
            // The redirect is issued only inside the no-session branch, so for a request that has
            // a session this method has no effect.
            UWCApplicationHelper.redirectToURL(reqCxt, redirectUrl.toString());

        }
    }

    /*
     * Detach the request context from the user preference models after each request.
     */ 
    protected void onAfterRequest(RequestContext reqCxt) {
        // A null context leaves session null, and nothing is cleared.
        HttpSession session = null;
        
        if(null != reqCxt)
            session = reqCxt.getRequest().getSession(false);
        
        
        if(null != session && null != reqCxt) {
            // Each of the four preference models has its request context set to null after the
            // request, so none keeps a reference to a finished request. Each one is skipped when
            // the helper returns null.
            UserPreferencesModel upm = UWCUserHelper.getUserPrefModel(reqCxt);
            if(null != upm)
                upm.setRequestContext(null);
                
            MailUserPreferencesModel mupm = UWCUserHelper.getMailUserPrefModel(reqCxt);
            if(null != mupm)
                mupm.setRequestContext(null);
                
            CalUserPreferencesModel cupm = UWCUserHelper.getCalUserPrefModel(reqCxt);
            if(null != cupm)
                cupm.setRequestContext(null);
                
            ABUserPreferencesModel abupm = UWCUserHelper.getABUserPrefModel(reqCxt);
            if(null != abupm)
                abupm.setRequestContext(null);                                
        }
    } 

    /**
     * This returns the uwcauth.properties node loaded by init, or null before init has loaded it.
     */
    public static UWCPreferences getLoadedUserConfig() {
        return _authConfig;
    }

    /**
     * This is the shared config manager that init starts and onNewSession uses for domain, bundle
     * and theme loading.
     */
    public static UWCConfigManager getApplicationConfigMgr() {
        return configMgr;
    }

    /**
     * This is false until init has read the identity key, and it also stays false when the key is
     * absent.
     */
    public static boolean isIdentityEnabled() {
        return _identityEnabled;
    }
    
    /**
     * This method is called by the servlet container to indicate to 
     * a servlet that the servlet is being taken out of service.
     */     
    public void destroy() {
        // Migration is stopped before the pool is destroyed, because initPabMig set migration up
        // with this same pool.
        MigratePab.destroyMigration();
        /* Destroy LDAP Pool */
        LDAPPool ldapPool = UWCApplicationHelper.getLDAPPool();
        // The pool may be absent, for example when init failed before publishing it, so it is
        // destroyed only when found.
        if (ldapPool != null) {
            ldapPool.destroy();
        }
    }
}
