/*
 * Front servlet for the calendar client module. For each request, initializeRequestContext
 * installs a view bean manager for this package; onInitializeHandler then opens the calendar store
 * for non-anonymous users and calls initCalSession. initCalSession sets up preferences and
 * calendar lists once per HTTP session, marking this with a session attribute, and builds a calid
 * query for anonymous access. forwardToDefaultView then forwards to a day, week, month or year
 * URL, but only when the request attribute "forwardtodefview" is "true". Failures in these steps
 * forward to the "server-misconfig" error page.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.RequestContextImpl;
import com.meltatra.jato.RequestHandler;
import com.meltatra.jato.ViewBeanManager;
import com.sun.uwc.UWCServletBase;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.CalUserPreferencesModel;
import com.sun.uwc.common.model.CalendarExecutionModelContext;
import com.sun.uwc.common.util.UWCLogger;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class CalModuleServlet extends com.sun.uwc.UWCServletBase {

    private static Logger _calLogger =
        UWCLogger.getLogger("uwc.calclient.view");

    public static final String DEFAULT_MODULE_URL = "/calclient";

    /**
     * Derived from this class's name by getPackageName and passed to each ViewBeanManager created
     * per request.
     */
    public static String PACKAGE_NAME = getPackageName(CalModuleServlet.class.getName());

    private boolean _isAnonymous = false;

    /**
     * Fallback key into CALVIEW_URL_MAP when the requested view is not a known key.
     */
    private String DEFAULT_CAL_VIEW = "dayview";

    /**
     * Filled in init with lowercase keys and read with case-sensitive lookups, so "DayView" is not
     * found and falls back to "dayview".
     */
    private static HashMap CALVIEW_URL_MAP = new HashMap();

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        CALVIEW_URL_MAP.put("dayview", "/calclient/DayView");
        CALVIEW_URL_MAP.put("weekview", "/calclient/WeekView");
        CALVIEW_URL_MAP.put("monthview", "/calclient/MonthView");
        CALVIEW_URL_MAP.put("yearview", "/calclient/YearView");

    }

    protected void initializeRequestContext(RequestContext reqCtx) {
        super.initializeRequestContext(reqCtx);
        // A new manager is created for each request context, so view beans are resolved within
        // this module's package.
        ViewBeanManager rm = new ViewBeanManager(reqCtx,PACKAGE_NAME);
        //need to set the ViewBeanManager
        ((RequestContextImpl)reqCtx).setViewBeanManager(rm);
        _isAnonymous = false;
    }

    protected void onInitializeHandler(RequestContext reqCtx,
                                       RequestHandler handler)
        throws ServletException {
        //call super
        super.onInitializeHandler(reqCtx,handler);

        // Check to see if this module is accessed anonymously
        boolean isAnonymous = isAnonymousRequest(reqCtx);
        // calendar model needs to be initialized for non-anonymous user
        if(!isAnonymous) {
            //get the calendar session
            try {
                UWCUserHelper.getCalStore(reqCtx,true);
                if(_calLogger.isLoggable(Level.INFO)){
                    _calLogger.info("[----- Obtained Calendar Session -------]");
                }
            } catch (Exception exc) {
                if(_calLogger.isLoggable(Level.SEVERE)){
                    _calLogger.severe("Error[onBeforeRequest:getCalStore] " + exc.getMessage() );
                }
                UWCApplicationHelper.forwardToErrorPage(reqCtx, "server-misconfig");
            }
        }
        // initialize the caleder details in the session
        initCalSession(reqCtx);
    }

    /**
     * Returns calclient module URL
     */
    public String getModuleURL() {
        String us = super.getModuleURL();
        if (us != null) return us;
        return DEFAULT_MODULE_URL;
    }

    /**
     * The request parameter "anon" is checked first; otherwise the existing session's "anon"
     * attribute must equal "true". No session is created here.
     */
    private boolean isAnonymousRequest(RequestContext reqCtx) {
        String anon = reqCtx.getRequest().getParameter("anon");
        if (anon != null && anon.equals("true"))
            return true;
        HttpSession session = reqCtx.getRequest().getSession(false);
        anon = (String) session.getAttribute("anon");
        return anon != null && anon.equals("true");
    }


    private void initCalSession(RequestContext reqCtx) {
        HttpServletRequest request = reqCtx.getRequest();
        HttpSession session = request.getSession(false);
        // A non-null value means preference and calendar setup has already been done for this
        // session.
        String isInit = (String)session.getAttribute("com.sun.uwc.calclient.init");
        boolean isAnonymous = isAnonymousRequest(reqCtx);
        String queryParams = null;
        // get the calendar user prefs model
        CalUserPreferencesModel prefModel = UWCUserHelper.getCalUserPrefModel(reqCtx);
        String defView = null;
        try {
            // initialize the preferences only once.
            if(isInit==null) {
                // setup the calendar models for the session
                prefModel.initializeCalendarPreferences();
                if(_calLogger.isLoggable(Level.INFO))
                   _calLogger.info("[----- Initialized the Calendar Preferences -------]");
                // For anonymous access, a session "view" becomes the default view; otherwise the
                // request's view and tzid are copied to the session as ceDefaultView and
                // ceSingleCalendarTZID.
                if(isAnonymous) {
                    defView = (String)session.getAttribute("view");
                    if(defView==null) {
                        defView = request.getParameter("view");
                        if(defView !=null)
                            session.setAttribute("ceDefaultView", defView);
                    }
                    String tzid = (String)session.getAttribute("tzid");
                    if(tzid==null) {
                        tzid = request.getParameter("tzid");
                        if(tzid!=null) {
                            session.setAttribute("ceSingleCalendarTZID", tzid);
                        }
                    }
                } else {
                    // Initialize the other calendars in the session as well
                    UWCUserHelper.getCalendarListModel(reqCtx)
                        .execute(new CalendarExecutionModelContext(CalendarExecutionModelContext.LOAD_MY_CALENDARS_CONTEXT));
                    if(_calLogger.isLoggable(Level.INFO))
                        _calLogger.info("[----- Initialized Calendars in the session -------]");
                }
                // Set only after setup succeeds, so an exception before this point leaves it unset
                // and setup is retried on the next request.
                session.setAttribute("com.sun.uwc.calclient.init","true");
            }

            // build the calendar query for anonymous access
            if(isAnonymous) {
                // Example: calid "a;b" gives "calid=a;b&caltype=temporaryCalendars", while "a"
                // gives just "calid=a".
                String calid = request.getParameter("calid");
                if (calid == null)
                  calid = (String)session.getAttribute("calid");
                if(calid!=null) {
                    queryParams = "calid"+"="+calid;
                    if(calid.indexOf(";") > -1)
                        queryParams += "&"+"caltype"+"="+"temporaryCalendars";
                }
            }
            // defView is set earlier only in the anonymous first-request path; otherwise the
            // user's preferred default view is used.
            if (defView == null) {
                defView = prefModel.getDefaultView();
            }

            forwardToDefaultView(reqCtx, defView, queryParams);
        } catch (Exception exc) {
            if(_calLogger.isLoggable(Level.SEVERE)) {
                _calLogger.severe("Error[initCalSession] " + exc.getMessage() );
            }
            UWCApplicationHelper.forwardToErrorPage(reqCtx, "server-misconfig");
        }
    }

    private void forwardToDefaultView(RequestContext reqCtx, String defView, String queryParams) {
        try {
            String forwardTo = (String) reqCtx.getRequest().getAttribute("forwardtodefview");
            //if defView is not correct forward to DEFAULT_CAL_VIEW
            if(!CALVIEW_URL_MAP.containsKey(defView)) {
              defView = DEFAULT_CAL_VIEW;
            }
            // Forwarding happens only when the request attribute is exactly "true"; otherwise this
            // method does nothing.
            if(forwardTo != null && forwardTo.equals("true")) {
                String uri = (String)CALVIEW_URL_MAP.get(defView);
                if(queryParams!=null)
                   uri = uri+"?"+queryParams;
               // we need to remove this attr forwarding twice or more
               reqCtx.getRequest().removeAttribute("forwardtodefview");
               UWCApplicationHelper.forwardToURL(reqCtx,uri);
            }
        } catch (ServletException exc) {
            if(_calLogger.isLoggable(Level.SEVERE)) {
                _calLogger.severe("Error[initCalSession] " + exc.getMessage() );
            }
            UWCApplicationHelper.forwardToErrorPage(reqCtx, "server-misconfig");
        }
    }
}
