/*
 * Servlet filter that tries to sign in a visitor who has no user session yet, using an SSO cookie
 * from another application. init loads the same properties file as the base filter and builds a
 * MessagingSSO from it. doFilter sets this application's SSO cookie and stores the client address
 * in the session for the verify servlet to check later. It then asks the other applications'
 * verify URLs about the request cookies. On a valid reply it puts the user and domain parsed from
 * the first line into session attributes. Every path ends by passing the request down the chain.
 */
package com.meltatra.xslui.auth;

import com.meltatra.xslui.tools.PropertyReader;
import com.meltatra.xslui.ui.Logging;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class MessagingSSOAuthFilter extends XSLAuthFilter {

	public static final String CONFIG_FILENAME="xslauth.properties";
	public static final String CONFIG_DEFAULTDOMAIN="defaultdomain";

	private String _defaultDomain=null;
	private boolean _enabled=true;
	private MessagingSSO _messagingSSO=null;

	// implemented filter methods
	public void init(FilterConfig filterConfig) throws ServletException {
		// The file name must be set before super.init, which loads it into the PropertyReader read
		// below.
		_config_filename=CONFIG_FILENAME;
		super.init(filterConfig);
		PropertyReader props=super.getPropertyReader();

		_defaultDomain=props.getStringProperty(CONFIG_DEFAULTDOMAIN,
											   "domain.example");

		_messagingSSO=new MessagingSSO(props);
		_enabled=_messagingSSO.isEnabled();

	}

	public void doFilter(ServletRequest req, ServletResponse res,
							   FilterChain chain)
						throws IOException, ServletException {

		if(!_enabled) {
			chain.doFilter(req,res);
			return;
		}

		HttpServletRequest request=(HttpServletRequest)req;
		// Creating the session here provides the session id that goes into the SSO cookie.
		HttpSession session=request.getSession(true);
		Cookie myCookie=null;

		UserSession userSession=(UserSession)session.getAttribute(
					"com.meltatra.xslui.ui.usersession");

		// if already logged in, just continue executing the chain
		if(userSession!=null){
			chain.doFilter(req,res);
			return;
		}

		// get Set-Cookie ready
		myCookie=_messagingSSO.getSSOCookie(session);
		((HttpServletResponse)res).addCookie(myCookie);


		//get Client info from request and save in session
		String sourceIP=req.getRemoteAddr();
		session.setAttribute("com.meltatra.xslui.ui.clientIP",sourceIP);

		// deal with Set-cookies
		Vector response=null;
		Cookie[] cookies=null;
		cookies=request.getCookies();
		if(cookies==null|| cookies.length==0) {
			chain.doFilter(req,res);
			return;
		}

		// true skips this application's own cookie, so only other applications are asked to
		// verify.
		response=_messagingSSO.verifySSO(cookies,sourceIP,true);

		// deal with response
		if(response==null) {
			chain.doFilter(req,res);
			return;
		}

		// extract uid and domain from response
		String uidResp=(String)response.elementAt(0);
		String adminResp=(String)response.elementAt(1);
		String uid=null;
		String domain=null;
		char comma='=';
		char at='@';
		int i=uidResp.indexOf(comma);
		if(i<=0 || i==(uidResp.length()-1)) {
			chain.doFilter(req,res);
			return;
		}
		String s=uidResp.substring(i+1);
		// lastIndexOf lets the user part itself contain '@'. An empty uid or an empty domain
		// leaves the request unauthenticated.
		int j=s.lastIndexOf(at);
		if(j<=0 || j==(s.length()-1)) {
			chain.doFilter(req,res);
			return;
		}
		uid=s.substring(0,j);
		domain=s.substring(j+1);
		Logging.trace(Logging.AUTH,
			     "MessagingSSOAuth: login from "+uid);

		// update session
		session.setAttribute("uid",uid);
		session.setAttribute("domainname",domain);
		Logging.trace(Logging.AUTH,
			      "MessagingSSOAuthFilter: user "+uid+"@"+domain+ " authenticated");
		chain.doFilter(req,res);
 	}

	public void destroy() {
	}

}
