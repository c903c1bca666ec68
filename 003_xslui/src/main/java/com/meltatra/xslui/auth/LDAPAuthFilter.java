package com.meltatra.xslui.auth;

import com.meltatra.xslui.tools.LDAPPool;
import com.meltatra.xslui.tools.PropertyReader;
import com.meltatra.xslui.ui.Logging;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;

/**
 * Filter that authenticates users against LDAP and stores the
 * resulting UserSession in the HTTP session.
 */
public class LDAPAuthFilter extends XSLAuthFilter {
  // Input Property Strings and their default values
  // These Properties would be placed in the properties
  // file specified
  public static final String      CONFIG_FILENAME = "xslauth.properties";
  public static final String      CONFIG_DEFAULTDOMAIN = "defaultdomain";
  
  public static final String      LDAPAUTHCONFIGPREFIX = "ldapauth.";

  private static final String     CONFIG_STOREPASSWORD = LDAPAUTHCONFIGPREFIX+"storepasswordinsession";
  
  public static final  String     CONFIG_PROXYUSERS = LDAPAUTHCONFIGPREFIX+"admins";  // LDAPAuthFilter -- authentication bypass
  private static final   String   CONFIG_IPSECURITY = "ipsecurity";		//LDAPAuthFilter
  
  public static final int         LDAPVERSION = 3;      // hardcoded ldap v3
  
  private UserSessionFactory      _userFactory = null;
  
  private String                  _defaultDomain= null;           //  LDAPAuthFilter
  private LDAPPool                _ldapPool = null;               // pool of connections used for authentication

  private String []               _proxyUsers = null;
  private boolean                 _ipSecurity = false;
  private boolean                 _storePassword = false;

  /**
   * Reads the filter configuration and sets up the LDAP pool and the
   * user session factory.
   * ServletException is thrown if a failure occurs.
   * 
   * @param config
   * @throws ServletException
   */
  public void init(FilterConfig config) throws ServletException {
  
    _config_filename = CONFIG_FILENAME;
    super.init(config);
    
    PropertyReader	reader = super.getPropertyReader();
      
    _defaultDomain = reader.getStringProperty(CONFIG_DEFAULTDOMAIN, "domain.example");
      
    _proxyUsers = 
      reader.getStringArrayProperty(CONFIG_PROXYUSERS, "");
    _ipSecurity = 
      reader.getBooleanProperty(CONFIG_IPSECURITY, "false");

    // Get the property to store password in session.
    _storePassword = 
      reader.getBooleanProperty(CONFIG_STOREPASSWORD,"false");    

    try {
      _ldapPool = com.meltatra.xslui.tools.LDAPConfigReader.getLDAPPool(reader, "ldapauth.");
    } catch (LDAPException e) {
      throw new ServletException("LDAPAuthFilter: Cant get LDAP pool: "+e.getMessage());
    }

    _userFactory = new LDAPUserSessionFactory();
    if (_userFactory.init(reader.getConfigFile()) == false) {
      throw new ServletException("LDAPAuthFilter: Cant init LDAPUserSessionFactory");
    }

  }

  /**
   * Logs the user in if the session has no UserSession yet, then passes
   * the request on to the next filter.
   */
  public void doFilter (ServletRequest request,
                                          ServletResponse response, FilterChain nextFilters)
                            throws ServletException, IOException
  {
    HttpServletRequest  httpReq = (HttpServletRequest) request;

    HttpSession         session = httpReq.getSession(true);
    
    // if the session already has an identified UserSession object then
    // proceed with the next filter in the FilterChain.
    UserSession         usersession = (UserSession) session.getAttribute("com.meltatra.xslui.ui.usersession");
    if (usersession != null) {
      if (_ipSecurity) {
        String clientIp = (String) session.getAttribute("com.meltatra.xslui.ui.clientIP");
        String remoteIp = httpReq.getRemoteAddr();

        if(clientIp != null && clientIp.equals(remoteIp)) {
          request.setAttribute("validClientIP", new String("true"));
        } else {
          request.setAttribute("validClientIP", new String("false"));
        }
      }
      nextFilters.doFilter(request,response);
      if (XSLAuthFilter.invalidateSession(httpReq) == true) {
        session.invalidate();
      }
      return;
    }

    // If the uid and domainname attributes are set in the HttpSession
    // there's no need to log in the user again.
    boolean     login = true;
    String      uid = (String) session.getAttribute("uid");
    String      domain = (String) session.getAttribute("domainname");
    if (domain == null || domain.length() <= 0)
      session.setAttribute("domainname", _defaultDomain);

    if (uid != null && uid.length() > 0 && domain != null && domain.length() > 0) {
      login = false;
      Logging.trace(Logging.AUTH, "LDAPAuthFilter: user already authenticated: "
                        +uid+"@"+domain);
    }

    // If we are still trying to log in in the first place
    // Let's identify the uid and the domain the user is logging in for
    if (login) {
      String      userdomain = XSLAuthFilter.getUserFromRequest(httpReq);

      // Bypass "login" process if there's no username
      if (userdomain == null) {
        nextFilters.doFilter(request,response);
        return;
      }

      // Break username@domain into uid | domain 
      int     i = userdomain.lastIndexOf("@");
      if (i != -1) {
        uid = userdomain.substring(0, i);
        domain = userdomain.substring(i+1);
      } else {
        uid = userdomain;
        domain = _defaultDomain;
      }
    }

    Logging.trace(Logging.AUTH, "LDAPAuthFilter: login from "+uid);

    // Log the user into the Authentication domain that is bound
    // to this instance of LDAPAuthFilter class
    UserSession     user = _userFactory.newUserSession(uid, domain);
    if (user == null) {
      Logging.trace(Logging.AUTH, "couldnt create user "+uid+"(domain "+domain+")");
      nextFilters.doFilter(request,response);
      return;
    }
    
    if (login) {
      String  authdn = user.getDN();
      Logging.trace(Logging.AUTH, "LDAPAuthFilter: Authenticating "+authdn);

      // Authenticate the user
      String  password = XSLAuthFilter.getPasswordFromRequest(httpReq);
      if (password == null || password.equals("")) {
        Logging.trace(Logging.AUTH, "no password provided for "+authdn);
        nextFilters.doFilter(request,response);
        return;
      }

      LDAPConnection    authed = null;
      try {
        // Try and get an LDAPConnection from the pool
        authed = _ldapPool.getConnection();
        if(authed != null) {
          authed.authenticate(LDAPVERSION, authdn, password);
        } else {
          // no connection available from the pool
          Logging.error(Logging.AUTH, 
          "couldnt log in DN="+authdn+" : couldn't get conn from the pool");
          nextFilters.doFilter(request,response);
          return;
        }
      } catch (LDAPException e) {
        Logging.trace(Logging.AUTH, "couldnt log in DN="+authdn+" : "+
                    e.errorCodeToString()+" : "+
                    e.getLDAPErrorMessage()+" : "+e.getLDAPResultCode());
        _ldapPool.close(authed);
        nextFilters.doFilter(request,response);
        return;
      }
      _ldapPool.close(authed);

      // An admin listed in the proxy users may act on behalf of
      // the user named in the "proxyauth" parameter
      String proxyAuthUser = null;
      String adminUserName = null;
      boolean foundUser = false;
      String remoteIp = httpReq.getRemoteAddr(); 

      proxyAuthUser = httpReq.getParameter("proxyauth");
      adminUserName = uid + "@" + domain ;

      if(_proxyUsers != null && proxyAuthUser != null) {
        for (int cnt = 0; cnt <  _proxyUsers.length; ++cnt) {
          if(adminUserName.trim().equalsIgnoreCase(_proxyUsers[cnt].trim())) {
            foundUser = true;
            break;
          }
        }
      }

      if(proxyAuthUser != null && proxyAuthUser.length() != 0 && foundUser) {
        // Break username@domain into uid | domain 
        int     i = proxyAuthUser.lastIndexOf("@");
        if (i != -1) {
          uid = proxyAuthUser.substring(0, i);
          domain = proxyAuthUser.substring(i+1);
        } else {
          uid = proxyAuthUser;
          domain = _defaultDomain;
        }

        user = _userFactory.newUserSession(uid, domain);
        if (user == null) {
          Logging.trace(Logging.AUTH, "couldnt create user [ for proxyauth ] "+uid+"(domain "+domain+")");
          nextFilters.doFilter(request,response);
          return;
        }
      }

      // When ipsecurity property is set to true
      // we ensure that subsequent client ip's match
      // against the first client ip trying to get into
      // this session. Otherwise we fail the session
      if(_ipSecurity) {
        // always set the user ip address in the session
        // so that in the future the user ip address can
        // be validated.
        session.setAttribute("com.meltatra.xslui.ui.clientIP", remoteIp);
        request.setAttribute("validClientIP", new String("true"));
      }

      // Put the username and domain into the session
      session.setAttribute("uid", uid);
      session.setAttribute("domainname", domain);

      // Store the password in the user session
      // if it's not a proxy auth user
      if(foundUser == false) {
        if(_storePassword && (user instanceof LDAPUserSession)) {
          ((LDAPUserSession)user).setPassword(password);
        }
      }

      Logging.trace(Logging.AUTH, "LDAPAuthFilter: user "+uid+"@"+domain+" authenticated");
    }

    // Store the user prefferences in the session e.g lang
    // and the user session object itself
    session.setAttribute("userlang", user.getPreferredLanguage());
    session.setAttribute("com.meltatra.xslui.ui.usersession", user);
    Logging.trace(Logging.AUTH, "LDAPAuthFilter: user "+uid+"@"+domain+" session created");

    nextFilters.doFilter(request,response);

    // Invalidate the session if requested
    if (XSLAuthFilter.invalidateSession(httpReq) == true) {
      session.invalidate();
    }
  }

  public void destroy() {
  }
}
