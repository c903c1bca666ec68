package com.sun.uwc.common.auth;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * This filter checks for calid and anon query params in a Request.
 */


public class AnonymousFilter extends AuthFilter {

    public static final String CONFIG_FILENAME = "uwcauth.properties";

    private String _config_filename = null;        
    private String _defaultDomain = null;


    public AnonymousFilter() {}

    /**
     * Initialize this filter
     */
    public void init(FilterConfig fc) throws ServletException {

        _config_filename = CONFIG_FILENAME;
        super.init(fc);
		// getPreferences() is only set once super.init has run, so this read must come after it. A
		// missing key gives "domain.example".
		_defaultDomain = super.getPreferences().get(CONFIG_DEFAULTDOMAIN,
            "domain.example");
	}

    /**
     * Check for an existing session and create an anonymous session as needed.
     */
    public void doFilter(ServletRequest request, ServletResponse response, 
        FilterChain chain) throws ServletException, IOException {

        authLogger.entering("AnonymousFilter:"," doFilter");
                
        HttpServletRequest req = (HttpServletRequest)request;
        // Passing false means a request is never given a session just because it was checked here.
        HttpSession session = req.getSession(false);

        String ctxt = req.getContextPath();
        String servpath = req.getServletPath();
        String pathinfo = req.getPathInfo();

        String oldCalid = null;
        String calid = req.getParameter("calid");
        String anon = req.getParameter("anon");
        int hierarchyLevel = 0;
        String urlRoot = null;

        // if session exists, we just need to check if user is
        // trying to open a new calid and just create a new session
        if(session != null) {
                // Check if this is an anon session for the same calendar
                // if not then invalidate the old session
                String existingAnon = (String)session.getAttribute("anon");
                // With an existing session, the request always passes through. The session is
                // replaced only when it is anonymous and a different, non-null calid is asked for.
                oldCalid = (String) session.getAttribute("calid");
                // The anon flag is matched without case, but calid values are compared exactly.
                if(existingAnon != null && existingAnon.equalsIgnoreCase("true")) {
                    if(oldCalid != null && calid != null &&
                        !oldCalid.equals(calid)) {
                        // Open new session here                    
                        session.invalidate();
                        // The old session is invalidated first so this call returns a new session.
                        // No attributes are carried over from the old one.
                        session = req.getSession(true);
                        setSessionAttributes(req,session,calid);
                        setNewSessionAttributes(req,session);
                    }
                }
                authLogger.exiting("AnonymousFilter:"," doFilter");
                chain.doFilter(request, response);
                return;
        }
        // If we are in anonymous mode then we need to set an anonymous
        // session and go on to serving the request
        if(servpath != null) {
            // Without a calid no session is created, and the application still sees the request.
            if(calid == null) {
                // For now don't create any session
                // continue filter chain to give application an
                // opportunity to do some processing
            } else {
                if(anon != null && anon.equalsIgnoreCase("true")) {
                    // An anonymous request stores only anon and calid. It does not store tzid or
                    // view.
                    session = req.getSession(true);
                    session.setAttribute("anon","true");
                    session.setAttribute("calid",calid);
                    setNewSessionAttributes(req,session);
                } else {
                        // The servlet path is accepted with or without a leading slash.
                        if("auth".equals(servpath) || "/auth".equals(servpath)) {
                            session = req.getSession(true);
                            setSessionAttributes(req,session,calid);
                            setNewSessionAttributes(req,session);
                        }
                }
            }
        }
        authLogger.exiting("AnonymousFilter:"," doFilter");
        chain.doFilter(request, response);
    }

    public void destroy() {
    }

    private void setSessionAttributes(HttpServletRequest request, 
        HttpSession s, String calid) {

        // If any argument is null, nothing is set. The caller still goes on to
        // setNewSessionAttributes.
        if(request == null || s == null || calid == null) return;

        String value = null;
        s.setAttribute("anon","true");
        s.setAttribute("calid",calid);
        value = request.getParameter("tzid");
        if(value != null) {
            authLogger.fine("tzid is "+ value);
            s.setAttribute("tzid",value);
        }
        value = request.getParameter("view");
        if(value != null) {
            authLogger.fine("view is "+ value);
            s.setAttribute("view",value);
        }
        authLogger.fine("Created session for root context & calid "+calid);
        return;
    }
    
    /**
     * Copies client headers into the session only when they are present. Every session this filter
     * creates gets a 180 second (3 minute) idle timeout.
     */
    private void setNewSessionAttributes(HttpServletRequest request,
        HttpSession s) {

        // Validated above, fine to assume session object is not null.
        s.setAttribute("com.sun.uwc.newsession","true");

        String uagent = request.getHeader("user-agent");
        if(uagent != null) s.setAttribute("useragent",uagent);
        String acclang = request.getHeader("accept-language");
        if(acclang != null) s.setAttribute("acceptlang",acclang);
        String charsetenc = request.getHeader("accept-charset");
        if(charsetenc != null) s.setAttribute("charsetenc",charsetenc);
        if(_defaultDomain != null) s.setAttribute("domainname",_defaultDomain);
        // 3 minute max inactive interval
        s.setMaxInactiveInterval(180);
    }
}
