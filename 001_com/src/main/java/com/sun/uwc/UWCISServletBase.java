/*
 * Servlet base that checks an identity-token session on every request before handing off.
 * initializeRequestContext runs the base setup and then handleIdentityEnabledUWC. A token on the
 * application-wide invalid list logs the user out and is taken off the list. Otherwise the token
 * is revalidated only once 80 percent of the session's maximum inactive interval has passed since
 * the last recorded access, and a valid token resets that time. Any exception is logged as
 * warnings and the request proceeds.
 */
package com.sun.uwc;

import com.meltatra.jato.RequestContext;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenManager;
import com.sun.comclient.calendar.DateTime;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.util.UWCLogger;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

public class UWCISServletBase extends UWCServletBase {
    public static final String DEFAULT_MODULE_URL= "base";
    private final static String CLASS_NAME = "UWCISServletBase";
    public static String PACKAGE_NAME = 
	getPackageName(UWCISServletBase.class.getName());

    private Logger _uwcLogger = UWCLogger.getLogger("uwc");
    
    public void init(ServletConfig config) throws ServletException {
	super.init(config);
    }
    
    protected void initializeRequestContext(RequestContext requestContext) {
	super.initializeRequestContext(requestContext);
	handleIdentityEnabledUWC(requestContext);
	_uwcLogger.exiting(CLASS_NAME,"initializeRequestContext");
    }
	
    protected void handleIdentityEnabledUWC(RequestContext rc) {
	_uwcLogger.entering(CLASS_NAME,"handleIdentityEnabledUWC");
	// getSession(false) avoids creating a session; with no session the method does nothing but
	// log.
	HttpSession session = rc.getRequest().getSession(false);
	try {	
	    if(session!=null) {
		String ssoTokenId =
		    (String) session.getAttribute("identitytokenid");
		/* First check if token is in invalid list */
		Vector v = UWCApplicationHelper.getInvalidIdentityTokens();
		// The token is removed after logout, so each listed token forces one logout only.
		if(v.contains(ssoTokenId)) {
		    UWCUserHelper.logout(rc);
		    v.remove(ssoTokenId);
		    return;
		}
		/* Second check if last access  
		 * is time within last 'N' percent of Max session time.
		 * 80 percent is used.
		 */
		int permissibleInactiveTime=80;
		String lastAccessTimeStr = (String) 
		    session.getAttribute("identitylastaccessGMTtime");
		// On the first request the last-access time is seeded with now, so the 80 percent window
		// is counted from this request.
		if(lastAccessTimeStr==null) {
		    _uwcLogger.finest("lastAccessTimeStr is null ..."+
			"take current GMT time");
		    TimeZone gmt = TimeZone.getTimeZone("GMT");
		    lastAccessTimeStr = (new DateTime(gmt)).toISO8601();
		    session.setAttribute("identitylastaccessGMTtime",
					 lastAccessTimeStr);
		}
	
		TimeZone tz = TimeZone.getTimeZone("GMT");
		/* This is what was in session last time */
		DateTime lastAccessTime = new DateTime(lastAccessTimeStr,
						       tz);
		/* This is what is now */
		DateTime nowGMTTime = new DateTime(tz);
		
		boolean doSessionCheck = false;
		// Example: a 1800-second maximum gives 1800*80/100 = 1440 seconds, so revalidation starts
		// 24 minutes after the last recorded access; the integer division truncates.
		int maxSessionTimeInSec =  session.getMaxInactiveInterval();
		if(maxSessionTimeInSec >0) {
		    lastAccessTime.add(Calendar.SECOND,
				       (maxSessionTimeInSec*permissibleInactiveTime)/100);
		    if(nowGMTTime.equals(lastAccessTime) ||
		       nowGMTTime.after(lastAccessTime))
			doSessionCheck=true;
		} else {
		    // A zero or negative interval means no inactivity limit, so the token is checked on
		    // every request.
		    doSessionCheck=true;
		}

		if(doSessionCheck) {
		    /* check if this token is still active 
		     * & if so re-update last access time in session */
		    SSOTokenManager manager = SSOTokenManager.getInstance();
		    SSOToken ssoToken = manager.createSSOToken(ssoTokenId);
		    // Only a valid token refreshes the stored time; otherwise nothing changes and the next
		    // request checks again.
		    if(manager.isValidToken(ssoToken)) {
			ssoToken.setProperty("uwcstatus",
					     "active");
			session.setAttribute("identitylastaccessGMTtime",
					     nowGMTTime.toISO8601());
		    }
		}
	    }
	} catch (Exception  e) {
	    // Any failure, including parsing the stored time or token calls, is only logged, so a
	    // request is never blocked here.
	    _uwcLogger.warning(" SSO token "+
			       "validation/invalidation failed..");
	    _uwcLogger.warning(e.getMessage());
	}
	_uwcLogger.exiting(CLASS_NAME,"handleIdentityEnabledUWC");
    }
}
