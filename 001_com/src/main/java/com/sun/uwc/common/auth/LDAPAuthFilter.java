package com.sun.uwc.common.auth;

import com.sun.uwc.UWCServletBase;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.util.UWCDomainManager;

import java.io.File;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPControl;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPModification;
import netscape.ldap.LDAPModificationSet;

/**
 * Filter class to perform authentication using LDAP provider.
 */
public class LDAPAuthFilter extends AuthFilter {
    // Configuration file
    public static final String CONFIG_FILENAME = "uwcauth.properties";

    // Public Access Strings
    public String NEWPASSWORD = "newpassword";
    public String CONFIRMPASSWORD = "confirmpassword";
    public String AUTH_ERROR = "autherror";
    public String AUTH_CREDENTIALS_ERROR = "authcredentialserror";
    public String AUTH_PASSWORD_MATCH_ERROR = "authpasswordmatcherror";
    public String PASSWORD_EXPIRING = "passwordexpiring";
    public String AUTH_UID = "authuid";
    public String DEFAULT_DOMAIN = "defaultdomain";

    // LDAP Domain Map
    private LDAPDomainMap _ldapDomainMap = null;

    // LDAP configurations
    private LDAPConfig _ldapConfig = null;

    /**
     * Default Constructor.
     */
    public LDAPAuthFilter() {
        super();
    }

    /**
     * Overridden AuthFilter method to initialize the servlet
     * filter with FilterConfig, config file locations and LDAPConfig object.
     * @param filterConfig FilterConfig object for servlet filter initialization.
     * @exception ServletException if the filter can't be initialized successfully.
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        // Call the AuthFilter init for central initialization
        _config_filename = CONFIG_FILENAME;
        super.init(filterConfig);
        
        // Load the configuration file
        Preferences preferences = super.getPreferences();
        
        // Initialize the LDAP Configuration
        _ldapConfig = new LDAPConfig(preferences);

        // Initialize the Domain Map configuration
        _ldapDomainMap = LDAPDomainMap.getInstance(preferences);
    }

    /**
     * Overridden AuthFilter method to perform the request
     * and response filtering.
     * @param req ServletRequest object passed by the servlet engine.
     * @param res ServletResponse object passed by the servlet engine.
     * @param filterChain FilterChain to facilitate request chaining with other filters.
     * @throws IOException thrown by the servlet engines.
     * @throws ServletException thrown by the servlet engines.
     */
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain filterChain)
            throws ServletException, IOException {
        authLogger.entering("LDAPAuthFilter", "doFilter");

        // If Identity is enabled, none of the LDAP handling below is needed
        authLogger.fine("Check If Identity is enabled");
        if (_identityEnabled) {
            authLogger.fine("Identity is enabled....return");
            filterChain.doFilter(req, res);
            return;
        }

        String uid         = null;
        String domainName  = null;
        String userdn      = null;
        String userauthdn  = null;
        String domaindn    = null;
        String host        = null;
        String passwordexpiring = "false";
        boolean change     = false;
        boolean invalid    = false;
        
        HttpServletRequest httpservletrequest = (HttpServletRequest)req;

        HttpSession session = httpservletrequest.getSession(false);
        
        String newuser = "false";
        
        authLogger.finest(" Check for presence of Session");            
        if (session == null) { //New login
            authLogger.fine("Session is null");           
            //Check if the form has passed the information to us.
            String username = getUserFromRequest((HttpServletRequest)req);
            String password = getPasswordFromRequest((HttpServletRequest)req);
            String sessionerror = httpservletrequest.getParameter("fromlogin");

            authLogger.fine("username is... " + username);
            
            if (username == null || username.length() == 0 ||
                password == null || password.length() == 0) {
                authLogger.fine("username or password is null");
                if (sessionerror != null && sessionerror.equals("true"))
                    req.setAttribute(AUTH_ERROR, "true");
                authLogger.fine("set defaultDomain attr in request... ");                
                req.setAttribute(DEFAULT_DOMAIN, _ldapConfig.getDefaultDomain());
                filterChain.doFilter(req, res);
                return;
            }

            authLogger.fine("get uid and domain");            
            // Get the uid and domainname            
            int index = username.lastIndexOf("@");
            if (index != -1) {
                uid = username.substring(0,index);
                domainName = username.substring(index+1);
            } else {
                uid = username;
                host = getDomainFromURL((HttpServletRequest)req);
                authLogger.finest("Host Header = "+ host);
                if(null != host) {                
                    UWCDomainManager domMgr = UWCServletBase.getApplicationConfigMgr().getDomainManager();
                    authLogger.finest("Host Header after port seperation = "+ host);
                    while (host.indexOf(".") != -1) {                    
                        int dotIndex = host.indexOf(".");
                        if(dotIndex == -1)
                            continue;
                        authLogger.finest("Host Header = "+ host);
                        try {
                            boolean isValidDomain = domMgr.loadDomain(host);
                            if (!isValidDomain){
                               host = host.substring(dotIndex+1);
                            }else{
                               domainName = host;
                               break;
                            }
                        }catch(Exception ex){
                            host = host.substring(dotIndex+1);
                            continue;
                        }                                                                     
                    }
                    if(null == domainName) {
                        domainName = _ldapConfig.getDefaultDomain();
                    }
                } else {
                    domainName = _ldapConfig.getDefaultDomain();
                }
            }
                        
            authLogger.fine("uid... " + uid + "domain..."+domainName);

            authLogger.fine("getDomain Object from domainName");
            // Get Domain Object from domainName
            Domain domain = _ldapDomainMap.getDomainObject(domainName);
            if(domain == null) {
                // TODO: better way to display domainName doesn't exist
                authLogger.fine("unable to get domain object");
                req.setAttribute(AUTH_ERROR, "true");
                authLogger.fine("set defaultDomain attr in request... ");
                req.setAttribute(DEFAULT_DOMAIN, _ldapConfig.getDefaultDomain());
                filterChain.doFilter(req, res);
                return;
            }
            
            // Get domain base dn
            domaindn = domain.getNamespace();

            authLogger.fine("get User Entry");            
            // Get User Entry
            LDAPEntry user = UWCUserHelper.getUserEntry(uid, domain, _ldapConfig, false);
            if(user == null) {
                authLogger.fine("User Entry: null");
                req.setAttribute(AUTH_ERROR, "true");
                authLogger.fine("set defaultDomain attr in request... ");
                req.setAttribute(DEFAULT_DOMAIN, _ldapConfig.getDefaultDomain());
                filterChain.doFilter(req, res);
                return;
            }
            
            // We have the user object we can check the password
            LDAPConnection conn = null;
            try {
                // Get userDN
                userauthdn = userdn = user.getDN();

                authLogger.fine("authenticate user..."+userdn);
                
                conn = _ldapConfig.getConnection(false);
                
                // Authenticate the user
                conn.authenticate(userdn, password);
                
                // Get ResponseControls
                LDAPControl[] lc = conn.getResponseControls();
                if (lc != null) {
                    for (int i = 0; i < lc.length; i++) {
                        String s = lc[i].getID();

                        // Password Expired detection
                        if (s.equals("2.16.840.1.113730.3.4.4")) {
                            String temp= req.getParameter(NEWPASSWORD);
                            
                            if ( temp == null) {
                                // Handle if they didn't even bother to type a new password
                                change = true;     
                                break;
                            }

                            // Handle if they didn't even bother to type a new password
                            if(temp.length() == 0) {
                                change = true;     
                                req.setAttribute(AUTH_ERROR, "true");
                                break;
                            }


                            // Get the confirm password parameter
                            String temp2 = req.getParameter(CONFIRMPASSWORD);

                            // Handle if they didn't type a confirm password
                            if(temp2 == null || temp2.length()==0) {
                                req.setAttribute(AUTH_ERROR, "true");
                                req.setAttribute(DEFAULT_DOMAIN, _ldapConfig.getDefaultDomain());
                                change = true;
                                break;
                            }

                            // Confirm if the passwords match
                            if(!temp.equals(temp2)) {
                                req.setAttribute(AUTH_PASSWORD_MATCH_ERROR, "true");
                                req.setAttribute(DEFAULT_DOMAIN, _ldapConfig.getDefaultDomain());
                                change = true;
                                break;
                            }

                            // Set the new password in ldap
                            LDAPModificationSet ldapmodificationset = new LDAPModificationSet();
                            LDAPAttribute ldapattribute = new LDAPAttribute("userpassword", temp);
                            ldapmodificationset.add(LDAPModification.REPLACE, ldapattribute);
                            
                            // Set the user's new password in the directory server
                            try {
                                conn.modify(userdn, ldapmodificationset);
                            } catch(Exception e) {                                
                                String autherr = "true";
                                change = true;
                                req.setAttribute(AUTH_CREDENTIALS_ERROR, autherr);    
                                req.setAttribute(DEFAULT_DOMAIN, _ldapConfig.getDefaultDomain());
                                break;
                            }
                        }
                        
                        // Password Expiring detection
                        if (s.equals("2.16.840.1.113730.3.4.5")) {
                            passwordexpiring = "true";
                        }
                    }
                }               
            } catch (Exception e) {
                String autherr = "true";
                req.setAttribute(AUTH_CREDENTIALS_ERROR, autherr);    
                authLogger.fine("set defaultDomain attr in request... ");
                req.setAttribute(DEFAULT_DOMAIN, _ldapConfig.getDefaultDomain());
                authLogger.fine("Exception : " + e.getMessage());
                invalid = true; 
            } finally {
                try {
                    conn.disconnect();                    
                } catch (Exception e) {                    
                    authLogger.fine("unable to disconnect...");
                } 
                
                if (change) {
                    req.setAttribute(AUTH_UID,username);
                    req.setAttribute(DEFAULT_DOMAIN, _ldapConfig.getDefaultDomain());
                    forwardToChange(req, res);
                    return;
                }

                if (invalid) {                    
                    filterChain.doFilter(req, res);
                    return;
                }
            }
            
            authLogger.fine("user authenticated..."+userdn);
          
            // We should have a valid users
            // Create the session and add the needed attributes
            HttpSession s = httpservletrequest.getSession(true);
                      
            // Set UWC Cookie Name
            Cookie cookie = _ldapConfig.getUWCCookie(s,getDomainFromURL(httpservletrequest));
            ((HttpServletResponse)res).addCookie(cookie);
            cookie=null;
     
            //Set the Session Variables
            s.setAttribute("uid", uid);
            s.setAttribute("domainname", domainName);
            s.setAttribute("userdn", userdn);
            s.setAttribute("userauthdn", userauthdn);
            s.setAttribute("domaindn", domaindn);

            // Set new session flag
            s.setAttribute("com.sun.uwc.newsession", "true");

            if (passwordexpiring.equals("true"))
                s.setAttribute(PASSWORD_EXPIRING, passwordexpiring);

            // Set browser information in session
            String userAgent = httpservletrequest.getHeader("user-agent");
            if (userAgent != null) 
                s.setAttribute("useragent", userAgent);

            String acceptLang = httpservletrequest.getHeader("accept-language");
            if (acceptLang != null)
                s.setAttribute("acceptlang", acceptLang);
            
            String acceptCharset  = httpservletrequest.getHeader("accept-charset");
            if (acceptCharset != null)
                s.setAttribute("charsetenc", acceptCharset);
            
            filterChain.doFilter(req, res);
            return;
        }
        //Session was not null..
        authLogger.fine("Session...  not null");
        uid = (String)session.getAttribute("uid");
        domainName = (String)session.getAttribute("domainname");
        if (uid != null && domainName != null ) {
            Domain domain = _ldapDomainMap.getDomainObject(domainName);
            
            if( domain != null ) {
                domaindn = domain.getNamespace();
                
                authLogger.fine("get User Entry");
                // Get User Entry
                LDAPEntry user = UWCUserHelper.getUserEntry(uid, domain, _ldapConfig, true);
                if (user != null ) {
                    userdn = user.getDN();

                    //Set the Session Variables
                    session.setAttribute("userdn", userdn); 
                    session.setAttribute("userauthdn", userdn); 
                    session.setAttribute("domaindn", domaindn);
                }
            }
        }

        filterChain.doFilter(req, res);
    }
    
    private String getDomainFromURL(HttpServletRequest httpReq) {
       String host = httpReq.getHeader("Host");
       if(null != host) {
           int colonIdx = host.indexOf(":");
           if(colonIdx != -1)
               host= host.substring(0,colonIdx);
       }
       return host;
    }

    /**
     * Takes the user to the change password page of the UWC application.
     * @param req ServletRequest object passed by the servlet engine.
     * @param res ServletResponse object passed by the servlet engine.
     * @throws IOException thrown by the servlet engines.
     * @throws ServletException thrown by the servlet engines.
     */
    public void forwardToChange(ServletRequest req, ServletResponse res) throws ServletException, IOException {
        HttpServletRequest httpservletrequest = (HttpServletRequest)req;
        String contextroot = httpservletrequest.getContextPath();
       
        String path = null;
       
        if (contextroot == null)
            contextroot = "./";
       
       
        // Try getting preferred language
        String loc = httpservletrequest.getHeader("accept-language");
        if( loc != null ) {
            String[] loc2 = loc.split(";",2);
            if( loc2 != null) {
                loc = loc2[0];
                loc2 = loc.split(",");
            } else {
                loc2 = null;
            }
            
            if(loc2 != null) {
                File f;
                for(int i=0;i<loc2.length;i++) {
                    loc2[i] = loc2[i].trim();
                    // Full locale check
                    path = "/" + loc2[i] + "/uwc/common/change.jsp";
                    String real = httpservletrequest.getRealPath(path);
                    f = (real != null) ? new File(real) : null;
                    if(f != null && f.exists())
                        break;
                    
                    // Short locale check
                    loc = loc2[i];
                    String[] loc3 = loc.split("-",2);
                    path = "/" + loc3[0] + "/uwc/common/change.jsp";
                    real = httpservletrequest.getRealPath(path);
                    f = (real != null) ? new File(real) : null;
                    if(f != null && f.exists())
                        break;
                    
                    path = null;
                }
            }
        }
        

        if( path == null )
            // Default location without locale
            path = "/uwc/common/change.jsp";


        RequestDispatcher requestdispatcher = httpservletrequest.getRequestDispatcher(path);
        requestdispatcher.forward(req, res);        
    }

    /**
     * Overridden AuthFilter method to perform the cleanup.
     */
    public void destroy() {
    }
}
