package com.sun.uwc.common.auth;

import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCPreferences;

import java.io.IOException;
import java.util.Vector;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class MessagingVerifySSOServlet extends HttpServlet {

    private boolean _enabled = true;
    private MessagingSSO _messagingSSO = null;
    private UWCPreferences _authConfig = null;
    private Logger _uwcLogger = UWCLogger.getLogger("uwc");

    /**
     *  Initialize global variables
     */
    public void init(ServletConfig config)
            throws ServletException {
        try {
            _authConfig = UWCApplicationHelper.getApplicationAuthPreferences();
        } catch (UWCException e) {
            throw new ServletException("Error in loading the authentication configuration:" + e.getMessage());
        }
        if (_authConfig == null) {
            throw new ServletException("Error in loading the authentication configuration file");
        }

        _messagingSSO = new MessagingSSO(_authConfig);
        _enabled = _messagingSSO.isEnabled();
    }

    /**
     * Answers an SSO verification request with the user of the session
     * or with the result of verifying the SSO cookies remotely.
     */
    public void doGet(HttpServletRequest httpreq, HttpServletResponse httpres)
            throws ServletException, IOException {

        //1. write to the other system
        ServletOutputStream out = httpres.getOutputStream();

        // 2. Allow processing only if SSO is enabled
        if (!_enabled) {
            _messagingSSO.sendError(out, "SSO disabled");
            return;
        }

        Cookie[] cookies = httpreq.getCookies();
        if (cookies == null || cookies.length == 0) {
            _messagingSSO.sendError(out, "No cookie in request");
            return;

        }
        String clientIP = httpreq.getParameter(MessagingSSO.CLIENTIP);

        //check if i have my own session cookie in my tree
        if (_messagingSSO.hasSessionCookie(cookies)) {
            HttpSession session = httpreq.getSession(false);
            if (session == null) {
                _messagingSSO.sendError(out, "No valid session");
                return;
            }

            // If the option is set then do IP validation for the UWCSessionCookie
            if (_authConfig.getBoolean(MessagingSSO.CONFIG_SSO_PREFIX + "ipsecurity", true)) {
                // 1. If client ip address is null then return error message
                if (clientIP == null) {
                    _messagingSSO.sendError(out, "IP addresses dont match");
                    return;
                }
                // or the ip was present in 'clientIP' attribute in session and in request is different THEN BAIL OUT. Hacker alert
                String sessionClientIP = (String) session.getAttribute("clientIP");
                if ((sessionClientIP == null) || (!sessionClientIP.trim().equalsIgnoreCase(clientIP))) {
                    _messagingSSO.sendError(out, "IP addresses dont match");
                    return;
                }
            }

            String domain = (String) session.getAttribute("domainname");
            String uid = (String) session.getAttribute("uid");
            if (uid == null) {
                _messagingSSO.sendError(out, "No valid session");
                return;
            }
            String fquid = uid + "@" + domain;
            _uwcLogger.info("Sending this to Messaging server:" + fquid);
            _messagingSSO.sendSuccess(out, fquid, "plaintext");

        } // end of if (has session Cookie)
        else {
            Vector resultForm = _messagingSSO.verifySSO(cookies, clientIP, false);
            if (resultForm == null) {
                // Server not set error
                _messagingSSO.sendError(out, "Remote Server sent an error");
            } else {
                _messagingSSO.relaySuccess(out, resultForm);
            }
        }
    }
}
