/*
 * Drives the calendar-management page: on display it works out which calendar is current, fills
 * the toolbar, tiles and hidden fields, and loads the calendar lists the tiles show. The
 * constructor picks the normal or printable JSP from the "printable" request parameter, and
 * beginDisplay then follows the same split. beginDisplay must run first, because it stores the
 * request context and calendar id in fields that the child-display handlers and the invitations
 * check read later. Form posts go through handleActionRequest, which either hands a
 * calendar-selection request to the application bar or unsubscribes a calendar, then redisplays
 * the page. Status and error messages travel to the next display as page-session attributes.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.RequestManager;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.CommandFieldDescriptor;
import com.meltatra.jato.view.DisplayFieldImpl;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.ChildDisplayEvent;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.event.RequestInvocationEvent;
import com.meltatra.jato.view.html.Button;
import com.meltatra.jato.view.html.HiddenField;
import com.meltatra.jato.view.html.StaticTextField;
import com.sun.comclient.calendar.ICalendar;
import com.sun.comclient.calendar.socs.SOCSCalendar;
import com.sun.uwc.MasterHeadPageletView;
import com.sun.uwc.calclient.model.CalendarGroup;
import com.sun.uwc.calclient.model.CalendarListModel;
import com.sun.uwc.calclient.model.ICalendarModel;
import com.sun.uwc.calclient.model.UWCCalendar;
import com.sun.uwc.common.FullPageErrorPageletView;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCErrorPageletView;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.CalUserPreferencesModel;
import com.sun.uwc.common.model.CalendarExecutionModelContext;
import com.sun.uwc.common.util.UWCConstants;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class ManageCalendarViewBean
    extends ViewBeanBase {

    /**
     * Each child name below is a key that both registerChildren and createChild must use, and the
     * two must agree; a registered name that createChild does not match makes it return null.
     */
    public static final String CHILD_APPL_BAR = "CalApplBar";

    public static final String CHILD_MASTER_HEAD = "mastHead";

    /** The constant <code>CHILD_CC_TOOL_BAR</code> */
    public static final String CHILD_CC_TOOL_BAR = "CalToolBar";

    /** The constant <code>CHILD_ERRORPLUGIN</code> */
    public static final String CHILD_ERRORPLUGIN = "errorPlugin";

    /** The constant <code>CHILD_TILE_PERSONALCAL</code> */
    public static final String CHILD_TILE_PERSONALCAL = "PersonalCals";

    /** The constant <code>CHILD_TILE_SUBSCRIBEDCAL</code> */
    public static final String CHILD_TILE_SUBSCRIBEDCAL = "SubscribedCals";

    /** The constant <code>CHILD_TILE_CALGROUPS</code> */
    public static final String CHILD_TILE_CALGROUPS = "CalGroups";
    public static final String CHILD_CAL_NAME = "CalName";

    /** The constant <code>CHILD_FIELD_URL</code> */
    public static final String CHILD_FIELD_URL = "viewurl";

    /** The constant <code>CHILD_LASTDISP_VIEW</code> */
    public static final String CHILD_LASTDISP_VIEW = "lastview";

    /** The constant <code>CHILD_HIDDEN_CALINFO</code> */
    public static final String CHILD_HIDDEN_CALINFO = "hiddenCalInfo";

    /** The constant <code>CHILD_HIDDEN_CURCAL</code> */
    public static final String CHILD_HIDDEN_CURCAL = "CurrentCal";

    /** The constant <code>CHILD_HIDDEN_ACTION</code> */
    public static final String CHILD_HIDDEN_ACTION = "hiddenAction";

    /** The constant <code>CHILD_BUTTON_ACTION</code> */
    public static final String CHILD_BUTTON_ACTION = "Action";

    /** The constant <code>CHILD_STATICTEXT_INVITATIONS_COUNT</code> */
    public static final String CHILD_STATICTEXT_INVITATIONS_COUNT = "count";

    /**
     * Pagelet that shows full-page errors; forwardToFullErrorPage stores the texts it uses in the
     * page session.
     */
    public static final String CHILD_FULL_PAGE_ERROR_PLUGIN = "FullPageErrorPlugin";

    /**
     * JSP used for normal display; the constructor picks it whenever "printable" is anything other
     * than exactly "true".
     */
    public static final String DEFAULT_DISPLAY_URL =
        "/uwc/calclient/ManageCalendar.jsp";

    /**
     * Printer-friendly JSP, chosen only when the request carries printable=true.
     */
    public static final String DEFAULT_PRINT_URL =
        "/uwc/calclient/ManageCalendarPrint.jsp";

    /** The constant <code>ERROR_VIEW_URL</code> */
    public static final String ERROR_VIEW_URL =
        "/uwc/calclient/ManageCalendarError.jsp";

    /**
     * Passed to the base class as the page name, and also used as the path segment of the
     * printable URL built in beginDisplay.
     */
    public static final String PAGE_NAME = "ManageCalendar";

    /**
     * Calendar list model for the current user, fetched in beginDisplay; the tile handlers execute
     * it again with other fetch contexts, so they depend on beginDisplay having set it.
     */
    private CalendarListModel _calListModel;
    private CommandFieldDescriptor _cmdFieldDescriptor = null;
    /**
     * True only when the user owns every calendar currently shown; setShouldShowInvitations
     * computes it and beginShowInvitationsDisplay returns it.
     */
    private boolean _showInvitations = false;

    /**
     * Shared by all instances and set once in the static initializer below, so it is ready before
     * any constructor logs.
     */
    private static Logger _calLogger = null;
    private final static String CLASS_NAME = "ManageCalendarViewBean";
    /**
     * Set at the start of beginDisplay; the later display handlers and helpers read it instead of
     * asking the framework again.
     */
    private RequestContext _requestContext;
    /**
     * Current calendar id, or a group name or a ";"-separated list, depending on caltype;
     * beginDisplay resolves it and setShouldShowInvitations reads it.
     */
    private String _calid;

    /**
     * Message keys for the full-page error view; each display and print failure path passes the
     * summary, print subtitle and description keys.
     */
    private static final String CALENDAR_DISPLAY_ERROR = "cal-display";

    private static final String CALENDAR_DISPLAY_ERROR_SUMMARY = "uwc-calclient-error-managecal-FullPageError-CalendarNotAvailable-summary";

    private static final String CALENDAR_DISPLAY_ERROR_SUBTITLE = "uwc-calclient-error-managecal-FullPageError-CalendarNotAvailable-subtitle";

    private static final String CALENDAR_PRINT_ERROR_SUBTITLE = "uwc-calclient-error-managecal-print-FullPageError-CalendarNotAvailable-subtitle";

    private static final String CALENDAR_DISPLAY_ERROR_DESC = "uwc-calclient-error-managecal-FullPageError-CalendarNotAvailable-description";

    /**
     * Value of the hidden action field that makes handleActionRequest unsubscribe the calendar
     * named in the hidden calendar-info field.
     */
    private static final String CALENDAR_UNSUBSCRIBE = "unsubscribe";

    private static final String VIEW_CALENDAR = "viewcal";

    static {
        _calLogger = UWCLogger.getLogger("uwc.calclient.view");
    }

    /*
     * ManageCalendar Constructor - Check if the page is to be viewed in the printable
     * format
     */
    public ManageCalendarViewBean() {
        // The display URL has to be chosen here, before any rendering, so the page is read from
        // the current request through RequestManager.
        super(PAGE_NAME);

        _calLogger.entering(CLASS_NAME, "Default Constructor");

        String printable = RequestManager.getRequestContext().getRequest()
            .getParameter("printable");

        // The match is case-sensitive, so "TRUE" gives the normal page.
        if (null != printable && printable.equals("true")) {
            setDefaultDisplayURL(DEFAULT_PRINT_URL);
        } else {
            setDefaultDisplayURL(DEFAULT_DISPLAY_URL);
        }
        // Children are registered after the display URL is set.
        registerChildren();

        _calLogger.exiting(CLASS_NAME, "Default Constructor");
    }

    /**
     * Declares each child name with its class so the framework can create it lazily through
     * createChild.
     */
    protected void registerChildren() {
        registerChild(CHILD_CC_TOOL_BAR, CalToolBarPageletView.class);
        registerChild(CHILD_MASTER_HEAD, MasterHeadPageletView.class);
        registerChild(CHILD_APPL_BAR, CalApplBarPageletView.class);
        registerChild(CHILD_ERRORPLUGIN, UWCErrorPageletView.class);
        registerChild(CHILD_TILE_PERSONALCAL, ManageCalendarTiledViewBean.class);
        registerChild(CHILD_TILE_SUBSCRIBEDCAL, ManageCalendarTiledViewBean.class);
        registerChild(CHILD_TILE_CALGROUPS, ManageCalendarTiledViewBean.class);
        registerChild(CHILD_CAL_NAME, StaticTextField.class);
        registerChild(CHILD_FIELD_URL, DisplayFieldImpl.class);
        registerChild(CHILD_LASTDISP_VIEW, DisplayFieldImpl.class);
        registerChild(CHILD_HIDDEN_CALINFO, HiddenField.class);
        registerChild(CHILD_HIDDEN_CURCAL, HiddenField.class);
        registerChild(CHILD_HIDDEN_ACTION, HiddenField.class);
        registerChild(CHILD_BUTTON_ACTION, Button.class);
        registerChild(CHILD_STATICTEXT_INVITATIONS_COUNT, StaticTextField.class);
        registerChild(CHILD_FULL_PAGE_ERROR_PLUGIN, FullPageErrorPageletView.class);
    }

    /**
     * Creates the child display. This method instantiates new display child views objects based
     * on their name.
     * 
     * @param name the name of the child
     */
    protected View createChild(String name) {
        // Returns a new child for a registered name. Names that match nothing fall through to
        // return null, and only that path reaches the exiting log call.
        _calLogger.entering(CLASS_NAME, "createChild");

        if (name.equals(CHILD_CC_TOOL_BAR)) {
            return new CalToolBarPageletView(this, name);
        }
        if (name.equals(CHILD_APPL_BAR)) {
            return new CalApplBarPageletView(this, name);
        }
        if (name.equals(CHILD_MASTER_HEAD)) {
            return new MasterHeadPageletView(this, name);
        }
        if (name.equals(CHILD_ERRORPLUGIN)) {
            // The constant is passed instead of name; both hold the same value because the names
            // matched.
            return new UWCErrorPageletView(this, CHILD_ERRORPLUGIN);
        }
        if (name.equals(CHILD_FULL_PAGE_ERROR_PLUGIN)) {
            return new FullPageErrorPageletView(this, CHILD_FULL_PAGE_ERROR_PLUGIN);
        }
        // All three tiles use one class and are told apart only by the name they receive.
        if (name.equals(CHILD_TILE_PERSONALCAL)
            || name.equals(CHILD_TILE_SUBSCRIBEDCAL) || name.equals(CHILD_TILE_CALGROUPS)) {
            return new ManageCalendarTiledViewBean(this, name);
        }
        if (name.equals(CHILD_BUTTON_ACTION)) {
            return new Button(this, name, "");
        }
        if (name.equals(CHILD_HIDDEN_CALINFO) || name.equals(CHILD_HIDDEN_ACTION)
            || name.equals(CHILD_HIDDEN_CURCAL)) {
            return new HiddenField(this, name, "");
        }
        if (name.equals(CHILD_CAL_NAME)) {
            return new StaticTextField(this, name, "");
        } else if (name.equals(CHILD_FIELD_URL)) {
            return new DisplayFieldImpl(this, name, "");
        } else if (name.equals(CHILD_LASTDISP_VIEW)) {
            // The last-view field starts as "DayView" until beginDisplay sets it from the
            // page-session "viewctx" value.
            return new DisplayFieldImpl(this, name, "DayView");
        } else if (name.equals(CHILD_STATICTEXT_INVITATIONS_COUNT)) {
            return new StaticTextField(this, name, "");
        }

        _calLogger.exiting(CLASS_NAME, "createChild");
        return null;
    }

    public void beginDisplay(DisplayEvent event)
        throws ModelControlException {
        // The base class runs its display setup before this page touches its children.
        super.beginDisplay(event);

        _calLogger.entering(CLASS_NAME, "beginDisplay");

        _requestContext = getRequestContext();

        // Anonymous users are redirected and the rest of the setup is skipped, so the list model
        // and calendar id stay unset for this request.
        if (UWCUserHelper.isAnonymous(_requestContext)) {
            UWCApplicationHelper.redirectToDefaultView(_requestContext, false);
            return;
        }
        _calListModel = UWCUserHelper.getCalendarListModel(_requestContext);

        // Request values for the view-context parameters are copied into the page session here,
        // before the query strings below are built from those attributes.
        exportContextParameters(_requestContext.getRequest());

        /*
         * Get the value of calid from the request, falling back to the page session,
         * the default calendar and finally the user preferences
         */
        _calid = _requestContext.getRequest().getParameter("calid");

        // Fallback order: request parameter, page-session "calid", the default calendar from
        // UWCUtils, then the id from user preferences. If all four are null, _calid stays null.
        if (null == _calid) {
            _calid = (String) getPageSessionAttribute("calid");
            if (null == _calid) {
                _calid = UWCUtils.getDefaultCalendar(_requestContext);
                if (null == _calid) {
                    CalUserPreferencesModel calUserPrefModel = UWCUserHelper
                        .getCalUserPrefModel(_requestContext);

                    if (null != calUserPrefModel) {
                        _calid = calUserPrefModel.getDefaultCalendarId();
                    }
                }
            }
        }

        String printable = _requestContext.getRequest().getParameter(
            "printable");

        boolean fullPageError = false;

        // Printable branch: only the calendar name is needed, so the toolbar and URL fields are
        // not filled.
        if (null != printable && printable.equals("true")) {
            UWCCalendar uwcCalendar = UWCUtils.getUWCCalendar(
                _requestContext, _calid, true);
            ICalendar calendar;

            if (null == uwcCalendar) {
                calendar = null;
            } else {
                calendar = uwcCalendar.getCalendar();
            }

            // Either a missing wrapper or a wrapper with no calendar counts as "not available" and
            // leads to the full-page error below.
            if (null == uwcCalendar || null == calendar) {
                if (_calLogger.isLoggable(Level.SEVERE)) {
                    _calLogger.severe("ERROR: cannot load the calendar");
                }
                fullPageError = true;
            }

            if (!fullPageError) {
                StaticTextField calName = (StaticTextField) getChild(CHILD_CAL_NAME);
                try {
                    // If the calendar has no NAME property, the raw calid is shown. Otherwise
                    // UWCUtils derives the display name from both the id and the name.
                    String displayName = calendar.getCalProps().getProperty("NAME");
                    String tempCalName = (displayName != null) ? UWCUtils
                        .getCalendarNameToDisplay(_calid, displayName) : _calid;

                    calName.setValue(tempCalName);
                } catch (Exception e) {
                    boolean fatal = true;
                    if (_calLogger.isLoggable(Level.SEVERE)) {
                        _calLogger.severe("[Error:beginDisplay] - " + e.getMessage());
                    }
                    forwardToFullErrorPage(CALENDAR_DISPLAY_ERROR_SUMMARY,
                        CALENDAR_PRINT_ERROR_SUBTITLE,
                        CALENDAR_DISPLAY_ERROR_DESC);
                    return;
                }
            }

        } else {
            if (_calLogger.isLoggable(Level.INFO)) {
                _calLogger.info("Setting the printbale URL");
            }

            /*
             * Set the printable URL - Construct the URL with the calid and the
             * printable parameter set to true
             */
            CalToolBarPageletView toolbarPageletView = (CalToolBarPageletView) getChild(CHILD_CC_TOOL_BAR);
            // Example: if the prefix is P and calid is "team cal", the URL becomes P +
            // "calclient/ManageCalendar?calid=team+cal&printable=true". With a null calid it is P
            // + "calclient/ManageCalendar?printable=true".
            StringBuffer printableURL = new StringBuffer(UWCUtils.getContextPathPrefix(_requestContext));
            printableURL.append("calclient/");
            printableURL.append(PAGE_NAME);

            if (_calLogger.isLoggable(Level.INFO)) {
                _calLogger.info("Printable URL (without qstring): "
                    + new String(printableURL));
            }

            printableURL.append("?");

            if (null != _calid) {
                printableURL.append("calid");
                printableURL.append("=");
                // The id is URL-encoded so characters such as spaces, "&" or "=" cannot break the
                // query string.
                printableURL.append(encodeQueryValue(_calid));
                printableURL.append("&");
            }

            printableURL.append("printable");
            printableURL.append("=");
            printableURL.append("true");

            toolbarPageletView.setPrintableUrl(new String(printableURL));
            if (_calLogger.isLoggable(Level.INFO)) {
                _calLogger.info("Printable URL: " + new String(printableURL));
            }

            DisplayFieldImpl viewurlField = (DisplayFieldImpl) getChild(CHILD_FIELD_URL);
            // Builds a query string from the view-context parameters, taking values from the
            // request and the page-session map, and stores it for the page.
            viewurlField.setValue(UWCUtils.getCtxQueryString(
                _requestContext.getRequest(),
                (HashMap) getPageSessionAttributes(),
                UWCConstants.VIEW_CONTEXT_PARAMS, true), true);

            DisplayFieldImpl lastviewField = (DisplayFieldImpl) getChild(CHILD_LASTDISP_VIEW);
            // Turns the page-session "viewctx" value into the URL of the view shown last.
            lastviewField.setValue(UWCUtils
                .getViewURLFromCtx((String) getPageSessionAttribute("viewctx")),
                true);
            // Must run before the count is chosen, because the flag it sets decides whether the
            // real invite count or "0" is shown.
            setShouldShowInvitations();
            DisplayFieldImpl str = (DisplayFieldImpl) getChild(
                CHILD_STATICTEXT_INVITATIONS_COUNT);
            if (_showInvitations) {
                str.setValue(UWCUserHelper.getInviteCount(_requestContext), true);
            } else {
                str.setValue("0", true);
            }

        }

        // The flag is set only in the printable branch when the calendar could not be loaded.
        if (fullPageError) {
            forwardToFullErrorPage(CALENDAR_DISPLAY_ERROR_SUMMARY,
                CALENDAR_PRINT_ERROR_SUBTITLE,
                CALENDAR_DISPLAY_ERROR_DESC);
            return;
        }

        // Fetches the user's owned calendars for the personal-calendars tile. If this fails, error
        // type and code are stored in the page session and the page is forwarded.
        try {
            CalendarExecutionModelContext modelContext = new CalendarExecutionModelContext(
                CalendarExecutionModelContext.FETCH_OWNED_CALENDARS_CONTEXT);
            _calListModel.execute(modelContext);
        } catch (ModelControlException e) {
            if (_calLogger.isLoggable(Level.SEVERE)) {
                _calLogger.severe("[Error:beginDisplay] - " + e.getMessage());
            }
            setPageSessionAttribute("uwcpageerrortype", "uwcerror");
            setPageSessionAttribute("uwcerrorcode", "uwc-calclient-error-cal-display");
            forwardTo();
        }

        _calLogger.exiting(CLASS_NAME, "beginDisplay");
    }

    /**
     * Encodes a query value as UTF-8 form data (space becomes "+"). Java must support UTF-8, so
     * the catch wraps an exception that is not expected into an unchecked one.
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Stores the summary, subtitle and description keys, plus the "errorCalView" flag, in the page
     * session, then shows the error page with them.
     */
    private void forwardToFullErrorPage(String summary,
        String subtitle, String description) {
        _calLogger.entering(CLASS_NAME, "forwardToFullErrorPage()");

        if (_calLogger.isLoggable(Level.FINEST)) {
            _calLogger.finest("Tasks View: UWC_FULL_PAGE_ERROR_SUMMARY: " + summary);
            _calLogger.finest("Tasks View: UWC_FULL_PAGE_ERROR_SUB_TITLE: " + subtitle);
            _calLogger.finest("Tasks View: UWC_FULL_PAGE_ERROR_DESCRIPTION: " + description);
        }

        setPageSessionAttribute("errorCalView", "true");
        setPageSessionAttribute("UWCFullPageErrorSummary", summary);
        setPageSessionAttribute("UWCFullPageErrorSubTitle", subtitle);
        setPageSessionAttribute("UWCFullPageErrorDescription", description);
        setDefaultDisplayURL(ERROR_VIEW_URL);

        forwardTo();

        _calLogger.exiting(CLASS_NAME, "forwardToFullErrorPage()");
    }

    /**
     * Called by the framework before the invitations child is drawn; returning false hides it. The
     * value comes from setShouldShowInvitations, which beginDisplay runs only on the non-printable
     * path.
     */
    public boolean beginShowInvitationsDisplay(ChildDisplayEvent event) {
        _calLogger.entering(CLASS_NAME, "beginShowInvitationsDisplay()");

        _calLogger.exiting(CLASS_NAME, "beginShowInvitationsDisplay()");

        return _showInvitations;
    }

    /**
     * Decides whether invitations are shown. Every calendar in the current selection must be owned
     * by the user; ownership is checked first against the owned-id list, then by loading the
     * calendar and asking it.
     */
    private void setShouldShowInvitations() {
        _calLogger.entering(CLASS_NAME, "setShouldShowInvitations()");

        _showInvitations = false;
        String view = null;

        /*
         * Determine the calendar type
         */
        String caltype = (String) getPageSessionAttribute("caltype");
        // Calendar type comes from the page session first, then the request, and defaults to
        // "calid".
        if (null == caltype) {
            caltype = _requestContext.getRequest().getParameter(
                "caltype");
        }
        if (null == caltype) {
            caltype = "calid";
        }

        String[] cals;
        // "calid" means a single id, "group" means _calid names a calendar group, and any other
        // type treats _calid as a ";"-separated list of ids.
        if ("calid".equals(caltype)) {
            cals = new String[1];
            cals[0] = _calid;
        } else if ("group".equals(caltype)) {
            cals = getCalidsFromCalGroup(_calid);
        } else {
            cals = UWCUtils.parseDelimiterSeperatedString(_calid,
                ";");
        }

        // get the list of owned calendars
        String[] owncals = UWCUserHelper.getOwnedCalIDs(_requestContext);

        int i = 0;
        int count = 0;
        boolean owner;
        while (cals != null && i < cals.length) {
            owner = false;

            // See if the calid is part of owned calendars
            if (owncals != null && owncals.length > 0) {
                for (int j = 0; j < owncals.length; j++) {
                    if (cals[i] != null && cals[i].equals(owncals[j])) {
                        if (_calLogger.isLoggable(Level.INFO)) {
                            _calLogger.info("Calid belongs to owned calendars");
                        }
                        owner = true;
                        break;
                    }
                }
            }

            // Not found in the owned list: the calendar is loaded and asked directly whether the
            // user owns it. Any exception from that check counts as not owned, and a missing user
            // id or calendar also leaves owner false.
            if (!owner) {
                String userid = UWCUserHelper.getUID(_requestContext);
                if (userid != null) {
                    ICalendar calendar = null;
                    UWCCalendar uwcCal = UWCUtils.getUWCCalendar(_requestContext,
                        cals[i],
                        true, true, true);

                    if (null != uwcCal) {
                        calendar = (SOCSCalendar) uwcCal.getCalendar();
                    }

                    if (calendar != null) {
                        try {
                            owner = ((SOCSCalendar) calendar)
                                .isUserTheOwner(userid, true);
                        } catch (Exception excp) {
                            owner = false;
                        }
                    }
                }
            }

            if (owner)
                count++;

            i++;
        }

        // i ends as the number of ids checked. Example: "a;b" with only "a" owned gives count 1
        // and i 2, so invitations stay hidden. An empty or null list gives 0 == 0, so they are
        // shown.
        if (count == i)
            _showInvitations = true;

    }

    /**
     * Returns the member calendar ids of the named group, in the group's order and with any
     * duplicates. It returns an empty array when there are no preferences, no groups, no group of
     * that name, or no members.
     */
    private String[] getCalidsFromCalGroup(String groupname) {
        ArrayList groupMembers = new ArrayList();
        boolean setGroups = true;
        CalUserPreferencesModel calPrefModel = UWCUserHelper
            .getCalUserPrefModel(_requestContext);
        boolean initialized = (null != calPrefModel) && calPrefModel.getInitialized();

        // Preferences that are not yet initialized are loaded first. A failure is only logged as a
        // warning, and the group lookup then proceeds with whatever the model returns.
        if (null != calPrefModel && !initialized) {
            try {
                calPrefModel.initializeCalendarPreferences();
            } catch (UWCException ex) {
                if (UWCApplicationHelper.IS_WARNING_LVL_LOGGABLE) {
                    _calLogger.warning("[Warning:initializeCalendarPreferences] - "
                        + ex.getMessage());
                }
            }
        }
        HashMap calGroups = (null != calPrefModel) ? calPrefModel.getCalendarGroups() : null;

        if (null != calGroups) {

            CalendarGroup mygroup = (CalendarGroup) calGroups
                .get(groupname);
            if (null != mygroup) {
                String[] calnames = mygroup.getGroupMembers();
                if (calnames != null) {
                    for (int i = 0; i < calnames.length; i++)
                        groupMembers.add(calnames[i]);
                }
            }
        }
        return (String[]) groupMembers.toArray(UWCConstants.ZERO_STRING_ARRAY);
    }

    /**
     * begins the display of the subscribed calendars tiled view
     */
    public boolean beginSubscribedCalsDisplay(ChildDisplayEvent event)
        throws ModelControlException {

        _calLogger.entering(CLASS_NAME, "beginSubscribedCalsDisplay");

        HashMap subCals = UWCUserHelper.getSubscribedCalendars(_requestContext);

        if (subCals == null || subCals.size() == 0) {
            if (_calLogger.isLoggable(Level.INFO)) {
                _calLogger.info("There are no subscribed calendars!!");
            }
            _calLogger.exiting(CLASS_NAME, "beginSubscribedCalsDisplay");
            return false;
        }

        try {
            CalendarExecutionModelContext mCtx = new CalendarExecutionModelContext(
                CalendarExecutionModelContext.FETCH_SUBSCRIBED_CALENDARS_CONTEXT);
            _calListModel.execute(mCtx);
        } catch (ModelControlException e) {
            if (_calLogger.isLoggable(Level.SEVERE)) {
                _calLogger.severe("[Error:beginSubscribedCalsDisplay] - " + e.getMessage());
            }
            // On failure the error type and code go into the page session and the page is
            // forwarded; the method still returns true.
            setPageSessionAttribute("uwcpageerrortype", "uwcerror");
            setPageSessionAttribute("uwcerrorcode", "uwc-calclient-error-cal-display");
            forwardTo();
        }
        _calLogger.exiting(CLASS_NAME, "beginSubscribedCalsDisplay");

        return true;
    }

    /**
     * Opposite of beginSubscribedCalsDisplay: shows the "no subscriptions" child only when the map
     * is null or empty, so exactly one of the two is displayed.
     */
    public boolean beginEmptySubscribedCalDisplay(ChildDisplayEvent event)
        throws ModelControlException {
        HashMap subCals = UWCUserHelper.getSubscribedCalendars(_requestContext);
        if (subCals != null && subCals.size() != 0) {
            return false;
        }

        return true;
    }

    /**
     * begins the display of the calendar groups tiled view
     */
    public boolean beginCalGroupsDisplay(ChildDisplayEvent event)
        throws ModelControlException {

        _calLogger.entering(CLASS_NAME, "beginCalGroupsDisplay");

        HashMap calGroups = UWCUserHelper.getCalendarGroups(_requestContext);

        if (calGroups == null || calGroups.size() == 0) {
            if (_calLogger.isLoggable(Level.INFO)) {
                _calLogger.info("There are no calendar groups!!");
            }
            _calLogger.exiting(CLASS_NAME, "beginCalGroupsDisplay");
            return false;
        }

        try {
            CalendarExecutionModelContext mctx = new CalendarExecutionModelContext(
                CalendarExecutionModelContext.FETCH_CALENDAR_GROUPS_CONTEXT);
            _calListModel.execute(mctx);
        } catch (ModelControlException e) {
            if (_calLogger.isLoggable(Level.SEVERE)) {
                _calLogger.severe("[Error:beginCalGroupsDisplay] - " + e.getMessage());
            }
            setPageSessionAttribute("uwcpageerrortype", "uwcerror");
            setPageSessionAttribute("uwcerrorcode", "uwc-calclient-error-cal-display");
            forwardTo();
        }
        _calLogger.exiting(CLASS_NAME, "beginCalGroupsDisplay");

        return true;
    }

    /**
     * Shows the empty-groups child exactly when beginCalGroupsDisplay would hide the groups tile.
     */
    public boolean beginEmptyCalGroupDisplay(ChildDisplayEvent event)
        throws ModelControlException {
        HashMap calGroups = UWCUserHelper.getCalendarGroups(_requestContext);
        if (calGroups != null && calGroups.size() != 0) {
            return false;
        }

        return true;
    }

    /**
     * Processes action request invocation events.
     * 
     * @param event the request invocation event
     */
    public void handleActionRequest(RequestInvocationEvent event)
        throws ServletException, IOException {

        _calLogger.entering(CLASS_NAME, "handleActionRequest");

        // A "true" flag from the current-calendar drop-down (any case) takes priority over the
        // hidden action field, and the whole request goes to the application bar.
        if ("true".equalsIgnoreCase(event.getRequestContext().getRequest()
            .getParameter("IsCalSelectedFromCurrentCalDropDown"))) {
            if (_calLogger.isLoggable(Level.INFO)) {
                _calLogger.info("handleActionRequest: Handling CalendarSelection");
            }

            CalApplBarPageletView applBarPageletView = (CalApplBarPageletView) getChild(CHILD_APPL_BAR);
            applBarPageletView.handleCalendarSelectionRequest(event);

            _calLogger.exiting(CLASS_NAME, "handleActionRequest");
        } else {
            String actionString = ((HiddenField) getChild(CHILD_HIDDEN_ACTION))
                .stringValue();
            HiddenField hiddenCalInfo = (HiddenField) getChild(CHILD_HIDDEN_CALINFO);
            // Unsubscribe uses the calendar id carried in the hidden calendar-info field; the
            // result message is left in the page session for the redisplay done by forwardTo.
            if (actionString.equals(CALENDAR_UNSUBSCRIBE)) {
                String calName = hiddenCalInfo.stringValue();
                unsubscribeCalendar(calName);

                forwardTo();
                return;
            } else {
                // Any other action re-copies the view-context parameters from this request into
                // the page session before the page is redisplayed.
                exportContextParameters(event.getRequestContext().getRequest());
                forwardTo();

            }
            _calLogger.exiting(CLASS_NAME, "handleActionRequest");
        }
    }

    /**
     * Unsubscribes the calendar with the given id through the shared calendar model. Success is
     * stored as an "uwcinfo" message, and any exception as an "uwcerror" message; nothing is
     * thrown to the caller.
     */
    public void unsubscribeCalendar(String calName) throws ServletException, IOException {

        _calLogger.entering(CLASS_NAME, "unsubscribeCalendar");

        ICalendarModel calendarModel = UWCUserHelper.getICalendarModel(getRequestContext());

        try {
            if (_calLogger.isLoggable(Level.INFO)) {
                _calLogger.info("Unsubscribing Calender --- " + calName);
            }

            // The id must be set on the model before execute, which reads it to know which
            // calendar to drop.
            calendarModel.setCalID(calName);
            CalendarExecutionModelContext modelContext = new CalendarExecutionModelContext(
                CalendarExecutionModelContext.UNSUBSCRIBE_CALENDAR_CONTEXT);
            calendarModel.execute(modelContext);

            setPageSessionAttribute("uwcpageerrortype", "uwcinfo");
            setPageSessionAttribute("uwcerrorcode",
                "uwc-calclient-success-unsubscribe");

        } catch (Exception e) {
            if (_calLogger.isLoggable(Level.SEVERE)) {
                _calLogger.severe("{Error:handleUnsublinkRequest] - " + e.getMessage());
            }

            setPageSessionAttribute("uwcpageerrortype", "uwcerror");
            setPageSessionAttribute("uwcerrorcode", "uwc-calclient-error-unsubscribe");
        }

        _calLogger.exiting(CLASS_NAME, "unsubscribeCalendar");
    }

    /**
     * For each view-context parameter, a value in the request wins over the one already in the
     * page session. The chosen value is written back, so a parameter seen once persists across
     * later requests that omit it; names found in neither place are left unset.
     */
    private void exportContextParameters(HttpServletRequest req) {
        String[] vals = UWCConstants.VIEW_CONTEXT_PARAMS;
        HashMap attrs = (HashMap) getPageSessionAttributes();

        String value;
        for (int i = 0; i < vals.length; i++) {
            // Check if the queryString has the required parameter
            value = req.getParameter(vals[i]);
            if (null == value) {
                // Check the session attributes
                value = (String) attrs.get(vals[i]);
            }

            if (null != value) {
                setPageSessionAttribute(vals[i], value);
            }

        }
    }
}
