/*
 * Entry view whose constructor forwards every request elsewhere instead of rendering. Rules are
 * tried in order: a gotoUri deep link; the calendar when forwardtodefview is "true" or a calid is
 * given; the calendar for anonymous users, flagged by parameter or session; otherwise the default
 * application chosen by redirectToDefApplication. A failed deep-link or calendar forward is logged
 * and falls through to the next rule, while a failed anonymous forward or default redirect goes to
 * the error page.
 */
package com.sun.uwc;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.RequestManager;
import com.meltatra.jato.view.ViewBeanBase;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.util.UWCLogger;

import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class UWCMainViewBean extends ViewBeanBase {
    
    public static final String PAGE_NAME="uwcmain";
    private static  final String CALENDAR_URI = "/calclient/DayView";
    private static final String AB_URI =
	"/abclient/AddressBook";
    private static final String MAIL_URI =
	"/mailclient/Mail";

    private static final String MAIL_APPLICATION =
			"mail";
    private static final String AB_APPLICATION =
			"addressbook";

    private Logger _uwcLogger = UWCLogger.getLogger("uwc");
    
    public UWCMainViewBean() {
	RequestContext requestContext = 
	    RequestManager.getRequestContext();
	HttpServletRequest request = requestContext.getRequest();
	// A deep link takes precedence over every other parameter.
	String deepURI = request.getParameter("gotoUri");
	if(deepURI!=null) {
	    try {
		UWCApplicationHelper.forwardToURL(requestContext, deepURI);
		return;
	    } catch (Exception e) {
		// On failure the request is not stopped; control continues to the calendar and later
		// rules.
		if (UWCApplicationHelper.IS_SEVERE_LVL_LOGGABLE)
		    _uwcLogger.severe("[UWCMainViewBean:forwardToURL"+
				      "(gotoUri) - "+e.getMessage());

	    }
	}
	String forwardToDefView = 
	    requestContext.getRequest().getParameter("forwardtodefview");
	String calid =
	    requestContext.getRequest().getParameter("calid");
	// A calid alone is enough to send the request to the calendar.
	if((forwardToDefView!=null &&
	    forwardToDefView.equals("true")) ||
	    calid!=null) {
	    try {
		// Set as a request attribute before forwarding so the calendar view reads it from the same
		// request.
		request.setAttribute("forwardtodefview", "true");
		UWCApplicationHelper.forwardToURL(requestContext,
						      CALENDAR_URI);
		return;
	    } catch (Exception e) {
		if (UWCApplicationHelper.IS_SEVERE_LVL_LOGGABLE)
		    _uwcLogger.severe("UWCMainViewBean:forwardToURL"+
				      "(forwardtodefview) - "+e.getMessage());
	    }
	}
	
	/* Check if we need to forward based on anon param */
	String anon = request.getParameter("anon");
	boolean forwardAnonView = false;
	if(anon != null && anon.equals("true")) {
	    forwardAnonView = true;
	}
	if (! forwardAnonView) {
	    /* Fall back to the anon flag stored in the session */
	    HttpSession ps = request.getSession(false);
	    // Without an existing session the session flag counts as not anonymous.
	    String anonInSession = (ps == null) ? null :
		(String) ps.getAttribute("anon");
	    if(anonInSession != null &&
	       anonInSession.equals("true")) {
		forwardAnonView = true;
	    }
	}
 	if (forwardAnonView) {
		String viewName = request.getParameter("view");		
		if(viewName!=null) {
	            // The requested view name is saved in the session under ceDefaultView before
	            // forwarding to the calendar.
	            request.getSession(false).setAttribute(
                                    "ceDefaultView",
                                    viewName);
       		}
		try {
	            request.setAttribute("forwardtodefview", "true");
		    UWCApplicationHelper.forwardToURL(requestContext,
						      CALENDAR_URI);
		    return;
		} catch (Exception e) {
		    if (UWCApplicationHelper.IS_SEVERE_LVL_LOGGABLE)
			_uwcLogger.severe("UWCMainViewBean:forwardToURI"+
					  " - "+e.getMessage());
		    UWCApplicationHelper.forwardToErrorPage(requestContext,
							    "cant-serve-request");
		    return;
		}
	}
	
	/* else */
	try {
	    redirectToDefApplication(requestContext);
	} catch (javax.servlet.ServletException e) {
	    // A ServletException from the redirect, which wraps a UWCException, ends at the generic
	    // error page.
	    UWCApplicationHelper.forwardToErrorPage(requestContext,
						    "cant-serve-request");
	}
    }
    
    /**
     * Only when application preferences exist does it pick a target from session flags, mail
     * first, then calendar, with the address book when neither flag is "true", including when both
     * are unset; missing preferences send the user to the server-misconfig error page.
     */
    private void redirectToDefApplication(RequestContext requestContext)
		throws ServletException {
	_uwcLogger.entering("UWCMain",
			  "redirectToDefApplication");

	/* Get the user prefference for default application */
	UWCUserHelper.getUserPrefModel(requestContext).getDefaultApplication();
	
	/* Get the app preference for all the applications */
	try {
	    if(UWCApplicationHelper.getApplicationPreferences()!=null) {
		/* Pick the first enabled service */
                HttpSession session = requestContext.getRequest().getSession(false);
		String isMailServiceEnabled = (String) session.getAttribute("mail.service.enabled");
                String isCalendarServiceEnabled = (String) session.getAttribute("calendar.service.enabled");

		if (isMailServiceEnabled != null && isMailServiceEnabled.equals("true")) {
			UWCApplicationHelper.forwardToURL(requestContext, MAIL_URI);
			return;
		} else if (isCalendarServiceEnabled != null && isCalendarServiceEnabled.equals("true")) {
			requestContext.getRequest().setAttribute("forwardtodefview", "true");
			UWCApplicationHelper.forwardToURL(requestContext, CALENDAR_URI);
			return;
		} else {
			requestContext.getRequest().setAttribute("forwardtodefview", "true");
			UWCApplicationHelper.forwardToURL(requestContext, AB_URI);
			return;
		}
		
	    } else {
		if (UWCApplicationHelper.IS_SEVERE_LVL_LOGGABLE)
		    _uwcLogger.severe("Couldn't find the uwcconfig");
		UWCApplicationHelper.forwardToErrorPage(requestContext, "server-misconfig");
	    }
	} catch (com.sun.uwc.common.UWCException e) {
	    // Converted to ServletException so the constructor's handler sends the user to the error
	    // page.
	    throw new ServletException("Error[UWCMain-redirectToDefApplication]: " + e.getMessage());
	}
	
	_uwcLogger.exiting("UWCMain",
			   "redirectToDefApplication");
    }
}
