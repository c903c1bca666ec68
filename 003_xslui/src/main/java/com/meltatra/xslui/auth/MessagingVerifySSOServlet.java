/*
 * Answers SSO verify calls from other applications with plain text lines. If the caller presents
 * this application's session cookie, the servlet checks that the client parameter matches the
 * address the filter stored in the session. If a user session exists there too, it replies with
 * user@domain. Otherwise it forwards the cookies to other applications' verify URLs and relays the
 * first valid reply.
 */
package com.meltatra.xslui.auth;

import com.meltatra.xslui.tools.PropertyReader;
import com.meltatra.xslui.ui.XSLServlet;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class MessagingVerifySSOServlet extends XSLServlet {

	public static final String CONFIG_FILENAME="xslauth.properties";
	public static final String CONFIG_DEFAULTDOMAIN="defaultdomain";

	private boolean _enabled=true;
	private MessagingSSO _messagingSSO=null;


	public void init(ServletConfig servletConfig) throws ServletException {
		// Set before super.init so that the base servlet loads the SSO settings file.
		_config_filename=CONFIG_FILENAME;
		super.init(servletConfig);
		PropertyReader props=super.getPropertyReader();
		
		_messagingSSO=new MessagingSSO(props);
		_enabled=_messagingSSO.isEnabled();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {

		ServletOutputStream out=response.getOutputStream();

		//check if enabled
		if(!_enabled) {
			_messagingSSO.sendError(out,"SSO disabled");
			return;
		}

		// get cookie
		Cookie[] cookies=request.getCookies();
		if(cookies!=null && cookies.length!=0) {
			// check if the client is the same
			String clientFromReq=request.getParameter(MessagingSSO.CLIENTIP);
			// Only the presence of the session cookie picks the branch; the container maps its
			// value to the session fetched below.
			if(_messagingSSO.hasSessionCookie(cookies)) {
				// if client doesnt match then send error
				HttpSession session=request.getSession(true);
				String client=(String)session.getAttribute(
					"com.meltatra.xslui.ui.clientIP");
				// Only the stored address is trimmed, and case is ignored; a missing parameter or
				// a missing stored address is rejected.
				if(clientFromReq==null || client==null || 
					(!client.trim().equalsIgnoreCase(clientFromReq))) {
					_messagingSSO.sendError(out,"IP addresses dont match");
					return;
				}
				// check if it exists in the session?
				UserSession userSession=
				  (UserSession)session.getAttribute("com.meltatra.xslui.ui.usersession");
				if(userSession==null) {
					_messagingSSO.sendError(out,"No valid cookie");
					return;
				}	
				String fqid=userSession.getUserId()+"@"
							+userSession.getDomain();
				_messagingSSO.sendSuccess(out,fqid,"plaintext");
				return;
			} else {
				// return error if remote server fails else relay
				Vector responses=_messagingSSO.verifySSO(cookies,
														 clientFromReq,false);
				if(responses==null) {
					_messagingSSO.sendError(out,"Remote Server sent an error");
				} else {
					_messagingSSO.relaySuccess(out,responses);
				}
				return;
			}
		} else {
			_messagingSSO.sendError(out,"No cookie in request");
			return;
		}
	}
}
