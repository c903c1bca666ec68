/*
 * Holds the single-sign-on settings read under the "messagingsso." prefix and calls remote verify
 * URLs over HTTP. The constructor builds this application's cookie name as appprefix-appid, a
 * cookie template with the configured domain and path, and a map from each other application's
 * cookie name to its verify URL. verifySSO walks the request cookies and calls the matching verify
 * URL with the cookie value and the client address. It returns the first response that passes
 * isCredValid. The send and relay methods write plain key=value lines for the verify servlet's
 * callers.
 */
package com.meltatra.xslui.auth;

import com.meltatra.xslui.tools.PropertyReader;
import com.meltatra.xslui.ui.Logging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;

/**
 * This class deals with vertical SSO in Messaging.
 */

public class MessagingSSO {

	public static final String CONFIG_SSO_PREFIX="messagingsso.";
	public static final String CONFIG_ENABLE="enable";
	public static final String CONFIG_SESSIONCOOKIE="sessioncookie";
	public static final String CONFIG_APPPREFIX="appprefix";
	public static final String CONFIG_APPID="appid";
	public static final String CONFIG_COOKIEDOMAIN="cookiedomain";
	public static final String CONFIG_COOKIEPATH="cookiepath";
	/**
	 * Key suffix: each property named messagingsso.<appid>.url registers a verify URL for that
	 * application id.
	 */
	public static final String CONFIG_URL=".url";
	public static final String CONFIG_DEFAULTDOMAIN="defaultdomain";
	public static final String CLIENTIP="client";

	private String _defaultDomain=null;
	private boolean _enabled=true;
	private String _appPrefix=null;
	private String _appID=null;
	private String _mySSOCookieName=null;
	private Cookie _ssoCookie=null;
	private String _sessionCookieName=null;
	/**
	 * Maps a cookie name (appprefix-appid) to the URL that verifies it; only entries with a
	 * non-empty URL are stored.
	 */
	private HashMap _verifySSOMap=null;


	public MessagingSSO(PropertyReader reader) {
		_enabled=reader.getBooleanProperty(CONFIG_SSO_PREFIX+CONFIG_ENABLE,
													  "true");
		_sessionCookieName=reader.getStringProperty(CONFIG_SSO_PREFIX+
													CONFIG_SESSIONCOOKIE,
													"JSESSIONID");
		_appPrefix=reader.getStringProperty(CONFIG_SSO_PREFIX+
											CONFIG_APPPREFIX,"ssogrp1");
		_appID=reader.getStringProperty(CONFIG_SSO_PREFIX+CONFIG_APPID,"iabs");
		// Example: the defaults give the cookie name "ssogrp1-iabs".
		_mySSOCookieName=_appPrefix+"-"+_appID;
		String cookieDomain=reader.getStringProperty(CONFIG_SSO_PREFIX+
													 CONFIG_COOKIEDOMAIN,
													 "domain.example");
		String cookiePath=reader.getStringProperty(CONFIG_SSO_PREFIX+
												   CONFIG_COOKIEPATH,"/");
		// Template only: getSSOCookie clones it for each session, so this shared instance keeps
		// its empty value.
		_ssoCookie=new Cookie(_mySSOCookieName,"");
		_ssoCookie.setDomain(cookieDomain);
		_ssoCookie.setPath(cookiePath);

		// read list of Verify SSO URLs
		_verifySSOMap=new HashMap();
		for(Enumeration verifySSOHosts=
				reader.getKeyProperty(CONFIG_SSO_PREFIX,CONFIG_URL);
			verifySSOHosts.hasMoreElements();) {
			// Each element is used as an app id: the URL is read back from
			// messagingsso.<appid>.url and the cookie name is built as appprefix-appid.
			String appid=(String)verifySSOHosts.nextElement();
			String url=reader.getStringProperty(CONFIG_SSO_PREFIX+appid+
													 CONFIG_URL,"");
			String cookieName;
			cookieName=_appPrefix+"-"+appid;
			if(url!=null && url.length()>0 ) {
				Logging.trace(Logging.AUTH,
				   "Associating cookie "+cookieName+" with verify URL "+url);
				_verifySSOMap.put(cookieName,url);
			}
		}
	}

	public boolean isEnabled() {
		return _enabled;
	}

	/**
	 * Get cookies from request
	 * if there is a SSO cookie: interact with VerifySSO
	 */

	public Vector verifySSO(Cookie[] cookies, String clientIP,
							boolean ignoreMyCookie) {
		// Returns null when SSO is disabled, there are no cookies, or no verify call yields a
		// valid response. Cookies are tried in request order and the first valid response wins.
		if(!_enabled) return null;
		if(cookies==null || cookies.length==0) return null;
		String currConnURL=null;
		String cookieName=null;
		boolean isMySSOCookie=false;
		Vector responses=null;

		int numCookies=cookies.length;
		for(int i=0; i<numCookies; i++) {

			cookieName=cookies[i].getName();
			Logging.trace(Logging.AUTH,"Got cookie:"+cookieName);
			isMySSOCookie = _mySSOCookieName.equals(cookieName)? true:false;
			// When ignoreMyCookie is set, this application's own cookie is skipped and only other
			// applications are asked.
			if(isMySSOCookie && ignoreMyCookie) {
				continue;
			}
			currConnURL=(String)_verifySSOMap.get(cookieName);
			if(currConnURL!=null) {
				currConnURL += CLIENTIP+"="+encodeParam(clientIP);
				String cookieValue=cookies[i].getValue();
				// This application's own cookie holds a session id set by getSSOCookie, so its
				// value is sent under the session cookie name; other cookies are forwarded under
				// their own names.
				if(isMySSOCookie) {
					responses=verifyOneSSO(currConnURL,_sessionCookieName,
										   cookieValue);
				 } else {
				 	responses=verifyOneSSO(currConnURL,cookieName,cookieValue);
				 }
				 if(responses!= null && responses.size() >=2) {
				 	if(isCredValid(responses)) {
						return responses;
				 	}
				 }
			}
		}
		return null;
	}

	public Cookie getSSOCookie(HttpSession session) {
		// Cloning keeps the configured domain and path while the value becomes this session's id.
		Cookie sso=(Cookie)_ssoCookie.clone();
		sso.setValue(session.getId());
		return sso;
	}

	public final void sendSuccess(ServletOutputStream out,
								  String username, String authtype)
								  throws IOException {
		out.println("fquid="+username);
		out.println("authtype="+authtype);
	}

	public final void relaySuccess(ServletOutputStream out,
									Vector responses)
									throws IOException {
		for(int i=0; i<responses.size(); i++) {
			out.println((String)(responses.elementAt(i)));
		}
	}

	public final void sendError(ServletOutputStream out,
									String errorMessage)
									throws IOException {
		out.println("Error="+errorMessage);
	}

	/**
	 * The array must not be null; the verify servlet calls this only after checking that.
	 */
	public final boolean hasSessionCookie(Cookie[] cookies) {
		boolean hasSessionCookie;
		int numCookies=cookies.length;
		for(int i=0; i<numCookies; i++) {
			String cookieName=cookies[i].getName();
			hasSessionCookie=_sessionCookieName.equals(cookieName) ?
							 true:false;
			if(hasSessionCookie) return true;
		}
		return false;
	}


	//private stuff
	private static String encodeParam(String value) {
		try {
			// String.valueOf turns a null address into the text "null" before encoding; UTF-8 is
			// supported on every Java platform, so the catch is not reached in practice.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch(UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * Sends a GET with a single Cookie header name=value and collects the response body line by
	 * line. Any exception, including the IOException that getInputStream throws on an error
	 * status, yields null, and so does an empty body.
	 */
	private Vector verifyOneSSO(String messageURL,
								String sessionCookie,
								String sessionId) {
		Vector v=new Vector();
		Logging.trace(Logging.AUTH,"Connecting to: "+messageURL);
		try {
			URL u;
			u = new URL(messageURL);
			HttpURLConnection conn=(HttpURLConnection)u.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Accept-Language","en");
			String cookie=sessionCookie+"="+sessionId;
			Logging.trace(Logging.AUTH,"Cookie => "+sessionCookie);
			conn.setRequestProperty("Cookie",cookie);

			BufferedReader in=null;
			try {
				in = new BufferedReader(
						new InputStreamReader(conn.getInputStream()));
				String line=null;
				Logging.trace(Logging.AUTH,"Reading from: "+messageURL);
				while((line=in.readLine())!=null) {
					v.addElement(line);
					Logging.trace(Logging.AUTH,"Recvd: "+line);
				}
			} finally {
				// The nested finally makes disconnect run even if closing the reader throws.
				try {
					if(in!=null) in.close();
				} finally {
					conn.disconnect();
				}
			}
		} catch(Exception e) {
			Logging.trace(Logging.AUTH,
							   "VerifySSO Exception: "+e.getMessage());
			return null;
		}
		// if empty result, return null
		if(v.size()<=0) v=null;
		return v;
	}

	/**
	 * A response is valid when it has at least two lines and no line contains "error" in any
	 * letter case. Example: "fquid=a@b", "authtype=plaintext" passes, while "Error=SSO disabled"
	 * fails.
	 */
	private boolean isCredValid(Vector resp) {
		boolean authOK=true;
		String currline;
		if(resp!=null && resp.size()>=2) {
			for(int i=0; i<resp.size(); i++) {
				currline=(String)resp.elementAt(i);
				currline=currline.toLowerCase();
				if(currline.indexOf("error")!=-1) {
					authOK=false;
					break;
				}
			}
		} else authOK=false;
		return authOK;
	}


}
