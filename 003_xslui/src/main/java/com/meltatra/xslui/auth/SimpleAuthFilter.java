/*
 * Servlet filter that attaches a UserSession to the HTTP session before passing the request on.
 * init loads the shared configuration through the parent class, reads the default domain and
 * builds the UserSessionFactory named by the "usersession" property. doFilter lets sessions that
 * already hold a UserSession straight through. Otherwise it takes the user either from the session
 * attributes "uid" and "domainname" or from the request, splitting "user@domain". It then asks the
 * factory for a session, checks the password when the user came from the request, and stores the
 * result. Every return path calls chain.doFilter, so the request goes on whether or not a session
 * was made.
 */
package com.meltatra.xslui.auth;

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

/** reads configuration file xslauth.properties. authenticates against the UserSessionFactory
    configured in the properties file
 */
public class SimpleAuthFilter extends XSLAuthFilter {

    // CONFIG PARAM CONSTANTS
    public final static String CONFIG_FILENAME = "xslauth.properties";
    
    public final static String CONFIG_USERSESSION_PREFIX = "usersession";

    public final static String CONFIG_DEFAULTDOMAIN = "defaultdomain";     

    //INSTANCE VARIABLES
    private UserSessionFactory _userFactory = null;
    private String _defaultDomain = null;

    public void init(FilterConfig conf) throws ServletException {
        // Must be assigned before super.init, because the parent opens the file named by this
        // field to build the PropertyReader; without it xsl.properties would be read instead.
        _config_filename = CONFIG_FILENAME;
        super.init(conf);
        PropertyReader propertyReader = super.getPropertyReader();      
        _defaultDomain = propertyReader.getStringProperty(CONFIG_DEFAULTDOMAIN, "domain.example");

        try {
            // Any exception from the lookup or a failed cast aborts init, so the filter does not
            // start with a half-built factory.
            _userFactory = (UserSessionFactory)propertyReader.getObjectProperty(CONFIG_USERSESSION_PREFIX, true);
        } catch (Exception e) {
            throw new ServletException("Cant initialize UserSessionFactory:"+e.getMessage());
        }
    }
   

    public void doFilter(ServletRequest req, ServletResponse response, FilterChain chain) 
        throws ServletException, IOException {

        HttpServletRequest request = (HttpServletRequest) req;
        HttpSession session = request.getSession(true);
        UserSession userSession = (UserSession)session.getAttribute("com.meltatra.xslui.ui.usersession");
        if(userSession!=null) {
            chain.doFilter(request, response);
            // Logout is checked only after the chain returns, so the current request is still
            // served with the session intact.
            if(invalidateSession(request)) {
                session.invalidate();
            }
            return;
        }
        String userId = (String) session.getAttribute("uid");
        String domain = (String) session.getAttribute("domainname");

        // Only the session attribute gets the default; the local domain stays null or empty, so
        // the test below still reads the user from the request.
        if (domain == null || domain.length() <= 0) {
            session.setAttribute("domainname", _defaultDomain);
        } 
        boolean needs_authentication = true;

        // When both "uid" and "domainname" are already in the session, as stored after an earlier
        // password check, the factory rebuilds the UserSession without asking for a password
        // again.
        if(userId==null || userId.length()<=0 || domain == null || domain.length() <= 0) {
                        
            String userName = getUserFromRequest(request);
            if(userName==null) {
                chain.doFilter(request, response);
                return;
            }
            int at = userName.lastIndexOf("@");
            if(at!=-1) {
                userId = userName.substring(0, at);
                domain = userName.substring(at+1);
            } else {
                userId = userName;
                domain = _defaultDomain;
            }
        } else {
            needs_authentication = false;
        }

        userSession = _userFactory.newUserSession(userId, domain);
        // Null means the factory found no matching user or failed, and the request continues
        // without a UserSession.
        if(userSession==null) {
            Logging.trace(Logging.SERVLET, "couldnt create user "+
                          userId+"(domain "+domain+")");
            chain.doFilter(request, response);
            return;
        }

        // a new anonymous login skips the password check
        if(needs_authentication && !userId.equals("anonymous")) {
            String userPassword = getPasswordFromRequest(request);          
            String password = userSession.getUserAttrib("password");
            // Rejects the login when a stored password exists and differs from the supplied one,
            // or when none is stored but one was supplied; when neither exists, the check passes.
            if((password!=null && !password.equals(userPassword))||
               (password==null && userPassword!=null)) {
                chain.doFilter(request, response);
                return; 
            }
            // These attributes let a later request take the else branch above if the UserSession
            // attribute is ever missing.
            session.setAttribute("uid", userId);
            session.setAttribute("domainname", domain);
            Logging.trace(Logging.AUTH, "SimpleAuthFilter: user "+userId+"@"+domain+" authenticated");
        }

        session.setAttribute("com.meltatra.xslui.ui.clientIP", request.getRemoteAddr());

        session.setAttribute("userlang",userSession.getPreferredLanguage());
        // This is the attribute the early test at the top of doFilter reads, so later requests
        // skip the login path.
        session.setAttribute("com.meltatra.xslui.ui.usersession", userSession);

        Logging.trace(Logging.AUTH, "SimpleAuthFilter: user "+userId+"@"+domain+" session created");
     
        chain.doFilter(request, response);

        if(invalidateSession(request)) {
            session.invalidate();
        }
    }
        
    public void destroy() {
    }

}
