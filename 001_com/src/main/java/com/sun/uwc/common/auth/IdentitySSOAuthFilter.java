/*
 * Servlet filter that turns an access-manager single sign-on token into an HTTP session carrying
 * the user's identity, language, domain and service flags. init reads preferences into fields that
 * doFilter uses on every request. Requests that already have a session, or arrive while the
 * identity flag is off, pass straight through. For a new visitor, doFilter rebuilds the
 * login-server URL for the virtual host and sets goto and gotoOnFail request attributes. It then
 * either checks posted credentials itself (authOnly) or validates the token carried by the
 * request, and on success fills the session; any failure invalidates that session and expires the
 * SSO cookie via removeIdentityCookie.
 */
package com.sun.uwc.common.auth;

import com.meltatra.am.sdk.AMException;
import com.meltatra.am.sdk.AMOrganization;
import com.meltatra.am.sdk.AMStoreConnection;
import com.meltatra.am.sdk.AMUser;
import com.meltatra.jato.util.NonSyncStringBuffer;
import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenManager;
import com.sun.comclient.calendar.DateTime;
import com.sun.uwc.UWCServletBase;
import com.sun.uwc.common.ISUserHelper;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.util.UWCUtils;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.TimeZone;
import java.util.prefs.Preferences;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class IdentitySSOAuthFilter extends AuthFilter {
   
    // Configurations
    public final static String CONFIG_FILENAME =  "uwcauth.properties";
    /**
     * Preference keys read in init; the login URL has no default, and the host helpers below index
     * into it, so it must be configured as a full URL with a path after the host.
     */
    public final static String CONFIG_IDENTITY_URL = "uwcauth.identity.login.url";
    public final static String CONFIG_IDENTITY_COOKIE = "uwcauth.identity.cookiename";
    
    // Error Indicator
    private final transient String IS_AUTH_ERR_INDICATOR = "err"; 
    
    /**
     * When this parameter is "true" alongside a user and password, the filter authenticates those
     * credentials itself instead of handing them downstream.
     */
    private static final String AUTH_ONLY_PARAM = "authOnly";
    
    /**
     * Request attribute set to "true" when the login server reported an error or the login page
     * came back without credentials, so later handlers can show a failure.
     */
    public String AUTH_ERROR = "autherror"; 
    
    // Default Domain
    private String _defaultDomain = null;
    
    /**
     * Cookie name and domain used by removeIdentityCookie; _cookieDomain is only used when the
     * incoming cookie carries no domain of its own.
     */
    private String _identityCookieName = null;
    private String _cookieDomain = null;
    
    private String _config_filename = null;
    private String _identityURL = null;
    private boolean _enabled  = true;
    private boolean _sslEnabled = false;
    
    /**
     * Supplies the admin store connection used for organization lookups and the static token call
     * in the authOnly path.
     */
    private IdentitySSO _identitySSO = null;
    /**
     * Maps a mail domain to its organization DN; filled by authOnly logins, read by getSearchBase,
     * and shared by all requests for the filter's lifetime.
     */
    private Hashtable _orgToDomainMap;
    
    /**
     * Static, so the ports read by the most recent init apply to every instance; one of them goes
     * into the goto URL depending on _sslEnabled.
     */
    static int _uwcPort=80;
    static int _uwcSSLPort=443;
    
    /**
     * Called once this class is instantiated
     */
    public void init(FilterConfig config) throws ServletException {
        _config_filename = CONFIG_FILENAME;
        super.init(config);
        
        // Read after super.init; every value below has a default except the login URL, which stays
        // null when unset.
        Preferences prefs = super.getPreferences();
        
        _defaultDomain =  prefs.get("defaultdomain","meltatra.com");
        
        _sslEnabled = prefs.getBoolean("uwcauth.ssl.enabled",false);
        
        _uwcSSLPort = prefs.getInt("uwcauth.https.port",443);
        _uwcPort = prefs.getInt("uwcauth.http.port",80);
        
        _identityURL = prefs.get(CONFIG_IDENTITY_URL,null);
        
        _identityCookieName = prefs.get(CONFIG_IDENTITY_COOKIE,"iPlanetDirectoryPro");
        _cookieDomain = prefs.get("uwcauth.cookiedomain","meltatra.com");
                
        _identitySSO = new IdentitySSO(prefs);
        // Initial capacity only; the table grows as more domains are cached.
        _orgToDomainMap = new Hashtable(3); 
    }
    
    /**
     * Counts dots by repeatedly cutting the string just after the first dot: "mail.acme.org" gives
     * 2, a string without dots gives 0. A null argument throws.
     */
    public static int getdcount(String Pattern2) {
	int i = 0;
	while (Pattern2.indexOf(".") != -1) {
		i++;
		Pattern2 = Pattern2.substring(Pattern2.indexOf(".") + 1);
	}
	return i;
    }
    
    private String extractISHostFromURL() {
	
	String host = null;
	int index2 = _identityURL.indexOf("//");
	int index3 = _identityURL.indexOf("/", index2+3);
	host = _identityURL.substring(index2+2, index3);
	return host;
    }
    
    /**
     * Returns the port with its colon, e.g. ":8080" from "is.acme.com:8080", or an empty string
     * when the host has no port.
     */
    private String isPortFromURL(){
	String isHostName = extractISHostFromURL();
	int portIndex = isHostName.indexOf(":");
	if(portIndex != -1) {
	    return isHostName.substring(portIndex);
	}
	return "";
    }
    
    /**
     * Joins the first label of the login host with the rest of the request's host: login host
     * "is.acme.com:8080" and host header "mail.acme.org" give "is." + "acme.org" = "is.acme.org".
     * If the host header has no dot, the whole header is appended.
     */
    private String constructIsHost(HttpServletRequest httpReq){
	String hostName = extractISHostFromURL();
	
	String hostHeader = UWCUtils.getHostHeaderFromURL(httpReq);
	
	StringBuffer isHost = new StringBuffer();
	isHost.append(hostName.substring(0, hostName.indexOf(".") + 1));
	isHost.append(hostHeader.substring(hostHeader.indexOf(".") + 1));
	
	return isHost.toString();
    }
    
    /**
     * This method needs to be implemented by the underlying filters
     * Called when every request comes to UWC.
     */
    public void doFilter ( ServletRequest request, ServletResponse  response,  FilterChain chain )
                          throws ServletException, IOException {
           
        authLogger.entering("IdentitySSOAuthFilter:"," doFilter");
              
        // With the identity flag off, no token or session work happens at all.
        if(!_identityEnabled){
            authLogger.entering("IdentitySSOAuthFilter:"," identity not enabled");
            authLogger.exiting("IdentitySSOAuthFilter:"," doFilter");
            chain.doFilter(request,response);
            return; // continue w/ processing
        }
                
        String domain = _defaultDomain;
        
        String uid=null;
        String password=null;
        Object username = null;
        boolean authOnly = false;
        
        HttpServletRequest httpRequest = (HttpServletRequest)request;
               
        // Passing false means merely checking for a session never creates one; a session is only
        // created after a valid token.
        HttpSession session = httpRequest.getSession(false);

        // an existing session is passed through unchanged
		    if(session != null){
		       authLogger.exiting("IdentitySSOAuthFilter:"," doFilter");
           chain.doFilter(request,response);
           return;
    	  }
			
        String identityURL = _identityURL;
        
        // Null when the request host maps to no known domain; then the configured login URL and
        // default domain are kept unchanged.
        String extractedDomain = UWCUtils.domainFromURL(httpRequest, UWCServletBase.getApplicationConfigMgr().getDomainManager());
        
        if(extractedDomain != null){
    	    
    	    // Preferences
	        Preferences prefs = super.getPreferences();

            String hostHeader = UWCUtils.getHostHeaderFromURL(httpRequest);
            // A per-virtual-host override is looked up under "<host header>.isvirtualhostname";
            // without one the host is derived by constructIsHost.
            String isURLFromPreferences = prefs.get(hostHeader + ".isvirtualhostname", null);
        
            if(isURLFromPreferences == null){
	            isURLFromPreferences = constructIsHost(httpRequest);
            }
        
            // The configured login port is appended to the override or derived host, so the result
            // is never null.
            isURLFromPreferences += isPortFromURL();
          
    	     try{
        	     if(isURLFromPreferences != null){
	               int index1 = _identityURL.indexOf("//");
        	       identityURL = _identityURL.substring(0, index1+2);
       	           int index2 = _identityURL.indexOf("/", index1+3);
                   identityURL += isURLFromPreferences + _identityURL.substring(index2);
                }
    	    }catch(Exception e){dump_stack(e);};
        }
       
        if(extractedDomain != null){
            domain = extractedDomain;
        }
        
        httpRequest.setAttribute("identityURL", identityURL);
        
        String serverName = httpRequest.getServerName();
        String contextPath = httpRequest.getContextPath();
        // A root context of "/" becomes empty so the goto URL does not get a double slash.
        if((contextPath == null) || ((contextPath != null) && contextPath.equals("/"))) {
            contextPath = "";
        }
        
        NonSyncStringBuffer goto_sb = new NonSyncStringBuffer();
        
        if(_sslEnabled){
            goto_sb.append("https://");
            goto_sb.append(serverName);
            goto_sb.append(":");
            goto_sb.append(_uwcSSLPort);
            goto_sb.append(contextPath);
            goto_sb.append("/");
        }else{
            goto_sb.append("http://");
            goto_sb.append(serverName);
            goto_sb.append(":");
            goto_sb.append(_uwcPort);
            goto_sb.append(contextPath);
            goto_sb.append("/");
        }
        
        // The attribute name itself contains "=", and its value repeats the "goto=" prefix so it
        // can be dropped straight into a query string.
        httpRequest.setAttribute("goto=","goto=" + goto_sb.toString());
            	                				
            // gotoOnFail parameter to redirect back when login fails
            // dont encode the question or equal symbol as IS chokes on encoded value
        NonSyncStringBuffer goto_fail_sb = new NonSyncStringBuffer("gotoOnFail=");
        goto_fail_sb.append(goto_sb.toString());
        goto_fail_sb.append("?");
        goto_fail_sb.append(IS_AUTH_ERR_INDICATOR);
        goto_fail_sb.append("=1");               
                        
        httpRequest.setAttribute("gotoOnFail=", goto_fail_sb.toString());
                       		
    	httpRequest.setAttribute("defaultdomain",_defaultDomain);
    	
    	httpRequest.setAttribute("defaultdomain", domain);
    	
    	uid = getUserFromRequest(httpRequest);

        password = getPasswordFromRequest(httpRequest);
        
        String fromLogin = httpRequest.getParameter("fromlogin");
       
        // Three outcomes: credentials with authOnly=true go on to direct authentication,
        // credentials without it pass downstream untouched, and no credentials continue to
        // cookie-based token validation unless an error marker is present.
        if(uid != null && uid.length() > 0 && password != null && password.length() > 0){
           int index = uid.lastIndexOf("@");
           if(index != -1){
              username = uid.substring(0,index);
              domain = uid.substring(index+1);
           }
           else{
              username = uid;
              if(domain == null){domain = _defaultDomain;}
           }
           
           if(UWCApplicationHelper.IS_FINE_LVL_LOGGABLE)
              authLogger.fine("uid... " + username +"domain..."+domain);
            
           authLogger.fine("username... " + uid);
            
           String authOnlyParam = httpRequest.getParameter(AUTH_ONLY_PARAM);    
           if(authOnlyParam != null && authOnlyParam.equalsIgnoreCase("true")){
              authOnly = true;
           }else{
              chain.doFilter(request,response);
              return;
           }
                
        }else{
            Map paramMap = httpRequest.getParameterMap(); 
         
            // The login server redirected back through gotoOnFail, so the request is flagged as an
            // auth error and no token is attempted.
            if(paramMap !=null && paramMap.containsKey(IS_AUTH_ERR_INDICATOR)){
                // Logged illegal Access
                authLogger.warning("IS Auth Error!");
                request.setAttribute(AUTH_ERROR, "true"); 
                request.setAttribute("defaultdomain",_defaultDomain);
                chain.doFilter(request,response);
                return;
            }else if((fromLogin != null) && (fromLogin.equals("true"))){
                request.setAttribute(AUTH_ERROR, "true"); 
                request.setAttribute("defaultdomain",_defaultDomain);
                chain.doFilter(request,response);
                return;
            }		
         }

         SSOTokenManager iManager ;
         SSOToken token = null;
         String organizationDN;
         String UserDN ;
         String email ;
        
         try{

            if(UWCApplicationHelper.IS_FINE_LVL_LOGGABLE)
              authLogger.fine("1. session is not present.. get token manager.. ");
            
            iManager = null;
            
            // The admin connection serves the search-base lookup here and the organization lookup
            // after the user is found, in both paths.
            AMStoreConnection ldapConn = _identitySSO.getAdminStoreConnection();
            
            // The domain's organization DN is cached before authenticating; a null DN makes
            // Hashtable.put throw, which lands in the general catch. A null token passes the
            // request on without a session.
            if(authOnly){
             String searchBase = getSearchBase(domain, ldapConn);
             _orgToDomainMap.put(domain,searchBase);
             
             token = IdentitySSO.getSSOToken(searchBase, username.toString(), password);
             if(token == null){
                chain.doFilter(request, response);
                return;
             }
            }else{
              // Without authOnly, the token is taken from the request's SSO cookie and must
              // validate before any session exists.
              iManager = SSOTokenManager.getInstance();
              token = iManager.createSSOToken(httpRequest);  
              
              if (UWCApplicationHelper.IS_FINE_LVL_LOGGABLE)
                  authLogger.fine("2. check for the token validity " );
              
              if (iManager.isValidToken(token) == false) {
                    authLogger.fine("3. Invalid Response");
                    authLogger.exiting("IdentitySSOAuthFilter:"," doFilter");
                    chain.doFilter(request,response);
                    return;
              } 
            }
            
            if(UWCApplicationHelper.IS_FINE_LVL_LOGGABLE)
              authLogger.fine("3. Valid Response create session");
             
            // Only reached with a usable token, so sessions are never created for unauthenticated
            // requests.
            session = httpRequest.getSession(true);

            // save the AMToken
            session.setAttribute("identitytokenid", token.getTokenID().toString());
    
           // set initial lastaccessed time stamp to session
            DateTime curDate = new DateTime(TimeZone.getTimeZone("GMT"));
            // Initial last-access stamp in GMT as ISO 8601, stored alongside marking the token
            // property uwcstatus as active.
            String lastAccessed = curDate.toISO8601();
            token.setProperty("uwcstatus", "active");
            session.setAttribute("identitylastaccessGMTtime", lastAccessed);
    
            AMStoreConnection amconn = new AMStoreConnection(token);
    
            if(UWCApplicationHelper.IS_FINE_LVL_LOGGABLE)
              authLogger.fine("5. get the amuser ");
    
            // The user entry is read through a connection bound to the user's own token, keyed by
            // the token principal's name.
            AMUser amuser = amconn.getUser(token.getPrincipal().getName());
            
            // The user's uid attribute is held in the domain variable and later stored in the
            // session as "uid".
            domain = amuser.getStringAttribute("uid");

            // get the organization DN and the user DN
            organizationDN = amuser.getOrganizationDN();
            
            UserDN = amuser.getDN();
            
            if(UWCApplicationHelper.IS_FINE_LVL_LOGGABLE)
                authLogger.fine("6. userDN is " +UserDN);
		    
            // Get email address of user and set it in session.
            email = amuser.getStringAttribute("mail");
            
            String firstlast = amuser.getStringAttribute("cn");
            
            String userStatus = amuser.getStringAttribute("inetUserStatus");

            // An empty status string is normalised to null so empty and absent read the same.
            if (userStatus != null && userStatus.length() == 0)
               userStatus = null;
		    
		    // Get the cn of the user and set it in session.

            String lang = amuser.getStringAttribute("preferredLanguage");
            
            if (UWCApplicationHelper.IS_FINE_LVL_LOGGABLE)
                authLogger.fine("9. preferredLanguage is " +lang);
            
            // Reads the language-tagged common name, e.g. "cn;lang-fr"; when that is missing or
            // empty the plain cn is used.
            String cn = amuser.getStringAttribute("cn;lang-" + lang);
            
  	        if (cn == null || (cn != null && cn.length() == 0)) {
                    cn = amuser.getStringAttribute("cn");
            }
    	    
    	    if (UWCApplicationHelper.IS_FINE_LVL_LOGGABLE)
                authLogger.fine("10. commonName is " + cn);
    	
            AMOrganization amorg = ldapConn.getOrganization(organizationDN);
             
            // The organization entry comes through the admin connection, giving its preferred
            // domain name and status.
            String domName = amorg.getStringAttribute("sunPreferredDomain");
            
            if (UWCApplicationHelper.IS_FINE_LVL_LOGGABLE) {
                authLogger.fine("11. domainName is " + domName);
            }
            
            String inetDomainStatus = amorg.getStringAttribute("inetDomainStatus");
            
            if (inetDomainStatus != null && inetDomainStatus.length() == 0) {
                inetDomainStatus = null;
            }

            if (UWCApplicationHelper.IS_FINE_LVL_LOGGABLE)
                authLogger.fine("12. inetDomainStatus is " + inetDomainStatus);
			 
             //  If the domain is not inactive, check the user's service status.
            if((inetDomainStatus != null) && (inetDomainStatus.equalsIgnoreCase("inactive"))) {
                session.setAttribute("mail.service.enabled","false");
                session.setAttribute("calendar.service.enabled","false");
                
            } else {
                boolean status = ISUserHelper.getMailServiceStatus(amuser,amorg);
                session.setAttribute("mail.service.enabled",String.valueOf(status));
			    
                status = ISUserHelper.getCalendarServiceStatus(amuser,amorg);
                session.setAttribute("calendar.service.enabled",String.valueOf(status));    
            }
            
            amconn = null;
            amorg = null;
            
            // End of SSO success
            session.setAttribute("uid", domain);
            session.setAttribute("userdn", UserDN);
            session.setAttribute("userauthdn", UserDN);
            session.setAttribute("domaindn",organizationDN);
            session.setAttribute("domainname", domName);
            session.setAttribute("userlang", lang);
            if(email != null){
                session.setAttribute("email", email);
            }
            if(firstlast != null){
                session.setAttribute("cn", firstlast);    
            }
            
            // Flags the session as freshly created by this filter.
            session.setAttribute("com.sun.uwc.newsession", "true");
            // Get useragent header
            String userAgent = httpRequest.getHeader("user-agent");
            if(userAgent != null){
               session.setAttribute("useragent", userAgent);
            }
           
            // Get accept-language header
            String acceptLang = httpRequest.getHeader("accept-language");
            if(acceptLang != null){
               session.setAttribute("acceptlang", acceptLang);
            }
                
            // Get accept-charset header
            String acceptEncoding = httpRequest.getHeader("accept-charset");
            if(acceptEncoding != null){
               session.setAttribute("charsetenc", acceptEncoding);
            }
            
            session.setAttribute("username", cn);
            
            authLogger.fine("Valid Response");
        	// The listener is added only after every session attribute is set, so it applies to
        	// fully built sessions.
        	token.addSSOTokenListener(new UWCIdentitySSOTokenListener());
    	} catch (SSOException ssoe) {
    	    // Every failure path does the same cleanup: drop the session just created, expire the
    	    // SSO cookie, and continue down the chain unauthenticated.
    	    authLogger.warning("SSOException.." + ssoe.getMessage());
    	    if(session != null)
        		session.invalidate();			
    	    removeIdentityCookie(request, response );
    	    chain.doFilter(request,response);
    	    return;
    	} catch (AMException ameex) {
        	authLogger.warning("AMException.." + ameex.getMessage());
        	if(session != null)
        		session.invalidate();			
        	removeIdentityCookie(request, response );
        	chain.doFilter(request,response);
        	return;
        } catch (Exception ex) {
            ex.printStackTrace();
            authLogger.warning("Exception.." + ex.getMessage());
            if(session != null)
                session.invalidate();			
            removeIdentityCookie(request, response );
            chain.doFilter(request,response);
            return;
		}
		
        authLogger.exiting("IdentitySSOAuthFilter:"," doFilter");
        chain.doFilter(request,response);

    }

    /**
     * Logs each stack frame at finest level as class.method@line between start and end markers.
     */
    private void dump_stack(Exception e) { //for debuging
        authLogger.finest("*** Start Stack Trace ******"); //for debugging
        StackTraceElement[] ste = e.getStackTrace();
        for(int i=0; i<ste.length; i++) {
            StackTraceElement e1 = ste[i];
            authLogger.finest(e1.getClassName()+"."+e1.getMethodName()+"@"+e1.getLineNumber());
        }
        authLogger.finest("****** End Stack Trace ******"); 
    }// end debug

    /**
     * Nothing to release; the filter keeps no resources beyond its fields.
     */
    public void destroy() {
        
    }
  
    /**
     * Expires the SSO cookie by sending a same-named cookie with max age 0, reusing the incoming
     * cookie's path and domain when present.
     */
    private void removeIdentityCookie(ServletRequest request, ServletResponse response ) {
            HttpServletRequest httpRequest = (HttpServletRequest)request;
            HttpServletResponse httpResponse = (HttpServletResponse)response;
            
            Cookie [] cookies = ((HttpServletRequest)request).getCookies();
            
            String cookiePath = null;
            String cDomain = null;
            
            // A request with no cookies has nothing to expire.
            if ((cookies == null) || (cookies.length <= 0)) {
                return;    
            }
            
            boolean cookieFound = false;
          
            for ( int i = 0; i < cookies.length; i++ ) {
                  
                // Name matching ignores case and stops at the first match.
                if(cookies[i].getName().equalsIgnoreCase(_identityCookieName) == false){
                  continue;
                }else{
                   cookieFound = true;cookiePath = cookies[i].getPath();  
                   cDomain = cookies[i].getDomain();
                   authLogger.fine("cDomain: " + cDomain);
                   break;
                }   
                 
            } 
            
            if(cookieFound){
                Cookie authCookie = new Cookie(_identityCookieName, null);
                // Without a path on the incoming cookie, "/" is used; the domain falls back to the
                // configured cookie domain.
                if(cookiePath != null){
                    authCookie.setPath(cookiePath);
                }else{
                    authCookie.setPath("/");
                }
                if(cDomain != null){
                    authCookie.setDomain(cDomain);
                }else if (_cookieDomain != null){
                    authCookie.setDomain(_cookieDomain);
                }
                // Max age 0 tells the browser to delete the cookie now.
                authCookie.setMaxAge(0);
		        httpResponse.addCookie(authCookie); 
            }	
            return;
        }
        
    /**
     * Returns the cached DN when the domain is already mapped; otherwise asks the directory and
     * returns its answer without caching it, leaving the caller to store it. A null connection
     * returns null, and AMException is rethrown as SSOException so doFilter's SSO handler deals
     * with it.
     */
    public String getSearchBase(String domain,AMStoreConnection amconn)  throws SSOException {
        
        String orgDN = null;
        
        if(_orgToDomainMap.containsKey(domain)){
           return (String)_orgToDomainMap.get(domain);
        }
        
        try {
        
           if(amconn != null){
              orgDN = amconn.getOrganizationDN(domain, null);
           }
        
        } catch (AMException ame) {
         throw new SSOException(ame.toString());
        }
        return orgDN;
    }
}
