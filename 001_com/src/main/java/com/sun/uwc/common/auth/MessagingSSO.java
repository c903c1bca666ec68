package com.sun.uwc.common.auth;

import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;

/**
 * This class contains helper functions for Messaging SSO
 */
public class MessagingSSO {

    public static final String UWC_AUTH = "uwcauth.";
    public static final String CONFIG_SSO_PREFIX = "messagingsso.";
    public static final String CONFIG_ENABLE = "enable";
    public static final String CONFIG_SESSIONCOOKIE = "sessioncookie";
    public static final String CONFIG_APPPREFIX = "appprefix";
    public static final String CONFIG_APPID = "appid";
    public static final String CONFIG_COOKIEDOMAIN = "cookiedomain";
    public static final String CONFIG_COOKIEPATH = "cookiepath";
    public static final String CONFIG_URL = ".url";
    public static final String CONFIG_DEFAULTDOMAIN = "defaultdomain";
    public static final String CLIENTIP = "client";
    static Logger ssoLogger = UWCLogger.getLogger("uwc.common.auth");
    private String _defaultDomain = null;
    private boolean _enabled = true;
    private String _appPrefix = null; //By default this is 'ssogrp1' and used in mysso cookie
    private String _appID = null; //By default this is 'uwc' and used in mysso cookie
    private String _mySSOCookieName = null;
    private Cookie _ssoCookie = null;   // SSO SessionCookie
    private String _sessionCookieName = null;
    private HashMap _verifySSOMap = null; // hash map of SSO cookie name = URL, where sso URL need to be validated

    public MessagingSSO(Preferences config) {
        ssoLogger.fine("Read Messaging SSO Properties....");

        // 1. Get if messaging SSO is enabled is set in properties
        _enabled = config.getBoolean(UWC_AUTH + CONFIG_SSO_PREFIX + CONFIG_ENABLE, false);
        ssoLogger.finest("enabled is : " + _enabled);

        // 2. what is the sessioncookie name
        _sessionCookieName = config.get(UWC_AUTH + CONFIG_SESSIONCOOKIE, "JSESSIONID");
        ssoLogger.finest("sessionCookieName is : " + _sessionCookieName);

        // 3. Messaging Server Cookie appPrefix
        _appPrefix = config.get(UWC_AUTH + CONFIG_APPPREFIX, "ssogrp1");
        if (_appPrefix != null) {
            _appPrefix = _appPrefix.trim();
        }
        ssoLogger.finest("appPrefix is : " + _appPrefix);

        // 5. Messaging Server Cookie appID
        _appID = config.get(UWC_AUTH + CONFIG_APPID, "uwc");
        ssoLogger.finest("appID is : " + _appID);

        //Messaging Server Cookie
        _mySSOCookieName = _appPrefix + "-" + _appID;

        //6. Messaging Server Cookie use for its own sso session
        String cookieDomain = config.get(UWC_AUTH + CONFIG_COOKIEDOMAIN, "domain.example");
        ssoLogger.finest("cookieDomain is : " + cookieDomain);

        // 7. Messaging Server Cookie path
        String cookiePath = config.get(UWC_AUTH + CONFIG_SSO_PREFIX + CONFIG_COOKIEPATH, "/");
        _ssoCookie = new Cookie(_mySSOCookieName, "");
        _ssoCookie.setDomain(cookieDomain);
        _ssoCookie.setPath(cookiePath);

        // 7. validate list
        _verifySSOMap = new HashMap();
        String[] prefixes = UWCPreferences.getKeyProperty(config, CONFIG_SSO_PREFIX, CONFIG_URL);
        for (int idx = 0; idx < prefixes.length; idx++) {
            String validKey = prefixes[idx];
            String validCookieUrl = config.get(CONFIG_SSO_PREFIX + validKey + CONFIG_URL, "");
            // There can be more than one type of cookies for the same app  therefore.
            String validCookieName = _appPrefix + "-" + validKey;
            if (validCookieUrl != null && validCookieUrl.length() > 0) {
                _verifySSOMap.put(validCookieName, validCookieUrl);
            }
        }
        ssoLogger.finest("verifySSOMap is : " + _verifySSOMap.toString());

    }

    public boolean isEnabled() {
        return _enabled;
    }

    /**
     * Verifies the SSO Cookies with all known servers
     */
    public Vector verifySSO(Cookie[] cookies, String clientIP, boolean ignoreSessionCookie) {
        ssoLogger.entering("MessagingSSO:", " verifySSO");
        if (!_enabled) {
            ssoLogger.exiting("MessagingSSO:", " verifySSO");
            return null;
        }
        if (cookies == null || cookies.length == 0) {
            ssoLogger.finest("SSO  Cookies are null");
            ssoLogger.exiting("MessagingSSO:", " verifySSO");
            return null;
        }

        int cookieCount = cookies.length;
        boolean isMySSOCookie = false;
        boolean valid = false;
        Vector verifyForm = null;
        String validCookieUrl = null;

        for (int i = 0; i < cookieCount; i++) {
            String cookieName = cookies[i].getName();
            ssoLogger.finest("cookieName:" + cookieName);

            // Does the cookie belong to me
            isMySSOCookie = _mySSOCookieName.equals(cookieName);
            // If Hell bent on ignoring my SSO Cookie. Skip it
            if (isMySSOCookie && ignoreSessionCookie) {
                continue;
            }

            validCookieUrl = (String) _verifySSOMap.get(cookieName);
            if (validCookieUrl != null) {
                ssoLogger.finest("Validate cookie" + cookieName + " from:" + validCookieUrl);
                // prepare the URL + clientip and the cookie name and cookie value to be sent
                validCookieUrl = validCookieUrl + CLIENTIP + "=" + URLEncoder.encode(String.valueOf(clientIP));
                if (isMySSOCookie) {
                    verifyForm = verifyOneSSO(validCookieUrl, _sessionCookieName, cookies[i].getValue());
                } else {
                    verifyForm = verifyOneSSO(validCookieUrl, cookieName, cookies[i].getValue());
                }

                valid = (verifyForm != null && verifyForm.size() >= 2) && isCredValid(verifyForm);
                if (valid) {
                    ssoLogger.fine("SSO cookie:" + cookieName + " Valid");
                    break;
                }
            }
        } // end of for loop

        if (!valid) {
            verifyForm = null;
        }



        ssoLogger.exiting("MessagingSSO:", " verifySSO");
        return verifyForm;
    }

    public Cookie getSSOCookie(HttpSession session) {
        Cookie ssoCookie = (Cookie) _ssoCookie.clone();
        ssoCookie.setValue(session.getId());
        return ssoCookie;
    }

    /*
     * If the request is from different domain then this doesnt works because
     * of cross domain limitation
     */
    public Cookie getSSOCookie(HttpSession session, String serverName) {

        Cookie ssoCookie = (Cookie) _ssoCookie.clone();
        if (serverName.indexOf(ssoCookie.getDomain()) == -1) {
            ssoCookie.setDomain("");
        }
        ssoCookie.setValue(session.getId());
        ssoLogger.finest("cookie setting:" + ssoCookie.getDomain());
        ssoLogger.finest("cookie setting:" + ssoCookie.toString());


        return ssoCookie;
    }

    /**
     * Responds to the other servlet with success
     */
    public final void sendSuccess(ServletOutputStream out, String fquid, String authtype)
            throws IOException {
        out.println("fquid=" + fquid);
        out.println("authtype=" + authtype);
    }

    /**
     * Sends the content of vector which came from the other system
     * directly to the response of Message server
     */
    public final void relaySuccess(ServletOutputStream out, Vector forms)
            throws IOException {
        for (int i = 0; i < forms.size(); i++) {
            out.println((String) forms.elementAt(i));
        }
    }

    /**
     * Send error in response 
     */
    public final void sendError(ServletOutputStream out, String errorMessage)
            throws IOException {
        ssoLogger.severe("sending the following error to messagingserver:" + errorMessage);
        out.println("Error=" + errorMessage);
    }

    /**
     * Determines if the request has sessionCookie
     */
    public final boolean hasSessionCookie(Cookie[] cookies) {
        int cookieCount = cookies.length;
        for (int i = 0; i < cookieCount; i++) {
            if (_sessionCookieName.equals(cookies[i].getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Vector contains the string of response
     */
    private Vector verifyOneSSO(
            String verifyThisUrl,
            String cookieName,
            String cookieValue) {
        Vector verifyForm = new Vector();
        String inputLine = null;
        HttpURLConnection urlcon = null;
        BufferedReader in = null;
        try {
            URL verifySSOURL = new URL(verifyThisUrl);
            urlcon = (HttpURLConnection) verifySSOURL.openConnection();
            urlcon.setDoOutput(true);
            urlcon.setDoInput(true);
            urlcon.setRequestMethod("GET");
            urlcon.setRequestProperty("Accept-Language", "en");
            urlcon.setRequestProperty("Cookie", cookieName + "=" + URLEncoder.encode(cookieValue));
            in = new BufferedReader(new InputStreamReader(urlcon.getInputStream()));
            inputLine = null;
            while ((inputLine = in.readLine()) != null) {
                verifyForm.addElement(inputLine);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (urlcon != null) {
                urlcon.disconnect();
            }
        }
        if (verifyForm.size() <= 0) {
            verifyForm = null;
        }

        return verifyForm;
    }

    /**
     * Vector first parameter has to be fquid=user@domain and
     * second should be authtype=plaintext
     */
    private boolean isCredValid(Vector form) {
        boolean isValid = true;
        if (form != null && form.size() >= 2) {
            int size = form.size();
            for (int i = 0; i < size; i++) {
                if (((String) form.elementAt(i)).toLowerCase().indexOf("error") != -1) {
                    isValid = false;
                    break;
                }
            }
        } else {
            isValid = false;
        }
        return isValid;
    }
}
