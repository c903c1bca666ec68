package com.sun.uwc.abclient;

import com.meltatra.xslui.auth.ABUserSessionFactory;
import com.meltatra.xslui.auth.UserSession;
import com.sun.uwc.common.auth.AuthFilter;
import com.sun.uwc.common.util.UWCLogger;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Filter that prepares the Address Book user session and forwards to the
 * Address Book init page when the Address Book is not yet initialized.
*/
public class  ABInitFilter  extends  AuthFilter 
{
    private Preferences _preferences;
    private static final String CLASS_NAME = "ABInitFilter";
    private static Logger _abLogger = UWCLogger.getLogger("uwc.abclient");
    // default constructor
    public ABInitFilter() 
    {
    }   
    
    /**
     * init this <code>ABInitFilter<code> instance. 
     * Delegates to the superclass and keeps its preferences.
     * @param filterConfig is the <code>FilterConfig</code> of this filter
     * @exception ServletException if there is an error
     */

    public void init(FilterConfig filterConfig) throws ServletException 
    {
	
	super.init(filterConfig);
	_preferences = super.getPreferences();
	
    }

    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) 
		throws ServletException, IOException 
    {
	_abLogger.entering(CLASS_NAME,"doFilter");
	HttpSession session = ((HttpServletRequest) req).getSession(false);
	if (session == null)
	{
	    _abLogger.warning("Session is not created, user not authenticated!!");
		req.setAttribute("integration","true");
        chain.doFilter(req, resp);
        return;
	}
	
	UserSession us = (UserSession) session.getAttribute("com.meltatra.xslui.ui.usersession");
	if(us != null)
	{
	    _abLogger.warning("Address Book session already set!!");
	    chain.doFilter(req, resp);
	    return;
	}

	// Get authenticated session here 
	if ( (us == null) && (session != null))
	{
	    _abLogger.info(" --- Creating ABUserSession --- ");
	    us = (new ABUserSessionFactory()).newUserSession(session);
	}
	
	// if user session is still null then am not proceeding with Address Book
	if(us == null)
	{   
	    _abLogger.warning("Failed in preparing Address Book!!");
	    chain.doFilter(req, resp);
	    return;
	}
	session.setAttribute("com.meltatra.xslui.ui.usersession", us);
	session.setAttribute("integration","true");

	String flag = (String) session.getAttribute("sunAbInitialized");
	_abLogger.fine(" What is sunAbInitialized: " + flag);
	if ((flag != null) && flag.equals("true"))
	{
	    _abLogger.exiting(CLASS_NAME,"doFilter");
	    chain.doFilter(req, resp);
	    return;
	}

	initializeABPrefs(session, (HttpServletRequest) req, (HttpServletResponse) resp);
	if (!resp.isCommitted())
	{
	    chain.doFilter(req, resp);
	}
    }

    public void initializeABPrefs(HttpSession session, HttpServletRequest request, HttpServletResponse response)
    {
	_abLogger.entering(CLASS_NAME,"initializeABPrefs");

	String targetURI = request.getRequestURI();
	String contextPath = request.getContextPath();
	if (contextPath != null && !contextPath.equals("/"))
	{
	    targetURI = targetURI.substring(contextPath.length());
	}

	String queryString = request.getQueryString();
	if (queryString != null)
	{
	    targetURI += "?" + URLEncoder.encode(queryString);
	}

	try
	{
	     request
              .getRequestDispatcher("/abclient/ABInit"+"?gotoUri="+targetURI)
              .forward(request, response);
	}
	catch (Exception e)
	{
	    _abLogger.severe("Error - " + e.getMessage());
	    _abLogger.exiting(CLASS_NAME,"initializeABPrefs");
	    return;
	}
    }
 
    /*
     * Nothing to clean up.
     */
    public void destroy() 
    {
    }
}
