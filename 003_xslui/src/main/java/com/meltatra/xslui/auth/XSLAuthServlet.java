/*
 * Logs a user into the HTTP session on GET. It reads its settings from xslauth.properties through
 * the parent and builds its UserSessionFactory from the "usersession" property, as the filter
 * does. doGet leaves a session that already holds a UserSession untouched. Otherwise it takes the
 * "login" parameter, requires a matching "password" parameter unless the login is "anonymous", and
 * stores the factory's session and its preferred language. No path writes to the response.
 */
package com.meltatra.xslui.auth;

import com.meltatra.xslui.tools.PropertyReader;
import com.meltatra.xslui.ui.Logging;
import com.meltatra.xslui.ui.XSLServlet;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class XSLAuthServlet extends XSLServlet {

    // CONFIG PARAM CONSTANTS
    public final static String CONFIG_FILENAME = "xslauth.properties";
    
    public final static String CONFIG_USERSESSION_PREFIX = "usersession";

    public final static String CONFIG_DEFAULTDOMAIN = "defaultdomain";     

    //INSTANCE VARIABLES
    private UserSessionFactory _userFactory = null;
    private String _defaultDomain = null;

    public void init(ServletConfig config) throws ServletException {
        // Assigned before super.init so the parent's initialization reads this file name.
        _config_filename = CONFIG_FILENAME;
        super.init(config);
        PropertyReader propertyReader = super.getPropertyReader();      
        _defaultDomain = propertyReader.getStringProperty(CONFIG_DEFAULTDOMAIN, "domain.example");
        try { 
            _userFactory = (UserSessionFactory)propertyReader.getObjectProperty(CONFIG_USERSESSION_PREFIX, true);
        } catch (Exception e) {
            Logging.error(Logging.XSLT, "Exception thrown while creating UserFactory");
            Logging.errorPrintStackTrace(e);
            throw new ServletException("Exception thrown while creating UserFactory", e);
        }
    }
    
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        HttpSession session = request.getSession(true);
        UserSession userSession = (UserSession)session.getAttribute("com.meltatra.xslui.ui.usersession");
        if(userSession!=null) {
            return;
        }
        // The default domain is stored in every new session before any login check, even when the
        // login then fails.
        session.setAttribute("domainname", _defaultDomain);
        log("brand new session");
        String userId = request.getParameter("login");
        if(userId==null) return;
        Logging.trace(Logging.SERVLET, "login from "+userId);
        if(!userId.equals("anonymous")) {
            String pwd =  request.getParameter("password");
            // A missing or non-matching password ends the request silently, leaving the session
            // without a UserSession.
            if(pwd==null || !pwd.equals("PASSWORD_PLACEHOLDER")) return;
        }
        // The domain here is always the default; unlike the filter, "user@domain" is not split, so
        // login "bob@x" looks up "bob@x@" followed by the default domain.
        userSession = _userFactory.newUserSession(userId, _defaultDomain);
        if(userSession==null) {
            Logging.trace(Logging.SERVLET, "couldnt create user "+
                          userId+"(domain "+_defaultDomain+")");
            return;
        }
        session.setAttribute("userlang",userSession.getPreferredLanguage());
        // This is the attribute both this servlet and SimpleAuthFilter test first, so later
        // requests skip the login steps.
        session.setAttribute("com.meltatra.xslui.ui.usersession", userSession);
    }
    
}
