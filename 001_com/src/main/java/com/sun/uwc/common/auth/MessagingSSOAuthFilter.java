/*
 * A servlet filter that signs a request in from another application's SSO cookie when the request
 * has no session yet. It asks MessagingSSO to verify the cookies remotely, ignoring this
 * application's own SSO cookie. It then splits the first response line into uid and domain and
 * creates a session holding them, plus some request headers. It also adds this application's SSO
 * cookie to the response. Every path ends by passing the request down the chain, so the filter
 * only adds a session and never blocks a request.
 */
package com.sun.uwc.common.auth;

import java.io.IOException;
import java.util.Vector;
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

public class MessagingSSOAuthFilter extends AuthFilter {

    public static final String CONFIG_FILENAME = "uwcauth.properties";
    private String _defaultDomain = null;
    private String _config_filename = null;
    private boolean _enabled = true;
    private MessagingSSO _messagingSSO = null;

    /**
     * Set configuration filename to be read and delegate to ancestor
     * for reading.
     *
     * @param config filter configuration
     * @throws ServletException exception
     */
    public void init(FilterConfig config)
            throws ServletException {
        // Set before super.init, so the inherited init can read this value while loading the
        // configuration.
        _config_filename = CONFIG_FILENAME;
        super.init(config);
        // Available only after super.init has run.
        Preferences p = super.getPreferences();
        _defaultDomain = p.get(MessagingSSO.CONFIG_DEFAULTDOMAIN, "domain.example");
        _messagingSSO = new MessagingSSO(p);
        _enabled = _messagingSSO.isEnabled();
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        authLogger.entering("MessagingSSOAuthFilter:", " doFilter");

        // When SSO is disabled the filter simply passes the request on.
        if (!_enabled) {
            authLogger.exiting("MessagingSSOAuthFilter:", " doFilter");
            chain.doFilter(request, response);
            return;
        }

        HttpServletRequest httpreq = (HttpServletRequest) request;
        //1. If HttpSession is present it has no work, must go my way
        if (httpreq.getSession(false) != null) {
            authLogger.exiting("MessagingSSOAuthFilter:", " doFilter");
            chain.doFilter(request, response);
            return;
        }

        // 2. read the cookies
        //1. All my Server SSO cookies
        Cookie[] cookies = httpreq.getCookies();
        if (cookies == null || cookies.length == 0) {
            authLogger.finest("cookies are null");
            authLogger.exiting("MessagingSSOAuthFilter:", " doFilter");
            chain.doFilter(request, response);
            return;
        }

        // 3. Verify all my cookies
        String clientIP = request.getRemoteAddr();
        Vector verifyForm = null;
        boolean valid = false;
        authLogger.fine("Validate Cookies");
        // Passing true skips this application's own SSO cookie, so only cookies from other
        // applications that have a verification URL are checked.
        verifyForm = _messagingSSO.verifySSO(cookies, clientIP, true);
        if (verifyForm == null) {
            authLogger.fine("inValid Cookies");
        } else {
            authLogger.fine("Valid Cookies");
        }

        valid = (verifyForm != null && verifyForm.size() >= 2);
        if (!valid) {
            authLogger.exiting("MessagingSSOAuthFilter:", " doFilter");
            chain.doFilter(request, response);
            return;
        }

        // The first two response lines are expected to be "fquid=..." and "authtype=...". Only the
        // first is parsed; the second is logged.
        String fquidStr = (String) verifyForm.elementAt(0);
        String typeStr = (String) verifyForm.elementAt(1);
        if (fquidStr == null) {
            authLogger.fine("fquidStr is null");
            authLogger.exiting("MessagingSSOAuthFilter:", " doFilter");
            chain.doFilter(request, response);
            return;
        }
        authLogger.finest("fquidStr:...  " + fquidStr);
        authLogger.finest("typeStr:... " + typeStr);
        String fquid = null;
        int equalIndex = fquidStr.indexOf("=");
        if (equalIndex > 0 && equalIndex != fquidStr.length() - 1) {
            fquid = fquidStr.substring(equalIndex + 1);
            authLogger.finest("fquid:..  " + fquid);

        } else {
            authLogger.fine("inValid Response");
            authLogger.exiting("MessagingSSOAuthFilter:", " doFilter");
            chain.doFilter(request, response);
            return;
        }

        String uid = null;
        String domain = null;
        int atIndex = fquid.lastIndexOf("@");
        if (atIndex > 0 && atIndex != fquid.length() - 1) {
            uid = fquid.substring(0, atIndex);
            domain = fquid.substring(atIndex + 1);
            authLogger.finest("uid :... " + uid);
            authLogger.finest("domain is:.... " + domain);
        } else {
            authLogger.fine("inValid Response");
            authLogger.exiting("MessagingSSOAuthFilter:", " doFilter");
            chain.doFilter(request, response);
            return;
        }

        // 1. Set new session with user and domain name info
        HttpSession session = httpreq.getSession(true);

        // 1.1 Set my session cookie coz i got excellent SSO server
        Cookie sessionCookie = _messagingSSO.getSSOCookie(session, httpreq.getHeader("Host"));
        ((HttpServletResponse) response).addCookie(sessionCookie);
        Cookie tempCookie = null;

        // 1.2 set other session parameters
        session.setAttribute("uid", uid);
        // These attributes are set only on the new session created just above, which becomes the
        // session for this request.
        session.setAttribute("domainname", domain);
        session.setAttribute("com.sun.uwc.newsession", "true");

        // 1.3 Get remaining of header information. OPTIONAL
        tempCookie = null;
        // Header lookups are case-insensitive in the servlet API, so lowercase names match any
        // casing.
        String constant = "user-agent";
        String tempStr = httpreq.getHeader(constant);
        if (tempStr != null) {
            session.setAttribute("useragent", tempStr);
        }

        constant = "accept-language";
        tempStr = httpreq.getHeader(constant);
        if (tempStr != null) {
            session.setAttribute("acceptlang", tempStr);
        }

       constant = "accept-charset";
        tempStr =  httpreq.getHeader(constant);
        if (tempStr != null)
            session.setAttribute("charsetenc", tempStr);


        authLogger.fine("Valid Response");
        authLogger.exiting("MessagingSSOAuthFilter:", " doFilter");
        // The request continues with the new session in place.
        chain.doFilter(request, response);
        return;
    }
}
